/*
 * Bound service that turns raw sensor samples into a clamped position on the actor circle and
 * reports sensor events to MFT. onBind takes the sensors settings and the actor range from the
 * intent, then init on a worker thread hands the configured sensor types to the sensor manager,
 * which calls back through the IMFTSensorEventHandler methods. The first connection in INIT loads
 * the axis mapping and calibration range. calibrate() then enters CALIBRATE, where onSensorData
 * averages stable samples into a zero before switching to RUNNING. In RUNNING each sample is
 * offset, scaled and clamped, then handed to MFT.setPos; mState decides which of these steps a
 * sample takes.
 */
package at.solmelin.mft.libmft;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import at.solmelin.mft.sensor.IMFTSensorEventHandler;
import at.solmelin.mft.sensor.MFTSensor;
import at.solmelin.mft.sensor.MFTSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoordiService extends Service implements IMFTSensorEventHandler {

    // ----- constants --------------------------------------------------------------------------

    private static final String TAG = "MFT.CoordiService";

    // ----- enums ------------------------------------------------------------------------------

    private enum State {
        INIT,
        CALIBRATE,
        RUNNING,
        PAUSED,
        EXIT,
    }

    // ----- variables --------------------------------------------------------------------------

    private final MFTSensorManager mSensorManager = new MFTSensorManager();

    private XMLSettings mSettingsXML = null;

    /**
     * Which sample component drives each screen axis; stays NONE, which reads as 0, until a
     * calibration section sets it.
     */
    private CoordiAxis mAxisX = CoordiAxis.NONE;
    private CoordiAxis mAxisY = CoordiAxis.NONE;

    /**
     * Actor circle in screen units; setActorRange keeps these values when given a non-positive
     * radius or a negative center.
     */
    private double mActorRadius = 0.0;
    private double mActorCenterX = 0.0;
    private double mActorCenterY = 0.0;

    /**
     * Count of consecutive stable samples summed into the zero during CALIBRATE; 20 completes
     * calibration.
     */
    private long mCalibCnt = 0;
    private double mZeroX = 0.0;
    private double mZeroY = 0.0;
    /**
     * Range limits per axis, read by onSensorData as absolute sensor values once calibZero has
     * added the zero back.
     */
    private double mMinX = 0.0;
    private double mMinY = 0.0;
    private double mMaxX = 0.0;
    private double mMaxY = 0.0;
    /**
     * Previous sample, compared with the current one to decide whether the sensor is being held
     * still.
     */
    private double mLastX;
    private double mLastY;

    /**
     * Written only through enterState; null until the worker runs init, and any state other than
     * RUNNING leaves samples unmapped.
     */
    private State mState;

    // ----- binder stuff -----------------------------------------------------------------------

    private final IBinder mBinder = new Binder();

    /**
     * Local binder handing the bound client this service instance directly, so MFT calls its
     * methods in-process.
     */
    class Binder extends android.os.Binder {
        CoordiService getService() {
            return CoordiService.this;
        }
    }

    // ----- service events ---------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra leaves mSettingsXML null, so init registers no sensor types.
        String settingsXML = intent.getStringExtra("settingsXML");
        mSettingsXML = (settingsXML != null) ? XMLSettings.createFromString(settingsXML) : null;
        // With the 0.0 defaults the radius is kept (not positive) but both centers are set to 0.0
        // (non-negative).
        setActorRange(intent.getDoubleExtra("actorRadius", 0.0),
                      intent.getDoubleExtra("actorCenterX", 0.0),
                      intent.getDoubleExtra("actorCenterY", 0.0));
        // init runs on its own thread, so onBind returns the binder without waiting for sensor
        // setup.
        new Thread() {
            @Override
            public void run() {
                CoordiService.this.init();
            }
        }.start();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // EXIT stops onSensorData from mapping further samples before the manager is closed;
        // returning false asks the system not to call onRebind.
        enterState(State.EXIT);
        mSensorManager.close();
        return false;
    }

    // ----- coordi service ---------------------------------------------------------------------

    private synchronized void enterState(State state) {

        // Each transition is logged and reported to MFT.trackEventCode as an "enter_state" event
        // carrying the state name.
        mState = state;
        Log.d(TAG, "entering state " + state.toString());
        MFT.trackEventCode("enter_state", null, null, state.toString());
    }

    private void init() {

        enterState(State.INIT);

        List<MFTSensor.Type> supportedSensors = new ArrayList<>();
        // Only the "sensors" subtree is stored here, so top-level "sensor" children are iterated.
        // Without settings no sensor type is supported.
        for (XMLSettings s = (mSettingsXML != null) ? mSettingsXML.getSettings("sensor") : null; s != null ;
             s = s.getNextSibling("sensor")) {

            // Upper-casing makes the type match case-insensitive, e.g. "btle" selects BTLE.
            String sensorType = s.getString("@type").toUpperCase(Locale.US);

            MFTSensor.Type type;
            switch (sensorType) {
                case "USB":
                    type = MFTSensor.Type.USB;
                    break;
                case "BTLE":
                    type = MFTSensor.Type.BTLE;
                    break;
                case "INTERNAL":
                    type = MFTSensor.Type.INTERNAL;
                    break;
                default:
                    type = MFTSensor.Type.NONE;
                    Log.e(TAG, "settings.xml: unsupported sensor type \""+ sensorType +"\"");
                    break;
            }

            // Each type is registered once even if several sections name it; NONE is never passed
            // on.
            if ((type != MFTSensor.Type.NONE) && !supportedSensors.contains(type)) {
                supportedSensors.add(type);
            }
        }

        // Passes this as the event handler, so the manager's callbacks land in the methods below.
        mSensorManager.init(supportedSensors, this);
    }

    void scan() {
        mSensorManager.scan();
    }

    void connect(String identifier) {
        mSensorManager.scanAndConnect(identifier);
    }

    void calibrate() {

        MFTSensor sensor = mSensorManager.getSensor();
        // Calibration needs a live sensor; otherwise the call is ignored and the state stays
        // unchanged.
        if ((sensor == null) || !sensor.isConnected()) return;

        // Outside calibration, min and max are absolute (they include the zero). Here they return
        // to offsets, so the new zero can be added back in calibZero. Settings values count as
        // offsets from the zero.
        mMinX -= mZeroX;
        mMinY -= mZeroY;
        mMaxX -= mZeroX;
        mMaxY -= mZeroY;
        // Zero and counter restart so calibZero can sum 20 fresh samples.
        mZeroY = mZeroX = 0.0;
        mCalibCnt = 0;
        enterState(State.CALIBRATE);
    }

    MFTSensor.Type getSensorType() {
        MFTSensor sensor = mSensorManager.getSensor();
        // NONE covers both no sensor and a sensor of type NONE; MFT.isConnected relies on this.
        return (sensor != null) ? sensor.getType() : MFTSensor.Type.NONE;
    }

    void openSensor() {
        MFTSensor sensor = mSensorManager.getSensor();
        if ((sensor == null) || !sensor.isConnected()) {
            // Reconnects only when no connected sensor exists; onSensorConnected then moves PAUSED
            // back to RUNNING.
            mSensorManager.scanAndReconnect();
        }
    }

    void closeSensor() {
        // PAUSED, unlike INIT from disconnectSensor, keeps the calibration, so a later reconnect
        // resumes without reloading settings.
        enterState(State.PAUSED);
        mSensorManager.close();
    }

    void disconnectSensor() {
        // INIT makes the next connection reload the matching settings section and calibration.
        enterState(State.INIT);
        mSensorManager.close();
    }

    void setActorRange(double radius, double centerX, double centerY) {

        // Each value is applied separately: radius only when positive, centers only when
        // non-negative, so setActorRange(30, -1, -1) changes the radius alone.
        if (radius > 0.0) mActorRadius = radius;
        if (centerX >= 0.0) mActorCenterX = centerX;
        if (centerY >= 0.0) mActorCenterY = centerY;
        if (centerX < 0.0)
            Log.d(TAG, "setActorRange: radius = "+ radius);
        else
            Log.d(TAG, "setActorRange: center = ("+ centerX +", "+ centerY +") radius = "+ radius);
    }

    // ----- IMFTSensorEventHandler -------------------------------------------------------------

    @Override
    public void onInitialized() {

        MFT.flashDispatchStatus("isInitialized", "true");
    }

    @Override
    public void onGlobalStateChanged(MFTSensor.State state, String msg) {

        // No sensor type is known here, so the value starts with ":" where onSensorStateChanged
        // puts the type name.
        MFT.flashSetString("SENSOR_state", ":"+ state.name() +":"+ msg);
    }

    @Override
    public void onSensorFound(MFTSensor sensor) {

        // Info is type:vendor:device:version:identifier, with vendor before device.
        MFT.flashDispatchStatus("foundSensor",
                sensor.getTypeName() +":"+ sensor.getVendorId() +":"+
                sensor.getDeviceId() +":"+ sensor.getVersion() +":"+ sensor.getIdentifier());
    }

    @Override
    public void onSensorStateChanged(MFTSensor sensor) {

        switch (sensor.getState()) {
            case CONNECTED:
                onSensorConnected(sensor);
                break;
            case DISCONNECTED:
                onSensorDisconnected();
                break;
            case ERROR:
                // Errors only reach tracking here; the state string below still reports them to
                // the host.
                MFT.trackException("sensor ("+ sensor.getTypeName() +"): "+
                        sensor.getStateMessage());
                break;
            default:
                break;
        }

        // Sent for every state, including those the switch ignores.
        MFT.flashSetString("SENSOR_state", sensor.getTypeName() +":"+ sensor.getState().name() +
                ":" + sensor.getStateMessage());
    }

    private void onSensorConnected(MFTSensor sensor) {

        // A sensor reconnected after closeSensor or a loss keeps the existing calibration and
        // settings; after closeSensor it resumes straight to RUNNING.
        if (mState != State.INIT) MFT.flashSetInt("MFT_connected", 1);
        if (mState == State.PAUSED) enterState(State.RUNNING);
        // Past this point only a first connection made in INIT loads settings.
        if (mState != State.INIT) return;

        String type = sensor.getTypeName();
        int deviceId = sensor.getDeviceId();
        int vendorId = sensor.getVendorId();
        int version = sensor.getVersion();
        Log.i(TAG, "got device id="+ deviceId +", vendor="+ vendorId +", version="+ version);

        XMLSettings s = mSettingsXML.getSettings("sensor");

        // find the first sensor section matching the connected device
        while (s != null) {
            int curDevice = s.getInt("@device", -1);
            int curVendor = s.getInt("@vendor", -1);
            int curVersion = s.getInt("@version", -1);
            // A section matches when its type equals the sensor's ignoring case, device and vendor
            // are -1 (the default passed to getInt) or equal, and the sensor version is at least
            // the section's; e.g. version 3 accepts sensor versions 3 and up. The first match
            // wins, so specific sections must come before general ones.
            if (type.equalsIgnoreCase(s.getString("@type")) &&
                ((curDevice == -1) || (curDevice == deviceId)) &&
                ((curVendor == -1) || (curVendor == vendorId)) &&
                (version >= curVersion) ) break;

            s = s.getNextSibling("sensor");
        }
        if (s == null) {
            Log.e(TAG, "settings.xml: cannot find section for device in sensors!");
            // Without a section the axes and range stay as before, oversampling is not set and
            // MFT_connected is not raised.
            return;
        }

        XMLSettings calibration = s.getSettings("calibration");
        if (calibration != null) {
            // Missing axis attributes fall back to the plain X and Y components.
            mAxisX = CoordiAxis.fromString(calibration.getString("@axisX"), CoordiAxis.X);
            mAxisY = CoordiAxis.fromString(calibration.getString("@axisY"), CoordiAxis.Y);
            // Range values are stored as offsets with a zero of 0 until calibration adds a
            // measured zero.
            mZeroY = mZeroX = 0.0;
            mMinX = calibration.getDouble("@minX");
            mMinY = calibration.getDouble("@minY");
            mMaxX = calibration.getDouble("@maxX");
            mMaxY = calibration.getDouble("@maxY");

        } else {
            Log.e(TAG, "settings.xml: calibration settings not found!");
        }

        // Oversampling count comes from the section's oversample entry, with 0 passed when it is
        // absent.
        sensor.setNumSamples(s.getInt("oversample", 0));
        MFT.flashSetInt("MFT_connected", 1);
    }

    private void onSensorDisconnected() {
        Log.e(TAG, "MFT-Sensor has disconnected!");
        // 0 tells the host the sensor is gone; mState is left as it is, so a reconnect is handled
        // by onSensorConnected.
        MFT.flashSetInt("MFT_connected", 0);
    }

    @Override
    public void onSensorData(MFTSensor sensor) {

        MFTSensor.Sample sample = sensor.getSample();
        // Axis mapping is applied before calibration, so the zero is measured in mapped, possibly
        // negated, values.
        double x = getSample(sample, mAxisX);
        double y = getSample(sample, mAxisY);
        // When calibZero completes it switches to RUNNING, and this same sample is then mapped
        // below.
        if (mState == State.CALIBRATE) calibZero(x, y);
        if (mState != State.RUNNING) return;

        x -= mZeroX;
        y -= mZeroY;
        // Each half-axis has its own span from the zero to the limit on the sample's side; e.g.
        // zero 10, min -90, max 210 gives 100 below and 200 above.
        double maxX = (x < 0) ? (mZeroX - mMinX) : (mMaxX - mZeroX);
        double maxY = (y < 0) ? (mZeroY - mMinY) : (mMaxY - mZeroY);

        // A sample at the full span maps to 1.1 radii, so the clamp below reaches the rim at
        // span/1.1; e.g. radius 50, span 200, offset 100 gives 27.5. A non-positive span leaves
        // the raw offset.
        if (maxX > 0.0) x *= 1.1 * mActorRadius / maxX;
        if (maxY > 0.0) y *= 1.1 * mActorRadius / maxY;

        double amp = Math.sqrt ((x*x) + (y*y));
        // Both axes are scaled by the same factor, keeping direction: (55, 0) with radius 50
        // becomes (50, 0).
        if ((amp > 0.0) && (amp > mActorRadius)) {
            x *= mActorRadius / amp;
            y *= mActorRadius / amp;
        }

        // The position is made relative to the actor center and narrowed to float for MFT.
        MFT.setPos((float)(x + mActorCenterX), (float)(y + mActorCenterY));
    }

    @Override
    public void onSensorBatteryLevel(MFTSensor sensor) {
        MFT.flashSetInt("MFT_batteryLevel", sensor.getBatteryLevel());
    }

    private void calibZero(double x, double y) {

        // The call after the 20th stable sample finishes: the zero is added back into min and max,
        // making them absolute.
        if (mCalibCnt >= 20) {
            Log.d(TAG, "zero = ("+ mZeroX +", "+ mZeroY +")");
            mMinX += mZeroX;
            mMinY += mZeroY;
            mMaxX += mZeroX;
            mMaxY += mZeroY;
            enterState(State.RUNNING);
            MFT.flashGoto("START");
            return;
        }

        // Stability is the summed absolute change on both axes; above 5.0 the run restarts from 0,
        // while the last values still update so the next sample compares with this one.
        double diff = Math.abs(x - mLastX) + Math.abs(y - mLastY);
        mLastX = x;
        mLastY = y;
        if (diff > 5.0) {         // too much diff => not zero position
            if (mCalibCnt > 0) {
                mZeroY = mZeroX = 0.0;
                mCalibCnt = 0;
            }
        } else {
            mZeroX += x * 0.05;   // average last 20 values
            mZeroY += y * 0.05;
            mCalibCnt++;
        }
        // Progress goes from 0 to 1 in steps of 0.05; e.g. 10 stable samples send
        // MFT_startProgress as 50 after flashSetFixed's scaling.
        MFT.flashSetFixed("MFT_startProgress", mCalibCnt * 0.05);
    }

    @Override
    public Activity getActivity() {
        // May be null when the library is closed or the activity was collected.
        return MFT.getMainActivity();
    }

    // ----- private ----------------------------------------------------------------------------

    private double getSample(MFTSensor.Sample sample, CoordiAxis inAxis) {

        double sampleVal;

        // Negative axes flip the sign of the chosen component; NONE yields 0, which keeps that
        // coordinate at the actor center.
        switch (inAxis) {
            case X:
                sampleVal = sample.x;
                break;

            case Y:
                sampleVal = sample.y;
                break;

            case Z:
                sampleVal = sample.z;
                break;

            case MINUS_X:
                sampleVal = -sample.x;
                break;

            case MINUS_Y:
                sampleVal = -sample.y;
                break;

            case MINUS_Z:
                sampleVal = -sample.z;
                break;

            case NONE:
            default:
                sampleVal = 0.0;
                break;
        }

        return sampleVal;
    }

} //CoordiService
