package com.pridelix.app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric, Android's stand-in here, creates MainApplication from the manifest and
 * launches MainActivity; then, as the JS side would, a few module functions are called through the
 * host and their answers printed. The README's start command runs it; the tests leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    fun call(module: String, function: String, vararg args: Any?) {
      val answer = host.call(module, function, *args)
      shadowOf(Looper.getMainLooper()).idle()
      println("$module.$function(${args.joinToString()}) -> $answer")
    }
    call("ExactAlarms", "canSchedule")
    call("PetNative", "versionCode")
    call("PetNative", "setReminders", """[{"at":${System.currentTimeMillis() + 600_000},"title":"Water the plants"}]""")
    call("PetNative", "setOverlaySize", 3.0)
    call("PetNative", "overlaySize")
    call("PetNative", "overlayAllowed")
    call("PetNative", "widgetCount")
    call("PetNative", "takeActions")
    host.destroy()
  }
}
