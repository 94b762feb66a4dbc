package com.pridelix.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import expo.modules.petnative.PetOverlay
import expo.modules.petnative.PetState
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The app as Android starts it: MainApplication, then MainActivity, whose start creates the modules. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  lateinit var activity: MainActivity
  val app get() = activity.application as MainApplication
  val host get() = app.reactHost
  val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

  @Before
  fun startApp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  @After
  fun stopApp() {
    // The overlay is an object: take its window down before the next test's application.
    PetState.setMode(app, PetState.MODE_OFF)
    PetOverlay.setAppInFront(app, false)
    PetOverlay.onModeChanged(app)
    host.destroy()
    sdk(35)
  }

  /** A function called as the JS side calls it, with what it posted to the main thread run. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    host.call(module, function, *args).also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

  /** The overlay's window, when it is up. */
  fun overlay(): View? =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views
      .singleOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  /** The overlay's views of a type. */
  inline fun <reified T : View> overlayViews(): List<T> = overlay()!!.tree().filterIsInstance<T>()

  fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

  /** A notification posted on a channel, as another part of the app posts its reminders. */
  fun notify(id: Int, channel: String): NotificationManager {
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    notifications.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH))
    notifications.notify(id, Notification.Builder(app, channel).setSmallIcon(R.drawable.pet_hermes).build())
    return notifications
  }
}
