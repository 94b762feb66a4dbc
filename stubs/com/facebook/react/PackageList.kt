// Stand-in for React Native's generated PackageList: no native React package is in this app, so
// the list is empty. The Expo modules come from expo.modules.ExpoModulesPackageList.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<Any>
    get() = ArrayList()
}
