package com.example.breton.publicationxmlparser.settings

import android.app.ActivityClient
import android.app.IActivityClientController
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.example.breton.publicationxmlparser.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The rows of a settings list, laid out whole, as they would be on a tall enough screen. */
fun settingRows(list: View): List<View> {
    val rows = list.findViewById<RecyclerView>(R.id.settingsListRecyclerView)!!
    rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rows.layout(0, 0, 480, 4000)
    return (0 until rows.childCount).map { rows.getChildAt(it) }
}

fun rowText(row: View): String = row.findViewById<TextView>(R.id.settingNameTextView)!!.text.toString()

/**
 * Opens the settings list as the toolbar's settings item does, taps the row with this
 * description, and opens the detail screen that the tap starts.
 */
fun openSetting(description: String): ActivityController<SettingDetailActivity> {
    val app = RuntimeEnvironment.getApplication()
    val list = Robolectric.buildActivity(SettingListActivity::class.java,
            Intent(app, SettingListActivity::class.java)).setup().get()
    settingRows(list.window.decorView).first { rowText(it) == description }.performClick()
    val detail = Robolectric.buildActivity(SettingDetailActivity::class.java,
            shadowOf(list).nextStartedActivity).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return detail
}

/** The view of the SettingDetailFragment that the detail screen shows now. */
fun ActivityController<SettingDetailActivity>.settingView(): View = get().supportFragmentManager
        .findFragmentById(R.id.setting_detail_container)!!.view!!

/**
 * Runs action and returns the intent that the activity asked the system to navigate up to. The
 * system's activity client, which Robolectric leaves unanswered, is stood in for meanwhile.
 */
fun upIntentOf(action: () -> Unit): Intent? {
    var upIntent: Intent? = null
    val controller = Proxy.newProxyInstance(IActivityClientController::class.java.classLoader,
            arrayOf(IActivityClientController::class.java)) { _, method, args ->
        if (method.name == "navigateUpTo") upIntent = args[1] as Intent
        when (method.returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IActivityClientController
    val previous = ActivityClient.setActivityClientController(controller)
    try {
        action()
    } finally {
        ActivityClient.setActivityClientController(previous)
    }
    return upIntent
}
