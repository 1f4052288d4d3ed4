// Stand-in for Expo's Exceptions.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context is no longer there.")
}
