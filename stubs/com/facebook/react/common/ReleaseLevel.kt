// Stand-in for React Native's ReleaseLevel: React Native runs only on a device.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
