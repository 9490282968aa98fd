// Stand-in for the module class Realm's annotation processor generates: the app's model classes,
// whose tables a new file gets and whose fields a stored file must match.
package io.realm;

import java.util.Arrays;
import java.util.List;

import sedi.android.http_server_client.tansfer_objects.NameId;
import sedi.android.http_server_client.tansfer_objects.PaymentSystem;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.driverclient.activities.photo_control_activity.PhotoControlItem;
import sedi.driverclient.realm_db.data.DeviceUserAccount;

final class DefaultRealmModuleMediator {
    static final List<Class<? extends RealmObject>> MODEL_CLASSES = Arrays.asList(
            DeviceUserAccount.class,
            ShortCarInfo.class,
            PhotoControlItem.class,
            NameId.class,
            PaymentSystem.class);

    private DefaultRealmModuleMediator() {
    }
}
