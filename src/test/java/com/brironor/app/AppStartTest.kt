/*
 * Starts the app under Robolectric and checks what a launch needs: the activity's delegate chain
 * with its main component, each native module the host must serve by name, and how a back press
 * behaves on the root screen at two SDK levels. The back test forces SDK_INT to R and restores it
 * in a finally block, so the second half and later tests run at Robolectric's own level.
 */
package com.brironor.app

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.walletconnect.reactnativemodule.RNWalletConnectModuleModule
import com.walletconnect.reactnativemodule.RNWalletConnectPayModule
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.nearbyble.NearbyBleModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsTheApp() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // The app's own delegate sits inside Expo's wrapper, and both casts fail if either layer is
    // missing.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    assertEquals("main", delegate.mainComponentName)

    val nearby = app.reactHost.getNativeModule("NearbyBle") as NearbyBleModule
    // Nothing here turns on the Bluetooth LE feature that the harness sets, so getState gives
    // unsupported.
    assertEquals("unsupported", nearby.call("getState"))
    assertTrue(app.reactHost.getNativeModule("RNWalletConnectModule") is RNWalletConnectModuleModule)
    assertTrue(app.reactHost.getNativeModule("RNWalletConnectPay") is RNWalletConnectPayModule)
  }

  @Test
  fun backOnTheRootScreen() {
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      // At R the root activity must move its task back and stay alive; at the restored level the
      // next one must finish.
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
