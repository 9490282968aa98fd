/*
 * Checks the local Realm database that holds saved driver accounts and photo controls, always
 * opened through Realm.getDefaultInstance, so it runs under whatever default configuration the
 * application installed. Two helpers copy how accounts are written and read: saveAccount replaces
 * any account with the same phone inside one transaction, and accountsOf copies the matching rows
 * out to plain objects before closing its instance. One test saves an account and reads it back by
 * server name. The other writes a file describing a schema-version-0 database with one
 * PhotoControlItem, then checks that opening it upgrades the old row and adds the account table.
 */
package sedi.driverclient.realm_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.driverclient.activities.photo_control_activity.PhotoControlItem;
import sedi.driverclient.realm_db.data.DeviceUserAccount;

/**
 * The local account database (saved accounts, photo controls), opened with the
 * configuration that sedi.android.Application sets at start (default.realm, schema 11, RealmMigration).
 */
@RunWith(RobolectricTestRunner.class)
public class RealmDbTest {

    /** As UserAuthManager.updateUserAccount stores an account. */
    private static void saveAccount(DeviceUserAccount account) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deleting by phone first keeps at most one stored account per phone, so saving the same
        // phone twice replaces the account rather than duplicating it; with no match the delete
        // does nothing.
        realm.where(DeviceUserAccount.class).equalTo("phone", account.getPhone()).findAll().deleteAllFromRealm();
        realm.copyToRealm(account);
        realm.commitTransaction();
        // Each helper closes its own instance, so no instance stays open between calls and the
        // next getDefaultInstance opens the file again.
        realm.close();
    }

    /** As UserAuthManager.getDeviceUsers reads the accounts of a server. */
    private static List<DeviceUserAccount> accountsOf(String server) {
        Realm realm = Realm.getDefaultInstance();
        // copyFromRealm detaches the results, so the returned objects stay readable after the
        // instance is closed below; managed results from a closed Realm could not be read.
        List<DeviceUserAccount> accounts = realm.copyFromRealm(
                realm.where(DeviceUserAccount.class).equalTo("serverName", server).findAll());
        realm.close();
        return accounts;
    }

    @Test
    public void savedAccountIsFoundAfterRestart() {
        saveAccount(new DeviceUserAccount(7, "KEY-7", "Ivan Petrov", "+79990000007", "disp.local",
                Collections.singletonList(new ShortCarInfo(12, "A123BC"))));

        // every instance is closed, so the next opening reads the file again
        List<DeviceUserAccount> accounts = accountsOf("disp.local");

        // Only one account was saved for this server, so exactly one row matches.
        assertEquals(1, accounts.size());
        DeviceUserAccount account = accounts.get(0);
        assertEquals("KEY-7", account.getDriverKey());
        assertEquals("+79990000007", account.getPhone());
        // The car list goes in as a one-element list and comes back through getDriverCars as an
        // array, so element 0 is that car.
        assertEquals("A123BC", account.getDriverCars()[0].realmGet$CarNumber());
        // The serverName filter leaves out accounts saved under another server.
        assertEquals(0, accountsOf("other.local").size());
    }

    @Test
    public void migrationUpgradesFileFromVersionZero() throws Exception {
        // The file name matches the default configuration's file in the app's files directory, so
        // the next getDefaultInstance opens this file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm");
        // Creates the files directory if it does not exist yet, so the write below does not fail.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"schemaVersion\":0,"
                + "\"schema\":{\"PhotoControlItem\":{\"dateTime\":\"long\",\"fileName\":\"String\","
                + "\"driverId\":\"int\",\"type\":\"String\"}},"
                + "\"objects\":{\"PhotoControlItem\":[{\"dateTime\":1000,\"fileName\":\"IMG_42_car_front.jpg\","
                + "\"driverId\":42,\"type\":\"car_front\"}]}}").getBytes(StandardCharsets.UTF_8));

        // Opening the version-0 file under the newer schema is what runs the migration.
        Realm realm = Realm.getDefaultInstance();
        PhotoControlItem item = realm.where(PhotoControlItem.class)
                .equalTo("driverId", 42).and().equalTo("type", "car_front").findFirst();
        realm.close();

        assertNotNull(item);
        assertEquals(1000, item.getDateTime());
        // Fields that version 0 lacked read as their defaults after the migration: false, null,
        // and a status whose string form is "UNKNOWN".
        assertFalse(item.isUploaded());
        assertNull(item.getTypeDesc());
        assertEquals("UNKNOWN", String.valueOf(item.getStatus()));

        // the tables added by later versions are there and take accounts
        saveAccount(new DeviceUserAccount(8, "KEY-8", "Oleg", "+79990000008", "disp.local", null));
        // Saving and reading an account works only because the migration created the account
        // table.
        assertEquals("KEY-8", accountsOf("disp.local").get(0).getDriverKey());
    }
}
