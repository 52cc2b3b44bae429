package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class LiveQADataBinder extends RecyclerViewDataBinder<LiveQADataBinder.ViewHolder>
{
    private SessionLiveQAState liveQaState;
    private String sessionOid;
    /**
     * This is a cached count derived from liveQaState. It must be recomputed by updateItemCount
     * whenever the state changes, or the reported size and the bound rows will disagree.
     */
    private int itemCount;
    private View.OnClickListener clickListener;

    public LiveQADataBinder(RecyclerViewDataBindAdapter binderAdapter, String sessionOid,
                            SessionLiveQAState liveQaState)
    {
        super(binderAdapter);
        this.sessionOid = sessionOid;
        this.liveQaState = liveQaState;
        updateItemCount();
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_session_detail_row_liveqa, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position)
    {
        // A null state already yields an itemCount of 0, so this return only guards against a bind
        // with no state.
        if (liveQaState == null)
        {
            return;
        }

        // The position is stored so that the shared listener can tell which action the tapped row
        // stands for.
        holder.itemView.setTag(position);
        holder.itemView.setEnabled(true);
        Context context = holder.itemView.getContext();

        switch (position)
        {
            case 0:
                if (liveQaState.isActive())
                {
                    holder.text.setText(context.getString(R.string.session_detail_live_q_a_submit_question));
                    holder.lockIcon.setVisibility(View.GONE);
                }
                else
                {
                    holder.text.setText(context.getString(R.string.session_detail_live_q_a_submission_guideline));
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    // Rows are re-enabled at the start of each bind, so only this inactive state
                    // leaves a row disabled.
                    holder.itemView.setEnabled(false);
                }
                break;
            case 1:
                holder.text.setText(context.getString(R.string.session_detail_live_q_a_moderator_access));
                holder.lockIcon.setVisibility(View.GONE);
                break;
        }
        // The divider is hidden on the last row: for a moderator (itemCount 2), row 1 hides it;
        // for a single row, row 0 does.
        holder.divider.setVisibility(itemCount - 1 == position ? View.GONE : View.VISIBLE);

        // The listener is set on every row, including a disabled row 0; it is the disabled state
        // that keeps that row from reacting to taps.
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener()
    {
        if (clickListener == null)
        {
            clickListener = (view) -> {
                Activity activity = (Activity) view.getContext();
                CompassUriBuilder uriBuilder = new CompassUriBuilder();
                IntentBuilder intentBuilder = new IntentBuilder();
                // This unboxes the Integer position set in bindViewHolder.
                int position = (Integer) view.getTag();
                switch (position)
                {
                    case 0:
                        // The row is assumed to live in a DetailActivity. If no fragment carries
                        // the "detail_fragment_tag" tag, the tap does nothing. Otherwise that
                        // fragment receives the result under request code 555.
                        Fragment fragment = ((DetailActivity)activity).getSupportFragmentManager()
                                .findFragmentByTag("detail_fragment_tag");
                        if (fragment != null)
                        {
                            uriBuilder.encodedPath("nx://questionSubmission");
                            uriBuilder.appendQueryParameter("session_oid", sessionOid);
                            // The moderator flag and the post URL are read from the current field
                            // when the click happens, so a later updateLiveQaState takes effect
                            // without rebuilding the listener.
                            uriBuilder.appendQueryParameter("isModerator", Boolean.toString(liveQaState.isModerator()));
                            uriBuilder.appendQueryParameter("post_question_url", liveQaState.getPostQuestionUrl());
                            fragment.startActivityForResult(intentBuilder.buildBaseActivityIntentFromNxUrl(activity, uriBuilder.toString()), 555);
                        }
                        break;
                    case 1:
                        // Only a moderator has a row 1. This screen is started from the activity
                        // itself, and no result is expected back.
                        uriBuilder.encodedPath("nx://questionsModeration");
                        uriBuilder.appendQueryParameter("session_oid", sessionOid);
                        activity.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(activity, uriBuilder.toString()));
                        break;
                }
            };
        }
        return clickListener;
    }

    @Override
    public int getItemCount()
    {
        return itemCount;
    }

    /**
     * The state is replaced first and the count recomputed before the adapter is notified, so the
     * rebind sees the new size.
     */
    public void updateLiveQaState(SessionLiveQAState liveQaState)
    {
        this.liveQaState = liveQaState;
        updateItemCount();
        notifyBinderDataSetChanged();
    }

    private void updateItemCount()
    {
        // The nested ternary gives 2 for an enabled moderator, 1 for an enabled non-moderator, and
        // 0 for a null or disabled state.
        itemCount = (liveQaState != null && liveQaState.isEnabled()) ? liveQaState.isModerator() ? 2 : 1 : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView text;
        ImageView lockIcon;
        View divider;

        public ViewHolder(View view)
        {
            super(view);
            text = (TextView) view.findViewById(R.id.view_session_detail_liveqa_row_text);
            lockIcon = (ImageView) view.findViewById(R.id.liveqa_lock_icon);
            divider = (View) view.findViewById(R.id.view_session_detail_liveqa_divider);
        }
    }
}
