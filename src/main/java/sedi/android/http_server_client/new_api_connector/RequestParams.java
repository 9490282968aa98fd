package sedi.android.http_server_client.new_api_connector;

import java.io.File;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named request parameters in insertion order, shared by both connectors. Values are kept as
 * text; files are kept apart, since they travel in the request body. Adding a name again replaces
 * its value.
 */
public class RequestParams
{
    private final Map<String, String> mValues = new LinkedHashMap<>();
    private final Map<String, File> mFiles = new LinkedHashMap<>();

    public RequestParams add(String name, String value)
    {
        mValues.put(name, value);
        return this;
    }

    public RequestParams add(String name, int value)
    {
        return add(name, String.valueOf(value));
    }

    /**
     * Sent as "true" or "false".
     */
    public RequestParams add(String name, boolean value)
    {
        return add(name, String.valueOf(value));
    }

    /**
     * Plain decimal notation with a dot, never an exponent: 0.0001 goes as "0.0001", not "1.0E-4",
     * and 55.0 as "55".
     */
    public RequestParams add(String name, double value)
    {
        return add(name, BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
    }

    public RequestParams add(String name, File file)
    {
        mFiles.put(name, file);
        return this;
    }

    public Map<String, String> getValues()
    {
        return mValues;
    }

    public Map<String, File> getFiles()
    {
        return mFiles;
    }
}
