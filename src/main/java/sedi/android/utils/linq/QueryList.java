package sedi.android.utils.linq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An ArrayList with LINQ-like queries. Every query returns a NEW list and leaves this one as it
 * is, so callers may remove items from this list while walking a query result.
 */
public class QueryList<T> extends ArrayList<T> {

    public QueryList() {
        super();
    }

    public QueryList(Collection<? extends T> items) {
        super(items);
    }

    /**
     * A null array gives an empty list.
     */
    public QueryList(T[] items) {
        super(items == null ? Collections.<T>emptyList() : Arrays.asList(items));
    }

    /**
     * Items that satisfy the condition, in list order.
     */
    public QueryList<T> Where(IWhere<T> where) {
        QueryList<T> result = new QueryList<>();
        for (T item : this)
            if (where.Condition(item))
                result.add(item);
        return result;
    }

    /**
     * The first item, or null when the list is empty.
     */
    public T FirstOrDefault() {
        return isEmpty() ? null : get(0);
    }

    /**
     * The first item that satisfies the condition, or null when none does.
     */
    public T FirstOrDefault(IWhere<T> where) {
        for (T item : this)
            if (where.Condition(item))
                return item;
        return null;
    }

    /**
     * True when at least one item satisfies the condition.
     */
    public boolean Contains(IWhere<T> where) {
        for (T item : this)
            if (where.Condition(item))
                return true;
        return false;
    }

    /**
     * Sorted ascending by the key (stable: items with equal keys keep their list order; null keys
     * come first).
     */
    public QueryList<T> OrderBy(IOrderBy<T> orderBy) {
        return sorted(orderBy, false);
    }

    /**
     * Sorted descending by the key (stable: items with equal keys keep their list order; null keys
     * come last).
     */
    public QueryList<T> OrderByDescending(IOrderBy<T> orderBy) {
        return sorted(orderBy, true);
    }

    @SuppressWarnings("unchecked")
    private QueryList<T> sorted(final IOrderBy<T> orderBy, final boolean descending) {
        QueryList<T> result = new QueryList<>(this);
        Comparator<T> ascending = (lhs, rhs) -> {
            Comparable l = orderBy.OrderBy(lhs);
            Comparable r = orderBy.OrderBy(rhs);
            if (l == null || r == null)
                return l == r ? 0 : (l == null ? -1 : 1);
            return l.compareTo(r);
        };
        Collections.sort(result, descending ? ascending.reversed() : ascending);
        return result;
    }

    /**
     * One value per item, in list order.
     */
    public <TOut> QueryList<TOut> Select(ISelect<T, TOut> select) {
        QueryList<TOut> result = new QueryList<>();
        for (T item : this)
            result.add(select.Select(item));
        return result;
    }

    /**
     * The sum of the values read from the items; 0 for an empty list.
     */
    public double Sum(IMath<T> math) {
        double sum = 0;
        for (T item : this)
            sum += math.GetValue(item);
        return sum;
    }

    /**
     * The items without repeats (by equals), each at its first position.
     */
    public QueryList<T> Distinct() {
        return new QueryList<>(new LinkedHashSet<>(this));
    }

    /**
     * Removes from this list every item that satisfies the condition.
     */
    public void RemoveAll(IWhere<T> where) {
        Iterator<T> iterator = iterator();
        while (iterator.hasNext())
            if (where.Condition(iterator.next()))
                iterator.remove();
    }

    /**
     * The first count items (all of them when the list is shorter).
     */
    public QueryList<T> getTop(int count) {
        return new QueryList<>(subList(0, Math.max(0, Math.min(count, size()))));
    }

    /**
     * The item at index, or null when the index is out of range.
     */
    public T tryGet(int index) {
        return index >= 0 && index < size() ? get(index) : null;
    }
}
