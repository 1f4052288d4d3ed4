package com.facebook.react

import android.app.Application
import com.walletconnect.reactnativemodule.RNWalletConnectModulePackage
import expo.modules.ExpoModulesPackage
import expo.modules.nearbyble.NearbyBleModule

/**
 * The app's React Native packages, in the order a generated list gives them.
 */
class PackageList(application: Application) {
  /**
   * Each read builds new package instances, so a caller that needs one set should keep the list it
   * got.
   */
  val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(listOf(NearbyBleModule::class.java)),
      RNWalletConnectModulePackage(),
    )
}
