// Stand-in for the device's part under Robolectric, for the start (src/run) and the tests: a
// device has an ANDROID_ID, grants the app the BILLING permission its manifest asks for, has the
// Play Store's billing service to bind (here the unpaid BillingServiceStandIn), and reaches the
// publisher's servers (here StandInServer). Robolectric does none of this by itself.
package com.example.breton.standin

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import com.android.vending.billing.BillingServiceStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow

object Device {
    private val billingIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending")

    /** One stand-in server for the whole JVM; the proxy settings point the app's URLs at it. */
    val server: StandInServer by lazy { StandInServer.start() }

    private var billingService: Service? = null

    /**
     * Installs the Play Store's billing service and grants BILLING. It must run before the
     * application is created (@LazyApplication(ON)), since App binds billing in onCreate.
     */
    fun installPlayStore(service: Service = BillingServiceStandIn()) {
        val instrumentation = Shadow.extract<Any>(InstrumentationRegistry.getInstrumentation())
        invoke(instrumentation, "grantPermissions", arrayOf("com.android.vending.BILLING"))
        invoke(instrumentation, "setComponentNameAndServiceForBindServiceForIntent", billingIntent,
                ComponentName("com.android.vending", service.javaClass.name), service.onBind(billingIntent)!!)
        billingService = service
    }

    /** Creates App from the manifest with this device's id, then starts the billing service. */
    fun boot() {
        server
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        billingService?.let { ServiceController.of(it, billingIntent).create() }
        billingService = null
    }

    /** Runs the main looper until the app's background work has been quiet for quietMillis. */
    fun settle(quietMillis: Long = 1500, timeoutMillis: Long = 20000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMillis
        var quietSince = System.currentTimeMillis()
        var requests = server.requests.size
        while (System.currentTimeMillis() < end) {
            val busy = !looper.isIdle || server.requests.size != requests
            requests = server.requests.size
            looper.idle()
            if (busy) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince >= quietMillis) return
            Thread.sleep(50)
        }
    }

    /** Runs the main looper until condition holds, or fails after timeoutMillis. */
    fun waitFor(timeoutMillis: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun invoke(target: Any, name: String, vararg args: Any) {
        val method = generateSequence<Class<*>>(target.javaClass) { it.superclass }
                .flatMap { it.declaredMethods.asSequence() }
                .first { it.name == name && it.parameterCount == args.size }
        method.isAccessible = true
        method.invoke(target, *args)
    }
}
