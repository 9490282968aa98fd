/*
 * Hosts a WebView for help, registration and payment pages. getIntent builds the launch intent and
 * adds an http scheme when missing; init then upgrades http to https, clears the cache for
 * registration, billing and card pages, enables JavaScript and DOM storage, and loads the page.
 * The web client checks every resource URL and closes the screen on finish or success pages,
 * saving the auth cookie first for app pages, while non-http links are handed to other apps. The
 * chrome client sends image file choosers through onActivityResult under request codes 1 and 2 and
 * drives the progress bar and title.
 */
package sedi.driverclient.activities.browser_activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.net.URISyntaxException;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.objects.Driver;
import sedi.android.ui.AlertMessage;
import sedi.android.utils.LogUtil;
import sedi.android.utils.MyContextWrapper;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;
import sedi.driverclient.IntentHandler;
import sedi.driverclient.realm_db.data.DeviceUserAccount;
import sedi.driverclient.services.UserAuthManager;

public class BrowserActivity extends AppCompatActivity {
  public static final String URL_HELP_MAINPAGE = "https://help.provider.example/mobile/";
  public static final String URL_HELP_SUBSCRIPTION = "https://help.provider.example/mobile/working/robot/";

  public static final int LAYOUT = R.layout.activity_browser;

  /**
   * Extra key for the page address; it is private, so callers pass the address through getIntent.
   */
  private static final String URL = "URL";
  /**
   * Optional extra key for the action bar title; without it the app name is shown.
   */
  public static final String TITLE = "TITLE";

  private Unbinder mUnbinder;

  @BindView(R.id.webView)
  WebView webView;

  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.progressBar)
  ProgressBar progressBar;

  /**
   * Pending callback from the single-Uri openFileChooser, answered in onActivityResult for request
   * code 1.
   */
  private ValueCallback<Uri> mUploadMessage;
  /**
   * Pending callback from onShowFileChooser, answered in onActivityResult for request code 2.
   */
  private ValueCallback<Uri[]> mUploadMessages;

  public static Intent getIntent(Context context, String url) {
    String newUrl = url;
    if (!TextUtils.isEmpty(url)) {
      String maybeNull = url.substring(0, Math.min(6, url.length()));
      if (!maybeNull.contains("http")) {
        newUrl = "http://" + newUrl;
      }
    }

    Intent intent = new Intent(context, BrowserActivity.class);
    intent.putExtra(URL, newUrl);

    return intent;
  }

  /**
   * Returns null without a driver; otherwise appends the order app path to the driver's API
   * channel, takes userkey from Driver.me() rather than from the driver argument, and adds apikey
   * only when it is non-empty.
   */
  public static String getOrderRegisterUrl(String apiKey, Driver driver) {
    if (driver == null) return null;
    String url = driver.getApiChanel() + "//m/apps/order/index.html?userkey=" + (Driver.me().getLicense());
    if (!TextUtils.isEmpty(apiKey)) {
      url += "&apikey=" + apiKey;
    }
    return url;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before content is set, so this precedes setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LAYOUT);
    // Binding has to happen before init, which uses webView and toolbar.
    mUnbinder = ButterKnife.bind(this);
    init();
  }

  private void init() {
    // Without the URL extra, the intent's data URI is used, so a view intent can also open this
    // screen; String.valueOf turns a missing data URI into the text "null". A blank extra is
    // replaced by a fixed default page.
    String urlRegister = getIntent().getStringExtra(URL);
    if (urlRegister == null) {
      urlRegister = String.valueOf(getIntent().getData());
    } else if (TextUtils.isEmpty(urlRegister.trim())) {
      urlRegister = "https://www.provider.example/";
    }
    urlRegister = fixUrl(urlRegister);
    IntentHandler.getInstance().setIntent(getIntent());
    // A registration page counts only when its userkey parameter is not empty ("userkey=&" marks
    // an empty key); such pages and bill or card pages load with the cache cleared, all others use
    // the default cache mode.
    if ((urlRegister.contains("registration.htm") && !urlRegister.contains("userkey=&"))
        || urlRegister.contains("apps/bill")
        || urlRegister.contains("apps/cards")) {
      clearAppCache();
    } else {
      webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }
    setSupportActionBar(toolbar);

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webView.setWebViewClient(new BrowserActivityWebViewClient());
    webView.setWebChromeClient(new BrowserActivityChromeClient());
    webView.getSettings().setSupportZoom(true);
    webView.loadUrl(urlRegister);
    // Remote debugging of page content follows the app's debuggable flag.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }

  private String fixUrl(String url) {
    String newUrl = url;

    if (!newUrl.startsWith("https")) {
      newUrl = newUrl.replaceFirst("^http:", "https:");
    }

    return newUrl;
  }

  /**
   * Runs each time a page finishes loading; the TITLE extra, when present, replaces the app name.
   */
  private void updateTitle() {
    final ActionBar supportActionBar = getSupportActionBar();

    if (supportActionBar != null) {
      String title = getString(R.string.app_name);
      String titleFromIntent = getIntent().getStringExtra(TITLE);

      if (titleFromIntent != null) {
        title = titleFromIntent;
      }

      supportActionBar.setTitle(title);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setHomeButtonEnabled(true);
    }
  }

  /**
   * The WebView is destroyed before unbinding, because unbind sets the field to null.
   */
  @Override
  protected void onDestroy() {
    if (webView != null) {
      webView.destroy();
    }
    mUnbinder.unbind();

    super.onDestroy();
  }

  /**
   * Back first steps through the page history; only when there is none does it ask before leaving.
   * The key is consumed in both cases.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        showDismissActivityDialog();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  private class BrowserActivityChromeClient extends WebChromeClient {

    /**
     * All openFileChooser overloads funnel into the two-argument form, which ignores acceptType,
     * always asks for images, and waits for request code 1.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

      openFileChooser(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

      mUploadMessage = uploadMsg;
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("image/*");
      startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
        String capture) {

      openFileChooser(uploadMsg, "");
    }

    /**
     * A still-pending callback is answered with null first so an earlier chooser is not left
     * waiting. Returning false when no picker app exists tells the WebView no chooser was shown.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
      if (mUploadMessages != null) {
        mUploadMessages.onReceiveValue(null);
        mUploadMessages = null;
      }
      try {
        mUploadMessages = filePathCallback;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        startActivityForResult(contentSelectionIntent, 2);

      } catch (ActivityNotFoundException e) {
        mUploadMessages = null;
        return false;
      }

      return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);

      // The bar can be null once the views are unbound.
      if (BrowserActivity.this.progressBar != null) {
        if (newProgress < 100) {
          BrowserActivity.this.progressBar.setProgress(newProgress);
          BrowserActivity.this.progressBar.setVisibility(View.VISIBLE);
        } else {
          // At 100 percent the title is refreshed and the bar hidden.
          updateTitle();

          BrowserActivity.this.progressBar.setVisibility(View.GONE);
        }
      }
    }
  }

  private class BrowserActivityWebViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
      // Every resource load is checked, not only page navigations, so a finish page loaded as a
      // subresource or frame also closes the screen; ad-service URLs are skipped.
      if (!url.contains("googleadservices.com")) {
        handleUri(url, view);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // http and https links stay in the WebView; other schemes are offered to other apps.
      if (url.startsWith("http")) return false;
      Context context = view.getContext();
      Uri parsedUri = Uri.parse(url);
      PackageManager packageManager = context.getPackageManager();
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setData(parsedUri);
      // If an app handles a plain view intent for the link, that app is started and the WebView
      // does not load it.
      if (intent.resolveActivity(packageManager) != null) {
        context.startActivity(intent);
        return true;
      }
      // intent: and bank links are parsed as intent URIs. Component and selector are cleared and
      // BROWSABLE is added, so only activities accepting browser links can start, and then this
      // screen closes. A parse failure is logged, and a missing app also shows a message.
      if (url.startsWith("intent:") || url.startsWith("bank")) {
        try {
          Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
          parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
          parsedIntent.setComponent(null);
          parsedIntent.setSelector(null);
          context.startActivity(parsedIntent);
          view.stopLoading();
          BrowserActivity.this.finish();
          return true;
        } catch (URISyntaxException e) {
          LogUtil.log(e);
          return true;
        } catch (ActivityNotFoundException e) {
          LogUtil.log(e);
          AlertMessage.show(context, R.string.msg_BankAppIsNotInstalled);
          return true;
        }

      }
      // Any other scheme is consumed so the WebView does not try to load it.
      return true;
    }

    private void handleUri(String url, WebView view) {
      LogUtil.log(LogUtil.INFO, "URL: " + url);
      // App pages (under /m/apps/ but not /m/apps/claim, or under /mobile/) save auth before
      // closing on finish.html. Other pages close on finish.html or e2cSuccess.html without
      // saving; for example a claim page's finish.html takes the second branch.
      if ((url.contains("/m/apps/") && !url.contains("/m/apps/claim")) || url.contains("/mobile/")) {
        if (url.contains("finish.html")) {
          trySaveAuth(url);
          view.stopLoading();
          finish();
        }
      } else if (url.contains("finish.html") || url.contains("e2cSuccess.html")) {
        view.stopLoading();
        finish();
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // This callback form and its error getters exist from API 23 (M), so earlier versions log
      // nothing here.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return;
      }
      LogUtil.log(LogUtil.ERROR, error.getDescription() + " ErrorCode: " + error.getErrorCode() + " Request: " + request.getUrl());
    }
  }

  /**
   * Keeps the value of the last cookie containing "auth=", so "a=1; auth=abc" gives "abc". It
   * stores a new account with that token and the server address, requests driver info only for a
   * non-empty token, and then signals the login dialog by local broadcast. With no cookies at all,
   * nothing is stored and a global broadcast is sent instead.
   */
  private void trySaveAuth(String url) {
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(url);
    if (TextUtils.isEmpty(cookies)) {
      sendBroadcast(new Intent("REFRESH_LOGIN_DIALOG"));
      return;
    }
    String auth = "";
    String[] cookiesArray = cookies.split(";");
    for (String str : cookiesArray) {
      if (str.contains("auth=")) {
        auth = str.replace("auth=", "").trim();
      }
    }
    String adress = Utils.getServerAdress(getApplicationContext(), false);
    DeviceUserAccount account = new DeviceUserAccount(-1, auth, "", "", adress, null);
    Application.setNewRegisterUser(account);
    if (!auth.isEmpty()) {
      UserAuthManager.me().getDriverInfo(this, auth);
    }
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    Intent intent = new Intent("REFRESH_LOGIN_DIALOG");
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The up button asks the same exit question as Back with no page history.
    if (id == android.R.id.home) {
      showDismissActivityDialog();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void showDismissActivityDialog() {
    // OK calls onBackPressed, which leaves the screen directly instead of stepping back through
    // onKeyDown's page history.
    new AlertDialog.Builder(this)
        .setCancelable(true)
        .setMessage(R.string.close_query_message)
        .setTitle(R.string.Exit)
        .setPositiveButton(R.string.Ok, (dialogInterface, i) -> onBackPressed())
        .setNegativeButton(R.string.Cancel, null)
        .create()
        .show();
  }

  /**
   * Code 1 delivers one Uri to mUploadMessage, and code 2 delivers a one-element array to
   * mUploadMessages. A cancelled or empty result delivers null, and each callback is cleared after
   * use.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == 1) {
      Uri result = null;
      if (intent != null && resultCode == RESULT_OK) {
        result = intent.getData();
      }
      mUploadMessage.onReceiveValue(result);
      mUploadMessage = null;
    }

    if (requestCode == 2) {
      Uri result = null;
      if (intent != null && resultCode == RESULT_OK) {
        result = intent.getData();
      }
      mUploadMessages.onReceiveValue(result == null ? null : new Uri[]{result});
      mUploadMessages = null;
    }
  }

  /**
   * Drops cached content, turns off caching for this WebView and deletes the webviewCache.db
   * database.
   */
  private void clearAppCache() {
    webView.clearCache(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    deleteDatabase("webviewCache.db");
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(MyContextWrapper.wrap(newBase, Prefs.getString("LANGUAGE")));
  }
}
