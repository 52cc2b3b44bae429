-- Schema of the app database (tumbleweed.sqlite3), bundled in the APK and copied on first start
-- by DatabaseHelper.copyDatabase. Built from this file with:
--   sqlite3 tumbleweed.sqlite3 < tumbleweed.sql
-- Every model row has the base columns pk, oid, created_at, updated_at, updated_by, last_sync.
PRAGMA user_version = 1125;

-- Event catalogue (model Event, AppContentProvider events URI)
CREATE TABLE events (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid VARCHAR(255) UNIQUE,
  created_at VARCHAR(64),
  updated_at VARCHAR(64),
  updated_by VARCHAR(8),
  last_sync VARCHAR(64),
  name VARCHAR(255),
  short_name VARCHAR(255),
  event_description TEXT,
  time_zone VARCHAR(64),
  start_date VARCHAR(32),
  end_date VARCHAR(32),
  start_datetime VARCHAR(64),
  end_datetime VARCHAR(64),
  sync_url TEXT,
  database_url TEXT,
  database_size VARCHAR(64),
  asset_packages TEXT,
  event_directory_icon_url TEXT,
  event_url TEXT,
  api_url TEXT,
  event_thumb_url TEXT,
  features TEXT,
  invite_only BOOLEAN,
  locality VARCHAR(255),
  venue VARCHAR(255),
  published BOOLEAN,
  is_private BOOLEAN,
  is_hidden BOOLEAN,
  cc_branding BOOLEAN,
  checkin_disabled BOOLEAN,
  rating_disabled BOOLEAN,
  activity_scheduling_disabled BOOLEAN,
  is_downloaded BOOLEAN,
  event_secret VARCHAR(255),
  feeds TEXT,
  last_update VARCHAR(64),
  game_settings_url TEXT,
  inactive_limit_seconds INTEGER,
  default_home TEXT,
  content_mode VARCHAR(64),
  compliance TEXT,
  attendee_attachments_api TEXT,
  appointment_mode VARCHAR(64),
  session_capacity_integration_enabled BOOLEAN,
  login_required BOOLEAN,
  package_encryption_key VARCHAR(255)
);
CREATE INDEX idx_events_downloaded ON events(is_downloaded);

-- Login profiles (model UserProfile): one per event, the app user's has no event_oid
CREATE TABLE users (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid VARCHAR(255),
  created_at VARCHAR(64),
  updated_at VARCHAR(64),
  updated_by VARCHAR(8),
  last_sync VARCHAR(64),
  event_oid VARCHAR(255),
  access_token TEXT,
  user_json TEXT,
  last_user_json TEXT,
  associated_events TEXT,
  ident VARCHAR(255)
);
CREATE INDEX idx_users_event_oid ON users(event_oid);

-- App-wide key/value settings (model AppSetting, SettingsHelper)
CREATE TABLE app_settings (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid VARCHAR(255),
  created_at VARCHAR(64),
  updated_at VARCHAR(64),
  updated_by VARCHAR(8),
  last_sync VARCHAR(64),
  attribute_name VARCHAR(255) UNIQUE,
  attribute_value TEXT,
  is_user_setting INTEGER DEFAULT 0
);

-- Latest hub JSON of each opened event (OpenedEvent)
CREATE TABLE opened_events (
  oid VARCHAR(255) PRIMARY KEY,
  json TEXT
);

-- Beacon triggers (same columns as the event database's table of that name)
CREATE TABLE beacon_triggers (
  pk INTEGER PRIMARY KEY AUTOINCREMENT,
  oid VARCHAR(255),
  created_at VARCHAR(64),
  updated_at VARCHAR(64),
  updated_by VARCHAR(8),
  last_sync VARCHAR(64),
  name VARCHAR(255),
  url TEXT,
  beacon_id_uuid VARCHAR(64),
  beacon_id_major INTEGER,
  beacon_id_minor INTEGER,
  proximity VARCHAR(32),
  notify_when VARCHAR(32),
  start_at VARCHAR(64),
  end_at VARCHAR(64)
);

-- The app's feature flags (ApplicationSettings): on, the flags whose jobs nothing else turns on. Two-way flags
-- (secure_login_flow, data_center_switch) keep their other flow behind the development build's Feature flags override.
INSERT INTO app_settings (attribute_name, attribute_value) VALUES ('features', '{"core_analytics_integration":true,"live_qa":true,"session_capacity":true,"secure_login_flow":true,"data_center_switch":true,"custom_attendee_fields":true,"embedded_video":true,"attendee_list_flag":true,"compliance_one_to_one":true}');
