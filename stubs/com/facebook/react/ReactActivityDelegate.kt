// Stand-in for React Native's ReactActivityDelegate: React Native runs only on a device. It holds
// the members that the app calls, written from those calls.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
  protected val activity: Activity,
  val mainComponentName: String?,
) {
  /** Starts the application's host, which creates the modules the JS side calls. */
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start()
  }
}
