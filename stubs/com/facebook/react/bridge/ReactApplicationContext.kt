// Stand-in for React Native's ReactApplicationContext: the application's context as React sees it.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(base: Context) : ContextWrapper(base)
