/*
 * Keeps a local SQLite cache of store entities and of which entities belong to which container,
 * rebuilt from a publist XML stream and then read by the storefront queries. syncWithPublist
 * clears the container map and upserts every entity and relationship the parser reports, all
 * inside one transaction that is rolled back if parsing fails. The container queries pick member
 * ids through containers_entities_map and wrap each row in MiradoEntity. One shared instance lives
 * in the companion object, and init must run before INSTANCE is read.
 */
package com.example.breton.publicationxmlparser.store.publist

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.example.breton.publicationxmlparser.store.StorefrontPrefs
import com.example.breton.publicationxmlparser.store.pubdetail.NoEntityFoundException

import org.xmlpull.v1.XmlPullParserException

import java.io.IOException
import java.io.InputStream
import java.text.DateFormatSymbols

const val SQL_DELETE_ENTITIES = "DROP TABLE IF EXISTS entities"

const val SQL_DELETE_CONTAINERS_ENTITIES_MAP = "DROP TABLE IF EXISTS containers_entities_map"

/**
 * Newest Picker entity for the user by updated_at; getDefaultContainer tries this before the
 * category fallback.
 */
const val SQL_GET_PICKER = ("SELECT * FROM entities WHERE entity_type = ? AND username = ? ORDER BY updated_at DESC LIMIT 1;")

const val ENTITY_TYPE_PICKER = "Picker"

/**
 * Matches a Category whose name contains "default" anywhere, for example "Default Category",
 * taking the newest by updated_at.
 */
const val SQL_GET_DEFAULT_CONTAINER = "SELECT * FROM entities WHERE (entities.name LIKE '%default%' OR entities.name LIKE '%DEFAULT%') AND entity_type = ? AND username = ? ORDER BY updated_at DESC LIMIT 1;"

const val ENTITY_TYPE_CATEGORY = "Category"

const val ENTITY_TYPE_GENRE = "Genre"

/**
 * The subquery only decides which ids belong to the container; the result order comes from the
 * outer display_date DESC.
 */
const val SQL_GET_ENTITIES_FOR_CONTAINER = "SELECT * FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") ORDER BY display_date DESC;"

const val SQL_GET_ENTITIES_FOR_CONTAINER_TOP_THREE = "SELECT * FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") ORDER BY display_date DESC" +
        " LIMIT 3;"

/**
 * strftime('%m') gives a two-digit month such as "03", and the third parameter arrives already
 * wrapped in %, so "%03%" keeps only March while "%%" keeps every month of the year. Rows with a
 * null display_date never match.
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
 * The alias y can be used in WHERE in SQLite; rows without a display_date are dropped, so each
 * year appears once, newest first.
 */
const val SQL_GET_AVAILABLE_YEARS_FOR_CONTAINER = "SELECT DISTINCT strftime('%Y', display_date) y FROM entities WHERE id in (" +
        "    SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        ") AND y IS NOT NULL ORDER BY y DESC;"

/**
 * DISTINCT on (y, m) gives one row per month present in that year; column 1 is the month. There is
 * no ORDER BY, so month order is whatever SQLite returns.
 */
const val SQL_GET_AVAILABLE_MONTHS_FOR_YEAR = "SELECT DISTINCT strftime('%Y', display_date) y, strftime('%m', display_date) m FROM entities WHERE id in (" +
        "     SELECT entity_id FROM containers_entities_map WHERE container_id = ? ORDER BY container_order" +
        " ) AND y = ? "

/**
 * id is INTEGER PRIMARY KEY, so it is the rowid; the sync upsert relies on it being unique per
 * entity.
 */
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

/**
 * container_id and entity_id both hold entities.id values, since the queries bind a container
 * entity's own id.
 */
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
 * Raising this makes onUpgrade drop and recreate both tables.
 */
const val DATABASE_VERSION = 1

/**
 * The constructor is private, so instances come only from init.
 */
class StoreEntityDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Write-ahead logging lets reads proceed while the sync transaction is writing.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        db?.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTITIES)
        db.execSQL(SQL_CREATE_CONTAINERS_ENTITIES_MAP)
    }

    /**
     * Any version change discards all cached rows; they come back only on the next sync.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTITIES)
        db.execSQL(SQL_DELETE_CONTAINERS_ENTITIES_MAP)
        onCreate(db)
    }


    /**
     * Only the map table is cleared; entities missing from the new publist stay in the entities
     * table but lose their map rows, so container queries stop returning them. Parser exceptions
     * propagate after the finally block has rolled back.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun syncWithPublist(inputStream: InputStream) {

        // The helper hands back the same connection on each writableDatabase access, so the parser
        // callbacks' writes join this transaction.
        writableDatabase.apply {
            beginTransaction()

            // Flush existing map table
            delete("containers_entities_map", null, null)
        }

        // Read publist data and update DB. A parse failure rolls the wipe and the inserts back.
        try {
            PublistParser.parse(
                inputStream,
                object : EntityParsedListener {
                    override fun entityParsed(miradoEntity: MiradoEntity) {
                        // username is stamped with whoever is current at parse time, which the
                        // per-user queries later filter on.
                        val contentValues = miradoEntity.toContentValues()
                        contentValues.put("username", StorefrontPrefs.getCurrentUser())
                        writableDatabase.apply {
                            // Insert-then-update acts as an upsert: for a new id 42 the insert
                            // creates the row, and for an existing id 42 the insert is ignored and
                            // the update overwrites its columns in place.
                            insertWithOnConflict("entities", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE)
                            update("entities", contentValues, "id = ?", arrayOf(contentValues.getAsString("id")))
                        }
                    }

                    override fun relationshipParsed(miradoEntityRelationship: MiradoEntityRelationship) {
                        writableDatabase.insert(
                            "containers_entities_map",
                            null,
                            miradoEntityRelationship.toContentValues()
                        )
                    }
                }
            )

            // Must run before endTransaction; if parsing throws, it is skipped and endTransaction
            // rolls back both the wipe and the inserts.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Returns null when neither the picker query nor the default category query finds a row.
     */
    fun getDefaultContainer(username:String): MiradoEntity? {
        var retval: MiradoEntity? = null

        var cursor = readableDatabase.rawQuery(
            SQL_GET_PICKER,
            arrayOf(
                ENTITY_TYPE_PICKER,
                username
            )
        )

        // No picker: fall back to a category named "default"
        if (cursor.count == 0) {
            cursor = readableDatabase.rawQuery(
                SQL_GET_DEFAULT_CONTAINER,
                arrayOf(
                    ENTITY_TYPE_CATEGORY,
                    username
                )
            )
        }

        if (cursor.count > 0) {
            cursor.moveToFirst()

            // The cursor is on its first row here, which MiradoEntity reads its fields from.
            retval = MiradoEntity(cursor)
        }

        cursor.close()

        return retval
    }

    /**
     * A previewLimit above zero caps the list; zero or below returns every member, newest
     * display_date first.
     */
    fun getEntitiesForContainer(container:MiradoEntity): ArrayList<MiradoEntity> {
        if (container.previewLimit > 0) {
            return getEntitiesForContainerWithPreviewLimit(container)
        } else {
            val retval = ArrayList<MiradoEntity>()

            val cursor = readableDatabase.rawQuery(
                SQL_GET_ENTITIES_FOR_CONTAINER,
                arrayOf(
                    container.id.toString()
                )
            )

            while (cursor.moveToNext()) {
                retval.add(MiradoEntity(cursor))
            }

            cursor.close()

            return retval
        }
    }

    /**
     * A null month becomes "" and thus "%%", returning the whole year; year must be four digits to
     * equal strftime('%Y').
     */
    fun getEntitiesForContainerWithDate(container: MiradoEntity, year:String, month:String?): ArrayList<MiradoEntity> {
        val m = month ?: ""

        val cursor = readableDatabase.rawQuery(
            SQL_GET_ENTITIES_FOR_CONTAINER_WITH_DATE,
            arrayOf(
                container.id.toString(),
                year,
                "%$m%"
            )
        )

        val retval = ArrayList<MiradoEntity>()

        while (cursor.moveToNext()) {
            retval.add(MiradoEntity(cursor))
        }

        cursor.close()

        return retval
    }

    /**
     * With previewLimit 4, the four members with the latest display_date come back.
     */
    fun getEntitiesForContainerWithPreviewLimit(container:MiradoEntity): ArrayList<MiradoEntity> {
        val cursor = readableDatabase.rawQuery(
            SQL_GET_ENTITIES_FOR_CONTAINER_LIMIT,
            arrayOf(
                container.id.toString(),
                container.previewLimit.toString()
            )
        )

        val retval = ArrayList<MiradoEntity>()

        while (cursor.moveToNext()) {
            retval.add(MiradoEntity(cursor))
        }

        cursor.close()

        return retval
    }

    /**
     * Same ordering as the preview query, with the cap fixed at three.
     */
    fun getFirstThreeEntitiesForContainer(container:MiradoEntity): ArrayList<MiradoEntity> {
        val cursor = readableDatabase.rawQuery(
            SQL_GET_ENTITIES_FOR_CONTAINER_TOP_THREE,
            arrayOf(
                container.id.toString()
            )
        )

        val retval = ArrayList<MiradoEntity>()

        while (cursor.moveToNext()) {
            retval.add(MiradoEntity(cursor))
        }

        cursor.close()

        return retval
    }

    /**
     * Returns the user's showcase entities in no set order; if the user has none, it falls back to
     * their five most recent publications by display_date.
     */
    fun getShowcaseEntities(currentUser: String): ArrayList<MiradoEntity> {
        var cursor = readableDatabase.rawQuery(
            SQL_GET_SHOWCASE,arrayOf(currentUser)
        )

        val retval = ArrayList<MiradoEntity>()

        if(cursor.count == 0){
            cursor = readableDatabase.rawQuery(SQL_GET_MOST_RECENT_FIVE_PUBS, arrayOf(currentUser))
        }

        while (cursor.moveToNext()) {
            retval.add(MiradoEntity(cursor))
        }

        cursor.close()

        return retval
    }

    /**
     * Each entry is a four-digit year string, newest first, ready to pass back as the year
     * argument of the date queries.
     */
    fun getAvailableYearsForContainer(container:MiradoEntity): ArrayList<String> {
        val cursor = readableDatabase.rawQuery(
            SQL_GET_AVAILABLE_YEARS_FOR_CONTAINER,
            arrayOf(
                container.id.toString()
            )
        )

        val retval = ArrayList<String>()

        while (cursor.moveToNext()) {
            retval.add(cursor.getString(0))
        }

        cursor.close()

        return retval
    }

    fun getAvailableMonthsForYearForContainer(container:MiradoEntity, year:String): ArrayList<String> {

        val cursor = readableDatabase.rawQuery(
            SQL_GET_AVAILABLE_MONTHS_FOR_YEAR,
            arrayOf(
                container.id.toString(),
                year
            )
        )

        val retval = ArrayList<String>()

        while (cursor.moveToNext()) {
            // Column 1 holds the two-digit month, so "03" becomes 3.
            val m = cursor.getString(1).toInt()

            // Index m - 1 maps 3 to March, cut to three letters and upper-cased, giving "MAR" in
            // an English default locale.
            val monthName = DateFormatSymbols().months[m - 1]
                .substring(0, 3)
                .toUpperCase()

            retval.add(monthName)
        }

        cursor.close()

        return retval
    }

    /**
     * Throws NoEntityFoundException when no row has that id.
     */
    @Throws(NoEntityFoundException::class)
    fun getEntity(id:Int): MiradoEntity {
        val cursor = readableDatabase.rawQuery(SQL_GET_ENTITY, arrayOf(id.toString()))

        if (cursor.count == 0) {
            throw NoEntityFoundException()
        }

        // From before the first row, one moveToNext lands on the single matching row.
        cursor.moveToNext()
        val retval = MiradoEntity(cursor)

        cursor.close()

        return retval
    }


    companion object {

        /**
         * Reading this before init throws UninitializedPropertyAccessException; a second init call
         * replaces the instance.
         */
        lateinit var INSTANCE:StoreEntityDbHelper
            private set

        fun init(context: Context) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            INSTANCE = StoreEntityDbHelper(context.applicationContext)
        }
    }

}
