// Stand-in for React Native's ReactActivityDelegate: holds the main component's name.
package com.facebook.react

open class ReactActivityDelegate(activity: ReactActivity?, val mainComponentName: String?)
