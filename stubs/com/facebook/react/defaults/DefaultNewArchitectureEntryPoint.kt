// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture's settings.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
