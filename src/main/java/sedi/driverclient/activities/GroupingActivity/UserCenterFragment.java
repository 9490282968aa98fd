/*
 * Shows the driver's account menu: profile, photo control, car list, balance and removal of the
 * driver from the device. ButterKnife.bind in onCreateView fills the button fields and attaches
 * the @OnClick handlers through UserCenterFragment_ViewBinding. onDestroyView releases those
 * bindings again. Every handler except photo control finishes the hosting activity after acting.
 */
package sedi.driverclient.activities.GroupingActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.net.transfer_object.ImageInfo;
import sedi.android.objects.Driver;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.balance_activity.BalanceMainActivity;
import sedi.driverclient.activities.car_editor.CarEditorListActivity;
import sedi.driverclient.activities.driver_profile_activity.DriverProfileActivity;
import sedi.driverclient.activities.photo_control_activity.PhotoControlActivity;

public class UserCenterFragment extends Fragment
{
   public static final int LAYOUT = R.layout.fragment_user_center;

   @BindView(R.id.btnDriverProfile)
   Button btnDriverProfile;
   @BindView(R.id.btnPhotocontrol)
   Button btnPhotocontrol;
   @BindView(R.id.btnCarList)
   Button btnCarList;

   /**
    * Returned by ButterKnife.bind; onDestroyView calls unbind on it to clear the view fields and
    * click listeners.
    */
   private Unbinder mUnbinder;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(LAYOUT, container, false);
      // Binding must come before the visibility changes below, which use the bound button fields.
      mUnbinder = ButterKnife.bind(this, view);

      // For the LiveTaxi build type, photo control is hidden while profile and car list are forced
      // visible; other builds keep the layout's defaults.
      if (Application.isBuildType(BuildTypes.LiveTaxi))
      {
         btnPhotocontrol.setVisibility(View.GONE);
         btnDriverProfile.setVisibility(View.VISIBLE);
         btnCarList.setVisibility(View.VISIBLE);
      }
      return view;
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();
      try
      {
         // unbind throws IllegalStateException on a second call, and the catch only logs that, so
         // destroying the view never crashes.
         mUnbinder.unbind();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   @OnClick(R.id.btnPhotocontrol)
   public void requestPhotocontrol()
   {
      startPhotocontrolActivity(null);
   }

   private void startPhotocontrolActivity(ImageInfo[] incorrectPartsArray)
   {
      // Passes the current driver's id from Driver.me() and -1; unlike the other handlers, this
      // one leaves the host activity open.
      startActivity(PhotoControlActivity.getIntent(getContext(), Driver.me().getDriverId(), -1));
   }

   @OnClick(R.id.btnDriverProfile)
   public void showDriverProfileActivity()
   {
      startActivity(DriverProfileActivity.getIntent(getActivity()));
      getActivity().finish();
   }

   @OnClick(R.id.btnCarList)
   public void showCarListActivity()
   {
      startActivity(CarEditorListActivity.getIntent(getActivity()));
      getActivity().finish();
   }

   @OnClick(R.id.btnBalance)
   public void showPartnerActivity()
   {
      startActivity(new Intent(getActivity(), BalanceMainActivity.class));
      getActivity().finish();
   }

   @OnClick(R.id.btnRemoveUser)
   public void removeDriverFromDevice()
   {
      // Removal itself is done by the application instance; the menu is closed afterwards.
      SeDiDriverClient.Instance.removeDriverFromDevice(SeDiDriverClient.Instance);
      getActivity().finish();
   }
}
