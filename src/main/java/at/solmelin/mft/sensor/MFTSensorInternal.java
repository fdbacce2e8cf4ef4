/*
 * Uses the device's rotation-vector sensor as an input: openSensor looks up the sensor and
 * registers a listener only when shouldConnect approves, then reports FOUND. Each event becomes a
 * rotation matrix and orientation angles, and pitch and roll are scaled into the sample range and
 * passed to add with z as 0. The listener and closeSensor lock the class object, and closeSensor
 * nulls mSensorManager, so events that arrive after closing are dropped.
 */
package at.solmelin.mft.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MFTSensorInternal extends MFTSensor
{
    /**
     * Supported only when a default rotation-vector sensor exists.
     */
    public static boolean IsSupported(Context context)
    {
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    @Override
    public Type getType()
    {
        return Type.INTERNAL;
    }

    private SensorManager mSensorManager = null;
    /**
     * Scratch buffers reused for every event and written only under the class lock.
     */
    private final float[] mRotMatrix = new float[9];
    private final float[] mOrientVec = new float[3];
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            synchronized (MFTSensorInternal.class)
            {
                if (mSensorManager == null)
                    return;

                // getOrientation fills azimuth, pitch and roll in radians; azimuth is not used.
                SensorManager.getRotationMatrixFromVector(mRotMatrix, event.values);
                SensorManager.getOrientation(mRotMatrix, mOrientVec);

                add(radToSampleRange(mOrientVec[1]), radToSampleRange(mOrientVec[2]), 0.0);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    MFTSensorInternal(MFTSensorManager manager)
    {
        super(manager);
    }

    @Override
    protected boolean openSensor()
    {
        Sensor sensor;
        try
        {
            Activity activity = mManager.getActivity();
            if (activity == null)
                throw new Exception("could not get Activity");
            mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null)
                throw new Exception("could not get SensorManager");
            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor == null)
                throw new Exception("could not find sensor");
        }
        catch (Exception e)
        {
            setState(State.ERROR, "failed to open: " + e.getMessage());
            mSensorManager = null;
            return false;
        }

        // When not approved, open still succeeds but no listener is registered and no data
        // arrives.
        if (!shouldConnect())
            return true;

        // SENSOR_DELAY_GAME asks for a fairly high event rate.
        if (!mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME))
        {
            setState(State.ERROR, "failed to open: could not register listener");
            return false;
        }

        setState(State.FOUND);

        return true;
    }

    @Override
    protected void closeSensor()
    {
        synchronized (MFTSensorInternal.class)
        {
            if (mSensorManager != null)
            {
                mSensorManager.unregisterListener(mSensorListener);
                mSensorManager = null;
            }
        }
    }

    // Clamps the angle to -90..90 degrees and scales it to the sample range
    private double radToSampleRange(double radians)
    {
        double degrees = Math.toDegrees(radians);

        if (degrees < -90.0)
            degrees = -90.0;
        if (degrees > 90.0)
            degrees = 90.0;

        // The sign is flipped and the scale is 12 per degree: pi/2 rad gives 90 and then -1080,
        // -30 degrees gives 360.
        return -degrees * 12.0;
    }

    @Override
    public String getTypeName()
    {
        return "internal";
    }

}
