// Stand-in for React Native's ReactHost. getNativeModule is what JavaScript does when it looks a
// native module up by name; it gives null for a name that no package serves.
package com.facebook.react

interface ReactHost {
  fun getNativeModule(name: String): Any?
}
