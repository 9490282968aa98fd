package sedi.android.gps;

import sedi.android.net.transfer_object.LatLong;

/**
 * Информация об адресе.
 * **/
public class MobileAddressInfo {
    /**
     * Город
     * **/
    private String cityName;
    /**
     * Улица
     * **/
    private String streetName;
    /**
     * Номер дома
     * **/
    private int houseNumber;
    /**
     * Название объекта (магазин, зоопарк)
     * **/
    private String objectName;

    /*** Координаты адреса
     * */
    private LatLong adressCoordinate;

    /**
     * Создание модели
     * **/
    public MobileAddressInfo(){};
    /**
     * Создание модели
     * @param cityName
     *      Название города
     * @param streetName
     *      Название улицы
     * @param houseNumber
     *      Номер дома
     * @param objectName
     *      Название объекта
     * **/
    public MobileAddressInfo(String cityName, String streetName, int houseNumber, String objectName){
        this.cityName =cityName;
        this.streetName=streetName;
        this.houseNumber=houseNumber;
        this.objectName =objectName;

    }
    /**
     * Получить строку адреса
     * @return
     *      строка адреса
     * **/
    public String GetAdressString(){
        // All text fields must be non-null; the no-argument constructor leaves them null. Returns
        // null when there is no object name and city, street or house number is missing.
        String adr=null;
        if(objectName.length()>0)
            adr = String.format("%s; %s", cityName,  objectName);
        else{
            if(cityName.length()>0 && streetName.length()>0 && houseNumber>0){
                // For example "City; Street, 12"; the house number must be positive.
                adr= String.format("%s; %s, %s", cityName, streetName, houseNumber);
            }
        }
        return adr;
    }

    public String getCityName() {
        return cityName;
    }

    public String getStreetName() {
        return streetName;
    }

    public int getHouseNumber() {
        return houseNumber;
    }

    public String getObjectName() {
        return objectName;
    }

    /**
     * Координаты адреса
     * **/
    public LatLong getAdressCoordinate() {
        return adressCoordinate;
    }

    /**
     * Координаты адреса
     * **/
    public LatLong GetAdressCoordinate() {
        return adressCoordinate;
    }
}
