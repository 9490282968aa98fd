/*
 * Keeps a single Intent in a process-wide singleton so one component can store it and another can
 * read it later. getIntent returns null until a setter runs, and the two-argument setter also adds
 * flags to that same intent object.
 */
package sedi.driverclient;

import android.content.Intent;

public class IntentHandler
{

    private static final IntentHandler ourInstance = new IntentHandler();
    private Intent mIntent;

    public static IntentHandler getInstance()
    {
        return ourInstance;
    }

    private IntentHandler(){}

    public Intent getIntent()
    {
        return mIntent;
    }

    public void setIntent(Intent intent)
    {
        mIntent = intent;
    }

    public void setIntent(Intent intent, int valueAddFlags)
    {
        mIntent = intent;
        intent.addFlags(valueAddFlags);
    }
}
