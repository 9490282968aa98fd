/*
 * Pairs a display name with an identifier. Because it extends RealmObject it can be stored in
 * Realm, which is why the public no-argument constructor is needed.
 */
package sedi.android.http_server_client.tansfer_objects;

import io.realm.RealmObject;

public class NameId extends RealmObject {
    String Name;
    String ID;

    public NameId() {
    }

    public NameId(String name, String ID) {
        this.Name = name;
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public String getID() {
        return ID;
    }
}
