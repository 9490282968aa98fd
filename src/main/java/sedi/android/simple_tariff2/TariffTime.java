/*
 * Mutable hour-and-minute pair held as bytes. toString prints both unpadded as "hours:minutes", so
 * 7 and 5 give "7:5", and that text is what the tariff converter writes into its time-range
 * strings.
 */
package sedi.android.simple_tariff2;

public class TariffTime {
    private byte m_hours;

    public byte GetHours() {
        return m_hours;
    }

    public void SetHours(byte hours) {
        this.m_hours = hours;
    }

    private byte m_minutes;

    public byte GetMinutes() {
        return m_minutes;
    }

    public void SetMinutes(byte minutes) {
        this.m_minutes = minutes;
    }

    public TariffTime() {
    }

    public TariffTime(byte aHours, byte aMinutes) {
        m_hours = aHours;
        m_minutes = aMinutes;
    }

    @Override
    public String toString() {
        return String.format("%s:%s", m_hours, m_minutes);
    }
}
