// Stand-in for Expo's ExpoReactHostFactory. Its host keeps the packages it is given: it creates
// each Expo module once, with the React context set, and asks a TurboReactPackage for a module by
// name the first time JavaScript looks that name up.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    Host(ReactApplicationContext(context), packageList)

  private class Host(
    private val reactContext: ReactApplicationContext,
    private val packages: List<ReactPackage>,
  ) : ReactHost {
    private val modules = HashMap<String, Any>()

    private val expoModules: Map<String, Module> by lazy {
      packages.filterIsInstance<ExpoModulesPackage>()
        .flatMap { it.modules }
        .map { type -> type.getDeclaredConstructor().newInstance().also { it.appContext.reactContext = reactContext } }
        .associateBy { it.definitionData.name }
    }

    @Synchronized
    override fun getNativeModule(name: String): Any? =
      modules[name] ?: (expoModules[name] ?: packages.filterIsInstance<TurboReactPackage>()
        .firstNotNullOfOrNull { it.getModule(name, reactContext) })
        ?.also { modules[name] = it }
  }
}
