// Stand-in for Expo's modules package: the React package that serves the app's Expo modules.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage
