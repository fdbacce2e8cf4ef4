package at.solmelin.mft.sensor;

import android.app.Activity;

/**
 * Interface for sensor callback handling
 */
public interface IMFTSensorEventHandler {
    /**
     * Must return the activity
     * @return activity which holds this manager
     */
    Activity getActivity();

    void onInitialized();

    /**
     * Unlike the other callbacks, this one passes the state and message directly instead of a
     * sensor.
     */
    void onGlobalStateChanged(MFTSensor.State state, String message);

    void onSensorFound(MFTSensor sensor);

    void onSensorStateChanged(MFTSensor sensor);

    void onSensorData(MFTSensor sensor);

    void onSensorBatteryLevel(MFTSensor sensor);

}
