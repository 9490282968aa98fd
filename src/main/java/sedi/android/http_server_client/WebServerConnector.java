package sedi.android.http_server_client;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sedi.android.async.AsyncAction;
import sedi.android.async.IActionFeedback;
import sedi.android.consts.VoiceFileType;
import sedi.android.http_server_client.new_api_connector.RequestParams;
import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.net.transfer_object.PublicOfferParameters;
import sedi.android.utils.ProgressRequestBody;
import sedi.android.utils.linq.ResponseBodyHelperKt;

/**
 * Client of the web server. A command is a path segment under the base URL,
 * {url}/{WebServerCommand}?{params}&userKey={userKey}, answered with JSON read by Gson into T. Reads
 * are GETs; post and getUserPublicOffers send a body. The connector's own requests also carry the
 * key in the header "Authorization: key {userKey}", as FileUploadService sends it; the query copy
 * keeps the URLs from getUrlAsString usable where no header can be added (Glide loads GetImage).
 */
public class WebServerConnector<T>
{
    /** post body kinds, also their content types: a file sent raw, or an object as JSON. */
    public static final String FILE = "application/octet-stream";
    public static final String JSON = "application/json; charset=utf-8";

    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Gson sGson = new Gson();

    private final String mUrl;
    private final String mUserKey;

    public WebServerConnector(String url)
    {
        this(url, null);
    }

    public WebServerConnector(String url, String userKey)
    {
        mUrl = url;
        mUserKey = userKey;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getUserKey()
    {
        return mUserKey;
    }

    /**
     * True only for a valid http(s) URL, so "https://:9021" (no server address) is false.
     */
    public boolean hasUrl()
    {
        return mUrl != null && HttpUrl.parse(mUrl) != null;
    }

    public boolean hasKey()
    {
        return !TextUtils.isEmpty(mUserKey);
    }

    /**
     * What is missing for requests, e.g. "Url is empty. Key is empty."; "" when nothing is.
     */
    public String getFieldState()
    {
        String state = "";
        if (TextUtils.isEmpty(mUrl))
            state += "Url is empty. ";
        else if (!hasUrl())
            state += "Url is invalid: " + mUrl + ". ";
        if (!hasKey())
            state += "Key is empty. ";
        return state.trim();
    }

    /**
     * A null resultClass skips reading the reply. Network failures, HTTP errors and unreadable
     * replies throw IOException.
     */
    public T request(Class<T> resultClass, WebServerCommand command, RequestParams params) throws IOException
    {
        try (Response response = call(new Request.Builder().url(getUrlAsString(command, params))))
        {
            if (resultClass == null)
                return null;
            return parse(response.body().string(), resultClass);
        }
    }

    /**
     * Sends body as a raw file (FILE) or as Gson JSON (JSON); the reply is a JSON boolean.
     */
    public boolean post(WebServerCommand command, String bodyType, RequestParams params, Object body) throws IOException
    {
        RequestBody requestBody = FILE.equals(bodyType)
                ? new ProgressRequestBody((File) body, FILE, null)
                : RequestBody.create(sGson.toJson(body), MediaType.get(JSON));

        try (Response response = call(new Request.Builder().url(getUrlAsString(command, params)).post(requestBody)))
        {
            Boolean result = parse(response.body().string(), Boolean.class);
            return result != null && result;
        }
    }

    /**
     * The full URL of a command with its parameters and the key, e.g.
     * https://host/api/GetImage?imageType=DriverPhoto&thumbnail=true&userKey=K. A null params adds none.
     */
    public String getUrlAsString(WebServerCommand command, RequestParams params)
    {
        HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder().addPathSegment(command.name());
        if (params != null)
            for (Map.Entry<String, String> value : params.getValues().entrySet())
                url.addQueryParameter(value.getKey(), value.getValue());
        if (hasKey())
            url.addQueryParameter("userKey", mUserKey);
        return url.build().toString();
    }

    /**
     * Downloads in the background and delivers a temporary file (the caller deletes it), or null
     * when the reply is empty (no photo), or the error.
     */
    public void getCustomerPhoto(WebServerCommand command, RequestParams params, IActionFeedback<File> feedback)
    {
        final String url = getUrlAsString(command, params);
        AsyncAction.run(() -> {
            byte[] data = download(url);
            if (data == null || data.length == 0)
                return null;

            // The default temp directory, which Android sets to the app's cache directory.
            File file = File.createTempFile("customer_photo_", ".jpg");
            try (FileOutputStream stream = new FileOutputStream(file))
            {
                stream.write(data);
            }
            return file;
        }, feedback);
    }

    /**
     * Downloads the voice file of the order in the background and delivers its bytes (empty when
     * the order has none) or the error.
     */
    public void getOrderVoiceFile(int orderId, VoiceFileType fileType, IActionFeedback<byte[]> feedback)
    {
        final String url = getUrlAsString(WebServerCommand.GetOrderVoiceFile, new RequestParams()
                .add("orderId", orderId)
                .add("fileType", fileType.name()));
        AsyncAction.run(() -> download(url), feedback);
    }

    /**
     * Posts the parameters as JSON and returns the reply JSON unread, for ParseManager.
     */
    public String getUserPublicOffers(WebServerCommand command, PublicOfferParameters parameters) throws IOException
    {
        RequestBody body = RequestBody.create(sGson.toJson(parameters), MediaType.get(JSON));
        try (Response response = call(new Request.Builder().url(getUrlAsString(command, null)).post(body)))
        {
            return response.body().string();
        }
    }

    private byte[] download(String url) throws IOException
    {
        try (Response response = call(new Request.Builder().url(url)))
        {
            return ResponseBodyHelperKt.getBytes(response);
        }
    }

    /**
     * Executes the request with the key header. Only a 2xx response is returned (the caller
     * closes it); any other status throws IOException with the ErrorResult message of the body
     * when it has one, otherwise the status.
     */
    private Response call(Request.Builder request) throws IOException
    {
        if (hasKey())
            request.header("Authorization", "key " + mUserKey);

        Response response = sClient.newCall(request.build()).execute();
        if (response.isSuccessful())
            return response;

        try
        {
            String message = "HTTP " + response.code() + " " + response.message();
            try
            {
                ErrorResult error = sGson.fromJson(response.body().string(), ErrorResult.class);
                if (error != null && !TextUtils.isEmpty(error.getMessage()))
                    message = error.getMessage();
            }
            catch (JsonParseException ignored)
            {
            }
            throw new IOException(message);
        }
        finally
        {
            response.close();
        }
    }

    private static <R> R parse(String json, Class<R> resultClass) throws IOException
    {
        try
        {
            return sGson.fromJson(json, resultClass);
        }
        catch (JsonParseException e)
        {
            throw new IOException("Bad server response: " + e.getMessage(), e);
        }
    }
}
