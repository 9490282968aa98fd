package sedi.android.net;

/**
 * Обработчик событий со стороны сервера.
 */
public interface ICommandReceiver {

  /**
   * Событие при подключении.
   */
  void onServerConnect();

  /**
   * Событие при отключении.
   */
  void onServerDisconnect();


}
