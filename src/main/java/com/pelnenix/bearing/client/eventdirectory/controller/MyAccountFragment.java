/*
 * Builds the account drawer screen: a header with the signed-in user's name, avatar and
 * data-center notice, and a list of actions that depends on login state, the "login_update"
 * feature flag and whether the device is a tablet. refresh builds a new MyAccountModel, wraps it
 * in a MyAccountAdapter and then rebuilds the header. It runs on each resume, on every
 * "com.pelnenix.userUpdated" local broadcast received between onStart and onStop, and after logout
 * cleanup. Clicks are matched by comparing item titles with string resources, so the model and the
 * click handler must use the same string ids. The activity is attached to the ApplicationDelegate
 * in onActivityCreated, detached on each state save and attached again on the next resume.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.ArrayList;

public class MyAccountFragment extends ABaseListViewFragment {
    private static final String TAG = MyAccountFragment.class.getSimpleName();

    private BroadcastReceiver receiver;

    /**
     * Set when onSaveInstanceState detaches the activity from the application delegate; onResume
     * reads it to attach again once and then clears it.
     */
    private boolean detachedOnSave;

    @NonNull
    private IntentFilter getUserUpdatedFilter() {
        // The action string has to match the one used by whoever broadcasts user updates, or the
        // receiver never fires.
        return new IntentFilter("com.pelnenix.userUpdated");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means user-update broadcasts only refresh
        // the screen while the fragment is started.
        registerUserUpdateReceiver();
        setupDataSourceWithParameters();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attach only after a save has detached; onActivityCreated does the first attach, so
        // ordinary resumes do not attach a second time.
        if (detachedOnSave) {
            ((ApplicationDelegate) requireActivity().getApplication()).attach(requireActivity());
            detachedOnSave = false;
        }
        // Rebuilding on every resume makes the list and header match whatever login state was set
        // while another screen was in front.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    public void onListItemClick(ListView l, @NonNull View v, int position, long id) {
        // Dispatch uses the title rather than the position because the item set varies: logged in
        // on a phone with login_update off, position 0 is My Events, but on a tablet it is Edit
        // Profile.
        final MyAccountItem item = ((MyAccountItem) l.getItemAtPosition(position));
        if (getResources().getString(R.string.directory_side_nav_log_out).equals(item.title)) {
            logOut();
        } else if (getResources().getString(R.string.directory_side_nav_planner_login).equals(item.title)
            || getResources().getString(R.string.login_title).equals(item.title)) { //adding login, since we do not show Login when updated login is enabled
            // Both login titles lead here because the model adds the planner login entry when
            // login_update is on and the regular login entry when it is off.
            logIn();
        } else if (getResources().getString(R.string.edit_profile_title).equals(item.title)
            && !ApplicationSettings.isFeatureEnabled("login_update")) {
            // Handled only with login_update off, which is the only case in which the model adds
            // this entry.
            showProfileSettings();
        } else if (getResources().getString(R.string.directory_side_nav_all_events).equals(item.title)
            || (getResources().getString(R.string.directory_side_nav_events).equals(item.title))) {
            showMyEvents();
        } else if (getResources().getString(R.string.settings_menu_edit_profile_photo).equals(item.title)
            && !ApplicationSettings.isFeatureEnabled("login_update")) {
            CameraHandler.openCamera(getActivity(), intent -> {});
        } else {
            // Titles with no branch are only logged, so an item added to the model without a
            // matching branch here does nothing when tapped.
            CCLogger.warn(TAG, "onListItemClick button not implemented: " + item);
        }
    }

    @Override
    protected void setupDataSource(@Nullable Bundle savedInstanceState) {
        // Returns without changing the list when there is no activity, since refresh can also be
        // called from the logout callback.
        if (getActivity() == null) {
            return;
        }

        synchronized (getActivity()) {
            if (!isDetached()) {
                // A fresh model is built on each call, so the items reflect the authentication
                // state at this moment rather than a cached list.
                final MyAccountModel myAccountModel = new MyAccountModel();
                setListAdapter(new MyAccountAdapter(getActivity(), myAccountModel));
            }
        }
    }

    private void registerUserUpdateReceiver() {
        // The receiver is created once and reused across start/stop cycles; onReceive ignores the
        // intent's contents and calls refresh.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
        }

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver,
                getUserUpdatedFilter());
    }

    private void unregisterReceiver() {
        // Removes the same instance registered in onStart; requireActivity throws if the fragment
        // is no longer attached.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
    }

    /**
     * Launches the profile settings screen
     */
    private void showProfileSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showProfileSettings(null, null, getActivity());
    }

    /**
     * Launches login activity
     */
    private void logIn() {
        // Without a network only a connectivity dialog is shown; an already authenticated user
        // gets no action at all.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
                    // With the data center switch enabled, the user goes through
                    // DataCenterSwitchDialog instead of straight to the login page.
                    DataCenterSwitchDialog.newInstance(1).show(getParentFragmentManager(), null);
                } else {
                    AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
                    // On phones the drawer is closed after login starts; on tablets it is left as
                    // it is.
                    if (!ApplicationDelegate.isTablet()) {
                        slideLeft();
                    }
                }
            }
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        }
    }

    /**
     * Log the user out and refresh when cleanup is done.
     */
    private void logOut() {
        // refresh is passed as the cleanup delegate, so the list and header switch to the
        // logged-out layout only once AuthenticationHelper finishes cleanup.
        CleanupLogoutTaskDelegate delegate = this::refresh;
        AuthenticationHelper.logOut(getActivity(), delegate);
    }

    /**
     * Show My Events. On phones this closes the drawer to reveal the events list
     */
    private void showMyEvents() {
        // On tablets this does nothing.
        if (!ApplicationDelegate.isTablet()) {
            slideLeft();
        }
    }

    private void slideLeft() {
        // Only an EventDirectoryController host has a drawer to close; any other host is left
        // alone.
        if (getActivity() != null && getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }


    /**
     * Fill out the my account header with user's info.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initHeader() {
        // No view yet means there are no header widgets to fill, so this step is skipped.
        if (getView() == null) {
            return;
        }

        // Get view elements
        final View headerView = getView().findViewById(R.id.cc_myaccount_header);
        final TextView headerTitle = getView().findViewById(R.id.cc_my_account_header_title);
        final RoundedLoadableImageView headerIcon = getView().findViewById(R.id.cc_my_account_icon_async);

        // The listener returns the detector's result; the detector returns true for ACTION_DOWN so
        // that the following ACTION_UP events are delivered to it.
        headerIcon.setOnTouchListener((v, event) -> getTapDetector().onTouchEvent(event));

        // When user login we display an extra use message for data center
        final TextView dataCenterMsg = requireView().findViewById(R.id.my_account_data_center_notice);

        // Hide the header when not logged in
        if (!AuthenticationHelper.isAuthenticated()) {
            // Clearing the title and hiding both header and notice stops the previous user's
            // details from remaining visible after logout.
            headerView.setVisibility(View.GONE);
            dataCenterMsg.setVisibility(View.GONE);
            headerTitle.setText(null);
        } else {
            headerView.setVisibility(View.VISIBLE);

            headerTitle.setText(User.getInstance().displayName());
            headerTitle.setVisibility(View.VISIBLE);

            // Load the image from the url
            ImageLoader.loadImage(headerIcon,
                    User.getInstance().getUserIconUrl(), new ImageLoader.Options() {{
                        placeHolderId = R.drawable.default_avatar_round;
                    }});

            if (ApplicationDelegate.isDataCenterSwitchEnabled()) {
                // The stored choice "eu" selects the EU message; any other value selects the US
                // message.
                if (PreferencesHelper.getSelectedAppDataCenter().equals("eu")) {
                    dataCenterMsg.setText(R.string.data_center_planner_side_nav_eu_message);
                } else {
                    dataCenterMsg.setText(R.string.data_center_planner_side_nav_us_message);
                }
                dataCenterMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    public void refresh() {
        // The list is rebuilt first and then the header; both read the current
        // AuthenticationHelper and User state on each call.
        setupDataSource(null);
        initHeader();
    }

    /**
     * Multiple tapping version build toast error tracker.
     */
    private MultipleTapDetector detector;

    public MultipleTapDetector getTapDetector() {
        if (detector == null) {
            // Created lazily and kept for the fragment's life, so the tap count carries over even
            // when refresh rebuilds the header. The threshold is five taps.
            detector = new MultipleTapDetector(5) {

                @SuppressLint("CheckResult")
                @Override
                public void onTapThresholdReached() {
                    // Shown every time the tap threshold is met within the time window.
                    ErrorTracker.getBuildVersionToast(requireActivity()).show();
                }
            };
        }
        return detector;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Attaching in onActivityCreated (and again in onResume after a save) and detaching here
        // pairs the activity with the application delegate. The detach happens on every state
        // save, not only on destruction.
        ApplicationDelegate delegateInstance = (ApplicationDelegate) requireActivity().getApplication();

        delegateInstance.detach(requireActivity());
        // Tells the next onResume to attach the activity again.
        detachedOnSave = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ApplicationDelegate delegateInstance = (ApplicationDelegate) requireActivity().getApplication();

        delegateInstance.attach(requireActivity());
    }

    /*********************************
     * Helper methods and classes
     **********************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setupFastScroll() {
        // Not scrolling that fast
    }

    @Override
    protected int specifyContentViewId() {
        // The layout must contain the header, title, icon and data-center notice views that
        // initHeader looks up.
        return R.layout.view_my_account;
    }

    /**
     * An item in the my account list
     */
    public static class MyAccountItem {
        /**
         * -1 in either image field means no image. The constructor taking (int, String) sets the
         * left image and the one taking (String, int) sets the right image, so the order of the
         * arguments picks the side.
         */
        int imageLeftId;
        String title;
        int imageRightId;

        MyAccountItem(String title) {
            this.imageLeftId = -1;
            this.title = title;
            this.imageRightId = -1;
        }

        MyAccountItem(int imageId, String title) {
            this.imageLeftId = imageId;
            this.title = title;
            this.imageRightId = -1;
        }

        MyAccountItem(String title, int imageId) {
            this.imageLeftId = -1;
            this.title = title;
            this.imageRightId = imageId;
        }

        boolean hasLeftImage() {
            return imageLeftId != -1;
        }

        boolean hasRightImage() {
            return imageRightId != -1;
        }
    }


    /**
     * List to fill out the list adapter
     */
    public static class MyAccountModel extends ArrayList<MyAccountItem> {

        /**
         * The items are fixed when the constructor runs, so a model is a snapshot; refresh builds
         * a new one each time.
         */
        public MyAccountModel() {
            super();
            setupItems();
        }

        private boolean showUpdatedLogin() {
            return ApplicationSettings.isFeatureEnabled("login_update");
        }

        private String getString(int id) {
            return ApplicationDelegate.getContext().getResources().getString(id);
        }

        /**
         * Add all of the items to the list.
         */
        private void setupItems() {
            // For example, logged out on a phone with login_update on gives two items: all events
            // with a right arrow, then planner login with a left icon. Logged in on a tablet with
            // the flag on gives only Log out.
            if (AuthenticationHelper.isAuthenticated()) {
                // My Events
                if (!ApplicationDelegate.isTablet()) {
                    if (showUpdatedLogin()) {
                        this.add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow));
                    } else {
                        this.add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                }
                // Edit Profile
                if (!showUpdatedLogin()) {
                    this.add(new MyAccountItem(getString(R.string.edit_profile_title)));
                    // Edit Profile Photo
                    this.add(new MyAccountItem(getString(R.string.settings_menu_edit_profile_photo)));
                }
                // Logout
                this.add(new MyAccountItem(getString(R.string.directory_side_nav_log_out)));
            } else {
                // With updated login enabled, the planner login is shown instead of the regular login
                if (showUpdatedLogin()) {
                    // My Events
                    if (!ApplicationDelegate.isTablet()) {
                        this.add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow));
                    }
                    // Planner Login
                    this.add(new MyAccountItem(R.drawable.icon_planner_login, getString(R.string.directory_side_nav_planner_login)));
                } else {
                    // My Events
                    if (!ApplicationDelegate.isTablet()) {
                        this.add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                    // Login
                    this.add(new MyAccountItem(getString(R.string.login_title)));
                }
            }
        }

        @Override
        @NonNull
        public MyAccountItem[] toArray() {
            // The typed overload with an array of exactly this size fills that array and returns
            // it as MyAccountItem[], the type the adapter's array constructor takes.
            return (MyAccountItem[]) toArray(new MyAccountItem[this.size()]);
        }
    }

    /**
     * Caches a row's three child views; it is stored as the row's tag so that recycled rows skip
     * the findViewById lookups.
     */
    static class MyAccountItemViewHolder {
        ImageView leftImageView;
        TextView titleView;
        ImageView rightImageView;
    }


    /**
     * Adapter for our own special view
     */
    static class MyAccountAdapter extends ArrayAdapter<MyAccountItem> {

        public MyAccountAdapter(Context context, MyAccountModel model) {
            // The same layout id is inflated in getView for each new row.
            super(context, R.layout.list_item_my_account, model.toArray());
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;

            MyAccountItemViewHolder holder;

            // A row is inflated only when there is none to recycle; otherwise the holder is read
            // back from the recycled view's tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_my_account, parent, false);

                holder = new MyAccountItemViewHolder();
                holder.leftImageView = (ImageView) view.findViewById(R.id.list_item_image_left);
                holder.titleView = (TextView) view.findViewById(R.id.list_item_title);
                holder.rightImageView = (ImageView) view.findViewById(R.id.list_item_image_right);

                view.setTag(holder);

            } else {
                holder = (MyAccountItemViewHolder) view.getTag();
            }

            MyAccountItem item = getItem(position);

            if (item == null) {
                return view;
            }

            // Visibility is set in both branches because rows are recycled: a row that showed an
            // icon for one item must hide it when it is reused for an item without one.
            if (item.hasLeftImage()) {
                holder.leftImageView.setImageDrawable(ResourcesCompat.getDrawable(this.getContext().getResources(), item.imageLeftId, null));
                holder.leftImageView.setVisibility(View.VISIBLE);
            } else {
                holder.leftImageView.setVisibility(View.GONE);
            }

            // The text that is displayed as the title
            holder.titleView.setText(item.title);

            if (item.hasRightImage()) {
                holder.rightImageView.setImageDrawable(ResourcesCompat.getDrawable(this.getContext().getResources(), item.imageRightId, null));
                holder.rightImageView.setVisibility(View.VISIBLE);
            } else {
                holder.rightImageView.setVisibility(View.GONE);
            }

            // The title doubles as the content description, so accessibility services read the
            // same text that is shown.
            view.setContentDescription(item.title);
            return view;
        }

    }

    /**
     * Create a multi-finger tapping version build toast.
     */
    static abstract class MultipleTapDetector {

        /**
         * The window is five times the system double-tap timeout and is measured from the first
         * down of a sequence, not between taps.
         */
        private final static int TIMEOUT = 5 * ViewConfiguration.getDoubleTapTimeout();
        private final int tapThreshold;
        /**
         * A firstDownTime of 0 means no sequence is running, so the next down starts a new one.
         */
        private long firstDownTime = 0;
        private byte tapCount = 0;

        /**
         * Constructor requires a tap threshold.
         */
        public MultipleTapDetector(int tapThreshold) {
            this.tapThreshold = tapThreshold;
        }

        /**
         * Reset our vars after we detect a tap.
         */
        private void reset(long firstDownTime) {
            this.firstDownTime = firstDownTime;
            this.tapCount = 0;
        }

        /**
         * Listens for touch events.
         */
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A down event starts a new sequence if none is running or if the window since
                    // the first down has passed. reset records that down time and sets the count
                    // to zero. Down events inside the window leave the count unchanged.
                    if (firstDownTime == 0
                            || event.getEventTime() - firstDownTime > TIMEOUT) { // start over!
                        reset(event.getDownTime());
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A multi-pointer up clears firstDownTime without counting a tap. The next
                    // down then resets the count, and this up cannot trigger the callback, since
                    // its event time minus 0 exceeds the window.
                    if (event.getPointerCount() == 1) {
                        this.tapCount++;
                    } else {
                        this.firstDownTime = 0; // ignore this one
                    }
                    // For example, with a threshold of 5, five single-pointer taps fire the
                    // callback if the fifth up comes less than TIMEOUT after the first down. If
                    // the window has passed, the next down starts a new sequence.
                    if ((this.tapCount == tapThreshold)
                            && (event.getEventTime() - this.firstDownTime) < TIMEOUT) {
                        // Met our specific conditions.
                        onTapThresholdReached();
                        // Clearing the start time makes the next down reset the count, so another
                        // full set of taps is needed before the callback fires again.
                        this.firstDownTime = 0;
                        return true;
                    }
                    break;
            }
            // Move, cancel and other actions, and any up event that does not reach the threshold,
            // return false.
            return false;
        }

        /**
         * When it's time to actually do the tap detection.
         */
        public abstract void onTapThresholdReached();
    }
}
