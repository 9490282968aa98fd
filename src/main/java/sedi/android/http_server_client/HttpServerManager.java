/*
 * Routes the driver app's calls to two backends through one eagerly created singleton: typed
 * requests go through a NewApiConnector keyed by ApiCommand, and cast-based requests or posts go
 * through a WebServerConnector keyed by WebServerCommand. Both connectors are rebuilt from the
 * current Driver data on each getter call, so every request picks up the latest channel and
 * license. The web connector's URL and key are cached in Prefs while an account is known and read
 * back when it is not. Most web calls first check hasUrl and throw an IOException carrying the
 * connector's field state when no URL is set; a few return a fallback value or build their own
 * connector instead.
 */
package sedi.android.http_server_client;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

import sedi.android.Application;
import sedi.android.async.IActionFeedback;
import sedi.android.consts.VoiceFileType;
import sedi.android.gps.MobileLocation;
import sedi.android.http_server_client.new_api_connector.ApiCommand;
import sedi.android.http_server_client.new_api_connector.BaseResponse;
import sedi.android.http_server_client.new_api_connector.NewApiConnector;
import sedi.android.http_server_client.new_api_connector.RequestParams;
import sedi.android.http_server_client.tansfer_objects.BillResponse;
import sedi.android.http_server_client.tansfer_objects.Bills;
import sedi.android.http_server_client.tansfer_objects.ContactForSearch;
import sedi.android.http_server_client.tansfer_objects.Contacts;
import sedi.android.http_server_client.tansfer_objects.ContactsResponse;
import sedi.android.http_server_client.tansfer_objects.DriverProfile;
import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.http_server_client.tansfer_objects.HashGenerateResponse;
import sedi.android.http_server_client.tansfer_objects.OrderHistory;
import sedi.android.http_server_client.tansfer_objects.OrderHistoryResponse;
import sedi.android.http_server_client.tansfer_objects.Payment;
import sedi.android.http_server_client.tansfer_objects.PaymentResponse;
import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.http_server_client.tansfer_objects.PaymentSystemResponse;
import sedi.android.http_server_client.tansfer_objects.ProfilePhotoType;
import sedi.android.messaging.MobileMessage;
import sedi.android.net.transfer_object.CarProperties;
import sedi.android.net.transfer_object.PaymentsTaxiLive;
import sedi.android.net.transfer_object.PublicOfferParameters;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.PublicOfferType;
import sedi.android.net.transfer_object.ShortCarProfileInfo;
import sedi.android.objects.Driver;
import sedi.android.objects.GeoInformation;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class HttpServerManager
{
    /**
     * Built when the class loads, so the constructor reads Driver.me() at that moment; the
     * connector fields are then replaced on later getter calls.
     */
    private static HttpServerManager ourInstance = new HttpServerManager();

    public static HttpServerManager GetInstance()
    {
        return ourInstance;
    }



    /**
     * Replaced by a new instance on each getApiConnector call; instances handed out earlier are
     * not updated.
     */
    private NewApiConnector mApiServerConnector;

    /**
     * Shared slot for the last web connector built; the constructor, getWebConnector() and
     * getWebConnector(String) each overwrite it.
     */
    private WebServerConnector mWebServerConnector;

    private HttpServerManager()
    {
        createWebServerConnector();
    }


    private void createWebServerConnector()
    {
        // An account id above zero means driver data is available, so its web channel and license
        // are used and written to the cache; at zero or below, the values cached by an earlier run
        // are used instead.
        if (Driver.me().getAccountId() > 0)
        {
            mWebServerConnector = new WebServerConnector(
                    Driver.me().getWebChanel(),
                    Driver.me().getLicense());
            LogUtil.log(LogUtil.INFO, "Create new web connector on %s",
                    mWebServerConnector.getUrl());
            saveToCacheWebServerDate(mWebServerConnector);
        }
        else
        {
            // If nothing was ever cached, the connector gets whatever Prefs returns for missing
            // keys, and callers detect that through hasUrl.
            mWebServerConnector = tryGetFromCacheWebServerDate();
            LogUtil.log(LogUtil.INFO, "Create new web connector on %s",
                    mWebServerConnector.getUrl());
        }
    }

    private WebServerConnector tryGetFromCacheWebServerDate()
    {
        // These keys must match the ones written in saveToCacheWebServerDate, or the fallback path
        // reads nothing.
        final String url = Prefs.getString("WEB_SERVER_API_URL");
        final String key = Prefs.getString("WEB_SERVER_KEY");

        return new WebServerConnector(url, key);
    }

    private void saveToCacheWebServerDate(WebServerConnector connector)
    {
        Prefs.setValue("WEB_SERVER_API_URL", connector.getUrl());
        Prefs.setValue("WEB_SERVER_KEY", connector.getUserKey());
    }

    private void createApiServerConnector()
    {
        mApiServerConnector = new NewApiConnector();
        mApiServerConnector.setConnectionInfo(Driver.me().getApiChanel(), Driver.me().getLicense());
    }

    /**
     * Rebuilds the connector on every call, so a URL set earlier through getWebConnector(String)
     * is discarded here.
     */
    public synchronized WebServerConnector getWebConnector()
    {
        createWebServerConnector();
        return mWebServerConnector;
    }

    /**
     * Points the shared connector at an explicit URL with no user key; it stays until the next
     * getWebConnector() call rebuilds it from driver data.
     */
    public synchronized WebServerConnector getWebConnector(String url)
    {
        LogUtil.log(LogUtil.INFO, "Create new web connector on %s ", url);
        mWebServerConnector = new WebServerConnector(url);
        return mWebServerConnector;
    }

    /**
     * Each call returns a fresh connector configured from the driver's API channel and license.
     */
    public synchronized NewApiConnector getApiConnector()
    {
        createApiServerConnector();
        return mApiServerConnector;
    }

    public QueryList<OrderHistory> getOrdersHistory(DateTime from, DateTime to, String orderStatuses) throws Exception
    {
        // from is formatted unconditionally and must not be null; to and statuses are optional and
        // sent only when present. These timestamps carry seconds but no milliseconds, unlike the
        // ones in getBills.
        RequestParams requestParams = new RequestParams()
                .add("from", from.toString("yyyy-MM-dd'T'HH:mm:ss"));

        if (to != null)
            requestParams.add("to", to.toString("yyyy-MM-dd'T'HH:mm:ss"));

        if (!TextUtils.isEmpty(orderStatuses))
            requestParams.add("statuses", orderStatuses);

        final OrderHistoryResponse historyResponse = getApiConnector()
                .request(ApiCommand.get_orders, OrderHistoryResponse.class, requestParams);

        return new QueryList<>(historyResponse.getOrders());
    }

    public BaseResponse addPhotoOnControl(String regNumber, File photoFile, String photoControlType) throws Exception
    {
        RequestParams requestParams = new RequestParams();
        requestParams.add("carnumber", regNumber);
        requestParams.add("photocontroltype", photoControlType);
        requestParams.add("photo", photoFile);

       return getApiConnector().request(ApiCommand.add_photo_to_photocontrol, BaseResponse.class, requestParams);
    }

    /**
     * Optional fields are left out rather than sent empty: referenceCardID only for ids above
     * zero, sbp only when true, phone only when non-empty; sum and service are always sent.
     */
    public QueryList<Bills> bill(String paymentSystemId, String phone, String sum, int referenceCardId, boolean sbpPay) throws Exception
    {
        RequestParams requestParams = new RequestParams();
        requestParams.add("sum", sum);
        requestParams.add("service", paymentSystemId);
        if (referenceCardId > 0)
            requestParams.add("referenceCardID", referenceCardId);
        if (sbpPay)
            requestParams.add("sbp", true);
        if (!TextUtils.isEmpty(phone))
            requestParams.add("phone", phone);


        final BillResponse response = getApiConnector().request(ApiCommand.bill, BillResponse.class, requestParams);

        return new QueryList<>(response.getBills());
    }


    /**
     * Uploads the track file as a FILE-type post with no query parameters; the boolean is the
     * connector's post result.
     */
    public boolean sendGpsTrack(File gpsTrackFile) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        // Without a URL no request is attempted; the IOException built by
        // getWebServerConnectorThrow names the connector's last field state, and the other web
        // calls below follow the same guard.
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        return connector.post(WebServerCommand.SaveGpsTrack, WebServerConnector.FILE, null, gpsTrackFile);
    }

    public Contacts getPaymentSupportInfo() throws Exception
    {
        // Returns null instead of throwing when the API connector is not ready; the readiness
        // check and the request below each build their own connector from the same driver data.
        if (!getApiConnector().isReady())
            return null;

        RequestParams requestParams = new RequestParams();

        NewApiConnector connector = getApiConnector();
        ContactsResponse response = connector.request(ApiCommand.get_paycontacts, ContactsResponse.class, requestParams);

        return response.getContacts();
    }

    public Bills[] getBills(DateTime from, DateTime to) throws Exception
    {
        return getBills(from, to, null);
    }

    public Bills[] getBills(String phone) throws Exception
    {
        return getBills(null, null, phone);
    }

    /**
     * Every filter is optional: null dates and a null or empty phone are simply not sent, so
     * getBills(phone) queries by id alone and getBills(from, to) by dates alone. These timestamps
     * include milliseconds.
     */
    public Bills[] getBills(DateTime from, DateTime to, String phone) throws Exception
    {
        RequestParams requestParams = new RequestParams();
        if (from != null)
            requestParams.add("datefrom", from.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        if (to != null)
            requestParams.add("dateto", to.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        if (phone != null && !TextUtils.isEmpty(phone))
            requestParams.add("id", phone);

        NewApiConnector connector = getApiConnector();
        BillResponse billResponse = connector.request(ApiCommand.get_bills, BillResponse.class, requestParams);

        return billResponse.getBills().toArray(new Bills[0]);
    }

    /**
     * Unlike getBills, both dates are formatted directly and must not be null; the bill value is
     * sent under the type key only when non-empty.
     */
    public Payment[] getPaymentHistory(DateTime from, DateTime to, String bill) throws Exception
    {
        RequestParams requestParams = new RequestParams();

        requestParams.add("datefrom", from.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        requestParams.add("dateto", to.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        if (!TextUtils.isEmpty(bill))
            requestParams.add("type", bill);

        PaymentResponse billResponse = getApiConnector().request(ApiCommand.get_payments, PaymentResponse.class, requestParams);

        return billResponse.getPayments().toArray(new Payment[0]);
    }

    public PaymentSystem[] getPaymentSystems() throws Exception
    {
        RequestParams requestParams = new RequestParams();

        PaymentSystemResponse response = getApiConnector().request(ApiCommand.get_paymentsystems, PaymentSystemResponse.class, requestParams);

        // The list from the response is modified in place: recurrent systems are appended at the
        // end and SBP systems inserted at the front. Example: systems [A, B], recurrent [R] and
        // sbp [S] yield [S, A, B, R].
        List<PaymentSystem> paymentSystems = response.getPaymentSystems();
        List<PaymentSystem> recurrents = response.getRecurrentPaymentSystems();
        List<PaymentSystem> sbp = response.getSbpPaymentSystems();
        if (recurrents.size() > 0)
            paymentSystems.addAll(recurrents);
        if (sbp.size() > 0)
            paymentSystems.addAll(0, sbp);

        return paymentSystems.toArray(new PaymentSystem[0]);
    }

    public ContactForSearch[] searchContacts(String template) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());


        RequestParams params = new RequestParams();
        params.add("name", template);

        return (ContactForSearch[]) connector.request(ContactForSearch[].class, WebServerCommand.SearchUsers, params);
    }

    public PaymentsTaxiLive getTurnoverData(DateTime from, DateTime to, String paymentType) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        // Dates are sent at day level in dd.MM.yyyy form, so the time of day in from and to is
        // dropped.
        params.add("fromTime", from.toString("dd.MM.yyyy"));
        params.add("toTime", to.toString("dd.MM.yyyy"));
        params.add("paymentType", paymentType);

        return (PaymentsTaxiLive) connector.request(PaymentsTaxiLive.class, WebServerCommand.GetPaymentsTaxiLive, params);
    }

    public MobileMessage[] getMessageHistory(int userId, int maximum, DateTime upperBound) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("userId", userId);
        params.add("maximum", maximum);
        // upperBound is formatted unconditionally, so it must not be null.
        params.add("upperBound", upperBound.toString("yyyy-MM-dd'T'HH:mm:ss"));

        return (MobileMessage[]) connector.request(MobileMessage[].class, WebServerCommand.GetMessagesByCount, params);
    }

    public DriverProfile getDriverProfile() throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        return (DriverProfile) connector.request(DriverProfile.class, WebServerCommand.GetProfile, null);
    }

    /**
     * Builds a URL string rather than fetching the image, and returns an empty string instead of
     * throwing when the connector has no URL.
     */
    public String getProfileImageUrl(ProfilePhotoType type, boolean full, int id)
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            return "";

        RequestParams params = new RequestParams();
        params.add("imageType", type.name());
        // The full flag is sent under the thumbnail key as given.
        params.add("thumbnail", full);
        // A negative id leaves carId out; zero and above are sent.
        if (id >= 0)
            params.add("carId", id);

        return connector.getUrlAsString(WebServerCommand.GetImage, params);
    }

    // params: licenseKey, lat, lon, forRegistration
    public int[] getGroupsByLocation(MobileLocation location, String licenseKey) throws IOException
    {
        // Overwrites the shared web connector with one on port 9021 of the server address from
        // Utils, with no user key; the next getWebConnector() call restores the driver-based one.
        WebServerConnector connector = getWebConnector("https://" + Utils.getServerAdress(SeDiDriverClient.Instance, true) + ":9021");
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();

        if (licenseKey != null)
            params.add("licenseKey", (licenseKey.indexOf(';') > 0 ? licenseKey.substring(0, licenseKey.indexOf(';')) : licenseKey));
        params.add("lat", location.getLatitude());
        params.add("lon", location.getLongitude());
        params.add("forRegistration", true);

        return (int[]) connector.request(int[].class, WebServerCommand.GetServiceGroups, params);
    }

    public boolean setDriverProfile(DriverProfile newProfile) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        // The profile object is posted as the JSON body with no query parameters.
        return connector.post(WebServerCommand.SetProfile, WebServerConnector.JSON, null, newProfile);
    }

    public ErrorResult.ErrorCodes checkPhoneNumber(String newPhone) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("phone", newPhone);

        // The plain string reply is mapped by tryParseOrDefault, so an unrecognised reply becomes
        // that method's default code instead of failing.
        return ErrorResult.ErrorCodes.tryParseOrDefault((String) connector.request(String.class, WebServerCommand.CheckPhoneNumber, params));
    }

    public void getGeoData() throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("licenceKey", Driver.me().getLicense());

        GeoInformation result = (GeoInformation) connector.request(GeoInformation.class, WebServerCommand.GetGeocoderSettings, params);

        // Returns nothing; the reply is stored in the app data storage for later readers.
        Application.getDataStorage().setGeoInformation(result);
    }
    public void getCustomerPhoto(int orderId, IActionFeedback<File> feedback) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("orderId", orderId);
        params.add("licenceKey", Driver.me().getLicense());
        // The photo reaches the caller through feedback, not through a return value.
        connector.getCustomerPhoto(WebServerCommand.GetCustomerPhoto, params, feedback);
    }

    public ErrorResult.ErrorCodes confirmPhoneNumber(String key) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("key", key);

        return ErrorResult.ErrorCodes.tryParseOrDefault((String) connector.request(String.class, WebServerCommand.ConfirmPhoneNumber, params));
    }

    public Boolean sendFirebaseToken(String token) throws IOException
    {
        // A null or empty token returns false without contacting the server; otherwise true is
        // returned once the request completes, and the reply is ignored because no result type is
        // given.
        if (token == null || token.isEmpty())
            return false;

        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("token", token);

        LogUtil.log(LogUtil.INFO, "SendFirebaseToken");

        connector.request(null, WebServerCommand.SetToken, params);

        return true;
    }

    public ShortCarProfileInfo[] getCars() throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        return (ShortCarProfileInfo[]) connector.request(ShortCarProfileInfo[].class, WebServerCommand.GetCars, null);
    }

    public CarProperties getCarProperties(int carId) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("carId", carId);

        return (CarProperties) connector.request(CarProperties.class, WebServerCommand.GetCarProperties, params);
    }

    public Boolean saveCarProfile(int carId, CarProperties carProperties) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("carId", carId);

        // carId travels as a query parameter while the properties are posted as the JSON body.
        return connector.post(WebServerCommand.SetCarProperties, WebServerConnector.JSON, params, carProperties);
    }

    public Boolean deleteCar(int carId) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("carId", carId);

        // The reply is a JSON boolean: false when the server keeps the car.
        return (Boolean) connector.request(Boolean.class, WebServerCommand.DeleteCar, params);
    }

    public ShortCarProfileInfo addCar(String carNumber) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

        RequestParams params = new RequestParams();
        params.add("carNumber", carNumber);

        return (ShortCarProfileInfo)connector.request(ShortCarProfileInfo.class, WebServerCommand.AddCar, params);
    }

    /**
     * Only builds the exception, which callers throw; a null or empty last error leaves just the
     * fixed prefix.
     */
    private IOException getWebServerConnectorThrow(String lastError)
    {
        return new IOException("WebServerConnector not initialize. " + (!TextUtils.isEmpty(lastError) ? lastError : ""));
    }

    public String getHash(String hashCode) throws Exception
    {
        final RequestParams requestParams = new RequestParams().add("sourcestring", hashCode);

        // Both this call and getInvitationText read their reply through HashGenerateResponse, so
        // either value comes from getResult.
        final HashGenerateResponse hashGenerateResponse = getApiConnector()
                .request(ApiCommand.get_hashbystring, HashGenerateResponse.class, requestParams);

        return hashGenerateResponse.getResult();
    }

    public String getInvitationText(String hashCode) throws Exception
    {
        final RequestParams requestParams = new RequestParams().add("hash", hashCode);

        final HashGenerateResponse hashGenerateResponse = getApiConnector()
                .request(ApiCommand.get_invitation_text, HashGenerateResponse.class, requestParams);

        return hashGenerateResponse.getResult();
    }

    public void getOrderVoiceFile(int orderId, VoiceFileType videType, IActionFeedback<byte[]> feedback) throws IOException
    {
        WebServerConnector connector = getWebConnector();
        if (!connector.hasUrl())
            throw getWebServerConnectorThrow(connector.getFieldState());

       // The voice data reaches feedback as bytes instead of being returned.
       connector.getOrderVoiceFile(orderId, videType, feedback);
    }

    public PublicOfferShort[] getUserPublicOffers(String[] offerTypes, String unificationKey) throws Exception
    {
        WebServerConnector connector = getWebConnector();
        // Unlike the other web calls, a missing URL does not throw: a local port-9021 connector is
        // used and the shared field stays unchanged.
        if (!connector.hasUrl())
            connector = new WebServerConnector("https://" + Utils.getServerAdress(SeDiDriverClient.Instance, true) + ":9021");

        PublicOfferParameters parameters = new PublicOfferParameters();
        parameters.UserType = "Employee";
        // A null or empty key falls back to the brand group key, so getPrivacyPolicy, which passes
        // an empty string, always uses it; missing or empty offer types default to the privacy
        // policy type.
        parameters.UserKey = (unificationKey == null || unificationKey.isEmpty()) ? Utils.getBrandGroupKey(SeDiDriverClient.Instance) : unificationKey;
        parameters.OfferTypes = (offerTypes == null || offerTypes.length <=0 ) ? new String[]{PublicOfferType.PrivacyPolicy.toString()} : offerTypes;

        // The reply comes back as raw JSON and is turned into offer summaries by ParseManager.
        String json = connector.getUserPublicOffers(WebServerCommand.GetUserPublicOffers, parameters);

        return ParseManager.parsePublicOfferShort(json);
    }

    public PublicOfferShort[] getPrivacyPolicy() throws Exception
    {
        return getUserPublicOffers(new String[]{PublicOfferType.PrivacyPolicy.toString()}, "");
    }

    public PublicOfferShort[] getPublicOfferTaxiDrivers(String unificationKey) throws Exception
    {
        return getUserPublicOffers(new String[]{PublicOfferType.GroupOfferTaxiDrivers.toString()}, unificationKey);
    }
}
