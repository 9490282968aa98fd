package sedi.android.fabrics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.messaging.Contact;
import sedi.android.messaging.ContactManager;
import sedi.android.navigation.MapManager;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.android.ui.MainViewManager;
import sedi.android.utils.MenuCommandItem;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.activities.charterContractActivity.CharterContractActivity;
import sedi.driverclient.activities.plate_screen_activity.PlateScreenMainActivity;

/**
 * There are two paths. updateMenuItems fills an Android Menu, where the group id marks the action
 * and the item id carries the order id. getItems builds command items instead.
 */
public class OrderLayoutContextMenuFabric {

    /**
     * Local broadcast action sent by SendMessageToCustomer after the customer contact page is
     * shown.
     */
    public static String CLOSE_ORDER_ACTION = "CLOSE_ORDER_ACTION";

    //---------------------------------------------------------------------------------------------

    public static void updateMenuItems(Context context, Menu menu, MobileOrderInfo orderInfo) {
        // T24 places route before plate and offers a customer call instead of the
        // message-to-customer item.
        switch (Application.BUILD_TYPE) {
            case T24:
                generateT24ContextMenu(context, menu, orderInfo);
                break;
            default:
                generateDefaultMenu(context, menu, orderInfo);
                break;
        }
    }

    private static void generateDefaultMenu(Context context, Menu menu, MobileOrderInfo orderInfo) {
        // All items use order 0, so the menu keeps them in the order they are added here.
        addRefuseOrderItem(context, menu, orderInfo);

        addPlateForMeetingItem(context, menu, orderInfo);

        addCharterContractOrderItem(context, menu, orderInfo);

        addRouteOnMapItem(context, menu, orderInfo);

        addSendMessageToCustomer(context, menu, orderInfo);
    }

    private static void generateT24ContextMenu(Context context, Menu menu, MobileOrderInfo orderInfo) {
        addRefuseOrderItem(context, menu, orderInfo);

        addRouteOnMapItem(context, menu, orderInfo);

        addPlateForMeetingItem(context, menu, orderInfo);

        addCharterContractOrderItem(context, menu, orderInfo);

        // заказчик
        addCustomerPhoneItem(context, menu, orderInfo);
    }

    //---------------------------------------------------------------------------------------------

    private static void addDriverDispPhoneItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        // Group 10 appears only when a dispatcher phone is present.
        if (orderInfo != null && !TextUtils.isEmpty(orderInfo.DispatcherPhone)) {
            menu.add(10, orderInfo.getOrderId(), 0, context.getString(R.string.CallToOperator).toUpperCase());
        }
    }

    private static void addOwnerDispPhoneItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        if (orderInfo != null && !TextUtils.isEmpty(orderInfo.DriverDispatcherPhone)) {
            // The driver-dispatcher call is offered only for orders from another group.
            if (!orderInfo.OrderFromYourGroup) {
                menu.add(20, orderInfo.getOrderId(), 0, context.getString(R.string.CallToDriverOperator).toUpperCase());
            }
        }
    }

    private static void addCustomerPhoneItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        // The customer call depends only on the group permission, not on a phone number being
        // present.
        if (orderInfo != null && orderInfo.GroupAllowShowCustomerPhone) {
            menu.add(5, orderInfo.getOrderId(), 0, context.getString(R.string.CallToCustomer).toUpperCase());
        }
    }

    private static void addRouteOnMapItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        // Without an order the item id is -1, so handlers reading the id must accept it.
        menu.add(17, orderInfo != null ? orderInfo.getOrderId() : -1, 0, context.getString(R.string.LayRouteOnMap).toUpperCase());
    }

    private static void addPlateForMeetingItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        menu.add(21, orderInfo != null ? orderInfo.getOrderId() : -1, 0, context.getString(R.string.CreatePlate).toUpperCase());
    }

    private static void addRefuseOrderItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        int orderId = orderInfo != null ? orderInfo.getOrderId() : -1;

        // This amounts to: the order is not the current one, or its status priority is below 5.
        // For example, the current order at priority 5 gets no refuse item.
        if (OrderManager.getInstance().getCurrentOrderId() != orderId ||
                (OrderManager.getInstance().getCurrentOrderId() == orderId &&
                        OrderManager.getInstance().getCurrentStatus().getPriory() < 5)) {
            menu.add(6, orderId, 0, context.getString(R.string.RefuseOrder).toUpperCase());
        }
    }

    private static void addCharterContractOrderItem(Context context, Menu menu, MobileOrderInfo orderInfo) {
        int orderId = orderInfo != null ? orderInfo.getOrderId() : -1;

        // Ids of -1 or 0 hide the charter contract item; only a positive id shows it.
        if (orderId > 0) {
            menu.add(24, orderId, 0, context.getString(R.string.charter_contract).toUpperCase());
        }
    }

    private static void addSendMessageToCustomer(Context context, Menu menu, MobileOrderInfo orderInfo) {
        int orderId = orderInfo != null ? orderInfo.getOrderId() : -1;

        // Shown only for the current order, and only when its id is positive.
        boolean allow = orderId > 0;
        allow = allow && OrderManager.getInstance().getCurrentOrderId() == orderId;

        if (allow) {
            menu.add(25, orderId, 0, context.getString(R.string.WriteToCustomer).toUpperCase());
        }
    }

    //---------------------------------------------------------------------------------------------
    // custom menu items
    //---------------------------------------------------------------------------------------------

    public static MenuCommandItem[] getItems(final Context context, final int orderId) {
        // Mirrors the default context menu, but plate, charter and route are always added,
        // whatever the order id.
        QueryList<MenuCommandItem> items = new QueryList<>();

        if (OrderManager.getInstance().getCurrentOrderId() != orderId ||
                (OrderManager.getInstance().getCurrentOrderId() == orderId &&
                        OrderManager.getInstance().getCurrentStatus().getPriory() < 5)) {
            items.add(getRefuseOrderItem(context, orderId));
        }

        items.add(getPlateForMeetingItem(context));

        items.add(getCharterContractOrderItem(context, orderId));

        items.add(getRouteOnMapItem(context, orderId));

        if (OrderManager.getInstance().getCurrentOrderId() == orderId) {
            // Unlike addSendMessageToCustomer, there is no check for a positive id here.
            items.add(getSendMessageToCustomer(context));
        }

        return items.toArray(new MenuCommandItem[0]);
    }

    //---------------------------------------------------------------------------------------------

    private static MenuCommandItem getRefuseOrderItem(final Context context, final int orderId) {
        return new MenuCommandItem(
                context.getString(R.string.RefuseOrder),
                () -> AsyncAction.run(() -> {
                    OrderManager.getInstance().cancelOrderWithFine(context, orderId);
                    return null;
                }));
    }

    private static MenuCommandItem getRouteOnMapItem(final Context context, final int orderId) {
        return new MenuCommandItem(
                context.getString(R.string.LayRouteOnMap),
                () -> MapManager.getInstance().runOrderNavigation(context, orderId));
    }

    private static MenuCommandItem getPlateForMeetingItem(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.CreatePlate),
                () -> context.startActivity(new Intent(context, PlateScreenMainActivity.class)));
    }

    private static MenuCommandItem getCharterContractOrderItem(final Context context, final int orderId) {
        return new MenuCommandItem(
                context.getString(R.string.charter_contract),
                () -> {
                    // The intent is built from CharterContractActivity.Instance, not from context.
                    // That static must be set when the item is tapped, because the Intent
                    // constructor needs a non-null context.
                    Intent intent = new Intent(CharterContractActivity.Instance, CharterContractActivity.class);
                    intent.putExtra("ORDER_ID", orderId);
                    context.startActivity(intent);
                });
    }

    private static MenuCommandItem getSendMessageToCustomer(final Context context) {
        return new MenuCommandItem(
                context.getString(R.string.WriteToCustomer),
                () -> {
                    SendMessageToCustomer(context);
                });
    }

    public static void SendMessageToCustomer(Context context) {
        // Contact id 1 stands for the customer. If it is absent, it is created with the localized
        // name and then fetched again, so the stored instance is what gets shown.
        final int CUSTOMER_ID = 1;

        Contact customer = ContactManager.GetInstance().GetContactById(CUSTOMER_ID);

        if (customer == null) {
            ContactManager.GetInstance().AddContact(new Contact(CUSTOMER_ID, context.getString(R.string.customer)));
            customer = ContactManager.GetInstance().GetContactById(CUSTOMER_ID);
        }

        MainViewManager.GetInstance().showContactPage(customer);
        // The broadcast goes out only after the contact page has been requested.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CLOSE_ORDER_ACTION));
    }

    //---------------------------------------------------------------------------------------------
}
