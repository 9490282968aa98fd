/*
 * Closed integer cost range: isCostInRange includes both ends, so with Min 100 and Max 200 the
 * costs 100 and 200 both match while 200.01 does not.
 */
package sedi.android.net.transfer_object;

public class CostIntervalForDriver{
    public int Min; // Нижняя граница
    public int Max; // Верхняя граница

    public CostIntervalForDriver(){}

    public CostIntervalForDriver(int min, int max)
    {
        Min = min;
        Max = max;
    }

    public boolean isCostInRange(double cost){
        return Min <= cost && cost <= Max;
    }
}
