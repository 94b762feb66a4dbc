package expo.modules

import expo.modules.exactalarms.ExactAlarmsModule
import expo.modules.kotlin.modules.Module
import expo.modules.petnative.PetNativeModule

/** The app's Expo modules, as Expo's autolinking would list them; the host creates each one. */
object ExpoModulesPackageList {
  val modulesList: List<Class<out Module>> = listOf(
    ExactAlarmsModule::class.java,
    PetNativeModule::class.java,
  )
}
