/*
 * Declares the surveys table's columns on top of the base row columns, and finds the surveys that
 * apply to one entity. getRelatedSurveys builds a WHERE clause whose placeholders match its
 * argument list one to one. It then hands both to SyncObject.findByCriteria, ordered by name.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A survey or live poll (table surveys): survey_type POLLING or STANDARD, attached to an entity
 * (entity_table_name / entity_record_oid) or to every entity with a tag (tag_name).
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {

    public enum SurveyType {
        POLLING,
        STANDARD
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the base columns, so pk, oid and the timestamps stay first, then appends
        // this table's columns in order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("survey_caption", String.class);
        map.put("survey_type", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("tag_name", String.class);
        map.put("cvent_survey_id", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Returns the same as the base version; the map is rebuilt on every call.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /**
     * The surveys of the type attached to the entity, or to one of its tags, by name.
     */
    @NonNull
    public static List<Survey> getRelatedSurveys(@Nullable SyncObject entity, @Nullable Set<String> tagNames, @NonNull SurveyType type) {
        // With no entity or no oid there is nothing to match, so no query runs.
        if (entity == null || TextUtils.isEmpty(entity.getOid())) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        // Example: tags {a, b} give "survey_type = ? AND ((entity_table_name = ? AND
        // entity_record_oid = ?) OR tag_name IN (?, ?))" with args [type, table, oid, a, b]. With
        // no tags, only the entity clause remains inside the outer parentheses.
        StringBuilder where = new StringBuilder("survey_type = ? AND ((entity_table_name = ? AND entity_record_oid = ?)");
        // The enum name is bound, so the stored survey_type must match POLLING or STANDARD
        // exactly, case included.
        args.add(type.name());
        args.add(entity.getTableName());
        args.add(entity.getOid());
        if (tagNames != null && !tagNames.isEmpty()) {
            where.append(" OR tag_name IN (");
            boolean first = true;
            for (String tag : tagNames) {
                where.append(first ? "?" : ", ?");
                args.add(tag);
                first = false;
            }
            where.append(')');
        }
        where.append(')');
        return SyncObject.findByCriteria(Survey.class, where.toString(), args.toArray(new String[0]), "name COLLATE NOCASE");
    }

    public String getName() {
        return getAsString("name");
    }

    public String getSurveyCaption() {
        return getAsString("survey_caption");
    }

    /** "POLLING" or "STANDARD". */
    public String getSurveyType() {
        return getAsString("survey_type");
    }

    public String getCventSurveyId() {
        return getAsString("cvent_survey_id");
    }
}
