/*
 * Holds one message recipient: id, name, driver flag and status text. All four are set once in the
 * constructor and only read afterwards through getters, since the class has no setters.
 */
package sedi.android.messaging;

public class MessageReceiver {
    private String receiverId;
    private String receiverName;
    private boolean isDriver;
    private String receiverStatus;

    public MessageReceiver(String receiverId, String receiverName, boolean isDriver, String receiverStatus)
    {
        this.receiverId = receiverId;
        this.receiverName = receiverName;
        this.isDriver = isDriver;
        this.receiverStatus = receiverStatus;
    }

    public boolean getIsDriver()
    {
        return isDriver;
    }

    public String getReceiverId()
    {
        return receiverId;
    }

    public String getReceiverName() { return  receiverName; }

    public String getReceiverStatus() {return receiverStatus; }
}
