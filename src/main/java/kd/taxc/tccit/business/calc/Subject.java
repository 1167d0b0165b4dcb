package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * Runs the engines (observers) of the year draft on the draft's parameters.
 */
public interface Subject {

    void registerObserver(Observer o);

    /**
     * The year task calls this once per run, after adding "policy".
     */
    void notifyObservers(Map<String, Object> customParams);
}
