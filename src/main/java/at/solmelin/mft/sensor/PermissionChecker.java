/*
 * Checks and requests Android runtime permissions on behalf of a sensor event handler.
 * PermissionChecker tests each permission against the handler's Activity. It treats a permission
 * as permanently denied when the permission was asked for under the app's current last-update time
 * and no rationale is to be shown. To ask, it launches the nested Activity, which runs the system
 * request and records which permissions were asked. While any remain denied, that Activity shows
 * the handler's dialog text, and it asks again at most once more while rationales are available.
 * The static handler reference is set before the launch, read when results arrive, and cleared on
 * a final destroy; its presence marks a request in progress.
 */
package at.solmelin.mft.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {

    /**
     * The full key appends the permission name; the stored value is the app's last-update time
     * when that permission was requested.
     */
    static private final String PREFS_WAS_REQ = "WAS_REQUESTED_PERM_T_";

    final private IMFTSensorEventHandler mHandler;
    final private String[] mPermissions;

    PermissionChecker(IMFTSensorEventHandler handler, String[] permissions) {
        mHandler = handler;
        mPermissions = permissions;
    }

    /**
     * True if any listed permission is denied; an empty list, or no Activity, gives false.
     */
    boolean isDenied() {
        for (String perm : mPermissions) {
            if (isDenied(perm))
                return true;
        }
        return false;
    }
    /**
     * Without an Activity, or for a null name, the permission counts as not denied.
     */
    private boolean isDenied(String permission) {
        android.app.Activity activity = mHandler.getActivity();
        if (activity == null)
            return false;

        return permission != null
            && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
    }

    boolean isPermanentlyDenied() {
        android.app.Activity activity = mHandler.getActivity();
        if (activity == null)
            return false;

        boolean anySecondTry = false;

        for (String perm : mPermissions) {
            // requested before in this app version but still denied and no rationale
            // to be shown => treated as permanently denied
            boolean requestedPermBefore =
                activity.getPreferences(Context.MODE_PRIVATE)
                        .getLong(PREFS_WAS_REQ + perm, 0)
                    == getLastUpdateTime(activity);

            if (isDenied(perm)) {
                if (requestedPermBefore
                    && !activity.shouldShowRequestPermissionRationale(perm)) {
                    anySecondTry = true;
                    // One permanently denied permission is enough, so the search stops here.
                    break;
                }
            }
        }

        return anySecondTry;
    }

    /**
     * True from requestPermissions until the permission Activity is destroyed other than for a
     * configuration change.
     */
    boolean isRequestingPermissions() {
        return Activity._handlerRef != null;
    }

    /**
     * Does nothing without an Activity or when nothing is denied; otherwise it passes the full
     * permission list, not only the denied ones.
     */
    void requestPermissions(String dlgTitle, String dlgMsg) {
        android.app.Activity activity = mHandler.getActivity();
        if (activity == null)
            return;
       
        if (!isDenied()) // nothing to do
            return;

        Intent intent = new Intent(activity, Activity.class);
        intent.putExtra(Activity.EXTRA_PERMISSION, mPermissions);
        intent.putExtra(Activity.EXTRA_DLG_TITLE, dlgTitle);
        intent.putExtra(Activity.EXTRA_DLG_MSG, dlgMsg);

        // Set before starting the Activity so onRequestPermissionsResult can reach the handler.
        Activity._handlerRef = new WeakReference<>(mHandler);

        activity.startActivity(intent);
    }

    private static long getLastUpdateTime(Context context) {
        String packageName = context.getPackageName();
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback when the app's own package is not found; a stored mark matches it only if 1
            // was stored.
            return 1;
        }
    }

    /**
     * Inside this file the name shadows android.app.Activity, which is why the platform class is
     * written fully qualified.
     */
    public static class Activity extends android.app.Activity {
        private static final String EXTRA_PERMISSION = "at.solmelin.mft.sensor.EXTRA_PERMISSION";
        private static final String EXTRA_DLG_TITLE = "at.solmelin.mft.sensor.EXTRA_DLG_TITLE";
        private static final String EXTRA_DLG_MSG = "at.solmelin.mft.sensor.EXTRA_DLG_MSG";

        /**
         * Results carrying any other request code are ignored.
         */
        private static final int PERMISSION_REQUEST = 101;

        // handler of the running permission request; null while no request is active
        private static WeakReference<IMFTSensorEventHandler> _handlerRef;

        private String mDlgTitle;
        private String mDlgMsg;

        private String[] mPermissions = new String[0];
        private String[] mDeniedPermissions = new String[0];

        /**
         * Counts dialogs shown while every denied permission has a rationale; reaching 2 stops
         * further requests.
         */
        private int mPermissionDlgCount = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();

            mPermissions = intent.getStringArrayExtra(EXTRA_PERMISSION);
            if (mPermissions == null)
                mPermissions = new String[0];
            mDeniedPermissions = new String[0];
            mDlgTitle = intent.getStringExtra(EXTRA_DLG_TITLE);
            mDlgMsg = intent.getStringExtra(EXTRA_DLG_MSG);

            // This is the platform's requestPermissions. It runs on every creation of the
            // Activity, and each creation starts the dialog count at 0.
            requestPermissions(mPermissions, PERMISSION_REQUEST);
        }

        @Override 
        public void onRequestPermissionsResult(
			int requestCode, 
			String[] permissions, 
            int[] grantResults) 
        {
            if (requestCode != PERMISSION_REQUEST)
                return;

            boolean repeatRequest = true;
            ArrayList<String> revisedDenied = new ArrayList<>();
            ArrayList<String> requestedPermissions = new ArrayList<>();
            List<String> allPermissions = Arrays.asList(permissions);

            // Matches results by name, because the system arrays need not follow mPermissions'
            // order and are empty when the request is interrupted.
            for (String permission : mPermissions) {
                int index = allPermissions.indexOf(permission);
                if (index >= 0) {
                    boolean denied = grantResults[index] != PackageManager.PERMISSION_GRANTED;
                    if (denied) {
                        revisedDenied.add(permission);
                    }
                    requestedPermissions.add(permission);
                    Log.debug(permission + (denied ? ": denied" : ": granted"));
                }
            }

            // No result matched a requested permission, so nothing is recorded and no dialog is
            // shown.
            if (requestedPermissions.isEmpty()) {
                return;
            }

            // we know the actual permission denial of the requested permissions now
            mDeniedPermissions = new String[revisedDenied.size()];
            mDeniedPermissions = revisedDenied.toArray(mDeniedPermissions);

            // remember that these permissions were requested in the current app version
            android.app.Activity activity;
            // If the weak reference was cleared or the handler has no Activity, the request marks
            // are not stored.
            IMFTSensorEventHandler handler = _handlerRef.get();
            if (handler != null && (activity = handler.getActivity()) != null) {
                long lastUpdateTime = getLastUpdateTime(activity);
                SharedPreferences.Editor editor =
                    activity.getPreferences(Context.MODE_PRIVATE).edit();
                // Every permission that appeared in the result is marked, whether granted or
                // denied.
                for (String permission : requestedPermissions)
                    editor.putLong(PREFS_WAS_REQ + permission, lastUpdateTime);
                editor.apply();
            }

            if (mDeniedPermissions.length == 0) {
                // all permissions are granted, finish activity
                finish();
            }
            else {
                boolean allShowRequestRationale = true;

                for (String revisedDeniedPermission : mDeniedPermissions) {
                    if (!shouldShowRequestPermissionRationale(revisedDeniedPermission)) {
                        allShowRequestRationale = false;
                        break;
                    }
                }

                if (!allShowRequestRationale) {
                    // at least one permission has no rationale to show => stop asking user for permission
                    repeatRequest = false;
                }
                else {
                    // Example: the first dialog makes the count 1 and OK asks again for the denied
                    // permissions; the second makes it 2, and OK finishes.
                    mPermissionDlgCount++;
                    if (mPermissionDlgCount >= 2) {
                        // stop asking user for permission after the second dialog
                        repeatRequest = false;
                    }
                }

                final boolean repeat = repeatRequest;
                // Not cancelable, so only OK closes the dialog; it then either asks again or
                // finishes.
                new AlertDialog.Builder(Activity.this)
                        .setTitle(mDlgTitle)
                        .setMessage(mDlgMsg)
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            if (repeat)
                                requestPermissions(mDeniedPermissions, PERMISSION_REQUEST);
                            else
                                Activity.this.finish();
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onDestroy() {
            // Marks that no permission request is active any more. A rotation recreates the
            // Activity, and the request goes on.
            if (!isChangingConfigurations())
                _handlerRef = null;
            super.onDestroy();
        }
    }
}
