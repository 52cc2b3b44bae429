package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;

/**
 * The header of the "Me" screen: the user's name and picture with a hint to view the profile,
 * or a prompt to log in when signed out.
 */
public class MeHeaderViewModel extends BaseObservable {

    private final boolean authenticated;
    private final String title;
    @Nullable
    private final String userIconUrl;

    public MeHeaderViewModel(User user) {
        authenticated = AuthenticationHelper.isAuthenticated();
        String name = authenticated && user != null ? user.displayName() : null;
        title = !TextUtils.isEmpty(name) ? name : ApplicationDelegate.getContext().getString(R.string.me_header_login_title);
        userIconUrl = authenticated && user != null ? user.getUserIconUrl() : null;
    }

    @Bindable
    public String getTitle() {
        return title;
    }

    @Bindable
    public String getSubText() {
        return ApplicationDelegate.getContext().getString(authenticated
                ? R.string.me_header_view_profile : R.string.me_header_login_subtext);
    }

    @Nullable
    @Bindable
    public String getUserIconUrl() {
        return userIconUrl;
    }
}
