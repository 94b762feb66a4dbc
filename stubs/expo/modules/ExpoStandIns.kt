// Stand-in for Expo's app-side classes: Expo's module core is source that Gradle builds, and it
// runs only on a device. It holds the members that the app calls, written from those calls.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

/** Hands the activity's creation on to the delegate that it wraps. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** Tells the packages' lifecycle listeners about the application; no package here has one. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

object ExpoReactHostFactory {
  /** The host of the app's Expo modules, as ExpoModulesPackageList names them. */
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost =
    ReactHost(context, ExpoModulesPackageList.modulesList)
}
