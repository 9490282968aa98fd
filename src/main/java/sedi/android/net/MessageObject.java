package sedi.android.net;

/**
 * Класс сообщения.
 */
public class MessageObject {

  /**
   * Тип сообщения.
   */
  private String messageType;

  /**
   * Аргументы команды.
   */
  private Object[] arguments;

  /**
   * Конструктор.
   *
   * @param messageType - тип сообщения.
   * @param arguments   - параметры сообщения.
   */
  public MessageObject(String messageType, Object[] arguments) {
    // The arguments array is kept as given, not copied; ServerConnection.SendMsg passes its
    // varargs array straight in.
    this.setMessageType(messageType);
    this.setArguments(arguments);
  }

  /**
   * Устанавливает тип сообщения.
   *
   * @param type - тип сообщения.
   */
  public void setMessageType(String type) {
    this.messageType = type;
  }

  /**
   * Возвращает тип сообщения.
   *
   * @return
   */
  public String getMessageType() {
    return this.messageType;
  }

  /**
   * Устанавливает параметры.
   *
   * @param args параметры.
   */
  public void setArguments(Object[] args) {
    this.arguments = args;
  }

  /**
   * Возвращает параметры сообщения.
   *
   * @return
   */
  public Object[] getArguments() {
    return this.arguments;
  }

  /**
   * Check message type.
   *
   * @param messageType - user messageType.
   * @return
   */
  public boolean isMessage(String messageType) {
    // Case-insensitive. A null argument gives false, but a null stored type makes this throw
    // NullPointerException.
    return this.messageType.equalsIgnoreCase(messageType);
  }
}
