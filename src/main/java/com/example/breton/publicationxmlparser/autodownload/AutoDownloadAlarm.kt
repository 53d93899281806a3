/*
 * Runs an hourly auto-download check from a wake-up alarm. setAlarm looks for a matching
 * PendingIntent and returns if it finds one. Otherwise it sets a repeating RTC_WAKEUP alarm that
 * starts now. Each broadcast reaches onReceive, which holds a partial wake lock until
 * AutoDownloader.check calls back. cancelAlarm removes both the alarm and the PendingIntent, so a
 * later setAlarm sets the alarm again.
 */
@file:JvmName("AutoDownloadAlarmKt")

package com.example.breton.publicationxmlparser.autodownload

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.example.breton.publicationxmlparser.util.Dlog

const val ACTION_AUTO_DOWNLOAD = "com.onevision.mirado.autodownload.alarm"

class AutoDownloadAlarm : BroadcastReceiver() {

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    private val AUTO_DOWNLOAD_CHECK_PERIOD = 60 * 60 * 1000L

    override fun onReceive(context: Context?, intent: Intent?) {
        val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The partial wake lock keeps the CPU running until AutoDownloader.check()'s thread ends.
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "")
        wl.acquire()
        Dlog.d("AutoDownloadAlarm", "fired")

        // The lock is released only when check invokes this callback.
        AutoDownloader.check {
            wl.release()
        }
    }

    fun setAlarm(context: Context) {
        // With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists, so a
        // non-null result means an earlier alarm was never cancelled.
        val alarmIntent = Intent(ACTION_AUTO_DOWNLOAD).setPackage(context.packageName).let {
            PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_NO_CREATE)
        }
        if (alarmIntent != null) {
            Dlog.d("myTag", "Alarm is already active")
            return
        }

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = Intent(ACTION_AUTO_DOWNLOAD).setPackage(context.packageName).let {
            PendingIntent.getBroadcast(context, 0, it, 0)
        }
        // The first fire time is the current time, so a check runs at once and then every period
        // after that.
        alarmMgr?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            AUTO_DOWNLOAD_CHECK_PERIOD,
            pendingIntent
        )
    }

    fun cancelAlarm(context: Context) {
        // Built from the same action, package and request code 0, so it matches the alarm set in setAlarm.
        val pendingIntent = Intent(ACTION_AUTO_DOWNLOAD).setPackage(context.packageName).let {
            PendingIntent.getBroadcast(context, 0, it, 0)
        }
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
        // Cancelling the PendingIntent itself is what lets the FLAG_NO_CREATE probe in setAlarm
        // return null again.
        pendingIntent.cancel()
    }
}
