/*
 * Dialog for writing a text message and sending it to a list of receivers and, when a role is
 * given, to that user role through ServerProxy. Views are bound with ButterKnife. The speech
 * button stores the edit field in SeDiDriverClient.etTempRecognition and then starts
 * SpeechRecognitionHelper.
 */
package sedi.driverclient;

import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.media.SpeechRecognitionHelper;
import sedi.android.messaging.MessageReceiver;
import sedi.android.messaging.UserRoleType;
import sedi.android.net.remote_command.ServerProxy;
import sedi.android.ui.AlertMessage;
import sedi.android.ui.ThemeSelector;
import sedi.android.ui.ToastHelper;

public class CreateMessageForm extends AppCompatDialog{

	private final Context mContext;
	@BindView(R.id.etMessage)
	EditText etMessage;
	@BindView(R.id.createMessageLayout)
	LinearLayout llBackgroung;
	/**
	 * Null or empty recs leave this list empty; null entries inside recs are kept but skipped when
	 * sending.
	 */
	private List<MessageReceiver> recepients = new ArrayList<>();

	/**
	 * Роль пользователя, которому мы шлем сообщение
	 */
	private UserRoleType mRoleType;


	public CreateMessageForm(Context context, MessageReceiver[] recs, UserRoleType roleType) {
		super(context, R.style.TitleDialog);
		setTitle(R.string.NewMessage);
		setContentView(R.layout.dialog_new_message);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		ButterKnife.bind(this);
		mContext = context;

		if (recs != null && recs.length>0) {
			recepients.addAll(Arrays.asList(recs));
		}
		// A null role leaves mRoleType null, and then no role message is sent.
		if(roleType != null)
			mRoleType = roleType;

		initUi();
	}

	@OnClick(R.id.btnSend)
	public void send(){
		sendMessage();
	}

	@OnClick(R.id.SpeechButton)
	public void callSpeech(){
		// The shared field is set before recognition starts, so it points at this dialog's edit
		// text.
		SeDiDriverClient.etTempRecognition = etMessage;
		SpeechRecognitionHelper.run(SeDiDriverClient.Instance);
	}

	private void initUi() {
		llBackgroung.setBackgroundColor(ThemeSelector.getBackgroundColor());
		etMessage.setTextColor(ThemeSelector.getTextColor());
	}

	private void sendMessage() {
		try {
			String message = etMessage.getText().toString();
			if (TextUtils.isEmpty(message)) {
				AlertMessage.show(mContext, mContext.getString(R.string.empty_value_message));
				return;
			}
			// Each receiver is sent to separately; a failure shows a toast with code 155 and the
			// loop goes on with the next receiver.
			for (MessageReceiver rec : recepients) {
				if (rec != null) {
					try {
						SeDiDriverClient.Instance.sendMessage(rec, message);
					} catch (Exception e) {
						ToastHelper.showError(155, e);
					}
				}
			}

			if(mRoleType != null){
				// Если задан адресат (роль водителей) - шлём на сервер
				ServerProxy.GetInstance().SendMessageForRoule(mRoleType, message);
			}

			// The dialog closes even if some receiver sends failed. An exception from the role
			// send skips dismiss and shows code 156 instead.
			dismiss();
		} catch (Exception e) {
			ToastHelper.showError(156, e);
		}
	}

	/**
	 * Static helper for one receiver that needs no dialog; errors become a toast with code 157.
	 */
	public static void sendMessage(MessageReceiver rec, String message) {
		try {
			SeDiDriverClient.Instance.sendMessage(rec,	message);
		} catch (Exception e) {
			ToastHelper.showError(157, e);
		}
	}

}
