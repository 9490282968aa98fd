/*
 * Connects UserCenterFragment to its inflated layout. The constructor looks up five required
 * views, stores three of them as typed Button fields on the fragment, and gives each view a
 * debouncing click listener that calls the matching fragment method. The views are also kept here,
 * so unbind can detach those listeners and clear the fragment's fields. One instance supports a
 * single bind followed by a single unbind.
 */
package sedi.driverclient.activities.GroupingActivity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.taxioptimal.driver.R;

public class UserCenterFragment_ViewBinding implements Unbinder
{
   /**
    * Set by the constructor and nulled by unbind; null means the bindings are already cleared.
    */
   private UserCenterFragment target;

   /**
    * These view references let unbind remove the listeners after the fragment's own fields have
    * been nulled.
    */
   private View driverProfileView;
   private View photocontrolView;
   private View carListView;
   private View balanceView;
   private View removeUserView;

   public UserCenterFragment_ViewBinding(final UserCenterFragment target, View source)
   {
      this.target = target;

      View view;
      // findRequiredView throws if the id is missing from the layout, and the description string
      // names the field and method in that error.
      view = Utils.findRequiredView(source, R.id.btnDriverProfile, "field 'btnDriverProfile' and method 'showDriverProfileActivity'");
      target.btnDriverProfile = Utils.castView(view, R.id.btnDriverProfile, "field 'btnDriverProfile'", Button.class);
      driverProfileView = view;
      // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not start the
      // profile screen twice.
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View p0)
         {
            target.showDriverProfileActivity();
         }
      });
      view = Utils.findRequiredView(source, R.id.btnPhotocontrol, "field 'btnPhotocontrol' and method 'requestPhotocontrol'");
      target.btnPhotocontrol = Utils.castView(view, R.id.btnPhotocontrol, "field 'btnPhotocontrol'", Button.class);
      photocontrolView = view;
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View p0)
         {
            target.requestPhotocontrol();
         }
      });
      view = Utils.findRequiredView(source, R.id.btnCarList, "field 'btnCarList' and method 'showCarListActivity'");
      target.btnCarList = Utils.castView(view, R.id.btnCarList, "field 'btnCarList'", Button.class);
      carListView = view;
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View p0)
         {
            target.showCarListActivity();
         }
      });
      // Balance and remove-user have only a click method and no fragment field, so they need no
      // castView.
      view = Utils.findRequiredView(source, R.id.btnBalance, "method 'showPartnerActivity'");
      balanceView = view;
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View p0)
         {
            target.showPartnerActivity();
         }
      });
      view = Utils.findRequiredView(source, R.id.btnRemoveUser, "method 'removeDriverFromDevice'");
      removeUserView = view;
      view.setOnClickListener(new DebouncingOnClickListener()
      {
         @Override
         public void doClick(View p0)
         {
            target.removeDriverFromDevice();
         }
      });
   }

   @Override
   public void unbind()
   {
      UserCenterFragment target = this.target;
      // A second unbind fails here, before touching any field; the fragment's onDestroyView
      // catches this.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;

      // Clearing the fields and listeners breaks the references between the destroyed views and
      // the fragment in both directions.
      target.btnDriverProfile = null;
      target.btnPhotocontrol = null;
      target.btnCarList = null;

      driverProfileView.setOnClickListener(null);
      driverProfileView = null;
      photocontrolView.setOnClickListener(null);
      photocontrolView = null;
      carListView.setOnClickListener(null);
      carListView = null;
      balanceView.setOnClickListener(null);
      balanceView = null;
      removeUserView.setOnClickListener(null);
      removeUserView = null;
   }
}
