/*
 * Shows one person as a list of binders. The first is a main section with name, job title,
 * organization and photo. It is followed by an optional biography and an optional list of sessions
 * the person presents. Each optional part is added as a header and content pair only when it has
 * content. The main section is kept so setBookmarkedState can update it later, and it calls back
 * into this fragment.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;

import java.util.List;

/**
 * Detail of a speaker / person (tableName "people"): photo, name, title, organization, note and
 * bookmark buttons, biography and the sessions the person presents.
 */
public class PersonDetailFragment extends BasicDetailFragment<Person> {

    /**
     * Assigned in buildDataBinders and null before, hence the null check in setBookmarkedState.
     */
    private PersonDetailMainSection mainSection;

    @NonNull
    @Override
    Class<? extends Person> getDataModelClass() {
        return Person.class;
    }

    @Override
    protected String getTableName() {
        String tableName = super.getTableName();
        // A null or empty table name from the base class becomes "people".
        return TextUtils.isEmpty(tableName) ? "people" : tableName;
    }

    @Override
    protected String getDetailContentTitle() {
        // Null while no model is loaded.
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    protected void buildDataBinders(@NonNull RecyclerViewListBindAdapter adapter, @NonNull List<RecyclerViewDataBinder> binders) {
        Person person = getDataModel();
        mainSection = new PersonDetailMainSection.Builder()
                .name(person.getName())
                .jobTitle(person.getTitle())
                .organization(person.getOrganization())
                .imageUrl(person.getAvatarUrl())
                .hasNote(hasNote())
                .isBookmarked(isBookmarked())
                .detailMainCallback(this)
                .build();
        binders.add(new PersonMainSectionDataBinder(adapter, mainSection));

        // A null or empty bio adds neither the header nor the text.
        if (!TextUtils.isEmpty(person.getBio())) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_bio_title)));
            binders.add(new DescriptiveTextDataBinder(adapter, new ExpandableText(person.getBio())));
        }

        // Sessions are found with the PRESENTED_BY type and the oid the fragment was opened with
        // (getOid), not an oid read from the model. An empty result adds no header.
        List<SessionRow> sessions = SessionRow.getSessions(SessionRow.SessionType.PRESENTED_BY, getOid());
        if (!sessions.isEmpty()) {
            binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.person_detail_sessions_title)));
            binders.add(new SessionRowDataBinder(adapter, sessions));
        }
    }

    @Override
    protected void setBookmarkedState(boolean bookmarked) {
        if (mainSection != null) {
            mainSection.setIsBookmarked(bookmarked);
        }
    }
}
