/*
 * A native module whose only behaviour is reporting the name RNWalletConnectPay for lookups.
 */
package com.walletconnect.reactnativemodule

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class RNWalletConnectPayModule(reactContext: ReactApplicationContext) : NativeModule {
    override fun getName() = "RNWalletConnectPay"
}
