/*
 * Company contacts and driver rating shown to the driver. Every field starts with a non-null
 * default (empty strings, an empty phone array and a new DriverRating), so getters return non-null
 * values unless a field is later set to null; getDispatcherPhones still returns an empty array in
 * that case. isActual reports whether a company name is present.
 */
package sedi.android.net.transfer_object;

import android.content.Context;
import android.text.TextUtils;

import ru.taxioptimal.driver.R;

public class MobileDriverRating {
    public String CompanyName = "";
    public String CompanyAddress = "";
    public String CompanyEmail = "";
    public String[] DispatcherPhones = new String[0];
    public DriverRating DriverRating = new DriverRating();
    public String DriverManagerPhone = "";

    public String getCompanyEmail() {
        return CompanyEmail;
    }

    public String[] getDispatcherPhones() {
        return DispatcherPhones != null ? DispatcherPhones : new String[0];
    }

    public String getDriverManagerPhone() {
        return DriverManagerPhone;
    }

    public DriverRating getDriverRating() {
        return DriverRating;
    }

    /**
     * Writes the NotSet text into CompanyName and CompanyAddress themselves when they are empty,
     * so isActual returns true after this call even if no company name was received.
     */
    public String getCompanyInfo(Context context) {
        StringBuilder result = new StringBuilder();
        if (TextUtils.isEmpty(CompanyName))
            CompanyName = context.getString(R.string.NotSet);
        if (TextUtils.isEmpty(CompanyAddress))
            CompanyAddress = context.getString(R.string.NotSet);
        result.append(context.getString(R.string.Company_)).append(CompanyName).append("\n")
                .append(context.getString(R.string.Address_)).append(CompanyAddress);

        return result.toString();
    }

    /**
     * True only for a non-empty company name; getCompanyInfo can make this true by filling in the
     * NotSet text.
     */
    public boolean isActual() {
        return CompanyName != null && !CompanyName.isEmpty();
    }
}
