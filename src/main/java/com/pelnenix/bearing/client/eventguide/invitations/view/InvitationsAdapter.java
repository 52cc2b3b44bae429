/*
 * RecyclerView adapter that shows a list of Appointment invitations, each bound through a
 * data-binding item layout, a view model and a status pill. setInvitations replaces the whole list
 * after filtering it and redraws every row. removeInvitation drops one entry by oid and animates
 * just that row.
 */
package com.pelnenix.bearing.client.eventguide.invitations.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.databinding.InvitationsListItemBinding;
import com.pelnenix.view.PillView;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

class InvitationsAdapter extends RecyclerView.Adapter<InvitationsAdapter.ViewHolder> {

    /**
     * Replaced by setInvitations and edited in place by removeInvitation; onBindViewHolder reads
     * it by adapter position.
     */
    private List<Appointment> invitations = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
        ViewHolder holder = new ViewHolder(InvitationsListItemBinding.inflate(li, viewGroup, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bindViewHolder(invitations.get(position));
    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }

    public void setInvitations(@Nullable List<Appointment> list) {
        // Declined external invitations are left out of the list.
        if (list != null) {
            // An item is dropped only when its state is DECLINED and its type is external,
            // ignoring case; declined items of other types stay.
            this.invitations = CollectionsKt.filterNot(list, appointment -> ScheduleItemInvitee.State.DECLINED == appointment.appointmentState.get() && "external".equalsIgnoreCase(appointment.getAppointmentType()));
        } else {
            // A null list empties the current list instead of replacing it.
            this.invitations.clear();
        }

        notifyDataSetChanged();
    }

    public void removeInvitation(Appointment appointment) {
        // Matches on oid ignoring case and removes only the first match; with no match nothing
        // changes and no notification is sent.
        int position = CollectionsKt.indexOfFirst(this.invitations, (Function1<Appointment, Boolean>) it -> it.getOid().equalsIgnoreCase(appointment.getOid()));
        if (position != -1) {
            this.invitations.remove(position);
            notifyItemRemoved(position);
        }
    }

    protected static PillView.PillState newInstanceWithAppointmentStatusHint(int statusHint) {
        PillView.PillState pillState = new PillView.PillState();

        // Only hints 1, 4 and 5 set text; 4 and 5 also set an icon, and any other hint leaves the
        // pill state empty.
        switch (statusHint) {
            case 1:
                pillState.textId(R.string.appointments_list_status_host);
                break;
            case 4:
                pillState.textId(R.string.universal_accepted);
                pillState.iconId(R.drawable.icon_accepted);
                break;
            case 5:
                pillState.textId(R.string.universal_declined);
                pillState.iconId(R.drawable.icon_declined);
                break;
            default:
                break;
        }
        return pillState;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        InvitationsListItemBinding binding;

        public ViewHolder(InvitationsListItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

        }

        public void bindViewHolder(Appointment data) {
            InvitationsListItemViewModel vm = InvitationsListItemViewModel.newInstance(data);
            binding.acceptButton.refreshThemeValues();
            binding.declineButton.refreshThemeValues();
            binding.setViewModel(vm);
            // Bindings are applied now rather than on the next frame, so a recycled row shows the
            // new data at once.
            binding.executePendingBindings();

            // The hint is computed from this appointment's requester, editable and state values
            // and then mapped to a pill state by the method above.
            PillView.PillState pillState = InvitationsAdapter.newInstanceWithAppointmentStatusHint(Appointment.getAppointmentStatusHint(1, data.isSelfRequester(), data.isEditable(), data.appointmentState.get()));

            ((PillView) binding.appointmentItemPillView).setPillState(pillState);
        }
    }
}
