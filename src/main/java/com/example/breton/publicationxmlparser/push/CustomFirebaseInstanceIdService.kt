/*
 * Handles a refreshed Firebase instance ID token by logging it and posting it to the URL from
 * AppPropertiesManager.tokenRegistrationUrl. onTokenRefresh reads the token and calls
 * sendRegistrationToServer. That method sends a form POST asynchronously with OkHttp, and the
 * outcome is only printed or logged.
 */
package com.example.breton.publicationxmlparser.push

import android.util.Log
import com.example.breton.publicationxmlparser.config.AppPropertiesManager
import com.example.breton.publicationxmlparser.util.Dlog
import com.example.breton.publicationxmlparser.util.Util
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class CustomFirebaseInstanceIdService : FirebaseInstanceIdService() {
    private val TAG = "CustomFBId"

    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The !! requires a non-null token; a null token throws here and nothing is sent.
        Dlog.d(TAG, "Refreshed token: ${refreshedToken!!}")
        Log.i(TAG, "Push token: $refreshedToken")
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(refreshedToken: String) {
        val url = AppPropertiesManager.tokenRegistrationUrl
        val client = OkHttpClient()
        // The form holds a fixed type and bundle id, the token, and the device id from
        // Util.getDeviceId.
        val formBody: RequestBody = FormBody.Builder()
                .add("aws_type", "GCM")
                .add("app_bundle_id", "com.example.newsreader")
                .add("token", refreshedToken)
                .add("device_id", Util.getDeviceId(this))
                .build()
        val request: Request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()

        // enqueue returns at once and the callbacks run on OkHttp's threads; a failure is only
        // printed, with no retry.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                response.body()?.let {
                    // string() reads the whole body, which can be read only once.
                    Dlog.d(TAG, "registry.example Response: ${it.string()}")
                }
            }
        })
    }

}
