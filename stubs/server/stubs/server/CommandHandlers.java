// Stand-in for the operator's dispatch server: the answers to the app's commands, computed from
// DispatchState.
package stubs.server;

import java.io.IOException;
import java.util.List;

import sedi.android.consts.ClientStatus;
import sedi.android.consts.SendingWay;
import sedi.android.net.remote_command.RemoteCommand;
import sedi.android.net.remote_command.RemoteParameter;
import sedi.android.net.transfer_object.GPSStatus;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.RegistrationDataResult;
import sedi.android.objects.MobileAuthenticationData;

/**
 * One method per command the app sends (ServerProxy), named exactly like the command. Each takes
 * the connection and the request, reads the parameters by their wire names and returns the
 * reply's Result (null for none); an exception becomes the reply's Exception text. To answer a
 * new command, add a method here.
 */
public class CommandHandlers {
    private final DispatchState state;
    private final DispatchServer server;

    CommandHandlers(DispatchState state, DispatchServer server) {
        this.state = state;
        this.server = server;
    }

    /**
     * Keep-alive probe: returns the client's time so it can measure the round trip. With
     * checkAuthorization, a connection without a session is an error.
     */
    public Long Ping(DriverConnection connection, RemoteCommand command) throws Exception {
        Long millisecond = (Long) command.GetParameter("millisecond", Long.class);
        boolean checkAuthorization = (Boolean) command.GetParameter("checkAuthorization", boolean.class);
        if (checkAuthorization && state.getSession(connection.getDriverId()) == null)
            throw new IllegalStateException("Need licence key");
        return millisecond;
    }

    /** Who this phone is: the groups it drives for and on which server, or UserNotFound. */
    public Object CheckDriverAndCorrectServer2(DriverConnection connection, RemoteCommand command) throws Exception {
        String phone = (String) command.GetParameter("phoneNumber", String.class);
        return Payloads.authenticationInfo(state, state.findDriversByPhone(phone));
    }

    /**
     * Issues the login code for the phone ("sent by SMS": readable on the control side). An unknown
     * phone gets one only for a group that takes direct registration.
     */
    public Object SendRegistrationData2(DriverConnection connection, RemoteCommand command) throws Exception {
        String phone = (String) command.GetParameter("phoneNumber", String.class);
        int groupId = (Integer) command.GetParameter("groupId", int.class);
        List<DispatchState.Driver> drivers = state.findDriversByPhone(phone);
        if (drivers.isEmpty()) {
            DispatchState.Group group = state.getGroup(groupId);
            if (group == null || !group.directRegistration)
                throw new IllegalStateException("Phone number " + phone + " is not registered");
        }
        DispatchState.SmsCode code = state.issueSmsCode(phone, groupId);
        DispatchServer.log("   SMS code %s for %s", code.code, code.phone);
        connection.setCodePhone(phone); // J28: SendAuthKey
        RegistrationDataResult result = new RegistrationDataResult();
        result.SendingWay = SendingWay.BySms;
        return result;
    }

    /** Redeems the login code: the driver it was issued for (registered now if new). */
    public Object GetAuthenticationData(DriverConnection connection, RemoteCommand command) throws Exception {
        String key = (String) command.GetParameter("activationKey", String.class);
        DispatchState.SmsCode code = state.redeemSmsCode(key);
        if (code == null)
            throw new IllegalStateException("Incorrect activation key");
        DispatchState.Driver driver = null;
        for (DispatchState.Driver candidate : state.findDriversByPhone(code.phone))
            if (driver == null || candidate.groupId == code.groupId)
                driver = candidate;
        if (driver == null)
            driver = state.registerDriver(code.phone, code.groupId);
        MobileAuthenticationData data = new MobileAuthenticationData();
        data.DriverId = driver.id;
        data.DriverName = driver.name;
        data.LicenceKey = driver.licenceKey;
        data.DriverRegistrationUrl = driver.registrationUrl;
        return data;
    }

    public Object GetDriverInfo2(DriverConnection connection, RemoteCommand command) throws Exception {
        String licenceKey = (String) command.GetParameter("licenceKey", String.class);
        DispatchState.Driver driver = state.findDriverByLicence(licenceKey);
        if (driver == null)
            throw new IllegalStateException("Licence not found by key " + licenceKey);
        return Payloads.driverInfo(state, driver);
    }

    /**
     * Opens the driver's session on this connection when the licence, driver and car belong
     * together; then pushes Initialize and runs the requests that waited for the session.
     */
    public Boolean CheckSession2(DriverConnection connection, RemoteCommand command) throws Exception {
        String licenceKey = (String) command.GetParameter("licenceKey", String.class);
        int driverId = (Integer) command.GetParameter("driverId", int.class);
        int carId = (Integer) command.GetParameter("carId", int.class);
        DispatchState.Driver driver = state.findDriverByLicence(licenceKey);
        if (driver == null)
            throw new IllegalStateException("Need licence key");
        if (driver.id != driverId || !hasCar(driver, carId))
            return false;
        if ("RoleNotApproved".equals(driver.roleStatus)) {
            DispatchState.Group group = state.getGroup(driver.groupId);
            throw new IllegalStateException("Work is not allowed. Call the dispatcher " + group.dispatcherPhone + ";");
        }

        server.bind(connection, driver.id);
        state.openSession(driver.id, carId, (String) command.GetParameter("deviceId", String.class),
                (String) command.GetParameter("version", String.class), (String) command.GetParameter("brand", String.class));
        if (driver.status == null) {
            ClientStatus last = (ClientStatus) command.GetParameter("driverLastStatus", ClientStatus.class);
            state.setDriverStatus(driver.id, last != null ? last.name() : ClientStatus.Free.name());
        }
        connection.afterReply(() -> {
            try {
                connection.call("Initialize", new RemoteParameter("data", Payloads.initializationData(state, driver)));
                server.releaseHeld(connection);
            } catch (IOException ex) {
                DispatchServer.log("   Initialize not sent: %s", ex);
            }
        });
        return true;
    }

    /** The driver leaves the app (exit or change of user): the session on this connection ends. */
    public Object Exit(DriverConnection connection, RemoteCommand command) {
        state.closeSession(connection.getDriverId());
        connection.setDriverId(0);
        return null;
    }

    /** The driver is removed from the phone the session came from. */
    public Object RemoveDriverFromDevice(DriverConnection connection, RemoteCommand command) {
        DispatchState.Session session = state.getSession(connection.getDriverId());
        state.removeDevice(session.driverId, session.deviceId);
        return null;
    }

    /** The driver's status from the status menu (a ClientStatus name). */
    public Boolean SendStatus(DriverConnection connection, RemoteCommand command) throws Exception {
        String status = (String) command.GetParameter("status", String.class);
        try {
            ClientStatus.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return false;
        }
        state.setDriverStatus(connection.getDriverId(), status);
        return true;
    }

    public Object UpdateGpsData3(DriverConnection connection, RemoteCommand command) throws Exception {
        LatLong position = (LatLong) command.GetParameter("position", LatLong.class);
        GPSStatus gpsStatus = (GPSStatus) command.GetParameter("gpsStatus", GPSStatus.class);
        Long time = (Long) command.GetParameter("gpsDateMsUrc", Long.class);
        state.addGpsPoint(new DispatchState.GpsPoint(connection.getDriverId(), position.Latitude, position.Longitude,
                (Integer) command.GetParameter("speed", int.class), time != null ? time : 0L,
                gpsStatus != null ? gpsStatus.name() : null,
                (Integer) command.GetParameter("accuracy", int.class), (Integer) command.GetParameter("azimuth", int.class)));
        return null;
    }

    /**
     * defaultTariff true: the group's default tariff. false: the tariff of the driver's active
     * order, or the default one when there is no active order.
     */
    public Object GetTariff2(DriverConnection connection, RemoteCommand command) throws Exception {
        boolean defaultTariff = (Boolean) command.GetParameter("defaultTariff", boolean.class);
        DispatchState.Driver driver = state.getDriver(connection.getDriverId());
        DispatchState.Group group = state.getGroup(driver.groupId);
        DispatchState.Tariff tariff = null;
        DispatchState.Order active = state.getOrder(driver.activeOrderId);
        if (!defaultTariff && active != null)
            tariff = state.getTariff(active.tariffId);
        if (tariff == null)
            tariff = state.getTariff(group.defaultTariffId);
        if (tariff == null)
            throw new IllegalStateException("No tariff for group " + group.name);
        return Payloads.tariffInfo(tariff);
    }

    /** The driver has read the public offer (PublicOfferShort.Id); false for an unknown offer. */
    public Boolean SetUserPublicOfferRead(DriverConnection connection, RemoteCommand command) throws Exception {
        int offerId = (Integer) command.GetParameter("publicOfferId", int.class);
        for (DispatchState.PublicOffer offer : state.getPublicOffers()) {
            if (offer.id == offerId) {
                state.markOfferRead(connection.getDriverId(), offerId);
                return true;
            }
        }
        return false;
    }

    private static boolean hasCar(DispatchState.Driver driver, int carId) {
        if (driver.carIds != null)
            for (int id : driver.carIds)
                if (id == carId)
                    return true;
        return false;
    }
}
