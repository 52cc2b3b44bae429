/*
 * Fills PersonViewModel fields from a Contact, turning null text into empty strings.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.model.Contact

class ContactViewModel(contact: Contact): PersonViewModel() {

    init {
        oid = contact.oid
        tableName = "contacts"
        imageUrl = contact.avatarUrl ?: ""

        firstName = contact.firstName ?: ""
        lastName = contact.lastName ?: ""
        displayName = "$firstName $lastName"

        title = contact.jobTitle ?: ""
        organization = contact.organizationName ?: ""
        // Skips empty parts, so a contact with only a title gets just that title and no trailing
        // comma.
        description = listOf(title, organization).filter { !it.isEmpty() }.joinToString(", ")
    }
}
