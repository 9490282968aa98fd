package sedi.android.net.transfer_object;

/**
 * Тип работы заказа: городская или же межгородская
 * 
 */
public enum OrderTravelType {
    /**
     * Городской заказ
     */
    City,
    /**
     * Трансфер
     */
    Transfer,
    /**
     * Междугородный
     */
    Intercity,
    /**
     * Аренда
     */
    Rent,
    /**
     * Простая таксометрия
     */
    Taximeter,

    /**
     * Заказ по цене заказчика
     */
    OrderByCustomerCost,

    /**
     * Аукцион от заказчика
     */
    AuctionFromCustomer
}
