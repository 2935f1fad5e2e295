/*
 * Wraps Android runtime-permission checks and requests for one activity. requestPermission sets
 * the requesting flag, logs the ask to analytics, then either shows a rationale dialog (whose OK
 * button makes the system request) or asks the system directly. The activity's permission-result
 * arguments go to handlePermissionResult, which clears the flag, logs each answer and starts
 * beacons when location is among them. On API levels below 23, isGranted reports every permission
 * as granted and openAppSettings does nothing. Instance state is the requesting flag and
 * lastDismissTime, which throttles showPermissionDialog.
 */
package la.droid.qr.comun;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import la.droid.qr.QrDroidApplication;
import la.droid.qr.R;

@TargetApi(23)
public class PermissionManager {


    /**
     * Set when a request starts; cleared when results are handled, when a required rationale is
     * cancelled, or when the user leaves a rationale for settings. The rationale's OK button
     * leaves it set until results arrive.
     */
    public boolean requesting = false;
    protected FirebaseAnalytics analytics;
    private Activity activity;
    /**
     * Milliseconds of the last settings-dialog dismissal; 0 means none yet, so the first call
     * always passes the 2500 ms check.
     */
    private long lastDismissTime = 0;

    /**
     * @param a the permission requester
     */
    public PermissionManager(Activity a) {
        activity = a;
        analytics = FirebaseAnalytics.getInstance(a);
    }

    /**
     * Runtime permissions exist only from API 23; below that they are granted at install time.
     */
    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Extracts the grant result from a runtime permission result
     *
     * @param permission  the requested permission
     * @param permissions permissions received in result
     * @param results     permission grant results
     * @return true if granted
     */
    public static Boolean getGrantResult(Permissions permission, String[] permissions, int[] results) {
        // Returns null rather than false, so callers can tell "no answer" from a denial.
        if (permission == null || permissions == null || results == null) {
            return null;
        }

        // Scans the arrays in parallel and answers for the first matching name. For example,
        // CAMERA against {"android.permission.CAMERA"} with results {PERMISSION_GRANTED} returns
        // true; results must reach the matched index.
        for (int i = 0; i < permissions.length; i++) {
            if (permission.permissionName.equals(permissions[i])) {
                return results[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        // no grant result
        return null;
    }

    /**
     * Shows a dialog explaining how to manage permissions
     *
     * @param p            permission info to explain
     * @param finishOnDeny true if activity should finish when the close button is pressed
     */
    public void showPermissionDialog(final Permissions p, final boolean finishOnDeny) {
        // ignore calls within 2.5 seconds of the last dismissal
        if (System.currentTimeMillis() - this.lastDismissTime < 2500) {
            // Example: dismissed at t=10000, a call at 11000 (1000 < 2500) returns silently, while
            // a call at 13000 shows the dialog.
            return;
        }
        AlertDialog.Builder builder = Util.createAlertBuilder((Context) activity);
        // Not cancelable, so the user must pick Manage or Close; back cannot dismiss it.
        builder
                .setTitle(activity.getString(p.titleRes))
                .setMessage(R.string.cant_continue_permission)
                .setNeutralButton(R.string.permission_manage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                }).setCancelable(false)
                .setNegativeButton(R.string.cerrar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnDeny) {
                            activity.finish();
                        }
                    }
                });
        // Fires after either button, recording the time so an immediate repeat call does not
        // reopen the dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                lastDismissTime = System.currentTimeMillis();
            }
        });
        builder.show();
    }

    public void openAppSettings() {
        // No-op before API 23, where there are no per-app runtime permissions to toggle.
        if (!isRuntimePermissionSupported())
            return;
        this.analytics.logEvent("qr_permission_system", BundleUtil.newBundle());
        Util.showToast(activity, R.string.touch_permissions, Toast.LENGTH_LONG);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Targets the package from QrDroidApplication.getBasePackage(), not the activity's own
        // package name.
        Uri uri = Uri.fromParts("package", QrDroidApplication.getBasePackage(), null);
        intent.setData(uri);
        // Opens settings in its own task and keeps it out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * @param permission the permission to check
     * @return true if permission is already granted
     */
    public boolean hasPermission(Permissions permission) {
        return isGranted(permission, this.activity);
    }

    /**
     * @param permission the permission to check
     * @return true if permission is already granted
     */
    public static boolean isGranted(Permissions permission, Context c) {
        // Short-circuits before API 23, so ContextCompat is only consulted on runtime-permission
        // devices.
        return !isRuntimePermissionSupported()
                || ContextCompat.checkSelfPermission(c, permission.permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests a runtime permission
     *
     * @param permission requested permission info
     * @param required   show the rationale dialog even when the system does not suggest it
     */
    public void requestPermission(Permissions permission, boolean required) {
        // Set before logging, so it is already true even if analytics throws.
        this.requesting = true;
        try {
            // Logs the short name, e.g. "android.permission.CAMERA" becomes "CAMERA"; any failure
            // is swallowed so logging never blocks the request.
            this.analytics.logEvent("qr_permission_ask",
                    BundleUtil.bundleWith(
                            "qr_permission",
                            permission.permissionName.replace("android.permission.", "")));
        }
        catch (Exception ex) {
            // ignore
        }
        // required forces the rationale; otherwise it is shown only when the activity says a
        // rationale should be shown, and the system prompt appears directly.
        if (required || activity.shouldShowRequestPermissionRationale(permission.permissionName)) {
            showRationale(permission, required);
        }
        else {
            requestSystemPermission(permission);
        }
    }

    /**
     * Handles the permissions response. Starts other services if needed.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared whatever the outcome, even when the arrays are null or empty.
        this.requesting = false;
        if (permissions != null && permissions.length > 0) {
            int i = 0;
            // i pairs each name with grantResults[i]; a result array that is too short throws
            // inside the try, and that exception is swallowed with any logging error.
            for (String permission : permissions) {
                try {
                    this.analytics.logEvent("qr_permission_response",
                            BundleUtil.bundleWith(
                                    "qr_permission",
                                    permission.replace("android.permission.", ""),
                                    "qr_result",
                                    grantResults[i] == PackageManager.PERMISSION_GRANTED ? "yes" : "no"
                            ));
                }
                catch (Exception ex) {
                    // ignore
                }
                // Any answer for fine location, granted or not, triggers beacon setup, but only
                // when the application object is a QrDroidApplication.
                if (Permissions.LOCATION.permissionName.equals(permission)) {
                    if (activity.getApplication() instanceof QrDroidApplication) {
                        ((QrDroidApplication) activity.getApplication()).initBeacons();
                    }
                }
                // Incremented even after a swallowed exception, keeping names and results aligned.
                i++;
            }
        }
    }

    /**
     * Displays a dialog explaining the reason for the permission
     *
     * @param p    the permission requested
     */
    public void showRationale(final Permissions p, boolean required) {
        AlertDialog.Builder builder = Util.createAlertBuilder((Context) activity);
        builder
                .setTitle(activity.getString(p.titleRes))
                .setMessage(p.messageRes)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSystemPermission(p);
                    }
                }).setCancelable(false);
        // Required requests get Cancel, which clears the flag and feeds the activity's own result
        // callback a single DENIED answer with request code 0, so the normal denial path runs.
        if (required) {
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // simulate denied result
                    PermissionManager.this.requesting = false;
                    activity.onRequestPermissionsResult(0, p.permissionsArray, new int[]{PackageManager.PERMISSION_DENIED});
                }
            });
        }
        else {
            // Optional requests offer Manage instead, which opens app settings and then clears the
            // flag.
            builder.setNeutralButton(R.string.permission_manage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings();
                    PermissionManager.this.requesting = false;
                }
            });
        }
        builder.show();
    }

    /**
     * Requests the given permission to the system
     *
     * @param p the permission requested
     */
    private void requestSystemPermission(Permissions p) {
        // The system answers through the activity's permission-result callback with p.requestCode.
        ActivityCompat.requestPermissions(activity, p.permissionsArray, p.requestCode);
    }

    /**
     * Each constant pairs one Android permission with title and message string resources and a
     * request code from 547 to 550.
     */
    public enum Permissions {
        CAMERA(Manifest.permission.CAMERA,
                R.string.permission_title_camera,
                R.string.permission_message_camera,
                547),

        STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_title_storage,
                R.string.permission_message_storage,
                548),

        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.permission_title_location,
                R.string.permission_message_location,
                549),

        CONTACTS(Manifest.permission.READ_CONTACTS,
                R.string.permission_title_contacts,
                R.string.permission_message_contacts,
                550);

        public String permissionName;
        public int titleRes;
        public int messageRes;
        /**
         * Single-element array holding permissionName, so it can go directly to requestPermissions
         * and to the simulated denial.
         */
        public String[] permissionsArray;
        public int requestCode;

        Permissions(String name, int title, int message, int requestCode) {
            this.permissionName = name;
            this.permissionsArray = new String[]{name};
            this.titleRes = title;
            this.messageRes = message;
            this.requestCode = requestCode;
        }
    }
}
