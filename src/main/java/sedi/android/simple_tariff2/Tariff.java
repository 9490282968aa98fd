/*
 * Plain data holder for a tariff string, its name and a user-tariff flag; both constructors only
 * assign fields.
 */
package sedi.android.simple_tariff2;

public class Tariff {
    public String Tariff;
    public String TariffName;

    public boolean isUserTariff;

    public Tariff() {
        
    }

    public Tariff(String aTariff, String aTariffName, boolean aIsUserTariff ) {
        Tariff = aTariff;
        TariffName = aTariffName;

        isUserTariff = aIsUserTariff;
    }
}
