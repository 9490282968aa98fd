/*
 * Drives HttpServerManager's calls against a WebApiServer built on a DispatchState, one test per
 * family of calls. Each test checks both the values the manager returns and what the server
 * recorded in the state. Before each test, the state is loaded anew from the default data file and
 * the servers are started. The driver's identity and the web and API URLs of group 1 are then set
 * on Driver.me(), and only after that is the manager fetched. After each test, the server is
 * stopped so the next one can start on its ports again.
 */
package sedi.android.http_server_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sedi.android.Application;
import sedi.android.consts.VoiceFileType;
import sedi.android.gps.MobileLocation;
import sedi.android.http_server_client.new_api_connector.BaseResponse;
import sedi.android.http_server_client.new_api_connector.ServerResponseSuccessFalseException;
import sedi.android.http_server_client.tansfer_objects.Bills;
import sedi.android.http_server_client.tansfer_objects.ContactForSearch;
import sedi.android.http_server_client.tansfer_objects.DriverProfile;
import sedi.android.http_server_client.tansfer_objects.ErrorResult;
import sedi.android.http_server_client.tansfer_objects.OrderHistory;
import sedi.android.http_server_client.tansfer_objects.Payment;
import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.messaging.MobileMessage;
import sedi.android.net.GeoCoderType;
import sedi.android.net.remote_command.DriverClientInitializationData;
import sedi.android.net.transfer_object.CarProperties;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.PaymentsTaxiLive;
import sedi.android.net.transfer_object.Property;
import sedi.android.net.transfer_object.PublicOfferShort;
import sedi.android.net.transfer_object.PublicOfferType;
import sedi.android.net.transfer_object.ShortCarProfileInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.objects.Driver;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import stubs.server.DispatchState;
import stubs.server.WebApiServer;

/**
 * HttpServerManager's calls against the stand-in's web API (the web server on one free port, the
 * API server at its host name on https, as the Initialize push hands them out), one test per family of calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerManagerTest {
    /**
     * The state record whose licence key becomes the driver's Key; the profile, phone, balance and
     * token assertions all read this record back.
     */
    private static final int DRIVER_ID = 101;

    static {
        // Before WebServerConnector builds its https client.
        WebApiServer.trustStandIn();
    }

    /**
     * Holds the GPS track and photo files the tests write; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DispatchState state;
    private WebApiServer server;
    private HttpServerManager manager;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // Loaded per test, so cars added, messages, bills and uploads from one test are not seen
        // by the next.
        state = DispatchState.load(DispatchState.defaultDataFile());
        server = new WebApiServer(state);
        // Port 0 lets the system pick a free port for the web server.
        server.start(0);
        // SeDiApiUrl as the operator gives it, a bare host name
        server.startApi(WebApiServer.API_PORT);
        // Prefs must be initialised on the Robolectric application before SERVER_ADDRESS can be
        // written.
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.setValue("SERVER_ADDRESS", "127.0.0.1");
        // buildActivity(...).get() creates the activity without running any lifecycle step, so its
        // onCreate does not run but Instance is not null.
        SeDiDriverClient.Instance = Robolectric.buildActivity(SeDiDriverClient.class).get();

        ShortNameInfo driver = Driver.me().getNameInfo();
        driver.Id = DRIVER_ID;
        driver.Key = state.getDriver(DRIVER_ID).licenceKey;
        // The URLs are read from group 1 of the loaded state, so the manager's calls go to the
        // servers started above.
        DriverClientInitializationData data = new DriverClientInitializationData();
        data.SediWebServerApiUrl = state.getGroup(1).webApiUrl;
        data.SeDiApiUrl = state.getGroup(1).apiUrl;
        Driver.me().setInitializationData(data);
        // Fetched after Driver.me() holds the id, key and URLs.
        manager = HttpServerManager.GetInstance();
    }

    @After
    public void stop() {
        // Frees the ports so the next test's start can bind them again.
        server.stop();
    }

    @Test
    public void profileIsSavedAndReadBack() throws Exception {
        // The first read returns the profile stored in the default data.
        DriverProfile profile = manager.getDriverProfile();
        assertEquals("Ivan", profile.getName());
        assertEquals("Moscow", profile.getAddress().getCity());

        profile.setSurname("Petrov-Vodkin");
        profile.setSelectedLanguages("English, German");
        assertTrue(manager.setDriverProfile(profile));
        // The server refuses this language list and setDriverProfile returns false; the read-back
        // below still shows the values from the successful save.
        profile.setSelectedLanguages("Klingon");
        assertFalse(manager.setDriverProfile(profile));

        DriverProfile saved = manager.getDriverProfile();
        assertEquals("Petrov-Vodkin", saved.getSurname());
        assertArrayEquals(new String[]{"English", "German"}, saved.getSelectedLanguages());
        // The server stores the driver's name as first name and surname joined by a space.
        assertEquals("Ivan Petrov-Vodkin", state.getDriver(DRIVER_ID).name);
    }

    @Test
    public void carIsAddedSetUpAndDeleted() throws Exception {
        ShortCarProfileInfo car = manager.addCar("B777OP77");
        assertTrue(carIds(manager.getCars()).contains(car.getId()));

        CarProperties properties = manager.getCarProperties(car.getId());
        // The required property is the one whose value is changed. The value at index 2 of its
        // list is selected, and the same required property is found again when the properties are
        // read back.
        Property carClass = properties.getPropertyList().FirstOrDefault(Property::isPropertyRequired);
        int business = carClass.getValues().tryGet(2).getValueId();
        carClass.setSelectedValueId(business);
        assertTrue(manager.saveCarProfile(car.getId(), properties.getPropertiesForSave()));
        assertEquals(business, manager.getCarProperties(car.getId()).getPropertyList()
                .FirstOrDefault(Property::isPropertyRequired).getSelectedValueId());

        // Deletion is checked by the id no longer being in the car list.
        manager.deleteCar(car.getId());
        assertFalse(carIds(manager.getCars()).contains(car.getId()));
    }

    @Test
    public void usersAreFoundAndTheirChatIsLoaded() throws Exception {
        ContactForSearch[] found = manager.searchContacts("dispatcher");
        // Search results come back in this order, and toString gives each contact's name.
        assertEquals("[Dispatcher, Senior dispatcher]", Arrays.toString(found));

        state.addMessage(DRIVER_ID, "Dispatcher", 1, "Chat", "Where are you?");
        state.addMessage(DRIVER_ID, "Senior dispatcher", 2, "Chat", "Another chat");
        state.addMessage(DRIVER_ID, "Dispatcher", 1, "Announcement", "The airport is closed");
        // The upper time bound is a minute ahead, so the messages just added fall before it. For
        // contact 1, the Chat message and the Announcement both come back, while the message from
        // contact 2 does not.
        MobileMessage[] chat = manager.getMessageHistory(1, 20, DateTime.now().plusMinutes(1));
        // With a count of 1, only the last message added for contact 1 is returned.
        MobileMessage[] newest = manager.getMessageHistory(1, 1, DateTime.now().plusMinutes(1));

        assertEquals(2, chat.length);
        // With count 20, the earliest message comes first.
        assertEquals("Where are you?", chat[0].getMessage());
        assertTrue(chat[1].isIncoming());
        assertEquals("The airport is closed", newest[0].getMessage());
        assertEquals(1, newest.length);
    }

    @Test
    public void gpsTrackIsStoredAsPoints() throws Exception {
        File track = folder.newFile("track");
        // The file holds records separated by '|' with fields separated by ';'. The first field is
        // the point's time in epoch milliseconds, and the second and third become latitude and
        // longitude.
        Files.write(track.toPath(), ("1700000000000;55.751244;37.618423;40;9;5;Busy;5001;90|"
                + "1700000010000;55.752000;37.619000;42;9;6;Busy;5001;92|").getBytes(StandardCharsets.US_ASCII));

        manager.sendGpsTrack(track);

        List<DispatchState.GpsPoint> points = state.getGpsPoints();
        assertEquals(2, points.size());
        // Index 1 is the second record, so its latitude 55.752000 and time 1700000010000 are
        // checked.
        assertEquals(55.752, points.get(1).latitude, 1e-6);
        assertEquals(1700000010000L, points.get(1).timeUtcMs);
    }

    @Test
    public void phoneIsChangedWithTheCodeSentToIt() throws Exception {
        // The server refuses this number with IncorrectPhoneNumber, and no code is sent for it.
        assertEquals(ErrorResult.ErrorCodes.IncorrectPhoneNumber, manager.checkPhoneNumber("+7 900 765-43-21"));
        assertEquals(ErrorResult.ErrorCodes.Ok, manager.checkPhoneNumber("+7 901 000-11-22"));
        // The code is looked up by the number in digits only, as the server stores it.
        String code = state.getSmsCode("79010001122").code;
        // Adding 1 modulo 10000 gives a four-digit code that differs from the real one; for
        // example, 9999 gives 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);

        assertEquals(ErrorResult.ErrorCodes.InvalidActivationKey, manager.confirmPhoneNumber(wrong));
        assertEquals(ErrorResult.ErrorCodes.Ok, manager.confirmPhoneNumber(code));
        // After the right code, the driver record holds the new number in digits only.
        assertEquals("79010001122", state.getDriver(DRIVER_ID).phone);
    }

    @Test
    public void loginCallsReachTheFixedHttpsPort() throws Exception {
        // The login-time calls go to the fixed https port, so it is opened only in this test.
        server.startTls(WebApiServer.FIXED_TLS_PORT);
        MobileLocation moscow = new MobileLocation(new LatLong(55.70, 37.50), DateTime.now());
        MobileLocation berlin = new MobileLocation(new LatLong(52.52, 13.40), DateTime.now());

        // A Moscow position gives group 2 even with a second item after ';'. The Berlin position
        // gives an empty array.
        assertArrayEquals(new int[]{2}, manager.getGroupsByLocation(moscow, "TaxiOptimal;x"));
        assertArrayEquals(new int[0], manager.getGroupsByLocation(berlin, "TaxiOptimal"));

        // At the first start no account and no web URL are known yet.
        Driver.me().getNameInfo().Id = -1;
        Prefs.setValue("WEB_SERVER_API_URL", "");
        PublicOfferShort[] privacy = manager.getPrivacyPolicy();
        assertEquals(1, privacy.length);
        assertEquals(PublicOfferType.PrivacyPolicy, privacy[0].OfferType);
        assertTrue(privacy[0].Link.startsWith("https://127.0.0.1:9021/"));
    }

    @Test
    public void customerPhotoAndVoiceFileAreDownloaded() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        byte[] voice = {'I', 'D', '3', 4};
        // Both files are stored on order 5001 as Base64, and the manager must return their decoded
        // bytes.
        state.getOrder(5001).customers[0].photo = Base64.getEncoder().encodeToString(photo);
        state.getOrder(5001).voiceFiles.put("OrderAddress", Base64.getEncoder().encodeToString(voice));
        AtomicReference<File> photoFile = new AtomicReference<>();
        AtomicReference<byte[]> voiceFile = new AtomicReference<>();

        // Both calls answer through callbacks, so the test waits until both references are set.
        manager.getCustomerPhoto(5001, (ex, result) -> photoFile.set(result));
        manager.getOrderVoiceFile(5001, VoiceFileType.OrderAddress, (ex, result) -> voiceFile.set(result));
        await(() -> photoFile.get() != null && voiceFile.get() != null);

        // The photo arrives as a file and the voice as bytes; each must equal what was stored.
        assertArrayEquals(photo, Files.readAllBytes(photoFile.get().toPath()));
        assertArrayEquals(voice, voiceFile.get());
    }

    @Test
    public void tokenIsKeptAndGeocodersAreRead() throws Exception {
        assertTrue(manager.sendFirebaseToken("firebase-token-1"));
        // getGeoData writes into the application's data storage, so the geocoder key is read from
        // there rather than from a return value.
        manager.getGeoData();

        assertEquals("firebase-token-1", state.getFirebaseToken(DRIVER_ID));
        assertEquals("standin-yandex-key", Application.getDataStorage().getGeoInformation().getKey(GeoCoderType.Yandex));
    }

    @Test
    public void orderHistoryIsFilteredByStatus() throws Exception {
        // The window runs from the start of the day three days back to one day ahead. Within it,
        // the DoneOk filter leaves one order and a null status leaves all three.
        DateTime from = DateTime.now().minusDays(3).withTimeAtStartOfDay();
        DateTime to = DateTime.now().plusDays(1);

        List<OrderHistory> done = manager.getOrdersHistory(from, to, "DoneOk");
        List<OrderHistory> all = manager.getOrdersHistory(from, to, null);

        assertEquals(1, done.size());
        // The history entry's toString begins with '#', the order number and a semicolon.
        assertTrue(done.get(0).toString().startsWith("#4991; "));
        assertEquals(3, all.size());
    }

    @Test
    public void billIsPaidWhenTheDispatcherSaysAndListed() throws Exception {
        Bills bill = manager.bill("card", "", "500", 0, false).FirstOrDefault();
        assertEquals("invoiced", bill.getStatus().getID());

        // The browser opens the bill's payment page; the bill waits for the payment system.
        new OkHttpClient().newCall(new Request.Builder().url(bill.getPayUrl()).build()).execute().close();
        assertEquals("invoiced", manager.getBills(bill.getId())[0].getStatus().getID());
        state.closeBill(state.getBill(bill.getId()), "paid");

        Bills[] polled = manager.getBills(bill.getId());
        assertEquals("paid", polled[0].getStatus().getID());
        // The date range of one day either side lists just this one bill.
        assertEquals(1, manager.getBills(DateTime.now().minusDays(1), DateTime.now().plusDays(1)).length);
        assertEquals(2020.5, state.getDriver(DRIVER_ID).balance, 1e-6);
        try {
            // A payment system the group does not offer makes the server answer without success.
            // The manager turns that into ServerResponseSuccessFalseException, carrying the
            // server's message.
            manager.bill("webmoney", "", "500", 0, false);
            fail("a payment system the group has not takes no bills");
        } catch (ServerResponseSuccessFalseException ex) {
            assertEquals("Payment system webmoney is not available", ex.getMessage());
        }
    }

    @Test
    public void photoControlTakesPhotosOfOwnCarsOnly() throws Exception {
        File photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 7, 7, 7});

        // Only a car of the driver's own takes the photo. The other plate gets an unsuccessful
        // response and adds no upload to the state.
        BaseResponse own = manager.addPhotoOnControl("A123BC77", photo, "Front");
        BaseResponse other = manager.addPhotoOnControl("E789OP99", photo, "Front");

        assertTrue(own.isSuccess());
        assertFalse(other.isSuccess());
        assertEquals(1, state.getPhotoUploads().size());
        // The stored upload's size equals the 5 bytes written above.
        assertEquals(5, state.getPhotoUploads().get(0).size);
    }

    @Test
    public void paymentsOfTheDriversGroupAreListed() throws Exception {
        List<String> systems = new ArrayList<>();
        for (PaymentSystem system : manager.getPaymentSystems())
            systems.add(system.getPaymentSystem().getID());
        Payment[] payments = manager.getPaymentHistory(DateTime.now().minusDays(7), DateTime.now(), null);
        // The Negative filter leaves two payments, and their total comes back as a formatted
        // string with the currency.
        PaymentsTaxiLive turnover = manager.getTurnoverData(DateTime.now().minusDays(7), DateTime.now(), "Negative");

        // The payment systems come back in this order.
        assertEquals(Arrays.asList("sbp", "card", "qiwi", "qiwiwallet", "savedcard"), systems);
        assertEquals(3, payments.length);
        // The first entry of the seven-day payment history has a sum of -576.
        assertEquals(-576, payments[0].getSum(), 1e-6);
        assertEquals("-640.00 CHF", turnover.getTotalPaymentSumNegative());
        assertEquals(2, turnover.getPayments().length);
        assertEquals("+79000000003", manager.getPaymentSupportInfo().getPayPhone());
    }

    @Test
    public void invitationTextIsMadeFromItsHash() throws Exception {
        // The query string is turned into a hash by the server. The invitation text names the
        // inviting driver and ends with that hash after '#'.
        String hash = manager.getHash("cmd=invite&promocode=13101&usertype=CUSTOMER&apikey=standin-order-form-0001&userphone=+79161234567&username=");
        String text = manager.getInvitationText(hash);

        assertTrue(text, text.contains("Ivan Petrov invites you to Taxi Optimal"));
        assertTrue(text, text.endsWith("/m/apps/invite/#" + hash));
    }

    /**
     * Collects the ids so that a car's presence can be tested with contains.
     */
    private static List<Integer> carIds(ShortCarProfileInfo[] cars) {
        List<Integer> ids = new ArrayList<>();
        for (ShortCarProfileInfo car : cars)
            ids.add(car.getId());
        return ids;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop idles the main looper before each 20 ms sleep, for at most 500 rounds, so about
        // 10 s. Callbacks posted to the main looper run only when it is idled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails with this message if the condition still does not hold after the last round.
        assertTrue("condition reached", condition.getAsBoolean());
    }
}
