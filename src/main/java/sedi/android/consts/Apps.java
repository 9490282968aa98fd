/*
 * Fixed list of seven driver apps, each a NameId that pairs a display name with an Android package
 * id. The list is exposed as AppsToCheck in declaration order.
 */
package sedi.android.consts;

import sedi.android.http_server_client.tansfer_objects.NameId;

public class Apps
{
    private final static NameId uptaxiDriver = new NameId("UpTaxi Driver", "uptaxi.driver");
    private final static NameId taxiGarudaDriver = new NameId("Такси Гаруда для водителей", "ru.taxi.id3231");
    private final static NameId redTaxiAbhDriver = new NameId("RED Taxi ABH — водитель", "ru.abaza.driver");
    private final static NameId yandexDriver = new NameId("Яндекс Про: водители и курьеры", "ru.yandex.taximeter");
    private final static NameId citymobilDriver = new NameId("Ситистарт (работа в такси)", "ru.citymobil.driver");
    private final static NameId taxovichkofDriver = new NameId("Пульт Таксовичкоф, Грузовичкоф", "ru.taxovichkof.pult");
    private final static NameId maximDriver = new NameId("Maxim Driver", "com.maxim.driver");

    /**
     * To be checked, a new app needs both its own constant above and an entry in this array.
     */
    public final static NameId[] AppsToCheck =
            {
                    uptaxiDriver,
                    taxiGarudaDriver,
                    redTaxiAbhDriver,
                    yandexDriver,
                    citymobilDriver,
                    taxovichkofDriver,
                    maximDriver
            };
}
