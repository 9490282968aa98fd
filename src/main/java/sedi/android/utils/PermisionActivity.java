/*
 * Transparent-style helper activity that asks for the runtime permissions passed in its intent
 * extras, then acts on the answer and closes itself. When all are granted and the type extra is
 * SMS or CALL, it sends the pending SMS or places the call stored in the client's shared
 * sSendSMSEvent; any denial instead reports failed delivery for that event. With Russian set as
 * the language, a denial also shows a toast naming calls or messages.
 */
package sedi.android.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;

public class PermisionActivity extends Activity
{
    /**
     * Extra keys are prefixed with the class's canonical name so they cannot clash with other
     * extras on the same intent.
     */
    public static final String KEY_PERMISSIONS_KEY=PermisionActivity . class . getCanonicalName () + "KEY_PERMISSIONS_KEY";
    public static final String KEY_TYPE_PERMISSIONS_KEY=PermisionActivity . class . getCanonicalName () + "KEY_TYPE_PERMISSIONS_KEY";
    public static final String KEY_NUMBER_DATA=PermisionActivity . class . getCanonicalName () + "KEY_NUMBER_DATA";
    public static final String KEY_MESSAGE_DATA=PermisionActivity . class . getCanonicalName () + "KEY_MESSAGE_DATA";

    private String message;
    private String number;


    /**
     * Only SMS and CALL change what happens after a grant; the type extra is compared
     * case-insensitively with these names.
     */
    public enum PermissionsType
    {
        SMS,
        CALL,
        LOCATION,
        MEMORY
    }

    private String mFlagPermission="";
    private final int PERMISSION_REQUEST_CODE= 1;
    private String[] permission=null;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super . onCreate ( savedInstanceState);

        if (getIntent ()!=null)
        {
            permission = getIntent ().getStringArrayExtra (KEY_PERMISSIONS_KEY);
            mFlagPermission=getIntent ().getStringExtra (KEY_TYPE_PERMISSIONS_KEY);
            number=getIntent ().getStringExtra (KEY_NUMBER_DATA);
            message=getIntent ().getStringExtra (KEY_MESSAGE_DATA);
        }
        // With no permissions in the extras nothing is requested, so onRequestPermissionsResult
        // never runs and the activity does not close itself.
        if (permission!=null&&permission.length>0)
        {
            requestMultiplePermissions ();
        }
    }


    public void requestMultiplePermissions ()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PermisionActivity . this.requestPermissions (permission, PERMISSION_REQUEST_CODE);
        }
        else
        {
            ActivityCompat . requestPermissions (this, permission, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        boolean flag_red=false;
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
            {
                // A result whose arrays differ in length is ignored beyond closing the activity
                // below.
                if (grantResults.length == permissions.length)
                {


                    for (int i=0;i< grantResults.length;i++)
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {

                        }
                        else
                        {
                            // The first denial reports the pending SMS as undelivered and stops
                            // the scan, so at most one report is sent per result.
                            if (SeDiDriverClient.sSendSMSEvent!=null)
                            {
                                SeDiDriverClient . Instance.SendDeliveryReport (SeDiDriverClient.sSendSMSEvent.getMessageID (), false);
                            }
                            flag_red=true;
                            break;
                        }
                    }
                    if (!flag_red && mFlagPermission.equalsIgnoreCase (PermissionsType . SMS . toString ()))
                    {
                        if (SeDiDriverClient.sSendSMSEvent!=null)
                        {
                            SmsDialer.GetInstance().sendSMS(SeDiDriverClient.Instance, SeDiDriverClient.sSendSMSEvent);
                        }
                    }
                    if (!flag_red && mFlagPermission.equalsIgnoreCase (PermissionsType . CALL . toString ()))
                    {
                        if (SeDiDriverClient.sSendSMSEvent!=null)
                        {
                            PhoneDialer.GetInstance().callToNumber(SeDiDriverClient.Instance, false, SeDiDriverClient.sSendSMSEvent);
                        }
                    }
                }
            }
        }
        // The toast appears only for a denial with the language preference "ru"; other languages
        // see no message.
        if ( Prefs . getString ("LANGUAGE").equalsIgnoreCase ("ru")&&flag_red)
        {
            String string;
            if (mFlagPermission.equalsIgnoreCase (PermissionsType . CALL . toString ())) {
                string = "со звонками";
            } else if (mFlagPermission.equalsIgnoreCase (PermissionsType . SMS . toString ())) {
                string = "с сообщениями";
            } else {
                string = "";
            }
            Toast . makeText ( this, "Необходимы разрешения для работы " + string, Toast . LENGTH_LONG ).show ();
        }
        // The activity closes after every result, granted or not.
        onBackPressed ();
        super . onRequestPermissionsResult (requestCode, permissions, grantResults);

    }

}
