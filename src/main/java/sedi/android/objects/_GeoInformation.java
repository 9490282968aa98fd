/*
 * Keeps a primary geocoder and a list of secondary ones, each with a URL, an API key and a
 * provider Type. getGeoDataByType returns the primary when its type matches, else the first
 * secondary with that type, else null. Geocoder is an inner class, so each instance is tied to an
 * enclosing _GeoInformation. Its setters ignore the literal text "null", and unknown type names
 * become OSRM.
 */
package sedi.android.objects;

import java.util.ArrayList;

public class _GeoInformation {

    /**
     * Defaults to a Geocoder with an empty URL and key and the type OSRM.
     */
    private Geocoder mPrimaryGeocoder = new Geocoder();
    private ArrayList<Geocoder> mSecondaryGeocoders = new ArrayList<>();


    public _GeoInformation() {
    }

    public _GeoInformation(Geocoder primaryGeocoder, ArrayList<Geocoder> secondaryGeocoders) {
        mPrimaryGeocoder = primaryGeocoder;
        mSecondaryGeocoders = secondaryGeocoders;
    }

    public Geocoder getPrimaryGeocoder() {
        return mPrimaryGeocoder;
    }

    public ArrayList<Geocoder> getSecondaryGeocoders() {
        return mSecondaryGeocoders;
    }

    public void setPrimaryGeocoder(Geocoder primaryGeocoder) {
        this.mPrimaryGeocoder = primaryGeocoder;
    }

    public void setSecondaryGeocoders(ArrayList<Geocoder> secondaryGeocoders) {
        this.mSecondaryGeocoders = secondaryGeocoders;
    }

    public Geocoder getGeocoder() {
        // Returns a new default Geocoder on each call, not the stored primary.
        return new Geocoder();
    }

    public Geocoder getGeoDataByType(Type type) {
        // Enum constants are compared by identity, which is exact.
        if (mPrimaryGeocoder.type != type) {
            for (int i = 0; i < mSecondaryGeocoders.size(); i++){
                if (mSecondaryGeocoders.get(i).getType() == type) {
                    return mSecondaryGeocoders.get(i);
                }
            }
        } else {
            return mPrimaryGeocoder;
        }
        return null;
    }

    public enum Type{
        Google,
        Yandex,
        OSM,
        SeDi,
        OSRM,
        Nominatim,
        Unknown
    }
    public class Geocoder {
        private String url = "";
        private String key = "";
        /**
         * OSRM is the default, the same as convertStringToType's fallback for unknown names.
         */
        private Type type = Type.OSRM;

        public Geocoder() {
        }

        /**
         * Stores url and key as given, without the "null" check or the trailing slash that the
         * setters apply.
         */
        public Geocoder(String url, String key, String typeGeo) {
            this.url = url;
            this.key = key;
            this.type = convertStringToType(typeGeo);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            // The text "null" in any letter case leaves the stored URL as it was.
            if(!url.equalsIgnoreCase("null")) {
                this.url = url;

                // A trailing slash is added when missing, so a URL ending in "api" is stored
                // ending in "api/", while one that already ends in a slash is kept unchanged.
                if(!url.endsWith("/"))
                    this.url = url + "/";
            }
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            // The text "null" in any letter case leaves the stored key as it was.
            if(!key.equalsIgnoreCase("null"))
                this.key = key;
        }

        public Type getType() {
            return type;
        }

        public void setType(String type) {
            if(!type.equalsIgnoreCase("null"))
                this.type = convertStringToType(type);
        }

        public Type convertStringToType(String typeGeo) {
            // Matching is exact and case-sensitive. The empty string maps to Unknown, while any
            // other unlisted name falls through to OSRM.
            switch (typeGeo) {
                case "":
                    return Type.Unknown;
                case "SeDi":
                    return Type.SeDi;
                case "Google":
                    return Type.Google;
                case "Yandex":
                    return Type.Yandex;
                case "OSM":
                    return Type.OSM;
                case "OSRM":
                    return Type.OSRM;
                case "Nominatim":
                    return Type.Nominatim;
            }
            return Type.OSRM;

        }
    }

}
