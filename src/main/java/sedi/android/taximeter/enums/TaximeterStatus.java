package sedi.android.taximeter.enums;

public enum TaximeterStatus {
    Free(0),// свободен;
    WaitingForCustomer(1),// Ожидание заказчика
    Work(2),// работа
    Finish(3);// расчет стоимости

    /**
     * Fixed numeric code for each status. getCode returns it as an int.
     */
    private int m_code;

    //Constructor to set the object equal to the input
//This is how we set m_code equal to 0 for 'Free', for example, since that is the argument we passed in
    TaximeterStatus(int code) {
        this.m_code = code;
    }

    public int getCode() {
        return m_code;
    }

    //Static method to convert an integer code into a TaximeterStatus object
    public static TaximeterStatus GetEnum(int code) {
        // Codes outside 0 to 3 fall to the default and give Free. No exception is thrown.
        switch (code) {
            case 0:
                return Free;
            case 1:
                return WaitingForCustomer;
            case 2:
                return Work;
            case 3:
                return Finish;
            default:
                return Free;
        }
    }

}
