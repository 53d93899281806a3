/*
 * Provides a year/month filter bar that loads the entities of one MiradoEntity container from
 * StoreEntityDbHelper and reports each result to a listener. setup stores the container and the
 * initial filter, then calls update. update runs an UpdateEntitiesTask off the main thread. That
 * task reads the available years, months and matching entities. It then writes the years and
 * months back into _years/_months, refreshes the button labels and the month radio bar, and calls
 * OnFilteredEntitiesUpdatedListener. The year popup, the month popup and the month bar each change
 * currentYear/currentMonth and call update again, so the task's output feeds the next round of
 * menus.
 */
package com.example.breton.publicationxmlparser.store

import android.content.Context
import android.os.AsyncTask
import android.support.annotation.IdRes
import android.support.v7.widget.PopupMenu
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.example.breton.publicationxmlparser.R
import com.example.breton.publicationxmlparser.store.publist.MiradoEntity
import com.example.breton.publicationxmlparser.store.publist.StoreEntityDbHelper
import info.hoang8f.android.segmented.SegmentedGroup

class DatePickerView : LinearLayout {
    private var yearButton: Button? = null
    private var monthButton: Button? = null
    private var monthBar: SegmentedGroup? = null

    /**
     * Filled only in onPostExecute; until the first task finishes they are null, and the popups
     * then offer no years and only "ALL".
     */
    private var _years: ArrayList<String>? = null
    private var _months: ArrayList<String>? = null
    private var container: MiradoEntity? = null

    private val _monthBarChangeListener: MonthBarChangeListener = MonthBarChangeListener()

    private var listener: OnFilteredEntitiesUpdatedListener? = null
    private var updateTask: UpdateEntitiesTask? = null

    /**
     * An empty value means "no year chosen yet": the task replaces it with the first year the
     * database returns and writes that back here.
     */
    var currentYear: String = ""
        private set

    var currentMonth: String = "ALL"
        private set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun setOnFilteredEntitiesUpdatedListener(listener: OnFilteredEntitiesUpdatedListener) {
        this.listener = listener
    }

    fun removeOnFilteredEntitiesUpdatedListener() {
        listener = null
    }

    private fun init() {
        inflate(context, R.layout.date_picker_layout, this)

        orientation = HORIZONTAL

        yearButton = findViewById(R.id.yearButton)
        monthButton = findViewById(R.id.monthButton)
        monthBar = findViewById(R.id.monthBar)

        yearButton?.setOnClickListener(YearButtonClickListener())
        monthButton?.setOnClickListener(MonthButtonClickListener())
    }

    /**
     * Call before expecting any result: until setup runs, container is null and a task cancels
     * itself without notifying the listener. A null month becomes "ALL"; a null year keeps the
     * current one.
     */
    fun setup(container: MiradoEntity, month: String?, year: String?) {
        this.container = container
        this.currentMonth = month ?: "ALL"
        if (year != null)  {
            this.currentYear = year
        }

        update()
    }

    /**
     * Each call starts a new task on the parallel pool and cancels the one before, so only the
     * latest filter's result is applied.
     */
    internal fun update() {
        // Update entities. On Entities updated, update select containers with data
        updateTask?.cancel(false)
        updateTask = UpdateEntitiesTask(container, currentYear, currentMonth).apply { executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }
    }

    internal inner class YearButtonClickListener : OnClickListener {

        override fun onClick(v: View) {
            val yearSelectMenu = PopupMenu(context, v)

            yearSelectMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    currentYear = item.title.toString()
                    // Picking a year resets the month to "ALL", since a month from the old year
                    // may not exist in the new one.
                    currentMonth = "ALL"
                    update()
                    return true
                }

            })

            // Add years
            if (_years != null) {
                for (year in _years!!) {
                    yearSelectMenu.menu.add(year)
                }
            }

            yearSelectMenu.show()
        }

    }

    internal inner class MonthButtonClickListener : OnClickListener {

        override fun onClick(v: View) {
            val monthSelectMenu = PopupMenu(context, v)

            monthSelectMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    val monthStr = item.title.toString()
                    // Reselecting the month already shown, in any letter case, does not start a
                    // reload.
                    if (!monthStr.equals(currentMonth, ignoreCase = true)) {
                        currentMonth = monthStr
                        update()
                    }
                    return true
                }

            })

            // Add all
            monthSelectMenu.menu.add("ALL")

            // Add months
            if (_months != null) {
                for (month in _months!!) {
                    monthSelectMenu.menu.add(month)
                }
            }

            monthSelectMenu.show()
        }

    }

    private
    inner class MonthBarChangeListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
            // checkedId comes from the checked RadioButton in this group, and its label becomes
            // the new month filter.
            val checkedButton = group.findViewById<RadioButton>(checkedId)
            currentMonth = checkedButton.text.toString()
            update()
        }

    }

    private
    /**
     * Takes copies of container, year and month when created, so later changes to the view's
     * fields do not affect a task already running; year is var because the background step may
     * fill it in.
     */
    inner class UpdateEntitiesTask(private val container: MiradoEntity?, private var year: String, private val month: String) : AsyncTask<String, Void, ArrayList<MiradoEntity>>() {

        /**
         * Turns a three-letter month label into the two-digit code the database query takes, e.g.
         * "MAR" -> "03". "ALL" and any other label have no entry.
         */
        private val monthMap: HashMap<String, String> = HashMap()
        private var years: ArrayList<String>? = null
        private var months: ArrayList<String>? = null

        init {
            monthMap["JAN"] = "01"
            monthMap["FEB"] = "02"
            monthMap["MAR"] = "03"
            monthMap["APR"] = "04"
            monthMap["MAY"] = "05"
            monthMap["JUN"] = "06"
            monthMap["JUL"] = "07"
            monthMap["AUG"] = "08"
            monthMap["SEP"] = "09"
            monthMap["OCT"] = "10"
            monthMap["NOV"] = "11"
            monthMap["DEC"] = "12"
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // Runs on the main thread before the query, so the buttons show the requested filter
            // at once, even with an empty year.
            monthButton?.text = month
            yearButton?.text = year
        }

        override fun doInBackground(vararg params: String): ArrayList<MiradoEntity> {
            if (container == null) {
                // cancel(true) keeps onPostExecute from running, so with no container the listener
                // is not called at all.
                cancel(true)
                return ArrayList()
            }

            // Update data. Years. Current Year.
            years = StoreEntityDbHelper.INSTANCE.getAvailableYearsForContainer(container)

            years?.apply {
                // No years for this container: an empty list is returned and months stays null, so
                // onPostExecute turns off every month button but the first.
                if (isEmpty()) {
                    return ArrayList()
                }

                if (year.isEmpty()) {
                    // For example, if the years list is ["2019", "2018"] and no year was given,
                    // year becomes "2019", and the months and entities are then read for that
                    // year.
                    year = first()
                }

                months = StoreEntityDbHelper.INSTANCE.getAvailableMonthsForYearForContainer(container, year)

                // For "ALL", monthMap[month] is null, and that null is what the query receives as
                // its month argument.
                return StoreEntityDbHelper.INSTANCE.getEntitiesForContainerWithDate(container, year, monthMap[month])
            }

            return ArrayList()
        }

        override fun onPostExecute(entities: ArrayList<MiradoEntity>) {
            super.onPostExecute(entities)

            // These fields feed the year and month popups the next time they open.
            _years = years
            _months = months

            monthButton?.text = month
            yearButton?.text = year
            // Copies back the year the background step may have picked, so later updates keep it
            // instead of choosing the first year again.
            currentYear = year
            monthBar?.apply {
                for (i in 0 until childCount) {
                    val rb = getChildAt(i) as RadioButton
                    // The label is upper-cased before both checks, so a button is enabled only if
                    // _months holds that exact upper-case text.
                    val checkedMonth = rb.text.toString().toUpperCase()

                    if (month.equals(checkedMonth, ignoreCase = true)) {
                        rb.isChecked = true
                    }

                    // Index 0 is never enabled or disabled here; every other button is turned on
                    // only when its month has data, and shown at 25% opacity when off.
                    if (i > 0) {
                        // Skip the first button
                        rb.isEnabled =_months?.contains(checkedMonth) ?: false

                        if (rb.isEnabled) {
                            rb.alpha = 1f
                        } else {
                            rb.alpha = .25f
                        }
                    }
                }

                // The listener is attached only after this loop, so on the first result the checks
                // made while setting up do not call back into update.
                setOnCheckedChangeListener(_monthBarChangeListener)
            }

            listener?.onEntitiesUpdated(entities, container)
        }

    }


}
