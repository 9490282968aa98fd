/*
 * Holds a driver's editable profile: name, contact data, a nested Address, the MWST value and
 * several language lists. The language getters replace a null array with an empty array and store
 * it, so callers can iterate without null checks. Selected languages move between array form and a
 * single ", "-joined string through setSelectedLanguages and getSelectedLanguagesString. The
 * Address can be replaced with a copy of another Address, or updated in place from a geocoder
 * result.
 */
package sedi.android.http_server_client.tansfer_objects;

public class DriverProfile {
    private String Name;
    private String Surname;
    private Address Address;
    private String Phone;
    private String Email;
    private String MWST;

    /**
     * These arrays are public, so reading them directly skips the null-to-empty replacement that
     * the getters perform.
     */
    public String[] AllLanguages;
    public String[] SelectedLanguages;
    public String[] AllNativeLanguages;
    public String SelectedNativeLanguage;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSurname() {
        return Surname;
    }

    public void setSurname(String surname) {
        Surname = surname;
    }

    public Address getAddress() {
        return Address;
    }

    /**
     * Stores a copy, so later changes to the caller's Address do not reach this profile; address
     * must not be null.
     */
    public void setAddress(Address address) {
        Address = new Address(address);
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    /**
     * Writes into the existing Address object instead of creating one, so getAddress() must
     * already be non-null. The geocoder's locality becomes the city, its route becomes the street
     * and its street number becomes the house number.
     */
    public void setAddress(sedi.geocoderplus.Address addressList) {
        Address dstAddress = getAddress();
        dstAddress.setCountryName(addressList.getCountryName());
        dstAddress.setCity(addressList.getLocality());
        dstAddress.setPostalCode(addressList.getPostalCode());
        dstAddress.setStreet(addressList.getRoute());
        dstAddress.setHouseNumber(addressList.getStreetNumber());
    }

    /**
     * A null array is replaced with an empty one and stored, so later reads return that same
     * array.
     */
    public String[] getAllLanguages() {
        if (AllLanguages == null)
            AllLanguages = new String[0];
        return AllLanguages;
    }

    public String[] getSelectedLanguages() {
        if (SelectedLanguages == null)
            SelectedLanguages = new String[0];
        return SelectedLanguages;
    }

    public String[] getAllNativeLanguages() {
        if (AllNativeLanguages == null)
            AllNativeLanguages = new String[0];
        return AllNativeLanguages;
    }

    public String getSelectedNativeLanguage() {
        return SelectedNativeLanguage;
    }

    public void setSelectedNativeLanguage(String selectedNativeLanguage) {
        SelectedNativeLanguage = selectedNativeLanguage;
    }

    /**
     * Splits on exactly ", ": "en, de" becomes {"en", "de"}, while "en,de" stays a single item. A
     * null argument throws.
     */
    public void setSelectedLanguages(String selectedLanguages) {
        SelectedLanguages = selectedLanguages.split(", ");
    }

    /**
     * Joins the items with ", ", which reverses setSelectedLanguages for items that do not contain
     * that separator: {"en", "de"} gives "en, de", and an empty array gives "".
     */
    public String getSelectedLanguagesString() {
        String[] selectedLanguages = getSelectedLanguages();
        String selectedLanguagesString = "";
        if(selectedLanguages != null && selectedLanguages.length > 0) {
            for (String selectedLanguage : selectedLanguages) {
                if(!selectedLanguagesString.isEmpty())
                    selectedLanguagesString += ", ";
                selectedLanguagesString += selectedLanguage;
            }
        }
        return selectedLanguagesString;
    }

    public String getMWST() {
        return MWST;
    }

    public void setMWST(String MWST) {
        this.MWST = MWST;
    }
}
