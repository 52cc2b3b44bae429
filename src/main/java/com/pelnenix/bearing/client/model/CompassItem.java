/*
 * Holds one user interaction with an entity (a note, check-in, photo or entity share) as a row
 * whose share_type column decides how it is uploaded and read back. getSyncable picks one of four
 * JSON builders by share_type. getMappingFrom and appendExtraDeserializedValues work in the other
 * direction: the first gives the column map for a server payload, and the second then fills the
 * columns that map cannot, such as share type and table name. Rows get a random local oid on first
 * save and can be passed between components as a Parcelable. NoteFactory finds or builds the note
 * for an entity, and TableNameProvider converts between singular and plural entity names.
 */
package com.pelnenix.bearing.client.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An internal model class to manage user interactions with our app (for sharing/uploading to compass)
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable, IUpSyncable, AggregateMappable {
	private static final String TAG = CompassItem.class.getSimpleName();

	public CompassItem() {
	}

	/**
	 * Reads the fields back through the parent's Parcel constructor; CREATOR builds items through
	 * this constructor.
	 */
	public CompassItem(Parcel in) {
		super(in);
	}

	/**
	 * A new item gets a local oid when first saved: the add request carries it, and the answer's
	 * oid replaces it (UpdateAddedCompassItemCallback finds the item by it).
	 */
	@Override
	public long save() {
		// Checked on every save, so an oid already set by the caller or taken from the server is
		// kept.
		if (TextUtils.isEmpty(getOid())) {
			setOid(java.util.UUID.randomUUID().toString());
		}
		return super.save();
	}

	/**
	 * Columns added to the parent's list. Among them, social_networks is the list-typed one and is
	 * read back with getAsList.
	 */
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> typeMap = super.propertyNamesAndTypes();

		typeMap.put("share_type", String.class);
		typeMap.put("entity_table_name", String.class);
		typeMap.put("entity_record_oid", String.class);
		typeMap.put("message", String.class);
		typeMap.put("social_networks", Vector.class);
		typeMap.put("attachment_path", String.class);
		typeMap.put("attachment_type", String.class);
		typeMap.put("attachment_status", String.class);
		typeMap.put("status", String.class);


		return typeMap;
	}

	@Override
	public Set<String> propertyNames() {
		return this.propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String propertyName) {
		return this.propertyNamesAndTypes().get(propertyName);
	}

	public String getEntityTableName() {
		return this.getAsString("entity_table_name");
	}

	public void setEntityTableName(String value) {
		this.put("entity_table_name", value);
	}

	public String getEntityRecordOid() {
		return this.getAsString("entity_record_oid");
	}

	public void setEntityRecordOid(String value) {
		this.put("entity_record_oid", value);
	}

	public String getMessage() {
		return this.getAsString("message");
	}

	public void setMessage(String value) {
		this.put("message", value);
	}

	public String getShareType() {
		return this.getAsString("share_type");
	}

	/**
	 * Stores the enum's name, so getShareType returns strings such as "NOTE", which getSyncable
	 * compares against name().
	 */
	public void setShareType(ShareType shareType) {
		this.put("share_type", shareType.name());
	}

	public void setShareType(String shareTypeName) {
		this.put("share_type", shareTypeName);
	}

	public String getStatus() {
		return getAsString("status");
	}

	public void setStatus(Status status) {
		put("status", status.name());
	}

	/**
	 * Builds the online guide link with two path segments: the singular sharing name when the
	 * table is mapped, then the record oid. Example: table "people" with oid "p1" appends "person"
	 * then "p1"; table "checkins" has no sharing name, so only the oid is appended.
	 */
	public String getOegDetailUrl() {

		CompassUriBuilder compassUriBuilder = new CompassUriBuilder(
				CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE);
		String oid = this.getEntityRecordOid();
		String entityType = this.getSharingName();
		if (!TextUtils.isEmpty(entityType)) {
			compassUriBuilder.appendPath(entityType);
		}

		if (oid != null) {
			compassUriBuilder.appendPath(oid);
		}

		return compassUriBuilder.toString();
	}

	// OEG links use singular sharing names, so plural table names are mapped to them.
	private final static Map<String, String> sharingNameMap = new HashMap<String, String>();
	static {
		sharingNameMap.put("activities", "activity");
		sharingNameMap.put("locations", "location");
		sharingNameMap.put("organizations", "organization");
		sharingNameMap.put("people", "person");

	}

	/**
	 * Null for any table not in sharingNameMap.
	 */
	public String getSharingName() {
		return sharingNameMap.get(getEntityTableName());
	}

	/**
	 * True only for "checkins", "photos" and "notes". singularFor never returns ENTITY, so entity
	 * shares do not count here.
	 */
	public static boolean isCompassEntityType(String tableName) {
		try {
			return ShareType.singularFor(tableName) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public List<String> getSocialNetworks() {
		return this.getAsList("social_networks");
	}

	public void setSocialNetworks(List<String> socialNetworks) {
		put("social_networks", socialNetworks);
	}

	public String getAttachmentType() {
		return this.getAsString("attachment_type");
	}

	public void setAttachmentType(AttachmentType attachmentType) {
		put("attachment_type", attachmentType.name());
	}

	public void setAttachmentType(String attachmentTypeName) {
		put("attachment_type", attachmentTypeName);
	}

	public String getAttachmentPath() {
		return this.getAsString("attachment_path");
	}

	public void setAttachmentPath(String attachment) {
		put("attachment_path", attachment);
	}

	public String getAttachmentStatus() {
		return this.getAsString("attachment_status");
	}

	public void setAttachmentStatus(AttachmentStatus attachmentStatus) { put("attachment_status", attachmentStatus.name()); }

	public void setAttachmentStatus(String attachmentStatusName) {
		put("attachment_status", attachmentStatusName);
	}

	public static enum ShareType {
		ENTITY, CHECKIN, NOTE, PHOTO;

		/**
		 * Maps only these three plural table names; null and any other name yield null.
		 */
		public static ShareType singularFor(String tableName) {
			if (tableName == null) {
				return null;

			} else if ("checkins".equals(tableName)) {
				return CHECKIN;

			} else if ("photos".equals(tableName)) {
				return PHOTO;

			} else if ("notes".equals(tableName)) {
				return NOTE;

			} else {
				return null;
			}
		}
	};

	/**
	 * Shape: {"note": {"oid", "entity_type", "entity_oid", "note"}}, with oid left out while
	 * unset. entity_type is the model class name for the stored table name.
	 */
	public JSONObject getNoteJSON() {
		JSONObject noteJson = new JSONObject();
		try {
			JSONObject noteObj = new JSONObject();
			if (this.getOid() != null) {
				noteObj.put("oid", this.getOid());
			}
			
			String entityType = EntityMetadata.modelClassNameForTableName(this.getEntityTableName());
			noteObj.put("entity_type", entityType);
			noteObj.put("entity_oid", this.getEntityRecordOid());
			noteObj.put("note", this.getMessage());

			noteJson.put("note", noteObj);

		} catch (JSONException e) {
			CCLogger.error(TAG, "getNoteJSON: failed to convert to json");
		}

		return noteJson;
	}

	/**
	 * Sends only the detail link and the networks under "share"; the message and attachment
	 * columns are not part of this payload.
	 */
	public JSONObject getPhotoJSON() {
		JSONObject photoShareJSON = new JSONObject();

		try {
			JSONObject shareJSON = new JSONObject();
			shareJSON.put("link", this.getOegDetailUrl());

			JSONArray networksArray = null;
			List<String> networks = this.getSocialNetworks();
			if (networks != null) {
				networksArray = new JSONArray();
				// Names are lower-cased with Locale.US so the output does not depend on the device
				// language. A null list leaves out "socials", and an empty list sends an empty
				// array.
				for (String network :networks) {
					networksArray.put(network.toLowerCase(Locale.US));
				}
			}

			if (networksArray != null) {
				shareJSON.put("socials", networksArray);
			}

			photoShareJSON.put("share", shareJSON);

		} catch (JSONException e) {
			CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
		}

		return photoShareJSON;
	}

	/**
	 * Only the activity oid is sent, under "checkin". The table name is not included, so
	 * appendExtraDeserializedValues sets it to activities when reading a check-in back.
	 */
	public JSONObject getCheckinJSON() {
		JSONObject noteJson = new JSONObject();
		try {
			JSONObject noteObj = new JSONObject();
			if (this.getOid() != null) {
				noteObj.put("oid", this.getOid());
			}
			noteObj.put("activity_oid", this.getEntityRecordOid());
			noteJson.put("checkin", noteObj);

		} catch (JSONException e) {
			CCLogger.error(TAG, "getNoteJSON: failed to conver to json");
		}

		return noteJson;
	}

	/**
	 * Combines the note fields, with the message sent as "body", with the link and networks of a
	 * photo share, all under "share".
	 */
	@SuppressLint("DefaultLocale")
	public JSONObject getEntityShareJSON() {
		JSONObject shareJSON = new JSONObject();

		try {
			JSONObject shareObj = new JSONObject();
			if (this.getOid() != null) {
				shareObj.put("oid", this.getOid());
			}

			String entityType = EntityMetadata.modelClassNameForTableName(this.getEntityTableName());
			shareObj.put("entity_type", entityType);
			shareObj.put("entity_oid", this.getEntityRecordOid());
			shareObj.put("body", this.getMessage());
			shareObj.put("link", this.getOegDetailUrl());

			JSONArray networksArray = null;
			List<String> networks = this.getSocialNetworks();
			if (networks != null) {
				networksArray = new JSONArray();
				for (String network : networks) {
					networksArray.put(network.toLowerCase(Locale.US));
				}
			}

			if (networksArray != null) {
				shareObj.put("socials", networksArray);
			}

			shareJSON.put("share", shareObj);

		} catch (JSONException e) {
			CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
		}

		return shareJSON;
	}

	@Override
	public boolean equals(Object o) {
		// Two items match when their oids are equal and their hashCodes agree. hashCode hashes
		// toString, which formats oid, table name, record oid and share type, so all four take
		// part. Any other object falls back to the parent's equals.
		if(o instanceof CompassItem) {
			return TextUtils.equals(getOid(), ((CompassItem)o).getOid()) && hashCode() == o.hashCode();
		}
		return super.equals (o);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public JSONObject getSyncable() {
		JSONObject json = null;
		// share_type must hold an exact enum name; a null or unknown value makes this return null.
		if (ShareType.NOTE.name().equals(getShareType())) {
			json = getNoteJSON();
		} else if (ShareType.ENTITY.name().equals(getShareType())) {
			json = getEntityShareJSON();
		} else if (ShareType.CHECKIN.name().equals(getShareType())) {
			json = getCheckinJSON();
		} else if (ShareType.PHOTO.name().equals(getShareType())) {
			json = getPhotoJSON();
		}
		return json;
	}

	/**
	 * The upload answer is not read here.
	 */
	@Override
	public void onSyncSuccess(Object response) {
	}

	@Override
	public String[][] getMappingFrom(String shareType) {
		// A null share type returns null rather than an empty mapping.
		if (shareType == null) {
			return null;
		}

		String[][] mapping;
		try {
			// Accepts the name in any case, so "photo" selects PHOTO. ENTITY, and any name
			// matching no constant, get a single empty row instead of an exception.
			final ShareType type = ShareType.valueOf(shareType.toUpperCase(Locale.US));
			switch (type) {
				case NOTE:
					mapping = jsonToColumnMapNote;
					break;
				case CHECKIN:
					mapping = jsonToColumnMapCheckin;
					break;
				case PHOTO:
					mapping = jsonToColumnMapPhoto;
					break;
				default:
					CCLogger.error(TAG, "getMappingFrom: unsupported for type=" + type);
					// default to returning an empty array
					mapping = new String[][]{new String[]{}};
					break;
			}
		} catch (IllegalArgumentException e) {
			CCLogger.error(TAG, "getMappingFrom", "Error finding share type for " + shareType, e);
			// default to returning an empty array
			mapping = new String[][]{new String[]{}};
		}
		return mapping;
	}

	@Override
	public void appendExtraDeserializedValues(JSONObject json, String shareType) {
		if (shareType == null) {
			return;
		}

		// Unlike getMappingFrom, a name matching no constant is not caught here, so valueOf's
		// IllegalArgumentException reaches the caller. Runs after the mapped columns are filled:
		// note and photo turn entity_type back into a table name, and a check-in always belongs to
		// activities.
		final ShareType type = ShareType.valueOf(shareType.toUpperCase(Locale.US));
		switch (type) {
			case NOTE:
				setShareType(ShareType.NOTE);
				setEntityTableName(EntityMetadata.tableNameForClassName(json.optString("entity_type")));
				break;
			case CHECKIN:
				setShareType(ShareType.CHECKIN);
				setEntityTableName("activities");
				break;
			case PHOTO:
				setShareType(ShareType.PHOTO);
				setEntityTableName(EntityMetadata.tableNameForClassName(json.optString("entity_type")));
				setAttachmentType(AttachmentType.PHOTO);
				break;
			default:
				CCLogger.error(TAG, "appendExtraDeserializedValues: unsupported for type=" + type);
				break;
		}
	}


	/**
	 * The constructor derives pluralForm from the singular name it receives, and each constant
	 * passes one of the five names the switch handles.
	 */
	public static enum TableNameProvider {

		ORGANIZATION("organization"), ACTIVITY("activity"), ATTENDEE("attendee"), PERSON("person"), LOCATION(
				"location");

		String pluralForm;

		TableNameProvider(String single) {

			switch (single) {
			case "organization":
				this.pluralForm = "organizations";
				break;
			case "activity":
				this.pluralForm = "activities";
				break;
			case "attendee":
				this.pluralForm = "attendees";
				break;
			case "person":
				this.pluralForm = "people";
				break;
			case "location":
				this.pluralForm = "locations";
				break;
			}

		}

		public String getPluralForm() {
			return pluralForm;
		}

		@Nullable
		public static TableNameProvider providerFor(@Nullable String value) {

			if (TextUtils.isEmpty(value)) {
				return null;
			}

			// Matches singular or plural forms, ignoring case, so "People" and "person" both give
			// PERSON; empty or unknown input gives null.
			if (value.equalsIgnoreCase("organization")
					|| value.equalsIgnoreCase("organizations")) {
				return ORGANIZATION;

			} else if (value.equalsIgnoreCase("activity")
					|| value.equalsIgnoreCase("activities")) {
				return ACTIVITY;

			} else if (value.equalsIgnoreCase("attendee")
					|| value.equalsIgnoreCase("attendees")) {
				return ATTENDEE;

			} else if (value.equalsIgnoreCase("person")
					|| value.equalsIgnoreCase("people")) {
				return PERSON;

			} else if (value.equalsIgnoreCase("location")
					|| value.equalsIgnoreCase("locations")) {
				return LOCATION;

			} else {
				return null;
			}
		}

	}

	/**
	 * Pairs of JSON key and column, chosen per share type by getMappingFrom; for photos, url fills
	 * attachment_path and caption fills message.
	 */
	private static final String[][] jsonToColumnMapNote = {
			{"entity_type", "entity_table_name"},
			{"entity_oid", "entity_record_oid"},
			{"note", "message"}
	};

	private static final String[][] jsonToColumnMapCheckin = {
			{"activity_oid", "entity_record_oid"}
	};

	private static final String[][] jsonToColumnMapPhoto = {
			{"entity_type", "entity_table_name"},
			{"entity_oid", "entity_record_oid"},
			{"url", "attachment_path"},
			{"caption", "message"}
	};

	/**
	 * A class for creating a CompassItem for a note
	 */
	public static class NoteFactory {
		/**
		 * Expects an already normalised table name, and null arguments return null without a
		 * query. The arguments bind in order to the three placeholders of getCriteria, so the two
		 * must change together.
		 */
		public static CompassItem findWithEntityTableNameAndEntityOid(String tableName, String entityOid) {
			if (tableName == null || entityOid == null) {
				return null;
			}

			return (CompassItem) SyncObject.findFirstByCriteria(
					CompassItem.class,
					getCriteria(),
					ShareType.NOTE.name(),
					tableName,
					entityOid
			);
		}

		/**
		 * Always returns an item: either the stored note for the entity or a new, unsaved NOTE
		 * item, which gets its oid only when saved. The lookup uses the normalised name, so a note
		 * saved from here is found again from either table-name form.
		 */
		@NonNull
		public static CompassItem getNoteWithTableNameAndEntityOid(@Nullable String tableName, @Nullable String entityOid) {
			final String baseTableName;
			if (tableName != null) {
				baseTableName = EntityMetadata.baseTableNameFor(tableName);
			} else {
				baseTableName = null;
			}
			CompassItem compassItem = findWithEntityTableNameAndEntityOid(baseTableName, entityOid);
			if (compassItem == null) {
				compassItem = new CompassItem();
				compassItem.setShareType(CompassItem.ShareType.NOTE);
				compassItem.setEntityTableName(baseTableName);
				compassItem.setEntityRecordOid(entityOid);
			}
			return compassItem;
		}

		public static String getCriteria() {
			return "share_type = ? and entity_table_name = ? and entity_record_oid = ?";
		}
	}

	/*
	To make parcelable
	*/
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CompassItem> CREATOR = new Creator<CompassItem>() {

		@Override
		public CompassItem[] newArray(int size) {
			return new CompassItem[size];
		}

		@Override
		public CompassItem createFromParcel(Parcel parcel) {
			return new CompassItem(parcel);
		}
	};


	@Override
	public String toString() {
		// Only these four fields appear, and both hashCode and equals depend on this choice.
		return getFormattedValues("oid", "entity_table_name", "entity_record_oid", "share_type");
	}

	public static enum Status {
		/**
		 * Lower-case constants, so setStatus stores the strings "added", "deleted" and "updated".
		 */
		added, deleted, updated;
	}

	public static enum AttachmentStatus {
		WAITING_TO_UPLOAD,
		UPLOADING,
		UPLOADING_FAILED,
		CANCELLED,
		FINALIZED,
		UNDEFINED
	}

	public static enum AttachmentType {
		PHOTO,
		NONE,
		OTHER,
		UNDEFINED
	}
}
