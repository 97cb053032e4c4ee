/*
 * Bridges a React Native screen to subscription billing and OpenVPN connections, reporting every
 * outcome as an "Event" emitted to JavaScript. initialise creates the BillingProcessor, and
 * onBillingInitialized then refreshes the subscription state and sends the price. connect stores
 * the server in lastServer and launches a purchase when isVip is false; a successful billing
 * result retries connect with that server. When the user is subscribed, connect builds a
 * VpnProfile from the server's config text, stores it as the only profile and requests VPN
 * permission. The activity-result handlers then bind the VPN service into mService and start
 * OpenVPN, and disconnect stops the connection through mService.
 */
package host.exp.exponent.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.App
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import host.exp.exponent.modules.openvpn.EasyOpenVPNService

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

class DeviceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, BillingProcessor.IBillingHandler {

    /**
     * Filled only by refreshStatusBilling(true); readPrice sends nothing while it is null.
     */
    var skuDetails: SkuDetails? = null
    /**
     * Kept so that the billing activity result can call connect again with the same server after a
     * purchase.
     */
    private var lastServer: ReadableMap? = null
    /**
     * Request code for the VPN permission screen; the activity-result handlers match results
     * against it.
     */
    var VpnRequestCode : Int = 1103

    var key: String = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
    var merchantID: String = "YOUR_MERCHANT_ID"
    var subscriptions: List<String> = listOf("premium")
    /**
     * Created by initialise; pay and connect dereference it with !!, so they need initialise to
     * have run first.
     */
    var bp: BillingProcessor? = null
    /**
     * Built by connect and read with !! once VPN permission is granted, so it must be set before a
     * VpnRequestCode result arrives.
     */
    var vp: VpnProfile? = null
    var tariffs: Map<String, WritableMap> = emptyMap()
    var isVip: Boolean = false
    val mainTarif: String = "premium"

    // Handles billing results and the VPN permission result delivered to the activity
    init {
        reactContext.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
                // handleActivityResult returns true only for results that belong to billing; then
                // RESULT_OK retries connect with lastServer and no callback.
                if (bp?.handleActivityResult(requestCode, resultCode, data) == true) {
                    if (resultCode == Activity.RESULT_OK)
                        connect(lastServer, null)
                    else
                        emit(mapOf("statusConnection" to false))
                    super.onActivityResult(activity, requestCode, resultCode, data)
                }
                // VPN checks run on every result, independently of the billing branch above.
                if (requestCode == VpnRequestCode && resultCode == Activity.RESULT_OK) {
                    val intent = vp!!.prepareStartService(activity)
                    intent.action = "de.blinkt.openvpn.START_SERVICE"
                    activity?.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
                    VPNLaunchHelper.startOpenVpn(vp, activity)
                }
                if (requestCode == VpnRequestCode && resultCode == Activity.RESULT_CANCELED) {
                    emit(mapOf("statusConnection" to false))
                }
            }
        })
    }

    fun refreshStatusBilling(isFirst:Boolean = false ){
        // A null bp gives null, not false, so the method continues; isVip is reset and "false" is
        // emitted.
        if(bp?.isInitialized == false) return
        isVip = false
        val billing = bp
        if (billing != null) {
            billing.loadOwnedPurchasesFromGoogle()
            // Once one subscription is found active, later ones are not checked. With isFirst set,
            // skuDetails ends up holding the details of the last entry in the list.
            subscriptions.forEach {
                if(isFirst)
                    skuDetails = billing.getSubscriptionListingDetails(it)
                if(!isVip)
                    isVip = billing.isSubscribed(it)
            }
        }
        // Sent as the string "true" or "false", because emit converts every non-array value with
        // toString.
        emit(mapOf("isVip" to isVip))
    }

    fun readPrice(){
        if(skuDetails == null) return
        var priceText = Arguments.createArray()
        val priceInfo = Arguments.createMap()
        // Falls back to the numeric priceValue as text when priceText is null.
        priceInfo.putString("priceText",skuDetails!!.priceText ?: skuDetails!!.priceValue.toString())
        priceInfo.putString("id", skuDetails!!.productId)
        priceInfo.putString("period", skuDetails!!.subscriptionPeriod)
        priceInfo.putString("title", skuDetails!!.title)
        priceInfo.putString("description", skuDetails!!.description)
        priceText.pushMap(priceInfo)
        // Emits a one-element array; isVip follows as a separate event.
        emit(mapOf("tariffs" to priceText))
        emit(mapOf("isVip" to isVip))
    }

    @ReactMethod
    fun initialise(cb: Callback) {
        bp = BillingProcessor(currentActivity, key, merchantID, this)
        bp!!.initialize();
        // The callback and the init event fire as soon as initialize() returns; subscription
        // status and prices arrive later through onBillingInitialized.
        cb.invoke(null, null)
        emit(mapOf("init" to true))
        // Forwards every OpenVPN state change and connected-profile UUID to JavaScript.
        VpnStatus.addStateListener(object : VpnStatus.StateListener {
            override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?) {
                emit(mapOf("vpnState" to state))
            }
            override fun setConnectedVPN(uuid: String?) {
                emit(mapOf("uuid" to uuid))
            }
        })

    }

    /**
     * WritableArray values are put as arrays and everything else as a string, e.g. mapOf("isVip"
     * to false) becomes {isVip: "false"}, and a null value becomes "null".
     */
    private fun emit(data: Map<String, Any?>) {
        var dataWritableMap = Arguments.createMap()
        data.keys.forEach {
            val dataElement = data.get(it)
            if(dataElement is WritableArray)
                dataWritableMap.putArray(it, dataElement)
            else dataWritableMap.putString(it, dataElement.toString())
        }
        this.reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("Event",dataWritableMap)
    }

    private fun emitError(data: String) {
        emit(mapOf("error" to data))
    }

    @Throws(ConfigParser.ConfigParseError::class, IOException::class)
    fun profile(ovpn: String, login: String?, password: String?): VpnProfile {
        // Parses the config text as UTF-8 through a reader, so ConfigParser reads it like a file.
        val inputAsStream: InputStream = ByteArrayInputStream(ovpn.toByteArray(Charset.forName("UTF-8")))
        val br = BufferedReader(InputStreamReader(inputAsStream))
        val cp = ConfigParser()
        cp.parseConfig(br)
        val profile = cp.convertProfile()
        profile.mAllowedAppsVpnAreDisallowed = true
        // The profile is named after the device model; connect finds it again with
        // getProfileByName(Build.MODEL).
        profile.mName = Build.MODEL
        // Credentials are set only when non-null; connect passes an empty string for missing keys,
        // and that empty string is stored.
        if (login != null) {
            profile.mUsername = login
        }
        if (password != null) {
            profile.mPassword = password
        }
        return profile
    }

    @ReactMethod
    fun pay(id: String, cb: Callback?){
        bp!!.purchase(currentActivity,id)
        // The callback only confirms that the purchase flow was launched; the outcome arrives
        // through onProductPurchased or onBillingError.
        cb?.invoke(null, Build.MODEL)
    }

    @ReactMethod
    fun connect(server: ReadableMap?, cb: Callback?) {
        // Any exception is caught and passed to the callback as its first argument, with null as
        // the result.
        try {
            lastServer = server
            // Billing state is re-read on every connect, so isVip reflects the current purchases.
            refreshStatusBilling()
            if (!isVip) {
                // Server id and config go to the purchase as extra parameters; after a successful
                // purchase, the activity result calls connect again from lastServer.
                val bundle = Bundle().apply {
                    putString("id", server!!.getString("id"))
                    putString("ovpn",server.getString("ovpn"))
                }
                bp!!.purchase(currentActivity, mainTarif, null, bundle)
                cb?.invoke(null, Build.MODEL)
                return
            }

            var ac =  currentActivity;
            App.connection_status = 1

            val ovpn = server!!.getString("ovpn");
            val login = if(server.hasKey("ovpn_login")) server.getString("ovpn_login") else "";
            val password = if(server.hasKey("ovpn_password")) server.getString("ovpn_password") else "";

            vp = if (ovpn != null) {
                profile(ovpn,  login, password)
            } else null

            var profileManager = ProfileManager.getInstance(ac)
            // Clears all stored profiles, so only this server's profile remains.
            profileManager.removeProfiles()
            profileManager.addProfile(vp)
            profileManager.saveProfileList(ac)
            profileManager.saveProfile(ac, vp)
            // Looks up the profile just saved to obtain its UUID for the permission intent.
            val profile = profileManager.getProfileByName(Build.MODEL)

            // A non-null intent means VPN permission is still needed; its result returns with
            // VpnRequestCode to the activity-result listener.
            val intent = EasyOpenVPNService.prepare(ac)
            val prefix = ac!!.packageName
            if (intent != null) {
                intent.putExtra(prefix + ".profileUUID", profile.uuid.toString())
                intent.putExtra(prefix + ".profileVersion", 0)
                ac.startActivityForResult(intent, VpnRequestCode)
            } else
                onActivityResult(ac, VpnRequestCode, Activity.RESULT_OK, null)

            cb?.invoke(null, Build.MODEL)
        }catch (e: Exception){
            cb?.invoke(e.toString(),null)
        }
    }

    @ReactMethod
    fun disconnect(server:ReadableMap?, cb: Callback) {
        try {
            App.connection_status = 0
            EasyOpenVPNService.abortConnectionVPN = true
            // Marks the profile as disconnected before the service is asked to stop.
            ProfileManager.setConntectedVpnProfileDisconnected(currentActivity)

            // mService is null until the VPN service has been bound, and then only the flags above
            // are changed.
            if (mService != null) {
                try {
                    mService!!.stopVPN(false)
                }catch (e: RemoteException) {
                    val event = Bundle()
                    event.putString("device_id", App.device_id)
                    event.putString("exception","MA18$e")
                    // Rethrown so that the outer catch reports it through the callback.
                    throw e
                }
            }
            cb.invoke(null, Build.MODEL)
        }catch (e: Exception){
            cb.invoke(e.toString(),null)
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        bp?.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == VpnRequestCode && resultCode == Activity.RESULT_OK) {
			// Binding through mConnection fills mService, which disconnect later uses to stop the
			// VPN.
			val intent = vp!!.prepareStartService(activity)
			intent.action = "de.blinkt.openvpn.START_SERVICE"
			activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
            VPNLaunchHelper.startOpenVpn(vp, activity)
        }
        if (requestCode == VpnRequestCode && resultCode == Activity.RESULT_CANCELED) {
                emit(mapOf("statusConnection" to false))
        }
    }

    /**
     * JavaScript reaches this module under the name "Device".
     */
    override fun getName(): String = "Device"

    var mService: IOpenVPNServiceInternal? = null
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Wraps the binder as the OpenVPN service's internal interface; it is cleared again
            // when the service disconnects.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }
        override fun onServiceDisconnected(className: ComponentName) {
            mService = null
        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Re-reads the subscriptions after a purchase, so JavaScript gets the updated isVip.
        refreshStatusBilling()
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // For an item already owned, purchases are re-read instead of reporting an error.
        if(errorCode == Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            refreshStatusBilling(true)
            return
        }
        if (error != null && error.message != null)
            emitError(error.message.toString())
        else
            emitError("Problem with billing")
        // Any other billing error also counts as a failed connection attempt.
        emit(mapOf("statusConnection" to false))
    }

    override fun onBillingInitialized() {
        // isFirst loads skuDetails first; readPrice needs it and returns early without it.
        refreshStatusBilling(true)
        readPrice()
    }

    fun onDestroy() {
        // Releases the billing processor when one was created.
        if(bp != null) bp!!.release()
    }

    /**
     * Required by ActivityEventListener; new intents need no handling here.
     */
    override fun onNewIntent(intent: Intent) {
    }


}
