/*
 * Upgrades the Realm database schema from the version it was last opened at to the current one,
 * through a chain of version blocks. Each block matches `oldVersion`, applies its changes and then
 * increments `oldVersion`, so the next block runs in the same call. A database at version 3, for
 * example, runs the blocks for 3 through 10. Most steps first check `contains`, `hasField` or
 * null, so a change already present is left alone and the version still advances.
 */
package sedi.driverclient.realm_db;

import io.realm.DynamicRealm;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class RealmMigration implements io.realm.RealmMigration {

    /**
     * Steps the schema up one version at a time, starting from {@code oldVersion}.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // DynamicRealm exposes an editable schema
        if (oldVersion == 0) {
            // Step 0: adds a boolean `uploaded` field to PhotoControlItem, but only if that class
            // exists and lacks the field.
            RealmObjectSchema personSchema = schema.get("PhotoControlItem");
            if(personSchema != null && !personSchema.hasField("uploaded")){
                personSchema.addField("uploaded", boolean.class);
            }
            // Without this increment the following `if` blocks would not match, and a version-0
            // database would stop after this step.
            oldVersion++;
        }

        // Step 1 creates NameId and PaymentSystem with no fields; step 2 fills them in.
        if (oldVersion == 1) {
            if (!schema.contains("NameId")) {
                schema.create("NameId");
            }
            if (!schema.contains("PaymentSystem")) {
                schema.create("PaymentSystem");
            }
            
            oldVersion++;
        }
        if (oldVersion == 2) {
            RealmObjectSchema objectSchema = schema.get("NameId");
            // Fields are added only while the class is still empty, so a class that already has
            // any field is left as it is.
            if (objectSchema != null && objectSchema.getFieldNames().isEmpty()) {
                objectSchema.addField("Name", String.class).addField("ID", String.class);
            }
            RealmObjectSchema paymentSystemSchema = schema.get("PaymentSystem");
            if (paymentSystemSchema != null && paymentSystemSchema.getFieldNames().isEmpty()) {
                // PaymentSystem links to a NameId object through a field that is also named
                // PaymentSystem, so NameId has to exist first; step 1 ensures that.
                paymentSystemSchema.addRealmObjectField("PaymentSystem", schema.get("NameId"))
                                   .addField("Enabled", boolean.class)
                                   .addField("Customer", double.class)
                                   .addField("Employee", double.class)
                                   .addField("Recurrent", boolean.class)
                                   .addField("Url", String.class);
            }
            oldVersion++;
        }
        if (oldVersion == 3) {
            if (!schema.contains("ShortCarInfo")) {
                // ShortCarInfo is created before DeviceUserAccount because the `driverCars` list
                // below refers to it.
                RealmObjectSchema nameIdSchema = schema.create("ShortCarInfo");
                nameIdSchema.addField("CarID", int.class);
                nameIdSchema.addField("CarNumber", String.class);
            }
            if (!schema.contains("DeviceUserAccount")) {
                RealmObjectSchema nameIdSchema = schema.create("DeviceUserAccount");
                nameIdSchema.addField("driverId", int.class);
                nameIdSchema.addField("driverKey", String.class);
                nameIdSchema.addField("driverFullName", String.class);
                nameIdSchema.addField("serverName", String.class);
                // `schema.get("ShortCarInfo")` resolves either the class just created or one that
                // already existed.
                nameIdSchema.addRealmListField("driverCars", schema.get("ShortCarInfo"));
            }
            oldVersion++;
        }
        if (oldVersion == 4) {
            // Step 4 adds `groupName` and step 5 removes it again, so a database upgraded from 4
            // or earlier ends up without the field.
            RealmObjectSchema deviceUserAccountSchema = schema.get("DeviceUserAccount");
            if (deviceUserAccountSchema != null && !deviceUserAccountSchema.hasField("groupName")) {
                deviceUserAccountSchema.addField("groupName", String.class);
            }
            oldVersion++;
        }

        if (oldVersion == 5) {
            RealmObjectSchema deviceUserAccountSchema = schema.get("DeviceUserAccount");
            if (deviceUserAccountSchema != null && deviceUserAccountSchema.hasField("groupName")) {
                deviceUserAccountSchema.removeField("groupName");
            }
            oldVersion++;
        }

        if (oldVersion == 6) {
            RealmObjectSchema deviceUserAccountSchema = schema.get("DeviceUserAccount");
            if (deviceUserAccountSchema != null && !deviceUserAccountSchema.hasField("phone")) {
                deviceUserAccountSchema.addField("phone", String.class);
            }
            oldVersion++;
        }

        if (oldVersion == 7) {
            // ErrorEntry gets a name, a stack text and an int hash field.
            if (!schema.contains("ErrorEntry")) {
                RealmObjectSchema errorEntrySchema = schema.create("ErrorEntry");
                errorEntrySchema.addField("mName", String.class);
                errorEntrySchema.addField("mStack", String.class);
                errorEntrySchema.addField("mHash", int.class);
            }
            oldVersion++;
        }

        if (oldVersion == 8) {
            // Each of the three PhotoControlItem fields is checked and added on its own, so a
            // partly upgraded class gets only the fields it is missing.
            RealmObjectSchema photoControlItemSchema = schema.get("PhotoControlItem");
            if(photoControlItemSchema != null) {
                if (!photoControlItemSchema.hasField("typeDesc")) {
                    photoControlItemSchema.addField("typeDesc", String.class);
                }
                if (!photoControlItemSchema.hasField("status")) {
                    photoControlItemSchema.addField("status", String.class);
                }
                if(!photoControlItemSchema.hasField("photocontrolId"))
                {
                    photoControlItemSchema.addField("photocontrolId", int.class);
                }
            }
            oldVersion++;
        }

        if (oldVersion == 9) {
            RealmObjectSchema paymentSystemSchema = schema.get("PaymentSystem");
                // Adds a String `Icon` to PaymentSystem.
                if (paymentSystemSchema != null && !paymentSystemSchema.hasField("Icon")) {
                paymentSystemSchema.addField("Icon", String.class);
            }
            
            oldVersion++;
        }

        // Unlike the earlier blocks, this one leaves `oldVersion` unchanged, so a block added
        // after it runs only if an increment is placed here.
        if (oldVersion == 10) {
            RealmObjectSchema paymentSystemSchema = schema.get("PaymentSystem");
                if (paymentSystemSchema != null && !paymentSystemSchema.hasField("Sbp")) {
                    paymentSystemSchema.addField("Sbp", boolean.class);
            }
        }
    }
}
