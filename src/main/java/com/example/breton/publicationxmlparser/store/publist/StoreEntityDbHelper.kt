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

/**
 * Process-wide singleton: the constructor is private and INSTANCE is only assigned by init.
 */
class StoreEntityDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        // Runs on every open. WAL lets the query methods keep reading committed data while
        // syncWithPublist holds its write transaction open.
        db?.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTITIES)
        db.execSQL(SQL_CREATE_CONTAINERS_ENTITIES_MAP)
    }

    /**
     * Any version change drops both tables and all stored rows. Data comes back only from the next
     * syncWithPublist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTITIES)
        db.execSQL(SQL_DELETE_CONTAINERS_ENTITIES_MAP)
        onCreate(db)
    }


    @Throws(IOException::class, XmlPullParserException::class)
    fun syncWithPublist(inputStream: InputStream) {

        // The transaction spans the map wipe and every insert from the parser. The empty map and
        // the new rows become visible together when it commits.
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
                        val contentValues = miradoEntity.toContentValues()
                        // Every entity is stamped with the current user, because the picker, default
                        // and showcase queries all filter on username.
                        contentValues.put("username", StorefrontPrefs.getCurrentUser())
                        writableDatabase.apply {
                            // Insert-if-absent followed by update acts as an upsert keyed on id.
                            // Existing rows are overwritten. Entities missing from this publist are
                            // never deleted, unlike map rows.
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

            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Returns the newest Picker for the user, else the newest Category whose name contains
     * "default", else null.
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

            retval = MiradoEntity(cursor)
        }

        cursor.close()

        return retval
    }

    fun getEntitiesForContainer(container:MiradoEntity): ArrayList<MiradoEntity> {
        // A previewLimit of zero or below means no limit, so every mapped entity is returned.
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

    fun getEntitiesForContainerWithDate(container: MiradoEntity, year:String, month:String?): ArrayList<MiradoEntity> {
        // A null month becomes the pattern "%%", which matches every month of the year. Months are
        // compared as two-digit strings, e.g. "03".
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

    fun getShowcaseEntities(currentUser: String): ArrayList<MiradoEntity> {
        var cursor = readableDatabase.rawQuery(
            SQL_GET_SHOWCASE,arrayOf(currentUser)
        )

        val retval = ArrayList<MiradoEntity>()

        // With no showcase rows, fall back to the user's five most recent publications.
        if(cursor.count == 0){
            cursor = readableDatabase.rawQuery(SQL_GET_MOST_RECENT_FIVE_PUBS, arrayOf(currentUser))
        }

        while (cursor.moveToNext()) {
            retval.add(MiradoEntity(cursor))
        }

        cursor.close()

        return retval
    }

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
            // Column 1 is the two-digit month from strftime. For example, "03" gives 3, months[2]
            // is March in the default locale, and the result is "MAR".
            val m = cursor.getString(1).toInt()

            val monthName = DateFormatSymbols().months[m - 1]
                .substring(0, 3)
                .toUpperCase()

            retval.add(monthName)
        }

        cursor.close()

        return retval
    }

    @Throws(NoEntityFoundException::class)
    fun getEntity(id:Int): MiradoEntity {
        val cursor = readableDatabase.rawQuery(SQL_GET_ENTITY, arrayOf(id.toString()))

        // An unknown id throws instead of returning null.
        if (cursor.count == 0) {
            throw NoEntityFoundException()
        }

        cursor.moveToNext()
        val retval = MiradoEntity(cursor)

        cursor.close()

        return retval
    }


    companion object {

        lateinit var INSTANCE:StoreEntityDbHelper
            private set

        /**
         * Must run before any use of INSTANCE, or reading the lateinit property throws. The
         * application context keeps no Activity alive.
         */
        fun init(context: Context) {
            INSTANCE = StoreEntityDbHelper(context.applicationContext)
        }
    }

}
