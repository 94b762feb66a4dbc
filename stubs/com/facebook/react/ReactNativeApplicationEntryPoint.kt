// Stand-in for React Native's entry point: on a device it loads React Native's native libraries,
// which no JVM can load, so there is nothing to do here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
