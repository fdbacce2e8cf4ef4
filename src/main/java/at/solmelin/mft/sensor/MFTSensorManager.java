/*
 * Owns the list of sensor backends and decides which one becomes active. init builds the list from
 * the requested types the device supports; scanAndConnect closes every sensor, stores the wanted
 * id and opens the sensors whose type matches it. Sensors report back through handleStateChanged,
 * handleData and handleBatteryLevel; on CONNECTED the reporting sensor becomes active, its
 * identifier is stored and all others are closed. shouldConnect lets a sensor connect to the
 * stored id, to any id when none is stored, and never in list mode, where each found sensor goes
 * to the event handler instead.
 */
package at.solmelin.mft.sensor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MFTSensorManager
{
    /**
     * Marker id for list mode: every sensor type opens, but shouldConnect refuses every connection
     * and reports each found sensor instead.
     */
    private static final String GET_SENSOR_LIST_ID = "#get-list";

    private final List<MFTSensor> mSensors = new ArrayList<>();

    private IMFTSensorEventHandler mEventHandler = null;
    /**
     * Handler callbacks use their own lock, and in init and handleStateChanged they run after the
     * state lock is released, but for the loss of the active sensor.
     */
    private final Object mEventHandlerSync = new Object();
    private final Object mStateChangeSync = new Object();
    private MFTSensor mActiveSensor = null;
    /**
     * Wanted sensor id: null or empty accepts any sensor, the list marker only lists, and a
     * "TYPE-..." id selects one type and device.
     */
    private String mSensorId = null;

    public MFTSensor getSensor()
    {
        return mActiveSensor;
    }

    public String getSensorId()
    {
        return mSensorId;
    }

    IMFTSensorEventHandler getEventHandler()
    {
        return mEventHandler;
    }

    Activity getActivity()
    {
        // Requires the handler set by init.
        return mEventHandler.getActivity();
    }

    public void init(List<MFTSensor.Type> sensorTypes, IMFTSensorEventHandler eventHandler)
    {
        synchronized (mStateChangeSync)
        {
            // The stored id is reset on each init, so a later scanAndReconnect accepts any sensor
            // until one connects.
            mSensorId = null;
            mEventHandler = eventHandler;

            Activity activity = mEventHandler != null ? mEventHandler.getActivity() : null;
            if (activity == null)
            {
                Log.error("sensor manager: event handler must not be NULL!");
                return;
            }

            // Previous sensors are closed and dropped, so repeated init calls don't add
            // duplicates.
            closeSensorList(true);

            for (MFTSensor.Type type : sensorTypes)
                switch (type)
                {
                    case INTERNAL:
                        if (MFTSensorInternal.IsSupported(activity))
                        {
                            mSensors.add(new MFTSensorInternal(this));
                            Log.debug("sensor manager: adding internal sensor");
                        }
                        else
                            Log.warn("sensor manager: skipping internal sensor (not supported)");
                        break;

                    case USB:
                        if (MFTSensorUSB.IsSupported(activity))
                        {
                            mSensors.add(new MFTSensorUSB(this));
                            Log.debug("sensor manager: adding USB sensor");
                        }
                        else
                            Log.warn("sensor manager: skipped USB sensor (not supported)");
                        break;

                    case BTLE:
                        if (MFTSensorBTLE.IsSupported(activity))
                        {
                            mSensors.add(new MFTSensorBTLE(this));
                            Log.debug("sensor manager: adding BTLE sensor");
                        }
                        else
                            Log.warn("sensor manager: skipping BTLE sensor (not supported)");
                        break;

                    default:
                        Log.warn("sensor manager: skipping unknown sensor (not supported)");
                }
        }

        // Reached only with a valid activity: NOT_SUPPORTED is reported if no type was added, and
        // onInitialized follows in every case.
        checkIfSensorsAvailable();

        synchronized (mEventHandlerSync)
        {
            if (mEventHandler != null)
                mEventHandler.onInitialized();
        }
    }

    private void checkIfSensorsAvailable()
    {
        if (mSensors.isEmpty())
        {
            Log.error("sensor manager: no supported sensors found!");

            synchronized (mEventHandlerSync)
            {
                if (mEventHandler != null)
                    mEventHandler.onGlobalStateChanged(MFTSensor.State.NOT_SUPPORTED, "");
            }
        }
    }

    public void scan()
    {
        scanAndConnect(GET_SENSOR_LIST_ID);
    }

    public void scanAndReconnect()
    {
        // Uses the id of the last connected sensor, or else the id last requested.
        scanAndConnect(mSensorId);
    }

    public void scanAndConnect(String desiredSensorId)
    {
        synchronized (mStateChangeSync)
        {
            Log.info("sensor manager: scanning for: " + desiredSensorId);

            // Closing first means a sensor that does not match the new id does not stay open.
            closeSensorList(false);

            mSensorId = desiredSensorId;

            checkIfSensorsAvailable();

            for (MFTSensor sensor : mSensors)
                if (shouldOpen(sensor))
                    sensor.open();
        }
    }

    public void close()
    {
        synchronized (mStateChangeSync)
        {
            Log.debug("sensor manager: closing");
            closeSensorList(false);
        }
    }

    private void closeSensorList(boolean deleteList)
    {
        // Cleared before closing, so a DISCONNECTED report raised while closing does not take the
        // reconnect path in handleStateChanged.
        mActiveSensor = null;

        for (MFTSensor sensor : mSensors)
            sensor.close();

        if (deleteList)
            mSensors.clear();
    }

    void handleStateChanged(MFTSensor sensor)
    {
        synchronized (mStateChangeSync)
        {
            MFTSensor.State state = sensor.getState();
            switch (state)
            {
                case CONNECTED:
                    // The reporting sensor becomes active whatever was active before, and its id
                    // becomes the one scanAndReconnect looks for.
                    mActiveSensor = sensor;
                    mSensorId = sensor.getIdentifier();
                    for (MFTSensor other : mSensors)
                        if (other != sensor)
                            other.close();
                    break;

                case DISCONNECTED:
                    // A DISCONNECTED report while a sensor is active is handed on first, as closing
                    // changes the state; then the active sensor is closed and the stored id is
                    // rescanned. The nested lock is reentrant.
                    if (mActiveSensor != null)
                    {
                        synchronized (mEventHandlerSync)
                        {
                            if (mEventHandler != null)
                                mEventHandler.onSensorStateChanged(sensor);
                        }
                        mActiveSensor.close();
                        mActiveSensor = null;
                        scanAndReconnect();
                        return;
                    }
                    break;

                // A permanent denial removes the sensor only when none is active: it falls
                // through, closes and removes the sensor, and still notifies the handler.
                // NOT_SUPPORTED also rechecks the list and returns without notifying.
                case PERMISSION_DENIED_PERMANENTLY:
                    if (mActiveSensor != null)
                        break;
                case NOT_SUPPORTED:
                    if (mActiveSensor != null)
                        break;
                    sensor.close();
                    Log.debug("sensor manager: removing " + sensor.getTypeName() + " sensor");
                    mSensors.remove(sensor);
                    if (state == MFTSensor.State.NOT_SUPPORTED)
                    {
                        checkIfSensorsAvailable();
                        return;
                    }
                    break;
            }
        }

        // Reached for every state except the cases above that return early.
        synchronized (mEventHandlerSync)
        {
            if (mEventHandler != null)
                mEventHandler.onSensorStateChanged(sensor);
        }
    }

    void handleData(MFTSensor sensor)
    {
        synchronized (mEventHandlerSync)
        {
            if (mEventHandler != null)
                mEventHandler.onSensorData(sensor);
        }
    }

    void handleBatteryLevel(MFTSensor sensor)
    {
        synchronized (mEventHandlerSync)
        {
            if (mEventHandler != null)
                mEventHandler.onSensorBatteryLevel(sensor);
        }
    }

    private boolean shouldOpen(MFTSensor sensor)
    {
        // E.g. "BTLE-AA:BB:CC:DD:EE:FF" opens only the sensor whose type name is "BTLE"; an empty
        // id, no id or the list marker opens them all.
        return mSensorId == null || mSensorId.isEmpty() || mSensorId.equals(GET_SENSOR_LIST_ID) || mSensorId.startsWith(sensor.getTypeName());
    }

    boolean shouldConnect(MFTSensor sensor)
    {
        String id = sensor != null ? sensor.getIdentifier() : null;
        // A null stored id is treated as empty.
        String sensorId = mSensorId != null ? mSensorId : "";

        if (sensorId.equals(GET_SENSOR_LIST_ID))
        {
            if (mEventHandler != null)
                mEventHandler.onSensorFound(sensor);
            return false;
        }

        // E.g. an empty stored id accepts any sensor with an identifier, while
        // "BTLE-AA:BB:CC:DD:EE:FF" accepts only that exact device.
        return id != null && (sensorId.isEmpty() || sensorId.equals(id));
    }
}
