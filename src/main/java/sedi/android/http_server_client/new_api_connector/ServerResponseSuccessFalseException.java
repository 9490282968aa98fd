package sedi.android.http_server_client.new_api_connector;

/**
 * Thrown by NewApiConnector when a reply that should carry data comes back with Success=false.
 * The message is the server's Message.
 */
public class ServerResponseSuccessFalseException extends Exception
{
    public ServerResponseSuccessFalseException(String message)
    {
        super(message);
    }
}
