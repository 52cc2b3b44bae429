/*
 * Copies each non-empty value from a contact's content values into the attendee, skipping the
 * fields excluded when serialising.
 */
package com.pelnenix.bearing.client.model

/*
* Merge a contact into attendee object
* */
fun Attendee.mergeContact(contact: Contact) {
    contact.contentValues.keySet()
        .asSequence()
        .minus(SyncObject.jsonFieldsToExcludeOnSerialize())
        .map { Pair(it, contact.getAsString(it)) }
        .filterNot { (_, value) -> value.isNullOrEmpty() }
        .forEach { (key, value) -> put(key, value) }
}
