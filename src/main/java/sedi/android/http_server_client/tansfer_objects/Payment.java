/*
 * Records one balance movement from the server, with Gson mapping the JSON keys onto m-prefixed
 * fields. The date is kept in its raw server form and reformatted on each getDate call. getType
 * exposes only the name of the NameId. Setters store values exactly as given.
 */
package sedi.android.http_server_client.tansfer_objects;

import com.google.gson.annotations.SerializedName;

import sedi.android.utils.DateHelper;

public class Payment {
    @SerializedName("Date")
    private String mDate;
    @SerializedName("Type")
    private NameId mType;
    @SerializedName("Sum")
    private double mSum;
    @SerializedName("BalanceBefore")
    private double mBalanceBefore;
    @SerializedName("Contractor")
    private String mContractor;
    @SerializedName("Comment")
    private String mComment;

    @SerializedName("Desc")
    private String mDesc;

    /**
     * Parses the date through DateHelper.getFromWeb and formats it as dd.MM.yyyy HH:mm. setDate
     * takes the raw server form, not this display form.
     */
    public String getDate() {
        return DateHelper.getFromWeb(mDate).toString("dd.MM.yyyy HH:mm");
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    /**
     * mType must be non-null; the ID half of the NameId is not exposed by this class.
     */
    public String getType() {
        return mType.getName();
    }

    public void setType(NameId type) {
        this.mType = type;
    }

    public double getSum() {
        return mSum;
    }

    public void setSum(double sum) {
        this.mSum = sum;
    }

    public double getBalanceBefore() {
        return mBalanceBefore;
    }

    public void setBalanceBefore(double balanceBefore) {
        this.mBalanceBefore = balanceBefore;
    }

    public String getContractor() {
        return mContractor;
    }

    public void setContractor(String contractor) {
        this.mContractor = contractor;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }
}
