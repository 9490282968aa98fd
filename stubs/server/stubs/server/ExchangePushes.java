// Stand-in for the operator's dispatch server: what it pushes to the apps when its exchange of
// orders and its auctions change.
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;

/**
 * The pushes the command handlers and the control side share. Each returns null (or leaves a
 * driver out) when the driver has no session.
 */
final class ExchangePushes {
    private ExchangePushes() {
    }

    /**
     * The order has become the driver's: TransferOrderWithoutOffering with the order, then
     * SetDriverState with his active order and status.
     */
    static CompletableFuture<RemoteCommand> assigned(DispatchServer server, DispatchState.Order order,
                                                     DispatchState.Driver driver) throws IOException {
        if (server.transferOrder(order, "Order " + order.id + " is yours", false) == null)
            return null;
        return server.pushDriverState(driver.id);
    }

    /**
     * The order has left the exchange: RemoveBourseOrder (DeleteExternalOrders for an outside
     * system's order) to the drivers of its group but one. Returns whom it reached.
     */
    static List<Integer> gone(DispatchServer server, DispatchState state, DispatchState.Order order, int exceptDriverId)
            throws Exception {
        List<Integer> reached = new ArrayList<>();
        for (int driverId : groupDrivers(state, order.groupId)) {
            if (driverId == exceptDriverId)
                continue;
            CompletableFuture<RemoteCommand> sent = order.externalSystem != null
                    ? server.push(driverId, "DeleteExternalOrders", new RemoteParameter("deletedIds", new int[]{order.id}))
                    : server.push(driverId, "RemoveBourseOrder", new RemoteParameter("orderId", order.id));
            if (sent != null)
                reached.add(driverId);
        }
        return reached;
    }

    /** AddAuction: the auction, with its best bid so far, to the drivers of its order's group. Returns whom it reached. */
    static List<Integer> auction(DispatchServer server, DispatchState state, DispatchState.Auction auction) throws IOException {
        List<Integer> reached = new ArrayList<>();
        for (int driverId : groupDrivers(state, state.getOrder(auction.orderId).groupId))
            if (server.push(driverId, "AddAuction", new RemoteParameter("auction", Payloads.auction(state, auction, driverId))) != null)
                reached.add(driverId);
        return reached;
    }

    /** SendShowOrderIds: all the driver's exchange lists now, its own orders and outside ones. */
    static CompletableFuture<RemoteCommand> showOrderIds(DispatchServer server, DispatchState state, int driverId)
            throws IOException {
        return server.push(driverId, "SendShowOrderIds",
                new RemoteParameter("orderIds", ids(state.getExchange(driverId, false))),
                new RemoteParameter("externalOrderIds", ids(state.getExchange(driverId, true))));
    }

    /** The drivers of the group who have a session. */
    static List<Integer> groupDrivers(DispatchState state, int groupId) {
        List<Integer> result = new ArrayList<>();
        for (DispatchState.Session session : state.getSessions())
            if (state.getDriver(session.driverId).groupId == groupId)
                result.add(session.driverId);
        return result;
    }

    private static int[] ids(List<DispatchState.Order> orders) {
        int[] ids = new int[orders.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = orders.get(i).id;
        return ids;
    }
}
