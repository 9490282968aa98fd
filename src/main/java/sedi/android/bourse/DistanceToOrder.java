/*
 * Distance from the driver to an order, with whether it was measured through the air or along
 * roads. Both values are set only by the constructors. The no-argument form holds -1 with AIR,
 * which BourseOrderInfo reads as not computed yet. The copy constructor duplicates another
 * instance's two values.
 */
package sedi.android.bourse;

public class DistanceToOrder
{
	public static enum DistanceType {AIR,ROAD}

	private double mDistance;
	private DistanceType mDistanceType;

	public DistanceToOrder()
	{
		mDistance = -1;
		mDistanceType = DistanceType.AIR;
	}
	
	public DistanceToOrder(double distance, DistanceType distanceType)
	{
		mDistance = distance;
		mDistanceType = distanceType;
	}

	public DistanceToOrder(DistanceToOrder keyValue)
	{
		mDistance = keyValue.getDistance();
		mDistanceType = keyValue.getDistanceType();
	}

	public double getDistance()
	{
		return mDistance;
	}
	
	public DistanceType getDistanceType()
	{
		return mDistanceType;
	}

	/**
	 * Null-safe: a missing type counts as not road.
	 */
	public boolean isRoadDistance()
	{
		return getDistanceType() != null && getDistanceType().equals(DistanceType.ROAD);
	}
}
