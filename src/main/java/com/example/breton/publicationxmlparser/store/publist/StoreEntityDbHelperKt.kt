package com.example.breton.publicationxmlparser.store.publist

const val SQL_DELETE_ENTITIES = "DROP TABLE IF EXISTS entities"

const val SQL_DELETE_CONTAINERS_ENTITIES_MAP = "DROP TABLE IF EXISTS containers_entities_map"

/**
 * When several Pickers exist, the most recently updated one wins.
 */
const val SQL_GET_PICKER = ("SELECT * FROM entities WHERE entity_type = ? AND username = ? ORDER BY updated_at DESC LIMIT 1;")

const val ENTITY_TYPE_PICKER = "Picker"

/**
 * SQLite LIKE ignores ASCII case by default, so the upper-case arm matches the same rows as the
 * lower-case one.
 */
const val SQL_GET_DEFAULT_CONTAINER = "SELECT * FROM entities WHERE (entities.name LIKE '%default%' OR entities.name LIKE '%DEFAULT%') AND entity_type = ? AND username = ? ORDER BY updated_at DESC LIMIT 1;"

const val ENTITY_TYPE_CATEGORY = "Category"

const val ENTITY_TYPE_GENRE = "Genre"

/**
 * The ORDER BY inside the IN subquery has no effect on the result. Rows come back newest
 * display_date first.
 */
const val SQL_GET_ENTITIES_FOR_CONTAINER = "SELECT * FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") ORDER BY display_date DESC;"

const val SQL_GET_ENTITIES_FOR_CONTAINER_TOP_THREE = "SELECT * FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") ORDER BY display_date DESC" +
        " LIMIT 3;"

/**
 * The second parameter is a four-digit year string. The third is a LIKE pattern applied to the
 * two-digit month.
 */
const val SQL_GET_ENTITIES_FOR_CONTAINER_WITH_DATE = "SELECT * FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") AND strftime('%Y', display_date) = ? AND strftime('%m', display_date) LIKE ? ORDER BY display_date DESC;"

const val SQL_GET_ENTITIES_FOR_CONTAINER_LIMIT = "SELECT * FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") ORDER BY display_date DESC" +
        " LIMIT ?;"

const val SQL_GET_MOST_RECENT_FIVE_PUBS = "SELECT * FROM entities WHERE username = ? AND entity_type = 'Publication' ORDER BY display_date DESC LIMIT 5"

const val SQL_GET_ENTITY = "SELECT * FROM entities WHERE id = ? LIMIT 1"

const val ENTITY_TYPE_PUBLICATION = "Publication"

const val SQL_GET_SHOWCASE = "SELECT * FROM entities WHERE is_showcase = 1 AND username = ?"

/**
 * strftime yields NULL when display_date is not in a date format SQLite recognises, so those rows
 * contribute no year.
 */
const val SQL_GET_AVAILABLE_YEARS_FOR_CONTAINER = "SELECT DISTINCT strftime('%Y', display_date) y FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") AND y IS NOT NULL ORDER BY y DESC;"

/**
 * Year is selected only to filter on. Callers read the month from column 1. There is no ORDER BY,
 * so month order is not guaranteed.
 */
const val SQL_GET_AVAILABLE_MONTHS_FOR_YEAR = "SELECT DISTINCT strftime('%Y', display_date) y, strftime('%m', display_date) m FROM entities WHERE id in (" +
        "     SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        " ) AND y = ? "

const val SQL_CREATE_ENTITIES = "CREATE TABLE entities (" +
        "id INTEGER PRIMARY KEY, " +
        "username TEXT, " +
        "entity_type TEXT, " +
        "products_id INTEGER, " +
        "name TEXT, " +
        "issue_tag TEXT, " +
        "description TEXT, " +
        "keywords TEXT, " +
        "url TEXT, " +
        "guid TEXT, " +
        "thumbnail TEXT, " +
        "periodical_id TEXT, " +
        "edition_id TEXT, " +
        "issue_id TEXT, " +
        "aspid TEXT, " +
        "premium BOOLEAN, " +
        "pub_type TEXT, " +
        "live_date DATETIME, " +
        "display_date DATETIME, " +
        "category_id INTEGER, " +
        "display_type TEXT, " +
        "preview_limit INTEGER, " +
        "sort_order INTEGER, " +
        "image TEXT, " +
        "is_showcase BOOLEAN, " +
        "created_at DATETIME, " +
        "updated_at DATETIME, " +
        "mirado_project_id INTEGER" +
        ")"

const val SQL_CREATE_CONTAINERS_ENTITIES_MAP = "CREATE TABLE containers_entities_map (" +
        "id INTEGER PRIMARY KEY, " +
        "container_id INTEGER, " +
        "entity_id INTEGER, " +
        "created_at DATETIME, " +
        "updated_at DATETIME, " +
        "container_order INTEGER" +
        ")"

const val DATABASE_NAME = "entities.db"

/**
 * Raising this runs onUpgrade, which discards all cached entities and mappings.
 */
const val DATABASE_VERSION = 1
