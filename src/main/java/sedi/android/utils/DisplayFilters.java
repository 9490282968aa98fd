/*
 * Holds order display filter settings (radius, order type, time window, holding percent, best-only
 * flag and an enabled switch), stores them as Gson JSON in Prefs and builds a short upper-case
 * summary. update() reads the JSON under "DISPLAY_FILTER", writing a disabled Rush default first
 * when nothing is stored, and copies the parsed values into this instance through setFilter. save
 * writes under whatever key it is given, so only a save to "DISPLAY_FILTER" is seen by a later
 * update().
 */
package sedi.android.utils;

import android.content.Context;

import com.google.gson.Gson;

import ru.taxioptimal.driver.R;

import sedi.android.net.transfer_object.OrderType;
import sedi.configuration.Prefs;

public class DisplayFilters {

    private double mRadius = 0;
    private String mType = "";
    private int mMinTimeToOrder = 0;
    private int mMaxTimeToOrder = 0;
    private int mMaxHoldingPercent = 0;
    private boolean mOnlyBest = false;

    private boolean mEnabled = false;

    /**
     * Static, so Gson leaves it out of the JSON; it is only the kilometre value shown in the
     * best-orders summary.
     */
    public final static int BEST_DISTANCE_KM = 3;

    public DisplayFilters() {
    }

    public DisplayFilters(double radius, String type,
                          int minTimeToOrder, int maxTimeToOrder, int holdingPercent, boolean onlyBest, boolean enabled) {
        mRadius = radius;
        mType = type;
        mMinTimeToOrder = minTimeToOrder;
        mMaxTimeToOrder = maxTimeToOrder;
        mMaxHoldingPercent = holdingPercent;
        mOnlyBest = onlyBest;

        mEnabled = enabled;
    }

    /**
     * Copies every field, the enabled flag included; a null argument throws NullPointerException.
     */
    public void setFilter(DisplayFilters filter){
        mRadius = filter.getRadius();
        mType = filter.getType();
        mMinTimeToOrder = filter.getMinTimeToOrder();
        mMaxTimeToOrder = filter.getMaxTimeToOrder();
        mMaxHoldingPercent = filter.getMaxHoldingPercent();
        mOnlyBest = filter.isOnlyBest();
        mEnabled = filter.isEnabled();
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setMinTimeToOrder(int minTimeOrder) {
        mMinTimeToOrder = minTimeOrder;
    }

    public void setMaxTimeToOrder(int maxTimeOrder) {
        mMaxTimeToOrder = maxTimeOrder;
    }

    public void setMaxHoldingPercent(int maxHoldingPercent) {
        mMaxHoldingPercent = maxHoldingPercent;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public double getRadius() {
        return mRadius;
    }

    public String getType() {
        return mType;
    }

    public int getMinTimeToOrder() {
        return mMinTimeToOrder;
    }

    public int getMaxTimeToOrder() {
        return mMaxTimeToOrder;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public int getMaxHoldingPercent() {
        return mMaxHoldingPercent;
    }

    public void update(){

        String json = Prefs.getString("DISPLAY_FILTER");

        // With nothing stored, a default with radius 0, Rush type, no limits and filtering
        // disabled is written back, so later calls find stored JSON.
        if (json.isEmpty()){

            DisplayFilters filters = new DisplayFilters(0,
                    OrderType.Rush.name(),0, 0, 0, false, false);

            json = filters.toJson();
            Prefs.setValue("DISPLAY_FILTER", json);
        }


        // Fields missing from the stored JSON keep the initial values set by the no-argument
        // constructor.
        DisplayFilters filter = new Gson().fromJson(json, DisplayFilters.class);

        setFilter(filter);
    }

    public boolean isOnlyBest() {
        return mOnlyBest;
    }

    public void setOnlyBest(boolean onlyBest) {
        mOnlyBest = onlyBest;
    }

    public String toString(Context context){

        // A disabled filter yields an empty summary whatever its other settings are.
        if (!isEnabled()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Best-only mode replaces every other criterion in the summary with the best-orders text.
        if (isOnlyBest()){
            String bestOrder = context.getString(R.string.best_orders_format, BEST_DISTANCE_KM);
            stringBuilder.append(bestOrder);
        } else {
            String all = context.getString(R.string.All);
            // An empty type reads as All; a non-empty type must be an OrderType constant name or
            // valueOf throws IllegalArgumentException, and any constant other than Rush shows the
            // short preliminary label.
            String type = !getType().isEmpty() ? OrderType.valueOf(mType).equals(OrderType.Rush) ? context.getString(R.string.Rush) : context.getString(R.string.PremilinaryShort) : all;
            stringBuilder.append(type);
            // Every part ends with a comma, this one included, so the builder is never empty when
            // the last comma is removed.
            stringBuilder.append(",");

            // Example: radius 5.0, min 0, max 30, percent 0 gives '<type>, <before> 5.0<Km>, <to>
            // 30<Min>,' before the trailing comma is cut and the text upper-cased.
            if (getRadius() > 0) {
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.before));
                stringBuilder.append(" ");
                stringBuilder.append(getRadius());
                stringBuilder.append(context.getString(R.string.Km));
                stringBuilder.append(",");
            }

            // One unit label closes the time range whether the lower bound, the upper bound or
            // both are set.
            if (getMaxTimeToOrder() > 0 || getMinTimeToOrder() > 0) {
                if (getMinTimeToOrder() > 0) {
                    stringBuilder.append(" ");
                    stringBuilder.append(context.getString(R.string.from));
                    stringBuilder.append(" ");
                    stringBuilder.append(getMinTimeToOrder());
                }

                if (getMaxTimeToOrder() > 0) {
                    stringBuilder.append(" ");
                    stringBuilder.append(context.getString(R.string.to));
                    stringBuilder.append(" ");
                    stringBuilder.append(getMaxTimeToOrder());
                }

                stringBuilder.append(context.getString(R.string.Min));
                stringBuilder.append(",");
            }

            if (getMaxHoldingPercent() > 0) {
                stringBuilder.append(" ");
                stringBuilder.append("max%");
                stringBuilder.append("=");
                stringBuilder.append(getMaxHoldingPercent());
                stringBuilder.append(",");
            }

            // removing the last comma
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        String str = stringBuilder.toString();

        return str.toUpperCase();
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void save(String name) {

        Prefs.setValue(name, toJson());
    }
}
