/*
 * Payment type filter where each constant has a fixed int code: All is 0, Cash is 1, Cashless is
 * 2.
 */
package sedi.android.orders;

public enum MobileOrderPaymentType
{
    All, //все
    Cash, //нал
    Cashless; //безнал

    public int GetIndex()
    {
        switch (this)
        {
            case Cash:
                return 1;

            case Cashless:
                return 2;

            case All:
            default:
                return 0;
        }
    }

    /**
     * Reverse of GetIndex; any code outside 0 to 2 falls back to All.
     */
    public static MobileOrderPaymentType GetMobileOrderPaymentType(int paymentType)
    {
        switch (paymentType)
        {
            case 1:
                return Cash;

            case 2:
                return Cashless;

            case 0:
                return All;

            default:
                return All;
        }
    }
}
