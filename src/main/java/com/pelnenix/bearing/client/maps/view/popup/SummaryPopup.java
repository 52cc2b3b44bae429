/*
 * Shows a fading info window for a map location. setItem derives a title, subtitle, extra line and
 * navigation URL from the item's location. show inflates the window once under the given parent,
 * fills it and makes it fully visible, and dismiss fades it out and then hides it. show and
 * dismiss share the view and the running animation, and each cancels any animation in progress
 * before acting. The context is held weakly, so getContext can return null once the context is
 * collected.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Suppresses the lint warning for String.format calls made without an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class SummaryPopup implements IMapPopup {
    WeakReference<Context> _context;
    final String _mapOid;
    View _popupView;
    ILocationItem _item;
    String title;
    String subtitle;
    String extraText;
    String urlString;
    final AtomicBoolean _isAnimating = new AtomicBoolean();
    Animator _runningAnimation;

    public SummaryPopup(Context context, String mapOid) {
        setContext(context);
        this._mapOid = mapOid;
    }

    protected void setContext(Context context) {
        this._context = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return _context == null ? null : _context.get();
    }

    public View getPopupView() {
        return _popupView;
    }

    /**
     * Inflates only once; later calls ignore the parent. Inflating against the parent without
     * attaching gives the view layout params generated by that parent, and getParams hands back
     * those same params. Returns null while nothing is inflated and no parent is given.
     */
    protected View getPopupView(@Nullable ViewGroup parent) {
        if (_popupView == null && parent != null) {
            Context context = parent.getContext();
            if (context == null) {
                return null;
            }
            _popupView = LayoutInflater.from(context).inflate(R.layout.view_marker_info_window, parent, false);
            _popupView.setLayoutParams(getParams(_popupView));
        }
        return _popupView;
    }

    private ViewGroup.LayoutParams getParams(View v) {
        return getGeomapDefaultLayoutParams(v);
    }

    private ViewGroup.LayoutParams getGeomapDefaultLayoutParams(View v) {
        return v.getLayoutParams();
    }

    @Override
    public void setItem(ILocationItem item) {
        CCLogger.log(SummaryPopup.class, "setItem", "");
        this._item = item;

        // A null location leaves the strings from the previous item in place.
        LocationWrapperFactory.BaseLocation location = item.getLocation();

        initDetailUrlAndTitle(location);
    }

    @Override
    public View show(View parent) {
        // The parent must be a ViewGroup for the cast to succeed.
        View popupView = this.getPopupView((ViewGroup) parent);
        this.fillView(popupView);
        // Cancelling a running fade-out also fires its onAnimationEnd, which hides the view. For
        // that reason alpha and visibility must be restored after the cancel.
        Animator anim = _runningAnimation;
        if (anim != null) {
            anim.cancel();
            _runningAnimation = null;
        }
        popupView.setAlpha(1.0f);
        popupView.setVisibility(View.VISIBLE);
        return popupView;
    }

    @Override
    public void dismiss() {
        // Does nothing if the window was never inflated or is already hidden. During a fade the
        // window is still VISIBLE, so a second dismiss cancels the fade and restarts it from full
        // opacity.
        if (_popupView == null) {
            return;
        }
        if (_popupView.getVisibility() == View.GONE) {
            return;
        }

        CCLogger.log(SummaryPopup.class, "dismiss", null);
        Animator anim = _runningAnimation;
        if (anim != null) {
            anim.cancel();
            _runningAnimation = null;
        }
        _runningAnimation = getOutPopupAnimation(_popupView);
        _runningAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                _popupView.setVisibility(View.GONE);
                _isAnimating.set(false);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationStart(Animator arg0) {

            }
        });
        _runningAnimation.start();
    }

    protected ObjectAnimator getOutPopupAnimation(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        // The fade lasts the platform's short animation time.
        animator.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
        return animator;
    }

    void fillView(View popupView) {
        TextView titleTextView = (TextView) popupView.findViewById(R.id.list_item_title);
        titleTextView.setText(title);
        // A null or empty string hides its text view with GONE, and MapMarkerView then skips that
        // view when measuring and laying out.
        titleTextView.setVisibility(StringUtility.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);

        TextView subtitleTextView = (TextView) popupView.findViewById(R.id.list_item_subtitle);
        subtitleTextView.setText(subtitle);
        subtitleTextView.setVisibility(StringUtility.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);

        TextView extraTextView = (TextView) popupView.findViewById(R.id.list_item_extra_text);
        extraTextView.setText(extraText);
        extraTextView.setVisibility(StringUtility.isNullOrEmpty(extraText) ? View.GONE: View.VISIBLE);

        // The target URL travels with the view as its tag.
        popupView.setTag(urlString);
    }

    protected void initDetailUrlAndTitle(LocationWrapperFactory.BaseLocation location) {
        if (location == null) {
            return;
        }
        // Resetting this here means only the single-item case shows an extra line.
        extraText = "";
        if (location.hasMergedLocations()) {
            title = "";
            subtitle = location.tallyMergedLocations();

            urlString = String.format("nx://itemsAtLocation?location_oids=%s&map_oid=%s",
                    StringUtility.componentsJoinedByString(new ArrayList<String>(location.getMergedLocationOids()), ","), _mapOid);
        } else {
            boolean hasMultipleThings = location.hasManyThings();
            boolean shouldUseListUrl = location.shouldUseListUrl();

            // Several things at one place show the place name and a count. A single thing shows
            // its own name, its dates and the place as the extra line.
            if (hasMultipleThings) {
                title = location.getName();
                subtitle = location.tallyThingsAtLocation();
            } else {
                title = location.getEntityName();
                subtitle = location.getStartEndDate();
                extraText = location.getName();
            }
            // The list URL names the single location. Otherwise the URL is built from the entity's
            // table name and oid.
            if (shouldUseListUrl) {
                urlString = String.format("nx://itemsAtLocation?location_oid=%s&map_oid=%s", location.getLocationOid(), _mapOid);
            } else {
                urlString = NavigatorUrl.detailUrlWithTableNameAndOid(location.getEntityTableName(), location.getEntityOid());
            }
        }
    }
}
