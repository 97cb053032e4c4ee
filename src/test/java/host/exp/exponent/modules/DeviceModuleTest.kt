/*
 * Tests DeviceModule against DeviceHost, with a Store whose premium item only the test can mark as
 * owned. started builds a host and runs initialise first. connected goes on with premium owned: it
 * connects, expects the VPN consent request and answers it with RESULT_OK. Each test then checks
 * callback arguments, the ordered values of emitted events and the stubbed VPN library's state.
 * Static state such as ProfileManager's profiles and the abort flag outlives a host, so tests read
 * the latest values.
 */
package host.exp.exponent.modules

import android.app.Activity.*
import android.content.Intent
import android.os.Build
import com.android.vending.billing.PlayBillingService
import de.blinkt.openvpn.core.*
import host.exp.exponent.modules.openvpn.EasyOpenVPNService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class DeviceModuleTest {
    /** Only test code marks `premium` owned. */
    class Store : PlayBillingService() {
        /**
         * owned is protected in the stub, so a subclass is needed. Returns the same store, so
         * Store().own() can be passed straight to started.
         */
        fun own() = apply { owned.add("premium") }
    }

    /**
     * Callback arguments on success: no error, then Build.MODEL, which is also the name the saved
     * profile is found under.
     */
    private val ok = listOf(null, Build.MODEL)
    private fun started(store: PlayBillingService = Store()) = DeviceHost(store).apply { call { module.initialise(it) } }
    /**
     * Request code of the next activity started for a result, or null when there is none; reading
     * it removes it from Robolectric's queue.
     */
    private fun DeviceHost.asked() = shadowOf(activity).nextStartedActivityForResult?.requestCode
    private fun DeviceHost.connect() = call { module.connect(server(), it) }
    /**
     * Requires exactly one error event with this text and exactly one statusConnection of false.
     */
    private fun DeviceHost.declined() = assertEquals(listOf("Problem with billing", "false"), values("error") + values("statusConnection"))
    private fun connected() = started(Store().own()).apply {
        assertEquals(ok, connect())
        // With VpnService.prepare giving an intent, connect starts the consent activity with code
        // 1103; RESULT_OK then lets the profile start.
        assertEquals(1103, asked())
        result(1103, RESULT_OK)
    }

    @Test
    fun initialise() = DeviceHost(Store()).run {
        // A stray result delivered before initialise; the checks below show it adds no events.
        result(1, 0)
        assertEquals(listOf(null, null), call { module.initialise(it) })
        assertEquals(listOf("true"), values("init"))
        // isVip may be sent more than once, and every copy must be false because this store owns
        // nothing.
        assertEquals(setOf("false"), values("isVip").toSet())
        val listing = mapOf("priceText" to "$4.99", "id" to "premium", "period" to "P1M", "title" to "Premium", "description" to "All")
        // Traced from the store's JSON: productId becomes id, price becomes priceText and
        // subscriptionPeriod becomes period.
        assertEquals(listOf(listing), values("tariffs").first())
    }

    @Test
    fun payIsDeclinedButAnOwnedItemIsReread() = started().run {
        assertEquals(ok, call { module.pay("premium", it) })
        declined()
        val seen = context.events.size
        // After this billing error, exactly one event follows: isVip false, since the store still
        // owns nothing.
        module.onBillingError(7, null)
        assertEquals(listOf(mapOf("isVip" to "false")), context.events.drop(seen).map { it.value })
    }

    @Test
    fun connectUnpaidOffersPremium() = started().run {
        assertEquals(ok, connect())
        // Unpaid, the module never asks for VPN consent.
        assertNull(asked())
        declined()
    }

    @Test
    fun connectStartsTheSavedProfile() = connected().run {
        // Owning premium makes the latest isVip true.
        assertEquals("true", values("isVip").last())
        val profile = ProfileManager.getInstance(activity).getProfileByName(Build.MODEL)
        // From the default server(): the remote line gives host and port, and ovpn_login and
        // ovpn_password give the credentials.
        assertEquals(listOf("vpn.example.com", "443", "alice", "pw"), listOf(profile.mServerName, profile.mServerPort, profile.mUsername, profile.mPassword))
        assertEquals(listOf(profile.uuid.toString()), values("uuid"))
        // CONNECTED comes from the stubbed service once call delivers the start intent.
        assertEquals(listOf("CONNECTED"), values("vpnState"))
    }

    @Test
    fun disconnectStopsTheTunnel() = connected().run {
        assertEquals(ok, call { module.disconnect(server(), it) })
        // NOPROCESS shows the stop reached the base service with replaceConnection false.
        assertEquals(listOf("CONNECTED", "NOPROCESS"), values("vpnState"))
        assertEquals(0, App.connection_status)
        // The one-shot flag is back to false once the stop has read it.
        assertFalse(EasyOpenVPNService.abortConnectionVPN)
    }

    @Test
    fun onDestroyReleasesBilling() = started().run {
        module.onDestroy()
        assertFalse(module.bp!!.isInitialized)
    }

    @Test
    fun connectBranches() {
        started(Store().own()).run {
            connect()
            assertEquals(1103, asked())
            // Declining consent reports statusConnection false.
            result(1103, RESULT_CANCELED)
            assertEquals(listOf("false"), values("statusConnection"))
        }
        started(Store().own()).run {
            // dev tun gives no remote line, so the parser throws; the module hands the error's
            // text back as the callback's first argument.
            assertTrue(call { module.connect(server("dev tun"), it) }[0].toString().contains("ConfigParseError"))
        }
        val store = Store()
        started(store).run {
            connect()
            store.own()
            // The store owns premium before the result carrying a premium purchase arrives under
            // code 32459; the module then goes on to ask for consent.
            result(32459, RESULT_OK, Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{productId:premium}"))
            assertEquals(1103, asked())
        }
        // A null prepare result means consent is already held, so the profile starts without any
        // activity being asked for.
        ShadowVpnService.setPrepareResult(null)
        started(Store().own()).run {
            connect()
            assertNull(asked())
            assertEquals(listOf("CONNECTED"), values("vpnState"))
        }
    }
}
