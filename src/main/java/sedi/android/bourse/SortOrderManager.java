/*
 * Sorts order lists in place by one sort type, which is held in a static field and saved as an
 * ordinal in Prefs. Sort loads that type lazily from the saved ordinal on first use and falls back
 * to Default. It then calls a key method that builds an IOrderBy key and hands it to SortList.
 * SortList reads the same static sortType to choose the direction, so a sort type must be set
 * before sorting. setSortType and restoreLastSortType keep a current and a previous ordinal in
 * Prefs, so a temporary choice can be undone.
 */
package sedi.android.bourse;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;

import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderStatus;
import sedi.android.net.transfer_object.OrderType;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.IOrderBy;
import sedi.android.utils.linq.QueryList;
import sedi.configuration.Prefs;

public class SortOrderManager
{
    private static final String ORDER_SORT_TYPE = "ORDER_SORT_TYPE";
    private static final String ORDER_SORT_TYPE_LAST = "ORDER_SORT_TYPE_LAST";

	/**
	 * Shared by every caller and null until Sort, setSortType or restoreLastSortType assigns it.
	 */
	private static BourseOrderSortType sortType; 
	
	public static void Sort(QueryList<BourseOrderInfo> orders)
	{
		// Each enum ordinal is compared with the stored one, and Prefs is read again on every
		// pass; a failed read shows an error toast, and the loop goes on to the next type.
		if (sortType == null)
			for (BourseOrderSortType type : BourseOrderSortType.values())
				try
				{
                    int ordinal = Prefs.getInt(ORDER_SORT_TYPE);
                    if (type.ordinal() == ordinal)
					{
						sortType = type;
						break;
					}
				}
                catch (Exception ex)
                {
                    ToastHelper.showError(Log.ERROR, ex);
                }

		// Reached when the stored ordinal matches no constant or every read failed, so sorting
		// always has a type.
		if (sortType == null)
			sortType = BourseOrderSortType.Default;

		switch (sortType)
		{
			case Default:
			{
				SortById(orders);
				break;
			}
			case ByPosition:
			{
				SortByDistance(orders);
				break;
			}
			case ByCost:
			{
			    SortByCost(orders);
			    break;
			}
			case ByOrderTime:
			{
			    SortByTime(orders);
			    break;
			}
			case TypeAndDistance:
			{
			    sortByTypeAndDistance(orders);
			    break;
			}
		}
	}

	/**
	 * Orders not in WaitComplete are sorted by StartTime ascending and placed before WaitComplete
	 * orders, which keep their relative order. For example, [WaitComplete t=1, Work t=5, Work t=3]
	 * becomes [Work t=3, Work t=5, WaitComplete t=1].
	 */
	public static void SortMyActiveOrders(QueryList<MobileOrderInfo> orders)
    {
	    QueryList<MobileOrderInfo> activeOrders =
                orders.Where(order -> order.Status != OrderStatus.WaitComplete);

        QueryList<MobileOrderInfo> closedOrders =
                orders.Where(order -> order.Status == OrderStatus.WaitComplete);

	    IOrderBy<MobileOrderInfo> orderBy =
                order -> order.StartTime.getMillis();

        try
        {
            Collections.sort(activeOrders, new Comparator<MobileOrderInfo>()
            {
                @Override
                public int compare(MobileOrderInfo lhs, MobileOrderInfo rhs)
                {
                    return orderBy.OrderBy(lhs).compareTo(orderBy.OrderBy(rhs));
                }
            });
            // Clearing runs only after the sort returns, so an exception while sorting leaves
            // orders as they were.
            orders.clear();
            orders.addAll(activeOrders);
            orders.addAll(closedOrders);
        }
        catch (Exception ignore)
        {}
    }

	/**
	 * With saveAsLast the new type becomes both current and last; otherwise last receives the
	 * previously saved current ordinal, which restoreLastSortType can bring back.
	 */
	public static void setSortType(BourseOrderSortType sortType, boolean saveAsLast)
    {
        SortOrderManager.sortType = sortType;

        if(saveAsLast)
        {
            Prefs.setValue(ORDER_SORT_TYPE_LAST, sortType.ordinal());
        }
        else
        {
            Prefs.setValue(ORDER_SORT_TYPE_LAST, Prefs.getInt(ORDER_SORT_TYPE));
        }

        Prefs.setValue(ORDER_SORT_TYPE, sortType.ordinal());
    }
	
	public static BourseOrderSortType getSortType()
	{
		// Sorting an empty list only triggers the lazy load from Prefs and touches no real orders.
		if (sortType == null)
		    Sort(new QueryList<>());
		return sortType;
	}

	/**
	 * Only Rush and Preliminary orders are put back: rush orders by distance, then preliminary
	 * orders by time, both ascending because sortType is TypeAndDistance. Orders of any other type
	 * are left out of the rebuilt list.
	 */
	private static void sortByTypeAndDistance(QueryList<BourseOrderInfo> orders)
	{
	    QueryList<BourseOrderInfo> rushOrders = orders.Where(order ->
                order.getOrderType().equals(OrderType.Rush));

	    SortByDistance(rushOrders);

	    QueryList<BourseOrderInfo> preliminaryOrders = orders.Where(order ->
		        order.getOrderType().equals(OrderType.Preliminary));

	    SortByTime(preliminaryOrders);

	    orders.clear();
	    orders.addAll(rushOrders);
	    orders.addAll(preliminaryOrders);
	}

	private static void SortById(QueryList<BourseOrderInfo> orders)
	{
	    IOrderBy<BourseOrderInfo> orderBy = order -> order.getInternalId();

		try
        {
            SortList(orders, orderBy);
        }
        catch (Exception ignore)
        {}
	}

	private static void SortByDistance(QueryList<BourseOrderInfo> orders)
	{
        IOrderBy<BourseOrderInfo> orderBy = order -> order.getDistanceToOrder().getDistance();

        try
        {
            SortList(orders, orderBy);
        }
        catch (Exception ignore)
        {}
	}

	private static void SortByCost(QueryList<BourseOrderInfo> orders)
    {
        IOrderBy<BourseOrderInfo> orderBy = new IOrderBy<BourseOrderInfo>()
        {
            @Override
            public Comparable OrderBy(BourseOrderInfo order)
            {
                return order.getCost();
            }
        };
        try
        {
            SortList(orders, orderBy);
        }
        catch (Exception ignore)
        {}
    }

	private static void SortByTime(QueryList<BourseOrderInfo> orders)
    {
        IOrderBy<BourseOrderInfo> orderBy = new IOrderBy<BourseOrderInfo>()
        {
            @Override
            public Comparable OrderBy(BourseOrderInfo order)
            {
                return order.GetOrderTime().getMillis();
            }
        };
        try
        {
            SortList(orders, orderBy);
        }
        catch (Exception ignore)
        {}
    }

    /**
     * The comparator reads the static sortType on every comparison. Default and ByCost swap the
     * arguments, so costs 100, 300, 200 under ByCost come out 300, 200, 100, while ByOrderTime
     * puts the earliest time first. Any exception from a key, such as a null value, is swallowed.
     */
    private static void SortList(QueryList<BourseOrderInfo> orders, IOrderBy<BourseOrderInfo> orderBy)
    {
        try
        {
            Collections.sort(orders, (lhs, rhs) ->
            {
                // Default and ByCost sort in descending order
                if (sortType == BourseOrderSortType.Default
                        || sortType == BourseOrderSortType.ByCost)
                {
                    return orderBy.OrderBy(rhs).compareTo(orderBy.OrderBy(lhs));
                }
                else
                {
                    return orderBy.OrderBy(lhs).compareTo(orderBy.OrderBy(rhs));
                }
            });
        }
        catch (Exception ignore)
        {}
    }

    /**
     * Copies the last ordinal into the current slot, both in Prefs and in memory, undoing a
     * setSortType call made with saveAsLast false.
     */
    public static void restoreLastSortType()
    {
        int lastSortType = Prefs.getInt(ORDER_SORT_TYPE_LAST);
        Prefs.setValue(ORDER_SORT_TYPE, lastSortType);
        sortType = BourseOrderSortType.getTypeByOrdinal(lastSortType);
    }
}
