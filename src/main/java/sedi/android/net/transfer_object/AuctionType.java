package sedi.android.net.transfer_object;

/**
 * MobileAuction.toBourseOrder maps BiddingUp to UpAuction and every other value to DownAuction.
 */
public enum AuctionType
{
     // Ставки повышаются
    BiddingUp,

    // Ставки понижаются
    BiddingDown
}
