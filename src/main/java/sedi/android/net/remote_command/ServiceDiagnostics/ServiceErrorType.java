package sedi.android.net.remote_command.ServiceDiagnostics;

/**
 * Kinds of service failure stored in a diagnostics item.
 */
public enum ServiceErrorType {
    /**
     * Ошибка при отправки ответа сервису
     */
    TimeOut,

    /**
     * Ошибка при попытке подключения к сервису
     */
    ServerIsUnavailable
}
