/*
 * Shows a help menu whose buttons open another screen, an in-app browser page or an external link
 * through an ACTION_VIEW intent. After launching, each handler finishes the hosting activity, so
 * leaving the target does not return to this menu. onViewCreated first fills the button fields
 * through initView, then attaches listeners and hides the offer button when
 * SeDiDriverClient.PublicOffer is null. The contacts button is the odd one: without full
 * authorization it only closes the activity, otherwise it shows a group-info dialog built on the
 * application instance.
 */
package sedi.driverclient.activities.GroupingActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.fabrics.BuildTypes;
import sedi.android.utils.Utils;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.activities.browser_activity.BrowserActivity;
import sedi.driverclient.activities.informationActivity.InformationActivity;
import sedi.driverclient.dialogs.GroupInfoDialog;

public class HelpFragment extends Fragment
{
   public static final int LAYOUT = R.layout.fragment_help;

   private Button mButtonInformation;
   private Button btnHelp;
   private Button btnPrivacy;
   private Button btnOffer;
   private Button btnRules;
   private Button mButtonContacts;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(LAYOUT, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // initView must run first, because the listener and visibility calls below dereference the
      // button fields it fills.
      initView(view);

      mButtonInformation.setOnClickListener(view1 -> onInformationClick());
      btnHelp.setOnClickListener(view12 -> onHelpClick());
      mButtonContacts.setOnClickListener(view13 -> onContactsClick());
      btnPrivacy.setOnClickListener(view14 -> onPrivacyClick());
      btnRules.setOnClickListener(view15 -> onRulesClick());
      btnOffer.setOnClickListener(view16 -> onOfferClick());

      // onOfferClick reads PublicOffer.Link, so the button is hidden whenever PublicOffer is null
      // at the time the view is created.
      btnOffer.setVisibility(SeDiDriverClient.PublicOffer == null ? View.GONE : View.VISIBLE);
      btnHelp.setVisibility(Application.isBuildType(BuildTypes.LiveTaxi) ? View.GONE : View.VISIBLE);
      btnHelp.setVisibility(Application.isBuildType(BuildTypes.MyTaxiPro) ? View.GONE : View.VISIBLE);


   }

   private void initView(View view)
   {
      btnHelp = (Button) view.findViewById(R.id.btnHelp);
      mButtonInformation = (Button) view.findViewById(R.id.btnInformation);
      mButtonContacts = (Button) view.findViewById(R.id.btnContacts);
      btnPrivacy = (Button) view.findViewById(R.id.btnPrivacy);
      btnRules = (Button) view.findViewById(R.id.btnRules);
      btnOffer = (Button) view.findViewById(R.id.btnOffer);
   }

   private void onContactsClick()
   {
      // Without full authorization no dialog is shown and the activity simply closes.
      if (!SeDiDriverClient.IsFullAuthorized)
      {
         // getActivity returns null once the fragment is detached, so every finish call in this
         // class is guarded this way.
         if (getActivity() != null) getActivity().finish();
         return;
      }

      // The dialog is built on SeDiDriverClient.Instance rather than on this fragment's activity,
      // which is finished right after show.
      final GroupInfoDialog dlg = new GroupInfoDialog(SeDiDriverClient.Instance);
      dlg.setCancelable(true);
      dlg.show();

      if (getActivity() != null) getActivity().finish();

   }

   private void onInformationClick()
   {
      Intent intent = new Intent(getActivity(), InformationActivity.class);
      startActivity(intent);
      if (getActivity() != null) getActivity().finish();

   }
   void onHelpClick()
   {
      // Opens a fixed help address inside the app's own BrowserActivity, not in an external app.
      startActivity(BrowserActivity.getIntent(getActivity(), "https://help.vendor.example/mobile/"));
      if (getActivity() != null) getActivity().finish();

   }
   void onPrivacyClick()
   {
      // Utils.getPrivacyURL supplies the address, and whichever app handles ACTION_VIEW for it
      // opens the page.
      final Uri uri = Uri.parse(Utils.getPrivacyURL());
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(i);
      if (getActivity() != null) getActivity().finish();

   }
   void onRulesClick()
   {
      final Uri uri = Uri.parse("https://vendor.example/m/apps/rules/bourse.html");
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(i);
      if (getActivity() != null) getActivity().finish();

   }
   void onOfferClick()
   {
      final Uri uri = Uri.parse(SeDiDriverClient.PublicOffer.Link);
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(i);
      if (getActivity() != null) getActivity().finish();

   }

}
