/*
 * Runs one sensor's lifecycle as a timer-driven state machine and smooths its readings. open()
 * arms the OPEN step, which reports SCANNING and calls openSensor(): on success it switches to
 * WATCH and checks every 2000 ms, and on failure it runs OPEN again after 10000 ms. Each add()
 * marks a watchdog tick, so the first reading reports CONNECTED, and a WATCH check with no reading
 * since the previous check reports DISCONNECTED. close() cancels the pending step and runs CLOSED
 * at once. Every state change is logged and passed to the manager.
 */
package at.solmelin.mft.sensor;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class MFTSensor {

    @SuppressWarnings("CanBeFinal")
    public static class Sample {
        /**
         * Values are compared to it by exact equality.
         */
        public static final int UNDEFINED = Integer.MIN_VALUE;

        public double x = UNDEFINED, y = UNDEFINED, z = UNDEFINED;

        public void set(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * The sensor types
     */
    public enum Type {
        NONE,
        INTERNAL,
        USB,
        BTLE
    }

    /**
     * The sensor states
     */
    public enum State {
        CLOSED,
        ERROR,
        NOT_SUPPORTED,
        SCANNING,
        FOUND,
        NOT_FOUND,
        CONNECTED,
        DISCONNECTED,
        PERMISSION_DENIED,
        PERMISSION_DENIED_PERMANENTLY,
    }

    // state handler

    private enum TaskState {
        CLOSED,
        OPEN,
        WATCH
    }

    int mVendorId = 0;
    int mDeviceId = 1;
    int mVersion = 1;
    MFTSensorManager mManager;

    private State mState = State.CLOSED;
    private String mStateMessage = "";

    private int mNumSamples = 1;
    private final Sample mSample = new Sample();
    private final Sample mSampleAccu = new Sample();

    private boolean mIsConnected = false;
    private boolean mWatchdogTick = false;
    private int mBatteryLevel = 100;

    final LogFormatter mLog = new LogFormatter() {
        @Override
        protected String format(String msg) {
            return "sensor (" + getTypeName() + "): " + msg;
        }
    };

    private final Object mWatchdogSync = new Object();

    // Chooses which branch mTimerTask runs on its next firing; open() and close() set it just
    // before starting the timer.
    private TaskState mTaskTimerState = TaskState.CLOSED;
    private final Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            switch (mTaskTimerState) {
                default:
                case CLOSED: {
                    closeSensor();
                    mIsConnected = false;
                    // Leaves CLOSED, NOT_SUPPORTED and the permission-denied states as they are,
                    // so closing does not hide why a sensor never opened.
                    if (isClosableState()) {
                        setState(State.CLOSED);
                    }
                    break;
                }
                case OPEN: {
                    setState(State.SCANNING);
                    if (openSensor()) {
                        mTaskTimerState = TaskState.WATCH;
                        mTaskTimer.start(2000, true);
                    } else {
                        // The state stays OPEN, so this one-shot timer retries the whole open
                        // step, SCANNING report included.
                        mTaskTimer.start(10000, false);
                    }
                    break;
                }
                case WATCH: {
                    checkWatchdogTick();
                    break;
                }
            }
        }
    };

    private final CallbackTimer mTaskTimer = new CallbackTimer(mTimerTask);

    MFTSensor(MFTSensorManager manager) {
        mManager = manager;
    }

    public abstract Type getType();
    public abstract String getTypeName();
    public String getIdentifier() {
        return getTypeName();
    }
    public int getVendorId() {
        return mVendorId;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public int getVersion() {
        return mVersion;
    }

    protected boolean openSensor() { return false; }

    protected void closeSensor() {}

    public State getState() {
        return mState;
    }

    public String getStateMessage() {
        return mStateMessage;
    }

    private boolean isClosableState() {
        switch (mState) {
            case CLOSED:
            case NOT_SUPPORTED:
            case PERMISSION_DENIED:
            case PERMISSION_DENIED_PERMANENTLY:
                return false;
        }
        return true;
    }

    final void setState(final State s) {
        setState(s, null);
    }

    protected void setState(final State s, String message) {
        // An unchanged state is still reported when a message is given. A null message also clears
        // mStateMessage to null.
        if (s != mState || message != null) {
            mState = s;
            String logMsg = mState.name();
            if (message != null) {
                logMsg += ": " + message;
            }
            if (mState == State.ERROR || mState == State.PERMISSION_DENIED ||
                    mState == State.PERMISSION_DENIED_PERMANENTLY) {
                mLog.error(logMsg);
            } else {
                mLog.info(logMsg);
            }
            mStateMessage = message;
            mManager.handleStateChanged(this);
        }
    }

    public Sample getSample() {
        return mSample;
    }

    public void setNumSamples(int n) {
        mNumSamples = n;
        if (mNumSamples < 1) {
            mNumSamples = 1;
        }
        // Clearing the accumulator makes the next add() rebuild it from the current sample scaled
        // by the new count.
        mSampleAccu.set(Sample.UNDEFINED, Sample.UNDEFINED, Sample.UNDEFINED);
    }

    protected void add(double x, double y, double z) {
        // Only x is tested; open() resets all three axes together, so x alone marks the first
        // reading.
        if (mSample.x == Sample.UNDEFINED) {
            mSample.set(x, y, z);
        }
        // The accumulator is kept at mNumSamples times the current sample, so each call moves the
        // sample by (new - sample) / mNumSamples. For example, with 4 samples and a first x of 8,
        // the accumulator is 32 and the sample is 8; a next x of 12 makes it 36, so the sample
        // becomes 9.
        if (mSampleAccu.x == Sample.UNDEFINED) {
            mSampleAccu.x = mSample.x * mNumSamples;
            mSampleAccu.y = mSample.y * mNumSamples;
            mSampleAccu.z = mSample.z * mNumSamples;
        }
        mSampleAccu.x += x - mSample.x;
        mSampleAccu.y += y - mSample.y;
        mSampleAccu.z += z - mSample.z;
        mSample.set(mSampleAccu.x / mNumSamples, mSampleAccu.y / mNumSamples, mSampleAccu.z / mNumSamples);

        setWatchdogTick();
        mManager.handleData(this);
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    void setBatteryLevel(int level) {
        mBatteryLevel = level;
        synchronized (mWatchdogSync) {
            // The level is always stored but only reported while connected, so no battery callback
            // arrives before CONNECTED or after DISCONNECTED.
            if (mIsConnected) {
                mManager.handleBatteryLevel(this);
            }
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    private void setWatchdogTick() {
        synchronized (mWatchdogSync) {
            mWatchdogTick = true;
            if (!mIsConnected) {
                mIsConnected = true;
                setState(State.CONNECTED);
            }
        }
    }

    private void checkWatchdogTick() {
        synchronized (mWatchdogSync) {
            // Clearing the tick after each check means one reading per 2000 ms watch period keeps
            // the sensor connected.
            if (mIsConnected && !mWatchdogTick) {
                mIsConnected = false;
                setState(State.DISCONNECTED);
            }
            mWatchdogTick = false;
        }
    }

    final void open() {
        // Resetting both samples makes the first reading after opening seed the average instead of
        // blending with stale data.
        mSample.set(Sample.UNDEFINED, Sample.UNDEFINED, Sample.UNDEFINED);
        mSampleAccu.set(Sample.UNDEFINED, Sample.UNDEFINED, Sample.UNDEFINED);
        mTaskTimerState = TaskState.OPEN;
        // Internal sensors first open after 10000 ms; others open at once, running synchronously
        // when called on the main thread.
        mTaskTimer.start(getType() == Type.INTERNAL ? 10000 : 0, false);
    }

    final void close() {
        mTaskTimerState = TaskState.CLOSED;
        // A zero timeout replaces any pending repeating WATCH step with the CLOSED step.
        mTaskTimer.start(0, false);
    }

    boolean shouldConnect() {
        return mManager.shouldConnect(this);
    }
}
