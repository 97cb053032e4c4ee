/*
 * Builds a Robolectric host for DeviceModule and runs its JavaScript-facing methods in order,
 * printing what each returns and emits. DeviceHost sets up an activity and a
 * ReactApplicationContext. It makes binds to Play billing reach the given store, and binds with
 * the VPN service's START_SERVICE action reach one EasyOpenVPNService instance. It then takes the
 * module from DevicePackage. call runs one module method, drains the main looper and feeds any
 * VpnService start intents to that same service, so tunnel state events arrive before it returns.
 * The other helpers replay activity results, read event values back and build a server map.
 */
package host.exp.exponent.modules

import android.app.Activity
import android.content.*
import android.net.VpnService
import android.os.Looper
import com.android.vending.billing.PlayBillingService
import com.facebook.react.bridge.*
import de.blinkt.openvpn.core.OpenVPNService
import host.exp.exponent.modules.openvpn.EasyOpenVPNService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/** The hosts' part: an activity, Play's and the VPN's services bound, the module from [DevicePackage]. */
class DeviceHost(store: PlayBillingService) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ReactApplicationContext(activity.application)
    private val app = shadowOf(activity.application)
    private val vpn = Robolectric.buildService(EasyOpenVPNService::class.java)
    val module = DevicePackage().createNativeModules(context).single() as DeviceModule

    init {
        // Runs the background part of any AsyncTask at once on the calling thread; work it posts
        // back still waits on the main looper, which call idles.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // The listing the store returns for a premium request; the tests expect these fields back
        // renamed, for example price $4.99 as priceText.
        store.catalogue["premium"] = """{"productId":"premium","price":"$4.99","subscriptionPeriod":"P1M","title":"Premium","description":"All"}"""
        val play = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        // Only a bind whose intent matches this action and package reaches store's binder, so the
        // module must bind with exactly these.
        app.setComponentNameAndServiceForBindServiceForIntent(play, ComponentName(play.`package`!!, "Play"), store)
        val bind = Intent(OpenVPNService.START_SERVICE).setPackage(activity.packageName)
        // The service is created once here; its START_SERVICE binder answers binds, and call later
        // sends start intents to this same instance.
        app.setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(activity, "Vpn"), vpn.create().get().onBind(bind))
        // Without this, getCurrentActivity in the module's base class returns null.
        context.onHostResume(activity)
    }

    /** Calls the module as JavaScript would; runs the main thread and starts the VPN service, as Android would. */
    fun call(job: (Callback) -> Unit): List<Any?> {
        var args = emptyList<Any?>()
        // Keeps only the last invoke's arguments; a callback that is never invoked leaves the
        // empty list.
        job(Callback { args = it.toList() })
        // Runs what the call posted to the main thread, such as bind callbacks, before results are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric queues started services instead of running them; this drains the queue until
        // null. VPN starts are run on the built service, which sends the state events, and every
        // other start is dropped.
        generateSequence { app.nextStartedService }.filter { it.action == VpnService.SERVICE_INTERFACE }
            .forEach { vpn.withIntent(it).startCommand(0, 1) }
        return args
    }

    /**
     * Sends the result through the context to every registered listener, then idles and drains
     * starts like any call.
     */
    fun result(requestCode: Int, resultCode: Int, data: Intent? = null) = call { context.onActivityResult(activity, requestCode, resultCode, data) }

    /**
     * Collects the key's value from every event sent so far, in order; events without it are
     * skipped, and a payload that is not a map throws.
     */
    fun values(key: String) = context.events.mapNotNull { (it.value as Map<*, *>)[key] }

    /**
     * The default config yields host vpn.example.com and port 443 from its remote line. The
     * comment line is ignored and the <ca> block is skipped by the parser.
     */
    fun server(ovpn: String = "# comment\nremote vpn.example.com 443\n<ca>\nCERT\n</ca>") = Arguments.createMap()
        .apply { putString("id", "7"); putString("ovpn", ovpn); putString("ovpn_login", "alice"); putString("ovpn_password", "pw") }
}

@RunWith(RobolectricTestRunner::class)
class DeviceExample {
    @Test
    fun run() = DeviceHost(PlayBillingService()).run {
        // All calls share one host, so each sees the state left by those before it.
        for ((name, job) in listOf<Pair<String, (Callback) -> Unit>>("initialise" to { module.initialise(it) },
                "pay(premium)" to { module.pay("premium", it) }, "pay('')" to { module.pay("", it) },
                "connect" to { module.connect(server(), it) }, "disconnect" to { module.disconnect(server(), it) })) {
            // Counted before the call, so only the events that call caused are printed.
            val seen = context.events.size
            println("$name: callback ${call(job)}")
            context.events.drop(seen).forEach { println("  ${it.key} ${it.value}") }
        }
        module.onDestroy()
        println("onDestroy: billing initialised ${module.bp!!.isInitialized}")
    }
}
