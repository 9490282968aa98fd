package sedi.android.utils.linq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The query rules the bourse list relies on: filters and sorts give new lists (the managers
 * remove from the source while walking a result), sorting is stable in both directions (the
 * "only best" filter takes the top of a descending sort), empty lists give null.
 */
public class QueryListTest {

    /** Items "<key><n>": the key is the first letter. */
    private static QueryList<String> items(String... values) {
        return new QueryList<>(values);
    }

    @Test
    public void whereFiltersIntoNewListAndSourceMayChangeMeanwhile() {
        QueryList<String> source = items("b1", "a1", "b2", "a2");

        QueryList<String> bs = source.Where(s -> s.startsWith("b"));
        for (String b : bs)
            source.remove(b);

        assertEquals(Arrays.asList("b1", "b2"), bs);
        assertEquals(Arrays.asList("a1", "a2"), source);
        assertEquals(true, source.Contains(s -> s.equals("a2")));
        assertEquals(false, source.Contains(s -> s.equals("b1")));
    }

    @Test
    public void orderByIsStableAscendingAndDescending() {
        QueryList<String> source = items("b1", "a1", "c1", "b2", "a2");

        assertEquals(Arrays.asList("a1", "a2", "b1", "b2", "c1"), source.OrderBy(s -> s.charAt(0)));
        assertEquals(Arrays.asList("c1", "b1", "b2", "a1", "a2"), source.OrderByDescending(s -> s.charAt(0)));
        assertEquals(Arrays.asList("c1", "b1"), source.OrderByDescending(s -> s.charAt(0)).getTop(2));
        assertEquals(Arrays.asList("b1", "a1", "c1", "b2", "a2"), source);
    }

    @Test
    public void emptyResultsGiveNull() {
        QueryList<String> empty = new QueryList<>();

        assertNull(empty.FirstOrDefault());
        assertNull(items("a1").FirstOrDefault(s -> s.startsWith("z")));
        assertNull(empty.tryGet(0));
        assertEquals("a1", items("b1", "a1", "a2").FirstOrDefault(s -> s.startsWith("a")));
    }

    @Test
    public void distinctKeepsFirstPositionsAndSumAddsValues() {
        QueryList<Integer> ids = new QueryList<>(new Integer[]{5, 7, 5, 3, 7});

        assertEquals(Arrays.asList(5, 7, 3), ids.Distinct());
        assertEquals(27.0, ids.Sum(Integer::doubleValue), 1e-9);
        assertEquals(0.0, new QueryList<Integer>().Sum(Integer::doubleValue), 0.0);
    }
}
