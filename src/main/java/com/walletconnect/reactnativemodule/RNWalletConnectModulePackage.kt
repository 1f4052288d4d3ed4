/*
 * Registers two native modules with React Native by name. getModule builds a fresh module for each
 * of the two known names and returns null for any other name. The info provider describes the same
 * two names with their class names and flag sets. The two ReactModuleInfo entries differ only in
 * the fifth flag, which is true for RNWalletConnectModule and false for RNWalletConnectPay, while
 * the last flag is true for both.
 */
package com.walletconnect.reactnativemodule

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RNWalletConnectModulePackage : TurboReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (name) {
            "RNWalletConnectModule" -> RNWalletConnectModuleModule(reactContext)
            "RNWalletConnectPay" -> RNWalletConnectPayModule(reactContext)
            else -> null
        }

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(
            "RNWalletConnectModule" to ReactModuleInfo(
                "RNWalletConnectModule",
                "RNWalletConnectModule",
                false,
                false,
                true,
                false,
                true
            ),
            "RNWalletConnectPay" to ReactModuleInfo(
                "RNWalletConnectPay",
                "RNWalletConnectPay",
                false,
                false,
                false,
                false,
                true
            )
        )
    }
}
