/*
 * Wraps one comment record from an API response in a single ContentValues store, so it can be
 * passed between Android components as a Parcelable. The JSON constructor copies the top-level
 * type and id as plain strings. It keeps the attributes and links objects as serialized JSON text.
 * Each typed setter then parses that text, changes one key and writes it back, and each getter
 * parses it again on every call. Parceling writes and reads only the ContentValues, so every value
 * kept in that store survives the round trip.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
@SuppressWarnings("unused")
public class ShareComment implements Parcelable, FlagIncludesYou {

    /**
     * These names serve both as keys in the JSON response and as keys in the ContentValues store.
     * Type, id, attributes, relationships and links are top-level store keys, while the rest live
     * inside the attributes or links JSON text.
     */
    private final static String KEY_TYPE = "type";
    private final static String KEY_ID = "id";
    private final static String KEY_ATTRIBUTES = "attributes";
    private final static String KEY_OID = "oid";
    private final static String KEY_BODY = "body";
    private final static String KEY_CREATED_AT = "created_at";
    private final static String KEY_CONTACT_NAME = "contact_name";
    private final static String KEY_CONTACT_AVATAR = "contact_avatar";
    private final static String KEY_CONTACT_OID = "contact_oid";
    private final static String KEY_CONTACT_IDENT = "contact_ident";
    private final static String KEY_FLAG_INCLUDES_YOU = "flag_includes_you";
    private final static String KEY_RELATIONSHIPS = "relationships";
    private final static String KEY_LINKS = "links";
    private final static String KEY_FLAG = "flag";

    /**
     * The only state of the object. All values are Strings, including the nested objects, which
     * are held as serialized JSON.
     */
    private ContentValues contentValues;

    public ShareComment(JSONObject json){
        this.initFromJson(json);
    }

    public ShareComment(Parcel in){
        // Reads back the ContentValues written by writeToParcel, passing the ContentValues class
        // loader so the parcel can recreate it.
        contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    public ContentValues getContentValues(){
        return this.contentValues;
    }

    /**
     * Init the comment fields & attributes from the given JSONObject
     * @param json response from the api
     */
    private void initFromJson(JSONObject json){
        // Created before the null check so that a null response still gives an empty, usable
        // store. getType then returns null and getBody returns an empty string.
        this.contentValues = new ContentValues();
        if(json == null)return;

        if(json.has(KEY_TYPE))this.setType(json.optString(KEY_TYPE));
        if(json.has(KEY_ID))this.setID(json.optString(KEY_ID));

        if(json.has(KEY_ATTRIBUTES)){
            JSONObject attrs = json.optJSONObject(KEY_ATTRIBUTES);
            if(attrs != null){
                // The whole attributes object is stored first, and each setter below then re-puts
                // its key via optString. A numeric oid of 42 therefore ends up stored as the
                // string "42". Calling setAttributes after these setters would replace their
                // converted values with the raw ones.
                this.setAttributes(attrs);
                if(attrs.has(KEY_OID))this.setOid(attrs.optString(KEY_OID));
                if(attrs.has(KEY_BODY))this.setBody(attrs.optString(KEY_BODY));
                if(attrs.has(KEY_CREATED_AT))this.setCreatedAt(attrs.optString(KEY_CREATED_AT));
                if(attrs.has(KEY_CONTACT_NAME))this.setContactName(attrs.optString(KEY_CONTACT_NAME));
                if(attrs.has(KEY_CONTACT_AVATAR))this.setContactAvatar(attrs.optString(KEY_CONTACT_AVATAR));
                if(attrs.has(KEY_CONTACT_OID))this.setContactOid(attrs.optString(KEY_CONTACT_OID));
                if(attrs.has(KEY_CONTACT_IDENT))this.setContactIdent(attrs.optString(KEY_CONTACT_IDENT));
                // optBoolean yields false when the value is missing or can't be read as a boolean.
                if(attrs.has(KEY_FLAG_INCLUDES_YOU))this.setFlagIncludesYou(attrs.optBoolean(KEY_FLAG_INCLUDES_YOU));
            }
        }

        if(json.has(KEY_RELATIONSHIPS)){
            JSONObject relationships = json.optJSONObject(KEY_RELATIONSHIPS);
            if(relationships != null){
                // Stored as serialized text under its own top-level key, not split into fields.
                this.setRelationships(relationships);
            }
        }

        if(json.has(KEY_LINKS)){
            JSONObject links = json.optJSONObject(KEY_LINKS);
            if(links != null){
                // As with attributes, the whole links object is stored before the flag entry is
                // rewritten as a string.
                this.setLinks(links);
                if(links.has(KEY_FLAG))this.setFlagUrl(links.optString(KEY_FLAG));
            }
        }

    }

    /** Insert the given value into the contentValues store with the given key */
    public void setType(String type){
        contentValues.put(KEY_TYPE, type);
    }

    public String getType(){
        return contentValues.getAsString(KEY_TYPE);
    }

    public void setID(String id){
        contentValues.put(KEY_ID, id);
    }

    public String getID(){
        return contentValues.getAsString(KEY_ID);
    }

    public void setAttributes(JSONObject attributes){
        // A null argument leaves any earlier attributes in place rather than clearing them.
        if(attributes != null)contentValues.put(KEY_ATTRIBUTES, attributes.toString());
    }

    /** Reconstructs a JSONObject from the String value contained in contentValues. */
    public JSONObject getAttributes(){
        String attribs = contentValues.getAsString(KEY_ATTRIBUTES);
        // Missing or unparsable text yields a new empty object, so callers never get null and can
        // put into the result directly.
        if(attribs == null)return new JSONObject();
        try {
            return new JSONObject(attribs);
        } catch (JSONException ignored) {}
        return new JSONObject();
    }

    public void setOid(String oid){
        // Read-modify-write: parses the stored attributes, sets one key and stores the whole
        // object again, keeping the other keys. A JSONException leaves the stored attributes
        // unchanged.
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_OID, oid);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    /**
     * optString returns an empty string when oid is absent, so callers see "" rather than null.
     */
    public String getOid(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_OID) : null;
    }

    public void setBody(String body){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_BODY, body);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    public String getBody(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_BODY) : null;
    }

    public void setCreatedAt(String createdAt){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_CREATED_AT, createdAt);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    public String getCreatedAt(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_CREATED_AT) : null;
    }

    public void setContactName(String contactName){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_CONTACT_NAME, contactName);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    public String getContactName(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_CONTACT_NAME) : null;
    }

    public void setContactAvatar(String url){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_CONTACT_AVATAR, url);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    public String getContactAvatar(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_CONTACT_AVATAR) : null;
    }

    public void setContactOid(String oid){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_CONTACT_OID, oid);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    public String getContactOid(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_CONTACT_OID) : null;
    }

    public void setContactIdent(String ident){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_CONTACT_IDENT, ident);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    public String getContactIdent(){
        JSONObject attrs = getAttributes();
        return (attrs != null) ? attrs.optString(KEY_CONTACT_IDENT) : null;
    }

    /**
     * Stored as a JSON boolean, not a string, unlike the other attribute setters.
     */
    public void setFlagIncludesYou(boolean includesYou){
        try {
            JSONObject attrs = this.getAttributes();
            attrs.put(KEY_FLAG_INCLUDES_YOU, includesYou);
            this.setAttributes(attrs);
        } catch (JSONException ignored) {}
    }

    /**
     * Return the value associated with the given key. If no value can be found associated with the
     * given key, then return false.
     */
    @Override
    public boolean getFlagIncludesYou(){
        // Falls back to false when the flag is absent, including for a comment built from null
        // JSON.
        JSONObject attrs = getAttributes();
        return attrs != null && attrs.optBoolean(KEY_FLAG_INCLUDES_YOU, false);
    }

    public void setRelationships(JSONObject relationships){
        if(relationships != null)contentValues.put(KEY_RELATIONSHIPS, relationships.toString());
    }

    public void setLinks(JSONObject links){
        if(links != null)contentValues.put(KEY_LINKS, links.toString());
    }

    public JSONObject getLinks(){
        String links = contentValues.getAsString(KEY_LINKS);
        if(links == null)return new JSONObject();
        try {
            return new JSONObject(links);
        } catch (JSONException ignored) {}
        return new JSONObject();
    }

    /**
     * Same read-modify-write as the attribute setters, but on the links text; other link entries
     * are kept.
     */
    public void setFlagUrl(String flagUrl){
        try {
            JSONObject links = this.getLinks();
            links.put(KEY_FLAG, flagUrl);
            this.setLinks(links);
        } catch (JSONException ignored) {}
    }

    public String getFlagUrl(){
        // Unlike the attribute getters, the null fallback makes a missing flag link return null
        // instead of an empty string.
        return this.getLinks().optString(KEY_FLAG, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues is written, and the Parcel constructor reads exactly this one
        // Parcelable back.
        dest.writeParcelable(contentValues, flags);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ShareComment createFromParcel(Parcel in) {
            return new ShareComment(in);
        }

        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }
    };
}
