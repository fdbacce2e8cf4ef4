/*
 * Static facade between the host app and CoordiService. The constructor registers the single
 * instance the static helpers use. init parses the config and binds the service, whose binder
 * reaches mCoordiService asynchronously in onServiceConnected, so the public sensor calls act only
 * after that. The service reports back through the flash helpers, which turn each update into a
 * status and info string for the dispatch handler, and through setPos, whose position
 * getSensorData returns. deactivate arms a 120 s exit that activate cancels, and finalizeLib
 * clears the instance and unbinds.
 */
package at.solmelin.mft.libmft;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import at.solmelin.mft.sensor.CallbackTimer;
import at.solmelin.mft.sensor.MFTSensor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MFT {

    private static final String TAG = "MFT";

    /**
     * Latest constructed instance, read and cleared under the MFT.class lock; null after
     * finalizeLib, which makes the static helpers drop their calls.
     */
    private static MFT _instance;

    private IEventDispatchHandler mEventDispatchHandler = null;

    /**
     * Starts empty so get() yields null before init; the weak reference does not keep the activity
     * alive.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);

    /**
     * Last mapped position (x, y), written by setPos and returned by getSensorData, both under the
     * MFT.class lock.
     */
    private final float[] mSensorData = { 0.0f, 0.0f };

    private CoordiService mCoordiService = null;
    /**
     * True from init's bindService call onwards, even before onServiceConnected runs.
     */
    private boolean mServiceBound = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because CoordiService.onBind returns its own Binder.
            mCoordiService = ((CoordiService.Binder)binder).getService();
            Log.d(TAG, "COORDI service was bound");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing makes the public calls log "not running" instead of using a service that is
            // gone.
            mCoordiService = null;
        }
    };

    /**
     * Fires after deactivate() has run the timer for 120000 ms without activate() stopping it. It
     * closes the activity's task, or sends the exit if the activity is gone, then shuts the
     * library down.
     */
    private final CallbackTimer mDeactivateTimer = new CallbackTimer(() -> {

        Log.i(TAG, "activity was in background for more than 120s: exiting!");

        Activity activity = mActivity.get();
        if (activity != null)
            activity.finishAffinity();
        else
            flashExit();
        finalizeLib();
    });

    MFT() {
        Log.d(TAG, ">> starting libMFT");
        synchronized (MFT.class) {
            // Each construction replaces the instance the static helpers talk to.
            _instance = this;
        }
    }

    static void restartApp() {

        synchronized (MFT.class) {

            if (_instance != null) {

                Log.d(TAG, ">> restarting App");

                Activity activity = _instance.mActivity.get();
                if (activity != null) {
                    PackageManager pManager = activity.getPackageManager();
                    Intent i = pManager.getLaunchIntentForPackage(activity.getPackageName());
                    AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    // Without a launch intent or an alarm service no restart is scheduled, but the
                    // exit is still sent.
                    if ((i != null) && (mgr != null)) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                activity, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // The relaunch alarm fires 2000 ms after the current wall-clock time.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, pendingIntent);
                    }
                }

                // The host is told to exit right away; the pending alarm then relaunches the app.
                flashExit();
            }
        }
    }

    static Activity getMainActivity() {
        synchronized (MFT.class) {
            return (_instance != null) ? _instance.mActivity.get() : null;
        }
    }

    // ----- helpers ----------------------------------------------------------------------------

    static void flashGoto(String target) {
        // Sends status "goto" with the target name as info; flashExit uses the target "@EXIT_APP".
        flashDispatchStatus("goto", target);
    }

    private static void flashExit() {
        flashGoto("@EXIT_APP");
    }

    static void flashSetString(String key, String value) {
        // Info packs key and value as "key:value"; the value may itself contain colons, as
        // SENSOR_state values do.
        flashDispatchStatus("setString", key +":"+ value);
    }

    static void flashSetInt(String key, int value) {
        flashDispatchStatus("setInt", key +":"+ value);
    }

    static void flashSetFixed(String key, double value) {
        // Sends hundredths as an integer: 0.37 becomes "key:37" and 1.0 becomes "key:100".
        flashDispatchStatus("setFixed", key +":"+ (int)Math.round(value * 100));
    }

    static void flashDispatchStatus(String status, String info) {
        synchronized (MFT.class) {
            // All dispatch runs under the class lock, so handler calls from sensor threads run one
            // at a time; before init stores a handler or after finalizeLib, updates are dropped
            // with a warning.
            if ((_instance != null) && (_instance.mEventDispatchHandler != null))
                _instance.mEventDispatchHandler.onEvent(status, info);
            else
                Log.w(TAG, "flash_"+ status +"(): libMFT closed!");
        }
    }

    static void setPos(float x, float y) {
        synchronized (MFT.class) {
            if (_instance != null) {
                _instance.mSensorData[0] = x;
                _instance.mSensorData[1] = y;
            }
        }
    }

    // ----- public -----------------------------------------------------------------------------

    public void init(Activity activity, String config, IEventDispatchHandler dispatchHandler)
    {
        Log.d(TAG, "init libMFT");
        XMLSettings settingsXML;
        try {
            // A parse failure or null result returns before the handler is stored, so no status
            // reaches the host.
            settingsXML = XMLSettings.createFromString(config);
        } catch (Exception e) {
            Log.e(TAG, "failed to parse settings xml: "+e);
            return;
        }
        if (settingsXML == null) return;

        mEventDispatchHandler = dispatchHandler;

        try {
            mActivity = new WeakReference<>(activity);

            // Binding is requested only while no service is connected; mCoordiService is set
            // later, in onServiceConnected.
            if (mCoordiService == null) {
                Log.d(TAG, "starting COORDI service");
                Intent coordiIntent = new Intent(activity, CoordiService.class);
                // Only the sensors subtree goes to the service, where it serves as the settings
                // root.
                coordiIntent.putExtra("settingsXML", settingsXML.getSettings("sensors").toString());
                // The actor range comes from the actorRange element's attributes.
                coordiIntent.putExtra("actorCenterX", settingsXML.getDouble("actorRange/@centerX"));
                coordiIntent.putExtra("actorCenterY", settingsXML.getDouble("actorRange/@centerY"));
                coordiIntent.putExtra("actorRadius", settingsXML.getDouble("actorRange/@radius"));
                // BIND_AUTO_CREATE creates the service if needed, which triggers
                // CoordiService.onBind with these extras.
                activity.bindService(coordiIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                mServiceBound = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to init activity: "+e);
        }
    }

    public void scan() {
        try {
            // Every public sensor call uses this throw-and-catch, so calls made before the service
            // connects only log.
            if (mCoordiService == null) throw new Exception("COORDI service is not running");
            mCoordiService.scan();
        } catch (Exception e) {
            Log.e(TAG, "scan(): "+e);
        }
    }

    public void connectSensor(String identifier) {
        try {
            if (mCoordiService == null) throw new Exception("COORDI service is not running");
            mCoordiService.connect(identifier);
        } catch (Exception e) {
            Log.e(TAG, "connect(): "+e);
        }
    }

    public void disconnectSensor() {
        try {
            if (mCoordiService == null) throw new Exception("COORDI service is not running");
            mCoordiService.disconnectSensor();
        } catch (Exception e) {
            Log.e(TAG, "disconnect(): "+e);
        }
    }

    public void calibrate() {
        try {
            if (mCoordiService == null) throw new Exception("COORDI service is not running");
            Log.i(TAG, "calibrate sensor");
            mCoordiService.calibrate();
        } catch (Exception e) {
            Log.e(TAG, "calibrate(): "+e);
        }
    }

    public boolean isConnected() {
        try {
            if (mCoordiService == null) throw new Exception("COORDI service is not running");
            // Derived from the sensor type: any sensor whose type is not NONE counts as connected.
            return mCoordiService.getSensorType() != MFTSensor.Type.NONE;
        } catch (Exception e) {
            Log.e(TAG, "isConnected(): "+e);
            return false;
        }
    }

    public float[] getSensorData() {
        synchronized (MFT.class) {
            // Returns the same array setPos keeps writing, so a held reference sees new positions
            // without another call.
            return mSensorData;
        }
    }

    public void enableEnergySaveMode(boolean flag) {

        try {
            if (mCoordiService == null) throw new Exception("COORDI service is not running");

            if (flag) {
                MFTSensor.Type type = mCoordiService.getSensorType();
                // Only BTLE sensors are closed; closeSensor pauses the service, so reopening
                // resumes with the current calibration.
                switch (type) {
                    case BTLE:
                        Log.i(TAG, "energy save mode turned on");
                        mCoordiService.closeSensor();
                        break;
                    case NONE:
                        break;
                    default:
                        Log.d(TAG, "energy save mode not turned on (used only for BTLE sensors)");
                        break;
                }
            } else {
                Log.i(TAG, "energy save mode turned off");
                // Reopening applies to any sensor type and reconnects only if no connected sensor
                // is present.
                mCoordiService.openSensor();
            }
        } catch (Exception e) {
            Log.e(TAG, "enableEnergySaveMode(): "+e);
        }
    }

    public String getLanguage() {

        List<String> languageCodes = new ArrayList<>(Arrays.asList(
                "cs", "de", "el", "en", "es", "ko", "fi", "fr", "it", "nl", "sv", "uk"));
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Codes outside the supported list, e.g. "pt", fall back to "en".
        if (!languageCodes.contains(language)) language = "en";
        Log.d(TAG, "getLang = \""+language+"\"");

        return language;
    }

    public void setActorRange(double radius, double centerX, double centerY) {

        try {
            if (mCoordiService == null) throw new Exception("COORDI service is not running");
            mCoordiService.setActorRange(radius, centerX, centerY);
        } catch (Exception e) {
            Log.e(TAG, "setActorRange(): "+e);
        }
    }

    public void enableTracking(boolean state) {
        // The tracking methods only write to the log.
        Log.i(TAG, "track | user tracking set to "+ state);
    }

    public void trackScreenName(String screenName, String category) {
        Log.i(TAG, "track | screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label, String value) {
        trackEventCode(category, action, label, value);
    }

    static void trackEventCode(String category, String action, String label, String value) {
        Log.i(TAG, "track | event: ("+category+", "+action+", "+label+", "+value+")");
    }

    static void trackException(String message) {
        // Exceptions are tracked as events with category "exception" and the message as value.
        trackEventCode("exception", null, null, message);
    }

    public void printLog(int level, String msg) {
        // Levels 0 to 3 map to error, warning, info and debug; 4 and any other value log as
        // verbose.
        switch (level) {
            case 0:
                Log.e(TAG, msg);
                break;
            case 1:
                Log.w(TAG, msg);
                break;
            case 2:
                Log.i(TAG, msg);
                break;
            case 3:
                Log.d(TAG, msg);
                break;
            default:
            case 4:
                Log.v(TAG, msg);
                break;
        }
    }

    public void activate() {
        // Cancels a pending exit, so returning within 120 s keeps the app running.
        mDeactivateTimer.stop();
    }

    public void deactivate() {
        // 120000 ms is the 120 s background limit that the timer callback reports.
        mDeactivateTimer.start(120000, false);
    }

    public void finalizeLib() {

        synchronized (MFT.class) {
            // Cleared first, so service callbacks arriving during or after shutdown are dropped by
            // the helpers.
            _instance = null;
        }
        Log.d(TAG, ">> closing libMFT");

        Activity activity = mActivity.get();
        // Unbinding happens only if the activity is still reachable and init bound the service,
        // also when the service connection has not been established yet.
        if ((activity != null) && mServiceBound) activity.unbindService(mServiceConnection);
    }

} //MFT
