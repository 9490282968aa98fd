package sedi.android.net;

/**
 * Список всевозможных сообщений для MainActivity.
 */
public class MainMessages {

  /**
   * Конструктор го умолчанию.
   */
  private MainMessages() {
  }

  /**
   * Сообщение об ошибке соединения.
   */
  public static final String INFORCONNERROR = "ICERR";

  /**
   * сообщение об анимации.
   */
  public static final String INFORMANIMATION = "IANIM";

  /**
   * Сообщение об информации.
   */
  public static final String INFORMCAR = "ICAR";

  /**
   * Сообщение об очистке сообщений.
   */
  public static final String INFORMCLEAR = "IC";

  /**
   * Сообщение об информации.
   */
  public static final String INFORMLOGIN = "IL";

  /**
   * Сообщение об информации.
   */
  public static final String INFORMMESSAGE = "IM";

  /**
   * Сообщение с данными, полученными с сервера.
   */
  public static final String INFORMSOCKETDATA = "ISDA";

  /**
   * Сообщение для счетчика байтов.
   */
  public static final String INFORMSOCKETCARS = "ISC";

  /**
   * Сообщение для счетчика байтов.
   */
  public static final String INFORMSOCKETDRIVERS = "ISD";

  /**
   * сообщение о начале попытки подключения к серверу.
   */
  public static final String ON_CONNECTING = "ICS";

  /**
   * сообщение об ошибке подключения к серверу.
   */
  public static final String ON_CONNECT_FAIL = "ICS";


  /**
   * Обработка подключения.
   */
  public static final String ON_CONNECTED = "OC";

  /**
   * Обработка отключения.
   */
  public static final String ON_DISCONNECTED = "OD";

  /**
   * Sent by ServerConnection on first authorization when no session is cached, no auth flow is
   * showing and the device has no stored accounts. Receivers match values with equalsIgnoreCase,
   * so a new key must differ from the others by more than letter case.
   */
  public static final String NEWAUTHTASK = "NAT";
}
