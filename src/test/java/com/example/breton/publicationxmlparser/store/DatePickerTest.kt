/*
 * Tests how DatePickerView narrows container 10's entities by year and month. The first test
 * drives it through SelectedContainerActivity: the year and month buttons open popup menus that
 * pick chooses from, and the month bar filters too. The shown issue tags, enabled months and
 * button labels must stay in step. The second test calls setup twice in a row on a bare picker;
 * only the later year's entities may reach the listener. Both rely on the catalogue that
 * PubstoreRepository.syncPublist loads after boot.
 */
package com.example.breton.publicationxmlparser.store

import android.content.Intent
import android.view.MenuItem
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.PubstoreRepository
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import com.example.breton.standin.Device
import info.hoang8f.android.segmented.SegmentedGroup
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DatePickerTest {

    @After
    fun close() = closeScreens()

    /** Picks [title] in the popup menu that the button just opened. */
    private fun pick(title: String): List<String> {
        // Reads the latest popup from the application's shadow, whose menu items sit in the first
        // ListView among its content views. The title must be in the menu, because indexOf gives
        // -1 otherwise. All titles are returned so the caller can check the menu's contents.
        val list = shadowOf(app).latestPopupWindow.contentView.allViews().first { it is ListView } as ListView
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        list.performItemClick(null, titles.indexOf(title), 0)
        return titles
    }

    @Test
    fun yearMenuMonthMenuAndMonthBarFilterTheCategory() {
        Device.installPlayStore()
        Device.boot()
        PubstoreRepository.syncPublist()
        val intent = Intent(app, SelectedContainerActivity::class.java)
                .putExtra("container", StoreEntityDbHelper.INSTANCE.getEntity(10))
        val screen = start(SelectedContainerActivity::class.java, intent).get()
        val yearButton = screen.findViewById<Button>(R.id.yearButton)!!
        val monthButton = screen.findViewById<Button>(R.id.monthButton)!!
        val monthBar = screen.findViewById<SegmentedGroup>(R.id.monthBar)!!
        val months = (0 until monthBar.childCount).map { monthBar.getChildAt(it) as RadioButton }
        // Labels of the month buttons that can be tapped.
        fun enabledMonths() = months.filter { it.isEnabled }.map { it.text.toString() }
        // Issue tags of the entities the screen shows, in its order; the assertions below expect
        // newest first.
        fun shownIssues() = screen.displayedEntities.map { it.issueTag }

        // The newest year, all its months; only months with entries can be tapped.
        Device.waitFor { shownIssues().size == 4 }
        assertEquals(listOf("1 December 2025", "8 September 2025", "2 June 2025", "3 March 2025"), shownIssues())
        assertEquals("2025", yearButton.text.toString())
        assertEquals("ALL", monthButton.text.toString())
        assertEquals(listOf("ALL", "MAR", "JUN", "SEP", "DEC"), enabledMonths())
        assertEquals(0.25f, months[1].alpha)

        yearButton.performClick()
        // The year menu lists years newest first. Picking 2024 shows its three issues, and the
        // enabled months change to those where 2024 has entries.
        assertEquals(listOf("2025", "2024"), pick("2024"))
        Device.waitFor { shownIssues() == listOf("2 December 2024", "1 July 2024", "5 February 2024") }
        assertEquals(listOf("ALL", "FEB", "JUL", "DEC"), enabledMonths())

        // A tap on the month bar must also set the month button's label, so both controls show the
        // same filter.
        months.first { it.text.toString() == "JUL" }.performClick()
        Device.waitFor { shownIssues() == listOf("1 July 2024") }
        assertEquals("JUL", monthButton.text.toString())

        monthButton.performClick()
        // Compared as a set, so only the month menu's entries are checked, not their order.
        assertEquals(setOf("ALL", "FEB", "JUL", "DEC"), pick("DEC").toSet())
        Device.waitFor { shownIssues() == listOf("2 December 2024") }
        assertEquals("DEC", monthButton.text.toString())
    }

    @Test
    fun aLaterFilterWinsOverAnEarlierOneStillLoading() {
        Device.installPlayStore()
        Device.boot()
        PubstoreRepository.syncPublist()
        val picker = DatePickerView(app)
        val shown = ArrayList<List<String>>()
        // Collects every delivered list, so a stale or repeated delivery would show up as an extra
        // element.
        picker.setOnFilteredEntitiesUpdatedListener(object : OnFilteredEntitiesUpdatedListener {
            override fun onEntitiesUpdated(entities: ArrayList<MiradoEntity>, container: MiradoEntity?) {
                shown.add(entities.map { it.issueTag })
            }
        })
        val daily = StoreEntityDbHelper.INSTANCE.getEntity(10)
        picker.setup(daily, null, "2025")
        picker.setup(daily, null, "2024")
        Device.settle()
        // Two setup calls with no wait between them must give exactly one delivery, 2024's three
        // issues; the result for 2025 is never delivered.
        assertEquals(listOf(listOf("2 December 2024", "1 July 2024", "5 February 2024")), shown)
        assertEquals("2024", picker.currentYear)
    }
}
