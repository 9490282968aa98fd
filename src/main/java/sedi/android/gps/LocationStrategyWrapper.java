package sedi.android.gps;

import android.location.LocationListener;

/**
 * Implementations get location updates as a listener between start and stop.
 */
public interface LocationStrategyWrapper extends LocationListener {
    void start();
    void stop();
    /**
     * Проверка на наличие построения одного определены локейтион провайдеров
     * */
    boolean EnableOnceLocatonProvider();
    boolean enableProvider(String providerName);

}
