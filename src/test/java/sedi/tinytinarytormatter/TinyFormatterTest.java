/*
 * Passes the app's own classes through TinyFormatter.Serialize and reads them back with
 * Deserialize, using the same accessors the callers use. The first test sends a command whose
 * parameters cover boxed numbers, an enum, arrays with a null element, primitive and byte arrays,
 * a DateTime, null and a nested order. It checks the exact box types and reads values back with
 * GetParameter. The second checks that reply results stay unbound until GetResult asks for a type.
 * The third round-trips two saved objects and searches their serialized text for field names that
 * must not be written. order() builds the shared sample order, and roundTrip serializes one
 * RemoteCommand and reads it back.
 */
package sedi.tinytinarytormatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sedi.android.bourse.BourseOrderInfo;
import sedi.android.bourse.BourseOrderType;
import sedi.android.consts.ClientStatus;
import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteCommands;
import sedi.android.net.remote_command.RemoteParameter;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileCustomerData;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.save_data_helpers.MyOrderSaveHelper;

/**
 * Round trips of the app's own classes through the serializer, read back the way the callers
 * read them (RemoteCommand.GetParameter / GetResult, the save helpers' Deserialize).
 */
@RunWith(RobolectricTestRunner.class)
public class TinyFormatterTest {

    /**
     * The sample order fills an id, a time, an enum, a double, a route array and a nested customer
     * array, and leaves Status unset so that a null field also makes the round trip.
     */
    private static MobileOrderInfo order() {
        MobileOrderInfo order = new MobileOrderInfo();
        order.OrderId = 5002;
        order.StartTime = new DateTime(1700000000000L);
        order.Type = OrderType.Preliminary;
        order.OrderCost = 420.5;
        order.Route = new LatLong[]{new LatLong(55.7576, 37.6131), new LatLong(55.7494, 37.5915)};
        MobileCustomerData customer = new MobileCustomerData();
        customer.CustomerName = "Pavel";
        order.CustomerNamesAndPhones = new MobileCustomerData[]{customer};
        return order;
    }

    private static RemoteCommand roundTrip(RemoteCommand command) {
        // Deserialize is given the target class and returns Object, so the result is cast.
        return (RemoteCommand) TinyFormatter.Deserialize(TinyFormatter.Serialize(command), RemoteCommand.class);
    }

    @Test
    public void requestParametersComeBackAsTheTypesSent() throws Exception {
        RemoteCommand sent = new RemoteCommand(RemoteCommands.CheckSession2, new RemoteParameter[]{
                new RemoteParameter("driverId", 101),
                new RemoteParameter("millisecond", 1700000000123L),
                new RemoteParameter("cost", 420.5),
                new RemoteParameter("bonusToBalance", true),
                new RemoteParameter("driverLastStatus", ClientStatus.Busy),
                new RemoteParameter("offerOrderIds", new Integer[]{5002, null}),
                new RemoteParameter("ids", new int[]{3, 4}),
                new RemoteParameter("photo", new byte[]{1, 2, 3}),
                new RemoteParameter("callStartTime", new DateTime(1700000000000L)),
                new RemoteParameter("deviceInfo", null),
                new RemoteParameter("order", order())}, "id-1", "ru");

        RemoteCommand received = roundTrip(sent);

        assertEquals("CheckSession2", received.Command);
        assertEquals("id-1", received.CommandId);
        // Eleven parameters were sent, and the count comes back unchanged.
        assertEquals(11, received.CountParameters);
        // Object-typed values keep their exact box, as ServerService's reflective invoke needs.
        assertSame(Integer.class, received.Parameters[0].Value.getClass());
        assertSame(Long.class, received.Parameters[1].Value.getClass());
        assertSame(Double.class, received.Parameters[2].Value.getClass());
        assertSame(Boolean.class, received.Parameters[3].Value.getClass());
        // The lookup uses "MILLISECOND" for a parameter sent as "millisecond", so GetParameter
        // must match names regardless of case.
        assertEquals(1700000000123L, received.GetParameter("MILLISECOND", long.class));
        assertEquals(ClientStatus.Busy, received.GetParameter("driverLastStatus", ClientStatus.class));
        // The null element inside the Integer array comes back as null, not as 0.
        assertArrayEquals(new Integer[]{5002, null}, (Integer[]) received.GetParameter("offerOrderIds", Integer[].class));
        assertArrayEquals(new int[]{3, 4}, (int[]) received.GetParameter("ids", int[].class));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) received.GetParameter("photo", byte[].class));
        assertEquals(1700000000000L, ((DateTime) received.GetParameter("callStartTime", DateTime.class)).getMillis());
        // A parameter sent with a null value reads back as null.
        assertNull(received.GetParameter("deviceInfo", Object.class));

        MobileOrderInfo order = (MobileOrderInfo) received.GetParameter("order", MobileOrderInfo.class);
        assertEquals(5002, order.OrderId);
        assertEquals(OrderType.Preliminary, order.Type);
        assertEquals(1700000000000L, order.StartTime.getMillis());
        assertEquals(37.5915, order.Route[1].Longitude, 0);
        assertEquals("Pavel", order.CustomerNamesAndPhones[0].CustomerName);
        // Status was never set in order(), so it is still null after the round trip.
        assertNull(order.Status);
    }

    @Test
    public void replyResultIsBoundToTheCallersType() {
        // This constructor builds a reply, so IsResult is set on the decoded copy.
        RemoteCommand orders = roundTrip(new RemoteCommand("id-2", new MobileOrderInfo[]{order()}, "", "ru"));
        RemoteCommand ping = roundTrip(new RemoteCommand("id-3", 1700000000123L, "", "ru"));

        assertTrue(orders.IsResult);
        // The result stays a BinaryArray after decoding; only GetResult with the caller's type
        // turns it into MobileOrderInfo[].
        assertSame(BinaryArray.class, orders.Result.getClass());
        MobileOrderInfo[] result = (MobileOrderInfo[]) orders.GetResult(MobileOrderInfo[].class);
        assertEquals(420.5, result[0].OrderCost, 0);
        // GetResult returns Object, so the value is cast to Long and unboxed for the comparison.
        assertEquals(1700000000123L, (long) (Long) ping.GetResult(Long.class));
    }

    @Test
    public void saveHelpersKeepPrivateFieldsAndSkipStaticAndIgnoredOnes() {
        MyOrderSaveHelper saved = new MyOrderSaveHelper();
        saved.Orders = new MobileOrderInfo[]{order()};
        saved.CurrentOrderId = 5002;
        saved.Status = ClientStatus.InWay;
        BourseOrderInfo bourseOrder = new BourseOrderInfo(5003, "text", "Kutuzovsky ave. 30", "17.12.2026 10:00",
                BourseOrderType.BourseOrder, OrderType.Rush);
        bourseOrder.setOrderTime(new DateTime(1700000000000L));

        byte[] helperBytes = TinyFormatter.Serialize(saved);
        byte[] bourseBytes = TinyFormatter.Serialize(bourseOrder);
        MyOrderSaveHelper loaded = (MyOrderSaveHelper) TinyFormatter.Deserialize(helperBytes, MyOrderSaveHelper.class);
        BourseOrderInfo loadedOrder = (BourseOrderInfo) TinyFormatter.Deserialize(bourseBytes, BourseOrderInfo.class);

        assertEquals(5002, loaded.CurrentOrderId);
        assertEquals(ClientStatus.InWay, loaded.Status);
        assertEquals(5002, loaded.Orders[0].OrderId);
        // The serialized text has no "FileName", so that field of the helper is not written.
        assertFalse(new String(helperBytes, StandardCharsets.UTF_8).contains("FileName"));
        assertEquals(5003, loadedOrder.getOrderId());
        // The order time goes in through setOrderTime and comes back through GetOrderTime with the
        // same millisecond value.
        assertEquals(1700000000000L, loadedOrder.GetOrderTime().getMillis());
        String bourseText = new String(bourseBytes, StandardCharsets.UTF_8);
        // Neither the timer handler nor the RunTimer member appears in the bytes, so they are left
        // out of the serialized form.
        assertFalse(bourseText.contains("m_auctionTimerHandler"));
        assertFalse(bourseText.contains("RunTimer"));
    }
}
