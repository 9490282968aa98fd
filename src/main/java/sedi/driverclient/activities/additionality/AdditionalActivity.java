/*
 * Shows a list of extra menu entries fetched from the server. onCreate sets up a custom header and
 * requests the menu right away; getUrlWithParams picks the request host, and getDataFromServer
 * sends the call in a background job with a progress indicator. Each returned item becomes a full
 * link, a name and an icon URL, stored at the same index in three parallel lists. Only after that
 * is the RecyclerView given an adapter holding them. A failed request shows the error message,
 * while an unparseable response is only logged and the screen stays empty.
 */
package sedi.driverclient.activities.additionality;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taxioptimal.driver.R;

import sedi.android.async.MyAsyncTask.AsyncJob;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.activities.base_activity.BaseActivity;

public class AdditionalActivity extends BaseActivity {

    private TextView mTextViewTittle;
    private ImageView mImageView;
    private ActionBar supportActionBar;
    /**
     * The three lists are filled in step, so index i in each one describes the same menu item, and
     * the adapter relies on that alignment.
     */
    private ArrayList<String> mIconsList = new ArrayList<>();
    private ArrayList<String> mLinksList = new ArrayList<>();
    private ArrayList<String> mStringList = new ArrayList<>();
    private AdditionalRecyclerAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_layout);

        supportActionBar = getSupportActionBar(); //убираем стандартный экшнбар приложения
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        mTextViewTittle =  findViewById(R.id.tv_tittle);
        mImageView =  findViewById(R.id.iv_tittle);

        mTextViewTittle.setText(R.string.Additionally);
        mImageView.setImageResource(R.drawable.ic_arrow_back_white_24dp);

        // The back arrow in the custom header takes the place of the hidden action bar's up
        // button.
        mImageView.setOnClickListener(view -> onBackPressed());
        getDataFromServer(getUrlWithParams());

    }

    private void init() {

        mAdapter = new AdditionalRecyclerAdapter();

        RecyclerView recyclerView = findViewById(R.id.my_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Two specific server hosts are mapped to fixed web API hosts. Any other host is used as is
     * with "/webapi" appended, and every variant carries the same query and the saved language.
     */
    private String getUrlWithParams() {
        String apiChannel = Utils.getServerIISApiURL();
        String urlWithParams;
        if (apiChannel.equalsIgnoreCase("server.partner-two.example"))
            urlWithParams = "api.partner-two.example/webapi?q=get_driver_app_menu_items&lang="+Prefs.getString("LANGUAGE");
        else if (apiChannel.equalsIgnoreCase("server.vendor-one.example") || apiChannel.equalsIgnoreCase("spb1.vendor-one.example"))
            urlWithParams = "vendor-one.example/webapi?q=get_driver_app_menu_items&lang="+Prefs.getString("LANGUAGE");
        else urlWithParams = apiChannel+"/webapi?q=get_driver_app_menu_items&lang="+Prefs.getString("LANGUAGE");

        return urlWithParams;
    }


    public void getDataFromServer(String url){
        url = url +"&apikey="+Prefs.getString("API_KEY")+"&userKey="+ Driver.me().getLicense();
        // The https scheme is added only when the URL has no http prefix, so a configured host
        // works with or without a scheme.
        Request request = new Request.Builder().url(url.startsWith("http") ? url : "https://" + url).build();
        OkHttpClient client = new OkHttpClient();
        new AsyncJob.Builder<Response>()
                .withProgress(this, null)
                .doWork(()-> FirebasePerfOkHttpClient.execute(client.newCall(request)))
                .onSuccess(response -> {
                    try {
                        final String mResponse = response.body().string();
                        JSONObject jsonObject = new JSONObject(mResponse);
                        JSONArray jsonArr = jsonObject.getJSONArray("DriverAppMenuItems");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            String url1 = Utils.getServerIISApiURL() + jsonArr.getJSONObject(i).getString("Url");
                            // Makes sure the parameters follow a "?". For example, an item Url of
                            // "/m/page" becomes "<api host>/m/page?&lang=…&apikey=…&userKey=…".
                            if (!url1.endsWith("?")) url1 += "?";
                            url1 += "&lang=" + Prefs.getString("LANGUAGE");
                            url1 += "&apikey="+Prefs.getString("API_KEY");
                            url1 += "&userKey="+ Driver.me().getLicense();
                            mLinksList.add(url1);
                            mStringList.add(jsonArr.getJSONObject(i).getString("Name"));
                            mIconsList.add(jsonArr.getJSONObject(i).getString("Icon"));
                        }

                        // The layout manager and adapter are attached only here, after parsing, so
                        // the list has no adapter until the first successful response.
                        runOnUiThread(() -> {
                            init();
                            mAdapter.setItems(mIconsList, mLinksList, mStringList);
                            mAdapter.notifyDataSetChanged();
                        });
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                })
                .onFailure(e -> {
                    AlertMessage.show(AdditionalActivity.this, e.getMessage());
                })
                .buildAndExecute();
    }
}
