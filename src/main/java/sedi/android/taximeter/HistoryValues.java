/*
 * Records values as time segments and merges each new value into the last segment when the rate
 * allowance is the same and the gap is small.
 */
package sedi.android.taximeter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import sedi.android.taximeter.service_type.RateAllowance;

public class HistoryValues {

    private List<HistoryValueItem> mHistoryValues = new ArrayList<>();
    
    public int getCount() {
        return mHistoryValues.size();
    }
    
    public double getTotalValue() {
        // Sum of every segment value; an empty history gives 0.
        double sum = 0;
        for(HistoryValueItem item : mHistoryValues) {
            sum += item.getValue();
        }
        return sum;
    }
    
    /**
     * The distance argument is used as a number of seconds: the new portion is taken to span from
     * now minus distance up to now.
     */
    public void addValue(double value, int distance, RateAllowance rateAllowance) {
        HistoryValueItem lastItem = null;
        // A full scan finds the last item; an empty list leaves it null, which forces a new
        // segment.
        for(HistoryValueItem item : mHistoryValues) {
            // Получаем последний элемент в массиве
            lastItem = item;
        }
        
        DateTime currentDate = DateTime.now();
        DateTime extremeDate = currentDate.minusSeconds(distance);
        // Если расстояние между двумя порциями расстояния в двух соседних значениях это допустит, то сливаем информацию в один сегмент записи
        if(lastItem != null && lastItem.getRateAllowance() == rateAllowance && Math.abs(Seconds.secondsBetween(lastItem.getTo(), extremeDate).getSeconds()) <= distance) {
            // Merge case: same RateAllowance reference and a gap of at most distance seconds
            // between the last end and the new start. E.g. distance 30 and last end 40 s ago gives
            // a gap of 10, so merge; last end 70 s ago gives 40, so a new segment. getTo is never
            // null here because every added segment has setTo called.
            lastItem.setTo(currentDate);
            lastItem.setValue(lastItem.getValue() + value);
        }
        // Иначе формируем новый сегмент
        else {
            HistoryValueItem currentItem = new HistoryValueItem(extremeDate, rateAllowance);
            currentItem.setTo(currentDate);
            currentItem.setValue(value);
            mHistoryValues.add(currentItem);
        }
    }
}
