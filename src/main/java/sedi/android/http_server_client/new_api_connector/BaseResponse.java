package sedi.android.http_server_client.new_api_connector;

/**
 * Fields every API server reply carries; the typed responses add their data next to them.
 */
public class BaseResponse
{
    private boolean Success;
    private String Message;

    public boolean isSuccess()
    {
        return Success;
    }

    /**
     * The server's explanation, usually set only when Success is false; may be null.
     */
    public String getMessage()
    {
        return Message;
    }
}
