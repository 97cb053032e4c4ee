/*
 * Gives the React host exactly one native module, a DeviceModule built on the context it is
 * handed.
 */
package host.exp.exponent.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class DevicePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DeviceModule(reactContext))
}
