-- Stand-in server data: the EVENT DATABASE that an event download ships (the zipped
-- <oid>.sqlite3 behind the event's database_url). SQLite dialect: schema + seed data.
-- Run it once into a fresh file; it computes its dates from the moment it runs.
--
-- Opening contract (util/db/EventDatabaseOpenHelper + EventDatabaseMigrationUtility):
--   * PRAGMA user_version = 4 = the helper's version, so onUpgrade does not run; the tables
--     already carry the columns its steps would add (Attendees.visible_on_attendee_list,
--     Attendees.sort_index, organizations.lead_retrieval_survey_oid, message_history + index).
--   * schema_version (MigrationSpec.EventSchemaSpec.getMigrationTable) holds version 1: the app
--     ships no migrations/event scripts, and any later script numbered > 1 would run.
-- Formats: every date/time column is text "yyyy-MM-dd HH:mm:ss.SSS" (DateUtility.HUB_DATE_FORMATTER).
--   Session / schedule / beacon times are event-local (the stand-in events are in UTC);
--   created_at / updated_at / published_at / image_updated_at are UTC. Booleans are 1 / 0.
-- Base columns of every SyncObject table: pk (row id), oid, created_at, updated_at,
--   updated_by ('S' server / 'C' client), last_sync.
-- No ';' may appear inside a string literal below (the script may be split on ';').

PRAGMA user_version = 4;

-- ====================================================================================
-- SEED PARAMETERS (the one place with values the lead may substitute per event / run)
--   day_shift  : days added to "today" (UTC) for every seeded date (EventRoutes: the event's start in seed.json)
--   server_url : base URL of the stand-in server, used for image / document / tile URLs
--   user_ident : ident of the signed-in test user (accounts.json ada-attendee: an attendee row and an appointment invitation)
-- ====================================================================================
CREATE TEMP TABLE seed_params AS SELECT
    0                         AS day_shift,
    'http://127.0.0.1:8089'   AS server_url,
    'ada-attendee'            AS user_ident;

-- d0 = today 00:00, h0 = the current hour (both shifted by day_shift), ts = now;
-- t0 = today 00:00 unshifted, for the rows' created / updated stamps, which are never ahead of a sync.
CREATE TEMP TABLE seed_clock AS SELECT
    datetime('now', 'start of day', day_shift || ' days')                  AS d0,
    datetime('now', 'start of day')                                        AS t0,
    strftime('%Y-%m-%d %H:00:00', 'now', day_shift || ' days')             AS h0,
    strftime('%Y-%m-%d %H:%M:%f', 'now')                                   AS ts,
    server_url                                                             AS url,
    user_ident                                                             AS ident
FROM seed_params;

-- ====================================================================================
-- Schema
-- ====================================================================================
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE schema_version (version INTEGER NOT NULL);
INSERT INTO schema_version (version) VALUES (1);

CREATE TABLE event_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    attribute_name VARCHAR(255), attribute_value TEXT, is_user_setting BOOLEAN DEFAULT 0);

CREATE TABLE md_entities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    model_class_base_name VARCHAR(255), db_table_name VARCHAR(255), singular_display_name VARCHAR(255), plural_display_name VARCHAR(255));

CREATE TABLE md_views (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    view_name VARCHAR(255), entity_table_name VARCHAR(255));

CREATE TABLE themes (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    theme_json TEXT);

CREATE TABLE launch_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), display_name VARCHAR(255), url TEXT, sequence_number INTEGER, icon_name VARCHAR(255),
    auth_required BOOLEAN DEFAULT 0, app_url TEXT, dynamic_url TEXT);

CREATE TABLE banners (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), url TEXT, image_url TEXT, sequence_number INTEGER);

CREATE TABLE pages (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), description TEXT);

CREATE TABLE tracks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), color VARCHAR(32));

CREATE TABLE tags (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), tag_type VARCHAR(255));

CREATE TABLE taggings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    tag_oid VARCHAR(255), entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255));
CREATE INDEX idx_taggings_entity ON taggings (entity_table_name, entity_record_oid);

CREATE TABLE maps (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), map_type VARCHAR(16), tile_package_url TEXT, image_updated_at VARCHAR(255));

CREATE TABLE map_settings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    map_oid VARCHAR(255), name VARCHAR(255), value TEXT);

CREATE TABLE locations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    map_oid VARCHAR(255), name VARCHAR(255), location_description TEXT, main_sponsor VARCHAR(255),
    latitude REAL, longitude REAL, coordinates VARCHAR(255),
    address VARCHAR(255), address_2 VARCHAR(255), city VARCHAR(255), state VARCHAR(255), country VARCHAR(255), zipcode VARCHAR(32),
    is_persisted BOOLEAN DEFAULT 0, website TEXT, website_2 TEXT,
    phone_mobile VARCHAR(64), phone_work VARCHAR(64), phone_other VARCHAR(64), phone_other_type VARCHAR(64),
    email VARCHAR(255), email_2 VARCHAR(255), twitter_url TEXT, linkedin_url TEXT, facebook_url TEXT);

CREATE TABLE sponsorship_levels (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), sequence_number INTEGER);

CREATE TABLE organizations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    organization_name VARCHAR(255), organization_description TEXT, location_oid VARCHAR(255), location_name VARCHAR(255),
    sponsorship_level_oid VARCHAR(255), is_sponsor BOOLEAN DEFAULT 0, featured BOOLEAN DEFAULT 0,
    lead_retrieval_survey_oid VARCHAR(255));

CREATE TABLE people (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    display_name VARCHAR(255), first_name VARCHAR(255), last_name VARCHAR(255), suffix VARCHAR(64), title VARCHAR(255),
    organization_name VARCHAR(255), organization_oid VARCHAR(255), bio TEXT, avatar_url TEXT, featured BOOLEAN DEFAULT 0);

CREATE TABLE activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), session_description TEXT, session_code VARCHAR(64),
    start_datetime VARCHAR(255), end_datetime VARCHAR(255),
    location_oid VARCHAR(255), location_name VARCHAR(255), track_oid VARCHAR(255), parent_activity_oid VARCHAR(255),
    external_ref VARCHAR(255), external_source VARCHAR(255), icon_name VARCHAR(255),
    capacity_type VARCHAR(32), session_state VARCHAR(32), poll_available BOOLEAN, featured BOOLEAN DEFAULT 0);
CREATE INDEX idx_activities_start ON activities (start_datetime);

CREATE TABLE related_activities (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    activity_oid VARCHAR(255), related_activity_oid VARCHAR(255));

CREATE TABLE presenters (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    activity_oid VARCHAR(255), person_oid VARCHAR(255), role VARCHAR(255), sequence_number INTEGER);

CREATE TABLE assets (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), caption TEXT, asset_url TEXT, asset_path TEXT, asset_type VARCHAR(32),
    thumbnail_url TEXT, thumbnail_path TEXT, entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), sequence_number INTEGER);
CREATE INDEX idx_assets_entity ON assets (entity_table_name, entity_record_oid);

CREATE TABLE embedded_videos (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), embedded_url TEXT);

CREATE TABLE virtual_rooms (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), webcast_url TEXT, live_url_title VARCHAR(255), access_code VARCHAR(255));

CREATE TABLE surveys (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), survey_caption TEXT, survey_type VARCHAR(16), entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255),
    tag_name VARCHAR(255), cvent_survey_id VARCHAR(255));

CREATE TABLE user_groups (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255));

CREATE TABLE group_restrictions (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), group_oid VARCHAR(255));

CREATE TABLE translations (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    locale VARCHAR(32), entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), column_name VARCHAR(255), value TEXT);

CREATE TABLE entity_policies (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), policy VARCHAR(255));

CREATE TABLE entity_policy_memberships (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_policy_oid VARCHAR(255), group_oid VARCHAR(255));

CREATE TABLE list_templates (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    list_name VARCHAR(255), list_level VARCHAR(32), query TEXT, list_params TEXT, table_name VARCHAR(255));

CREATE TABLE custom_list_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    list_name VARCHAR(255), sort_index INTEGER, name VARCHAR(255), description TEXT, url TEXT,
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), image_url TEXT);

CREATE TABLE full_text_search (
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), title TEXT, body TEXT);

CREATE TABLE beacon_triggers (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), notify_when VARCHAR(32), start_at VARCHAR(255), end_at VARCHAR(255), proximity VARCHAR(16),
    beacon_id_uuid VARCHAR(64), beacon_id_major INTEGER, beacon_id_minor INTEGER, url TEXT);

-- Attendees (the ALTERed columns of EventDatabaseOpenHelper.onUpgrade are already here).
CREATE TABLE attendees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    ident VARCHAR(255), first_name VARCHAR(255), last_name VARCHAR(255), suffix VARCHAR(64), job_title VARCHAR(255),
    organization_name VARCHAR(255), avatar_url TEXT, bio TEXT,
    address VARCHAR(255), address_2 VARCHAR(255), city VARCHAR(255), state VARCHAR(255), country VARCHAR(255), zipcode VARCHAR(32),
    phone_mobile VARCHAR(64), phone_work VARCHAR(64), phone_other VARCHAR(64), phone_other_type VARCHAR(64),
    website TEXT, website_2 TEXT, display_email VARCHAR(255), compass_url TEXT,
    facebook_url TEXT, twitter_url TEXT, linkedin_url TEXT,
    contact_id VARCHAR(255), messaging_id VARCHAR(255), is_public BOOLEAN DEFAULT 1, is_confirmed BOOLEAN DEFAULT 1,
    visible_on_attendee_list BOOLEAN DEFAULT 1, sort_index VARCHAR(255), custom_fields TEXT);
CREATE INDEX idx_attendees_ident ON attendees (ident);

CREATE TABLE contacts (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    ident VARCHAR(255), first_name VARCHAR(255), last_name VARCHAR(255), suffix VARCHAR(64), display_name VARCHAR(255), job_title VARCHAR(255),
    organization_name VARCHAR(255), avatar_url TEXT, bio TEXT,
    address VARCHAR(255), address_2 VARCHAR(255), city VARCHAR(255), state VARCHAR(255), country VARCHAR(255), zipcode VARCHAR(32),
    phone_mobile VARCHAR(64), phone_work VARCHAR(64), phone_other VARCHAR(64), phone_other_type VARCHAR(64),
    website TEXT, website_2 TEXT, display_email VARCHAR(255), compass_url TEXT,
    facebook_url TEXT, twitter_url TEXT, linkedin_url TEXT,
    contact_id VARCHAR(255), messaging_id VARCHAR(255), is_public BOOLEAN, is_confirmed BOOLEAN,
    visible_on_attendee_list BOOLEAN, sort_index VARCHAR(255), custom_fields TEXT, custom_fields_search_data TEXT,
    status VARCHAR(32), source VARCHAR(32), shared_or_received VARCHAR(32));

-- User data (wiped by LogOutCleanupManager, refilled by the user aggregate sync).
CREATE TABLE bookmarks (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255));

CREATE TABLE compass_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    share_type VARCHAR(32), entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), message TEXT, social_networks TEXT,
    attachment_path TEXT, attachment_type VARCHAR(32), attachment_status VARCHAR(32), status VARCHAR(32));

CREATE TABLE ratings (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), rating INTEGER);

CREATE TABLE reminders (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), start_datetime VARCHAR(255), fire_date VARCHAR(255));

CREATE TABLE schedule_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    name VARCHAR(255), location VARCHAR(255), note TEXT, start_datetime VARCHAR(255), end_datetime VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255), appointment_type VARCHAR(32), registration_status VARCHAR(32),
    status VARCHAR(16), latitude VARCHAR(64), longitude VARCHAR(64), is_user_updated BOOLEAN DEFAULT 0, is_mandatory BOOLEAN DEFAULT 0,
    available_actions TEXT);
CREATE INDEX idx_schedule_items_entity ON schedule_items (entity_record_oid);

CREATE TABLE schedule_item_invitees (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    schedule_item_oid VARCHAR(255), ident VARCHAR(255), state VARCHAR(16), is_organizer BOOLEAN DEFAULT 0);
CREATE INDEX idx_invitees_item ON schedule_item_invitees (schedule_item_oid);

CREATE TABLE deleted_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    entity_table_name VARCHAR(255), entity_record_oid VARCHAR(255));

CREATE TABLE notifications (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    event_oid VARCHAR(255), message TEXT, nx_url TEXT, published_at VARCHAR(255), notification_state VARCHAR(16));

CREATE TABLE feed_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    verb VARCHAR(32), published VARCHAR(255), actor TEXT, object TEXT, target TEXT, removed BOOLEAN DEFAULT 0);

-- Social wall rows are the hub's item JSON keys (id -> oid) plus the whole item in "json".
CREATE TABLE socialwall_items (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, published VARCHAR(255), json TEXT,
    network VARCHAR(64), link TEXT, url TEXT,
    author_name VARCHAR(255), user_name VARCHAR(255), author VARCHAR(255),
    text TEXT, message TEXT, body TEXT,
    author_image TEXT, avatar TEXT, profile_image_url TEXT, image TEXT, image_url TEXT, media_url TEXT);

CREATE TABLE attachments (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255), updated_at VARCHAR(255), updated_by VARCHAR(1), last_sync VARCHAR(255),
    kind VARCHAR(64), content TEXT);

CREATE TABLE http_retry (
    pk INTEGER PRIMARY KEY AUTOINCREMENT, oid VARCHAR(255) UNIQUE, created_at VARCHAR(255),
    httpMethod INTEGER, url TEXT, body TEXT, context TEXT, callbackClassName VARCHAR(255));

-- Messaging keys (util/SecureKey, MessageHistory): exactly what EventDatabaseOpenHelper.updateEncryptionTable builds.
CREATE TABLE 'message_history' ('key_name' VARCHAR(255) NOT NULL, 'key_value' BLOB NOT NULL, 'iv_value' BLOB DEFAULT NULL);
CREATE UNIQUE INDEX IF NOT EXISTS idx_message_history ON 'message_history' ('key_name');

-- ====================================================================================
-- Views
-- ====================================================================================

-- Rows a map shows at a location: sessions and organizations placed at one of its locations.
CREATE VIEW v_map_locations AS
    SELECT a.oid AS oid, 'activities' AS entity_table_name, a.oid AS entity_record_oid, a.name AS entity_name,
           l.oid AS location_oid, l.map_oid AS map_oid, a.start_datetime AS start_datetime, a.end_datetime AS end_datetime
      FROM activities a JOIN locations l ON l.oid = a.location_oid
    UNION ALL
    SELECT o.oid, 'organizations', o.oid, o.organization_name, l.oid, l.map_oid, NULL, NULL
      FROM organizations o JOIN locations l ON l.oid = o.location_oid;

-- The schedule ("activity-tracks"): one row per session (no subsessions) that the user may see,
-- repeated per speaker and per tag so that speaker_oid / tag_oid filters work (the provider
-- groups by oid). schedule_item_oid is set when the session is on the user's schedule.
CREATE VIEW a_v_schedule_activity_tracks AS
    SELECT a.pk AS rowid, a.pk AS _id,
           a.oid AS oid, a.oid AS activity_oid, a.name AS name, a.session_description AS description,
           a.session_code AS session_code, a.start_datetime AS start_datetime, a.end_datetime AS end_datetime,
           COALESCE(l.name, a.location_name) AS location_name, a.location_oid AS location_oid,
           a.track_oid AS track_oid, t.name AS track_name, t.color AS track_color,
           img.asset_url AS asset_url, a.icon_name AS icon_name, a.featured AS featured,
           a.capacity_type AS capacity_type, a.session_state AS session_state, a.parent_activity_oid AS parent_activity_oid,
           'activities' AS entity_table_name,
           CASE WHEN si.pk IS NULL THEN NULL ELSE COALESCE(si.oid, CAST(si.pk AS TEXT)) END AS schedule_item_oid,
           si.appointment_type AS appointment_type,
           CASE WHEN si.registration_status LIKE 'pending%' THEN 'pending' ELSE si.registration_status END AS registration_status,
           CASE WHEN si.available_actions LIKE '%"edit"%' THEN 1 ELSE 0 END AS is_editable,
           NULL AS my_invitation_state, NULL AS my_invitation_ident, 0 AS is_organizer,
           0 AS num_of_invitees_sent, 0 AS num_of_none_declined_sent,
           CASE WHEN b.pk IS NULL THEN NULL ELSE COALESCE(b.oid, CAST(b.pk AS TEXT)) END AS bookmark_oid,
           pr.person_oid AS speaker_oid, tg.tag_oid AS tag_oid
      FROM activities a
      LEFT JOIN locations l ON l.oid = a.location_oid
      LEFT JOIN tracks t ON t.oid = a.track_oid
      LEFT JOIN assets img ON img.pk = (SELECT x.pk FROM assets x WHERE x.entity_table_name = 'activities'
                                           AND x.entity_record_oid = a.oid AND x.asset_type = 'IMAGE_MAIN'
                                         ORDER BY x.sequence_number LIMIT 1)
      LEFT JOIN schedule_items si ON si.pk = (SELECT y.pk FROM schedule_items y WHERE y.entity_table_name = 'activities'
                                                 AND y.entity_record_oid = a.oid AND IFNULL(y.status, '') != 'deleted' LIMIT 1)
      LEFT JOIN bookmarks b ON b.pk = (SELECT z.pk FROM bookmarks z WHERE z.entity_table_name = 'activities'
                                          AND z.entity_record_oid = a.oid LIMIT 1)
      LEFT JOIN presenters pr ON pr.activity_oid = a.oid
      LEFT JOIN taggings tg ON tg.entity_table_name = 'activities' AND tg.entity_record_oid = a.oid
     WHERE a.parent_activity_oid IS NULL
       AND (a.oid NOT IN (SELECT gr.entity_record_oid FROM group_restrictions gr WHERE gr.entity_table_name = 'activities')
            OR a.oid IN (SELECT gr.entity_record_oid FROM group_restrictions gr JOIN user_groups g ON gr.group_oid = g.oid
                          WHERE gr.entity_table_name = 'activities'));

-- The schedule date spinner's source (EventContentProvider.handleScheduleDates).
CREATE VIEW a_v_schedule_activity_tracks_outline AS
    SELECT rowid, oid, activity_oid, name, start_datetime, end_datetime, my_invitation_state, my_invitation_ident
      FROM a_v_schedule_activity_tracks;

-- My schedule: the user's schedule items (not deleted) with their session, one row per invitee
-- of the item (my_invitation_ident / my_invitation_state); ScheduleCriteriaHelper keeps the
-- signed-in user's row, or the item's only row when it has no invitees and is a session.
CREATE VIEW a_v_my_schedule_activity_tracks AS
    SELECT si.pk AS rowid, si.pk AS _id,
           COALESCE(si.oid, CAST(si.pk AS TEXT)) AS oid, a.oid AS activity_oid,
           COALESCE(a.name, si.name) AS name, COALESCE(a.session_description, si.note) AS description,
           a.session_code AS session_code,
           COALESCE(a.start_datetime, si.start_datetime) AS start_datetime, COALESCE(a.end_datetime, si.end_datetime) AS end_datetime,
           COALESCE(l.name, a.location_name, si.location) AS location_name, a.location_oid AS location_oid,
           a.track_oid AS track_oid, t.name AS track_name, t.color AS track_color,
           (SELECT x.asset_url FROM assets x WHERE x.entity_table_name = 'activities' AND x.entity_record_oid = a.oid
               AND x.asset_type = 'IMAGE_MAIN' ORDER BY x.sequence_number LIMIT 1) AS asset_url,
           a.icon_name AS icon_name, a.featured AS featured,
           a.capacity_type AS capacity_type, a.session_state AS session_state, a.parent_activity_oid AS parent_activity_oid,
           COALESCE(si.entity_table_name, 'schedule_items') AS entity_table_name,
           COALESCE(si.oid, CAST(si.pk AS TEXT)) AS schedule_item_oid,
           si.appointment_type AS appointment_type,
           CASE WHEN si.registration_status LIKE 'pending%' THEN 'pending' ELSE si.registration_status END AS registration_status,
           CASE WHEN si.available_actions LIKE '%"edit"%' THEN 1 ELSE 0 END AS is_editable,
           inv.state AS my_invitation_state, inv.ident AS my_invitation_ident, IFNULL(inv.is_organizer, 0) AS is_organizer,
           (SELECT COUNT(*) FROM schedule_item_invitees c WHERE c.schedule_item_oid = si.oid AND c.is_organizer = 0) AS num_of_invitees_sent,
           (SELECT COUNT(*) FROM schedule_item_invitees c WHERE c.schedule_item_oid = si.oid AND c.is_organizer = 0
               AND IFNULL(c.state, '') != 'DECLINED') AS num_of_none_declined_sent,
           (SELECT COALESCE(z.oid, CAST(z.pk AS TEXT)) FROM bookmarks z WHERE z.entity_table_name = 'activities'
               AND z.entity_record_oid = a.oid LIMIT 1) AS bookmark_oid,
           (SELECT MIN(p.person_oid) FROM presenters p WHERE p.activity_oid = a.oid) AS speaker_oid,
           (SELECT MIN(g.tag_oid) FROM taggings g WHERE g.entity_table_name = 'activities' AND g.entity_record_oid = a.oid) AS tag_oid
      FROM schedule_items si
      LEFT JOIN activities a ON si.entity_table_name = 'activities' AND a.oid = si.entity_record_oid
      LEFT JOIN locations l ON l.oid = a.location_oid
      LEFT JOIN tracks t ON t.oid = a.track_oid
      LEFT JOIN schedule_item_invitees inv ON inv.schedule_item_oid = si.oid
     WHERE IFNULL(si.status, '') != 'deleted';

CREATE VIEW a_v_my_schedule_activity_tracks_outline AS
    SELECT rowid, oid, activity_oid, name, start_datetime, end_datetime, my_invitation_state, my_invitation_ident
      FROM a_v_my_schedule_activity_tracks;

-- ====================================================================================
-- Seed data
-- ====================================================================================

-- Event settings (names read through EventSetting / SettingsHelper).
INSERT INTO event_settings (attribute_name, attribute_value, is_user_setting, created_at, updated_at, updated_by)
SELECT s.n, s.v, 0, c.ts, c.ts, 'S' FROM seed_clock c, (
          SELECT 'attendeeOrder' AS n, 'lname' AS v
    UNION ALL SELECT 'last_attendee_sort_method', 'lname'
    UNION ALL SELECT 'attendeeDisplayOrder', 'fnln'
    UNION ALL SELECT 'attendee_list_display_mode', 'list'
    UNION ALL SELECT 'document_sharing', '1'
    UNION ALL SELECT 'hashtags', '#EventGuide'
    UNION ALL SELECT 'promptedBluetooth', 'false') s;
INSERT INTO event_settings (attribute_name, attribute_value, is_user_setting, created_at, updated_at, updated_by)
SELECT n, c.ts, 0, c.ts, c.ts, 'S' FROM seed_clock c,
    (SELECT 'lastDownSyncUTC' AS n UNION ALL SELECT 'attendeesLastSuccessfulSyncDateUTC' UNION ALL SELECT 'eventSettingLastBigSyncDateUTC');

-- Entity metadata (EntityMetadata: table <-> model class, display names).
INSERT INTO md_entities (oid, db_table_name, model_class_base_name, singular_display_name, plural_display_name) VALUES
    ('MD-ACT',  'activities',             'Activity',            'Session',        'Sessions'),
    ('MD-PPL',  'people',                 'Person',              'Speaker',        'Speakers'),
    ('MD-ORG',  'organizations',          'Organization',        'Exhibitor',      'Exhibitors'),
    ('MD-LOC',  'locations',              'Location',            'Location',       'Locations'),
    ('MD-MAP',  'maps',                   'Map',                 'Map',            'Maps'),
    ('MD-PAGE', 'pages',                  'Page',                'Page',           'Pages'),
    ('MD-ATT',  'attendees',              'Attendee',            'Attendee',       'Attendees'),
    ('MD-CON',  'contacts',               'Contact',             'Contact',        'Contacts'),
    ('MD-TRK',  'tracks',                 'Track',               'Track',          'Tracks'),
    ('MD-TAG',  'tags',                   'Tag',                 'Tag',            'Tags'),
    ('MD-SUR',  'surveys',                'Survey',              'Survey',         'Surveys'),
    ('MD-AST',  'assets',                 'Asset',               'Document',       'Documents'),
    ('MD-LNC',  'launch_items',           'LaunchItem',          'Launch Item',    'Launch Items'),
    ('MD-BMK',  'bookmarks',              'Bookmark',            'Bookmark',       'Bookmarks'),
    ('MD-CIT',  'compass_items',          'CompassItem',         'Note',           'Notes'),
    ('MD-RAT',  'ratings',                'Rating',              'Rating',         'Ratings'),
    ('MD-SCH',  'schedule_items',         'ScheduleItem',        'Schedule Item',  'Schedule Items'),
    ('MD-INV',  'schedule_item_invitees', 'ScheduleItemInvitee', 'Invitee',        'Invitees'),
    ('MD-DEL',  'deleted_items',          'DeletedItem',         'Deleted Item',   'Deleted Items'),
    ('MD-NOT',  'notifications',          'Notification',        'Notification',   'Notifications');
INSERT INTO md_views (oid, view_name, entity_table_name) VALUES
    ('MV-1', 'a_v_schedule_activity_tracks',    'activities'),
    ('MV-2', 'a_v_my_schedule_activity_tracks', 'schedule_items'),
    ('MV-3', 'v_map_locations',                 'locations');

INSERT INTO tracks (oid, name, color) VALUES
    ('TRK-KEYNOTE', 'Keynotes',   '#7B1FA2'),
    ('TRK-TECH',    'Technology', '#00897B'),
    ('TRK-BIZ',     'Business',   '#F57C00'),
    ('TRK-NET',     'Networking', '#1E88E5');

INSERT INTO tags (oid, name, tag_type) VALUES
    ('TAG-ADV',    'Advanced', 'level'),
    ('TAG-BEGIN',  'Beginner', 'level'),
    ('TAG-SOCIAL', 'Social',   'format');

-- Maps: one floor plan (IMAGE, tiles), one city map (GEO) and a parking map (GEO) with no locations.
INSERT INTO maps (oid, name, map_type, tile_package_url, image_updated_at)
SELECT 'MAP-FLOOR', 'Venue Floor Plan', 'IMAGE', c.url || '/maps/MAP-FLOOR.zip', strftime('%Y-%m-%d %H:%M:%f', c.t0, '-7 days') FROM seed_clock c
UNION ALL
SELECT 'MAP-CITY', 'City Map', 'GEO', NULL, strftime('%Y-%m-%d %H:%M:%f', c.t0, '-7 days') FROM seed_clock c
UNION ALL
SELECT 'MAP-PARKING', 'Parking', 'GEO', NULL, strftime('%Y-%m-%d %H:%M:%f', c.t0, '-7 days') FROM seed_clock c;
INSERT INTO map_settings (oid, map_oid, name, value) VALUES
    ('MS-1', 'MAP-FLOOR', 'map.width', '2048'),
    ('MS-2', 'MAP-FLOOR', 'map.height', '1536'),
    ('MS-3', 'MAP-FLOOR', 'map.tileSideLength', '256'),
    ('MS-4', 'MAP-FLOOR', 'map.areaMarkerOverlapRatio', '0.5'),
    ('MS-5', 'MAP-CITY',  'map.coverage.center.latitude', '52.5200'),
    ('MS-6', 'MAP-CITY',  'map.coverage.center.longitude', '13.4050'),
    ('MS-7', 'MAP-CITY',  'map.minZoom', '13'),
    ('MS-8', 'MAP-CITY',  'map.areaMarkerOverlapRatio', '0.5'),
    ('MS-9', 'MAP-PARKING', 'map.coverage.center.latitude', '52.5230'),
    ('MS-10', 'MAP-PARKING', 'map.coverage.center.longitude', '13.4110'),
    ('MS-11', 'MAP-PARKING', 'map.minZoom', '16');

-- Locations: four rooms on the floor plan (coordinates "x,y" in map pixels), two places on the city map.
INSERT INTO locations (oid, map_oid, name, location_description, coordinates, latitude, longitude, address, city, country, is_persisted, website, phone_work, email) VALUES
    ('LOC-MAIN',  'MAP-FLOOR', 'Main Hall', 'The plenary hall on the ground floor.', '640,420', NULL, NULL, NULL, NULL, NULL, 1, NULL, NULL, NULL),
    ('LOC-ROOMA', 'MAP-FLOOR', 'Room A', 'Breakout room, first floor.', '1320,300', NULL, NULL, NULL, NULL, NULL, 1, NULL, NULL, NULL),
    ('LOC-ROOMB', 'MAP-FLOOR', 'Room B', 'Breakout and workshop room, first floor.', '1320,760', NULL, NULL, NULL, NULL, NULL, 1, NULL, NULL, NULL),
    ('LOC-EXPO',  'MAP-FLOOR', 'Expo Hall', 'Exhibitor booths.', '420,1120', NULL, NULL, NULL, NULL, NULL, 1, NULL, NULL, NULL),
    ('LOC-VENUE', 'MAP-CITY',  'Conference Center', 'The event venue.', NULL, 52.5219, 13.4132, '1 Conference Square', 'Berlin', 'Germany', 1, 'https://example.com/venue', '+49 30 1234567', 'info@example.com'),
    ('LOC-HOTEL', 'MAP-CITY',  'Partner Hotel', 'Discounted rooms for attendees.', NULL, 52.5163, 13.3777, '5 Garden Street', 'Berlin', 'Germany', 1, 'https://example.com/hotel', '+49 30 7654321', NULL);

INSERT INTO sponsorship_levels (oid, name, sequence_number) VALUES
    ('LVL-GOLD', 'Gold', 1),
    ('LVL-SILVER', 'Silver', 2);

INSERT INTO organizations (oid, organization_name, organization_description, location_oid, location_name, sponsorship_level_oid, is_sponsor, featured) VALUES
    ('ORG-BLUEFIELD', 'Bluefield Cloud', 'Managed cloud platform for growing teams. Visit us at booth 1.', 'LOC-EXPO', 'Expo Hall, Booth 1', 'LVL-GOLD', 1, 1),
    ('ORG-HARBOR', 'Harbor Systems', 'Observability and reliability tooling.', 'LOC-EXPO', 'Expo Hall, Booth 2', 'LVL-SILVER', 1, 1),
    ('ORG-RIDGELINE', 'Ridgeline Security', 'Security reviews and training.', 'LOC-EXPO', 'Expo Hall, Booth 3', NULL, 0, 0);

INSERT INTO people (oid, display_name, first_name, last_name, title, organization_name, organization_oid, bio, featured) VALUES
    ('PER-HELENA',  'Helena Lindqvist', 'Helena', 'Lindqvist', 'Chief Technology Officer', NULL, 'ORG-BLUEFIELD', 'Helena leads the platform teams at Bluefield Cloud.', 1),
    ('PER-RAJ',  'Raj Patel',     'Raj',  'Patel',     'Principal Engineer', 'Harbor Systems', 'ORG-HARBOR', 'Raj builds monitoring systems that scale.', 1),
    ('PER-MEI',  'Mei Chen',      'Mei',  'Chen',      'Site Reliability Lead', 'Harbor Systems', 'ORG-HARBOR', 'Mei runs incident response training.', 0),
    ('PER-LUIS', 'Luis Romero',   'Luis', 'Romero',    'Security Architect', NULL, 'ORG-RIDGELINE', 'Luis reviews cloud architectures for a living.', 1);

-- Sessions. Fixed ones are placed on days relative to today ("day" rows: minutes after that
-- day's 00:00); the three around "now" are relative to the current hour ("hour" rows), so the
-- guide has a recent session, one happening now and one up next whenever the server starts.
CREATE TEMP TABLE seed_sessions (oid, name, descr, code, base, day, start_min, end_min, loc, track, parent, featured, capacity, state, icon, poll);
INSERT INTO seed_sessions VALUES
    ('ACT-PARTNER',   'Partner Briefing', 'What is new for partners this year.', 'S101', 'day', -1, 840, 900, 'LOC-ROOMA', 'TRK-BIZ', NULL, 0, NULL, NULL, NULL, 0),
    ('ACT-RECEPTION', 'Welcome Reception', 'Drinks and snacks to open the event.', 'S102', 'day', -1, 1020, 1140, 'LOC-MAIN', 'TRK-NET', NULL, 0, NULL, NULL, NULL, 0),
    ('ACT-KEYNOTE',   'Opening Keynote', 'The year ahead for cloud teams.', 'S201', 'hour', 0, -180, -60, 'LOC-MAIN', 'TRK-KEYNOTE', NULL, 1, NULL, NULL, NULL, 0),
    ('ACT-ROADMAP',   'Cloud Platform Roadmap', 'Live roadmap session with audience polls.', 'S202', 'hour', 0, -60, 120, 'LOC-ROOMA', 'TRK-TECH', NULL, 0, NULL, NULL, NULL, 1),
    ('ACT-RESILIENT', 'Building Resilient Services', 'Patterns for services that keep running.', 'S203', 'hour', 0, 180, 240, 'LOC-ROOMB', 'TRK-TECH', NULL, 1, NULL, NULL, NULL, 0),
    ('ACT-WORKSHOP',  'Hands-on Workshop: Data Pipelines', 'Bring a laptop. Seats are limited.', 'W301', 'hour', 0, 300, 420, 'LOC-ROOMB', 'TRK-TECH', NULL, 0, 'limited', 'open', NULL, 0),
    ('ACT-WORKSHOP-1','Part 1: Ingestion', 'Getting data in.', 'W301-1', 'hour', 0, 300, 360, 'LOC-ROOMB', 'TRK-TECH', 'ACT-WORKSHOP', 0, NULL, NULL, NULL, 0),
    ('ACT-LAB',       'Hands-on Lab: Chaos Engineering', 'Break things on purpose. Seats are limited.', 'W302', 'day', 1, 840, 930, 'LOC-ROOMA', 'TRK-TECH', NULL, 0, 'limited', 'open', NULL, 0),
    ('ACT-SECURITY',  'Security Deep Dive', 'Threat modelling for cloud services.', 'S401', 'day', 1, 600, 660, 'LOC-ROOMB', 'TRK-TECH', NULL, 1, NULL, NULL, NULL, 0),
    ('ACT-LUNCH',     'Networking Lunch', 'Meet the speakers over lunch.', 'S402', 'day', 1, 720, 810, 'LOC-MAIN', 'TRK-NET', NULL, 0, NULL, NULL, NULL, 0),
    ('ACT-CLOSING',   'Closing Keynote', 'Highlights and what comes next.', 'S403', 'day', 1, 960, 1020, 'LOC-MAIN', 'TRK-KEYNOTE', NULL, 1, NULL, NULL, NULL, 0),
    ('ACT-BREAKFAST', 'Farewell Breakfast', 'Coffee before you leave.', 'S501', 'day', 2, 480, 540, 'LOC-MAIN', 'TRK-NET', NULL, 0, NULL, NULL, NULL, 0);

INSERT INTO activities (oid, name, session_description, session_code, start_datetime, end_datetime, location_oid, location_name,
                        track_oid, parent_activity_oid, icon_name, capacity_type, session_state, poll_available, featured,
                        created_at, updated_at, updated_by)
SELECT s.oid, s.name, s.descr, s.code,
       strftime('%Y-%m-%d %H:%M:%f', CASE s.base WHEN 'day' THEN datetime(c.d0, s.day || ' days') ELSE c.h0 END, s.start_min || ' minutes'),
       strftime('%Y-%m-%d %H:%M:%f', CASE s.base WHEN 'day' THEN datetime(c.d0, s.day || ' days') ELSE c.h0 END, s.end_min || ' minutes'),
       s.loc, l.name, s.track, s.parent, s.icon, s.capacity, s.state, s.poll, s.featured,
       strftime('%Y-%m-%d %H:%M:%f', c.t0, '-7 days'), strftime('%Y-%m-%d %H:%M:%f', c.t0, '-7 days'), 'S'
  FROM seed_sessions s CROSS JOIN seed_clock c LEFT JOIN locations l ON l.oid = s.loc;

INSERT INTO related_activities (oid, activity_oid, related_activity_oid) VALUES
    ('REL-1', 'ACT-CLOSING', 'ACT-KEYNOTE'),
    ('REL-2', 'ACT-KEYNOTE', 'ACT-CLOSING');

INSERT INTO presenters (oid, activity_oid, person_oid, role, sequence_number) VALUES
    ('PRS-1', 'ACT-KEYNOTE',   'PER-HELENA',  'Speaker', 1),
    ('PRS-2', 'ACT-ROADMAP',   'PER-HELENA',  'Speaker', 1),
    ('PRS-3', 'ACT-ROADMAP',   'PER-RAJ',  'Speaker', 2),
    ('PRS-4', 'ACT-RESILIENT', 'PER-MEI',  'Speaker', 1),
    ('PRS-5', 'ACT-WORKSHOP',  'PER-RAJ',  'Instructor', 1),
    ('PRS-6', 'ACT-SECURITY',  'PER-LUIS', 'Speaker', 1),
    ('PRS-7', 'ACT-CLOSING',   'PER-HELENA',  'Speaker', 1),
    ('PRS-8', 'ACT-CLOSING',   'PER-LUIS', 'Panelist', 2);

INSERT INTO taggings (oid, tag_oid, entity_table_name, entity_record_oid) VALUES
    ('TGG-1', 'TAG-ADV',    'activities', 'ACT-RESILIENT'),
    ('TGG-2', 'TAG-ADV',    'activities', 'ACT-SECURITY'),
    ('TGG-3', 'TAG-BEGIN',  'activities', 'ACT-WORKSHOP'),
    ('TGG-4', 'TAG-BEGIN',  'activities', 'ACT-ROADMAP'),
    ('TGG-5', 'TAG-SOCIAL', 'activities', 'ACT-RECEPTION'),
    ('TGG-6', 'TAG-SOCIAL', 'activities', 'ACT-LUNCH');

-- Images and documents (asset_url is fetched from the stand-in server, see server_url).
INSERT INTO assets (oid, name, caption, asset_url, asset_path, asset_type, thumbnail_url, entity_table_name, entity_record_oid, sequence_number)
SELECT a.oid, a.name, a.caption, c.url || a.path, NULL, a.type, CASE WHEN a.type LIKE 'IMAGE%' THEN c.url || a.path END, a.tbl, a.rec, a.seq
  FROM seed_clock c, (
              SELECT 'AST-ORG-1' AS oid, 'Bluefield Cloud logo' AS name, NULL AS caption, '/files/images/bluefield.png' AS path, 'IMAGE_MAIN' AS type, 'organizations' AS tbl, 'ORG-BLUEFIELD' AS rec, 1 AS seq
    UNION ALL SELECT 'AST-ORG-2', 'Harbor Systems logo', NULL, '/files/images/harbor.png', 'IMAGE_MAIN', 'organizations', 'ORG-HARBOR', 1
    UNION ALL SELECT 'AST-PER-1', 'Helena Lindqvist', NULL, '/files/images/helena.png', 'IMAGE_MAIN', 'people', 'PER-HELENA', 1
    UNION ALL SELECT 'AST-PER-2', 'Raj Patel', NULL, '/files/images/raj.png', 'IMAGE_MAIN', 'people', 'PER-RAJ', 1
    UNION ALL SELECT 'AST-ACT-1', 'Main Hall stage', 'The keynote stage.', '/files/images/keynote.png', 'IMAGE_MAIN', 'activities', 'ACT-KEYNOTE', 1
    UNION ALL SELECT 'AST-ACT-2', 'Keynote crowd', 'A full house.', '/files/images/keynote-2.png', 'IMAGE_DETAIL', 'activities', 'ACT-KEYNOTE', 2
    UNION ALL SELECT 'AST-DOC-1', 'Keynote slides (PDF)', 'Slides of the opening keynote.', '/files/docs/keynote-slides.pdf', 'DOCUMENT', 'activities', 'ACT-KEYNOTE', 3
    UNION ALL SELECT 'AST-PAGE-1', 'Venue', NULL, '/files/images/venue.png', 'IMAGE_MAIN', 'pages', 'PAGE-VENUE', 1) a;
-- Documents are downloaded to <event assets>/<asset_path> (PdfOpenManager), so they carry a path.
UPDATE assets SET asset_path = 'docs/keynote-slides.pdf' WHERE oid = 'AST-DOC-1';

INSERT INTO embedded_videos (oid, entity_table_name, entity_record_oid, embedded_url) VALUES
    ('VID-1', 'activities', 'ACT-ROADMAP', 'https://video.example.com/embed/roadmap'),
    ('VID-2', 'organizations', 'ORG-BLUEFIELD', 'https://video.example.com/embed/bluefield');
INSERT INTO virtual_rooms (oid, entity_table_name, entity_record_oid, webcast_url, live_url_title, access_code) VALUES
    ('VR-1', 'activities', 'ACT-ROADMAP', 'https://live.example.com/roadmap', 'Watch the roadmap live', 'ROAD42');

-- Surveys: a feedback survey on the session that just ended (recent-session card), a live poll
-- on the one happening now, and one attached through a tag.
INSERT INTO surveys (oid, name, survey_caption, survey_type, entity_table_name, entity_record_oid, tag_name, cvent_survey_id) VALUES
    ('SUR-KEYNOTE', 'Keynote Feedback', 'Tell us what you thought of the keynote.', 'STANDARD', 'activities', 'ACT-KEYNOTE', NULL, 'EXT-SUR-1'),
    ('SUR-POLL', 'Which platform feature matters most to you?', 'Live poll', 'POLLING', 'activities', 'ACT-ROADMAP', NULL, 'EXT-POLL-1'),
    ('SUR-ADVANCED', 'Advanced Track Survey', 'Rate the advanced sessions.', 'STANDARD', NULL, NULL, 'Advanced', 'EXT-SUR-2');

-- Group restrictions: the VIP page (and its launch item) is only for members of GRP-VIP;
-- user_groups (the signed-in user's groups) starts empty, so both stay hidden.
INSERT INTO group_restrictions (oid, entity_table_name, entity_record_oid, group_oid) VALUES
    ('GR-1', 'pages', 'PAGE-VIP', 'GRP-VIP'),
    ('GR-2', 'launch_items', 'LNC-VIP', 'GRP-VIP');

INSERT INTO pages (oid, name, description) VALUES
    ('PAGE-VENUE', 'Venue and Wi-Fi', '<p>Wi-Fi network: <b>EventGuest</b>, password <b>welcome2024</b>.</p><p>See the <a href="nx://detail?tableName=maps&oid=MAP-FLOOR">floor plan</a> or <a href="https://example.com/venue">the venue site</a>.</p>'),
    ('PAGE-VIP', 'VIP Lounge', '<p>The VIP lounge is on the second floor.</p>');

-- The guide's navigation (home buttons, More list, drawer), in sequence_number order.
INSERT INTO launch_items (oid, name, display_name, url, sequence_number, icon_name, auth_required) VALUES
    ('LNC-SCHEDULE',  'schedule',      'Schedule',      'nx://activities', 10, 'ic_nav_appointments', 0),
    ('LNC-MYSCHED',   'my_schedule',   'My Schedule',   'nx://mySchedule', 20, 'ic_my_schedule', 0),
    ('LNC-SPEAKERS',  'speakers',      'Speakers',      'nx://customList?listName=Speakers&title=Speakers', 30, 'ic_my_contacts', 0),
    ('LNC-ATTENDEES', 'attendees',     'Attendees',     'nx://attendees', 40, 'ic_attendees_icon', 0),
    ('LNC-EXHIBIT',   'exhibitors',    'Exhibitors',    'nx://customList?listName=Exhibitors&title=Exhibitors', 50, 'ic_default', 0),
    ('LNC-FLOOR',     'floor_plan',    'Floor Plan',    'nx://detail?tableName=maps&oid=MAP-FLOOR', 60, 'ic_location', 0),
    ('LNC-CITY',      'city_map',      'City Map',      'nx://detail?tableName=maps&oid=MAP-CITY', 70, 'ic_location', 0),
    ('LNC-NOTES',     'notes',         'My Notes',      'nx://notes', 80, 'ic_nav_notes', 0),
    ('LNC-INBOX',     'messages',      'Messages',      'nx://inbox', 90, 'ic_nav_messages', 1),
    ('LNC-FEED',      'activity_feed', 'Activity Feed', 'nx://eventCompass', 100, 'icon_notifications', 0),
    ('LNC-GAME',      'game',          'Game',          'nx://game', 110, 'ic_leaderboard_login_prompt', 0),
    ('LNC-SEARCH',    'search',        'Search',        'nx://fullTextSearch', 120, 'icon_search_first', 0),
    ('LNC-CONTACTS',  'contacts',      'My Contacts',   'nx://contacts', 130, 'ic_nav_contacts', 1),
    ('LNC-VENUE',     'venue',         'Venue Info',    'nx://detail?tableName=pages&oid=PAGE-VENUE', 140, 'ic_default', 0),
    ('LNC-TRAVEL',    'travel',        'My Travel',     'nx://travelData', 150, 'ic_nav_travel', 1),
    ('LNC-VIP',       'vip_lounge',    'VIP Lounge',    'nx://detail?tableName=pages&oid=PAGE-VIP', 160, 'ic_default', 0),
    ('LNC-TRACKS',    'tracks',        'Tracks',        'nx://list?listName=tracks&listLevel=1', 170, 'ic_default', 0),
    ('LNC-WHOSHERE',  'whos_here',     'Who''s Here',   'nx://listWithSearch?listName=whos_here&listLevel=1', 180, 'ic_attendees_icon', 0);

-- Multi-level lists (JavaScriptListQueryCursor: list_params JSON, the query with :name bind variables): tracks, then a
-- track's sessions by day (bookmarks allowed), and everyone on the attendee list by company (many pages).
INSERT INTO list_templates (oid, list_name, list_level, query, list_params, table_name) VALUES
    ('LT-TRACKS-1', 'tracks', '1', 'SELECT t.oid AS oid, t.name AS title, (SELECT count(*) FROM activities a WHERE a.track_oid = t.oid AND a.parent_activity_oid IS NULL) || '' sessions'' AS subtitle, ''nx://list?listName=tracks&listLevel=2&track_oid='' || t.oid AS url FROM tracks t ORDER BY t.name COLLATE NOCASE', '{"title":"Tracks","tableName":"tracks"}', 'tracks'),
    ('LT-TRACKS-2', 'tracks', '2', 'SELECT a.oid AS oid, a.name AS title, a.location_name AS subtitle, substr(a.start_datetime, 1, 10) AS section_title, b.oid AS favoriteOid, ''nx://detail?tableName=activities&oid='' || a.oid AS url FROM activities a LEFT JOIN bookmarks b ON b.entity_table_name = ''activities'' AND b.entity_record_oid = a.oid WHERE a.track_oid = :track_oid AND a.parent_activity_oid IS NULL ORDER BY a.start_datetime, a.name COLLATE NOCASE', '{"title":"Sessions","tableName":"activities","cellFavoriting":1}', 'activities'),
    ('LT-WHOS-1', 'whos_here', '1', 'SELECT a.oid AS oid, trim(coalesce(a.first_name, '''') || '' '' || coalesce(a.last_name, '''')) AS title, a.job_title AS subtitle, coalesce(nullif(a.organization_name, ''''), ''Other'') AS section_title, ''nx://detail?tableName=attendees&oid='' || a.oid AS url FROM attendees a WHERE a.visible_on_attendee_list IN (''1'', ''t'', ''true'') ORDER BY section_title COLLATE NOCASE, a.last_name COLLATE NOCASE, a.first_name COLLATE NOCASE', '{"title":"Who''s Here","tableName":"attendees"}', 'attendees');

-- Custom lists named by the Speakers / Exhibitors launch items (CustomListModel: list_name, sort_index).
INSERT INTO custom_list_items (oid, list_name, sort_index, name, description, url, entity_table_name, entity_record_oid)
SELECT 'CLI-' || p.oid, 'Speakers', p.pk, p.display_name, p.title, 'nx://detail?tableName=people&oid=' || p.oid, 'people', p.oid FROM people p;
INSERT INTO custom_list_items (oid, list_name, sort_index, name, description, url, entity_table_name, entity_record_oid)
SELECT 'CLI-' || o.oid, 'Exhibitors', o.pk, o.organization_name, o.location_name, 'nx://detail?tableName=organizations&oid=' || o.oid, 'organizations', o.oid FROM organizations o;

-- Attendees: the test user, four more, and one hidden from the attendee list.
INSERT INTO attendees (oid, ident, first_name, last_name, job_title, organization_name, city, state, country, display_email,
                       messaging_id, contact_id, is_public, visible_on_attendee_list, bio, custom_fields)
SELECT a.oid, a.ident, a.fn, a.ln, a.job, a.org, a.city, a.st, a.country, a.mail, a.msg, a.cid, a.pub, a.vis, a.bio, a.cf
  FROM seed_clock c, (
              SELECT 'USADA' AS oid, c2.ident AS ident, 'Ada' AS fn, 'Attendee' AS ln, 'Product Manager' AS job, 'Example Corp' AS org, 'Berlin' AS city, 'BE' AS st, 'Germany' AS country, 'ada.attendee@example.com' AS mail, 'USADA' AS msg, 'CON-ADA' AS cid, 1 AS pub, 1 AS vis, 'Here to learn about cloud platforms.' AS bio, NULL AS cf FROM seed_clock c2
    UNION ALL SELECT 'ATT-JORDAN', 'jordan-blake', 'Jordan', 'Blake', 'Account Executive', 'Bluefield Cloud', 'Boston', 'MA', 'USA', 'jordan.blake@example.com', 'USJORDAN', 'CON-JORDAN', 1, 1, 'Happy to talk partnerships.', '[{"title":"Interests","text":"Partnerships, cloud sales","type":"additional"}]'
    UNION ALL SELECT 'ATT-PRIYA', 'priya-nair', 'Priya', 'Nair', 'Data Engineer', 'Harbor Systems', 'Austin', 'TX', 'USA', 'priya.nair@example.com', 'USPRIYA', 'CON-PRIYA', 1, 1, NULL, NULL
    UNION ALL SELECT 'ATT-TOM', 'tom-becker', 'Tom', 'Becker', 'Developer', 'Ridgeline Security', 'Munich', 'BY', 'Germany', NULL, 'USTOM', 'CON-TOM', 1, 1, NULL, NULL
    UNION ALL SELECT 'ATT-SOFIA', 'sofia-russo', 'Sofia', 'Russo', 'CTO', 'Example Corp', 'Milan', 'MI', 'Italy', 'sofia.russo@example.com', 'USSOFIA', 'CON-SOFIA', 1, 1, NULL, NULL
    UNION ALL SELECT 'ATT-CASEY', 'casey-morgan', 'Casey', 'Morgan', 'Analyst', 'Harbor Systems', 'Denver', 'CO', 'USA', NULL, 'USCASEY', 'CON-CASEY', 0, 0, NULL, NULL) a;
-- A crowd of 520 more attendees ("Guest Visitor 001" ...), so the attendee list pages and a search for them passes the 500-result cap.
WITH RECURSIVE crowd(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM crowd WHERE n < 520)
INSERT INTO attendees (oid, ident, first_name, last_name, job_title, organization_name, contact_id, is_public, visible_on_attendee_list)
SELECT printf('ATT-GUEST-%03d', n), printf('guest-visitor-%03d', n), 'Guest', printf('Visitor %03d', n), 'Visitor', 'Day Pass', printf('CON-GUEST-%03d', n), 1, 1 FROM crowd;
UPDATE attendees SET sort_index = trim(lower(coalesce(last_name, '') || ' ' || coalesce(first_name, '') || ' ' || coalesce(suffix, ''))),
                     compass_url = 'nx://detail?tableName=attendees&oid=' || oid;
-- Contact details and social links of one attendee (the profile's contact rows: dial, map, mail; social buttons).
UPDATE attendees SET phone_mobile = '+1 617 555 0101', twitter_url = 'https://twitter.com/jordanblake',
                     linkedin_url = 'https://www.linkedin.com/in/jordanblake' WHERE oid = 'ATT-JORDAN';

-- The user's schedule: four sessions (for the guide's recent / now / up-next cards) and one
-- appointment that another attendee invited the test user to (Invitations badge).
INSERT INTO schedule_items (oid, name, location, start_datetime, end_datetime, entity_table_name, entity_record_oid,
                            appointment_type, status, available_actions, created_at, updated_at, updated_by)
SELECT 'SI-' || a.oid, a.name, a.location_name, a.start_datetime, a.end_datetime, 'activities', a.oid,
       NULL, 'added', '["delete"]', c.ts, c.ts, 'S'
  FROM activities a, seed_clock c WHERE a.oid IN ('ACT-KEYNOTE', 'ACT-ROADMAP', 'ACT-RESILIENT', 'ACT-SECURITY');
INSERT INTO schedule_items (oid, name, location, note, start_datetime, end_datetime, entity_table_name, entity_record_oid,
                            appointment_type, status, available_actions, created_at, updated_at, updated_by)
SELECT 'SI-APPT', 'Partnership catch-up', 'Expo Hall, Booth 1', 'Quick chat about the partner program.',
       strftime('%Y-%m-%d %H:%M:%f', c.d0, '+1 days', '+900 minutes'), strftime('%Y-%m-%d %H:%M:%f', c.d0, '+1 days', '+930 minutes'),
       NULL, NULL, 'native', 'added', '["accept","decline"]', c.ts, c.ts, 'S' FROM seed_clock c;
INSERT INTO schedule_item_invitees (oid, schedule_item_oid, ident, state, is_organizer, created_at, updated_at, updated_by)
SELECT 'INV-1', 'SI-APPT', 'jordan-blake', 'ACCEPTED', 1, c.ts, c.ts, 'S' FROM seed_clock c
UNION ALL
SELECT 'INV-2', 'SI-APPT', c.ident, 'PENDING', 0, c.ts, c.ts, 'S' FROM seed_clock c;
-- An appointment the test user declined: My Schedule leaves it out.
INSERT INTO schedule_items (oid, name, location, note, start_datetime, end_datetime, entity_table_name, entity_record_oid,
                            appointment_type, status, available_actions, created_at, updated_at, updated_by)
SELECT 'SI-DECLINED', 'Vendor demo', 'Room A', 'A look at the new console.',
       strftime('%Y-%m-%d %H:%M:%f', c.d0, '+1 days', '+660 minutes'), strftime('%Y-%m-%d %H:%M:%f', c.d0, '+1 days', '+690 minutes'),
       NULL, NULL, 'native', 'added', '["accept","decline"]', c.ts, c.ts, 'S' FROM seed_clock c;
INSERT INTO schedule_item_invitees (oid, schedule_item_oid, ident, state, is_organizer, created_at, updated_at, updated_by)
SELECT 'INV-3', 'SI-DECLINED', 'tom-becker', 'ACCEPTED', 1, c.ts, c.ts, 'S' FROM seed_clock c
UNION ALL
SELECT 'INV-4', 'SI-DECLINED', c.ident, 'DECLINED', 0, c.ts, c.ts, 'S' FROM seed_clock c;

-- The travel of the test user (TravelDataAsyncTaskLoader reads the newest attachment of kind "traveldata" + char(59) + " v1":
-- flights and hotels, times like 2026-12-13T09:00:00+00:00). The older attachment is a superseded booking.
INSERT INTO attachments (oid, kind, content, last_sync, created_at, updated_at, updated_by)
SELECT 'ATTACH-TRAVEL-OLD', 'traveldata' || char(59) || ' v1',
       json_object('flight_itineraries', json_array(json_object('passenger_name', 'Ada Attendee', 'airline_name', 'Old Air', 'number', 'OA 100',
           'confirmation', 'OLD123', 'departing_location', 'LHR', 'arriving_location', 'BER',
           'departing_datetime', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '-2 days', '+480 minutes') || '+00:00',
           'arriving_datetime', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '-2 days', '+600 minutes') || '+00:00')),
           'lodging_reservations', json_array()),
       strftime('%Y-%m-%dT%H:%M:%S', c.t0, '-5 days') || '+00:00',
       strftime('%Y-%m-%d %H:%M:%f', c.t0, '-5 days'), strftime('%Y-%m-%d %H:%M:%f', c.t0, '-5 days'), 'S' FROM seed_clock c
UNION ALL
SELECT 'ATTACH-TRAVEL', 'traveldata' || char(59) || ' v1',
       json_object('flight_itineraries', json_array(
           json_object('passenger_name', 'Ada Attendee', 'airline_name', 'Skyline Airways', 'number', 'SK 482', 'confirmation', 'QX7P2L',
               'departing_location', 'BER', 'arriving_location', 'LHR', 'class', 'Economy', 'seat', '14C',
               'departing_datetime', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '+2 days', '+1080 minutes') || '+00:00',
               'arriving_datetime', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '+2 days', '+1200 minutes') || '+00:00'),
           json_object('passenger_name', 'Ada Attendee', 'airline_name', 'Skyline Airways', 'number', 'SK 481', 'confirmation', 'QX7P2L',
               'departing_location', 'LHR', 'arriving_location', 'BER', 'class', 'Economy', 'seat', '12A', 'note', 'Vegetarian meal',
               'departing_datetime', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '-1 days', '+540 minutes') || '+00:00',
               'arriving_datetime', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '-1 days', '+660 minutes') || '+00:00')),
           'lodging_reservations', json_array(
           json_object('guest_name', 'Ada Attendee', 'confirmation', 'PH-5521', 'lodging_name', 'Partner Hotel', 'address', '5 Garden Street, Berlin',
               'phone_number', '+49 30 7654321', 'room_type', 'Double',
               'check_in', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '-1 days', '+900 minutes') || '+00:00',
               'check_out', strftime('%Y-%m-%dT%H:%M:%S', c.d0, '+2 days', '+660 minutes') || '+00:00'))),
       strftime('%Y-%m-%dT%H:%M:%S', c.t0, '-1 days') || '+00:00',
       strftime('%Y-%m-%d %H:%M:%f', c.t0, '-1 days'), strftime('%Y-%m-%d %H:%M:%f', c.t0, '-1 days'), 'S' FROM seed_clock c;

-- Activity feed notifications.
INSERT INTO notifications (oid, event_oid, message, nx_url, published_at, notification_state, created_at, updated_at, updated_by)
SELECT 'NOTIF-1', NULL, 'Welcome! Pick up your badge at the registration desk in the Main Hall.', NULL,
       strftime('%Y-%m-%d %H:%M:%f', c.d0, '-1 days', '+960 minutes'), 'READ', c.ts, c.ts, 'S' FROM seed_clock c
UNION ALL
SELECT 'NOTIF-2', NULL, 'The Cloud Platform Roadmap session is starting in Room A.', 'nx://detail?tableName=activities&oid=ACT-ROADMAP',
       strftime('%Y-%m-%d %H:%M:%f', c.h0, '-65 minutes'), 'UNREAD', c.ts, c.ts, 'S' FROM seed_clock c;

-- Beacon triggers (times in event-local hub format, window around the event days).
INSERT INTO beacon_triggers (oid, name, notify_when, start_at, end_at, proximity, beacon_id_uuid, beacon_id_major, beacon_id_minor, url)
SELECT 'BT-WELCOME', 'Registration desk', 'always',
       strftime('%Y-%m-%d %H:%M:%f', c.d0, '-1 days'), strftime('%Y-%m-%d %H:%M:%f', c.d0, '+3 days'), 'near',
       '5A4BCFCE-174E-4BAC-A814-092E77F6B7E5', 100, 1, 'nx://beaconNotification?message=Welcome%20to%20the%20event' FROM seed_clock c
UNION ALL
SELECT 'BT-ROOMA', 'Room A entrance', 'foreground',
       strftime('%Y-%m-%d %H:%M:%f', c.d0, '-1 days'), strftime('%Y-%m-%d %H:%M:%f', c.d0, '+3 days'), 'moderate',
       '5A4BCFCE-174E-4BAC-A814-092E77F6B7E5', 100, 2, 'nx://detail?tableName=activities&oid=ACT-ROADMAP' FROM seed_clock c;

-- Full text search index (FullTextSearchLoaderHandler: title LIKE ?, filter by entity_table_name).
INSERT INTO full_text_search (entity_table_name, entity_record_oid, title, body)
    SELECT 'activities', oid, name, session_description FROM activities
    UNION ALL SELECT 'people', oid, display_name, title FROM people
    UNION ALL SELECT 'organizations', oid, organization_name, organization_description FROM organizations
    UNION ALL SELECT 'locations', oid, name, location_description FROM locations
    UNION ALL SELECT 'pages', oid, name, NULL FROM pages WHERE oid != 'PAGE-VIP';

-- Server-side timestamps on every seeded row that has none yet (UTC, one week old), so the
-- user aggregate sync's "since" (max updated_at where updated_by = 'S') is well defined.
UPDATE md_entities        SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE md_views           SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE tracks             SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE tags               SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE taggings           SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE maps               SET created_at = image_updated_at, updated_at = image_updated_at, updated_by = 'S';
UPDATE map_settings       SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE locations          SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE sponsorship_levels SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE organizations      SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE people             SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE related_activities SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE presenters         SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE assets             SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE embedded_videos    SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE virtual_rooms      SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE surveys            SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE group_restrictions SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE pages              SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE launch_items       SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE list_templates     SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE custom_list_items  SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE attendees          SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';
UPDATE beacon_triggers    SET created_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_at = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-7 days') FROM seed_clock), updated_by = 'S';

-- The package's attendee snapshot is a day old, so the first attendee sync asks the server for what changed since.
UPDATE event_settings SET attribute_value = (SELECT strftime('%Y-%m-%d %H:%M:%f', t0, '-1 days') FROM seed_clock) WHERE attribute_name = 'attendeesLastSuccessfulSyncDateUTC';

DROP TABLE seed_sessions;
DROP TABLE seed_clock;
DROP TABLE seed_params;
