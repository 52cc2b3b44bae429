package com.pelnenix.bearing.client.util.permissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.PermissionExplanationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller responsible for providing the permission related methods specific for {@link Fragment}s or {@link android.app.Activity}s
 * All class that needs to access the permissions, should use Public methods on this class
 * The response for the permissions processed by this class should be passed to {@link #onRequestPermissionsResult(int, String[], int[])}, which calls the {@link PermissionDelegate}.
 * Delegates specifies what to do when permission is granted or denied.
 */
public class PermissionManager {

    private FragmentActivity activity;
    private TaskStore taskStore;
    private PermissionHandler permissionHandler;

    public PermissionManager(FragmentActivity activity) {
        this.activity = activity;
        taskStore = new TaskStoreImpl();
        permissionHandler = new PermissionHandlerImpl();
    }

    /**
     * Requests a single permission.
     * This method shows your explanation message before requesting a permission that is not yet granted.
     * Use {@link #requestPermission(int, String, PermissionDelegate)} if you don't need the message.
     * Use {@link #requestPermissions(int, String[], PermissionDelegate, String)} if you need to request permission(s).
     *
     * Example usage:
     * <pre>
     *      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
     *          //in onCreate(Bundle)
     *          PermissionManager permissionManager = new PermissionManager(activity);
     *
     *          //Where you want the permission to be requested
     *          permissionManager.requestPermission(REQUEST_CODE, Manifest.permission.CAMERA, new PermissionDelegate() {
     *              public void onPermissionGranted() {
     *                  //Task when permission is granted
     *              }
     *          }, "explanation shown before the permission is requested";
     *
     *          //In onRequestPermissionsResult(int, String[], int[])
     *          permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
     *      }
     * </pre>
     *
     * @param permissionId Identifier for storing the {@link PermissionDelegate}
     * @param permission Permission to request.
     * @param delegate Class that is to be called when request is responded.
     * @param postPermissionMessage Message that is to be shown before the permission is requested
     */
    public void requestPermission(int permissionId, String permission, PermissionDelegate delegate, String postPermissionMessage) {
        requestPermissions(permissionId, new String[]{permission}, delegate, postPermissionMessage);
    }

    /**
     * Requests a single permission..
     * This method does not show explanation for permission.
     * Use {@link #requestPermissions(int, String[], PermissionDelegate, String)} if you need to show explanations.
     *
     * Example usage:
     * <pre>
     *      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
     *          //in onCreate(Bundle)
     *          PermissionManager permissionManager = new PermissionManager(activity);
     *
     *          //Where you want the permission to be requested
     *          permissionManager.requestPermission(REQUEST_CODE, Manifest.permission.CAMERA, new PermissionDelegate() {
     *              public void onPermissionGranted() {
     *                  //Task when permission is granted
     *              }
     *          };
     *
     *          //In onRequestPermissionsResult(int, String[], int[])
     *          permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
     *      }
     * </pre>
     *
     * @param permissionId Identifier for storing the {@link PermissionDelegate}.
     * @param permission Permission to request.
     * @param delegate Class that is to be called when request is responded.
     */
    public void requestPermission(int permissionId, String permission, PermissionDelegate delegate) {
        requestPermission(permissionId, permission, delegate, null);
    }

    /**
     * Requests multiple permissions.
     *
     * Example usage:
     * <pre>
     *      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
     *          //in onCreate(Bundle)
     *          PermissionManager permissionManager = new PermissionManager(activity);
     *
     *          //Where you want the permission to be requested
     *          permissionManager.requestPermissions(REQUEST_CODE, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION). new PermissionDelegate() {
     *              public void onPermissionGranted() {
     *                  //Task when permission is granted
     *              }
     *          }, "explanation shown before the permissions are requested";
     *
     *          //In onRequestPermissionsResult(int, String[], int[])
     *          permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
     *      }
     * </pre>
     *
     * @param permissionId Identifier for storing the {@link PermissionDelegate}.
     * @param permissions Permissions to request.
     * @param delegate Class that is to be called when request is responded.
     * @param postPermissionMessage Message that is to be shown before the permissions are requested.
     */
    public void requestPermissions(final int permissionId, final String[] permissions, final PermissionDelegate delegate, String postPermissionMessage) {
        // Only permissions not yet granted are collected, so already-granted ones are never asked
        // for again.
        final List<String> permissionsList = new ArrayList<>();
        for (String permission : permissions) {
            if (permissionHandler.hasPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // The delegate is stored even when nothing needs requesting, so the all-granted branch
        // below can find it by id.
        taskStore.addPermissionTask(permissionId, delegate, permissionsList);

        // With an explanation message, the system request is deferred until the user taps the
        // positive button; no listener is set for dismissal, so the stored delegate then gets no
        // callback.
        if (permissionsList.size() > 0) {
            if(!TextUtils.isEmpty(postPermissionMessage)){
                AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        permissionHandler.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), permissionId);
                    }
                };

                // The dialog tag includes the id so that explanations for different requests use
                // distinct fragment tags.
                DialogFragment dialog = PermissionExplanationDialog.buildPermissionDialog(postPermissionMessage, activity.getString(R.string.universal_continue), listener, true);
                if (dialog != null) {
                    dialog.show(activity.getSupportFragmentManager(), PermissionManager.class.getName() + permissionId);
                }

            } else {
                permissionHandler.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), permissionId);
            }
        } else if(taskStore.hasPermission(permissionId)) {
            taskStore.get(permissionId).onPermissionGranted();
        }
    }
    /**
     * This method is used for handling the response to the permissions requested.
     * Indirectly this method calls the appropriate delegate classes for handling the permissions response
     * Should be called from onRequestPermissionsResult of an Activity/Fragment which used 'requestPermissions' method of {@link PermissionManager}
     *
     * @param requestCode Identifier for storing the {@link PermissionDelegate}.
     * @param permissions Permissions to request.
     * @param grantResults Result of the permission requests.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for ids with no stored delegate are ignored, so the request code must equal the
        // permissionId used when requesting.
        if (taskStore.hasPermission(requestCode) && taskStore.get(requestCode) != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Map<String, Integer> permissionsResult = new HashMap<>();
                    // An empty grantResults array, which can happen when the request is
                    // interrupted, leaves the map empty.
                    if (grantResults.length > 0) {
                        for (int i = 0, len = grantResults.length; i < len; i++) {
                            int result = grantResults[i];
                            // permissions and grantResults are assumed to be parallel arrays of
                            // equal length.
                            permissionsResult.put(permissions[i], result);
                        }
                    }

                    boolean isAllGranted = true;
                    boolean isAnyPermissionGranted = false;
                    // Iterates the permissions the store reports as requested, not only those
                    // returned by the system.
                    for (String requestedPermission : taskStore.getRequestedPermissions()) {

                        // A requested permission missing from a non-empty result counts as granted;
                        // with empty grantResults every permission counts as denied.
                        if (!permissionsResult.containsKey(requestedPermission)) {
                            permissionsResult.put(requestedPermission, grantResults.length > 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                        }

                        if (permissionsResult.get(requestedPermission) != PackageManager.PERMISSION_GRANTED) {
                            isAllGranted = false;
                        } else {
                            isAnyPermissionGranted = true;
                        }
                    }

                    // Example: CAMERA granted and LOCATION denied gives a partial grant; both
                    // denied gives a denial.
                    if (isAllGranted) {
                        taskStore.onPermissionGranted(requestCode);
                    } else if (!isAllGranted && isAnyPermissionGranted) {
                        taskStore.onPermissionPartialGranted(requestCode, permissionsResult);
                    } else {
                        taskStore.onPermissionDenied(requestCode);
                    }
                }
            };
            // Posting defers the delegate callback to a later pass of the current thread's looper,
            // after the result callback returns.
            new Handler().post(runnable);
        }
    }
}
