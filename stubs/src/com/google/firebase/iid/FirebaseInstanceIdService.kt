/*
 * Stand-in for the Firebase Instance ID library (com.google.firebase.iid), which no registry reachable here serves
 * in a version that still has FirebaseInstanceIdService. Written from push/CustomFirebaseInstanceIdService.kt: a
 * started Service that is told the token was refreshed. Each start of the service is such a refresh, so that the
 * subclass can post FirebaseInstanceId's token; the service then stops.
 */
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    /** Called when the token of FirebaseInstanceId is new or has changed. */
    open fun onTokenRefresh() {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null
}
