/*
 * Checks the store's catalogue rules on Robolectric: how PublistParser turns publist XML into
 * entities and container relationships, how StoreEntityDbHelper stores a publist and answers the
 * storefront's queries, how a failed sync or a malformed response is handled, and how
 * ExternalSubscriptionValidator decides whether a date lies within the print subscription. The
 * database and subscription tests read `app` first, so the lazily loaded application exists before
 * the database singleton and the preferences are used. StoreEntityDbHelper.INSTANCE and
 * StorefrontPrefs are shared state, so each test sets what it asserts on itself: a publist sync,
 * or stored subscription values.
 */
package com.example.breton.publicationxmlparser.store

import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.printvalidation.ExternalSubscriptionValidator
import com.example.breton.publicationxmlparser.store.publist.EntityParsedListener
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.MiradoEntityRelationship
import com.example.breton.publicationxmlparser.store.publist.PublistParser
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.standin.Device
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The application is created only when a test first asks for it, so the parser test, which never
 * reads `app`, runs without one.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StoreRulesTest {

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string as UTC, so the expected Dates don't depend on the
     * machine's zone; for example, utc("2025-06-01 06:00:00") is 06:00 UTC in every zone.
     */
    private fun utc(date: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)

    /**
     * Collects the parser's callbacks in the order they arrive; the lists are returned as soon as
     * parse returns, so the test relies on every callback having run by then.
     */
    private fun parse(xml: String): Pair<List<MiradoEntity>, List<MiradoEntityRelationship>> {
        val entities = ArrayList<MiradoEntity>()
        val relationships = ArrayList<MiradoEntityRelationship>()
        PublistParser.parse(xml.byteInputStream(), object : EntityParsedListener {
            override fun entityParsed(miradoEntity: MiradoEntity) { entities.add(miradoEntity) }
            override fun relationshipParsed(miradoEntityRelationship: MiradoEntityRelationship) { relationships.add(miradoEntityRelationship) }
        })
        return entities to relationships
    }

    @Test
    fun publistParserAndEntityAttributes() {
        // The flag attributes are given as "true", "1", "0" or left out, and one element name is
        // capitalised, to cover each way the parser reads them.
        val (entities, relationships) = parse("""
            <publist>
              <picker id="1" name="Home"><entities><entity id="10"/><entity id="11"/></entities></picker>
              <category id="10" name="Daily" sort_order="" preview_limit="6"><entities><entity id="100"/></entities></category>
              <genre id="11" sort_order="2" entity_type="Genre"><entities><entity id="101"/></entities></genre>
              <publication id="100" name="Issue" issue_tag="May" url="http://h/my pubs/abc/manifest.xml"
                  date="2018-05-01 10:00:00" live_date="2000-01-01 00:00:00" display_date="2000-01-01 00:00:00"
                  premium="true" is_showcase="true" aspid="sku" periodical_id="P1"/>
              <publication id="101" premium="1" is_showcase="1" display_date="2018-06-01"/>
              <Publication id="102" premium="0"/>
            </publist>""")

        // Each element yields one entity in document order, typed by its element name, so
        // <Publication> and <publication> both give Publication.
        assertEquals(listOf("Picker", "Category", "Genre", "Publication", "Publication", "Publication"), entities.map { it.entityType })
        // Each container's references end with its </entities>; the publications after them belong to none.
        assertEquals(listOf(1 to 10, 1 to 11, 10 to 100, 11 to 101), relationships.map { it.containerId to it.entityId })

        val issue = entities[3]
        // Publication 100's own live_date and display_date are in 2000, yet both read back as its
        // date attribute, which takes precedence whenever it is present.
        assertEquals("2018-05-01 10:00:00", issue.liveDate)
        assertEquals("2018-05-01 10:00:00", issue.displayDate)
        assertEquals(utc("2018-05-01 10:00:00"), issue.date)
        // The space in the url path comes back percent-encoded as %20.
        assertEquals("http://h/my%20pubs/abc/manifest.xml", issue.url)
        assertTrue(issue.premium)
        // is_showcase="true" does not set isShowcase, while premium="true" sets premium;
        // publication 101 shows that "1" sets both.
        assertFalse(issue.isShowcase)
        assertEquals(listOf("sku", "P1", "Issue", "May"), listOf(issue.aspid, issue.periodicalId, issue.name, issue.issueTag))
        assertTrue(entities[4].premium && entities[4].isShowcase)
        // Publication 101 has a display_date but no date attribute, so date stays null.
        assertNull(entities[4].date)
        // premium="0" reads as false.
        assertFalse(entities[5].premium)
        // Zen-Cart builds keep no preview limit; an empty sort order is 0.
        assertEquals(listOf(0, 0), listOf(entities[1].previewLimit, entities[1].sortOrder))
        // A numeric sort_order is kept as given.
        assertEquals(2, entities[2].sortOrder)

        // An entity with no id fails the whole parse with NumberFormatException rather than being
        // skipped.
        assertTrue(runCatching { parse("<publist><publication name=\"no id\"/></publist>") }.exceptionOrNull() is NumberFormatException)
    }

    @Test
    fun storeDatabaseQueries() {
        // Reading app creates the lazily loaded application before the database singleton is used.
        app
        val db = StoreEntityDbHelper.INSTANCE
        val user = StorefrontPrefs.getCurrentUser()
        // On an empty database there is no default container.
        assertNull(db.getDefaultContainer(user))

        // No picker: the newest category named like "default"; no showcase flags: the five newest publications.
        db.syncWithPublist(("<publist><category id=\"20\" name=\"The DEFAULT shelf\" updated_at=\"2020-01-01 00:00:00\"/>" +
                "<category id=\"21\" name=\"Other\" updated_at=\"2021-01-01 00:00:00\"/>" +
                (1..6).joinToString("") { "<publication id=\"20$it\" display_date=\"2020-0$it-01 00:00:00\"/>" } +
                "</publist>").byteInputStream())
        // Category 20 wins over the newer category 21 because only 20's name contains "default",
        // matched whatever its case.
        assertEquals(20, db.getDefaultContainer(user)!!.id)
        // Six unflagged publications give the five newest by display_date, newest first, so 201,
        // dated 2020-01-01, is left out.
        assertEquals(listOf(206, 205, 204, 203, 202), db.getShowcaseEntities(user).map { it.id })

        db.syncWithPublist("""
            <publist>
              <picker id="1" name="Home" updated_at="2025-01-01 00:00:00"><entities><entity id="10"/></entities></picker>
              <category id="10" name="Daily"><entities><entity id="101"/><entity id="102"/><entity id="103"/><entity id="104"/></entities></category>
              <publication id="101" display_date="2025-03-03 06:00:00" is_showcase="1"/>
              <publication id="102" display_date="2025-06-02 06:00:00"/>
              <publication id="103" display_date="2024-07-01 06:00:00"/>
              <publication id="104" display_date="2024-07-20 06:00:00"/>
            </publist>""".byteInputStream())
        // With a picker in the publist, the picker is the default container instead of a category.
        assertEquals("Home", db.getDefaultContainer(user)!!.name)
        // Once any publication carries is_showcase, only flagged publications are showcased, not
        // the newest ones.
        assertEquals(listOf(101), db.getShowcaseEntities(user).map { it.id })

        val daily = db.getEntity(10)
        // Years come from the display dates of container 10's publications, newest year first.
        assertEquals(listOf("2025", "2024"), db.getAvailableYearsForContainer(daily))
        // 2025 holds March (101) and June (102); only the set is checked, not its order.
        assertEquals(setOf("MAR", "JUN"), db.getAvailableMonthsForYearForContainer(daily, "2025").toSet())
        assertEquals(listOf("JUL"), db.getAvailableMonthsForYearForContainer(daily, "2024"))
        // The month is asked for as a two-digit number although months are listed as three-letter
        // names; July 2024 gives 104 (20th) before 103 (1st).
        assertEquals(listOf(104, 103), db.getEntitiesForContainerWithDate(daily, "2024", "07").map { it.id })
        // A null month gives the whole year, newest first.
        assertEquals(listOf(102, 101), db.getEntitiesForContainerWithDate(daily, "2025", null).map { it.id })
        assertEquals(listOf<Int>(), db.getEntitiesForContainerWithDate(daily, "2025", "07").map { it.id })

        // Preview limit: none (0, as Zen-Cart builds parse it) gives every entity; a limit gives the newest.
        assertEquals(listOf(102, 101, 104, 103), db.getEntitiesForContainer(daily).map { it.id })
        // Only the in-memory entity is changed: the query reads the limit from the object it is
        // passed.
        daily.previewLimit = 2
        assertEquals(listOf(102, 101), db.getEntitiesForContainer(daily).map { it.id })
        // The first-three query ignores the preview limit of 2 and still returns three, newest
        // first.
        assertEquals(listOf(102, 101, 104), db.getFirstThreeEntitiesForContainer(daily).map { it.id })
    }

    @Test
    fun brokenStoreDataIsRejectedWithoutHarm() {
        // Creates the application before the database singleton is used.
        app
        val db = StoreEntityDbHelper.INSTANCE
        val publist = "<publist><category id=\"10\"><entities><entity id=\"101\"/></entities></category><publication id=\"101\"/></publist>"
        // The complete publist gives container 10 one publication, 101.
        db.syncWithPublist(publist.byteInputStream())
        // A truncated download keeps the last catalogue and leaves no transaction open.
        assertTrue(runCatching { db.syncWithPublist(publist.dropLast(20).byteInputStream()) }.isFailure)
        assertFalse(db.writableDatabase.inTransaction())
        assertEquals(listOf(101), db.getEntitiesForContainer(db.getEntity(10)).map { it.id })

        // A url with no path segment gives no guid.
        assertEquals("", MiradoEntity(JSONObject().put("url", "/")).guid)

        // A malformed most recent publication is none.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers every path with status 200 and a body cut off inside a publication tag; a
        // response length of 0 in sendResponseHeaders means a chunked body of any length.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<entities><publication".toByteArray()) } }
        server.start()
        // Keeps the current proxy settings, null where unset, so the finally block can restore or
        // clear each one.
        val proxy = listOf("http.proxyHost", "http.proxyPort").associateWith { System.getProperty(it) }
        // Points the JVM's default HTTP proxy settings at the loopback server, so a plain-HTTP
        // request that uses them reaches it whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        try {
            // The malformed body gives null instead of an exception.
            assertNull(PubstoreRepository.getMostRecentPub())
        } finally {
            // A setting that was unset before is cleared rather than set to a value.
            proxy.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun isWithinSubscriptionForMonthlySecondsAndSite() {
        // Creates the application before its preferences are written.
        app
        Device.settle()
        val within = ExternalSubscriptionValidator::isWithinSubscription
        // commit() writes synchronously, so the next check already reads the new subscription type
        // and lookback.
        fun subscription(type: String, lookback: String) =
                AppPropertiesManager.appPropPrefs.edit().putString("print_sub_type", type).putString("print_sub_lookback", lookback).commit()

        // The state a successful validation stores.
        StorefrontPrefs.printValidationSubscriptionStart = "2025-06-01 06:00:00"
        StorefrontPrefs.printValidationSubscriptionEnd = "2099-06-01 06:00:00"
        subscription("monthly", "1")
        // Until printValidationStatus is set to true, no date counts as within, not even the start
        // date itself.
        assertFalse(within(utc("2025-06-01 06:00:00")))
        StorefrontPrefs.printValidationStatus = true

        // Monthly: from the lookback's months before the start up to the end.
        assertTrue(within(utc("2025-05-01 06:00:00")))
        // A one-month lookback from 2025-06-01 06:00:00 opens the window at 2025-05-01 06:00:00,
        // inclusive; one second earlier falls outside it.
        assertFalse(within(utc("2025-05-01 05:59:59")))
        // The end date is inclusive, to the second.
        assertTrue(within(utc("2099-06-01 06:00:00")))
        assertFalse(within(utc("2099-06-01 06:00:01")))
        // A null date is never within.
        assertFalse(within(null))

        // A lookback of 30 seconds opens the window at 05:59:30, inclusive, on the start day.
        subscription("seconds", "30")
        assertTrue(within(utc("2025-06-01 05:59:30")))
        assertFalse(within(utc("2025-06-01 05:59:29")))

        // A site subscription ignores the lookback, left empty here, and covers dates long before
        // the start.
        subscription("site", "")
        assertTrue(within(utc("1990-01-01 00:00:00")))

        // A subscription that ended before the server's date covers nothing, except a site licence.
        StorefrontPrefs.printValidationSubscriptionEnd = "2020-06-01 06:00:00"
        assertTrue(within(utc("2020-01-01 00:00:00")))
        subscription("monthly", "1")
        // For monthly, 2020-01-01 lies outside a window that runs from 2025-05-01 06:00:00 to the
        // 2020 end.
        assertFalse(within(utc("2020-01-01 00:00:00")))
    }
}
