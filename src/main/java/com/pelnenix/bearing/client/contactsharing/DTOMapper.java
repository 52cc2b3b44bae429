/*
 * Builds Contact model objects from one of two sources: an Attendee already in memory, whose
 * profile fields are copied one by one, or a JSON payload, whose nested "contact" object is handed
 * to Contact.fromJSON. Both methods are static, keep no state and each returns a newly obtained
 * Contact, or null from the JSON path on a parse error.
 */
package com.pelnenix.bearing.client.contactsharing;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DTOMapper {
    private static final String TAG = "DTOMapper";
    
    /**
     * The new contact's oid is set from the attendee's contact id, not from an oid of the attendee
     * itself. Every value is passed on exactly as the getter returns it; nothing is checked,
     * trimmed or defaulted, so null fields stay null.
     */
    public static Contact getContact(@NonNull Attendee attendee) {
        Contact contact = new Contact();
        contact.setOid(attendee.getContactId());
        contact.setFirstName(attendee.getFirstName());
        contact.setLastName(attendee.getLastName());
        contact.setJobTitle(attendee.getJobTitle());
        contact.setOrganizationName(attendee.getOrganizationName());
        contact.setDisplayEmail(attendee.getDisplayEmail());
        contact.setPhoneMobile(attendee.getPhoneMobile());
        contact.setPhoneWork(attendee.getPhoneWork());
        contact.setPhoneOther(attendee.getPhoneOther());
        contact.setPhoneOtherType(attendee.getPhoneOtherType());
        contact.setBio(attendee.getBio());
        contact.setWebsite(attendee.getWebsite());
        contact.setWebsite2(attendee.getWebsite2());
        contact.setCompassUrl(attendee.getCompassUrl());
        contact.setAvatarUrl(attendee.getAvatarUrl());
        contact.setIsPublic(attendee.getIsPublic());
        
        contact.setAddress(attendee.getAddress());
        contact.setAddress2(attendee.getAddress2());
        contact.setCity(attendee.getCity());
        contact.setZipcode(attendee.getZipcode());
        contact.setCountry(attendee.getCountry());
        contact.setSuffix(attendee.getSuffix());
        return contact;
    }
    
    /**
     * Expects the payload wrapped as {"contact": {...}}; if that key is missing or is not an
     * object, getJSONObject throws, and any JSONException from here or from fromJSON is logged
     * together with the whole payload, after which null is returned. Callers must therefore check
     * the result for null.
     */
    public static Contact getContact(JSONObject jsonObject) {
        Contact contact = null;
        
        try {
            // This instance is replaced by the result of fromJSON on the next line, or cleared on error.
            contact = new Contact();
            contact = Contact.fromJSON(jsonObject.getJSONObject("contact"));
        }
        catch(JSONException e) {
            contact = null;
            CCLogger.error(TAG, "getContact", String.format("Error getting contact from json!. jsonObject = %s. Error message = %s",
                    jsonObject, e.getLocalizedMessage()), e);
        }
        
        return contact;
    }
}
