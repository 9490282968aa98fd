// Stand-in for the operator's dispatch server: the runnable program. It speaks the app's TCP
// protocol on 127.0.0.1 and answers from DispatchState; ControlServer is its dispatcher side,
// WebApiServer its HTTP web API.
package stubs.server;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;

/**
 * Accepts app connections and runs each request through the CommandHandlers method of the same
 * name. Requests other than the login ones wait until the connection has a session
 * (CheckSession2); a request whose CommandId was answered before (a deferred command sent again
 * after a reconnect) gets the stored reply instead of being run twice.
 *
 * <pre>
 * java stubs.server.DispatchServer [--port 4020] [--control-port 4021] [--data stubs/server/data.json]
 *                                  [--server-name 127.0.0.1]
 * </pre>
 */
public class DispatchServer implements Closeable {
    /** The app's SERVER_PORT default (sedi.configuration.Prefs). */
    public static final int DEFAULT_PORT = 4020;
    public static final int DEFAULT_CONTROL_PORT = 4021;

    /** Commands the app may send before it has a session (ServerProxy.CheckAccess). */
    static final Set<String> NO_SESSION_NEEDED = new HashSet<>(Arrays.asList(
            "Login", "CheckDriverAndCorrectServer2", "Autorization", "CheckSession", "CheckSession2", "GetCars",
            "Ping", "SendOldCommand", "Authentication", "SendRegistrationData", "GetAuthenticationData",
            "SendRegistrationDataNew", "GetDriverInfo2", "GetDriverInfo", "SendRegistrationData2"));

    private static final int REPLIES_KEPT = 200;

    private final DispatchState state;
    private final CommandHandlers handlers;
    private final Map<String, Method> methods = new HashMap<>();
    private final List<DriverConnection> connections = new CopyOnWriteArrayList<>();
    /** Replies sent per driver, by CommandId (the newest REPLIES_KEPT). */
    private final Map<Integer, Map<String, RemoteCommand>> replies = new HashMap<>();
    private ServerSocket serverSocket;

    public DispatchServer(DispatchState state) {
        this.state = state;
        this.handlers = new CommandHandlers(state, this);
        for (Method method : CommandHandlers.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 2 && types[0] == DriverConnection.class && types[1] == RemoteCommand.class)
                methods.put(method.getName(), method);
        }
    }

    public DispatchState getState() {
        return state;
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    DriverConnection connection = new DriverConnection(this, socket);
                    opened(connection);
                    log("connection from %s", socket.getRemoteSocketAddress());
                    Thread reader = new Thread(connection, "dispatch-connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException ex) {
                    if (!serverSocket.isClosed())
                        log("accept failed: %s", ex);
                }
            }
        }, "dispatch-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:%d", serverSocket.getLocalPort());
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        for (DriverConnection connection : connections)
            connection.close();
    }

    // ------------------------------------------------------------------ sessions and pushes

    /** The open connection carrying the driver's session, or null. */
    public DriverConnection getConnection(int driverId) {
        for (DriverConnection connection : connections)
            if (connection.getDriverId() == driverId && connection.isOpen())
                return connection;
        return null;
    }

    /** How many app connections are open, with or without a session. */
    public int getConnectionCount() {
        return connections.size();
    }

    /** Binds the connection to the driver; an older connection of the same driver is dropped. */
    void bind(DriverConnection connection, int driverId) {
        for (DriverConnection other : connections)
            if (other != connection && other.getDriverId() == driverId)
                other.close();
        connection.setDriverId(driverId);
    }

    void opened(DriverConnection connection) {
        connections.add(connection);
    }

    void closed(DriverConnection connection) {
        connections.remove(connection);
        int driverId = connection.getDriverId();
        if (driverId != 0 && getConnection(driverId) == null)
            state.closeSession(driverId);
    }

    /**
     * Calls a ServerService method on the driver's app. Returns null when the driver has no
     * open session.
     */
    public CompletableFuture<RemoteCommand> push(int driverId, String command, RemoteParameter... parameters)
            throws IOException {
        DriverConnection connection = getConnection(driverId);
        if (connection == null || state.getSession(driverId) == null)
            return null;
        return connection.call(command, parameters);
    }

    /** Drops the driver's connection, as a network failure would. */
    public boolean disconnect(int driverId) {
        DriverConnection connection = getConnection(driverId);
        if (connection == null)
            return false;
        connection.close();
        return true;
    }

    // ---- a push to an app that has asked for a login code and has no session yet

    /** Calls a ServerService method on the apps without a session that asked a code for the phone. */
    public List<CompletableFuture<RemoteCommand>> pushToCodeRequester(String phone, String command,
                                                                      RemoteParameter... parameters) throws IOException {
        List<CompletableFuture<RemoteCommand>> replies = new java.util.ArrayList<>();
        for (DriverConnection connection : connections)
            if (connection.getDriverId() == 0 && connection.isOpen()
                    && DispatchState.digits(phone).equals(DispatchState.digits(connection.getCodePhone())))
                replies.add(connection.call(command, parameters));
        return replies;
    }

    // ---- the dispatcher assigns an order (TransferOrderWithoutOffering, SetDriverState)

    /**
     * TransferOrderWithoutOffering: the order, now the driver's, with the driver's active order and
     * status as the state holds them; notify asks the app to show the assignment to the driver.
     */
    public CompletableFuture<RemoteCommand> transferOrder(DispatchState.Order order, String message, boolean notify)
            throws IOException {
        DispatchState.Driver driver = state.getDriver(order.driverId);
        sedi.android.net.transfer_object.MobileOrderInfo info = Payloads.orderInfo(state, order);
        info.NotifyDriverOfOrderAssigned = notify;
        return push(driver.id, "TransferOrderWithoutOffering",
                new RemoteParameter("order", info),
                new RemoteParameter("orderId", order.id),
                new RemoteParameter("currentOrderId", driver.activeOrderId > 0 ? driver.activeOrderId : -1),
                new RemoteParameter("newStatus", driver.status),
                new RemoteParameter("message", message));
    }

    /** SetDriverState: the driver's active order (-1 = none) and status as the state holds them. */
    public CompletableFuture<RemoteCommand> pushDriverState(int driverId) throws IOException {
        DispatchState.Driver driver = state.getDriver(driverId);
        return push(driverId, "SetDriverState",
                new RemoteParameter("currentOrderId", driver.activeOrderId > 0 ? driver.activeOrderId : -1),
                new RemoteParameter("newStatus", driver.status != null ? driver.status : "Free"));
    }

    // ---- the balance update and old-command pushes

    /**
     * Pushes SendBalanceUpdate with the driver's balance, credit, locked balance and bonus as the
     * state holds them now: call it after any change of them (from a command handler, in
     * connection.afterReply, so that the app has its reply first). Null when the push could not
     * be sent (no session: the next Initialize carries the balance).
     */
    public CompletableFuture<RemoteCommand> pushBalance(int driverId) {
        RemoteParameter[] balance;
        synchronized (state) {
            DispatchState.Driver driver = state.getDriver(driverId);
            balance = new RemoteParameter[]{new RemoteParameter("balance", driver.balance),
                    new RemoteParameter("credit", driver.credit), new RemoteParameter("lockedBalance", driver.lockedBalance),
                    new RemoteParameter("bonus", driver.bonus)};
        }
        try {
            return push(driverId, "SendBalanceUpdate", balance);
        } catch (IOException ex) {
            log("   SendBalanceUpdate not sent: %s", ex);
            return null;
        }
    }

    /**
     * Pushes SendOldCommand with a command of the old string protocol, in the layout
     * ServerConnection.HandleOldCommand reads: a 2-byte field count, then each field (the name,
     * then the arguments) as a 4-byte length and UTF-8 bytes. Null as push.
     */
    public CompletableFuture<RemoteCommand> pushOldCommand(int driverId, String name, String... arguments) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeShort(arguments.length + 1);
        for (String field : concat(name, arguments)) {
            byte[] text = field.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeInt(text.length);
            out.write(text);
        }
        return push(driverId, "SendOldCommand", new RemoteParameter("command", bytes.toByteArray()));
    }

    private static String[] concat(String first, String[] rest) {
        String[] result = new String[rest.length + 1];
        result[0] = first;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    // ------------------------------------------------------------------ requests

    void handle(DriverConnection connection, RemoteCommand command) throws IOException {
        state.addReceived(connection.getDriverId(), command.Command, command.CommandId, describe(command));
        log("<- %s %s from driver %d", command.Command, command.CommandId, connection.getDriverId());
        if (connection.getDriverId() == 0 && !NO_SESSION_NEEDED.contains(command.Command)) {
            connection.hold(command);
            return;
        }
        execute(connection, command);
    }

    private void execute(DriverConnection connection, RemoteCommand command) throws IOException {
        boolean answer = command.CommandId != null && !command.CommandId.isEmpty();
        int driverId = connection.getDriverId();
        if (answer && driverId != 0) {
            RemoteCommand earlier = repliesOf(driverId).get(command.CommandId);
            if (earlier != null) {
                log("   %s %s answered before; reply sent again", command.Command, command.CommandId);
                connection.send(earlier);
                return;
            }
        }

        Object result = null;
        String exception = "";
        String exceptionType = null;
        Method method = methods.get(command.Command);
        if (method == null) {
            exception = "Method '" + command.Command + "' not found";
        } else {
            try {
                result = method.invoke(handlers, connection, command);
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getTargetException();
                exception = cause.getMessage() != null ? cause.getMessage() : cause.toString();
                exceptionType = cause.getClass().getSimpleName();
            } catch (IllegalAccessException ex) {
                exception = ex.toString();
            }
        }
        if (!exception.isEmpty())
            log("   %s failed: %s", command.Command, exception);

        if (answer) {
            RemoteCommand reply = new RemoteCommand(command.CommandId, result, exception, exceptionType, null);
            if (connection.getDriverId() != 0)
                repliesOf(connection.getDriverId()).put(command.CommandId, reply);
            connection.send(reply);
        }
        for (Runnable action : connection.takeAfterReply())
            action.run();
    }

    /** Runs the requests that waited for the connection's session. */
    void releaseHeld(DriverConnection connection) throws IOException {
        for (RemoteCommand command : connection.takeHeld())
            execute(connection, command);
    }

    private synchronized Map<String, RemoteCommand> repliesOf(int driverId) {
        return replies.computeIfAbsent(driverId, id -> new LinkedHashMap<String, RemoteCommand>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, RemoteCommand> eldest) {
                return size() > REPLIES_KEPT;
            }
        });
    }

    /** The parameters in readable form, for the control side. */
    static Map<String, String> describe(RemoteCommand command) {
        Map<String, String> result = new LinkedHashMap<>();
        if (command.Parameters != null) {
            for (RemoteParameter parameter : command.Parameters) {
                Object value = parameter.Value;
                String text = value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]"
                        : value instanceof DateTime ? value.toString() : String.valueOf(value);
                result.put(parameter.Name, text);
            }
        }
        return result;
    }

    static void log(String format, Object... args) {
        System.out.println("[dispatch] " + String.format(format, args));
    }

    // ------------------------------------------------------------------ program

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        int controlPort = DEFAULT_CONTROL_PORT;
        Path data = DispatchState.defaultDataFile();
        String serverName = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--control-port":
                    controlPort = Integer.parseInt(args[i + 1]);
                    break;
                case "--data":
                    data = Paths.get(args[i + 1]);
                    break;
                case "--server-name":
                    serverName = args[i + 1];
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        DispatchState state = DispatchState.load(data);
        if (serverName != null)
            state.setServerName(serverName);
        DispatchServer server = new DispatchServer(state);
        server.start(port);
        new ControlServer(server).start(controlPort);
        WebApiServer webApi = new WebApiServer(state);
        webApi.start(WebApiServer.DEFAULT_PORT);
        try {
            webApi.startTls(WebApiServer.FIXED_TLS_PORT);
        } catch (IOException ex) {
            log("no web API on the fixed https port: %s", ex);
        }
        // ---- its host must name this machine for the app (e.g. -Djdk.net.hosts.file=stubs/server/hosts)
        try {
            new LoyaltyService(state).start(LoyaltyService.DEFAULT_PORT);
        } catch (IOException ex) {
            log("no loyalty service on port %d: %s", LoyaltyService.DEFAULT_PORT, ex);
        }
        try {
            new SignalRServer(server).start(SignalRServer.FIXED_PORT);
        } catch (IOException ex) {
            log("no SignalR on its fixed port: %s", ex);
        }
        Thread.currentThread().join();
    }
}
