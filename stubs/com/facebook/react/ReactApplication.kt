// Stand-in for React Native's ReactApplication: React Native runs only on a device.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
