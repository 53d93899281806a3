/*
 * Shared constants: publication status codes 1 to 6 and item-kind codes 0 to 4 as plain ints, keys
 * for preferences and intents, and the table and column names for the entities database. Code in
 * other places compares against these values, so changing a number or a string changes what that
 * code matches.
 */
package com.example.breton.publicationxmlparser.util

// general
const val KEY_PUB_ID = "pub"

/**
 * Status codes are distinct ints starting at 1; they are compared by value, so each one must stay
 * unique.
 */
const val PUB_STATUS_READY_TO_VIEW = 1
const val PUB_STATUS_DOWNLOAD = 2
const val PUB_STATUS_BUY = 3
const val PUB_STATUS_SUBSCRIBERS_ONLY = 4
const val PUB_STATUS_UPDATED = 5
const val PUB_STATUS_PLEASE_WAIT = 6

/**
 * Item kinds are numbered from 0 with no gaps; each value must stay distinct from the others.
 */
const val SHOWCASE_ITEM = 0
const val PICKER_ITEM = 1
const val EMPTY_ITEM = 2
const val PUB_ITEM = 3
const val CONTAINER_ITEM = 4

// shared prefs
const val CURRENT_CONTAINER_KEY            = "CURRENT_CONTAINER_KEY"
const val CURRENT_YEAR_KEY                 = "CURRENT_YEAR_KEY"
const val CURRENT_MONTH_KEY                = "CURRENT_MONTH_KEY"


// DB
const val ENTITIES_TABLE_NAME = "entities"

/**
 * Column names for the entities table; these strings must match the schema exactly, or queries
 * name columns that do not exist.
 */
const val ENTITY_ATTR_ID = "id"
const val ENTITY_ATTR_EDITION_ID = "edition_id"
const val ENTITY_ATTR_CONTAINER_ID = "container_id"
const val ENTITY_ATTR_ISSUE_ID = "issue_id"
const val ENTITY_ATTR_PERIODICAL_ID = "periodical_id"
const val ENTITY_ATTR_CATEGORY_ID = "category_id"

const val ENTITY_ATTR_ENTITY_ID = "entity_id"
const val ENTITY_ATTR_CREATED_AT = "created_at"
const val ENTITY_ATTR_UPDATED_AT = "updated_at"
const val ENTITY_ATTR_ENTITY_TYPE = "entity_type"
const val ENTITY_ATTR_NAME = "name"
const val ENTITY_ATTR_DESCRIPTION = "description"
const val ENTITY_ATTR_GUID = "guid"
const val ENTITY_ATTR_MIRADO_PROJECT_ID = "mirado_project_id"
const val ENTITY_ATTR_PRODUCTS_ID = "products_id"
const val ENTITY_ATTR_ASPID = "aspid"
const val ENTITY_ATTR_PREMIUM = "premium"
const val ENTITY_ATTR_PREVIEW_LIMIT = "preview_limit"
const val ENTITY_ATTR_IS_SHOWCASE = "is_showcase"
const val ENTITY_ATTR_LIVE_DATE = "live_date"
const val ENTITY_ATTR_DISPLAY_TYPE = "display_type"
const val ENTITY_ATTR_DISPLAY_DATE = "display_date"
const val ENTITY_ATTR_CONTAINER_ORDER = "container_order"
const val ENTITY_ATTR_IMAGE = "image"
const val ENTITY_ATTR_THUMBNAIL = "thumbnail"
const val ENTITY_ATTR_PUB_TYPE = "pub_type"
const val ENTITY_ATTR_URL = "url"
const val ENTITY_ATTR_SORT_ORDER = "sort_order"
const val ENTITY_ATTR_KEYWORDS = "keywords"
const val ENTITY_ATTR_ISSUE_TAG = "issue_tag"
const val ENTITY_ATTR_USERNAME = "username"




/**
 * Name of a second table, separate from the entities table.
 */
const val CONTAINERS_ENTITIES_MAP_TABLE_NAME = "containers_entities_map"
