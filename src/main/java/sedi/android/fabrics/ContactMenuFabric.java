/*
 * Builds the contact menu for the current build type. The first item opens a contact search
 * dialog, and the following items each open a message form addressed to one user role. Each item
 * pairs a localized title with an action that runs later, so the lambdas capture the context
 * passed in, and it must still be usable when an item is chosen.
 */
package sedi.android.fabrics;

import android.content.Context;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.messaging.UserRoleType;
import sedi.android.utils.MenuCommandItem;
import sedi.driverclient.CreateMessageForm;
import sedi.driverclient.dialogs.ContactSearchDialog;

public class ContactMenuFabric {
    public static MenuCommandItem[] getItems(Context context) {
        switch (Application.BUILD_TYPE) {
            // LiveTaxi leaves out the dispatcher item; every other build type gets all four items
            // in the default order.
            case LiveTaxi:
                return new MenuCommandItem[]{
                        getContactItem(context),
                        getWriteToManagerItem(context),
                        getWriteToAdminItem(context)
                };
            default:
                return new MenuCommandItem[]{
                        getContactItem(context),
                        getWriteToDispatcherItem(context),
                        getWriteToManagerItem(context),
                        getWriteToAdminItem(context)
                };
        }
    }

    private static MenuCommandItem getContactItem(Context context) {
        return new MenuCommandItem(
                context.getString(R.string.AddContact),
                () -> {
                    new ContactSearchDialog(context).show();
                });
    }

    private static MenuCommandItem getWriteToDispatcherItem(Context context) {
        return new MenuCommandItem(
                context.getString(R.string.WriteMessageForDispatcher),
                () -> sendMessageForRule(context, UserRoleType.LocalDispatcher));
    }

    private static MenuCommandItem getWriteToManagerItem(Context context) {
        return new MenuCommandItem(
                context.getString(R.string.WriteMessageForManager),
                () -> sendMessageForRule(context, UserRoleType.GroupManager));
    }

    private static MenuCommandItem getWriteToAdminItem(Context context) {
        return new MenuCommandItem(
                context.getString(R.string.WriteMessageForAdmins),
                () -> sendMessageForRule(context, UserRoleType.AdminPMS));
    }

    /**
     * Shared by the three write items, which differ only in the title and the role passed here.
     */
    private static void sendMessageForRule(Context context, UserRoleType rule) {
        new CreateMessageForm(context, null, rule).show();
    }

}
