/*
 * Holds one postal address as five strings and renders it as a single line, in one of two field
 * orders chosen by a language code. An Address can be built from its parts, built empty, or copied
 * from another Address field by field, and setters change single parts afterwards. The only logic
 * is in toString(lang), which skips null or empty parts and puts separators only between parts
 * that were actually written.
 */
package sedi.android.http_server_client.tansfer_objects;

import android.text.TextUtils;

public class Address {
    private String CountryName;
    private String City;
    private String Street;
    private String HouseNumber;
    private String PostalCode;

    /**
     * Parameter names differ from field names: buildingNumber goes into HouseNumber and
     * clientPostalCode goes into PostalCode.
     */
    public Address(String countryName, String city, String street, String buildingNumber, String clientPostalCode) {
        CountryName = countryName;
        City = city;
        Street = street;
        HouseNumber = buildingNumber;
        PostalCode = clientPostalCode;
    }

    public Address() {

    }

    /**
     * Copies the five string references from the given Address through its getters, so the
     * argument must not be null.
     */
    public Address(Address address) {
        CountryName = address.getCountryName();
        City = address.getCity();
        Street = address.getStreet();
        HouseNumber = address.getHouseNumber();
        PostalCode = address.getPostalCode();
    }

    public String getCountryName() {
        return CountryName;
    }

    public void setCountryName(String countryName) {
        CountryName = countryName;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String street) {
        Street = street;
    }

    public String getHouseNumber() {
        return HouseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        HouseNumber = houseNumber;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    /**
     * lang must not be null because equals is called on it. A separator is added only when the
     * builder already holds text, so an empty part leaves no leading or doubled comma. For "ru"
     * with country "X", an empty city, street "S" and house "5", the result is "X, S, 5". The "ru"
     * form leaves out the postal code.
     */
    public String toString(String lang) {
        StringBuilder full = new StringBuilder();
        if (lang.equals("ru")) {
            if (!TextUtils.isEmpty(CountryName))
                full.append(CountryName);
            if (!TextUtils.isEmpty(City)) {
                if (full.length() > 0)
                    full.append(", ");
                full.append(City);
            }
            if (!TextUtils.isEmpty(Street)) {
                if (full.length() > 0)
                    full.append(", ");
                full.append(Street);
            }
            if (!TextUtils.isEmpty(HouseNumber)) {
                if (full.length() > 0)
                    full.append(", ");
                full.append(HouseNumber);
            }
        } else {
            // Any other language leaves out the country and writes street and house separated by a
            // space, then ", " and the postal code, then a space and the city. Street "S", house
            // "5", code "123" and city "C" give "S 5, 123 C".
            if (!TextUtils.isEmpty(Street)) {
                full.append(Street);
            }
            if (!TextUtils.isEmpty(HouseNumber)) {
                if (full.length() > 0)
                    full.append(" ");
                full.append(HouseNumber);
            }
            if (!TextUtils.isEmpty(PostalCode)) {
                if (full.length() > 0)
                    full.append(", ");
                full.append(PostalCode);
            }
            if (!TextUtils.isEmpty(City)) {
                if (full.length() > 0)
                    full.append(" ");
                full.append(City);
            }
        }
        return full.toString();
    }

}
