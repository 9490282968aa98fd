// Stand-in for the brand's loyalty service, the https host LoyaltyActivity names
// (loyalty-service.example): a device's loyalty card and images of its code, answered from
// DispatchState.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * <pre>
 * GET /?win={device serial}&com=api.loyalty.get.data&mob={phone}&lat=..&lon=..
 *         the card of the device in the group of the driver who has this phone (LoyaltyActivity
 *         sends the driver's first phone): {head, urlq, urlb, code, body}; 404 when there is none
 * GET /qr?code=C | /barcode?code=C   PNG images of the code
 * </pre>
 * The app reaches it by its name: the JVM's hosts file (-Djdk.net.hosts.file=stubs/server/hosts,
 * set for the tests and the start command) points the name at 127.0.0.1, as a phone's hosts file
 * would, and the stand-in's certificate (stubs/server/standin-tls.p12) is made out to the name too.
 * It listens on 127.0.0.1:443, the port of an https address without one. Each call is recorded
 * with the commands the app sent, as "loyalty {com}" or "loyalty qr" / "loyalty barcode".
 */
public class LoyaltyService {
    public static final String HOST = "loyalty-service.example";
    public static final int DEFAULT_PORT = 443;

    private final DispatchState state;
    private HttpsServer https;

    public LoyaltyService(DispatchState state) {
        this.state = state;
    }

    public int start(int port) throws IOException, GeneralSecurityException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(WebApiServer.tlsContext()));
        https.createContext("/", this::handle);
        https.start();
        DispatchServer.log("loyalty service on https://%s:%d/ (127.0.0.1)", HOST, https.getAddress().getPort());
        return https.getAddress().getPort();
    }

    public void stop() {
        if (https != null)
            https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        String path = exchange.getRequestURI().getPath();
        String command = path.equals("/") ? String.valueOf(query.get("com")) : path.substring(1);
        state.addReceived(0, "loyalty " + command, null, query);
        DispatchServer.log("<- loyalty %s", command);

        int code = 200;
        String type = "image/png";
        byte[] body;
        if (path.equals("/qr") || path.equals("/barcode")) {
            body = image(String.valueOf(query.get("code")), path.equals("/qr"));
        } else if (path.equals("/") && "api.loyalty.get.data".equals(query.get("com"))) {
            type = "application/json; charset=utf-8";
            DispatchState.LoyaltyCard card = state.findLoyaltyCard(query.get("mob"), query.get("win"));
            if (card == null) {
                code = 404;
                body = "{\"error\":\"no card for this device\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                String base = "https://" + HOST + "/";
                String encoded = URLEncoder.encode(card.code, StandardCharsets.UTF_8);
                Map<String, String> info = new LinkedHashMap<>();
                info.put("head", card.head);
                info.put("urlq", base + "qr?code=" + encoded);
                info.put("urlb", base + "barcode?code=" + encoded);
                info.put("code", card.code);
                info.put("body", card.body);
                body = new Gson().toJson(info).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            code = 404;
            type = "text/plain";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Black and white cells from the code's bits: a square for the QR, bars for the barcode. */
    private static byte[] image(String code, boolean square) throws IOException {
        byte[] bits = code.getBytes(StandardCharsets.UTF_8);
        int cells = square ? 16 : bits.length * 8;
        BufferedImage image = new BufferedImage(cells * 4, square ? cells * 4 : 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < (square ? cells * cells : cells); i++) {
            int bit = i % (bits.length * 8);
            if ((bits[bit / 8] >> (bit % 8) & 1) != 0)
                graphics.fillRect((i % cells) * 4, square ? (i / cells) * 4 : 0, 4, square ? 4 : 40);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
