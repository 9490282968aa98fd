package sedi.android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.taxioptimal.driver.R;

import sedi.android.Application;
import sedi.android.async.AsyncAction;
import sedi.android.bourse.OrderProviderType;
import sedi.android.consts.ClientStatus;
import sedi.android.fabrics.BuildTypes;
import sedi.android.http_server_client.HttpServerManager;
import sedi.android.navigation.MapManager;
import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.orders.OrderFieldPosition;
import sedi.android.orders.OrderManager;
import sedi.android.orders.OrderRecyclerWrapper;
import sedi.android.ui.ThemeSelector;
import sedi.android.utils.DialContact;
import sedi.android.utils.LogUtil;
import sedi.android.utils.PhoneDialer;
import sedi.android.utils.Utils;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;
import sedi.driverclient.SeDiDriverClient;
import sedi.driverclient.dialogs.ActiveOrderForm;

public class RVActiveOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int ORDER_TYPE = 0;
    private final int DIVIDER_TYPE = 1;
    private static final int ORDER_LAYOUT = R.layout.item_order;
    private static final int DIVIDER_LAYOUT = R.layout.item_divider_order;
    private QueryList<MobileOrderInfo> mOrders;
    // Customer photos cached by order id; a null value means the order has no photo
    private static Map<Integer, Bitmap> orderCustomerPhoto = new HashMap<>();
    private QueryList<OrderRecyclerWrapper> mFormattedList = new QueryList<>();

    public RVActiveOrderAdapter(QueryList<MobileOrderInfo> orders) {
        mOrders = orders;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row that does not wrap an order is a divider. onBindViewHolder relies on this
        // match between view type and holder class.
        var result = ORDER_TYPE;
        if(!mFormattedList.get(position).isOrder())
            result = DIVIDER_TYPE;
        return result;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than ORDER_TYPE gets a divider holder.
        if(viewType == ORDER_TYPE){
            var v = LayoutInflater.from(parent.getContext()).inflate(ORDER_LAYOUT, parent, false);
            return new Holder(v);
        }

        var v = LayoutInflater.from(parent.getContext()).inflate(DIVIDER_LAYOUT, parent, false);
        return new DividerHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof Holder)
            ((Holder) holder).attach(mFormattedList.get(position));
        else
            ((DividerHolder)holder).attach(mFormattedList.get(position).getDividerTextRes());
    }

    @Override
    public int getItemCount() {
        return mFormattedList.size();
    }

    /**
     * filter() must run before notifyDataSetChanged(), because getItemCount() and binding read
     * only mFormattedList. Until the first call, the list shows no rows.
     */
    public void notifyChange(){
        filter();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from mOrders. For example, orders A (current), B and C become: "active"
     * header, A, "waiting" header, B, C. A header is added only when its section has orders. If
     * several orders share the current id, only the first is shown and the rest are left out,
     * because they are also excluded from the waiting list.
     */
    private void filter() {
        var orderId = OrderManager.getInstance().getCurrentOrderId();
        var activeOrder = mOrders.FirstOrDefault(o -> o.getOrderId() == orderId);

        mFormattedList.clear();

        if(activeOrder != null) {
            mFormattedList.add(new OrderRecyclerWrapper(R.string.active_orders));
            mFormattedList.add(new OrderRecyclerWrapper(activeOrder));
        }

        var notActiveOrders = mOrders.Where(o -> o.getOrderId() != orderId);
        var wereOrdersAdded = !notActiveOrders.isEmpty();
        if(wereOrdersAdded){

            mFormattedList.add(new OrderRecyclerWrapper(R.string.waiting_for_executing));
            for (var item : notActiveOrders) {
                mFormattedList.add(new OrderRecyclerWrapper(item));
            }
        }
    }

    private class DividerHolder extends RecyclerView.ViewHolder{
        public DividerHolder(@NonNull View view){ super(view);}

        public void attach(int textRes){
            var tvDivider = itemView.findViewById(R.id.tvTitle);
            var background = itemView.findViewById(R.id.llBackground);

            ((TextView) tvDivider).setText(textRes);

            // The night-mode colours are read again on every bind, so a theme change shows up
            // after the next notifyChange().
            var isNight = Prefs.getBool("NIGHT_MODE");
            var backgroundColor = isNight ? R.color.gray_800: R.color.gray_300;
            ((LinearLayout) background).setBackgroundColor(ContextCompat.getColor(itemView.getContext(), backgroundColor));


            var fontColor = isNight ? R.color.white: R.color.black;
            ((TextView) tvDivider).setTextColor(ContextCompat.getColor(itemView.getContext(), fontColor));
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.orderLayout)
        LinearLayout llBackground;
        @BindView(R.id.tvDateTime)
        TextView tvDateTime;
        @BindView(R.id.tvAddressInfo)
        TextView tvAddressInfo;
        @BindView(R.id.btnRefuseOrder)
        ConstraintLayout btnRefuseOrder;
        @BindView(R.id.btnCall)
        ConstraintLayout btnCall;
        @BindView(R.id.tv_call_to)
        TextView tvCallTo;
        @BindView(R.id.tvRefuseOrder)
        TextView tvRefuseOrder;
        @BindView(R.id.btnStartNavi)
        Button btnStartNavi;
        @BindView(R.id.tvAdditional)
        TextView tvAdditional;
        @BindView(R.id.iv_user_photo)
        ImageView userImage;
        @BindView(R.id.btnMenuOrder)
        Button btnMenuOrder;

        private final Unbinder mUnbinder;
        private final View mView;

        public Holder(@NonNull View view) {
            super(view);
            mView = view;
            mUnbinder = ButterKnife.bind(this, view);
            updateViewsColor();
            // The context menu opened by btnMenuOrder is registered on the whole row view.
            SeDiDriverClient.Instance.registerForContextMenu(mView);
        }

        private void updateViewsColor() {
            var color = ThemeSelector.getTextColor();
            var size = ThemeSelector.getTextSize();

            tvDateTime.setTextSize(size);
            tvDateTime.setTextColor(color);
            tvAddressInfo.setTextSize(size);
            tvAddressInfo.setTextColor(color);
            tvRefuseOrder.setTextSize(size);
        }

        /**
         * Holders are reused across orders, so every text, visibility and listener is set again on
         * each bind. The row click listener is set only when the build-type check passes.
         */
        public void attach(OrderRecyclerWrapper orderRecycler) {
            var orderInfo = orderRecycler.getOrderInfo();
            var currentOrderId = OrderManager.getInstance().getCurrentOrderId();
            var isActiveOrder = currentOrderId == orderInfo.getOrderId();

            updateBackgroundColor(isActiveOrder, orderInfo.ProviderType);

            tvDateTime.setText(getDateTime(orderInfo));
            tvDateTime.setBackgroundResource(orderInfo.isMakeConfirmExecute() ? R.drawable.orange_datetime_inking : R.drawable.blue_datetime_inking);

            tvAddressInfo.setText(getOrderInfo(orderInfo));
            tvAdditional.setText(getOrderAdditionalInfo(orderInfo));

            tvAdditional.setVisibility(tvAdditional.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

            tvRefuseOrder.setText(mView.getResources().getString(R.string.RefuseOrder));
            // The refuse label is always hidden here, whatever the order.
            tvRefuseOrder.setVisibility(View.GONE);
            var buttonText = getDialButtonText(orderInfo);

            tvCallTo.setText(buttonText);
            // An empty dial text hides the call button entirely.
            btnCall.setVisibility(buttonText.isEmpty() ? View.GONE : View.VISIBLE);

            btnCall.setOnClickListener(v -> dial(orderInfo));

            btnRefuseOrder.setOnClickListener(v -> refuseFromOrder(mView.getContext(), orderInfo));
            btnStartNavi.setOnClickListener(v -> startNaviSystem(orderInfo));
            btnMenuOrder.setOnClickListener(v -> showMenuOrder(mView));

            if(!Application.isBuildType(BuildTypes.LiveTaxi))
                mView.setOnClickListener(v -> new ActiveOrderForm(mView.getContext(), orderInfo).show());

            // The tag always holds the order most recently bound to this row.
            mView.setTag(orderInfo);

            updateUserPhoto(orderInfo.OrderId);
        }

        private void updateUserPhoto(int orderId) {
            // containsKey is checked rather than get, so a cached "no photo" (null) skips the
            // server request.
            if(orderCustomerPhoto.containsKey(orderId)){
                var orderPhoto = orderCustomerPhoto.get(orderId);
                if(orderPhoto == null)
                    userImage.post(() -> userImage.setVisibility(View.GONE));
                else
                    userImage.post(() -> {
                        userImage.setImageBitmap(orderPhoto);
                        userImage.setVisibility(View.VISIBLE);
                        userImage.setOnClickListener(v -> SeDiDriverClient.Instance.showPhotoPrewiew(userImage.getDrawable()));
                    });

            } else {
                userImage.setVisibility(View.GONE);
                try {
                    HttpServerManager.GetInstance().getCustomerPhoto(orderId, (err, file) -> {
                        // On an error nothing is cached, so the next bind asks the server again.
                        if (err == null)
                           if (file!= null)
                               userImage.post(() -> {
                                   // The image is decoded, cached and the file deleted inside the
                                   // posted block, on the UI thread. The cache entry is written
                                   // only after the decode.
                                   Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
                                   orderCustomerPhoto.put(orderId, image);
                                   Utils.deleteFile(file);
                                   if (!isBoundTo(orderId))
                                       return;
                                   userImage.setImageBitmap(image);
                                   userImage.setVisibility(View.VISIBLE);
                                   userImage.setOnClickListener(v -> SeDiDriverClient.Instance.showPhotoPrewiew(userImage.getDrawable()));
                            });
                            else {
                               orderCustomerPhoto.put(orderId, null);
                               userImage.post(() -> { if (isBoundTo(orderId)) userImage.setVisibility(View.GONE); });
                           }
                        else userImage.post(() -> { if (isBoundTo(orderId)) userImage.setVisibility(View.GONE); });
                    });
                } catch (Exception ex) {
                    LogUtil.log(ex);
                    userImage.post(new Runnable() {
                        @Override
                        public void run() {
                            userImage.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }

        private boolean isBoundTo(int orderId) {
            var tag = mView.getTag();
            return tag instanceof MobileOrderInfo && ((MobileOrderInfo) tag).OrderId == orderId;
        }

        private String getInfo(MobileOrderInfo mobileOrderInfo) {
            StringBuilder builder = new StringBuilder();
            builder.append(getIdInfo(mobileOrderInfo));

            String customerName = getCustomerName(mobileOrderInfo);
            if (!TextUtils.isEmpty(customerName)) {
                builder.append("; ");
                builder.append(customerName);
            }
            return builder.toString();
        }

        /**
         * An empty result means no phone to offer. In the first build type the customer's number
         * itself is the button text. Otherwise a dispatcher phone takes priority over the customer
         * phone.
         */
        private String getDialButtonText(MobileOrderInfo mobileOrderInfo) {
            if (Application.isBuildType(BuildTypes.T24)) {
                if (mobileOrderInfo.hasCustomerPhone())
                    return mobileOrderInfo.CustomerNamesAndPhones[0].CustomerPhone;
            } else {
                if(mobileOrderInfo.hasDispatchersPhone()) return mView.getContext().getString(R.string.Call);
                if(mobileOrderInfo.hasCustomerPhone()) return mView.getContext().getString(R.string.CallToCustomer);
            }
            return "";
        }

        /**
         * Only the current order passes its live status to navigation. Any other order navigates
         * as ClientStatus.Free.
         */
        private void startNaviSystem(MobileOrderInfo orderInfo) {
            var orderId = orderInfo.getOrderId();
            var status = ClientStatus.Free;

            if(OrderManager.getInstance().getCurrentOrderId() == orderId)
                status = OrderManager.getInstance().getCurrentStatus();

            MapManager.getInstance().runNavigation(mView.getContext(), status, orderInfo.GetRoute());
        }

        /**
         * A single contact is called directly. With several contacts, a chooser is shown only when
         * a dispatcher or agent phone exists; otherwise the customer is called.
         */
        private void dial(MobileOrderInfo orderInfo) {
            var context = mView.getContext();
            if (Application.isBuildType(BuildTypes.T24)){
                PhoneDialer.GetInstance().callToOrderCustomer(context, orderInfo.OrderId);
                return;
            }

            List<DialContact> contacts = orderInfo.getPhones(context);
            if (contacts.size() == 1) {
                PhoneDialer.GetInstance().callToOrderByType(context, contacts.get(0), orderInfo);
                return;
            }
            if (orderInfo.hasDispatchersPhone() || orderInfo.hasPhoneAgentPhone()) {
                var adapter = new ArrayAdapter<>(context, R.layout.list_view_item_like_button, contacts);
                new AlertDialog.Builder(context)
                        .setAdapter(adapter, (dialog, which) -> {
                            var contact = adapter.getItem(which);
                            PhoneDialer.GetInstance().callToOrderByType(context, contact, orderInfo);
                            dialog.dismiss();
                        })
                        .setPositiveButton(R.string.Close, null)
                        .create()
                        .show();
            } else {
                PhoneDialer.GetInstance().callToOrderCustomer(context, orderInfo.OrderId);
            }
        }

        private String getIdInfo(MobileOrderInfo mobileOrderInfo) {
            // Gives, for example, "# 123", or "№ 123" in the build type checked.
            var prefix = Application.isBuildType(BuildTypes.LiveTaxi) ? "№" : "#";
            return String.format("%1$s %2$d", prefix, mobileOrderInfo.OrderId);
        }

        private void updateBackgroundColor(boolean isActive, String providerType) {
            var color = isActive ? ThemeSelector.getActiveOrderHighlightColor(mView.getContext(), providerType) : ThemeSelector.getBackgroundColor();
            llBackground.setBackgroundColor(color);
        }

        private String getCustomerName(MobileOrderInfo mobileOrderInfo) {
            // Key 2 of the order text. An empty value adds nothing to getInfo.
            return Utils.getTextByKey(mobileOrderInfo.GetOrderText(), OrderFieldPosition.CustomerName);
        }

        private Spanned getDateTime(MobileOrderInfo mobileOrderInfo) {
            // Two lines: day.month in bold, then hour:minute, e.g.
            // "<strong>05.03</strong><br/>14:30".
            return Html.fromHtml("<strong>" + mobileOrderInfo.getStartTime().toString("dd.MM") + "</strong>" + "<br/>" + mobileOrderInfo.getStartTime().toString("HH:mm"));
        }

        private Spanned getOrderInfo(MobileOrderInfo mobileOrderInfo) {
            // The order of the parts is fixed. Each non-empty part except the description ends in
            // "; ", so the parts separate without checks here.
            var infoText = getAddress(mobileOrderInfo) +
                    getCostAndHolding(mobileOrderInfo) +
                    getOrderOwner(mobileOrderInfo) +
                    getOrderDescriprion(mobileOrderInfo);

            return Html.fromHtml(infoText);
        }

        private String getOrderAdditionalInfo(MobileOrderInfo mobileOrderInfo) {
            // The comparison ignores case. Any other provider type yields "", which hides
            // tvAdditional.
            return mobileOrderInfo.getProviderType().equalsIgnoreCase(OrderProviderType.DriverClient.name()) ?
                        mView.getContext().getResources().getString(R.string.order_your_customer) :
                        "";
        }

        private String getAddress(MobileOrderInfo mobileOrderInfo) {
            var address = String.format("<strong>%1$s</strong>", Utils.getTextByKey(mobileOrderInfo.GetOrderText(), OrderFieldPosition.OrderAddress));

            var toAddress = Utils.getTextByKey(mobileOrderInfo.GetOrderText(), OrderFieldPosition.OrderRoute);
            if (TextUtils.isEmpty(toAddress))
                return address + "; ";

            // Example: key 5 "A", key 6 "B->C" gives "<strong>A</strong> →B →C; ". Without a key 6
            // value, no arrow is added, only "; ".
            return String.format("%1$s \u2192%2$s; ", address, toAddress.replace("->", " \u2192"));
        }

        private void refuseFromOrder(Context context, MobileOrderInfo order) {
            // Cancelling runs through AsyncAction rather than directly in the click handler. The
            // lambda returns null only because the action must return a value.
            AsyncAction.run(() -> {
                var manager = OrderManager.getInstance();
                manager.cancelOrderWithFine(context, order.getOrderId());

                return null;
            });
        }

        private String getOrderDescriprion(MobileOrderInfo mobileOrderInfo) {
            var comment = Utils.getTextByKey(mobileOrderInfo.GetOrderText(), OrderFieldPosition.OrderDescription);
            var additionalComment = Utils.getTextByKey(mobileOrderInfo.GetOrderText(), 13);

            var result = "";
            if (!comment.isEmpty())
                result += comment;

            if (!additionalComment.isEmpty()) {
                if (!result.isEmpty())
                    result += "; ";

                result += additionalComment;
            }

            // Example: "c" and "d" give "c; d". Either part alone is returned without a separator.
            return result.trim();
        }

        private String getCostAndHolding(MobileOrderInfo mobileOrderInfo) {
            // The cast drops the fraction, e.g. 350.7 becomes 350. A cost that truncates to zero
            // or less is not shown.
            var rounded = (int) mobileOrderInfo.getCost();
            var holdingInfo = Utils.getTextByKey(mobileOrderInfo.GetOrderText(), OrderFieldPosition.OrderWithholding);

            String costAndHolding = "";
            if (rounded > 0)
                costAndHolding += rounded;

            // Example: cost 350 with holding "h" gives "350(h); ". Holding alone gives "h; ".
            // Neither gives "".
            if (!holdingInfo.isEmpty()) {
                if (!costAndHolding.isEmpty())
                    costAndHolding = costAndHolding.concat("(" + holdingInfo + ")");
                else
                    costAndHolding = costAndHolding.concat(holdingInfo);
            }

            if (!costAndHolding.isEmpty())
                costAndHolding = costAndHolding.concat("; ");

            return costAndHolding;
        }


        private String getOrderOwner(MobileOrderInfo mobileOrderInfo) {
            var externalId = Utils.getTextByKey(mobileOrderInfo.GetOrderText(), OrderFieldPosition.OrderOwner);
            // An empty value stays empty. Otherwise "; " is appended, e.g. "X" becomes "X; ".
            return externalId.concat(externalId.isEmpty() ? "" : "; ");
        }

        @Override
        protected void finalize() throws Throwable {
            mUnbinder.unbind();
            super.finalize();
        }

        private void showMenuOrder(View v) {
            SeDiDriverClient.Instance.openContextMenu(v);
        }
    }
}
