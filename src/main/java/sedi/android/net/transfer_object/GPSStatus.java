package sedi.android.net.transfer_object;

/**
 * Статусы GPS на клиенте
 */
public enum GPSStatus {

    // Есть подозрение, что НЕ GPS
    Warning,

    // Хороший сигнал
    OK,

    // Плохая точность
    BadFix
}
