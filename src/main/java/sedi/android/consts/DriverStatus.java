/*
 * Turns a ClientStatus into display text and a status icon. toString takes a context from
 * SeDiDriverClient.Instance, or else from the application, and looks up a string resource. Many
 * statuses map to an empty string rather than null. getStatusImage returns an icon for only some
 * statuses and null for the rest.
 */
package sedi.android.consts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.driverclient.SeDiDriverClient;

public class DriverStatus
{
	public static final String toString(ClientStatus clientStatus, boolean iconContext)
	{
		String status = "";
        Context context = SeDiDriverClient.Instance;
        // Falls back to the application context when no client instance exists.
        if(context == null)
            context = Application.getContext().getApplicationContext();

        try
        {
            switch (clientStatus)
            {
                // Statuses shown without text return an empty string, so callers never get null
                // here.
                case Unknown:
                {
                    status = "";
                    break;
                }
                case Free:
                {
                    status = context.getString(R.string.StatusFree);
                    break;
                }
                case Busy:
                {
                    status = context.getString(R.string.StatusBusy);
                    break;
                }
                case InWay:
                {
                    status = context.getString(R.string.StatusInWay);
                    break;
                }
                case Work:
                {
                    // Only Work depends on iconContext, choosing between the short StatusWork text
                    // and StatusWorkExecuting.
                    status = iconContext ? context.getString(R.string.StatusWork) : context.getString(R.string.StatusWorkExecuting);
                    break;
                }
                case Break:
                {
                    status = context.getString(R.string.StatusBreak);
                    break;
                }
                case Alarm:
                {
                    status = context.getString(R.string.StatusAlarm);
                    break;
                }
                case Offline:
                {
                    status = "";
                    break;
                }
                case WaitNextOrder:
                {
                    status = context.getString(R.string.StatusWaitingNextOrder);
                    break;
                }
                case WithNextOrder:
                {
                    status = "";
                    break;
                }
                case NotWork:
                {
                    status = "";
                    break;
                }
                case Forbidden:
                {
                    status = "";
                    break;
                }
                case WorkAllowed:
                {
                    status = "";
                    break;
                }
                case RoleNotAllowed:
                {
                    status = "";
                    break;
                }
                case NearCustomer:
                {
                    status = context.getString(R.string.StatusNearCustomer);
                    break;
                }
                case CancelAlarm:
                {
                    status = "";
                    break;
                }
                case CompleteOrder:
                {
                    status = "";
                    break;
                }
                case DoneNoClient:
                {
                    status = "";
                    break;
                }
                case DriverWaitCustomer:
                {
                    status = context.getString(R.string.StatusWaitingCustomer);
                    break;
                }
                // Every current ClientStatus constant has its own case, so this applies only to
                // constants added to the enum.
                default:
                {
                    status = "";
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
		return status;
	}

    /**
     * Unlike toString, this has no try block, so a null status throws NullPointerException;
     * statuses with no case return null.
     */
    public static final Drawable getStatusImage(ClientStatus clientStatus)
    {
        Drawable statusImage = null;
        switch (clientStatus)
        {
            case Free:
            {
                statusImage = ContextCompat.getDrawable(Application.getContext(), R.drawable.driverstatusfree);
                break;
            }
            case Busy:
            {
                statusImage = ContextCompat.getDrawable(Application.getContext(), R.drawable.driverstatusbusy);
                break;
            }
            case Break:
            {
                statusImage = ContextCompat.getDrawable(Application.getContext(), R.drawable.driverstatusbreak);
                break;
            }
            case Alarm:
            {
                statusImage = ContextCompat.getDrawable(Application.getContext(), R.drawable.driverstatusalarm);
                break;
            }
            // WaitNextOrder, Work and InWay share the working icon.
            case WaitNextOrder:
            case Work:
            case InWay:
            {
                statusImage = ContextCompat.getDrawable(Application.getContext(), R.drawable.driverstatusworking);
                break;
            }
            // NearCustomer and DriverWaitCustomer share the waiting icon.
            case NearCustomer:
            case DriverWaitCustomer:
            {
                statusImage = ContextCompat.getDrawable(Application.getContext(), R.drawable.driverstatuswaiting);
                break;
            }
        }

        return statusImage;
    }
}
