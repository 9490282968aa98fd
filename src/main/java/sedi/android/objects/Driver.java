/*
 * Keeps the logged-in driver's session state in one lazily created shared instance reached through
 * me(). Name info, car info and ratings are set directly. Most money and server settings are read
 * from the DriverClientInitializationData that is set later, and until it is set, readers fall
 * back to defaults such as 0.0, -1, empty strings or a stored preference. The balance setters
 * write into that same data object and do nothing while it is absent. Setting name info also asks
 * the main view to refresh the driver id it shows.
 */
package sedi.android.objects;

import sedi.android.net.EmployeeGroupType;
import sedi.android.net.remote_command.DriverClientInitializationData;
import sedi.android.net.remote_command.MobileDriverPurseInfo;
import sedi.android.net.remote_command.MobileMoneyWithdrawalSettings;
import sedi.android.net.transfer_object.DriverRating;
import sedi.android.net.transfer_object.MobileDriverRating;
import sedi.android.net.transfer_object.ShortCarInfo;
import sedi.android.net.transfer_object.ShortNameInfo;
import sedi.android.otto.Events.BalanceUpdateEvent;
import sedi.android.ui.MainViewManager;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.configuration.Prefs;

public class Driver
{
	/**
	 * Created on the first call to me() and reused after that.
	 */
	private static Driver mInstance;

	private ShortNameInfo mNameInfo;
	private ShortCarInfo mCarInfo;
	private DriverClientInitializationData mInitializationData;
	private MobileDriverRating mDriverRating;
	private DriverRating mRating;
	/**
	 * Joined as decimal digits in front of the driver id to form the account id.
	 */
	private final int ACCOUNT_ID_PREFIX = 13;

	public static Driver me()
	{
		if(mInstance == null)
			mInstance = new Driver();

		return mInstance;
	}

	public Driver()
	{
		// Placeholder id -1 until real data arrives; getAccountId treats a negative id as no
		// driver.
		mNameInfo = new ShortNameInfo(-1, "", "");
		mCarInfo = new ShortCarInfo(-1, "");
		// Null means the driver has not been initialized yet; most getters below check for it.
		mInitializationData = null;
		mRating = new DriverRating();
	}

	public ShortNameInfo getNameInfo()
	{
		return mNameInfo;
	}

	public void setNameInfo(ShortNameInfo nameInfo)
	{
		mNameInfo = nameInfo;
		// Keeps the main screen's displayed driver id in step with the new name info.
		MainViewManager.GetInstance().refreshDriverId();
	}

	public ShortCarInfo getCarInfo()
	{
		return mCarInfo;
	}

	public void setCarInfo(ShortCarInfo carInfo)
	{
		mCarInfo = carInfo;
	}

	public DriverClientInitializationData getInitializationData()
	{
		return mInitializationData;
	}

	/** Информация о выбранном счете для вывода средств. */
	public MobileDriverPurseInfo getPurseForWithdrawal() {
		// Null when either the initialization data or its purse field is absent.
		return mInitializationData != null ? mInitializationData.PurseForWithdrawal : null;
	}

	/** Информация о правилах вывода средств для данного счета. */
	public MobileMoneyWithdrawalSettings getWithdrawalSettings() {
		return mInitializationData != null ? mInitializationData.WithdrawalSettings : null;
	}

	public void setPurseForWithdrawal(String name, int assetId) {
		// Replaces the purse object instead of editing it, and expects the initialization data to
		// be set already.
		mInitializationData.PurseForWithdrawal = new MobileDriverPurseInfo(name, assetId);
	}

	public void setInitializationData(DriverClientInitializationData initializationData)
	{
		LogUtil.log(LogUtil.INFO, "setInitializationData" + (initializationData != null ? "Not Empty" : ""));
		mInitializationData = initializationData;
	}

	public int getDriverId()
	{
		return mNameInfo.getId();
	}

	public String getDriverName()
	{
		return mNameInfo.getName();
	}

	public String getApiChanel()
	{
		if(mInitializationData == null) return "";

		String domain = Utils.fixChanel(mInitializationData.SeDiApiUrl, false);

		if(domain.startsWith("http")) {
			return mInitializationData.SeDiApiUrl;
		}
		return "https://" + domain;
	}

	public String getServerApiURL()
	{
		// Before initialization, falls back to the URL stored in preferences under SEDI_API_URL.
		if(mInitializationData == null)
			return Prefs.getString("SEDI_API_URL");
		return mInitializationData.SeDiApiUrl;
	}

	public String getWebChanel()
	{
        if (mInitializationData == null) {
            return "";
        }
        return mInitializationData.SediWebServerApiUrl;
	}

	public MobileDriverRating getDriverRating()
	{
		return mDriverRating;
	}

	public void setDriverRating(MobileDriverRating driverRating)
	{
		mDriverRating = driverRating;
	}

	public String getFirstPhone() {
		// Only the first work phone is returned, and an empty array gives an empty string.
		if (mInitializationData != null && mInitializationData.WorkPhones.length >= 1) {
			return mInitializationData.WorkPhones[0];
		} else {
			return "";
		}
	}

	public void setBalance(Double mBalance) {
		if (mInitializationData == null) {
			return;
		}
		mInitializationData.Balance = mBalance;
	}

	public void setCredit(Double mCredit) {
		if (mInitializationData == null) {
			return;
		}
		mInitializationData.Credit = mCredit;
	}

	public Double getBalance() {
		if (mInitializationData == null) {
			// Returns 0.0 before initialization, as the credit, locked balance and bonus getters
			// do.
			return 0.0;
		}
		return mInitializationData.Balance;
	}

	public Double getCredit() {
		if (mInitializationData == null) {
			return 0.0;
		}
		return mInitializationData.Credit;
	}

	public int getGroupId() {
		if (mInitializationData == null) {
			// Returns -1 as the group id before initialization.
			return -1;
		}
		return mInitializationData.GroupId;
	}

	public int getAccountId()
	{
		int driverId = getDriverId();

		if (driverId < 0) {
			return -1;
		}

		// Example: driver id 42 becomes the text "1342" and so 1342; the prefix is joined as text,
		// not added.
		return Integer
				.parseInt(String.format("%d%d", ACCOUNT_ID_PREFIX, driverId));
	}

	public String getLicense() {
		// The license is the key field of the name info.
		return  getNameInfo().getKey();
	}

	public boolean isEvacuatorType(){
		// False when the data or its group type is missing; otherwise the type is compared with
		// Evacuator.
		return mInitializationData != null
				&& mInitializationData.EmployeeGroupType != null
				&& mInitializationData.EmployeeGroupType.equals(EmployeeGroupType.Evacuator);
	}

	public boolean isMobileDispatcher(){
		return getInitializationData()!=null && getInitializationData().IsMobileDispatcher;
	}

	/**
	 * Copies all four amounts from the event at once, and does nothing before initialization.
	 */
	public void setBalanceInfo(BalanceUpdateEvent e) {
		if (mInitializationData == null) {
			return;
		}
		mInitializationData.Balance = e.getBalance();
		mInitializationData.Credit = e.getCredit();
		mInitializationData.Bonus = e.getBonus();
		mInitializationData.LockedBalance = e.getLocked();
	}

	public double getLockedBalance() {
		if (mInitializationData == null) {
			return 0.0;
		}
		return mInitializationData.LockedBalance;
	}

	public double getAvailableBalance() {
		// Example: balance 100, credit 50 and locked 30 give 120 available.
		return getBalance() + getCredit() - getLockedBalance();
	}

	public double getAvailableBalanceForWithdrawal() {
		// Credit is left out, so with the same numbers only 70 can be withdrawn.
		return getBalance() - getLockedBalance();
	}

	public double getDriverBonus() {
		if (mInitializationData == null) {
			return 0.0;
		}
		return mInitializationData.Bonus;
	}

	public boolean isForbidBusyStatus(){
		// False before initialization, as are the other flag getters here.
		return mInitializationData!=null && mInitializationData.ForbidSetStatusBusy;
	}

	public DriverRating getRating() {
		return mRating;
	}

	public void setRating(DriverRating mRating) {
		this.mRating = mRating;
	}

	public boolean isNotCheckDoneNoClientDistance() {
		return mInitializationData != null
				&& mInitializationData.NotCheckDoneNoClientDistance;
	}
}
