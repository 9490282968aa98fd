/*
 * Immutable value holder. Geocoder's parser creates each instance, and it passes an empty string
 * rather than null for any part the answer lacks.
 */
package sedi.geocoderplus;

/**
 * One result of Geocoder: the formatted line and the address components by their geocoding type
 * names (country, locality, postal_code, route, street_number).
 */
public class Address {
    private final String mFormattedAddress;
    private final String mCountryName;
    private final String mLocality;
    private final String mPostalCode;
    private final String mRoute;
    private final String mStreetNumber;

    /**
     * Package-private, so code outside sedi.geocoderplus can read addresses but not create them.
     * The arguments go in the same order as the fields above.
     */
    Address(String formattedAddress, String countryName, String locality, String postalCode,
            String route, String streetNumber) {
        mFormattedAddress = formattedAddress;
        mCountryName = countryName;
        mLocality = locality;
        mPostalCode = postalCode;
        mRoute = route;
        mStreetNumber = streetNumber;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String getLocality() {
        return mLocality;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getRoute() {
        return mRoute;
    }

    public String getStreetNumber() {
        return mStreetNumber;
    }
}
