package sedi.android.objects;

/**
 * Login result: driver id, driver name and licence key.
 */
public class MobileAuthenticationData {
	public int DriverId;
	public String DriverName;
	public String LicenceKey;
	/** URL сервера, который поможет водителю зарегистрироваться (если ещё не зарегистрирован). */
	public String DriverRegistrationUrl;
}
