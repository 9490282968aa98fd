/*
 * Describes one bill as received from the server, with Gson mapping the capitalized JSON keys onto
 * m-prefixed fields. Date strings are stored in their raw server form and are parsed through
 * DateHelper.getFromWeb each time a date getter is called. getFormattedName looks up a localized
 * label using the service ID and falls back to the name supplied by the server.
 */
package sedi.android.http_server_client.tansfer_objects;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

import sedi.android.utils.DateHelper;

public class Bills {
    @SerializedName("ID")
    private String mId;
    @SerializedName("Service")
    private NameId mService;
    @SerializedName("Status")
    private NameId mStatus;
    @SerializedName("Date")
    private String mDate;
    @SerializedName("Sum")
    private int mSum;
    @SerializedName("Comment")
    private String mComment;
    @SerializedName("Payee")
    private NameId mPayee;
    @SerializedName("PayeePurse")
    private String mPayeePurse;

    /**
     * This field has no SerializedName, so Gson matches it by its own field name.
     */
    private boolean WasDebtRecoveryUsed;

    @SerializedName("PayUrl")
    private String mPayUrl;
    @SerializedName("Payer")
    private Payer mPayer;

    @SerializedName("DateLife")
    private String mDateLife;
    @SerializedName("Currency")
    private String Currency;

    public String getId() {
        return mId;
    }

    public NameId getService() {
        return mService;
    }

    public NameId getStatus() {
        return mStatus;
    }

    /**
     * Reformats the raw date as two-digit day and month, a four-digit year and 24-hour time,
     * separated as in dd.MM.yyyy HH:mm.
     */
    public String getDate() {
        return DateHelper.getFromWeb(mDate).toString("dd.MM.yyyy HH:mm");
    }

    public String getDateLife() {
        return DateHelper.getFromWeb(mDateLife).toString("dd.MM.yyyy HH:mm");
    }

    public int getSum() {
        return mSum;
    }

    public String getComment() {
        return mComment;
    }

    public NameId getPayee() {
        return mPayee;
    }

    public String getPayeePurse() {
        return mPayeePurse;
    }

    public String getPayUrl() {
        return mPayUrl;
    }

    public Payer getPayer() {
        return mPayer;
    }

    /**
     * Unlike getDateLife, this returns the parsed DateTime itself, for comparisons rather than for
     * display.
     */
    public DateTime getDateLifeDate() {
        return DateHelper.getFromWeb(mDateLife);
    }

    /**
     * Treats the service ID as the name of a string resource in the app package. getIdentifier
     * returns 0 when no such resource exists, and in that case the server's own name is returned.
     * getService() must not be null.
     */
    public String getFormattedName(Context context) {
        int resId = context.getResources().getIdentifier(getService().getID(), "string", context.getPackageName());
        if (resId > 0) return context.getString(resId);
        return getService().getName();
    }

    public String getCurrency() {
        return Currency;
    }

    public boolean isWasDebtRecoveryUsed() {
        return WasDebtRecoveryUsed;
    }
}
