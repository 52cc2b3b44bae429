/*
 * Screen for writing a post with an optional photo and sharing it. onCreate builds the view model
 * from intent extras and an event setting, binds the layout to it, sets up the toolbar, and
 * forwards each edit of the text box to the view model, which updates the character count and
 * submit button. The photo fragment reports its state through onStateChanged, and permission
 * results go to a PermissionManager created on first use.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.databinding.SocialPostActivityBinding;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

public class SocialPostActivity extends BaseToolbarActivity implements ManagedPermissionActivity, SocialPostPhotoFragment.StateListener {

    private SocialPostActivityViewModel viewModel;
    private PermissionManager permissionsManager;

    @Override
    protected int specifyContentViewId() {
        // 0 means no content id is given here; the layout is set through data binding in
        // initDataBinding instead.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the view model must exist before binding, and binding sets the content
        // view that the toolbar and findViewById calls rely on.
        initViewModel();
        initDataBinding();
        initToolbar();
        initEditText();
    }

    private void initViewModel() {
        // The "hashtags" event setting becomes the starting post text.
        String defaultComment = EventSetting.settingValueForName("hashtags");
        String metricsContext = getIntent().getStringExtra(TrackedParameterType.ACTION_CONTEXT.toString());
        // The character limit comes from resources; the metrics context from the launching intent
        // is passed on to share tracking.
        viewModel = new SocialPostActivityViewModel(getResources().getInteger(R.integer.social_sharing_comment_char_limit), metricsContext);
        viewModel.setText(defaultComment);
        viewModel.setEntityTableName(getIntent().getStringExtra("entity_table_name"));
        viewModel.setEntityOid(getIntent().getStringExtra("entity_oid"));
    }

    private void initDataBinding() {
        SocialPostActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.social_post_activity);
        binding.setViewModel(viewModel);
    }

    private void initToolbar() {
        initActionBar();
        setTitle(R.string.universal_post);
        showCancelButton();
    }

    private void initEditText() {
        EditText editText = findViewById(R.id.social_post_edit_box);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                viewModel.setText(text);
            }
        });
    }

    @Override
    public PermissionManager getPermissionManager() {
        if (permissionsManager == null) {
            // Created on first use and kept, so permission requests and their results reach the
            // same manager.
            permissionsManager = new PermissionManager(this);
        }
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStateChanged(SocialPostPhotoFragmentViewModel fragmentViewModel) {
        // Lets the view model see whether a photo was picked, which affects the submit button.
        viewModel.setFragmentViewModel(fragmentViewModel);
    }
}
