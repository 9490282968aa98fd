// Stand-in for the operator's dispatch server: its SignalR side, the app's default transport
// (USE_WEBSOCKETS). The same command handling and pushes as the TCP side, over classic SignalR.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import sedi.android.net.remote_command.RemoteCommand;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.TinyFormatter;

/**
 * The app's WebSocketWrapper talks to https://SERVER_ADDRESS:9011/signalr/ through signalr4j
 * (which puts its own "signalr/" after that URL): negotiate (GET .../negotiate), then the
 * WebSockets transport (.../connect), hub "DriversHub". Each RemoteCommand travels as a Base64
 * string through the hub method "SendCommand": the app's payloads keep the TCP framing (4-byte
 * length, then the TinyFormatter bytes), the server's are the bare serialized command. The server
 * answers each hub invocation with its id and sends a keep-alive message ({}) a third of the
 * negotiated keep-alive timeout apart, as signalr4j's heartbeat expects. HTTPS and the WebSocket
 * upgrade on one port come from okhttp's MockWebServer; TLS is the stand-in's certificate.
 */
public class SignalRServer {
    /** The port WebSocketWrapper fixes. */
    public static final int FIXED_PORT = 9011;
    private static final int KEEP_ALIVE_SECONDS = 21;
    private static final String HUB = "DriversHub";

    private final DispatchServer server;
    private final MockWebServer web = new MockWebServer();
    private final List<SignalRConnection> connections = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signalr-keep-alive");
        thread.setDaemon(true);
        return thread;
    });

    public SignalRServer(DispatchServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port over TLS and returns the port. */
    public int start(int port) throws IOException, GeneralSecurityException {
        web.useHttps(WebApiServer.tlsContext().getSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        web.start(InetAddress.getLoopbackAddress(), port);
        long period = KEEP_ALIVE_SECONDS * 1000L / 3;
        keepAlive.scheduleAtFixedRate(() -> {
            for (SignalRConnection connection : connections)
                connection.socket.send("{}");
        }, period, period, TimeUnit.MILLISECONDS);
        DispatchServer.log("SignalR on https://127.0.0.1:%d/signalr/", web.getPort());
        return web.getPort();
    }

    public void stop() throws IOException {
        keepAlive.shutdownNow();
        for (SignalRConnection connection : connections)
            connection.close();
        web.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.endsWith("/negotiate")) {
            JsonObject negotiation = new JsonObject();
            negotiation.addProperty("Url", path.substring(0, path.length() - "/negotiate".length()));
            negotiation.addProperty("ConnectionToken", UUID.randomUUID().toString());
            negotiation.addProperty("ConnectionId", UUID.randomUUID().toString());
            negotiation.addProperty("KeepAliveTimeout", (double) KEEP_ALIVE_SECONDS);
            negotiation.addProperty("DisconnectTimeout", 30.0);
            negotiation.addProperty("TryWebSockets", true);
            negotiation.addProperty("ProtocolVersion", request.getRequestUrl().queryParameter("clientProtocol"));
            return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8")
                    .setBody(negotiation.toString());
        }
        if (path.endsWith("/connect") || path.endsWith("/reconnect"))
            return new MockResponse().withWebSocketUpgrade(new SignalRConnection(server).listener);
        if (path.endsWith("/abort"))
            return new MockResponse();
        return new MockResponse().setResponseCode(404);
    }

    /** One app connected through the hub. */
    private class SignalRConnection extends DriverConnection {
        private final AtomicLong messageId = new AtomicLong();
        private volatile WebSocket socket;
        private volatile boolean open;

        final WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
                open = true;
                connections.add(SignalRConnection.this);
                server.opened(SignalRConnection.this);
                DispatchServer.log("SignalR connection open");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    invoked(JsonParser.parseString(text).getAsJsonObject());
                } catch (Exception ex) {
                    DispatchServer.log("SignalR message not handled: %s", ex);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                close();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
                DispatchServer.log("SignalR connection closed (%s)", failure);
                close();
            }
        };

        SignalRConnection(DispatchServer server) {
            super(server);
        }

        /** A hub invocation: its id is answered, then each framed command it carries is handled. */
        private void invoked(JsonObject invocation) throws IOException {
            if (!"SendCommand".equals(invocation.get("M").getAsString()))
                throw new IOException("No hub method " + invocation.get("M"));
            JsonObject result = new JsonObject();
            result.add("I", invocation.get("I"));
            socket.send(result.toString());

            byte[] data = Base64.getDecoder().decode(invocation.getAsJsonArray("A").get(0).getAsString());
            for (int at = 0; at < data.length; ) {
                int length = BinaryConverter.ToInt(Arrays.copyOfRange(data, at, at + 4));
                if (length < 0 || at + 4 + length > data.length)
                    throw new IOException("Bad frame length " + length);
                byte[] body = Arrays.copyOfRange(data, at + 4, at + 4 + length);
                received((RemoteCommand) TinyFormatter.Deserialize(body, RemoteCommand.class));
                at += 4 + length;
            }
        }

        @Override
        public void send(RemoteCommand command) throws IOException {
            JsonObject call = new JsonObject();
            call.addProperty("H", HUB);
            call.addProperty("M", "SendCommand");
            JsonArray arguments = new JsonArray();
            arguments.add(Base64.getEncoder().encodeToString(TinyFormatter.Serialize(command)));
            call.add("A", arguments);
            JsonArray messages = new JsonArray();
            messages.add(call);
            JsonObject message = new JsonObject();
            message.addProperty("C", String.valueOf(messageId.incrementAndGet()));
            message.add("M", messages);
            if (!open || !socket.send(message.toString()))
                throw new IOException("SignalR connection closed");
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        void closeTransport() {
            open = false;
            connections.remove(this);
            if (socket != null)
                socket.close(1000, null);
        }
    }
}
