/*
 * Static helpers that check Android runtime permissions for the camera, external storage and
 * location, and ask for missing ones. Each ensure or check method returns true only when the
 * permission is already held. Otherwise it starts a request and returns false, and the answer
 * arrives later in the activity's permission result under the given or fixed request code.
 * Location is handled in two steps: fine location first, then background location, with an
 * explaining dialog before the background request on API 30 and above.
 */
package garritra.com.osiris.config;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import garritra.com.osiris.R;

public class PermissionHelper {

    /**
     * Shows a cancellable dialog. Only Yes requests ACCESS_BACKGROUND_LOCATION under requestCode;
     * No or dismissing the dialog requests nothing.
     */
    public static void showBackgroundLocationDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(true);
        builder.setTitle(R.string.background_location_permission_title);
        builder.setMessage(R.string.background_location_permission_message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String[] permission = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    public static boolean ensureCameraPermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Both rationale branches make the same request, so no explanation is shown before the
            // system prompt.
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);

            String[] permission = {Manifest.permission.CAMERA};

            if (shouldProvideRationale) {
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean ensureStoragePermission(Activity activity, int requestCode) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (shouldProvideRationale) {
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean hasPermission(Activity activity, String permission) {

        // ACCESS_BACKGROUND_LOCATION exists only from API 29, so below that it is reported as held
        // and location needs only the fine permission.
        if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return true;
            }
        }
        if (ContextCompat.checkSelfPermission(activity,
                permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks the two steps one per call. With fine location missing, it requests it under 201; with
     * fine held but background missing, it asks under 200; only with both held does it return
     * true. For example, on API 30 with fine granted, the dialog is shown and false is returned,
     * so a later call is needed to see the new grant.
     */
    public static boolean checkLocationPermissions(Activity activity) {

        if (hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (hasPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                return true;
            } else {
                requestBackgroundLocation(activity, 200);
                return false;
            }
        } else {
            requestFineLocation(activity, 201);
            return false;
        }
    }

    public static void requestFineLocation(Activity activity, int requestCode) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestBackgroundLocation(Activity activity, int requestCode) {

        // From API 30 the explaining dialog appears when the permission is not held or a
        // rationale is due, and asks for it. On API 29 and below the request is made directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // On API 30 and above, a background permission already held with no rationale due
            // leads to no dialog and no request.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ||  ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                showBackgroundLocationDialog(activity, requestCode);
            }
        } else {
            // hasPermission reports background location as held below API 29, so when reached
            // through checkLocationPermissions this branch runs only on API 29.
            String[] permissions = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
