package sedi.android.http_server_client.new_api_connector;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sedi.android.utils.ProgressRequestBody;

/**
 * Client of the API server. Every command goes to {apiChannel}/webapi?q={command}&userKey={licence}
 * with its parameters added to the query string. Without files the request is a GET; with files
 * it is a POST whose multipart/form-data body holds one part per file, named like its parameter.
 * The reply is JSON read with Gson into the given BaseResponse subclass.
 */
public class NewApiConnector
{
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Gson sGson = new Gson();

    private String mApiChannel;
    private String mLicence;

    public void setConnectionInfo(String apiChannel, String licence)
    {
        mApiChannel = apiChannel;
        mLicence = licence;
    }

    /**
     * Ready once the channel is a valid http(s) URL and a licence is known.
     */
    public boolean isReady()
    {
        return !TextUtils.isEmpty(mLicence) && mApiChannel != null && HttpUrl.parse(mApiChannel) != null;
    }

    /**
     * A reply with Success=false throws ServerResponseSuccessFalseException, since it carries no
     * data for the caller. A plain BaseResponse is only a verdict, so it is returned as it is and
     * the caller reads isSuccess() itself. Network failures, HTTP errors and unreadable or empty
     * replies throw IOException.
     */
    public <T extends BaseResponse> T request(ApiCommand command, Class<T> responseClass, RequestParams params) throws Exception
    {
        if (!isReady())
            throw new IOException("NewApiConnector not initialize. " + (TextUtils.isEmpty(mLicence) ? "Licence is empty." : "Api channel is invalid: " + mApiChannel));

        HttpUrl.Builder url = HttpUrl.get(mApiChannel).newBuilder()
                .addPathSegment("webapi")
                .addQueryParameter("q", command.name())
                .addQueryParameter("userKey", mLicence);
        for (Map.Entry<String, String> value : params.getValues().entrySet())
            url.addQueryParameter(value.getKey(), value.getValue());

        Request.Builder request = new Request.Builder().url(url.build());
        if (!params.getFiles().isEmpty())
        {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, File> file : params.getFiles().entrySet())
                body.addFormDataPart(file.getKey(), file.getValue().getName(),
                        new ProgressRequestBody(file.getValue(), "application/octet-stream", null));
            request.post(body.build());
        }

        T result;
        try (Response response = sClient.newCall(request.build()).execute())
        {
            String json = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful())
                throw new IOException(getErrorMessage(response, json));
            result = sGson.fromJson(json, responseClass);
        }
        catch (JsonParseException e)
        {
            throw new IOException("Bad server response on " + command.name() + ": " + e.getMessage(), e);
        }

        if (result == null)
            throw new IOException("Empty server response on " + command.name());
        if (!result.isSuccess() && responseClass != BaseResponse.class)
            throw new ServerResponseSuccessFalseException(result.getMessage());
        return result;
    }

    /**
     * The Message of a JSON error body when there is one, otherwise the HTTP status.
     */
    private static String getErrorMessage(Response response, String body)
    {
        try
        {
            BaseResponse error = sGson.fromJson(body, BaseResponse.class);
            if (error != null && !TextUtils.isEmpty(error.getMessage()))
                return error.getMessage();
        }
        catch (JsonParseException ignored)
        {
        }
        return "HTTP " + response.code() + " " + response.message();
    }
}
