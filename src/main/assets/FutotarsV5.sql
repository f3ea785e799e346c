-- Schema of assets/FutotarsV5.db, the database DatabaseHelper copies on first start (version 2).
-- Columns as the DAOs (collection/dao) and TrainingProvider read and write them; times are epoch ms.
-- Remake the .db: bash src/main/assets/make-db.sh
PRAGMA user_version = 2;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- login: time of login, NULL when logged out; profile/settings: JSON of User/Settings
CREATE TABLE user (id INTEGER PRIMARY KEY, login INTEGER, status TEXT, profile TEXT, settings TEXT,
  updated INTEGER, sync INTEGER);

-- id < 0: client id (-start ms) not yet given a server id; total_time in ms
CREATE TABLE training_session (id INTEGER PRIMARY KEY, user_id INTEGER, sport_id INTEGER,
  is_manual_entry INTEGER, started_on INTEGER, completed_on INTEGER, start_lat REAL, start_long REAL,
  training_plan_day_id INTEGER, custom_training_id INTEGER, race_id INTEGER, movement_type_enum TEXT,
  distance REAL, total_time INTEGER, avg_speed REAL, max_speed REAL, elevation REAL, calories REAL,
  user_comment TEXT, updated INTEGER, sync INTEGER, deleted INTEGER);
CREATE INDEX training_session_user ON training_session (user_id, started_on);

CREATE TABLE lap (training_session_id INTEGER, start INTEGER, end INTEGER, total_time INTEGER,
  distance REAL, updated INTEGER, sync INTEGER, UNIQUE (training_session_id, start));

-- type: start, run, pause, resume, stop
CREATE TABLE location (training_session_id INTEGER, timestamp INTEGER, latitude REAL, longitude REAL,
  altitude REAL, type TEXT, updated INTEGER, sync INTEGER, UNIQUE (training_session_id, timestamp, type));

CREATE TABLE planned_movement (id INTEGER PRIMARY KEY, user_id INTEGER, training_plan_id INTEGER,
  training_plan_day_id INTEGER, race_id INTEGER, start_date_time INTEGER, movement_type_enum TEXT,
  updated INTEGER, sync INTEGER, deleted INTEGER);

CREATE TABLE training_plan (id INTEGER PRIMARY KEY, training_plan_type_id INTEGER,
  training_plan_level_enum TEXT, name TEXT, goal TEXT, sync INTEGER);
CREATE TABLE training_plan_type (id INTEGER PRIMARY KEY, sport_id INTEGER, position INTEGER, name TEXT,
  keyword TEXT, sync INTEGER);
CREATE TABLE training_plan_day (id INTEGER PRIMARY KEY, training_plan_id INTEGER, position INTEGER,
  is_rest_day INTEGER, instructions TEXT, sync INTEGER);
CREATE TABLE training_plan_day_unit (id INTEGER PRIMARY KEY, training_plan_day_id INTEGER,
  sport_unit_type_id INTEGER, position INTEGER, num_seconds INTEGER, num_meters INTEGER, sync INTEGER);

CREATE TABLE sport (id INTEGER PRIMARY KEY, name TEXT, sync INTEGER);
CREATE TABLE sport_unit_type (id INTEGER PRIMARY KEY, sport_id INTEGER, name TEXT, sync INTEGER);
CREATE TABLE race (id INTEGER PRIMARY KEY, sport_id INTEGER, start_date INTEGER, end_date INTEGER,
  is_supported INTEGER, name TEXT, subtitle TEXT, details TEXT, link TEXT, highlighted_description TEXT,
  sync INTEGER);
CREATE TABLE news (id INTEGER PRIMARY KEY, sport_id INTEGER, public_from INTEGER, public_to INTEGER,
  priority INTEGER, title TEXT, body TEXT, sync INTEGER);
CREATE TABLE client_property (id INTEGER PRIMARY KEY, prop_key TEXT, prop_value TEXT, sync INTEGER);
