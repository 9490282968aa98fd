// Stand-in for the operator's dispatch server: one app connection (the TCP protocol's framing and
// calls in both directions).
package stubs.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;
import sedi.tinytinarytormatter.BinaryConverter;
import sedi.tinytinarytormatter.TinyFormatter;

/**
 * One app connected over TCP. Every message either way is a 4-byte length (BinaryConverter) and a
 * TinyFormatter-serialized RemoteCommand. Requests from the app are handled one at a time on this
 * connection's reader thread; calls to the app (pushes) are sent with a CommandId and their
 * replies complete the future that call returned.
 */
public class DriverConnection implements Runnable {
    /** The app rejects frames above this size, so the server does too. */
    static final int MAX_FRAME = 1000000;

    private final DispatchServer server;
    private final Socket socket;
    private final OutputStream out;
    private final Map<String, CompletableFuture<RemoteCommand>> awaiting = new ConcurrentHashMap<>();
    /** Requests that need a session and came before it (e.g. deferred commands sent again). */
    private final List<RemoteCommand> held = new ArrayList<>();
    /** Work to do right after the reply to the current request has gone out. */
    private final List<Runnable> afterReply = new ArrayList<>();
    private volatile int driverId;
    private final AtomicBoolean closed = new AtomicBoolean();

    DriverConnection(DispatchServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** A connection over another transport (SignalRServer), which overrides send, isOpen and closeTransport. */
    DriverConnection(DispatchServer server) {
        this.server = server;
        this.socket = null;
        this.out = null;
    }

    /** The driver whose session this connection carries; 0 before CheckSession2. */
    public int getDriverId() {
        return driverId;
    }

    void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                int length = BinaryConverter.ToInt(header);
                if (length < 0 || length > MAX_FRAME)
                    throw new IOException("Bad frame length " + length);
                byte[] body = new byte[length];
                in.readFully(body);
                received((RemoteCommand) TinyFormatter.Deserialize(body, RemoteCommand.class));
            }
        } catch (Exception ex) {
            DispatchServer.log("connection %s closed (%s)", socket.getRemoteSocketAddress(), ex.toString());
        } finally {
            close();
        }
    }

    /** A request from the app, or its reply to a call. */
    void received(RemoteCommand command) throws IOException {
        if (command.IsResult) {
            CompletableFuture<RemoteCommand> future = awaiting.remove(command.CommandId);
            if (future != null)
                future.complete(command);
        } else {
            server.handle(this, command);
        }
    }

    /** Sends one command in a frame. */
    public void send(RemoteCommand command) throws IOException {
        byte[] body = TinyFormatter.Serialize(command);
        synchronized (out) {
            out.write(BinaryConverter.ToBinary(body.length));
            out.write(body);
            out.flush();
        }
    }

    /**
     * Calls a ServerService method of the app. The future completes with the app's reply, or
     * exceptionally when the connection closes first.
     */
    public CompletableFuture<RemoteCommand> call(String command, RemoteParameter... parameters) throws IOException {
        RemoteCommand request = new RemoteCommand();
        request.Command = command;
        request.CommandId = UUID.randomUUID().toString();
        request.Parameters = parameters;
        request.CountParameters = parameters.length;
        CompletableFuture<RemoteCommand> future = new CompletableFuture<>();
        awaiting.put(request.CommandId, future);
        DispatchServer.log("-> %s %s to driver %d", command, request.CommandId, driverId);
        send(request);
        return future;
    }

    void hold(RemoteCommand command) {
        synchronized (held) {
            held.add(command);
        }
    }

    List<RemoteCommand> takeHeld() {
        synchronized (held) {
            List<RemoteCommand> result = new ArrayList<>(held);
            held.clear();
            return result;
        }
    }

    /** Runs action once the reply to the request being handled has been sent. */
    public void afterReply(Runnable action) {
        afterReply.add(action);
    }

    List<Runnable> takeAfterReply() {
        List<Runnable> result = new ArrayList<>(afterReply);
        afterReply.clear();
        return result;
    }

    void closeTransport() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    public void close() {
        if (closed.getAndSet(true))
            return;
        closeTransport();
        for (CompletableFuture<RemoteCommand> future : awaiting.values())
            future.completeExceptionally(new IOException("Connection closed"));
        awaiting.clear();
        server.closed(this);
    }

    // ---- the phone this app asked a login code for (SendAuthKey goes there)
    private volatile String codePhone;

    public String getCodePhone() {
        return codePhone;
    }

    void setCodePhone(String phone) {
        codePhone = phone;
    }
}
