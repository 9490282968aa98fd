/*
 * Names the kinds of public offer a driver may be shown. Each constant's @SerializedName gives
 * Gson the exact JSON string, so a constant can be renamed without changing what is sent or read.
 */
package sedi.android.net.transfer_object;

import com.google.gson.annotations.SerializedName;

public enum PublicOfferType
{
	@SerializedName("sediOfferVirtualDispatcher") SediOfferVirtualDispatcher,
	@SerializedName("sediOfferPersonalDispatcher") SediOfferPersonalDispatcher,
	@SerializedName("sediOfferTaxiDrivers") SediOfferTaxiDrivers,
	/**
	 * Unlike its neighbours, this JSON value starts with a capital letter, and Gson matches these
	 * strings exactly, so it must stay as written.
	 */
	@SerializedName("SediOfferHeadAndGroupManager") SediOfferHeadAndGroupManager,
	@SerializedName("groupOfferTaxiDrivers") GroupOfferTaxiDrivers,
	@SerializedName("groupOfferVirtualDispatchersHeadManager") GroupOfferVirtualDispatchersHeadManager,
	@SerializedName("sediMoneyWithdrawal") SediMoneyWithdrawal,
	@SerializedName("groupMoneyWithdrawal") GroupMoneyWithdrawal,
	@SerializedName("privacyPolicy") PrivacyPolicy
}
