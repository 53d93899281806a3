/*
 * Stand-in for the Firebase Instance ID library (com.google.firebase.iid), which no registry reachable here serves
 * in a version that still has FirebaseInstanceIdService. Written from the calls in
 * push/CustomFirebaseInstanceIdService.kt: the token source. The token is made once, as a random UUID, and stays
 * the same for as long as the process lives.
 */
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** The token of this app instance. */
    val token: String? by lazy { UUID.randomUUID().toString() }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
