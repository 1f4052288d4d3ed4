// Stand-in for React Native's ReactNativeApplicationEntryPoint. The real one loads React Native's
// native libraries; there are none here, so loading does nothing.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}
