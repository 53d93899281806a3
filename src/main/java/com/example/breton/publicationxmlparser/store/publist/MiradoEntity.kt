/*
 * MiradoEntity holds the metadata of one publication and can be filled from a database cursor, a
 * Parcel, a properties file, an XML string, a JSON object or a pull parser sitting on an element.
 * Each source fills a different subset of fields, and everything it doesn't touch keeps its
 * default of empty string, zero or false. The entity can be written back out as Properties,
 * ContentValues or a Parcel, and each of these pairs with one of the constructors. From the stored
 * url it derives thumbnail and showcase image URLs, and from its flags it derives a validation
 * check and a numeric status. deleteOldEditions scans a publications directory and uses the same
 * properties keys that toProperties writes.
 */
package com.example.breton.publicationxmlparser.store.publist

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.example.breton.publicationxmlparser.BuildConfig
import com.example.breton.publicationxmlparser.util.Util
import com.example.breton.publicationxmlparser.versions.PublicationVersion
import com.example.breton.publicationxmlparser.versions.PublicationVersionsXmlParser
import com.example.breton.publicationxmlparser.viewer.PublicationViewerModel

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Every field has a non-null default except displayDate, so a constructor that sets only some
 * fields still leaves the object fully readable.
 */
class MiradoEntity : Parcelable {

    var entityType = ""
    var name = ""
    var issueTag = ""
    var description = ""
    var keywords = ""
    var url = ""
    var guid = ""
    var periodicalId = ""
    var editionId = ""
    var issueId = ""
    var aspid = ""
    var pubType = ""
    var liveDate = ""
    /**
     * This is the only nullable text field: the Parcel constructor reads it without a non-null
     * assertion, and it is the value that the date getter parses.
     */
    var displayDate: String? = ""
    var displayType = ""
    var image = ""

    var createdAt = ""
    var updatedAt = ""
    var price = ""

    var id: Int = 0
    var accountId: Int = 0
    var productsId: Int = 0
    var premium: Boolean = false
    var categoryId: Int = 0
    var previewLimit: Int = 0
    var sortOrder: Int = 0
    var isShowcase = false
    var miradoProjectId: Int = 0
    /**
     * When this is set, getThumbnailForScale returns the 1x showcase image instead of a bookshelf
     * image.
     */
    var useLowResThumbnail = false
    var percentDownloaded: Int = 0

    /**
     * These flags, like price and percentDownloaded, are restored only by the Parcel constructor,
     * and isReadyToView is also set by buildFromXml. They drive isValidated and status.
     */
    var isPrintValidated: Boolean = false
    var isZoneValidated = false
    var isStoreValidated = false
    var isPurchased = false
    var isNewEdition = false
    var isReadyToView = false
    var isDownloaded = false

    constructor() {}

    /**
     * Reads columns by name, turns null text columns into "" and treats integer columns as
     * booleans when their value equals 1. accountId is read as an int from the column named
     * "username". Flags, price and useLowResThumbnail keep their defaults.
     */
    constructor(c: Cursor) : super() {
        id = c.getInt(c.getColumnIndex("id"))
        accountId = c.getInt(c.getColumnIndex("username"))
        entityType = c.getString(c.getColumnIndex("entity_type")) ?: ""
        productsId = c.getInt(c.getColumnIndex("products_id"))
        name = c.getString(c.getColumnIndex("name")) ?: ""
        issueTag = c.getString(c.getColumnIndex("issue_tag")) ?: ""
        description = c.getString(c.getColumnIndex("description")) ?: ""
        keywords = c.getString(c.getColumnIndex("keywords")) ?: ""
        url = c.getString(c.getColumnIndex("url")) ?: ""
        guid = c.getString(c.getColumnIndex("guid")) ?: ""
        periodicalId = c.getString(c.getColumnIndex("periodical_id")) ?: ""
        editionId = c.getString(c.getColumnIndex("edition_id")) ?: ""
        issueId = c.getString(c.getColumnIndex("issue_id")) ?: ""
        aspid = c.getString(c.getColumnIndex("aspid")) ?: ""
        premium = c.getInt(c.getColumnIndex("premium")) == 1
        pubType = c.getString(c.getColumnIndex("pub_type")) ?: ""
        liveDate = c.getString(c.getColumnIndex("live_date")) ?: ""
        displayDate = c.getString(c.getColumnIndex("display_date")) ?: ""
        categoryId = c.getInt(c.getColumnIndex("category_id"))
        displayType = c.getString(c.getColumnIndex("display_type")) ?: ""
        previewLimit = c.getInt(c.getColumnIndex("preview_limit"))
        sortOrder = c.getInt(c.getColumnIndex("sort_order"))
        image = c.getString(c.getColumnIndex("image")) ?: ""
        isShowcase = c.getInt(c.getColumnIndex("is_showcase")) == 1
        createdAt = c.getString(c.getColumnIndex("created_at")) ?: ""
        updatedAt = c.getString(c.getColumnIndex("updated_at")) ?: ""
        miradoProjectId = c.getInt(c.getColumnIndex("mirado_project_id"))

    }

    /**
     * Fields are read in exactly the order that writeToParcel writes them, so adding a field means
     * adding it at the same position in both. Booleans come back as single bytes, and any non-zero
     * byte counts as true.
     */
    private constructor(`in`: Parcel) {
        id = `in`.readInt()
        accountId = `in`.readInt()
        entityType = `in`.readString()!!
        productsId = `in`.readInt()
        name = `in`.readString()!!
        issueTag = `in`.readString()!!
        description = `in`.readString()!!
        keywords = `in`.readString()!!
        url = `in`.readString()!!
        guid = `in`.readString()!!
        periodicalId = `in`.readString()!!
        editionId = `in`.readString()!!
        issueId = `in`.readString()!!
        aspid = `in`.readString()!!
        premium = `in`.readByte().toInt() != 0
        pubType = `in`.readString()!!
        liveDate = `in`.readString()!!
        displayDate = `in`.readString()
        categoryId = `in`.readInt()
        displayType = `in`.readString()!!
        previewLimit = `in`.readInt()
        sortOrder = `in`.readInt()
        image = `in`.readString()!!
        isShowcase = `in`.readByte().toInt() != 0
        createdAt = `in`.readString()!!
        updatedAt = `in`.readString()!!
        miradoProjectId = `in`.readInt()
        useLowResThumbnail = `in`.readByte().toInt() != 0
        price = `in`.readString()!!
        percentDownloaded = `in`.readInt()
        isPrintValidated = `in`.readByte().toInt() != 0
        isZoneValidated = `in`.readByte().toInt() != 0
        isStoreValidated = `in`.readByte().toInt() != 0
        isPurchased = `in`.readByte().toInt() != 0
        isNewEdition = `in`.readByte().toInt() != 0
        isReadyToView = `in`.readByte().toInt() != 0
        isDownloaded = `in`.readByte().toInt() != 0

    }

    /**
     * Loads Java properties from the file and copies them through buildFromProps. A missing file
     * is swallowed and leaves every field at its default, while other I/O errors propagate to the
     * caller.
     */
    @Throws(IOException::class)
    constructor(f: File) {
        try {
            val props = Properties()
            FileInputStream(f).use { props.load(it) }
            this.buildFromProps(props)
        } catch (e: FileNotFoundException) {
        }

    }

    /**
     * The string is encoded as UTF-8 and every parse event is walked to the end of the document.
     * Each start tag whose lowercased name is "publication" overwrites the fields from its
     * attributes, so the last such element wins. Every listed attribute must be present, because
     * the non-null assertions throw on a missing one, and id must be numeric.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    constructor(xml: String) {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()

        xpp.setInput(ByteArrayInputStream(xml.toByteArray(charset("UTF-8"))), null)

        var eventType = xpp.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (xpp.eventType == XmlPullParser.START_TAG) {
                val tagName = xpp.name.lowercase(Locale.getDefault())
                when (tagName) {
                    "publication" -> {
                        this.id = Integer.parseInt(xpp.getAttributeValue(null, "id")!!)
                        this.name = xpp.getAttributeValue(null, "name")!!
                        this.issueTag = xpp.getAttributeValue(null, "issue_tag")!!
                        this.description = xpp.getAttributeValue(null, "description")!!
                        this.keywords = xpp.getAttributeValue(null, "keywords")!!
                        this.url = xpp.getAttributeValue(null, "url")!!
                        this.guid = xpp.getAttributeValue(null, "guid")!!
                        this.periodicalId = xpp.getAttributeValue(null, "periodical_id")!!
                        this.editionId = xpp.getAttributeValue(null, "edition_id")!!
                        this.issueId = xpp.getAttributeValue(null, "issue_id")!!
                        this.aspid = xpp.getAttributeValue(null, "aspid")!!
                        this.premium = xpp.getAttributeValue(null, "premium") == "1"
                    }
                }
            }
            // The parser is advanced at the end of each pass, which is what lets the loop reach
            // END_DOCUMENT.
            eventType = xpp.next()
        }
    }

    /**
     * Each key is optional, and an absent key leaves its field at the default. The id comes from
     * "id" or, failing that, "pid"; a non-numeric value throws NumberFormatException, which is not
     * caught here. A JSONException is printed, and the fields after the key that failed stay at
     * their defaults.
     */
    constructor(jso: JSONObject) {
        try {
            if (jso.has("id")) {
                id = Integer.parseInt(jso.getString("id"))
            } else if (jso.has("pid")) {
                id = Integer.parseInt(jso.getString("pid"))
            }
            if (jso.has("name")) {
                name = jso.getString("name")
            }
            if (jso.has("issue_tag")) {
                issueTag = jso.getString("issue_tag")
            }
            if (jso.has("description")) {
                description = jso.getString("description")
            }
            if (jso.has("keywords")) {
                keywords = jso.getString("keywords")
            }
            if (jso.has("url")) {
                url = jso.getString("url")

                // guid is the last non-empty path segment with ".zip" removed, e.g.
                // "pubs/abc123.zip/" gives "abc123". A url with no segment gives an empty guid.
                val parts = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                guid = (parts.lastOrNull() ?: "").replace(".zip", "")
            }
            if (jso.has("periodical_id")) {
                periodicalId = jso.getString("periodical_id")
            }
            if (jso.has("edition_id")) {
                editionId = jso.getString("edition_id")
            }
            if (jso.has("issue_id")) {
                issueId = jso.getString("issue_id")
            }
            if (jso.has("aspid")) {
                aspid = jso.getString("aspid")
            }
            if (jso.has("premium")) {
                // { "premium":"1"
                val vp = jso.getString("premium")
                // Only "1", in any case, counts as premium here. Any other value, including
                // "true", leaves the field false.
                premium = vp.equals("1", ignoreCase = true)
            }
            if (jso.has("live_date")) {
                liveDate = jso.getString("live_date")
            }
            if (jso.has("display_date")) {
                displayDate = jso.getString("display_date")
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Reads the attributes of the element the parser is currently on and never advances it, so the
     * caller must position it on a start tag. The id attribute is required, because parseInt
     * throws on null or non-numeric text. tagname is used only as the fallback for entityType.
     */
    constructor(parser: XmlPullParser, tagname: String) {
        id = Integer.parseInt(parser.getAttributeValue(null, "id"))
        this.name = parser.getAttributeValue(null, "name") ?: ""
        this.issueTag = parser.getAttributeValue(null, "issue_tag") ?: ""
        this.description = parser.getAttributeValue(null, "description") ?: ""
        this.keywords = parser.getAttributeValue(null, "keywords") ?: ""
        this.aspid = parser.getAttributeValue(null, "aspid") ?: ""
        this.guid = parser.getAttributeValue(null, "guid") ?: ""
        this.periodicalId = parser.getAttributeValue(null, "periodical_id") ?: ""
        this.editionId = parser.getAttributeValue(null, "edition_id") ?: ""
        this.issueId = parser.getAttributeValue(null, "issue_id") ?: ""
        this.pubType = parser.getAttributeValue(null, "pub_type") ?: ""

        this.createdAt = parser.getAttributeValue(null, "created_at") ?: ""
        this.updatedAt = parser.getAttributeValue(null, "updated_at") ?: ""

        // Under IS_ZENCART the limit is always 0. Otherwise a missing attribute gives 15, and a
        // value of "5" gives 5; non-numeric text throws.
        this.previewLimit = (if (BuildConfig.IS_ZENCART) "0"
        else parser.getAttributeValue(null, "preview_limit") ?: "15").toInt()

        this.image = parser.getAttributeValue(null, "image") ?: ""
        // A missing or empty sort_order becomes 0, while any other value must parse as an integer.
        this.sortOrder =
            (parser.getAttributeValue(null, "sort_order") ?: "").let { if (it == "") 0 else it.toInt() }

        // Without an entity_type attribute the tag name is used with its first letter uppercased,
        // so "magazine" becomes "Magazine".
        this.entityType = parser.getAttributeValue(null, "entity_type")
            ?: tagname.replaceFirstChar { if (it.isLowerCase()) it.toString().uppercase(Locale.getDefault()) else it.toString() }
        // A "date" attribute sets both liveDate and displayDate. Only when it is absent are the
        // separate live_date and display_date attributes used.
        parser.getAttributeValue(null, "date")?.let {
            this.liveDate = it
            this.displayDate = it
        } ?: run {
            this.liveDate = parser.getAttributeValue(null, "live_date") ?: ""
            this.displayDate = parser.getAttributeValue(null, "display_date") ?: ""
        }
        // Both "1" and "true" mark the publication as premium.
        this.premium = (parser.getAttributeValue(null, "premium") == "1"
                || parser.getAttributeValue(null, "premium") == "true")
        this.isShowcase = parser.getAttributeValue(null, "is_showcase") == "1"
        // Only spaces are encoded, as %20; every other character of the url is kept as it is.
        this.url = (parser.getAttributeValue(null, "url") ?: "").replace(" ", "%20")
    }

    fun getThumbnailForScale(density: Float): String {
        var thumbnailUrl = ""
        if (useLowResThumbnail) {
            return getShowcaseForScale(1f)
        } else if (density < 2) {
            thumbnailUrl = getThumbnail()
        } else if (density < 3) {
            thumbnailUrl = getThumbnail().replace("bookshelf", "bookshelf@2x")
        } else if (density >= 3) {
            thumbnailUrl = getThumbnail().replace("bookshelf", "bookshelf@3x")
        }

        return thumbnailUrl.replace(" ", "%20")
    }

    fun getShowcaseForScale(density: Float): String {
        if (url.isEmpty()) {
            return ""
        }
        val parts =
            url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (useLowResThumbnail) {
            parts[parts.size - 1] = "showcase.png"
        }

        if (density < 2) {
            parts[parts.size - 1] = "showcase.png"
        } else if (density < 3) {
            parts[parts.size - 1] = "showcase@2x.png"
        } else if (density >= 3) {
            parts[parts.size - 1] = "showcase@3x.png"
        }
        return TextUtils.join("/", parts).replace(" ", "%20")
    }

    /**
     * Purchase, zone validation and store validation each suffice on their own. Print validation
     * counts only when periodicalId is non-empty and is not "none" in any case.
     */
    val isValidated: Boolean
        get() = isPurchased
                || isZoneValidated
                || isStoreValidated
                || ((!TextUtils.isEmpty(periodicalId)
                        && !periodicalId.equals(
                    "none", ignoreCase = true
                ))
                && this.isPrintValidated)

    /**
     * The checks run in priority order, and the first match decides. Ready to view gives 1, and a
     * new edition gives 5. A premium entity that fails isValidated gives 3 when it has an aspid
     * but no periodicalId, and 4 otherwise. Every other case gives 2.
     */
    val status: Int
        get() {

            if (isReadyToView) {
                return 1
            }
            if (isNewEdition) {
                return 5
            }
            if (premium) {
                if (!isValidated) {
                    if (!TextUtils.isEmpty(aspid) && TextUtils.isEmpty(periodicalId)) { // aspid
                        // but
                        // no
                        // periodical
                        // id
                        return 3
                    } else {
                        return 4
                    }
                }
            }
            return 2
        }

    /**
     * Parses displayDate as UTC using the format in Util.MYSQL_DATE_FORMAT and Locale.US, and
     * returns null when the text doesn't match. A new formatter is built on each call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    val date: Date?
        get() {
            try {
                val sdf = SimpleDateFormat(Util.MYSQL_DATE_FORMAT, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                return sdf.parse(displayDate)
            } catch (e: ParseException) {
                return null
            }

        }

    /**
     * For each entry that holds a pub.props file, the id and editionId are read from it. A
     * directory with this entity's id but a different editionId, compared without case, is deleted
     * recursively. I/O errors are printed and end the scan.
     */
    fun deleteOldEditions(publicationsDir: File) {
        try {
            for (f in publicationsDir.listFiles()) {
                val propsFile = File(f, "pub.props")
                // Entries without props, such as plain files or partial downloads, are skipped.
                if (!propsFile.isFile) continue
                val props = Properties()
                FileInputStream(propsFile).use { props.load(it) }
                val fId = Integer.parseInt(props.getProperty("id"))
                // A pub.props without editionId returns from the whole method, so the entries
                // after it are not examined.
                val fEdition = props.getProperty("editionId") ?: return

                if (id == fId && !fEdition.equals(editionId, ignoreCase = true)) {
                    f.deleteRecursively()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


    /**
     * Takes the name from the parsed versions file. If that name is blank, it loads the index
     * version through PublicationViewerModel from the parent directory, using the guid from before
     * guid is replaced. It then sets guid to the file name, points url at local.zip under that
     * path and marks the entity ready to view.
     */
    private fun buildFromXml(versionsXml: File) {
        val fis = FileInputStream(versionsXml)
        // set values from here
        val parser = PublicationVersionsXmlParser()
        name = parser.parse(fis).displayName ?: ""
        if(name.isBlank()) {
            // load from index and set name properly
            val stylesDir = versionsXml.parentFile
            val pvm = PublicationViewerModel(stylesDir)
            val indexVersion = PublicationVersion.makeIndexVersion()
            name = pvm.loadPubVersion(indexVersion, guid, name!!).name
        }
        guid = versionsXml.name
        url = "file://" + versionsXml.absolutePath + "/local.zip"
        isReadyToView = true

    }

    /**
     * Reads the same eleven camel-case keys that toProperties writes. id must be numeric, and all
     * other fields stay as they were.
     */
    private fun buildFromProps(props: Properties) {
        id = Integer.parseInt(props.getProperty("id"))
        name = props.getProperty("name")
        issueTag = props.getProperty("issueTag")
        description = props.getProperty("description")
        keywords = props.getProperty("keywords")
        url = props.getProperty("url")
        guid = props.getProperty("guid")
        periodicalId = props.getProperty("periodicalId")
        editionId = props.getProperty("editionId")
        issueId = props.getProperty("issueId")
        aspid = props.getProperty("aspid")
    }

    /**
     * Only these eleven fields are written, so an entity rebuilt through the File constructor
     * loses dates, premium, flags and every other field.
     */
    fun toProperties(): Properties {
        val props = Properties()
        props.setProperty("id", id.toString())
        props.setProperty("name", name)
        props.setProperty("issueTag", issueTag)
        props.setProperty("description", description)
        props.setProperty("keywords", keywords)
        props.setProperty("url", url)
        props.setProperty("guid", guid)
        props.setProperty("periodicalId", periodicalId)
        props.setProperty("editionId", editionId)
        props.setProperty("issueId", issueId)
        props.setProperty("aspid", aspid)
        return props
    }

    /**
     * The column names match those read by the Cursor constructor, which also reads username,
     * products_id, category_id, display_type and mirado_project_id; none of these are written
     * here. Booleans are put as Boolean values, and SQLite stores them as 1 or 0, which the cursor
     * side compares with 1.
     */
    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("id", this.id)

        cv.put("name", this.name)
        cv.put("issue_tag", this.issueTag)
        cv.put("description", this.description)
        cv.put("keywords", this.keywords)

        cv.put("aspid", this.aspid)
        cv.put("guid", this.guid)

        cv.put("periodical_id", this.periodicalId)
        cv.put("edition_id", this.editionId)
        cv.put("issue_id", this.issueId)

        cv.put("pub_type", this.pubType)
        cv.put("created_at", this.createdAt)
        cv.put("updated_at", this.updatedAt)
        cv.put("preview_limit", this.previewLimit)
        cv.put("image", this.image)
        cv.put("sort_order", this.sortOrder)
        cv.put("entity_type", this.entityType)
        cv.put("live_date", this.liveDate)
        cv.put("display_date", this.displayDate)
        cv.put("premium", this.premium)
        cv.put("is_showcase", this.isShowcase)
        cv.put("url", this.url)
        return cv
    }


    private fun getThumbnail(): String {
        var thumbnail = ""
        if (!url.isBlank()) {
            val parts =
                url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            parts[parts.size - 1] = "bookshelf.png"
            return TextUtils.join("/", parts)
        }
        return thumbnail
    }


    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the contract for the private Parcel constructor, and the two must
     * change together. Each boolean is written as a byte of 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(accountId)

        parcel.writeString(entityType)
        parcel.writeInt(productsId)
        parcel.writeString(name)
        parcel.writeString(issueTag)
        parcel.writeString(description)
        parcel.writeString(keywords)
        parcel.writeString(url)
        parcel.writeString(guid)
        parcel.writeString(periodicalId)
        parcel.writeString(editionId)
        parcel.writeString(issueId)
        parcel.writeString(aspid)
        parcel.writeByte((if (premium) 1 else 0).toByte())

        parcel.writeString(pubType)
        parcel.writeString(liveDate)
        parcel.writeString(displayDate)
        parcel.writeInt(categoryId)
        parcel.writeString(displayType)
        parcel.writeInt(previewLimit)
        parcel.writeInt(sortOrder)
        parcel.writeString(image)
        parcel.writeByte((if (isShowcase) 1 else 0).toByte())
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        parcel.writeInt(miradoProjectId)
        parcel.writeByte((if (useLowResThumbnail) 1 else 0).toByte())
        parcel.writeString(price)
        parcel.writeInt(percentDownloaded)
        parcel.writeByte((if (isPrintValidated) 1 else 0).toByte())
        parcel.writeByte((if (isZoneValidated) 1 else 0).toByte())
        parcel.writeByte((if (isStoreValidated) 1 else 0).toByte())
        parcel.writeByte((if (isPurchased) 1 else 0).toByte())
        parcel.writeByte((if (isNewEdition) 1 else 0).toByte())
        parcel.writeByte((if (isReadyToView) 1 else 0).toByte())
        parcel.writeByte((if (isDownloaded) 1 else 0).toByte())

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MiradoEntity> =
            object : Parcelable.Creator<MiradoEntity> {
                override fun createFromParcel(`in`: Parcel): MiradoEntity {
                    return MiradoEntity(`in`)
                }

                override fun newArray(size: Int): Array<MiradoEntity?> {
                    return arrayOfNulls(size)
                }
            }
    }

}
