/*
 * Posts Android notifications for driver events (personal messages, auctions, new orders, assigned
 * orders) and picks a raw sound resource for each from preference flags cached in fields. One
 * instance is made by with(Context) and read through getInstance(). Each public notify method asks
 * getSoundRes for a sound id, where 0 means silent. It then calls createNotification, which builds
 * the notification on a channel named after that id. The notification and its channel have no
 * sound, and the id is passed to SoundManager instead. updateNotificationState must run again
 * after preferences change, because the flags are read only there.
 */
package sedi.driverclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.taxioptimal.driver.R;

import sedi.android.bourse.OrderProviderType;
import sedi.android.consts.ClientStatus;
import sedi.android.consts.DriverNotificationType;
import sedi.android.media.MediaHelper;
import sedi.android.net.transfer_object.AuctionOfferResult;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderManager;
import sedi.android.ui.ToastHelper;
import sedi.configuration.Prefs;

public class NotificationHelper {
	/**
	 * Fixed ids passed to notify, so a new notification of one kind replaces the one already shown
	 * under that id. messageNotification and showTopMostNotification both use MESSAGE_ID and
	 * replace each other.
	 */
	public static final int MESSAGE_ID = 2;
	public static final int ORDER_ID = 3;
	public static final int AUCTION_ID = 4;
	public static final int ORDER_ASSIGNED_ID = 5;
	/**
	 * Neither EXAMPLE_MESSAGE_ID nor PHOTO_CTRL_ID is listed in the NotificationId annotation
	 * below.
	 */
	public static final int EXAMPLE_MESSAGE_ID = 6;
	public static final int PHOTO_CTRL_ID = 7;
	/**
	 * The MAIN channel is created in the constructor with low importance. SDC_CHANEL_BASE is the
	 * channel for sound id 0 and for every notification below Android O.
	 */
	private static final String SDC_CHANEL_BASE_MAIN = "SDC_NOTIFICATION_MAIN";
	private static final String SDC_CHANEL_BASE = "SDC_NOTIFICATION";
	private final NotificationManager mNotificationManager;
	private final Context mContext;
	/**
	 * Set once by with(); getInstance() returns null until then.
	 */
	private static NotificationHelper mInstance;
	/**
	 * Static, written only by minimaiseApp and null until that runs.
	 */
	private static ClientStatus lastDriverStatus;

	private NotificationHelper(Context context) {
		mContext = context.getApplicationContext();
		// Only the application context is kept, so an Activity passed in is not held by the
		// instance.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Flags must be loaded before any notification is built, since getSoundRes reads them.
		updateNotificationState();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// An existing channel is reused. Re-creating a channel with a known id does not change
			// its importance, so repeated construction keeps the user's settings for it.
			NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(SDC_CHANEL_BASE_MAIN);
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel(SDC_CHANEL_BASE_MAIN, mContext.getString(R.string.DEFAULT_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW);
			}
			mNotificationManager.createNotificationChannel(notificationChannel);
			// The background GPS worker posts its notification on channel "default".
			mNotificationManager.createNotificationChannel(new NotificationChannel("default", mContext.getString(R.string.DEFAULT_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW));
		}

	}

	/**
	 * Only the first call creates the instance. Later calls change nothing, whatever context they
	 * pass. Synchronized so two threads cannot both construct it.
	 */
	public static synchronized void with(Context context) {
		if (mInstance == null) {
			mInstance = new NotificationHelper(context);
		}
	}

	public ClientStatus getLastClientStatus() {
		return lastDriverStatus;
	}

	public static NotificationHelper getInstance() {
		return mInstance;
	}

	public void cancelAllNotification() {
		mNotificationManager.cancelAll();
	}

	public void cancelNotification(@NotificationId int _type) {
		mNotificationManager.cancel(_type);
	}

	public void messageNotification(String text) {
		int soundRes = getSoundRes(DriverNotificationType.Message);
		Notification n = createNotification(mContext.getString(R.string.PersonalMessage), text, R.drawable.ic_email, soundRes);
		mNotificationManager.notify(MESSAGE_ID, n);
	}

	public void showTopMostNotification(String text, String title) {
		Notification n = createNotification(title, text, R.drawable.ic_icon, getSoundRes(DriverNotificationType.Message));
		mNotificationManager.notify(MESSAGE_ID, n);
	}

	public void auctionNotification(String text) {
		int soundRes = getSoundRes(DriverNotificationType.Auction);
		Notification n = createNotification(mContext.getString(R.string.NewAuction), text, R.drawable.ic_auction, soundRes);
		mNotificationManager.notify(AUCTION_ID, n);
	}

	public void exampleMessageNotification() {
		int soundRes = getSoundRes(DriverNotificationType.RushOrder);
		String downloadPathMessage = mContext.getString(R.string.example_notification_message);
		Notification n = createNotification(mContext.getString(R.string.app_name), downloadPathMessage, R.drawable.ic_notification, soundRes);
		mNotificationManager.notify(EXAMPLE_MESSAGE_ID, n);
	}

	/**
	 * Sound depends on all three inputs, while title and small icon depend only on isPreliminary.
	 * Example: preliminary, not today, DriverGroup gives PreliminaryAnotherDayGroup. isToday is
	 * ignored for rush orders. type must not be null, because a switch on a null enum throws
	 * NullPointerException.
	 */
	public void orderNotification(String text, boolean isPreliminary, boolean isToday, OrderProviderType type) {
		int soundRes = isPreliminary ?
				getSoundResourceForPreliminaryOrder(isToday, type)
				: getSoundResourceForRushOrder(type);
		Notification n = createNotification(
				mContext.getString(isPreliminary ? R.string.PreliminaryOrder : R.string.NewBourseOrder),
				text,
				isPreliminary ? R.drawable.dispatcher : R.drawable.ic_cadis,
				soundRes
		);
		mNotificationManager.notify(ORDER_ID, n);
	}

	private int getSoundResourceForRushOrder(OrderProviderType type) {
		switch (type) {
			case DriverGroup:
				return getSoundRes(DriverNotificationType.RushOrderGroup);
			case DriverClient:
				return getSoundRes(DriverNotificationType.RushYourCustomer);
			default:
				return getSoundRes(DriverNotificationType.RushOrder);
		}
	}

	/**
	 * For DriverClient, isToday makes no difference. Every type other than DriverGroup and
	 * DriverClient takes the default branch.
	 */
	private int getSoundResourceForPreliminaryOrder(boolean isToday, OrderProviderType type) {
		switch (type) {
			case DriverGroup:
				return isToday
						? getSoundRes(DriverNotificationType.PreliminaryTodayGroup)
						: getSoundRes(DriverNotificationType.PreliminaryAnotherDayGroup);
			case DriverClient:
				return getSoundRes(DriverNotificationType.PreliminaryYourCustomer);
			default:
				return isToday
						? getSoundRes(DriverNotificationType.PreliminaryToday)
						: getSoundRes(DriverNotificationType.PreliminaryAnotherDay);
		}
	}

	public void orderAssigned(String text) {
		String caption = mContext.getString(R.string.YouTakeAppointedOrder);
		// The assigned-order alert is played here through MediaHelper whether or not mSoundEnabled
		// is set. The preference picks the newer siren file, and voice mode overrides both.
		if (Prefs.getBool("USE_NEW_ALERT_SOUND")) {
			MediaHelper.GetInstance().playOrderAppointed(mVoiceAsNotification ? R.raw.voice_appointed : R.raw.sound_sirena_new, true);
		} else {
			MediaHelper.GetInstance().playOrderAppointed(mVoiceAsNotification ? R.raw.voice_appointed : R.raw.sound_sirena, true);
		}

		// Sound id 0 puts this notification on the SDC_CHANEL_BASE channel.
		Notification n = createNotification(caption, text, R.drawable.dispatcherwork, 0);
		mNotificationManager.notify(ORDER_ASSIGNED_ID, n);
	}

	public void notifyAuctionResult(AuctionOfferResult value) {
		boolean notify = Prefs.getBool("AUCTION_NOTIFICATION");
		// Nothing happens unless both general sound and the auction preference are on. Only
		// AcceptedAsTheBest also plays a sound, and results not matched below are ignored.
		if (mSoundEnabled && notify) {
			if (value == AuctionOfferResult.AcceptedAsTheBest) {
				ToastHelper.show(R.string.OfferBest);
				MediaHelper.GetInstance().playMedia(R.raw.bestprice);
			} else if (value == AuctionOfferResult.Accepted) {
				ToastHelper.show(R.string.OfferMaked);
			} else if (value == AuctionOfferResult.DuplicateOffer) {
				ToastHelper.show(R.string.YouRateIsBest);
			}
		}
	}

	/**
	 * Returns a raw resource id, or 0 for silence. The global switch and the active-order mute are
	 * checked before any per-type setting. Types not named in the switch, such as Assigned, keep
	 * the knock sound. Example: RushOrderGroup with order sound on gives
	 * voice_new_rush_order_group in voice mode and sound_drivergroup_order otherwise.
	 */
	private int getSoundRes(DriverNotificationType type) {
		if (!mSoundEnabled)
			return 0;

		if (muteWithOrder(type))
			return 0;

		int res = R.raw.sound_knock;
		switch (type) {

			case Message:
				if (!mEnableMessageSound) {
					res = 0;
				} else {
					res = mVoiceAsNotification ? R.raw.voice_message : R.raw.sound_message;
				}
				break;

			case PreliminaryAnotherDay:
			case PreliminaryToday:
			case RushOrder:
				if (!mEnableOrderSound) {
					res = 0;
				} else {
					// Voice mode picks a clip per type. Without voice, all three types share
					// sound_newauction.
					res = mVoiceAsNotification
							? type == DriverNotificationType.RushOrder
							? R.raw.voice_new_rush_order
							: type == DriverNotificationType.PreliminaryToday
							? R.raw.voice_prelim_today
							: R.raw.voice_prelim_anoter_day
							: R.raw.sound_newauction;
				}
				break;
			case PreliminaryAnotherDayGroup:
			case PreliminaryTodayGroup:
			case RushOrderGroup:
				if (!mEnableOrderSound) {
					res = 0;
				} else {
					res = mVoiceAsNotification
							? type == DriverNotificationType.RushOrderGroup
							? R.raw.voice_new_rush_order_group
							: type == DriverNotificationType.PreliminaryTodayGroup
							? R.raw.voice_prelim_today_group
							: R.raw.voice_prelim_anoter_day_group
							: R.raw.sound_drivergroup_order;
				}
				break;
			case Auction:
				if (!mEnableOrderSound) {
					res = 0;
				} else {
					res = mVoiceAsNotification ? R.raw.voice_newauction : R.raw.sound_newauction;
				}
				break;
			case RushYourCustomer:
				if (!mEnableOrderSound) {
					res = 0;
				} else {
					res = mVoiceAsNotification ? R.raw.voice_rush_your_customer : R.raw.sound_newauction;
				}
				break;
			case PreliminaryYourCustomer:
				if (!mEnableOrderSound) {
					res = 0;
				} else {
					res = mVoiceAsNotification ? R.raw.voice_prelim_your_customer : R.raw.sound_newauction;
				}
				break;
		}
		return res;
	}

	/**
	 * Mutes only when the current order has an id above 0, the preference is set, and the type is
	 * not Assigned.
	 */
	private boolean muteWithOrder(DriverNotificationType type) {
		MobileOrderInfo order = OrderManager.getInstance().getCurrentOrder();
		return order != null && order.getOrderId() > 0 && !type.equals(DriverNotificationType.Assigned) && mMuteSoundWithActiveOrder;
	}

	private boolean mVoiceAsNotification;
	private boolean mSoundEnabled;
	private boolean mMuteSoundWithActiveOrder;
	private boolean mEnableMessageSound;
	private boolean mEnableOrderSound;

	/**
	 * Flags are cached, so a preference change takes effect only after this runs again.
	 */
	public void updateNotificationState() {
		mVoiceAsNotification = Prefs.getBool("SOUND_NOTIFYCATION");
		mSoundEnabled = Prefs.getBool("SOUND");
		mMuteSoundWithActiveOrder = Prefs.getBool("PROPERTY_MIN_SOUND_NOTIFY_WITH_ORDER");
		mEnableMessageSound = Prefs.getBool("CHAT_SOUND");
		mEnableOrderSound = Prefs.getBool("ALL_ORDER_SOUND");
	}

	private Notification createNotification(String title, String content, int icon, int soundRes) {
		// Pipes become spaces, so "A|B" is shown as "A B". content must not be null.
		String formattedContent = content.replace("|", " ");
		PendingIntent pendingIntent = getPendingIntent(icon);
		String channelName = getChannelName(soundRes);

		// Builder and channel carry no sound, so audio comes only from the SoundManager call
		// below. Priority 2 is NotificationCompat.PRIORITY_MAX, which applies before Android O.
		NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext, channelName)
				.setContentIntent(pendingIntent)
				.setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_icon))
				.setContentTitle(title)
				.setAutoCancel(true)
				.setContentText(formattedContent)
				.setUsesChronometer(true)
				.setSound(null)
				.setWhen(System.currentTimeMillis())
				.setVibrate(new long[]{500})
				.setPriority(2)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(formattedContent));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs on every call. The first creation of an id fixes its importance and silence,
			// and later calls with that id keep them. Example: sound id 0 uses the
			// SDC_NOTIFICATION channel.
			NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("Drivers notification channel");
			notificationChannel.enableLights(true);
			notificationChannel.setShowBadge(true);

			notificationChannel.setSound(null, null);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		// Called whenever sound is enabled, including when soundRes is 0.
		if (mSoundEnabled) {
			SoundManager.Companion.getInstance(mContext).playSong(soundRes);
		}

		return notification.build();
	}

	private String getChannelName(int soundRes) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return SDC_CHANEL_BASE;
		}
		// Each positive sound id gets its own channel, named by its decimal digits. 0 shares the
		// base channel.
		return soundRes > 0 ? String.valueOf(soundRes) : SDC_CHANEL_BASE;
	}

	public void minimaiseApp(String text) {
		// Saves the status for getLastClientStatus, then updates the foreground notification text
		// if the client instance exists.
		lastDriverStatus = OrderManager.getInstance().getCurrentStatus();
		if (null != SeDiDriverClient.Instance)
			SeDiDriverClient.Instance.updateNotificationStatusInForeground(text);
	}

	private PendingIntent getPendingIntent(int icon) {
		Intent intent;
		// Uses the intent held by IntentHandler if there is one, else opens Launcher. In the first
		// case, that shared Intent object receives the new action.
		if (IntentHandler.getInstance().getIntent() == null) {
			intent = new Intent(mContext, Launcher.class);
		} else {
			intent = IntentHandler.getInstance().getIntent();
		}
		// A time-based action makes each intent differ under Intent.filterEquals. With request
		// code 0 and FLAG_UPDATE_CURRENT, a new PendingIntent is therefore made instead of an
		// earlier one being updated.
		intent.setAction(String.valueOf((("requestCode" + System.currentTimeMillis()).hashCode())));

		// FLAG_IMMUTABLE is added only from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		else
			return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Source-only lint check on the ids accepted by cancelNotification.
	 */
	@IntDef({MESSAGE_ID, ORDER_ID, AUCTION_ID, ORDER_ASSIGNED_ID})
	@Retention(RetentionPolicy.SOURCE)
	@interface NotificationId {
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}
}
