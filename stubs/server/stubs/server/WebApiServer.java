// Stand-in for the operator's dispatch server: its HTTP web API, the two back ends the app calls
// besides the TCP protocol (the web server of WebServerConnector, the API server of
// NewApiConnector), answered from DispatchState.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import sedi.android.net.transfer_object.PublicOfferType;

/**
 * HTTP on 127.0.0.1. One listener serves both back ends (the Initialize push hands out its base
 * URL as SediWebServerApiUrl and SeDiApiUrl):
 * <pre>
 * {base}/{WebServerCommand}?...&userKey=K    web server; the key may also come as "Authorization: key K".
 *                                            Errors: non-2xx with {"ErrorCode","Message"} (ErrorResult)
 * {base}/webapi?q={ApiCommand}&userKey=K&... API server; every reply has "Success" (and "Message")
 * {base}/pay?bill=ID                         the payment page a bill's PayUrl opens (it shows the bill; the
 *                                            control side says paid or refused, POST /bills/pay|reject)
 * {base}/card?driver=N                       the bank's page AddCardForWithdrawal opens (the control side
 *                                            binds the card, POST /cards)
 * {base}/offer?id=N                          the page a public offer links to
 * </pre>
 * The app also reaches GetServiceGroups (and GetUserPublicOffers before it knows the web URL) at
 * https://{server address}:9021, a port and scheme its code fixes: startTls serves the same API
 * there, with a certificate for 127.0.0.1 that the app's JVM must trust (see trustStandIn).
 * The operator's SeDiApiUrl is a bare host name (the app makes "https://" + it, and looks
 * addresses up on port 12013 of it): startApi serves the same API on https://API_HOST (443) and
 * gives the groups that name; startAddressCache answers the address cache on https://API_HOST:12013.
 * Each call is recorded with the commands the app sent (DispatchState.getReceived).
 */
public class WebApiServer {
    /** The port of the data file's webApiUrl/apiUrl. */
    public static final int DEFAULT_PORT = 4022;
    /** HttpServerManager's fixed https port on the server address. */
    public static final int FIXED_TLS_PORT = 9021;

    private static final String TLS_PASSWORD = "standin";

    private final DispatchState state;
    private final Gson gson = new Gson();
    private final List<HttpServer> servers = new ArrayList<>();

    public WebApiServer(DispatchState state) {
        this.state = state;
    }

    /**
     * Listens on 127.0.0.1:port (0 = any free port), points the groups of this server at it and
     * returns the port.
     */
    public int start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = listen(http);
        state.setWebApiUrl("http://127.0.0.1:" + bound);
        state.moveStandInUrls("http://127.0.0.1:" + DEFAULT_PORT, "http://127.0.0.1:" + bound);
        DispatchServer.log("web API on http://127.0.0.1:%d/", bound);
        return bound;
    }

    /** Serves the same API over https on 127.0.0.1:port (FIXED_TLS_PORT for the app). */
    public int startTls(int port) throws IOException, GeneralSecurityException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        int bound = listen(https);
        DispatchServer.log("web API on https://127.0.0.1:%d/", bound);
        return bound;
    }

    /** The TLS of the stand-in's https ports, with its certificate and key (stubs/server/standin-tls.p12). */
    static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tlsKeyStore())) {
            keys.load(in, TLS_PASSWORD.toCharArray());
        }
        // The first provider's TLS: under Robolectric that is Conscrypt, next to which the JDK's
        // own TLS fails to start (its EC groups go through Conscrypt).
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, TLS_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes this JVM trust the stand-in's certificate, as a device trusts its operator's: the
     * javax.net.ssl trust store becomes stubs/server/standin-tls.p12, which holds the
     * certificate (CN and SAN 127.0.0.1, SAN localhost, loyalty-service.example, the loyalty
     * service's host, and api.standin.example, the new API's host; made with keytool -genkeypair -keyalg RSA
     * -validity 36500, then -importcert of that certificate as "standin-trusted"; password
     * "standin") and the server's key. The app's OkHttpClient takes its trust manager from there
     * when it is built, so this must run before (WebServerConnector's client is built with its
     * class); a JVM may instead be started with -Djavax.net.ssl.trustStore=stubs/server/standin-tls.p12
     * -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12.
     * Returns the file.
     */
    public static Path trustStandIn() {
        Path file = tlsKeyStore();
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return file;
    }

    /** stubs/server/standin-tls.p12, seen from the repository root or from a module folder below it. */
    private static Path tlsKeyStore() {
        Path file = Paths.get("stubs", "server", "standin-tls.p12");
        if (!Files.exists(file))
            file = Paths.get("..").resolve(file);
        if (!Files.exists(file))
            throw new IllegalStateException("stubs/server/standin-tls.p12 not found from " + Paths.get("").toAbsolutePath());
        return file.toAbsolutePath().normalize();
    }

    public void stop() {
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
    }

    private int listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.createContext(ROUTE_PATH, this::route);
        server.createContext(GEOCODE_PATH, this::geocode);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------ requests

    /** A reply other than JSON, or with another status. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** A web-server error: the status and the ErrorResult sent with it. */
    private static final class WebError extends Exception {
        final int code;
        final String errorCode;

        WebError(int code, String errorCode, String message) {
            super(message);
            this.code = code;
            this.errorCode = errorCode;
        }
    }

    /** An API-server answer with Success false. */
    private static final class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    /** One request: its parameters, body and the driver its key belongs to. */
    private final class Call {
        final HttpExchange exchange;
        final Map<String, String> query;
        final byte[] body;
        final DispatchState.Driver driver;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.body = exchange.getRequestBody().readAllBytes();
            String key = query.get("userKey");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (key == null && authorization != null) {
                String[] parts = authorization.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equalsIgnoreCase("key"))
                    key = parts[1];
            }
            this.driver = key != null ? state.findDriverByLicence(key) : null;
        }

        String get(String name) {
            return query.get(name);
        }

        String required(String name) throws WebError {
            String value = query.get(name);
            if (value == null || value.isEmpty())
                throw new WebError(400, "BadRequest", "Parameter " + name + " is missing");
            return value;
        }

        int number(String name) throws WebError {
            try {
                return Integer.parseInt(required(name));
            } catch (NumberFormatException ex) {
                throw new WebError(400, "BadRequest", "Parameter " + name + " is not a number");
            }
        }

        double decimal(String name) throws WebError {
            try {
                return Double.parseDouble(required(name));
            } catch (NumberFormatException ex) {
                throw new WebError(400, "BadRequest", "Parameter " + name + " is not a number");
            }
        }

        DispatchState.Driver driver() throws WebError {
            if (driver == null)
                throw new WebError(401, "Other", "Unknown user key");
            return driver;
        }

        JsonObject json() throws WebError {
            try {
                JsonObject object = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                if (object != null)
                    return object;
            } catch (JsonParseException ignored) {
            }
            throw new WebError(400, "BadRequest", "The body is not a JSON object");
        }

        /** Base URL of this listener as the app reached it. */
        String base() {
            boolean tls = exchange instanceof HttpsExchange;
            return (tls ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        Object answer;
        try {
            Call call = new Call(exchange);
            Map<String, String> received = new LinkedHashMap<>(call.query);
            received.remove("userKey");
            if (call.body.length > 0)
                received.put("body", "byte[" + call.body.length + "]");
            boolean api = command.equals("webapi");
            if (api)
                command = received.remove("q") + "";
            state.addReceived(call.driver != null ? call.driver.id : 0, command, null, received);
            DispatchServer.log("<- web %s from driver %d", command, call.driver != null ? call.driver.id : 0);
            synchronized (state) {
                answer = api ? api(command, call) : web(command, call);
            }
        } catch (WebError error) {
            Map<String, String> result = new LinkedHashMap<>();
            result.put("ErrorCode", error.errorCode);
            result.put("Message", error.getMessage());
            answer = new Reply(error.code, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            DispatchServer.log("   web %s failed: %s", command, ex);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("Success", false);
            result.put("ErrorCode", "Other");
            result.put("Message", ex.toString());
            answer = new Reply(500, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = answer instanceof Reply ? (Reply) answer
                : new Reply(200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // ------------------------------------------------------------------ web server

    private Object web(String command, Call call) throws Exception {
        switch (command) {
            case "SearchUsers":
                return searchUsers(call.driver(), call.required("name"));
            case "GetPaymentsTaxiLive":
                return paymentsTaxiLive(call);
            case "GetMessagesByCount":
                return messages(call.driver(), call.number("userId"), call.number("maximum"),
                        LocalDateTime.parse(call.required("upperBound")).toDateTime().getMillis());
            case "GetProfile":
                return profile(call.driver());
            case "SetProfile":
                return setProfile(call.driver(), call.json());
            case "GetImage":
                return image(call);
            case "SetImage":
                return setImage(call);
            case "CheckPhoneNumber":
                return checkPhone(call.driver(), call.required("phone"));
            case "ConfirmPhoneNumber":
                return confirmPhone(call.driver(), call.required("key"));
            case "SetToken":
                state.setFirebaseToken(call.driver().id, call.required("token"));
                return true;
            case "GetCars":
                return cars(call.driver());
            case "GetCarProperties":
                return carProperties(call.driver(), call.number("carId"));
            case "SetCarProperties":
                return setCarProperties(call.driver(), call.number("carId"), call.json());
            case "DeleteCar":
                return deleteCar(call.driver(), call.number("carId"));
            case "AddCar":
                return addCar(call.driver(), call.get("carNumber"));
            case "SaveGpsTrack":
                return saveGpsTrack(call.driver(), new String(call.body, StandardCharsets.UTF_8));
            case "UpdateGpsData":
                return updateGpsData(call);
            case "GetGeocoderSettings":
                return geocoderSettings(call);
            case "GetServiceGroups":
                return serviceGroups(call);
            case "GetCustomerPhoto":
                return customerPhoto(call.driver(), call.number("orderId"));
            case "GetOrderVoiceFile":
                return voiceFile(call.driver(), call.number("orderId"), call.required("fileType"));
            case "GetUserPublicOffers":
                return publicOffers(call);
            case "pay":
                return pay(call);
            case "offer":
                return offerPage(call);
            // ---- the bank's page for a card to withdraw to
            case "card":
                return html("Card for withdrawal", "Enter the card to withdraw to; the bank binds it to driver "
                        + call.number("driver") + ".");
            default:
                throw new WebError(404, "BadRequest", "No command " + command);
        }
    }

    /** The group's dispatchers and its other drivers whose name holds the text. */
    private List<Map<String, Object>> searchUsers(DispatchState.Driver driver, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DispatchState.Contact contact : state.getContacts(driver.groupId))
            if (contact.name.toLowerCase(Locale.ROOT).contains(lower))
                result.add(object("Id", contact.id, "Name", contact.name));
        for (DispatchState.Driver other : state.getDrivers())
            if (other.groupId == driver.groupId && other.id != driver.id && other.name.toLowerCase(Locale.ROOT).contains(lower))
                result.add(object("Id", other.id, "Name", other.name));
        return result;
    }

    /**
     * The chat between the driver and the user: the user's messages to the driver and the
     * driver's messages to the user (SendMessage, SendMessageForRoule), the newest `maximum`
     * before upperBound, oldest first.
     */
    private List<Map<String, Object>> messages(DispatchState.Driver driver, int userId, int maximum, long upperBound) {
        Map<Map<String, Object>, Long> chat = new LinkedHashMap<>();
        for (DispatchState.Message message : state.getMessages()) {
            if (message.driverId == driver.id && message.fromId == userId && message.time < upperBound)
                chat.put(message(true, message.id, message.text, message.time, message.fromId, message.from, message.type), message.time);
        }
        for (DispatchState.DriverMessage sent : state.getDriverMessages()) {
            if (sent.driverId == driver.id && sent.contactId == userId && sent.time < upperBound)
                chat.put(message(false, sent.id, sent.text, sent.time, driver.id, driver.name, "Chat"), sent.time);
        }
        List<Map<String, Object>> result = new ArrayList<>(chat.keySet());
        result.sort(Comparator.comparing(chat::get));
        return new ArrayList<>(result.subList(Math.max(0, result.size() - maximum), result.size()));
    }

    private static Map<String, Object> message(boolean incoming, int id, String text, long time, int senderId, String sender, String type) {
        return object("Incoming", incoming, "Message", text, "MessageId", id,
                "ServerTime", new DateTime(time).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"),
                "SenderId", senderId, "SenderName", sender, "mDriverMessageType", type);
    }

    private Map<String, Object> profile(DispatchState.Driver driver) {
        DispatchState.Profile profile = profileOf(driver);
        DispatchState.Address address = profile.address != null ? profile.address : new DispatchState.Address();
        return object("Name", profile.name, "Surname", profile.surname,
                "Address", object("CountryName", address.countryName, "City", address.city, "Street", address.street,
                        "HouseNumber", address.houseNumber, "PostalCode", address.postalCode),
                "Phone", driver.phone, "Email", profile.email, "MWST", profile.mwst,
                "AllLanguages", state.getLanguages(), "SelectedLanguages", profile.languages,
                "AllNativeLanguages", state.getNativeLanguages(), "SelectedNativeLanguage", profile.nativeLanguage);
    }

    /** The driver's profile; one made from the driver's name when the data has none. */
    private static DispatchState.Profile profileOf(DispatchState.Driver driver) {
        if (driver.profile == null) {
            DispatchState.Profile profile = new DispatchState.Profile();
            String[] names = driver.name.split(" ", 2);
            profile.name = names[0];
            profile.surname = names.length > 1 ? names[1] : "";
            driver.profile = profile;
        }
        return driver.profile;
    }

    /**
     * Stores the profile the app sends; false when the name is empty or a language is not on
     * offer. The phone is changed only through CheckPhoneNumber/ConfirmPhoneNumber.
     */
    private boolean setProfile(DispatchState.Driver driver, JsonObject body) {
        String name = text(body, "Name");
        if (name == null || name.trim().isEmpty())
            return false;
        List<String> languages = new ArrayList<>();
        if (body.has("SelectedLanguages") && body.get("SelectedLanguages").isJsonArray())
            for (JsonElement language : body.getAsJsonArray("SelectedLanguages"))
                if (!language.isJsonNull() && !language.getAsString().isEmpty())
                    languages.add(language.getAsString());
        if (!state.getLanguages().containsAll(languages))
            return false;
        String nativeLanguage = text(body, "SelectedNativeLanguage");
        if (nativeLanguage != null && !nativeLanguage.isEmpty() && !state.getNativeLanguages().contains(nativeLanguage))
            return false;

        DispatchState.Profile profile = profileOf(driver);
        profile.name = name.trim();
        profile.surname = text(body, "Surname");
        profile.email = text(body, "Email");
        profile.mwst = text(body, "MWST");
        profile.languages = languages.toArray(new String[0]);
        profile.nativeLanguage = nativeLanguage;
        if (body.has("Address") && body.get("Address").isJsonObject())
            profile.address = gson.fromJson(lowerFirst(body.getAsJsonObject("Address")), DispatchState.Address.class);
        driver.name = (profile.name + " " + (profile.surname != null ? profile.surname : "")).trim();
        return true;
    }

    private static final List<String> PHOTO_TYPES = Arrays.asList("DriverPhoto", "DriverLicence", "DriverLicenceBack",
            "DriverTaxiLicence", "CarRegistrationLicence", "DriverTaxiLicenceBack");

    private static String imageKey(int driverId, String type, int carId) {
        return driverId + "/" + type + (carId >= 0 ? "/" + carId : "");
    }

    /** The uploaded image, or 404 when there is none. */
    private Reply image(Call call) throws WebError {
        String key = imageKey(call.driver().id, call.required("imageType"), call.get("carId") != null ? call.number("carId") : -1);
        byte[] image = state.getImage(key);
        if (image == null)
            throw new WebError(404, "Other", "No image");
        return new Reply(200, "image/jpeg", image);
    }

    /**
     * Stores the raw image under its type (taxi licences also under the car); answers an
     * ErrorCodes name. The back of a document needs its front first.
     */
    private String setImage(Call call) throws WebError {
        DispatchState.Driver driver = call.driver();
        String type = call.get("imageType");
        if (!PHOTO_TYPES.contains(type) || call.body.length == 0)
            return "BadRequest";
        int carId = -1;
        if (type.startsWith("DriverTaxiLicence")) {
            String number = call.get("carNumber");
            if (number == null || number.trim().isEmpty())
                return "CarNumberIsEmpty";
            DispatchState.Car car = driverCar(driver, number);
            if (car == null)
                return "CarNotFound";
            carId = car.id;
        }
        if (type.endsWith("Back") && state.getImage(imageKey(driver.id, type.substring(0, type.length() - 4), carId)) == null)
            return "NeedFrontSideOfDocument";
        state.setImage(imageKey(driver.id, type, carId), call.body);
        return "Ok";
    }

    /** Sends a code by SMS to the new phone (readable on the control side) and keeps it pending. */
    private String checkPhone(DispatchState.Driver driver, String phone) {
        String digits = DispatchState.digits(phone);
        if (digits.length() < 10 || digits.length() > 15)
            return "IncorrectPhoneNumber";
        for (DispatchState.Driver other : state.findDriversByPhone(digits))
            if (other.id != driver.id)
                return "IncorrectPhoneNumber";
        DispatchState.SmsCode code = state.issueSmsCode(digits, driver.groupId);
        DispatchServer.log("   SMS code %s for %s", code.code, code.phone);
        state.setPendingPhone(driver.id, digits);
        return "Ok";
    }

    /** Changes the driver's phone to the pending one when the code is the one sent there. */
    private String confirmPhone(DispatchState.Driver driver, String key) {
        String phone = state.getPendingPhone(driver.id);
        DispatchState.SmsCode code = phone != null ? state.getSmsCode(phone) : null;
        if (code == null || code.used || !code.code.equals(key))
            return "InvalidActivationKey";
        state.redeemSmsCode(key);
        state.setPendingPhone(driver.id, null);
        driver.phone = phone;
        return "Ok";
    }

    private List<Map<String, Object>> cars(DispatchState.Driver driver) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int carId : carIds(driver))
            result.add(object("CarID", carId, "CarNumber", state.getCar(carId).number));
        return result;
    }

    private Map<String, Object> carProperties(DispatchState.Driver driver, int carId) throws WebError {
        DispatchState.Car car = ownCar(driver, carId);
        DispatchState.PropertySet set = propertySet(driver);
        List<Map<String, Object>> properties = new ArrayList<>();
        for (DispatchState.PropertyDefinition property : set.properties) {
            List<Map<String, Object>> values = new ArrayList<>();
            for (DispatchState.PropertyValue value : property.values)
                values.add(object("ValueId", value.id, "Value", value.value));
            Integer selected = car.properties.get(property.id);
            properties.add(object("PropertyName", property.name, "PropertyRequired", property.required,
                    "PropertyId", property.id, "SelectedValueId", selected != null ? selected : -1, "Values", values));
        }
        return object("PropertySetId", set.id, "PropertySetName", set.name, "Properties", properties);
    }

    /** Stores the selected values; false when a value is not the property's or a required one is missing. */
    private boolean setCarProperties(DispatchState.Driver driver, int carId, JsonObject body) throws WebError {
        DispatchState.Car car = ownCar(driver, carId);
        DispatchState.PropertySet set = propertySet(driver);
        if (!body.has("PropertySetId") || body.get("PropertySetId").getAsInt() != set.id)
            return false;
        Map<Integer, Integer> selected = new LinkedHashMap<>();
        if (body.has("Properties") && body.get("Properties").isJsonArray())
            for (JsonElement element : body.getAsJsonArray("Properties")) {
                JsonObject property = element.getAsJsonObject();
                selected.put(property.get("PropertyId").getAsInt(), property.get("SelectedValueId").getAsInt());
            }
        Map<Integer, Integer> unknown = new LinkedHashMap<>(selected);
        for (DispatchState.PropertyDefinition property : set.properties) {
            Integer value = unknown.remove(property.id);
            boolean known = false;
            for (DispatchState.PropertyValue option : property.values)
                known |= value != null && option.id == value;
            if ((value != null && !known) || (value == null && property.required))
                return false;
        }
        if (!unknown.isEmpty())
            return false;
        car.properties = selected;
        return true;
    }

    private boolean deleteCar(DispatchState.Driver driver, int carId) throws WebError {
        ownCar(driver, carId);
        int[] left = new int[0];
        for (int id : carIds(driver))
            if (id != carId) {
                left = Arrays.copyOf(left, left.length + 1);
                left[left.length - 1] = id;
            }
        driver.carIds = left;
        return true;
    }

    /** Gives the driver the car with this number (a new one when no car has it). */
    private Map<String, Object> addCar(DispatchState.Driver driver, String number) throws WebError {
        if (number == null || number.trim().isEmpty())
            throw new WebError(400, "CarNumberIsEmpty", "The car number is empty");
        DispatchState.Car car = driverCar(driver, number);
        if (car == null) {
            car = state.addCar(number.trim().toUpperCase(Locale.ROOT));
            int[] ids = carIds(driver);
            driver.carIds = Arrays.copyOf(ids, ids.length + 1);
            driver.carIds[ids.length] = car.id;
        }
        return object("CarID", car.id, "CarNumber", car.number);
    }

    /** Records "gpsDateMs;lat;lon;speed;satellites;accuracy;ClientStatus;orderId;bearing|" points. */
    private boolean saveGpsTrack(DispatchState.Driver driver, String track) {
        int stored = 0;
        for (String record : track.split("\\|")) {
            String[] fields = record.trim().split(";");
            if (fields.length != 9)
                continue;
            try {
                state.addGpsPoint(new DispatchState.GpsPoint(driver.id, Double.parseDouble(fields[1]), Double.parseDouble(fields[2]),
                        Integer.parseInt(fields[3]), Long.parseLong(fields[0]), null, Integer.parseInt(fields[5]),
                        Integer.parseInt(fields[8])));
                stored++;
            } catch (NumberFormatException ignored) {
            }
        }
        return stored > 0;
    }

    private String updateGpsData(Call call) throws WebError {
        String[] position = call.required("position").split("_");
        if (position.length != 2)
            throw new WebError(400, "BadRequest", "position is not lat_lon");
        state.addGpsPoint(new DispatchState.GpsPoint(call.driver().id, Double.parseDouble(position[0]), Double.parseDouble(position[1]),
                call.number("speed"), Long.parseLong(call.required("gpsDateMsUrc")), call.get("gpsStatus"),
                call.number("accuracy"), 0));
        return "Ok";
    }

    private Map<String, Object> geocoderSettings(Call call) throws WebError {
        DispatchState.Driver driver = state.findDriverByLicence(call.required("licenceKey"));
        if (driver == null)
            throw new WebError(404, "Other", "Unknown licence");
        DispatchState.Geocoder[] geocoders = state.getGroup(driver.groupId).geocoders;
        List<DispatchState.Geocoder> all = geocoders != null ? Arrays.asList(geocoders) : Collections.emptyList();
        return object("primaryGeocoder", all.isEmpty() ? null : all.get(0),
                "mSecondaryGeocoders", all.isEmpty() ? all : all.subList(1, all.size()));
    }

    /**
     * Groups whose area holds the point, of the brand (or group) licenseKey names when given;
     * forRegistration keeps those that take direct registration.
     */
    private List<Integer> serviceGroups(Call call) throws WebError {
        String key = call.get("licenseKey");
        double lat = call.decimal("lat");
        double lon = call.decimal("lon");
        boolean forRegistration = "true".equals(call.get("forRegistration"));
        List<Integer> result = new ArrayList<>();
        for (DispatchState.Group group : state.getGroups()) {
            if (key != null && !key.equals(group.brandKey) && !key.equals(group.licenceKey))
                continue;
            if (forRegistration && !group.directRegistration)
                continue;
            if (distanceKm(lat, lon, group.areaLatitude, group.areaLongitude) <= group.areaRadiusKm)
                result.add(group.id);
        }
        return result;
    }

    /** The photo of the order's first customer; an empty reply when there is none. */
    private Reply customerPhoto(DispatchState.Driver driver, int orderId) throws WebError {
        DispatchState.Order order = ownOrder(driver, orderId);
        String photo = order.customers != null && order.customers.length > 0 ? order.customers[0].photo : null;
        return new Reply(200, "image/jpeg", photo != null ? Base64.getDecoder().decode(photo) : new byte[0]);
    }

    private Reply voiceFile(DispatchState.Driver driver, int orderId, String fileType) throws WebError {
        String voice = ownOrder(driver, orderId).voiceFiles.get(fileType);
        return new Reply(200, "audio/mpeg", voice != null ? Base64.getDecoder().decode(voice) : new byte[0]);
    }

    /**
     * Offers of the requested types for the key: a driver's licence (their group's and brand's
     * offers, read or not by them), group licence keys or brand keys (";"-separated, as the app
     * sends its brand_group_key).
     */
    private List<JsonObject> publicOffers(Call call) throws WebError {
        JsonObject body = call.json();
        String key = text(body, "UserKey");
        List<String> keys = key != null ? Arrays.asList(key.split(";")) : Collections.emptyList();
        DispatchState.Driver driver = key != null ? state.findDriverByLicence(key) : null;
        Set<Integer> groups = new HashSet<>();
        Set<String> brands = new HashSet<>();
        for (DispatchState.Group group : state.getGroups()) {
            if (keys.contains(group.licenceKey) || (driver != null && driver.groupId == group.id)) {
                groups.add(group.id);
                brands.add(group.brandKey);
            }
        }
        if (groups.isEmpty())
            brands.addAll(keys);
        Set<String> types = new HashSet<>();
        if (body.has("OfferTypes") && body.get("OfferTypes").isJsonArray())
            for (JsonElement type : body.getAsJsonArray("OfferTypes"))
                types.add(type.getAsString());
        List<JsonObject> result = new ArrayList<>();
        for (DispatchState.PublicOffer offer : state.getPublicOffers()) {
            boolean forKey = offer.groupId != 0 ? groups.contains(offer.groupId) : brands.contains(offer.brandKey);
            if (!forKey || !types.contains(offer.type))
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", offer.id);
            item.addProperty("link", call.base() + "/offer?id=" + offer.id);
            item.addProperty("groupId", offer.groupId);
            item.add("offerType", gson.toJsonTree(PublicOfferType.valueOf(offer.type)));
            item.addProperty("wasRead", driver != null && state.isOfferRead(driver.id, offer.id));
            result.add(item);
        }
        return result;
    }

    private Reply offerPage(Call call) throws WebError {
        int id = call.number("id");
        for (DispatchState.PublicOffer offer : state.getPublicOffers())
            if (offer.id == id)
                return html(offer.title, offer.text);
        throw new WebError(404, "Other", "No offer " + id);
    }

    /** The payment page of a bill: what it is for and its status (paying is the control side's). */
    private Reply pay(Call call) throws Exception {
        DispatchState.Bill bill = findBill(call.required("bill"));
        if (bill == null)
            throw new WebError(404, "Other", "No bill " + call.get("bill"));
        return html("Bill " + bill.id, "Bill " + bill.id + ": " + bill.sum + " " + bill.currency + ", " + status(bill));
    }

    private String paymentsSum(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }

    /** Turnover between two days (dd.MM.yyyy); paymentType All, Positive or Negative. */
    private Map<String, Object> paymentsTaxiLive(Call call) throws WebError {
        DispatchState.Driver driver = call.driver();
        DateTimeFormatter day = DateTimeFormat.forPattern("dd.MM.yyyy");
        LocalDateTime from = LocalDate.parse(call.required("fromTime"), day).toLocalDateTime(LocalTime.MIDNIGHT);
        LocalDateTime to = LocalDate.parse(call.required("toTime"), day).plusDays(1).toLocalDateTime(LocalTime.MIDNIGHT);
        String type = call.get("paymentType") != null ? call.get("paymentType") : "All";
        List<DispatchState.Payment> payments = new ArrayList<>();
        for (DispatchState.Payment payment : state.getPayments()) {
            LocalDateTime date = LocalDateTime.parse(payment.date);
            if (payment.driverId == driver.id && !date.isBefore(from) && date.isBefore(to))
                payments.add(payment);
        }
        payments.sort(Comparator.comparing(p -> p.date));
        double before = payments.isEmpty() ? driver.balance : payments.get(0).balanceBefore;
        double positive = 0;
        double negative = 0;
        double saldo = 0;
        List<Map<String, Object>> items = new ArrayList<>();
        for (DispatchState.Payment payment : payments) {
            saldo += payment.sum;
            if (payment.sum >= 0)
                positive += payment.sum;
            else
                negative += payment.sum;
            if (type.equals("All") || type.equals("Positive") == payment.sum >= 0)
                items.add(object("Saldo", paymentsSum(payment.balanceBefore + payment.sum), "PaymentSum", paymentsSum(payment.sum),
                        "IsPositive", payment.sum >= 0, "Date", payment.date, "Comment", payment.comment,
                        "BalanceBefore", paymentsSum(payment.balanceBefore), "PaymentSumSaldo", paymentsSum(saldo)));
        }
        return object("Saldo", paymentsSum(before + saldo), "BalanceBefore", paymentsSum(before),
                "TotalPaymentSumPositive", paymentsSum(positive), "TotalPaymentSumNegative", paymentsSum(negative),
                "TotalPaymentSumSaldoPositive", paymentsSum(Math.max(saldo, 0)),
                "TotalPaymentSumSaldoNegative", paymentsSum(Math.min(saldo, 0)), "Payments", items);
    }

    // ------------------------------------------------------------------ API server

    private Object api(String command, Call call) throws Exception {
        if (call.driver == null)
            return new Reply(401, "application/json; charset=utf-8",
                    gson.toJson(object("Success", false, "Message", "Unknown user key")).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> result;
        try {
            switch (command) {
                case "get_orders":
                    result = object("Orders", orders(call));
                    break;
                case "add_photo_to_photocontrol":
                    addPhoto(call);
                    result = object();
                    break;
                case "bill":
                    result = object("Bills", Collections.singletonList(bill(call)));
                    break;
                case "get_paycontacts": {
                    DispatchState.Group group = state.getGroup(call.driver.groupId);
                    result = object("Contacts", object("PayEmail", group.payEmail, "PayPhone", group.payPhone,
                            "CallTime", group.payCallTime));
                    break;
                }
                case "get_bills":
                    result = object("Bills", bills(call));
                    break;
                case "get_payments":
                    result = object("Payments", payments(call));
                    break;
                case "get_paymentsystems":
                    result = paymentSystems(call.driver);
                    break;
                case "get_hashbystring":
                    result = object("Result", hash(call));
                    break;
                case "get_invitation_text":
                    result = object("Result", invitationText(call));
                    break;
                // ---- the extra links of the app's menu
                case "get_driver_app_menu_items":
                    result = object("DriverAppMenuItems", menuItems(call.driver));
                    break;
                default:
                    throw new ApiError("Unknown command " + command);
            }
        } catch (ApiError error) {
            return object("Success", false, "Message", error.getMessage());
        }
        Map<String, Object> reply = object("Success", true);
        reply.putAll(result);
        return reply;
    }

    private static LocalDateTime date(Call call, String name) throws ApiError {
        String value = call.get(name);
        try {
            return value == null || value.isEmpty() ? null : LocalDateTime.parse(value);
        } catch (IllegalArgumentException ex) {
            throw new ApiError("Wrong date " + name + "=" + value);
        }
    }

    private static boolean within(LocalDateTime date, LocalDateTime from, LocalDateTime to) {
        return (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
    }

    /** The driver's orders that start between from and to, of the given statuses (all when none). */
    private List<Map<String, Object>> orders(Call call) throws ApiError {
        LocalDateTime from = date(call, "from");
        if (from == null)
            throw new ApiError("The start date is missing");
        LocalDateTime to = date(call, "to");
        String statuses = call.get("statuses");
        List<String> wanted = statuses == null || statuses.isEmpty() ? null : Arrays.asList(statuses.split(","));
        List<Map<String, Object>> result = new ArrayList<>();
        for (DispatchState.Order order : state.getOrders()) {
            if (order.driverId != call.driver.id || !within(order.start().toLocalDateTime(), from, to)
                    || (wanted != null && !wanted.contains(order.status)))
                continue;
            DispatchState.Group group = state.getGroup(order.groupId);
            DispatchState.Customer customer = order.customers != null && order.customers.length > 0 ? order.customers[0] : null;
            List<Map<String, Object>> points = new ArrayList<>();
            for (String address : new String[]{order.from, order.to})
                if (address != null && !address.isEmpty())
                    points.add(object("StreetName", address));
            result.add(object("ID", order.id,
                    "Owner", customer == null ? null : object("Name", customer.name,
                            "PhoneNumbers", Collections.singletonList(object("Number", customer.phone, "Type", "other"))),
                    "Status", object("Name", order.status),
                    "Date", order.start().toString(DispatchState.LOCAL_TIME),
                    "Route", object("Points", points),
                    "Cost", order.cost, "Currency", group.currency,
                    "Driver", object("Phones", Arrays.asList(
                            object("Number", group.dispatcherPhone, "Type", "driverdispatcherphone")))));
        }
        result.sort(Comparator.comparing(o -> (String) o.get("Date")));
        return result;
    }

    /** Records the photo for the driver's car; Success false without a photo or for another car. */
    private void addPhoto(Call call) throws ApiError {
        String number = call.get("carnumber");
        DispatchState.Car car = number != null ? driverCar(call.driver, number) : null;
        if (car == null)
            throw new ApiError("Car " + number + " is not registered to you");
        String type = call.get("photocontroltype");
        if (type == null || type.isEmpty())
            throw new ApiError("The photo control type is missing");
        byte[] photo = formPart(call, "photo");
        if (photo == null || photo.length == 0)
            throw new ApiError("The photo is missing");
        state.addPhotoUpload(call.driver.id, car.id, type, photo.length);
    }

    /**
     * Issues a bill to top up the driver's balance. An unknown or disabled payment system is
     * Success false; a bill that can't be made comes back with ID "-1" and the reason. A bill on
     * a saved card (referenceCardID) is charged to it, any other one gets its payment page; either
     * waits until the control side says paid or refused.
     */
    private Map<String, Object> bill(Call call) throws ApiError {
        DispatchState.Driver driver = call.driver;
        DispatchState.PaymentSystem system = paymentSystem(driver, call.get("service"));
        if (system == null || !system.enabled)
            throw new ApiError("Payment system " + call.get("service") + " is not available");
        int sum;
        try {
            sum = new java.math.BigDecimal(call.get("sum")).intValueExact();
        } catch (RuntimeException ex) {
            sum = 0;
        }
        int card = call.get("referenceCardID") != null ? Integer.parseInt(call.get("referenceCardID")) : 0;
        String refused = sum <= 0 ? "Wrong sum " + call.get("sum")
                : card > 0 && !system.recurrent ? system.name + " does not pay from saved cards"
                : "true".equals(call.get("sbp")) && !system.sbp ? system.name + " does not take SBP" : null;
        DispatchState.Bill bill = new DispatchState.Bill();
        bill.driverId = driver.id;
        bill.serviceId = system.id;
        bill.sum = sum;
        bill.currency = state.getGroup(driver.groupId).currency;
        bill.date = DateTime.now().toString(DispatchState.LOCAL_TIME);
        if (refused != null) {
            bill.id = "-1";
            bill.status = "refused";
            bill.comment = refused;
            bill.dateLife = bill.date;
            return billJson(bill);
        }
        bill.status = "invoiced";
        bill.dateLife = DateTime.now().plusDays(1).toString(DispatchState.LOCAL_TIME);
        bill.payerPhone = call.get("phone");
        bill.debtRecoveryUsed = driver.balance < 0;
        bill.comment = "Balance top-up via " + system.name;
        state.addBill(bill);
        if (card == 0)
            bill.payUrl = call.base() + "/pay?bill=" + bill.id;
        return billJson(bill);
    }

    private DispatchState.Bill findBill(String id) {
        for (DispatchState.Bill bill : state.getBills())
            if (bill.id.equals(id))
                return bill;
        return null;
    }

    /** An unpaid bill past its DateLife has expired. */
    private static String status(DispatchState.Bill bill) {
        if (bill.status.equals("invoiced") && LocalDateTime.parse(bill.dateLife).isBefore(LocalDateTime.now()))
            return "expired";
        return bill.status;
    }

    private Map<String, Object> billJson(DispatchState.Bill bill) {
        DispatchState.PaymentSystem system = paymentSystem(state.getDriver(bill.driverId), bill.serviceId);
        String status = status(bill);
        DispatchState.Group group = state.getGroup(state.getDriver(bill.driverId).groupId);
        return object("ID", bill.id, "Service", object("Name", system != null ? system.name : bill.serviceId, "ID", bill.serviceId),
                "Status", object("Name", status.substring(0, 1).toUpperCase(Locale.ROOT) + status.substring(1), "ID", status),
                "Date", bill.date, "Sum", bill.sum, "Comment", bill.comment,
                "Payee", object("Name", group.name, "ID", ""), "PayeePurse", group.qiwiWallet,
                "WasDebtRecoveryUsed", bill.debtRecoveryUsed, "PayUrl", bill.payUrl != null ? bill.payUrl : "",
                "Payer", object("Phone", bill.payerPhone), "DateLife", bill.dateLife, "Currency", bill.currency);
    }

    /** The driver's bills, newest first: those made between datefrom and dateto, or the one with id. */
    private List<Map<String, Object>> bills(Call call) throws ApiError {
        LocalDateTime from = date(call, "datefrom");
        LocalDateTime to = date(call, "dateto");
        String id = call.get("id");
        List<Map<String, Object>> result = new ArrayList<>();
        for (DispatchState.Bill bill : state.getBills())
            if (bill.driverId == call.driver.id && (id == null || id.equals(bill.id))
                    && within(LocalDateTime.parse(bill.date), from, to))
                result.add(0, billJson(bill));
        return result;
    }

    /** The driver's payments between datefrom and dateto, of one type when given, newest first. */
    private List<Map<String, Object>> payments(Call call) throws ApiError {
        LocalDateTime from = date(call, "datefrom");
        LocalDateTime to = date(call, "dateto");
        String type = call.get("type");
        List<DispatchState.Payment> payments = new ArrayList<>();
        for (DispatchState.Payment payment : state.getPayments())
            if (payment.driverId == call.driver.id && (type == null || type.equals(payment.typeId))
                    && within(LocalDateTime.parse(payment.date), from, to))
                payments.add(payment);
        payments.sort(Comparator.comparing((DispatchState.Payment p) -> p.date).reversed());
        List<Map<String, Object>> result = new ArrayList<>();
        for (DispatchState.Payment payment : payments)
            result.add(object("Date", payment.date, "Type", object("Name", payment.typeName, "ID", payment.typeId),
                    "Sum", payment.sum, "BalanceBefore", payment.balanceBefore, "Contractor", payment.contractor,
                    "Comment", payment.comment, "Desc", payment.typeName + ": " + paymentsSum(payment.sum)));
        return result;
    }

    private DispatchState.PaymentSystem paymentSystem(DispatchState.Driver driver, String id) {
        for (DispatchState.PaymentSystem system : state.getPaymentSystems())
            if (system.id.equals(id) && (system.groupId == 0 || system.groupId == driver.groupId))
                return system;
        return null;
    }

    /** The payment systems of the driver's group: SBP, recurrent (saved cards) and the others. */
    private Map<String, Object> paymentSystems(DispatchState.Driver driver) {
        List<Map<String, Object>> regular = new ArrayList<>();
        List<Map<String, Object>> recurrent = new ArrayList<>();
        List<Map<String, Object>> sbp = new ArrayList<>();
        for (DispatchState.PaymentSystem system : state.getPaymentSystems()) {
            if (system.groupId != 0 && system.groupId != driver.groupId)
                continue;
            Map<String, Object> item = object("PaymentSystem", object("Name", system.name, "ID", system.id),
                    "Url", system.url, "Icon", system.icon, "Enabled", system.enabled, "Customer", system.customer,
                    "Employee", system.employee, "Recurrent", system.recurrent, "Sbp", system.sbp);
            (system.sbp ? sbp : system.recurrent ? recurrent : regular).add(item);
        }
        return object("PaymentSystems", regular, "RecurrentPaymentSystems", recurrent, "SbpPaymentSystems", sbp);
    }

    /** Keeps the invitation query (cmd=invite&promocode=...) under a short hash of it. */
    private String hash(Call call) throws Exception {
        String source = call.get("sourcestring");
        // The app joins the values as they are, not URL-encoded.
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : (source != null ? source : "").split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], parts.length == 2 ? parts[1] : null);
        }
        if (!"invite".equals(parameters.get("cmd")) || parameters.get("promocode") == null)
            throw new ApiError("Not an invitation: " + source);
        // ---- the key the app got by GetGroupApiKey
        if (state.findGroupByApiKey(parameters.get("apikey")) == null)
            throw new ApiError("Unknown API key " + parameters.get("apikey"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder hash = new StringBuilder();
        for (int i = 0; i < 6; i++)
            hash.append(String.format("%02x", digest[i]));
        state.addInvitation(hash.toString(), call.driver.id, parameters);
        return hash.toString();
    }

    private String invitationText(Call call) throws ApiError {
        DispatchState.Invitation invitation = state.getInvitation(call.get("hash"));
        if (invitation == null)
            throw new ApiError("Unknown invitation " + call.get("hash"));
        DispatchState.Driver driver = state.getDriver(invitation.driverId);
        DispatchState.Group group = state.getGroup(driver.groupId);
        return String.format("%s invites you to %s. Promo code %s: %s/m/apps/invite/#%s", driver.name, group.name,
                invitation.parameters.get("promocode"), group.apiUrl.startsWith("http") ? group.apiUrl : "https://" + group.apiUrl,
                invitation.hash);
    }

    // ---- the extra links of the app's menu

    /** The links of the driver's group (AdditionalActivity puts the API's address before Url). */
    private List<Map<String, Object>> menuItems(DispatchState.Driver driver) {
        List<Map<String, Object>> items = new ArrayList<>();
        DispatchState.Company company = state.getCompany(driver.groupId);
        for (DispatchState.MenuItem item : company != null ? company.menuItems : new DispatchState.MenuItem[0])
            items.add(object("Name", item.name, "Url", item.url, "Icon", item.icon));
        return items;
    }

    // ---- the new API at the operator's host name, and the address cache beside it

    /** The bare host name the groups' SeDiApiUrl gives (stubs/server/hosts points it at API_ADDRESS). */
    public static final String API_HOST = "api.standin.example";
    public static final String API_ADDRESS = "127.0.0.2";
    /** The port of "https://" + SeDiApiUrl. */
    public static final int API_PORT = 443;
    /** SubscriptionPrelimActivity's https://{SeDiApiUrl}:12013/api/AddressCache/GetAddress. */
    public static final int ADDRESS_CACHE_PORT = 12013;

    /**
     * Serves this API over https on API_ADDRESS:port (API_PORT for the app) and gives the groups
     * of this server API_HOST as their SeDiApiUrl. Returns the port.
     */
    public int startApi(int port) throws IOException, GeneralSecurityException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_ADDRESS), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        int bound = listen(https);
        state.setApiHost(API_HOST);
        DispatchServer.log("new API on https://%s:%d/ (%s)", API_HOST, bound, API_ADDRESS);
        return bound;
    }

    /**
     * The address cache over https on API_ADDRESS:port (ADDRESS_CACHE_PORT for the app):
     * GET /api/AddressCache/GetAddress?searchText=T answers {"items": [{co, cid, c, s, h, v,
     * g: {lat, lon}}]} (country, city id, city, street, house, the house as shown, the place),
     * the data file's addresses that hold every word of T; none, an empty list. Returns the port.
     */
    public int startAddressCache(int port) throws IOException, GeneralSecurityException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_ADDRESS), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        https.createContext("/api/AddressCache/GetAddress", this::getAddress);
        https.start();
        servers.add(https);
        DispatchServer.log("address cache on https://%s:%d/ (%s)", API_HOST, https.getAddress().getPort(), API_ADDRESS);
        return https.getAddress().getPort();
    }

    private void getAddress(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String text = query.get("searchText") != null ? query.get("searchText") : "";
        state.addReceived(0, "GetAddress", null, query);
        DispatchServer.log("<- address cache GetAddress %s", text);
        List<Map<String, Object>> items = new ArrayList<>();
        for (DispatchState.CachedAddress address : state.findAddresses(text))
            items.add(object("co", address.country, "cid", address.cityId, "c", address.city, "s", address.street,
                    "h", address.house, "v", address.house, "g", object("lat", address.latitude, "lon", address.longitude)));
        byte[] body = gson.toJson(object("items", items)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static int[] carIds(DispatchState.Driver driver) {
        return driver.carIds != null ? driver.carIds : new int[0];
    }

    /** The driver's car with this number (spaces and case ignored), or null. */
    private DispatchState.Car driverCar(DispatchState.Driver driver, String number) {
        String wanted = number.replace(" ", "");
        for (int carId : carIds(driver)) {
            DispatchState.Car car = state.getCar(carId);
            if (car != null && car.number.replace(" ", "").equalsIgnoreCase(wanted))
                return car;
        }
        return null;
    }

    private DispatchState.Car ownCar(DispatchState.Driver driver, int carId) throws WebError {
        for (int id : carIds(driver))
            if (id == carId)
                return state.getCar(carId);
        throw new WebError(404, "CarNotFound", "Car " + carId + " is not yours");
    }

    private DispatchState.PropertySet propertySet(DispatchState.Driver driver) throws WebError {
        DispatchState.PropertySet set = state.getCarPropertySet(state.getGroup(driver.groupId).carPropertySetId);
        if (set == null)
            throw new WebError(404, "Other", "The group has no car properties");
        return set;
    }

    private DispatchState.Order ownOrder(DispatchState.Driver driver, int orderId) throws WebError {
        DispatchState.Order order = state.getOrder(orderId);
        if (order == null || order.driverId != driver.id)
            throw new WebError(404, "Other", "Order " + orderId + " is not yours");
        return order;
    }

    /** The content of the multipart/form-data part with this name, or null. */
    private static byte[] formPart(Call call, String name) {
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type != null ? type.indexOf("boundary=") : -1;
        if (at < 0)
            return null;
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // A leading CRLF makes the first delimiter look like the others.
        byte[] body = new byte[call.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(call.body, 0, body, 2, call.body.length);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0)
                return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\""))
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return result;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : null);
        }
        return result;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The app's PascalCase keys as this state's field names (CountryName -> countryName). */
    private static JsonObject lowerFirst(JsonObject object) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            result.add(Character.toLowerCase(entry.getKey().charAt(0)) + entry.getKey().substring(1), entry.getValue());
        return result;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static Reply html(String title, String text) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A JSON object from name, value pairs, in order (null values are left out by Gson). */
    private static Map<String, Object> object(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    // ---- road routes (OSRM) and geocoding

    /**
     * OSRM's route service, where a group's osrmUri points (Initialize, SendOsrmServiceUri):
     * {base}/osrm/route/v1/{profile}/{lon,lat;lon,lat;...}?alternatives=&overview=&geometries=polyline
     */
    static final String ROUTE_PATH = "/osrm/";
    /** A Google-style geocoder, where a group's Google geocoder url points (GetGeocoderSettings). */
    static final String GEOCODE_PATH = "/geocode/";
    /** The streets run north-south and east-west; the car makes this speed on them. */
    private static final double CITY_SPEED_KMH = 30;

    /**
     * The route through the given points in the order given. Each leg follows the streets: first
     * along the meridian to the next point's latitude, then along the parallel (the fastest,
     * given first); alternatives=true adds the other way round the block. Lengths in metres are
     * those of the legs, durations in seconds at CITY_SPEED_KMH. A point off the map (outside
     * every group's area) is answered as OSRM does: 400 NoSegment.
     */
    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> received = new LinkedHashMap<>(query);
        received.put("path", path);
        state.addReceived(0, "route", null, received);
        DispatchServer.log("<- route %s", path);
        String[] parts = path.substring(ROUTE_PATH.length()).split("/");
        if (parts.length != 4 || !parts[0].equals("route") || !parts[1].equals("v1")) {
            reply(exchange, 400, object("code", "InvalidUrl", "message", "URL string malformed"));
            return;
        }
        List<double[]> points = new ArrayList<>();
        for (String pair : parts[3].split(";")) {
            String[] lonLat = pair.split(",");
            try {
                points.add(new double[]{Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])});
            } catch (RuntimeException ex) {
                points.clear();
                break;
            }
        }
        if (points.size() < 2) {
            reply(exchange, 400, object("code", "InvalidQuery", "message", "Query string malformed"));
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            if (!state.mapCovers(points.get(i)[0], points.get(i)[1])) {
                reply(exchange, 400, object("code", "NoSegment", "message",
                        "Could not find a matching segment for coordinate " + i));
                return;
            }
        }
        boolean geometry = !"false".equals(query.get("overview"));
        List<Map<String, Object>> routes = new ArrayList<>();
        routes.add(road(points, true, geometry));
        if ("true".equals(query.get("alternatives")))
            routes.add(road(points, false, geometry));
        List<Double> distances = new ArrayList<>();
        List<Double> durations = new ArrayList<>();
        for (Map<String, Object> road : routes) {
            distances.add((Double) road.get("distance"));
            durations.add((Double) road.get("duration"));
        }
        state.addRoute(points, distances, durations);
        reply(exchange, 200, object("code", "Ok", "routes", routes));
    }

    /** One way through the points: meridian first (or parallel first), its length, time and shape. */
    private static Map<String, Object> road(List<double[]> points, boolean meridianFirst, boolean geometry) {
        List<double[]> shape = new ArrayList<>();
        shape.add(points.get(0));
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] from = points.get(i - 1);
            double[] to = points.get(i);
            double[] corner = meridianFirst ? new double[]{to[0], from[1]} : new double[]{from[0], to[1]};
            metres += 1000 * (distanceKm(from[0], from[1], corner[0], corner[1]) + distanceKm(corner[0], corner[1], to[0], to[1]));
            shape.add(corner);
            shape.add(to);
        }
        double seconds = metres / (CITY_SPEED_KMH / 3.6);
        Map<String, Object> road = object("distance", Math.round(metres * 10) / 10.0, "duration", Math.round(seconds * 10) / 10.0);
        if (geometry)
            road.put("geometry", polyline(shape));
        return road;
    }

    /** Google's encoded polyline, 5 decimals (OSRM's geometries=polyline). */
    private static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lon - lastLon}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    /**
     * {base}/geocode/json?address=...&key=...&language=...: the places whose address holds every
     * word asked, answered as Google's geocoder does (status OK, ZERO_RESULTS, REQUEST_DENIED for a
     * key no group's Google geocoder has, INVALID_REQUEST without an address).
     */
    private void geocode(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> received = new LinkedHashMap<>(query);
        received.remove("key");
        state.addReceived(0, "geocode", null, received);
        String address = query.get("address");
        if (!state.isGeocoderKey("Google", query.get("key"))) {
            reply(exchange, 200, object("status", "REQUEST_DENIED", "error_message", "The provided API key is invalid.", "results", new ArrayList<>()));
            return;
        }
        if (address == null || address.trim().isEmpty()) {
            reply(exchange, 200, object("status", "INVALID_REQUEST", "results", new ArrayList<>()));
            return;
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (DispatchState.Place place : state.findPlaces(address)) {
            List<Map<String, Object>> components = new ArrayList<>();
            component(components, place.streetNumber, "street_number");
            component(components, place.route, "route");
            component(components, place.locality, "locality", "political");
            component(components, place.country, "country", "political");
            component(components, place.postalCode, "postal_code");
            results.add(object("formatted_address", place.formattedAddress, "address_components", components));
        }
        reply(exchange, 200, object("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
    }

    private static void component(List<Map<String, Object>> components, String name, String... types) {
        if (name != null)
            components.add(object("long_name", name, "short_name", name, "types", types));
    }

    private void reply(HttpExchange exchange, int code, Object answer) throws IOException {
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
