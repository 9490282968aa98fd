/*
 * Asks the driver for an arrival time on a bourse order, offering eight fixed values from 3 to 30,
 * then confirms the order with the server. On a non-null order, the constructor raises the static
 * isShowing and OrdersOfferManager.inProcess flags and wires the buttons. A click maps its button
 * to a number and passes it to takeOrder, which picks the external or general confirmation path.
 * The server callbacks hide the progress dialog, show any error, and on an Ok result remove the
 * order from BourseManager. The general path also passes every result to
 * SeDiDriverClient.Instance.handleOrderResult.
 */
package sedi.driverclient.activities;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import ru.taxioptimal.driver.R;

import sedi.android.async.ProgressDialogHelper;
import sedi.android.bourse.BourseOrderInfo;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.OrderConfirmationResult;
import sedi.android.orders.OrdersOfferManager;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.BourseManager;
import sedi.driverclient.SeDiDriverClient;

public class TimeFilingCarDialog extends AppCompatDialog implements
      View.OnClickListener
{

   /**
    * Static, so all instances share it; set once a valid order is wired, and cleared by takeOrder
    * and by onStop.
    */
   public static boolean isShowing = false;
   Context mContext;

   private final BourseOrderInfo mOrder;


   public TimeFilingCarDialog(Context context, final BourseOrderInfo order)
   {
      super(context, R.style.NoTitleDialog);
      setContentView(R.layout.dialog_approximate_arrival_time);
      mContext = context;

      mOrder = order;
      // With a null order only an alert appears: no flag is raised and no button gets a listener.
      if (mOrder == null)
      {
         AlertMessage.show(context, R.string.OrderNotFound);
         return;
      }
      isShowing = true;
      OrdersOfferManager.inProcess = true;
      initUiElements();
   }

   private void initUiElements()
   {
      findViewById(R.id.btnThree).setOnClickListener(this);
      findViewById(R.id.btnFive).setOnClickListener(this);
      findViewById(R.id.btnSeven).setOnClickListener(this);
      findViewById(R.id.btnTen).setOnClickListener(this);
      findViewById(R.id.btnFifteen).setOnClickListener(this);
      findViewById(R.id.btnTwenty).setOnClickListener(this);
      findViewById(R.id.btnTwentyFive).setOnClickListener(this);
      findViewById(R.id.btnThirty).setOnClickListener(this);

   }

   @Override
   public void onClick(View v)
   {
      // Only the eight buttons wired in initUiElements use this listener, so each click lands in
      // one case; for example btnSeven sends 7 as timeToArrive.
      int millis = 0;
      switch (v.getId())
      {
         case R.id.btnThree:
            millis = 3;
            break;
         case R.id.btnFive:
            millis = 5;
            break;
         case R.id.btnSeven:
            millis = 7;
            break;
         case R.id.btnTen:
            millis = 10;
            break;
         case R.id.btnFifteen:
            millis = 15;
            break;
         case R.id.btnTwenty:
            millis = 20;
            break;
         case R.id.btnTwentyFive:
            millis = 25;
            break;
         case R.id.btnThirty:
            millis = 30;
            break;
      }
      takeOrder(millis);
   }

   private void takeOrder(int timeToArrive)
   {
      // isExternalOrder picks the server call: external orders are confirmed by their full id,
      // general ones by their int id.
      if (mOrder.isExternalOrder())
         takeExternalOrder(timeToArrive);
      else takeGeneralOrder(timeToArrive);

      // The flags are cleared and the dialog is dismissed as soon as the request has been sent;
      // the reply is handled later by the callback.
      OrdersOfferManager.inProcess = false;
      isShowing = false;
      dismiss();
   }

   public void takeGeneralOrder(int timeToArrive){
      try
      {
         final int orderId = mOrder.getOrderId();
         // The progress dialog stays up until the callback hides it, whether the reply carries an
         // exception or a result.
         ProgressDialogHelper.show(mContext, R.string.SendQuery);
         ServerProxy.GetInstance().ConfirmOrder(
               orderId,
               timeToArrive,
               (exception, result) ->
               {
                  ProgressDialogHelper.hide();
                  try
                  {
                     if (exception != null)
                     {
                        MessageBox.show(exception.getMessage(), null);
                        return;
                     }
                     // Only an Ok result removes the order locally, but every non-exception
                     // result, Ok or not, goes on to handleOrderResult.
                     if (result.Result ==OrderConfirmationResult.Ok) BourseManager.getInstance().removeOrder(orderId, false);
                     SeDiDriverClient.Instance.handleOrderResult(result);
                  }
                  catch (Exception e)
                  {
                     ToastHelper.showError(258, e);
                  }
               });
      }
      catch (Exception e)
      {
         // Covers failures raised while sending the request; errors thrown inside the callback are
         // reported by the inner catch.
         ToastHelper.showError(259, e);
      }
   }
   public void takeExternalOrder(int timeToArrive){
      ProgressDialogHelper.show(mContext);
      try
      {
         // Confirms by the full order id, while the Ok branch below removes the order from
         // BourseManager by its int id.
         ServerProxy.GetInstance().ConfirmExternalOrderNew(
               mOrder.getFullOrderId(),
               timeToArrive,
               (exception, result) ->
               {
                  ProgressDialogHelper.hide();
                  if (exception != null)
                  {
                     MessageBox.show(exception.getMessage(), null);
                     return;
                  }
                  // Unlike the general path, the result is passed to no other handler here.
                  if (result.Result ==OrderConfirmationResult.Ok) BourseManager.getInstance().removeOrder(mOrder.getOrderId(), true);
               });
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }


   @Override
   protected void onStop()
   {
      super.onStop();
      // Clears isShowing on every stop, including a dismissal without a choice, so the flag does
      // not stay raised.
      isShowing = false;
   }

}
