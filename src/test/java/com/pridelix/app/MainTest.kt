/*
 * Checks what the app's start sets up and how back behaves on two Android levels. Each test runs
 * on the activity AppTest builds before it, and back builds a second activity of its own.
 */
package com.pridelix.app

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainTest : AppTest() {
  @Test
  fun startSetsTheReleaseLevelTheThemeAndCreatesTheModules() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertNotNull(host.module("ExactAlarms"))
    assertNotNull(host.module("PetNative"))
  }

  @Test
  fun backOnAndroid11MovesTheTaskBackAndFinishesOnlyWhenItCant() {
    // sdk(30) stays in force until AppTest's @After sets 35 again, so both activities built by
    // back below see Android 11.
    sdk(30)
    val root = back(taskRoot = true)
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)
    assertTrue(back(taskRoot = false).isFinishing)
  }

  @Test
  fun backLaterIsTheDefault() {
    val root = back(taskRoot = true)
    assertFalse(shadowOf(root).isTaskMovedToBack)
    assertTrue(root.isFinishing)
  }

  private fun back(taskRoot: Boolean) =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
      shadowOf(this).setIsTaskRoot(taskRoot)
      onBackPressed()
    }
}
