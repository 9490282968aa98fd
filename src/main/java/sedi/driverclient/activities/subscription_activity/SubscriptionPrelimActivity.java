/*
 * Lets a driver create or edit a preliminary order subscription: a pickup address and radius, an
 * optional destination and radius, a start and end time, tariff numbers, an on/off switch and an
 * order-source choice. A positive "id" extra loads an existing subscription through
 * SubscriptionManager into the shared order object; otherwise the form gets default times. Each
 * address must be confirmed by a lookup. The text is fetched over HTTP in a background function,
 * the answer is parsed into a list of matches, and the driver's pick writes a coordinate into
 * order and records the text in oldAddressFrom or oldAddressTo. Saving validates the form against
 * those recorded texts, the radii and the time range, asks for confirmation, copies the fields
 * into order and sends it with ServerProxy.
 */
package sedi.driverclient.activities.subscription_activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.async.IActionFeedback;
import sedi.android.async.IFunc;
import sedi.android.async.ProgressDialogHelper;
import sedi.android.media.SpeechRecognitionHelper;
import sedi.android.net.GeoCoderType;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.objects.Driver;
import sedi.android.subscription.DriverSubscriptionForOrderSourceSystem;
import sedi.android.subscription.DriverSubscriptionForOrderType;
import sedi.android.subscription.MobileDriverSubscriptionForOrder;
import sedi.android.subscription.SeDiGeoDataAddress;
import sedi.android.subscription.SubscriptionManager;
import sedi.android.subscription.YandexAddress;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.MessageBox;
import sedi.android.ui.ToastHelper;
import sedi.android.ui.UserChoiseListener;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.IWhere;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.activities.base_activity.BaseActivity;
import sedi.driverclient.activities.browser_activity.BrowserActivity;

public class SubscriptionPrelimActivity extends BaseActivity
{
    private CheckBox cbEnableSubscription;
    private CheckBox cbOwnerGroupOnly;

    private Spinner snSubscriptionSystem;

    private EditText etDateFrom;
    private EditText etTimeFrom;

    private EditText etDateTo;
    private EditText etTimeTo;

    private AutoCompleteTextView etAddressFrom;
    private AutoCompleteTextView etAddressTo;

    private ImageButton checkAdressFrom;
    private ImageButton checkAdressTo;

    private EditText etRadiusFrom;
    private EditText etRadiusTo;


    private EditText etMinimalCost;
    private EditText etIncludedKm;
    private EditText etNextKmCost;
    private EditText etMinuteCost;
    private EditText etMaxPercentForOrder;

    /**
     * Last address text confirmed through the lookup dialog, or loaded from an edited
     * subscription. Saving refuses when the field text no longer equals it, so any edit after a
     * pick must be checked again.
     */
    String oldAddressFrom = "";
    String oldAddressTo = "";

    /**
     * Taken from the "id" intent extra: zero means a new subscription, and a positive value means
     * editing, which makes setup call LoadSubscription.
     */
    private int subscriptionId = 0;
    /**
     * Single object the whole screen edits. The spinner listener and the address dialog write into
     * it at once, while the remaining fields are copied in only after the save confirmation.
     */
    private MobileDriverSubscriptionForOrder order = new MobileDriverSubscriptionForOrder();
    /**
     * Spinner labels. Their order must match the DriverSubscriptionForOrderSourceSystem constants,
     * because a selected position is mapped to the constant with the same ordinal.
     */
    String[] orderSourceSystem;
    /**
     * Id of the mic button pressed last, or -1 when none is pending; onActivityResult reads it to
     * choose which address field gets the recognized text.
     */
    int voiceButtonRequest = -1;

    /**
     * Chooses both the lookup the check buttons run and the list the dialog matches against, so
     * the two stay paired.
     */
    boolean useSeDiGeoData = true;
    /**
     * Replaced at each lookup and filled when its response arrives; the dialog's click handler
     * searches it for the tapped row.
     */
    QueryList<SeDiGeoDataAddress> sediAddresses;
    QueryList<YandexAddress> yandexAddresses;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_item_info);

        updateTitleInfoWithBack(R.drawable.ic_calendar, R.string.CreatePrelimSubs);

        orderSourceSystem = new String[]
                {
                Application.getInstance().getString(R.string.AllSystem),
                Application.getInstance().getString(R.string.OnlySedi)
                };

        try
        {
            // A missing extra gives 0, which is treated as a new subscription.
            subscriptionId = getIntent().getIntExtra("id", 0);

            //Подписка редактируется.
            if (subscriptionId > 0)
            {
                order = SubscriptionManager.GetInstance().GetSubscriptionById(subscriptionId);
                // Null addresses become "" so the equals checks in saving work, and an edited
                // subscription's stored addresses count as already confirmed.
                oldAddressFrom = order.AddressString == null ? "" : order.AddressString;
                oldAddressTo = order.AddressStringTo == null ? "" : order.AddressStringTo;
            }

            // Must come after loading order, because setup ends by copying order into the fields.
            initUiElements();

        }
        catch (Exception ex)
        {
            // Any failure here only shows error 354, and the screen stays open.
            ToastHelper.showError(354, ex);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back asks before leaving because unsaved edits would be lost; Yes closes through
        // closeActivity.
        if(keyCode == KeyEvent.KEYCODE_BACK) //Кнопка "Назад".
        {
            AlertMessage.show(
                    this,
                    this.getString(R.string.msg_CloseWithoutSave),
                    this.getString(R.string.Close),
                    true,
                    new UserChoiseListener()
                    {
                        @Override
                        public void OnOkClick()
                        {
                            super.OnOkClick();

                            closeActivity(SubscriptionPrelimActivity.this);
                        }
                        @Override
                        public void onCancelClick()
                        {
                            super.onCancelClick();
                        }
                    },
                    new int[]{
                            R.string.Yes,
                            R.string.No});
            // Returning true consumes the key, so the default back handling does not also close
            // the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for request code 1 is handled, and only when recognition succeeded and
        // returned data.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
        {
            ArrayList<String> mVoiceInputIn = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            // The first entry of EXTRA_RESULTS is used. Any value other than the From mic,
            // including -1, sends the text to the destination field, and each branch resets the
            // choice to -1 for the next recording.
            if(voiceButtonRequest == R.id.ibtnMicFrom)
            {
                EditText etAddress = (EditText)findViewById(R.id.etAddressFrom);
                etAddress.setText(mVoiceInputIn.get(0));
                voiceButtonRequest = -1;
            }
            else
            {
                EditText etAddress = (EditText)findViewById(R.id.etAddressTo);
                etAddress.setText(mVoiceInputIn.get(0));
                voiceButtonRequest = -1;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_subscription, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home: //Меню "Вернуться назад"
                // The toolbar back arrow closes without the confirmation that the hardware back
                // key asks for.
                finish();
                return true;

            case R.id.menu_subscription_help: //Меню "Помощь"
                // After the help page opens, the switch falls through to the superclass call
                // below.
                Intent intent = BrowserActivity.getIntent(this, "https://help.vendor.example/mobile/working/robot/");
                startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    //#region Работа с пользовательским интерфейсом.

    private void initUiElements()
    {
        // Finds the form views and wires the spinner, save, mic, address-check, date and time
        // handlers, then fills the form. A failure while wiring shows error 351, and the fill step
        // after the catch still runs.
        try
        {


            ArrayAdapter<String> statusAdapter;

            statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orderSourceSystem);

            statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            etAddressFrom = (AutoCompleteTextView)findViewById(R.id.etAddressFrom);

            etAddressTo = (AutoCompleteTextView)findViewById(R.id.etAddressTo);

            etRadiusFrom = (EditText)findViewById(R.id.etRadiusFrom);
            etRadiusTo = (EditText)findViewById(R.id.etRadiusTo);

            etDateFrom = (EditText)findViewById(R.id.etDateFrom);
            etTimeFrom = (EditText)findViewById(R.id.etTimeFrom);

            etDateTo = (EditText)findViewById(R.id.etDateTo);
            etTimeTo = (EditText)findViewById(R.id.etTimeTo);

            etMaxPercentForOrder = (EditText) findViewById(R.id.etMaxPercentForOrder);

            etMinimalCost = (EditText)findViewById(R.id.etMinimalCost);
            etIncludedKm = (EditText)findViewById(R.id.etIncludeKm);
            etNextKmCost = (EditText)findViewById(R.id.etNextKmCost);
            etMinuteCost = (EditText)findViewById(R.id.etMinuteCost);

            cbEnableSubscription = (CheckBox) findViewById(R.id.cbEnableSubscription);
            cbOwnerGroupOnly = (CheckBox) findViewById(R.id.sn_cbOwnerGroupOnly);

            snSubscriptionSystem = (Spinner) findViewById(R.id.snSubscriptionSystem);
            snSubscriptionSystem.setAdapter(statusAdapter);

            //Обработчик выбора системы-источника заказов.
            snSubscriptionSystem
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Example: position 1 picks the constant with ordinal 1. A position
                            // with no matching constant leaves order.SourceSystem unchanged.
                            DriverSubscriptionForOrderSourceSystem systems[] = DriverSubscriptionForOrderSourceSystem.values();

                            for (DriverSubscriptionForOrderSourceSystem s : systems)
                            {
                                if (s.ordinal() == position) {
                                    order.SourceSystem = s;
                                    break;
                                }
                            }
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

            // Save runs every validation and the confirmation step in SetSubscriptionOnOrder.
            Button btnSave = (Button) findViewById(R.id.btnSaveSubscription);
            btnSave.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SetSubscriptionOnOrder();
                        }
                    });

            checkAdressFrom = (ImageButton)findViewById(R.id.ibtnCheckFrom);
            checkAdressTo = (ImageButton)findViewById(R.id.ibtnCheckTo);

            ImageButton micFrom = (ImageButton)findViewById(R.id.ibtnMicFrom);
            if(micFrom != null)
            {
                micFrom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored before recognition starts, so onActivityResult knows which field
                        // to fill.
                        voiceButtonRequest = R.id.ibtnMicFrom;
                        SpeechRecognitionHelper.run(SubscriptionPrelimActivity.this);
                    }
                });
            }
            ImageButton micTo = (ImageButton)findViewById(R.id.ibtnMicTo);
            if(micTo != null)
            {
                micTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        voiceButtonRequest = R.id.ibtnMicTo;
                        SpeechRecognitionHelper.run(SubscriptionPrelimActivity.this);
                    }
                });
            }

            // Each handler is attached only if its view was found.
            if (checkAdressFrom != null)
                checkAdressFrom
                .setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The adapter comes back empty and is filled when the lookup
                                // answer arrives. The dialog is shown right away, and its rows
                                // appear as they are added.
                                ArrayAdapter<String> arrayAdapter =
                                        useSeDiGeoData
                                            ? CheckAddressInSeDiGeoData(etAddressFrom)
                                            : CheckAddressInYandex(etAddressFrom);

                                ShowObjectDialog(etAddressFrom, arrayAdapter);
                            }
                        });


            if (checkAdressTo != null)
                checkAdressTo
                        .setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // An emptied destination needs no lookup. Clearing
                                        // oldAddressTo makes the empty field match it, so saving
                                        // accepts a subscription without a destination.
                                        if (etAddressTo.getText().toString().length() == 0) {
                                            oldAddressTo = "";
                                            return;
                                        }

                                        ArrayAdapter<String> arrayAdapter =
                                                useSeDiGeoData
                                                    ? CheckAddressInSeDiGeoData(etAddressTo)
                                                    : CheckAddressInYandex(etAddressTo);

                                        ShowObjectDialog(etAddressTo, arrayAdapter);
                                    }
                                });

            if (etDateFrom != null)
            etDateFrom
                    .setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The date picker is given the field it fills in.
                                    MessageBox.showDatePiker(SubscriptionPrelimActivity.this, etDateFrom);

                                    hideKeyboard();
                                }
                            });

            if (etDateTo != null)
            etDateTo
                    .setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    MessageBox.showDatePiker(SubscriptionPrelimActivity.this, etDateTo);
                                    hideKeyboard();
                                }
                            });

            if (etTimeFrom != null)
            etTimeFrom
                    .setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // TimePickerDialog takes the field's current HH:mm text as its
                                    // starting value, so the field must already hold a time.
                                    TimePickerDialog(etTimeFrom);
                                    hideKeyboard();
                                }
                            });

            if(etTimeTo != null)
            etTimeTo
                    .setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    TimePickerDialog(etTimeTo);
                                    hideKeyboard();
                                }
                            });
        }
        catch (Exception ex)
        {
            ToastHelper.showError(351, ex);
        }

        // Runs after the catch, so the form is filled even if a handler failed to attach.
        if(subscriptionId > 0)
            LoadSubscription();
        else
            InitialData();
}

    /**
     * Sets defaults for a new subscription: all source systems, enabled, the group flag from the
     * fresh order, and a half-hour window starting five minutes from now. Errors show code 352.
     */
    private void InitialData()
    {
        try
        {
            snSubscriptionSystem.setSelection(0);
            // Written directly as well, so order matches the spinner without depending on its
            // listener.
            order.SourceSystem = DriverSubscriptionForOrderSourceSystem.All;
            cbEnableSubscription.setChecked(true);
            cbOwnerGroupOnly.setChecked(order.OwnGroupOnly);

            // The start is five minutes ahead; for example, a screen opened at 10:00 shows 10:05
            // to 10:35.
            DateTime dtFrom = DateTime.now().plusMinutes(5);

            // Each date is taken from its own shifted time, so near midnight the end can fall on
            // the next day, e.g. 23:50 gives 23:55 today and 00:25 tomorrow.
            String dateFrom = dtFrom.toString("dd.MM.yyyy");
            String timeFrom = dtFrom.toString("HH:mm");

            etDateFrom.setText(dateFrom);
            etTimeFrom.setText(timeFrom);

            DateTime dtTo = dtFrom.plusMinutes(30);
            String timeTo = dtTo.toString("HH:mm");

            etDateTo.setText(dtTo.toString("dd.MM.yyyy"));
            etTimeTo.setText(timeTo);
        }
        catch (Exception ex)
        {
            ToastHelper.showError(352, ex);
        }
    }

    /**
     * Copies an existing order into the form; errors show code 353.
     */
    private void LoadSubscription()
    {
        try
        {
            etRadiusFrom.setText(String.valueOf(order.Radius));

            // The destination radius is optional. Null shows an empty field; otherwise it shows
            // one decimal with a dot regardless of device locale, so 2 shows "2.0" and 1.5 shows
            // "1.5".
            String radiusTo = order.DestinationPointRadius == null ? "" : String.format(Locale.ENGLISH, "%.1f", order.DestinationPointRadius);

            etRadiusTo.setText(radiusTo);

            String addressFrom = order.AddressString == null ? "" : String.valueOf(order.AddressString);
            String addressTo = order.AddressStringTo == null ? "" : String.valueOf(order.AddressStringTo);

            etAddressFrom.setText(addressFrom);
            etAddressTo.setText(addressTo);

            // Date and time go into separate fields, the same split that saving joins back through
            // GetDateTimeFromString.
            String dateTimeFrom = Utils.GetDate(order.TimeFrom);
            String dateTimeTo = Utils.GetDate(order.TimeTo);

            String timeFrom = Utils.GetTime(order.TimeFrom);
            String timeTo = Utils.GetTime(order.TimeTo);

            etDateFrom.setText(dateTimeFrom);
            etDateTo.setText(dateTimeTo);

            etTimeFrom.setText(timeFrom);
            etTimeTo.setText(timeTo);

            etMinimalCost.setText(String.valueOf(order.MinCost));
            etIncludedKm.setText(String.valueOf(order.KmIncludedInMinCost));
            etNextKmCost.setText(String.valueOf(order.KilometerCost));
            etMinuteCost.setText(String.valueOf(order.MinuteCost));
            etMaxPercentForOrder.setText(String.valueOf(order.getMaxPercentForOrder()));

            cbEnableSubscription.setChecked(order.TurnedOn);
            cbOwnerGroupOnly.setChecked(order.OwnGroupOnly);

            // Selects the spinner row whose position equals the stored system's ordinal.
            DriverSubscriptionForOrderSourceSystem systems[] = DriverSubscriptionForOrderSourceSystem.values();
            for(DriverSubscriptionForOrderSourceSystem s: systems){
                if(order.SourceSystem.equals(s)){
                    snSubscriptionSystem.setSelection(s.ordinal());
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ToastHelper.showError(353, ex);
        }
    }

    //#endregion

    //#region Проверка адреса

    private ArrayAdapter<String> CheckAddressInSeDiGeoData(EditText etAddress)
    {
        // Looks up the field's text on the server address service and returns an adapter that is
        // filled later from the response's "items" array. An empty field returns an empty adapter
        // with no request and no progress dialog.
        hideKeyboard();

        final ArrayAdapter<String> result = new ArrayAdapter<String>(getBaseContext(),
                R.layout.list_item, R.id.tvListItem);

        // A one-element array lets the background function hand its string to the feedback
        // callback, since anonymous classes may only capture effectively final locals.
        final String json[] = new String[1];

        if(etAddress.getText().toString().length() < 1)
            return result;

        ProgressDialogHelper.show(SubscriptionPrelimActivity.this, R.string.Check);

        // A new list per lookup means the dialog matches only against the latest answer.
        sediAddresses = new QueryList<>();

        AsyncAction.run(new IFunc<Object>()
        {
            @Override
            public Object Func() throws Exception
            {
                json[0] = GetAddressFromSeDiGeoData(etAddress);

                return null;
            }
        },
                new IActionFeedback<Object>()
                {
                    @Override
                    public void FeedbackUiThread(Exception error, Object data)
                    {
                        try
                        {
                            // Hidden before parsing, so an empty or unparseable response, which
                            // throws below and shows error 346, does not leave the progress dialog
                            // up.
                            ProgressDialogHelper.hide(); //Скрываем диалог ожидания.

                            JSONObject addressList = new JSONObject(json[0]);
                            JSONArray list = addressList.getJSONArray("items");

                            for(int i = 0; i < list.length(); i++)
                            {
                                JSONObject object = list.getJSONObject(i);

                                SeDiGeoDataAddress address = new SeDiGeoDataAddress(object);

                                String objText = address.getAddressString();

                                // Example: a 20-character address shows as "\n" + address + "\n",
                                // which makes the row taller, while one of 30 characters or more
                                // is shown unchanged. The dialog trims this padding when matching.
                                if (objText.length() < 30) //подгоняем строку для отображения в дилоговом окне выбора адреса.
                                {
                                    objText = "\n" + objText + "\n";
                                }

                                // The stored object keeps the unpadded text that the dialog
                                // compares against.
                                sediAddresses.add(new SeDiGeoDataAddress(object));
                                result.add(objText);
                            }
                        }
                        catch (Exception ex)
                        {
                            ToastHelper.showError(346, ex);
                        }
                    }
                });

        return result;
    }

    /**
     * Same flow as the server lookup, but against the Yandex geocoder's JSON. Each
     * response.GeoObjectCollection.featureMember entry gives a display text from
     * GeoObject.metaDataProperty.GeocoderMetaData.text and a position from GeoObject.Point.pos.
     */
    private ArrayAdapter<String> CheckAddressInYandex(EditText etAddress)
    {
        hideKeyboard();

        final ArrayAdapter<String> result = new ArrayAdapter<String>(getBaseContext(),
                R.layout.list_item, R.id.tvListItem);

        final String json[] = new String[1];

        if(etAddress.getText().toString().length() < 1)
            return result;

        ProgressDialogHelper.show(SubscriptionPrelimActivity.this, R.string.Check);

        yandexAddresses = new QueryList<>();

        AsyncAction.run(new IFunc<Object>()
        {
            @Override
            public Object Func() throws Exception
            {
                json[0] = GetAddressFromYandex(etAddress);

                return null;
            }
        },
                new IActionFeedback<Object>()
                {
                    @Override
                    public void FeedbackUiThread(Exception error, Object data)
                    {
                        try
                        {
                            ProgressDialogHelper.hide(); //Скрываем диалог ожидания.

                            JSONObject addressList = new JSONObject(json[0]);
                            JSONObject response = addressList.getJSONObject("response");

                            JSONObject obj = response.getJSONObject("GeoObjectCollection");
                            JSONArray jsonArray = new JSONArray(String.valueOf(obj.getJSONArray("featureMember")));

                            for(int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject object1 = jsonArray.getJSONObject(i);
                                JSONObject object2 = object1.getJSONObject("GeoObject");
                                JSONObject object3 = object2.getJSONObject("metaDataProperty");
                                JSONObject object4 = object3.getJSONObject("GeocoderMetaData");
                                JSONObject obj4 = object2.getJSONObject("Point");

                                String objText = object4.getString("text");

                                if (objText.length() < 30) //подгоняем строку для отображения в дилоговом окне выбора адреса.
                                {
                                    objText = "\n" + objText + "\n";
                                }

                                // pos holds two numbers separated by a space, which
                                // fromStringWithRevert splits on " ".
                                String position = obj4.getString("pos");

                                // Stored with the same padded text as the row, so the dialog
                                // matches it without trimming.
                                yandexAddresses.add(new YandexAddress(objText, LatLong.fromStringWithRevert(position, " ")));
                                result.add(objText);
                            }
                        }
                        catch (Exception ex)
                        {
                            ToastHelper.showError(346, ex);
                        }
                    }
                });

        return result;
    }

    /**
     * Shows the lookup rows. Tapping one finds the stored match by its text, puts the match's
     * address into the field, stores its coordinate in order as pickup or destination by the
     * field's id, and records the text as confirmed.
     */
    private void ShowObjectDialog(final EditText etAddress, final ArrayAdapter<String> arrayAdapter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(this.getString(R.string.Select));
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                // If the list is empty, these defaults are used. That clears the field and the
                // confirmed text, so saving then asks for a new check.
                LatLong coordinate = new LatLong();
                String addressString = "";

                if(useSeDiGeoData)
                {
                    if (sediAddresses != null && !sediAddresses.isEmpty()) {
                        SeDiGeoDataAddress object = sediAddresses.FirstOrDefault(new IWhere<SeDiGeoDataAddress>() {
                            @Override
                            public boolean Condition(SeDiGeoDataAddress element) {
                                // Trim removes the newline padding added to short rows.
                                return element.getAddressString().equals(arrayAdapter.getItem(arg1).trim());
                            }
                        });

                        addressString = object.getAddressString();
                        coordinate = object.getCoordinates();
                    }
                }
                else
                {
                    if (yandexAddresses != null && !yandexAddresses.isEmpty()) {

                        YandexAddress yandexAddress = yandexAddresses.FirstOrDefault(new IWhere<YandexAddress>() {
                            @Override
                            public boolean Condition(YandexAddress element) {
                                return element.getDescription().equals(arrayAdapter.getItem(arg1));
                            }
                        });

                        coordinate = yandexAddress.getCoordinate();
                        addressString = yandexAddress.getDescription();
                    }
                }

                // The field and the old address both get the matched entry's text (a short SeDi
                // row's padding left out), and saving compares these two.
                etAddress.setText(addressString);

                // The field's view id decides whether the pick sets the pickup or the destination
                // coordinate.
                if(etAddress.getId() == R.id.etAddressFrom) {
                    order.CoordinateToSearchFrom = coordinate;
                    oldAddressFrom = addressString;
                }
                else if(etAddress.getId() == R.id.etAddressTo) {
                    order.CoordinateToSearchTo = coordinate;
                    oldAddressTo = addressString;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Joins the date and time texts and parses them as "dd.MM.yyyy HH:mm", e.g. a date followed by
     * "07:05". Unparseable text shows error 350 and yields the current time, which the range
     * checks then compare like any other value.
     */
    private DateTime GetDateTimeFromString(String date, String time)
    {
        try
        {
            DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

            String dtString = date + " " + time;

            return DateTime.parse(dtString, dateTimeFormat);
        }
        catch (Exception ex)
        {
            ToastHelper.showError(350, ex);
            return DateTime.now();
        }
    }

    /**
     * Opens a 24-hour picker preset from the field and writes the chosen time back as HH:mm.
     */
    private void TimePickerDialog(final EditText Time)
    {
        try
        {
            // Keeps digits and dots, so "07:30" becomes "0730", giving hour 7 and minute 30. Text
            // with fewer than four characters left throws and shows error 356 without opening a
            // dialog.
            String currentTime = Time.getText().toString().replaceAll("[^\\d.]", "");

            int hour = Integer.parseInt(currentTime.substring(0, 2));
            int minute = Integer.parseInt(currentTime.substring(2, 4));

            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
            View view = inflater.inflate(R.layout.timepicker_layout, null);

            final TimePicker picker = (TimePicker) view.findViewById(R.id.timePicker);

            picker.setIs24HourView(true);

            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);

            AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionPrelimActivity.this)
                    .setTitle(getString(R.string.SelectTime))
                    .setView(view);

            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pads to two digits, e.g. 7 becomes "07", so the field keeps the
                            // HH:mm shape that GetDateTimeFromString and this method expect.
                            String hour = picker.getCurrentHour() < 10 ? "0" + picker.getCurrentHour().toString() : picker.getCurrentHour().toString();
                            String minute = picker.getCurrentMinute() < 10 ? "0" + picker.getCurrentMinute().toString() : picker.getCurrentMinute().toString();

                            Time.setText(String.format("%s:%s", hour, minute));

                        }
                    });
                }
            });

            builder.create().show();

        }
        catch (Exception ex)
        {
            ToastHelper.showError(356, ex);
        }
    }

    /**
     * Returns a positive whole number or 0: "" gives 0, "12" gives 12, "-3" gives 0, and "1.5"
     * fails to parse and gives 0.
     */
    private int getIntValue(String value) //получение типа int из строки.
    {
        int parsed;
        try{
            if(!(value.length() > 0)) return 0;
            parsed = Integer.parseInt(value);
        }catch(NumberFormatException e){
            e.printStackTrace();
            parsed = 0;
        }
        return parsed > 0 ? Integer.parseInt(value) : 0;
    }

    /**
     * Returns a positive number or 0 and also accepts a comma as the decimal mark. "2.5" gives
     * 2.5; "2,5" fails first and then gives 2.5 once the comma is replaced; "-1" and "abc" give 0.
     */
    private double getDoubleValue(String value) //получение типа double из строки.
    {
        double parsed = 0;

        if(!(value.length() > 0)) return parsed;
        try
        {
            parsed = Double.parseDouble(value);
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
            String newStr = value.replace(",", ".");
            try
            {
                parsed = Double.parseDouble(newStr) > 0 ? Double.parseDouble(newStr) : 0;
            }
            catch(NumberFormatException e2)
            {
                parsed = 0;
            }
        }
        return parsed > 0 ? parsed : 0;
    }

    //#endregion

    //#region Работа с предварительной подпиской

    /***
     * Сохранение предварительной подписки.
     */
    private void SetSubscriptionOnOrder()
    {
        // Both times are parsed before any check; these final values are used later inside the
        // confirmation callback.
        final DateTime dateTimeFrom =
                GetDateTimeFromString(etDateFrom.getText().toString(), etTimeFrom.getText().toString());

        final DateTime dateTimeTo =
                GetDateTimeFromString(etDateTo.getText().toString(), etTimeTo.getText().toString());

        // The pickup must be non-empty and exactly the text picked in the lookup dialog or loaded,
        // so typed but unchecked text is refused.
        if(!oldAddressFrom.equals(etAddressFrom.getText().toString()) || oldAddressFrom.length() == 0)
        {
            ToastHelper.showLong(getString(R.string.msg_AddressNotChecked));
            etAddressFrom.requestFocus();
            return;
        }
        else if(!oldAddressTo.equals(etAddressTo.getText().toString()))
        {
            ToastHelper.showLong(getString(R.string.msg_AddressNotChecked));
            etAddressTo.requestFocus();
            return;
        }
        else if(etAddressTo.getText().toString().length() == 0){
            order.CoordinateToSearchTo = new LatLong(0.0, 0.0);
        }

        // The pickup radius must parse to a positive number; "", "0" and "abc" all become 0 and
        // are refused.
        if(getDoubleValue(etRadiusFrom.getText().toString()) <= 0)
        {
            ToastHelper.showLong(getString(R.string.msg_RadiusNotBuNull));
            etRadiusFrom.requestFocus();
            return;
        }
        else if(getDoubleValue(etRadiusTo.getText().toString()) <= 0 && oldAddressTo.length() > 0)
        {
            ToastHelper.showLong(getString(R.string.msg_RadiusNotBuNull));
            etRadiusTo.requestFocus();
            return;
        }
        else if(dateTimeFrom.getMillis() >= dateTimeTo.getMillis() ||
                dateTimeFrom.toString("dd.MM.yyyy HH:mm").contains(dateTimeTo.toString("dd.MM.yyyy HH:mm")))
        {
            ToastHelper.showLong(getString(R.string.msg_DateFromBigDateTo));
            etDateFrom.requestFocus();
            return;
        }
        else if(SubscriptionManager.GetInstance().SubscriptionCrossingTime(dateTimeFrom, dateTimeTo, order))
        {
            ToastHelper.showLong(getString(R.string.msg_SubscriptionCrossingTime));
            etDateFrom.requestFocus();
            return;
        }

        CharSequence msgConfirmSaveSubscription;

        // An enabled subscription gets its confirmation text shown in red through an HTML font
        // tag, and a disabled one gets a plain string.
        if (cbEnableSubscription.isChecked())
        {
            String msgTurnedOn =
                    getString(R.string.msg_SaveTurnedOnPrelimSubscriptionQuery);

            msgTurnedOn =
                    "<font color='" + "#FF0000" + "'>" + msgTurnedOn + "</font>";

            msgConfirmSaveSubscription = Html.fromHtml(msgTurnedOn);
        }
        else {
            msgConfirmSaveSubscription =
                    getString(R.string.msg_SaveTurnedOffSubscriptionQuery);
        }

        MessageBox.show(msgConfirmSaveSubscription, getString(R.string.CreateSubscriptionQuery), new UserChoiseListener() {
            @Override
            public void OnOkClick() {
                try
                {
                    super.OnOkClick();

                    // Form values are copied into order only after the driver confirms, so
                    // cancelling leaves these fields of order as they were.
                    order.DriverId = Driver.me().getDriverId();

                    order.Radius = getDoubleValue(etRadiusFrom.getText().toString());

                    // Without a confirmed destination, the previous DestinationPointRadius stays
                    // untouched.
                    if (oldAddressTo.length() > 0)
                        order.DestinationPointRadius = getDoubleValue(etRadiusTo.getText().toString());

                    // Times are stored as text in the same pattern the form parses.
                    order.TimeFrom = dateTimeFrom.toString("dd.MM.yyyy HH:mm");
                    order.TimeTo = dateTimeTo.toString("dd.MM.yyyy HH:mm");

                    order.MinCost = 0;

                    order.MinCost = getIntValue(etMinimalCost.getText().toString());
                    order.KmIncludedInMinCost = getIntValue(etIncludedKm.getText().toString());
                    order.KilometerCost = getIntValue(etNextKmCost.getText().toString());
                    order.MinuteCost = getIntValue(etMinuteCost.getText().toString());
                    order.AddressString = etAddressFrom.getText().toString();
                    order.AddressStringTo = etAddressTo.getText().toString();
                    order.TurnedOn = cbEnableSubscription.isChecked();
                    order.OwnGroupOnly = cbOwnerGroupOnly.isChecked();
                    order.setMaxPercentForOrder(
                            Utils.parseInt(etMaxPercentForOrder.getText().toString()));
                    // Every save from this screen marks the subscription as preliminary.
                    order.Type = DriverSubscriptionForOrderType.Preliminary;

                    try {

                        ProgressDialogHelper.show(SubscriptionPrelimActivity.this, R.string.Saving);

                        AsyncAction.run(new IFunc<Object>() {
                            @Override
                            public Object Func() throws Exception {
                                // Sends the whole order with the driver's id; any exception thrown
                                // here reaches the feedback as error.
                                ServerProxy.GetInstance()
                                        .ChangeMobileDriverSubscriptionForOrder(
                                                Driver.me().getDriverId(), order);
                                return null;
                            }
                        }, new IActionFeedback<Object>() {
                            @Override
                            public void FeedbackUiThread(Exception error, Object result) {
                                ProgressDialogHelper.hide();
                                // On failure the exception text is shown and the screen stays open
                                // for another try; on success it closes.
                                if (error != null) {
                                    ToastHelper.showLong(error.toString());
                                } else {
                                    ToastHelper.showShort(getString(R.string.SubscriptionSaveSuccess));
                                    ActivityClose();
                                }

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (Exception ex)
                {
                    ToastHelper.showError(355, ex);
                }
            }

            @Override
            public void OnCancelButtonClick() {
                super.OnCancelButtonClick();
            }

        }, true, new int[]{
                R.string.Yes,
                R.string.No});
    }
    /**
     * Called after a successful save.
     */
    private void ActivityClose()
    {
        finish();
    }

    //#endregion

    //#region Получение адреса по результату поиска

    public String GetAddressFromYandex(EditText myAddress)
    {
        // Builds the geocoder URL from the field's text and fetches it, returning the body or ""
        // on failure. The request blocks, and both callers here run it inside the IFunc passed to
        // AsyncAction.run.
        return throughtOKHttpClient(BuildYandexSearchURL(myAddress.getText().toString()),
                myAddress.getText().toString());
    }

    /**
     * Same as the Yandex fetch, but against the server's address search URL.
     */
    public String GetAddressFromSeDiGeoData(EditText myAddress) {
        return throughtOKHttpClient(BuildSeDiGeoDataSearchURL(myAddress.getText().toString()),
                myAddress.getText().toString());
    }

    /**
     * The host comes from Utils.getServerApiURL, and the address is URL-encoded into the
     * searchText parameter.
     */
    private String BuildSeDiGeoDataSearchURL(String address) {
        return "https://" + Utils.getServerApiURL() + ":12013" +
                "/api/AddressCache/GetAddress?searchText=" + encodeQueryValue(address);
    }

    private String BuildYandexSearchURL(String address) {
        String URL;
        String key = Application.getDataStorage().getGeoInformation().getKey(GeoCoderType.Yandex);
        // An empty stored Yandex key falls back to the default key resource; format=json and
        // sco=latlong are sent with every request.
        URL = "https://geocode-maps.yandex.ru/1.x/?format=json&" +
                "sco=latlong" + "&geocode=" + encodeQueryValue(address) + "&apikey=" +
                (key.equalsIgnoreCase("") ? getResources().getString(R.string.default_yandex_key) : key);
        return URL;
    }

    // Кодирует значение для подстановки в параметр запроса.
    private String encodeQueryValue(String value)
    {
        // Form-encodes as UTF-8, e.g. "a b&c" becomes "a+b%26c"; if the encoding fails, the error
        // is logged and the raw value is returned.
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogUtil.log(e);
            return value;
        }
    }


    //#endregion

    //#region Выполнение запросов с помощью библиотеки OKHTTP


    private String throughtOKHttpClient(String url, String request){
        // Performs a blocking GET and returns the body with its lines joined without separators,
        // which still parses as JSON. A non-success status gives "", and an IOException gives
        // whatever was read so far.
        StringBuilder stringBuilder = new StringBuilder();
        try{
            URLEncoder.encode(request, "UTF-8");
        } catch (UnsupportedEncodingException e){
            LogUtil.log(e);
        }

        OkHttpClient client = new OkHttpClient();
        String key = Application.getDataStorage().getGeoInformation().getKey(GeoCoderType.Yandex);
        key = key.equalsIgnoreCase("") ? getResources().getString(R.string.default_yandex_key) : key;

        Request httpRequest = new Request.Builder()
                .url(url).build();

        // Execution goes through FirebasePerfOkHttpClient so the call is traced by Firebase
        // Performance Monitoring; try-with-resources closes the response on every path.
        try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(httpRequest))) {
            if(response.isSuccessful() == false)
                return stringBuilder.toString();
            // The body is read with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
            String next = null;
            while((next = reader.readLine()) != null){
                stringBuilder.append(next);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}
