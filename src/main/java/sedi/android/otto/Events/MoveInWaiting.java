/*
 * Holds an int speed and an int distance, passed in that order and returned unchanged by the
 * getters.
 */
package sedi.android.otto.Events;

public class MoveInWaiting {
    private int mSpeed;
    private int mDistance;
    public MoveInWaiting(int speed, int distanse) {
        mSpeed = speed;
        mDistance = distanse;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public int getDistance() {
        return mDistance;
    }
}
