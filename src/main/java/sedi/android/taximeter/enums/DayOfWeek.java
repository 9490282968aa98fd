package sedi.android.taximeter.enums;

/**
 * Day condition of a tariff line. The codes of single days are Joda's day numbers (Monday 1 to
 * Sunday 7), so a date's getDayOfWeek() compares with GetCode directly. Weekdays and Weekend stand
 * for several days and get codes outside 1..7, so they never equal a date's day number.
 */
public enum DayOfWeek {
    Monday(1),// понедельник
    Tuesday(2),// вторник
    Wednesday(3),// среда
    Thursday(4),// четверг
    Friday(5),// пятница
    Saturday(6),// суббота
    Sunday(7),// воскресенье
    Weekdays(8),// будние дни
    Weekend(9);// выходные дни

    private int m_code;

    DayOfWeek(int code) {
        this.m_code = code;
    }

    public int GetCode() {
        return m_code;
    }
}
