/*
 * Holds one exchange order offered to the driver: ids, offer text, costs, withholding strings,
 * geopoints and auction state, plus logic for distance, list visibility and an auction countdown.
 * Distance runs from the driver's location, or from the current order's last route point when the
 * DISTANCE_FROM_ORDER_LAST_POINT pref is set, to the first order geopoint. It is measured in a
 * straight line or over roads through OSRM, and updateDistance caches it in mDistanceToOrder.
 * isVisibilityOrder then reads that cache for its radius and max-distance checks. The countdown
 * only runs after CreateAuctionTimer, and only for UpAuction or DownAuction orders.
 */
package sedi.android.bourse;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Chronometer;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import sedi.android.async.AsyncAction;
import sedi.android.async.IAction;
import sedi.android.consts.VoiceFileType;
import sedi.android.geo_location.LocationService;
import sedi.android.geo_location.SediOsrmManager;
import sedi.android.net.transfer_object.DriverOrderPaymentType;
import sedi.android.net.transfer_object.DriverWithholdingWithInterval;
import sedi.android.net.transfer_object.HideFields;
import sedi.android.net.transfer_object.LatLong;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.orders.OrderManager;
import sedi.android.taximeter.MobileSpecialService;
import sedi.android.ui.MainViewManager;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.BourseManager;
import sedi.android.utils.DisplayFilters;
import sedi.android.utils.GeoTools;
import sedi.android.utils.LogUtil;
import sedi.android.utils.Units;
import sedi.android.utils.Utils;
import sedi.configuration.MobileDriverFilter;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.IgnoreSerializationAttribute;

public class BourseOrderInfo
{
	private double AvailableBonus;

	private double BonusToBalance;

	private double CalculatedCost;

	private double Cost;

	private int CouponDiscount;

	private double Distance;

	private int MaxCorrectionPercent;

	private int MinCorrectionPercent;

	private double RecommendedOfferedValue;

	private boolean StakedGreenOrder;

	/**
	 * Withholding text that getHoldingPercent reads first for auction orders.
	 */
	public String StartAuctionWithholding;

	/**
	 * Withholding text for non-auction orders, read by getTakeWithholding and getHoldingPercent
	 * before falling back to the offer message.
	 */
	public String TakeWithholding;

	private boolean driverSelected;
	private DriverWithholdingWithInterval[] driverWithholdingWithIntervals;

	public double getCalculatedCost()
	{
		return this.CalculatedCost;
	}

	public void setCalculatedCost(double value)
	{
		this.CalculatedCost = value;
	}

	public int getMinCorrectionPercent()
	{
		return MinCorrectionPercent;
	}

	public void setMinCorrectionPercent(int minCorrectionPercent)
	{
		MinCorrectionPercent = minCorrectionPercent;
	}

	public int getMaxCorrectionPercent()
	{
		return MaxCorrectionPercent;
	}

	public void setMaxCorrectionPercent(int maxCorrectionPercent)
	{
		MaxCorrectionPercent = maxCorrectionPercent;
	}

	public boolean isDriverSelected()
	{
		return driverSelected;
	}

	public void setDriverSelected(boolean driverSelected)
	{
		this.driverSelected = driverSelected;
	}

	public double getAvailableBonus()
	{
		return AvailableBonus;
	}

	public void setAvailableBonus(double availableBonus)
	{
		AvailableBonus = availableBonus;
	}

	public double getBonusToBalance()
	{
		return BonusToBalance;
	}

	public void setBonusToBalance(double bonusToBalance)
	{
		BonusToBalance = bonusToBalance;
	}

	public BourseOrderInfo()
	{
	}

	/**
	 * Stores the arguments as given, with no parsing of the message.
	 */
	public BourseOrderInfo(int OrderId, String OrderMessage, String CustomerAddress, String StartDate,
			BourseOrderType BourseOrderType, OrderType orderType)
	{
		m_orderId = OrderId;
		m_offerOrderMessage = OrderMessage;
		m_customerAddress = CustomerAddress;
		m_startDate = StartDate;
		m_bourseOrderType = BourseOrderType;
		m_orderType = orderType;
	}

	/**
	 * Address and start time are parsed out of orderMessage. A null or empty externalType makes a
	 * BourseOrder, anything else an ExternalOrder, and the same value is kept so isExternalOrder
	 * gives a matching answer.
	 */
	public BourseOrderInfo(int orderId, String fullOrderId, String orderMessage, String externalType, OrderType orderType)
	{
		m_orderId = orderId;
		mFullOrderId = fullOrderId;
		m_offerOrderMessage = orderMessage;
		m_customerAddress = Utils.getTextByKey(orderMessage, OrderFieldPosition.OrderAddress);
		m_startDate = Utils.getTextByKey(orderMessage, OrderFieldPosition.OrderTime);
		m_bourseOrderType = TextUtils.isEmpty(externalType) ? BourseOrderType.BourseOrder : BourseOrderType.ExternalOrder;
		m_externalSystem = externalType;
		m_orderType = orderType;
	}

	private boolean m_isCashlessOrder;
	private boolean m_makeTakeFixedCost;
	public String m_offerOrderMessage;

	/** идентификатор аукциона */
	private int m_auctionId;
	private int m_orderId;
	private int mInternalId;
	/** id заказа во внешней системе */
	private String mFullOrderId;
	private String m_customerAddress;
	private String m_startDate;
	private boolean m_isYourOffer;
	private boolean m_isTakingPart;
	private boolean m_isBourseOrder;
	private BourseOrderType m_bourseOrderType;
	/** дата и время заказа */
	private DateTime m_orderTime;
	/** оставшиеся секунды до конца аукциона */
	private int m_secondsToAuctionFinish;

	private String m_externalSystem;

	@IgnoreSerializationAttribute
	private Chronometer m_auctionChronometer;

	public void setCouponDiscount(int couponDiscount)
	{
		CouponDiscount = couponDiscount;
	}

	/** геоточки заказа */
	private LatLong[] m_orderGeopoint;
	@IgnoreSerializationAttribute
	private Handler m_auctionTimerHandler;
	private String m_orderProperties;
	/**
	 * Raw best bet; getBestAuctionBet may scale it by 100 before it is shown.
	 */
	private double m_OfferedValueToShow;
	@IgnoreSerializationAttribute
	private DistanceToOrder mDistanceToOrder = new DistanceToOrder();
	/**
	 * -1 until a value is set.
	 */
	public int MinAllowedPercentForGreenOrder = -1;
	/**
	 * When false, isVisibilityOrder hides the order before any filter is checked.
	 */
	public boolean VisibleOnBourseList = true;
	/**
	 * Written only by isVisibilityOrder in only-best mode, as net cost per kilometre.
	 */
	private double mBestConditionValue;
	private boolean mShowDriverCostPart;
	/**
	 * Plain string; containsHideField checks it for enum names as substrings.
	 */
	private String mHideFields;

	private OrderType m_orderType;

	public int getInternalId()
	{
		return mInternalId;
	}

	public void setInternalId(int internalId)
	{
		mInternalId = internalId;
	}

	public int getOrderId()
	{
		return m_orderId;
	}

	/**
	 * External orders show the full string id, or "-1" when it is empty; all others show the
	 * numeric id.
	 */
	public String getDisplayedOrderId()
	{
		return isExternalOrder() ? getFullOrderId() : String.valueOf(getOrderId());
	}

	public int GetAuctionID()
	{
		return m_auctionId;
	}

	public void setCost(double cost)
	{
		this.Cost = cost;
	}

	public double getCost()
	{
		return Cost;
	}

	public void setOrderTime(DateTime orderTime)
	{
		m_orderTime = orderTime;
	}

	public void setOrderGeopoint(LatLong[] m_orderGeopoint)
	{
		this.m_orderGeopoint = m_orderGeopoint;
	}

	public DateTime GetOrderTime()
	{
		return m_orderTime;
	}

	public LatLong[] GetOrderGeopoint()
	{
		return m_orderGeopoint;
	}

	public void SetSecondsToAuctionFinish(int value)
	{
		this.m_secondsToAuctionFinish = value;
	}

	public int getSecondToFinishAuction()
	{
		return this.m_secondsToAuctionFinish;
	}

	public String GetOrderProperties()
	{
		return this.m_orderProperties;
	}

	public void SetAuctionId(int value)
	{
		m_auctionId = value;
	}

	public void SetOrderProperties(String value)
	{
		this.m_orderProperties = value;
	}

	public void setCustomerAddress(String value)
	{
		m_customerAddress = value;
	}

	public void SetStartDate(String value)
	{
		this.m_startDate = value;
	}

	public BourseOrderType GetBourseOrderType()
	{
		return m_bourseOrderType;
	}

	public boolean IsYourOffer()
	{
		return m_isYourOffer;
	}

	public void SetYourOffer(boolean value)
	{
		this.m_isYourOffer = value;
	}

	public boolean IsTakingPart()
	{
		return m_isTakingPart;
	}

	public void SetTakingPart(boolean value)
	{
		this.m_isTakingPart = value;
	}

	/**
	 * (km)
	 */
	public double getLineDistance()
	{
		try
		{
		LatLong from = getPointFromForDistanceCalc();
		if(!from.isValid())
			return 0;
			return GeoTools.calculateDistance(from, GetOrderGeopoint()[0], Units.Kilometers);
		}catch(Exception e)
		{
			LogUtil.log(LogUtil.ERROR, e.getMessage());
		}
		return 0;
	}

	/**
	 * The route must have at least two points to move the origin. Example: a three-point route
	 * gives index 2, while a one-point route keeps the driver's own location.
	 */
	private LatLong getPointFromForDistanceCalc()
	{
		LatLong from = LocationService.me().getLocation().getLatLong();
		boolean DISTANCE_FROM_LAST_POINT = Prefs.getBool("DISTANCE_FROM_ORDER_LAST_POINT");
		MobileOrderInfo orderInfo = OrderManager.getInstance().getCurrentOrder();
		if(DISTANCE_FROM_LAST_POINT && orderInfo!=null)
		{
			LatLong[] geoInfo = orderInfo.GetRoute();
			if(geoInfo.length>1)
				from = geoInfo[geoInfo.length-1];
		}
		return from;
	}

	public void SetMinAllowedPercentForGreenOrder(int MinAllowedPercentForGreenOrder)
	{
		this.MinAllowedPercentForGreenOrder = MinAllowedPercentForGreenOrder;
	}

	public int GetMinAllowedPercentForGreenOrder()
	{
		return this.MinAllowedPercentForGreenOrder;
	}

	public void SetAuctionChronometer(Chronometer auctionChronometer)
	{
		m_auctionChronometer = auctionChronometer;
	}

	/**
	 * Reposts itself every 1000 ms while the handler exists. TimerTick nulls the handler on
	 * expiry, so the null check after it ends the loop. An exception is shown as a toast and stops
	 * the loop, because nothing is reposted.
	 */
	@IgnoreSerializationAttribute
	private Runnable RunTimer = new Runnable()
	{
		public void run()
		{
			try
			{
				TimerTick();

				if (m_auctionTimerHandler != null)
					m_auctionTimerHandler.postDelayed(this, 1000); // set time here to refresh textView
			}
			catch (Exception e)
			{
				ToastHelper.showError(5,e);
			}
		}
	};

	/**
	 * Counts down one second per tick and redraws only while the value is zero or more. Example:
	 * 125 seconds shows "2:05", and 61 shows "1:01". The text is set through the main thread
	 * because the chronometer is a view.
	 */
	private void TimerTick()
	{
		if (m_auctionTimerHandler == null)
			return;

		m_secondsToAuctionFinish--;
		// The tick that reaches -10, ten ticks after zero, stops the timer and removes the auction
		// from BourseManager.
		if (m_secondsToAuctionFinish < -9)
		{
			m_auctionTimerHandler.removeCallbacks(RunTimer);
			m_auctionTimerHandler = null;
			BourseManager.getInstance().removeAuction(GetAuctionID());
			return;
		}

		if (m_auctionChronometer != null && m_secondsToAuctionFinish >= 0)
		{

			final long minutes, seconds;
			minutes = m_secondsToAuctionFinish / 60;
			seconds = m_secondsToAuctionFinish % 60;
			AsyncAction.runInMainThread(() -> m_auctionChronometer.setText(minutes + ":" +
					((seconds < 10) ? ("0" + seconds) : seconds)));
		}
	}

	public void setTakeFixedCost(boolean value)
	{
		this.m_makeTakeFixedCost = value;
	}

	public boolean GetTakeFixedCost()
	{
		return m_makeTakeFixedCost;
	}

	public void SetExternalOrderType(String externalOrderType)
	{
		m_externalSystem = externalOrderType;
	}

	/**
	 * Turns a null external system into "".
	 */
	public String GetExternalOrderType()
	{
		if (TextUtils.isEmpty(m_externalSystem))
			return "";
		else
			return m_externalSystem;
	}

	public boolean isExternalOrder()
	{
		return !TextUtils.isEmpty(m_externalSystem);
	}

	/**
	 * The Handler is created inside runOnUiThread so its ticks run on the UI thread. Posting with
	 * delay 0 runs the first tick at once, which already takes one second off the count.
	 */
	public void CreateAuctionTimer()
	{
		if (m_bourseOrderType != BourseOrderType.DownAuction
				&& m_bourseOrderType != BourseOrderType.UpAuction)
			return;
		SeDiDriverClient.Instance.runOnUiThread(() -> {
			m_auctionTimerHandler = new Handler();
			m_auctionTimerHandler.postDelayed(RunTimer, 0);
		});
	}

	public void SetOfferOrderMessage(String value)
	{
		m_offerOrderMessage = value;
	}

	public String getOfferOrderMessage()
	{
		return m_offerOrderMessage;
	}

	public boolean IsCashlessOrder()
	{
		return m_isCashlessOrder;
	}

	public void setCashlessOrder(boolean value)
	{
		m_isCashlessOrder = value;
	}

	public boolean isBourseOrder()
	{
		return m_isBourseOrder;
	}

	public void SetIsBourseOrder(boolean value)
	{
		m_isBourseOrder = value;
	}

	public void SetBourseOrderType(BourseOrderType value)
	{
		m_bourseOrderType = value;
	}

	public boolean IsAuction()
	{
		return (m_bourseOrderType == BourseOrderType.UpAuction || m_bourseOrderType == BourseOrderType.DownAuction);
	}

	public boolean IsStakedGreenOrder()
	{
		return this.StakedGreenOrder;
	}

	public void SetStakedGreenOrder(boolean value)
	{
		this.StakedGreenOrder = value;
	}

	public double getRouteLenght()
	{
		return Distance;
	}

	public void setRouteLenght(double value)
	{
		Distance = value;
	}

	public DistanceToOrder getDistanceToOrder()
	{
		DistanceToOrder info = mDistanceToOrder;
		return info;
	}

	/**
	 * Runs in the background and keeps any positive distance already cached. With
	 * DISTANCE_ON_ROADS off, the straight-line distance is stored. With it on, OSRM is asked for a
	 * two-point road, and a missing road or one of zero length falls back to the straight-line
	 * distance. An invalid origin returns without storing, so the -1 default stays.
	 */
	public void updateDistance(SediOsrmManager osrmMgr, IAction<Double> cb)
	{
		AsyncAction.run(()->{
			if(mDistanceToOrder.getDistance()>0)
				return false;

			boolean isRoadDistance = Prefs.getBool("DISTANCE_ON_ROADS");
			if (!isRoadDistance)
			{
				updateDistanceToOrdeByAir();
				return true;
			}
			LatLong from = getPointFromForDistanceCalc();
			if(!from.isValid())
				return false;

			GeoPoint from2 = from.toGeoPoint();
			GeoPoint to = m_orderGeopoint[0].toGeoPoint();
			ArrayList<GeoPoint> pointsArray = new ArrayList<>();
			pointsArray.add(from2);
			pointsArray.add(to);
			Road road = osrmMgr.getShortRoad(pointsArray);

			if (road == null || (road != null && road.mLength <= 0))
			{
				// no road route available, fall back to straight-line distance
				updateDistanceToOrdeByAir();
				return true;
			}

			mDistanceToOrder = new DistanceToOrder(road.mLength,
					DistanceToOrder.DistanceType.ROAD);
			return true;
		}, (e,save)->{
			if(cb!=null)
			cb.action(mDistanceToOrder.getDistance());});
	}

	private void updateDistanceToOrdeByAir()
	{
		mDistanceToOrder = new DistanceToOrder(getLineDistance(),
				DistanceToOrder.DistanceType.AIR);
	}

	/**
	 * Stores its own copy rather than the caller's instance.
	 */
	public void setDistanceToOrder(DistanceToOrder keyValue)
	{
		mDistanceToOrder = new DistanceToOrder(keyValue);
	}

	public double getRecommendedOfferedValue()
	{
		return RecommendedOfferedValue;
	}

	public OrderType getOrderType()
	{
		return m_orderType;
	}

	/**
	 * Falls back to the withholding field in the offer message. If both are empty it returns "-0"
	 * followed by the currency or "%", depending on mShowDriverCostPart, and that fallback skips
	 * the comma replace. Example: "-12,5%" becomes "-12.5%".
	 */
	public String getTakeWithholding()
	{
		String result = TakeWithholding;
		if (TextUtils.isEmpty(result))
		{
			String offerMessage = getOfferOrderMessage();
			result = Utils.getTextByKey(offerMessage, OrderFieldPosition.OrderWithholding);
			if(TextUtils.isEmpty(result))
				return "-0"+
						(mShowDriverCostPart ? Prefs.getString("CURRENCY") : "%");
		}

		result = result.replace(",", ".");
		return result;
	}

	/**
	 * Возвращает процент удержания.
	 */
	public double getHoldingPercent()
	{
		String withholdingText = IsAuction() ? StartAuctionWithholding : TakeWithholding;
		if (TextUtils.isEmpty(withholdingText))
		{
			String offerMessage = getOfferOrderMessage();
			withholdingText = Utils.getTextByKey(offerMessage, OrderFieldPosition.OrderWithholding); // get driver holding
		}
			
		if (TextUtils.isEmpty(withholdingText))
			return 0;

		try {
			final String percent = "%";
			int percentIndex = withholdingText.indexOf(percent);
			// withholding not given in percent
			if (percentIndex < 0)
				return 0;
			withholdingText = withholdingText.substring(0, percentIndex);
			return Double.parseDouble(withholdingText.replace("-", "")
					.replace(percent, "").replace(",", "."));
		} catch (NumberFormatException e) {
			LogUtil.log(e);
			return 0;
		}
	}

	public void setRecommendedOfferedValue(double value)
	{
		this.RecommendedOfferedValue = value;
	}

	/**
	 * Checked in order: the list flag; then, for Rush orders, the driver filter's max distance,
	 * applied only once a positive distance is cached; then the display filters, but only when
	 * they are enabled.
	 */
	public boolean isVisibilityOrder()
	{
		if (!VisibleOnBourseList)
			return false;
		MobileDriverFilter currentFilter = MainViewManager.GetInstance().getDriverFilter();
		if (getOrderType().equals(OrderType.Rush) && currentFilter != null && currentFilter.getMaxDistanceToOrder() > 0
				&& mDistanceToOrder.getDistance()>0 && (currentFilter.getMaxDistanceToOrder() < mDistanceToOrder.getDistance()))
		{
			return false;
		}

		DisplayFilters displayFilters = BourseManager.getInstance().getDisplayFilters();

		if (displayFilters.isEnabled())
		{
			if (displayFilters.isOnlyBest())
			{
				// In only-best mode, group orders and orders with unknown line distance stay
				// visible. Otherwise only Rush orders with a known route length and a line
				// distance of at most 3 km pass.
				if (isFromDriverGroup())
					return true;
				double distanceToOrder = getLineDistance();
				if (distanceToOrder <= 0)
					return true;
				if (!getOrderType().equals(OrderType.Rush) || getRouteLenght() <= 0 || distanceToOrder > 3)
					return false;
				// Example: cost 500 with 10% holding leaves 450; a route of 8 km plus 2 km to the
				// order gives 45 per km.
				double orderHoldingValue = this.getCost() * (getHoldingPercent() / 100);
				double netCostPerKm = (this.getCost() - orderHoldingValue) / (getRouteLenght() + distanceToOrder);
				mBestConditionValue = netCostPerKm;
				return true;
			}
			else
			{
				// The filter type string is turned into an OrderType by name and compared with
				// this order's type.
				if(!TextUtils.isEmpty(displayFilters.getType()) && !getOrderType().equals(OrderType.valueOf(displayFilters.getType())))
				{
					return false;
				}
				if(displayFilters.getMaxHoldingPercent()>0&&getHoldingPercent()>displayFilters.getMaxHoldingPercent())
					return false;
				double radius = displayFilters.getRadius();
				if(radius>0)
				{
					// The cached distance is used, so an uncomputed -1 always passes the radius
					// check.
					if(getDistanceToOrder().getDistance()>radius)
						return false;
				}
				int minReadyTime = displayFilters.getMinTimeToOrder();
				int maxReadyTime = displayFilters.getMaxTimeToOrder();
				// The absolute gap is used, so an order 20 minutes ahead and one 20 minutes past
				// both count as 20. Example: with a minimum of 30, either order is hidden.
				int orderReadyTime = Math.abs(Minutes.minutesBetween(this.GetOrderTime(), DateTime.now()).getMinutes());
				
				if(minReadyTime>0 && orderReadyTime < minReadyTime)
					return false;
				if(maxReadyTime>0 && orderReadyTime > maxReadyTime)
					return false;
				return true;
			}
		}

		return true;
	}

	public double getBestConditionValue()
	{
		return mBestConditionValue;
	}

	/**
	 * For UpAuction when the driver's cost part is not shown, the stored value is multiplied by
	 * 100, so 0.15 is returned as 15.0. In all other cases it is returned unchanged.
	 */
	public double getBestAuctionBet()
	{
		return m_bourseOrderType.equals(BourseOrderType.UpAuction) && (!isShowDriverCostPart()) ? m_OfferedValueToShow*100
				: m_OfferedValueToShow;
	}

	public void setOfferedValueToShow(double value)
	{
		m_OfferedValueToShow = value;
	}

	public void setShowDriverCostPart(boolean value)
	{
		this.mShowDriverCostPart = value;
	}

	public boolean isShowDriverCostPart()
	{
		return this.mShowDriverCostPart;
	}

	public boolean isFromDriverGroup()
	{
		// Never null-checks, because getProviderType falls back to Default.
		return getProviderType().equals(OrderProviderType.DriverGroup);
	}

	public String getExternalSystem()
	{
		return m_externalSystem;
	}

	public void setStartAuctionWithholding(String withholding)
	{
		this.StartAuctionWithholding = withholding;
	}

	public LatLong[] getGeopoints()
	{
		return m_orderGeopoint;
	}

	public boolean containsHideField(HideFields field)
	{
		// A null string means nothing is hidden.
		return (mHideFields)!=null && mHideFields.contains(field.name());
	}

	public void setHideFields(String hideFields)
	{
		mHideFields = hideFields;
	}

	public void setFullOrderId(String orderId)
	{
		mFullOrderId = orderId;
	}

	public void setTakeWithholding(String takeWithholding)
	{
		TakeWithholding = takeWithholding;
	}

	/**
	 * Returns "-1" for a null or empty id.
	 */
	public String getFullOrderId()
	{
		if(TextUtils.isEmpty(mFullOrderId))
			return "-1";
		else
			return mFullOrderId;
	}

	public void setDriverWithholdingWithIntervals(DriverWithholdingWithInterval[] driverWithholdingWithIntervals)
	{
		this.driverWithholdingWithIntervals = driverWithholdingWithIntervals;
	}

	public DriverWithholdingWithInterval[] getDriverWithholdingWithIntervals()
	{
		return driverWithholdingWithIntervals;
	}
	private OrderProviderType providerType;

	public OrderProviderType getProviderType() {
		return providerType==null?OrderProviderType.Default:providerType;
	}

	public void setProviderType(OrderProviderType providerType) {
		this.providerType = providerType;
	}

	private DriverOrderPaymentType mOrderPaymentType;

	public DriverOrderPaymentType getOrderPaymentType() {
		return mOrderPaymentType;
	}

	public void setOrderPaymentType(DriverOrderPaymentType paymentType)
	{
		mOrderPaymentType = paymentType;
	}

	private VoiceFileType[] mVoiceFiles;

	/**
	 * Replaces null with an empty array once and keeps it, so callers can iterate without a null
	 * check.
	 */
	public VoiceFileType[] getVoiceFiles()
	{
		if(mVoiceFiles==null)
			mVoiceFiles=new VoiceFileType[0];
		return mVoiceFiles;
	}
	public void setVoiceFiles(VoiceFileType[] voiceFiles)
	{
		mVoiceFiles = voiceFiles;
	}

	private MobileSpecialService[] mSpecialServices;

	public void setSpecialServices(MobileSpecialService[] services)
	{
		mSpecialServices = services;
	}

	/**
	 * Unlike getVoiceFiles, this can return null.
	 */
	public MobileSpecialService[] getSpecialServices(){
		return mSpecialServices;
	}
}
