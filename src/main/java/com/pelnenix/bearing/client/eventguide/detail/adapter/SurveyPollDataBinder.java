/*
 * Binds one row per survey or poll attached to a data model, choosing a polls or surveys icon by
 * type and showing an optional caption. A poll on a Session whose polls are not available shows a
 * lock icon and gets no click handler, unless the user is a poll tester. Unlocked rows share one
 * click listener, which reads the Survey from the row tag and hands it, with the data model and
 * context, to SurveyHelper to launch.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.pollingsdk.client.SurveyHelper;

import java.util.List;

public class SurveyPollDataBinder extends RecyclerViewDataBinder<SurveyPollDataBinder.ViewHolder> {
	/**
	 * Owner of the surveys. It is passed to SurveyHelper, and it is checked as a Session to decide
	 * poll availability.
	 */
	private SyncObject dataModel;
	private List<Survey> surveyList;

	public SurveyPollDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull List<Survey> surveyList, @NonNull SyncObject dataModel) {
		super(adapter);
        this.dataModel = dataModel;
		this.surveyList = surveyList;
	}

	static class ViewHolder extends RecyclerView.ViewHolder{
        TextView text, caption;
        ImageView icon, lockIcon;
		View divider;
		public ViewHolder(View itemView) {
			super(itemView);
            text = itemView.findViewById(R.id.view_session_detail_survey_name);
			caption = itemView.findViewById(R.id.view_session_detail_survey_caption);
            icon = itemView.findViewById(R.id.survey_icon);
            lockIcon = itemView.findViewById(R.id.poll_lock_icon);
            divider = itemView.findViewById(R.id.view_session_detail_surveypoll_divider);
		}
	}

	@Override
	public ViewHolder newViewHolder(ViewGroup parent) {
		View newView = (LayoutInflater.from(parent.getContext())).inflate(R.layout.view_session_detail_row_surveypoll, parent, false);
		return  new ViewHolder(newView);
	}

	@Override
	public void bindViewHolder(ViewHolder holder, int position) {
		Survey survey = surveyList.get(position);
		// The Survey itself is the tag, and the click listener reads it back.
		holder.itemView.setTag(survey);

        // Hide the divider after the last row.
		holder.divider.setVisibility(surveyList.size() - 1 == position ? View.GONE : View.VISIBLE);

        holder.text.setText(survey.getName());
        // Only the POLLING type string selects the polls icon; every other type gets the surveys
        // icon.
        if (survey.getSurveyType().equals(Survey.SurveyType.POLLING.toString())) {
            holder.icon.setImageResource(R.drawable.icon_polls);
        } else {
            holder.icon.setImageResource(R.drawable.icon_surveys);
        }

        // The survey caption is optional. If it's null or empty string, we just hide the caption.
        if (TextUtils.isEmpty(survey.getSurveyCaption())) {
            holder.caption.setVisibility(View.GONE);
        } else {
            holder.caption.setText(survey.getSurveyCaption());
            holder.caption.setVisibility(View.VISIBLE);
        }

        // Should lock the survey/ poll or not
        if (shouldLockSurveyPoll(survey)) {
            holder. lockIcon.setVisibility(View.VISIBLE);
            // Locked rows are marked non-clickable instead of getting the listener.
            holder.itemView.setClickable(false);
        } else {
            holder. lockIcon.setVisibility(View.GONE);
            // Setting a click listener also makes the view clickable again after an earlier locked
            // bind.
            holder.itemView.setOnClickListener(getOnClickListener());
        }
	}

	/**
	 * Should lock the survey/ poll.
	 * 1, For surveys: we always unlock it.
	 * 2, For polls in a session: if polls are not available, only poll testers can open them.
	 */
	private boolean shouldLockSurveyPoll(@NonNull Survey survey) {
        // A row locks only when all four hold: it is a poll, the model is a Session, that
        // session's polls are unavailable, and the user is not a poll tester. A poll on any model
        // that is not a Session is never locked.
        return survey.getSurveyType().equals(Survey.SurveyType.POLLING.toString())
            && (dataModel instanceof Session)
            && !((Session)dataModel).isPollAvailable()
            && !User.getInstance().isPollTester();
    }

    private View.OnClickListener clickListener;
	private View.OnClickListener getOnClickListener(){
		// Created on first use and reused by all unlocked rows.
		if (clickListener == null){
			clickListener = view -> {
				// Each tap builds a fresh SurveyHelper from the tagged Survey.
				SurveyHelper surveyHelper = new SurveyHelper((Survey)view.getTag(), dataModel, view.getContext());
				surveyHelper.launchSurvey();
			};
		}
		return clickListener;
	}

	@Override
	public int getItemCount() {
		// One row per survey or poll.
		return surveyList.size();
	}
}
