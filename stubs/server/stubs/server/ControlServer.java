// Stand-in for the operator's dispatch server: its control side, where a run or a test acts as
// the dispatcher and reads what the app sent.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;
import sedi.android.net.transfer_object.OfferExternalOrder;

/**
 * HTTP on 127.0.0.1, JSON in and out.
 * <pre>
 * GET  /sms-codes                 codes issued, [{phone, code, groupId, issued}]
 * GET  /received[?command=Name]   commands the app sent, [{time, driverId, command, commandId, parameters}]
 * GET  /statuses | /gps | /sessions | /messages | /orders
 * POST /orders      an order (DispatchState.Order fields)          -> the order with its id
 * POST /offer       {orderId, driverId?}  offers it (SendOfferOrder) to the driver, or to every
 *                   driver of the order's group that has a session, skipping drivers whose filter
 *                   excludes it (DispatchState.passesDriverFilter) -> {drivers:[...]}
 * POST /message     {driverId, text, from?, fromId?, type?}  chat message (SendMessage) -> {messageId}
 * POST /notice      {driverId, text}  information dialog (InformDriver)
 * POST /disconnect  {driverId}  drops the driver's connection
 * ---- exchange orders and auctions
 * GET  /bourse      {refusals, hiddenOrders, orderOffers, displayFilters}: what drivers did on the exchange
 * POST /bourse      {orderId}  puts the order on its group's exchange: SendShowOrderIds to the
 *                   group's drivers (SendOfferExternalOrders for an outside system's order)
 *                   -> {drivers:[...]}
 * POST /bourse/withdraw  {orderId}  takes it off: RemoveBourseOrder (DeleteExternalOrders)
 * POST /order-offers/award  {orderId, driverId}  gives an order drivers offered percents for
 *                   (MakeOrderOffer) to one of them: TransferOrderWithoutOffering and
 *                   SetDriverState to him, DeleteGreenOrder to the other bidders, RemoveBourseOrder
 *                   to the rest of the group -> {sent, drivers:[...]}
 * GET  /auctions    auctions with their bids
 * POST /auctions    an auction (DispatchState.Auction fields: orderId, type, seconds, ...) opened
 *                   now: AddAuction to the group's drivers -> {auctionId, drivers:[...]}
 * POST /auctions/award     {auctionId, driverId?}  the order goes to driverId or the best bidder:
 *                   TransferOrderWithoutOffering and SetDriverState to him, RemoveAuction to all
 * POST /auctions/withdraw  {auctionId}  ends it without a winner: RemoveAuction to all
 * GET  /subscriptions?driverId=N  the driver's order subscriptions
 * POST /subscriptions  a subscription (DispatchState.Subscription fields; id 0 = new) -> {id, sent};
 *                   pushes the driver's list (UpdateSubscriptions)
 * POST /rating      {driverId, mark?, markCount?, orderTakingColor?, executionColor?}  changes the
 *                   driver's rating and pushes it (SendDriverRaiting)
 * ---- chat, calls, SMS to customers
 * GET  /chat         messages sent to drivers with the status their app reported, and the
 *                    drivers' own messages: {toDrivers:[{..., status}], fromDrivers:[...]}
 * GET  /calls        the drivers' calls to customers and the orders they said a call concerns:
 *                    {calls:[...], calledOrders:[...]}
 * GET  /customer-sms SMS to customers, asked of a driver's phone or sent by the server
 * POST /message      with fromId -2 (type Announcement) or -3 (MajorAnnouncement): an announcement
 * POST /customer-message-offer {driverId, orderId}  offers the driver to have the server message
 *                    the order's customer (OfferSendMessageToCustomer)
 * POST /sms-request  {driverId, orderId, text, type?}  asks the driver to send the order's
 *                    customer an SMS from the phone (TrySendMessageByPhone) -> {smsId}
 * ---- the dispatcher works the driver's orders
 * GET  /order-statuses            statuses the orders went through, [{time, orderId, driverId, status}]
 * POST /assign      {orderId, driverId, status?=InWay, message?, notify?=true}  gives the order to
 *                   the driver as their active one with that ClientStatus (TransferOrderWithoutOffering;
 *                   notify opens the app's assignment dialog)
 * POST /driver-state  {driverId, orderId?, status}  sets the driver's active order and status (SetDriverState)
 * POST /change-order  {orderId, message?, refresh?=true, cost?, comment?, to?}  changes the order and
 *                   tells its driver (ChangeOrder; refresh makes the app load its orders again)
 * POST /confirm-in-way  {orderId, message?}  asks the order's driver to confirm they set out (ConfirmOrderInWay)
 * POST /not-yours   {orderId, message?}  takes the order from its driver (SendOrderIsNotYoursMessage)
 * POST /card-payment  {orderId, paid}  the customer's card payment asked for by the driver was paid or
 *                   refused (SendOrderCardPaymentResult); the stand-in never decides it itself
 * GET  /bills                    the top-up bills, [{id, driverId, serviceId, status, sum, ...}]
 * POST /bills/pay   {billId}     the payment system paid the open bill: the driver's balance grows
 *                                by its sum and is pushed (SendBalanceUpdate) -> {status, balance, sent}
 * POST /bills/reject {billId}    the payment system refused the open bill -> {status}
 * POST /balance     {driverId, sum?, typeName?, comment?, lockedBalance?}  a change of the balance (a
 *                   fee, a bonus; recorded as a payment) or of its locked part, pushed
 *                   (SendBalanceUpdate) -> {balance, sent}
 * POST /qiwi-result {driverId, text}  IssueQiwiBillResult: the text in a message box
 * POST /old-command {driverId, command, arguments?:[...]}  SendOldCommand, e.g. command
 *                   IssueQiwiBill with ["true"], ["phone"] or ["false"]
 * POST /cards       {driverId, number, type?}  the bank bound the card the driver asked to add
 *                   (AddCardForWithdrawal); type a PaymentCardType name, Withdrawal by default -> the card
 * GET  /routes      the routes the stand-in's router answered, [{time, points, distances, durations}]
 * POST /osrm-uri    {driverId, uri}  the router's address for the driver's group, pushed to
 *                   the driver (SendOsrmServiceUri)
 * ---- background work
 * GET  /track-reports?driverId=N  the app's track-file steps, [{time, driverId, step (write|send), success}]
 * GET  /providers?driverId=N      the last state per location provider, {gps: ENABLED|DISABLED, ...}
 * GET  /errors                    the app's error journal, [{time, driverId, methodName, error}]
 * GET  /system-events[?name=N]    system events, [{time, driverId, name, fields}]
 * ---- photo control, server notices
 * POST /photo-control         {driverId, photoControlId}  asks the driver to pass the group's photo
 *                             control (NeedPhotoControl)
 * POST /photo-control/cancel  {driverId, photoControlId}  withdraws it (CancelPhotoControl)
 * GET  /photo-uploads         photos the app sent, [{time, driverId, carId, type, size}]
 * POST /switch-server         {driverId, address, port}  moves the driver to another server
 *                             (ChangeConnectToAnotherServer)
 * POST /auth-key              {driverId}  sends the driver's licence key (SendAuthKey) to the app
 *                             that asked a login code for the driver's phone and has no session yet
 * POST /message with type LinkTopMost (text: a URL) or MessageTopMost: link and top-most message
 * </pre>
 * Pushes answer {sent:true} once the app has replied, or 409 when the driver has no session.
 */
public class ControlServer {
    private static final long REPLY_WAIT_MS = 10000;

    private final DispatchServer server;
    private final DispatchState state;
    private final Gson gson = new Gson();
    private HttpServer http;

    public ControlServer(DispatchServer server) {
        this.server = server;
        this.state = server.getState();
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        DispatchServer.log("control on http://127.0.0.1:%d/", http.getAddress().getPort());
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null)
            http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equalsIgnoreCase("POST");
            JsonObject body = post ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class) : null;
            if (body == null)
                body = new JsonObject();
            Object answer;
            switch ((post ? "POST " : "GET ") + path) {
                case "GET /sms-codes":
                    answer = state.getSmsCodes();
                    break;
                case "GET /received":
                    answer = state.getReceived(query(exchange, "command"));
                    break;
                case "GET /statuses":
                    answer = state.getStatusChanges();
                    break;
                case "GET /gps":
                    answer = state.getGpsPoints();
                    break;
                case "GET /sessions":
                    answer = state.getSessions();
                    break;
                case "GET /messages":
                    answer = state.getMessages();
                    break;
                case "GET /orders":
                    answer = state.getOrders();
                    break;
                case "POST /orders":
                    answer = state.addOrder(gson.fromJson(body, DispatchState.Order.class));
                    break;
                case "POST /offer":
                    answer = offer(body);
                    break;
                case "POST /message":
                    answer = message(body);
                    break;
                case "POST /notice": {
                    int driverId = body.get("driverId").getAsInt();
                    answer = pushed(server.push(driverId, "InformDriver",
                            new RemoteParameter("messageText", body.get("text").getAsString())));
                    break;
                }
                case "POST /disconnect":
                    answer = map("disconnected", server.disconnect(body.get("driverId").getAsInt()));
                    break;
                // ---- exchange orders and auctions
                case "GET /bourse":
                    answer = bourseRecords();
                    break;
                case "POST /bourse":
                    answer = publish(body);
                    break;
                case "POST /bourse/withdraw":
                    answer = withdraw(body);
                    break;
                case "POST /order-offers/award":
                    answer = awardOrder(body);
                    break;
                case "GET /auctions":
                    answer = state.getAuctions();
                    break;
                case "POST /auctions":
                    answer = openAuction(body);
                    break;
                case "POST /auctions/withdraw":
                case "POST /auctions/award":
                    answer = endAuction(body, path.endsWith("award"));
                    break;
                // ---- chat, calls, SMS to customers
                case "GET /chat":
                    answer = chat();
                    break;
                case "GET /calls": {
                    Map<String, Object> calls = map("calls", state.getCalls());
                    calls.put("calledOrders", state.getCalledOrders());
                    answer = calls;
                    break;
                }
                case "GET /customer-sms":
                    answer = state.getCustomerSmsList();
                    break;
                case "POST /customer-message-offer": {
                    int driverId = body.get("driverId").getAsInt();
                    DispatchState.Order order = driversOrder(driverId, body.get("orderId").getAsInt());
                    state.offerCustomerMessage(driverId, order.id);
                    answer = pushed(server.push(driverId, "OfferSendMessageToCustomer"));
                    break;
                }
                case "POST /sms-request":
                    answer = smsRequest(body);
                    break;
                // ---- photo control, server notices
                case "POST /photo-control":
                    answer = photoControl(body);
                    break;
                case "POST /photo-control/cancel":
                    answer = cancelPhotoControl(body);
                    break;
                case "GET /photo-uploads":
                    answer = state.getPhotoUploads();
                    break;
                case "POST /switch-server":
                    answer = pushed(server.push(body.get("driverId").getAsInt(), "ChangeConnectToAnotherServer",
                            new RemoteParameter("dnsName", body.get("address").getAsString()),
                            new RemoteParameter("port", body.get("port").getAsInt())));
                    break;
                case "POST /auth-key":
                    answer = authKey(body);
                    break;
                // ---- subscriptions, rating
                case "GET /subscriptions":
                    answer = state.getSubscriptions(Integer.parseInt(query(exchange, "driverId")));
                    break;
                case "POST /subscriptions":
                    answer = subscription(body);
                    break;
                case "POST /rating":
                    answer = rating(body);
                    break;
                // ---- the dispatcher works the driver's orders
                case "GET /order-statuses":
                    answer = state.getOrderStatusChanges();
                    break;
                case "POST /assign":
                    answer = assign(body);
                    break;
                case "POST /driver-state":
                    answer = driverState(body);
                    break;
                case "POST /change-order":
                    answer = changeOrder(body);
                    break;
                case "POST /confirm-in-way":
                    answer = confirmInWay(body);
                    break;
                case "POST /not-yours":
                    answer = notYours(body);
                    break;
                case "POST /card-payment":
                    answer = cardPayment(body);
                    break;
                // ---- bills, balance, QIWI pushes, cards
                case "GET /bills":
                    answer = state.getBills();
                    break;
                case "POST /bills/pay":
                case "POST /bills/reject":
                    answer = closeBill(body.get("billId").getAsString(), path.endsWith("pay") ? "paid" : "rejected");
                    break;
                case "POST /balance":
                    answer = balance(body);
                    break;
                case "POST /qiwi-result":
                    answer = pushed(server.push(body.get("driverId").getAsInt(), "IssueQiwiBillResult",
                            new RemoteParameter("result", body.get("text").getAsString())));
                    break;
                case "POST /old-command": {
                    List<String> arguments = new ArrayList<>();
                    if (body.has("arguments"))
                        body.getAsJsonArray("arguments").forEach(argument -> arguments.add(argument.getAsString()));
                    answer = pushed(server.pushOldCommand(body.get("driverId").getAsInt(), body.get("command").getAsString(),
                            arguments.toArray(new String[0])));
                    break;
                }
                case "POST /cards":
                    answer = state.bindCard(body.get("driverId").getAsInt(), body.get("number").getAsString(),
                            body.has("type") ? body.get("type").getAsString() : "Withdrawal");
                    if (answer == null)
                        throw new IllegalArgumentException("The driver asked to add no card");
                    break;
                // ---- road routes
                case "GET /routes":
                    answer = state.getRoutes();
                    break;
                case "POST /osrm-uri":
                    answer = osrmUri(body);
                    break;
                // ---- background work
                case "GET /track-reports":
                    answer = state.getTrackReports(Integer.parseInt(query(exchange, "driverId")), null);
                    break;
                case "GET /providers":
                    answer = state.getProviderStates(Integer.parseInt(query(exchange, "driverId")));
                    break;
                case "GET /errors":
                    answer = state.getErrors();
                    break;
                case "GET /system-events":
                    answer = state.getSystemEvents(query(exchange, "name"));
                    break;
                default:
                    reply(exchange, 404, map("error", "no such endpoint"));
                    return;
            }
            reply(exchange, answer == null ? 409 : 200, answer == null ? map("error", "driver has no session") : answer);
        } catch (Exception ex) {
            reply(exchange, 400, map("error", ex.toString()));
        }
    }

    private Object offer(JsonObject body) throws Exception {
        DispatchState.Order order = state.getOrder(body.get("orderId").getAsInt());
        if (order == null)
            throw new IllegalArgumentException("No order " + body.get("orderId"));
        List<Integer> targets = new ArrayList<>();
        if (body.has("driverId")) {
            targets.add(body.get("driverId").getAsInt());
        } else {
            for (DispatchState.Session session : state.getSessions())
                if (state.getDriver(session.driverId).groupId == order.groupId)
                    targets.add(session.driverId);
        }
        List<Integer> sent = new ArrayList<>();
        for (int driverId : targets) {
            // ---- not to a driver whose filter excludes the order
            if (!state.passesDriverFilter(driverId, order))
                continue;
            if (pushed(server.push(driverId, "SendOfferOrder",
                    new RemoteParameter("offerOrder", Payloads.offerOrder(state, order)))) != null)
                sent.add(driverId);
        }
        return map("drivers", sent);
    }

    // ---- subscriptions, rating

    /** Keeps the subscription (the state's rules) and pushes the driver's list to the app. */
    private Object subscription(JsonObject body) throws Exception {
        DispatchState.Subscription subscription = state.saveSubscription(gson.fromJson(body, DispatchState.Subscription.class));
        Map<String, Object> answer = map("id", subscription.id);
        answer.put("sent", pushed(server.push(subscription.driverId, "UpdateSubscriptions",
                new RemoteParameter("allDriverSubscriptions", Payloads.subscriptions(state, subscription.driverId)))) != null);
        return answer;
    }

    /** Changes the fields given of the driver's rating and pushes it to the app. */
    private Object rating(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        DispatchState.Rating rating = state.getRating(driverId);
        synchronized (state) {
            if (body.has("mark"))
                rating.mark = body.get("mark").getAsDouble();
            if (body.has("markCount"))
                rating.markCount = body.get("markCount").getAsInt();
            if (body.has("orderTakingColor"))
                rating.orderTakingColor = body.get("orderTakingColor").getAsString();
            if (body.has("executionColor"))
                rating.executionColor = body.get("executionColor").getAsString();
        }
        return pushed(server.push(driverId, "SendDriverRaiting", new RemoteParameter("raiting", Payloads.rating(rating))));
    }

    private Object message(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        String from = body.has("from") ? body.get("from").getAsString() : "Dispatcher";
        int fromId = body.has("fromId") ? body.get("fromId").getAsInt() : 0;
        String type = body.has("type") ? body.get("type").getAsString() : "Chat";
        String text = body.get("text").getAsString();
        if (state.getSession(driverId) == null)
            return null;
        DispatchState.Message message = state.addMessage(driverId, from, fromId, type, text);
        Object sent = pushed(server.push(driverId, "SendMessage",
                new RemoteParameter("messageId", message.id),
                new RemoteParameter("from", from),
                new RemoteParameter("fromId", fromId),
                new RemoteParameter("messageType", type),
                new RemoteParameter("messageText", text),
                new RemoteParameter("voiceFile", null)));
        return sent == null ? null : map("messageId", message.id);
    }

    // ---- chat, calls, SMS to customers

    private Object chat() {
        List<Map<String, Object>> toDrivers = new ArrayList<>();
        for (DispatchState.Message message : state.getMessages()) {
            Map<String, Object> item = map("id", message.id);
            item.put("driverId", message.driverId);
            item.put("from", message.from);
            item.put("fromId", message.fromId);
            item.put("type", message.type);
            item.put("text", message.text);
            item.put("time", message.time);
            item.put("status", state.getMessageStatus(message.id));
            toDrivers.add(item);
        }
        Map<String, Object> result = map("toDrivers", toDrivers);
        result.put("fromDrivers", state.getDriverMessages());
        return result;
    }

    private DispatchState.Order driversOrder(int driverId, int orderId) {
        DispatchState.Order order = state.getOrder(orderId);
        if (order == null || order.driverId != driverId || order.customers == null || order.customers.length == 0)
            throw new IllegalArgumentException("Order " + orderId + " of driver " + driverId + " with a customer not found");
        return order;
    }

    private Object smsRequest(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        DispatchState.Order order = driversOrder(driverId, body.get("orderId").getAsInt());
        String type = body.has("type") ? body.get("type").getAsString() : "DriverAcceptedOrder";
        if (state.getSession(driverId) == null)
            return null;
        DispatchState.CustomerSms sms = state.addCustomerSms(driverId, order, body.get("text").getAsString(), type, false);
        Object sent = pushed(server.push(driverId, "TrySendMessageByPhone",
                new RemoteParameter("messageId", sms.id),
                new RemoteParameter("messageText", sms.text),
                new RemoteParameter("phoneTo", sms.phone),
                new RemoteParameter("messageType", type)));
        return sent == null ? null : map("smsId", sms.id);
    }

    // ---- bills and balance

    /** The port start listens on. */
    public int getPort() {
        return http.getAddress().getPort();
    }

    private static final Map<String, String> ORDER_STATUS_OF = new LinkedHashMap<>();

    static {
        ORDER_STATUS_OF.put("InWay", "InWay");
        ORDER_STATUS_OF.put("NearCustomer", "NearCustomer");
        ORDER_STATUS_OF.put("DriverWaitCustomer", "DriverWaitCustomer");
        ORDER_STATUS_OF.put("Work", "Execute");
    }

    private Object assign(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body, false);
        int driverId = body.get("driverId").getAsInt();
        String status = text(body, "status", "InWay");
        if (!ORDER_STATUS_OF.containsKey(status))
            throw new IllegalArgumentException("An order is worked in " + ORDER_STATUS_OF.keySet() + ", not " + status);
        if (state.getSession(driverId) == null)
            return null;
        state.assignOrder(order, driverId, ORDER_STATUS_OF.get(status), status);
        return pushed(server.transferOrder(order, text(body, "message", null),
                !body.has("notify") || body.get("notify").getAsBoolean()));
    }

    private Object driverState(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        sedi.android.consts.ClientStatus status = sedi.android.consts.ClientStatus.valueOf(body.get("status").getAsString());
        DispatchState.Driver driver = state.getDriver(driverId);
        if (state.getSession(driverId) == null)
            return null;
        int orderId = body.has("orderId") ? body.get("orderId").getAsInt() : 0;
        if (orderId > 0 && state.getDriverOrder(driverId, orderId) == null)
            throw new IllegalArgumentException("Order " + orderId + " is not the driver's");
        driver.activeOrderId = orderId;
        state.setDriverStatus(driverId, status.name());
        return pushed(server.pushDriverState(driverId));
    }

    private Object changeOrder(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body, true);
        if (body.has("cost"))
            order.cost = body.get("cost").getAsDouble();
        if (body.has("comment"))
            order.comment = body.get("comment").getAsString();
        if (body.has("to"))
            order.to = body.get("to").getAsString();
        return pushed(server.push(order.driverId, "ChangeOrder",
                new RemoteParameter("message", text(body, "message", "")),
                new RemoteParameter("needRefreshOrder", !body.has("refresh") || body.get("refresh").getAsBoolean())));
    }

    private Object confirmInWay(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body, true);
        state.setOrderStatus(order, "WaitConfirmInWayFromDriver");
        return pushed(server.push(order.driverId, "ConfirmOrderInWay",
                new RemoteParameter("orderId", order.id),
                new RemoteParameter("message", text(body, "message", "Confirm that you set out for order " + order.id))));
    }

    private Object notYours(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body, true);
        int driverId = order.driverId;
        state.unassignOrder(order);
        return pushed(server.push(driverId, "SendOrderIsNotYoursMessage",
                new RemoteParameter("orderId", order.id),
                new RemoteParameter("typeOrder", order.type),
                new RemoteParameter("orderMessage", text(body, "message", order.from + " -> " + order.to))));
    }

    private Object cardPayment(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body, true);
        if (!"Requested".equals(order.cardPayment))
            throw new IllegalArgumentException("No card payment asked for on order " + order.id);
        boolean paid = body.get("paid").getAsBoolean();
        order.cardPayment = paid ? "Paid" : "Refused";
        return pushed(server.push(order.driverId, "SendOrderCardPaymentResult", new RemoteParameter("canComplete", paid)));
    }

    /** The body's orderId: an order not finished, with a driver unless it is being assigned. */
    private DispatchState.Order openOrder(JsonObject body, boolean withDriver) {
        int orderId = body.get("orderId").getAsInt();
        DispatchState.Order order = state.getOrder(orderId);
        if (order == null)
            throw new IllegalArgumentException("No order " + orderId);
        if (state.getDriverOrder(order.driverId, orderId) == null)
            throw new IllegalArgumentException("Order " + orderId + " is finished");
        if (withDriver && order.driverId == 0)
            throw new IllegalArgumentException("Order " + orderId + " has no driver");
        return order;
    }

    private static String text(JsonObject body, String name, String otherwise) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : otherwise;
    }

    private Object closeBill(String billId, String status) throws Exception {
        DispatchState.Bill bill = state.getBill(billId);
        if (bill == null)
            throw new IllegalArgumentException("No bill " + billId);
        if (!state.closeBill(bill, status))
            throw new IllegalArgumentException("Bill " + billId + " is not open");
        Map<String, Object> result = map("status", bill.status);
        if (status.equals("paid"))
            balanceSent(result, bill.driverId);
        return result;
    }

    private Object balance(JsonObject body) throws Exception {
        DispatchState.Driver driver = state.getDriver(body.get("driverId").getAsInt());
        if (driver == null)
            throw new IllegalArgumentException("No driver " + body.get("driverId"));
        synchronized (state) {
            if (body.has("sum"))
                state.addPayment(driver, "dispatcher", body.has("typeName") ? body.get("typeName").getAsString() : "Dispatcher",
                        body.get("sum").getAsDouble(), body.has("comment") ? body.get("comment").getAsString() : null);
            if (body.has("lockedBalance"))
                driver.lockedBalance = body.get("lockedBalance").getAsDouble();
        }
        return balanceSent(new LinkedHashMap<>(), driver.id);
    }

    /** Pushes the driver's balance and adds it and whether the app got it to result. */
    private Map<String, Object> balanceSent(Map<String, Object> result, int driverId) throws Exception {
        result.put("balance", state.getDriver(driverId).balance);
        result.put("sent", pushed(server.pushBalance(driverId)) != null);
        return result;
    }

    /** Waits for the app's reply to a push; null when the push could not be sent. */
    private Object pushed(CompletableFuture<RemoteCommand> reply) throws Exception {
        if (reply == null)
            return null;
        RemoteCommand answer = reply.get(REPLY_WAIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        Map<String, Object> result = map("sent", true);
        if (answer.Exception != null && !answer.Exception.isEmpty())
            result.put("exception", answer.Exception);
        return result;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2)
                return java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        return result;
    }

    private void reply(HttpExchange exchange, int code, Object answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- exchange orders and auctions

    private Object bourseRecords() {
        Map<String, Object> result = map("refusals", state.getRefusals());
        result.put("hiddenOrders", state.getHiddenOrders());
        result.put("orderOffers", state.getOrderOffers());
        result.put("displayFilters", state.getDisplayFilters());
        return result;
    }

    private Object publish(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body.get("orderId").getAsInt());
        state.setOnExchange(order, true);
        List<Integer> sent = new ArrayList<>();
        for (int driverId : ExchangePushes.groupDrivers(state, order.groupId)) {
            Object reply = order.externalSystem != null
                    ? pushed(server.push(driverId, "SendOfferExternalOrders", new RemoteParameter("offerExternalOrders",
                            new OfferExternalOrder[]{Payloads.externalOffer(state, order)})))
                    : pushed(ExchangePushes.showOrderIds(server, state, driverId));
            if (reply != null)
                sent.add(driverId);
        }
        return map("drivers", sent);
    }

    private Object withdraw(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body.get("orderId").getAsInt());
        state.setOnExchange(order, false);
        return map("drivers", ExchangePushes.gone(server, state, order, 0));
    }

    private Object awardOrder(JsonObject body) throws Exception {
        DispatchState.Order order = openOrder(body.get("orderId").getAsInt());
        DispatchState.Driver winner = state.getDriver(body.get("driverId").getAsInt());
        if (winner == null)
            throw new IllegalArgumentException("No driver " + body.get("driverId"));
        state.takeOrder(order, winner, 0);
        List<Integer> told = new ArrayList<>();
        told.add(winner.id);
        for (DispatchState.DriverOrder offer : state.getOrderOffers()) {
            if (offer.orderId == order.id && !told.contains(offer.driverId)
                    && pushed(server.push(offer.driverId, "DeleteGreenOrder", new RemoteParameter("orderId", order.id))) != null)
                told.add(offer.driverId);
        }
        for (int driverId : ExchangePushes.gone(server, state, order, winner.id))
            if (!told.contains(driverId))
                told.add(driverId);
        Map<String, Object> result = map("sent", pushed(ExchangePushes.assigned(server, order, winner)) != null);
        result.put("drivers", told);
        return result;
    }

    private Object openAuction(JsonObject body) throws Exception {
        DispatchState.Auction auction = gson.fromJson(body, DispatchState.Auction.class);
        openOrder(auction.orderId);
        state.openAuction(auction);
        Map<String, Object> result = map("auctionId", auction.id);
        result.put("drivers", ExchangePushes.auction(server, state, auction));
        return result;
    }

    private Object endAuction(JsonObject body, boolean award) throws Exception {
        DispatchState.Auction auction = state.getAuction(body.get("auctionId").getAsInt());
        if (auction == null || auction.closed)
            throw new IllegalArgumentException("No running auction " + body.get("auctionId"));
        DispatchState.Order order = openOrder(auction.orderId);
        DispatchState.Driver winner = null;
        if (award) {
            DispatchState.Bid best = auction.best();
            int winnerId = body.has("driverId") ? body.get("driverId").getAsInt() : best != null ? best.driverId : 0;
            winner = state.getDriver(winnerId);
            if (winner == null)
                throw new IllegalArgumentException("Auction " + auction.id + " has no winner");
            state.takeOrder(order, winner, 0);
        }
        state.closeAuction(auction, winner != null ? winner.id : 0);
        List<Integer> sent = new ArrayList<>();
        for (int driverId : ExchangePushes.groupDrivers(state, order.groupId))
            if (pushed(server.push(driverId, "RemoveAuction", new RemoteParameter("auctionId", auction.id))) != null)
                sent.add(driverId);
        Map<String, Object> result = map("drivers", sent);
        if (winner != null)
            result.put("sent", pushed(ExchangePushes.assigned(server, order, winner)) != null);
        return result;
    }

    /** The order, which must still be New and nobody's. */
    private DispatchState.Order openOrder(int orderId) {
        DispatchState.Order order = state.getOrder(orderId);
        if (!DispatchState.isOpen(order))
            throw new IllegalArgumentException("No open order " + orderId);
        return order;
    }

    // ---- road routes

    /** The group's router moves to uri; the driver hears it at once. */
    private Object osrmUri(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        String uri = body.get("uri").getAsString();
        DispatchState.Driver driver = state.getDriver(driverId);
        if (driver == null)
            throw new IllegalArgumentException("No driver " + driverId);
        state.setOsrmUri(driver.groupId, uri);
        return pushed(server.push(driverId, "SendOsrmServiceUri", new RemoteParameter("osrmServiceUri", uri)));
    }

    // ---- photo control, server notices

    private Object photoControl(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        if (state.getSession(driverId) == null)
            return null;
        DispatchState.PhotoControl control = state.openPhotoControl(driverId, body.get("photoControlId").getAsInt());
        return pushed(server.push(driverId, "NeedPhotoControl", new RemoteParameter("message", control.message),
                new RemoteParameter("photoControlInfo", Payloads.photoControlInfo(control))));
    }

    private Object cancelPhotoControl(JsonObject body) throws Exception {
        int driverId = body.get("driverId").getAsInt();
        int id = body.get("photoControlId").getAsInt();
        if (!state.closePhotoControl(driverId, id))
            throw new IllegalArgumentException("Photo control " + id + " was not asked of driver " + driverId);
        return pushed(server.push(driverId, "CancelPhotoControl", new RemoteParameter("photoControlId", id)));
    }

    private Object authKey(JsonObject body) throws Exception {
        DispatchState.Driver driver = state.getDriver(body.get("driverId").getAsInt());
        if (driver == null)
            throw new IllegalArgumentException("No driver " + body.get("driverId"));
        List<Object> sent = new ArrayList<>();
        for (CompletableFuture<RemoteCommand> reply : server.pushToCodeRequester(driver.phone, "SendAuthKey",
                new RemoteParameter("authKey", driver.licenceKey)))
            sent.add(pushed(reply));
        return sent.isEmpty() ? null : map("apps", sent.size());
    }
}
