/*
 * Compares orders by start time or by status relative to WaitComplete, and chains several such
 * orderings into one comparator. Each constant is itself a Comparator, so it works alone or as an
 * option to getComparator.
 */
package sedi.android.orders;

import java.util.Comparator;

import sedi.android.net.transfer_object.MobileOrderInfo;
import sedi.android.net.transfer_object.OrderStatus;

public enum MobileOrderComparator implements Comparator<MobileOrderInfo>
{
    TIME_SORT
            {
                @Override
                public int compare(MobileOrderInfo o1, MobileOrderInfo o2)
                {
                    // Compares start times as epoch milliseconds, so earlier orders come first.
                    return Long.valueOf(o1.StartTime.getMillis()).compareTo(o2.StartTime.getMillis());
                }
            },

    STATUS_SORT
            {
                @Override
                public int compare(MobileOrderInfo o1, MobileOrderInfo o2)
                {
                    // signum sorts each status into before, at or after WaitComplete, so the
                    // result stays between -2 and 2.
                    return Integer.signum(o1.Status.compareTo(OrderStatus.WaitComplete))
                            - Integer.signum(o2.Status.compareTo(OrderStatus.WaitComplete));
                }
            };

    public static Comparator<MobileOrderInfo> getComparator(final MobileOrderComparator... multipleOptions)
    {
        return new Comparator<MobileOrderInfo>()
        {
            @Override
            public int compare(MobileOrderInfo o1, MobileOrderInfo o2)
            {
                // Options are tried in the given order and the first non-zero result decides; no
                // options or all ties gives 0.
                for (MobileOrderComparator option : multipleOptions)
                {
                    int result = option.compare(o1, o2);
                    if (result != 0)
                    {
                        return result;
                    }
                }
                return 0;
            }
        };
    }
}
