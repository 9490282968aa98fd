/*
 * Wraps one DriverRating object, stored as given and returned by getRaiting.
 */
package sedi.android.otto.Events;

import sedi.android.net.transfer_object.DriverRating;

public class RatingUpdateEvent {
    private DriverRating mRaiting;

    public RatingUpdateEvent(DriverRating raiting) {
        mRaiting = raiting;
    }

    public DriverRating getRaiting() {
        return mRaiting;
    }
}
