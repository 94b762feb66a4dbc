/*
 * Checks PetOverlay's window through the window manager's shadow: what each mode puts up, the
 * bubble and its done button, sizing, the app-in-front rule, and Mover's drag and pinch. Drawing
 * is allowed before each test, since show returns null without it. Because PetOverlay is an object
 * that outlives each application, AppTest's @After takes its window down.
 */
package expo.modules.petnative

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.pridelix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class PetOverlayTest : AppTest() {
  @Before
  fun allowDrawing() = ShadowSettings.setCanDrawOverlays(true)

  @Test
  fun alwaysShowsThePageAndStartsTheServiceOffTakesBothDown() {
    call("PetNative", "setPet", "hermes", "<p>pet</p>")
    call("PetNative", "setOnScreen", PetState.MODE_ALWAYS)
    val pet = overlayViews<WebView>().single()
    // refresh loads the page file's URI into the WebView, so lastLoadedUrl must match it.
    assertEquals(Uri.fromFile(PetState.pageFile(app)).toString(), shadowOf(pet).lastLoadedUrl)
    // showPet also starts PetOverlayService; setting MODE_OFF later goes through onModeChanged,
    // which hides the window and stops the service.
    assertEquals(PetOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    call("PetNative", "setOnScreen", PetState.MODE_OFF)
    assertNull(overlay())
    assertEquals(PetOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun showReminderNowPutsTheBubbleUp() {
    call("PetNative", "showReminderNow", "h1", "Drink water")
    assertTrue(overlayViews<TextView>().any { it.text.toString() == "Drink water" })
  }

  @Test
  fun setOverlaySizeIsClampedStoredAndSizesTheWindow() {
    call("PetNative", "setOnScreen", PetState.MODE_ALWAYS)
    // 5.0 is expected to be clamped to 2.0. resize then makes the width 96 dp times density times
    // 2, truncated to Int.
    call("PetNative", "setOverlaySize", 5.0)
    assertEquals(2.0, call("PetNative", "overlaySize"))
    assertEquals((96 * app.resources.displayMetrics.density * 2).toInt(), overlay()!!.layoutParams.width)
  }

  @Test
  fun theWindowIsDownWhileTheAppIsInFront() {
    call("PetNative", "setOnScreen", PetState.MODE_ALWAYS)
    // appInFront true hides the window. Back out of front, MODE_ALWAYS makes setAppInFront call
    // showPet again.
    call("PetNative", "appInFront", true)
    assertNull(overlay())
    call("PetNative", "appInFront", false)
    assertNotNull(overlay())
  }

  @Test
  fun doneReachesTheListeningAppThroughTheQueue() {
    val events = mutableListOf<Map<String, Any?>>()
    // With a listener present, act finds somebody listening and does not start an activity. The
    // done action waits in the queue; the first takeActions drains it, so the second returns an
    // empty list.
    host.addListener("PetNative", "overlayAction") { events += it }
    call("PetNative", "showReminderNow", "h1", "Drink water")
    // single() also proves the bubble holds exactly one button, the done one.
    overlayViews<Button>().single().performClick()
    assertEquals(1, events.size)
    assertEquals("""[{"action":"done","taskId":"h1"}]""", call("PetNative", "takeActions"))
    assertEquals("[]", call("PetNative", "takeActions"))
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun doneWithNobodyListeningOpensTheAppOnTheTask() {
    // With no listener, act starts the task's intent. The mode is not MODE_ALWAYS, so it also
    // hides the window.
    call("PetNative", "showReminderNow", "h1", "Drink water")
    overlayViews<Button>().single().performClick()
    assertEquals("pridelix://task/h1", shadowOf(app).nextStartedActivity.dataString)
    assertNull(overlay())
  }

  @Test
  fun aDragStoresThePositionAndAPinchTheSize() {
    val sizes = mutableListOf<Map<String, Any?>>()
    host.addListener("PetNative", "overlaySize") { sizes += it }
    call("PetNative", "setOnScreen", PetState.MODE_ALWAYS)
    val pet = overlayViews<WebView>().single()

    // A drag from (10,10) to (110,60): dx 100 and dy 50 pass the touch slop. The window started at
    // 0,0, so UP stores 100,50.
    touch(pet, MotionEvent.ACTION_DOWN, 10f to 10f)
    touch(pet, MotionEvent.ACTION_MOVE, 110f to 60f)
    touch(pet, MotionEvent.ACTION_UP, 110f to 60f)
    assertEquals(100, PetState.overlayX(app))
    assertEquals(50, PetState.overlayY(app))

    // The pointer index in the action's high bits marks the second finger for POINTER_DOWN and
    // POINTER_UP.
    val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    touch(pet, MotionEvent.ACTION_DOWN, 0f to 0f)
    touch(pet, MotionEvent.ACTION_POINTER_DOWN or second, 0f to 0f, 100f to 0f)
    // The span is 100 at the second finger's down and 150 on the move. Starting from size 1, 1 *
    // 150 / 100 gives 1.5, which is stored and applied by resize.
    touch(pet, MotionEvent.ACTION_MOVE, 0f to 0f, 150f to 0f)
    // POINTER_UP tells listeners the size once, so exactly one event with 1.5 is expected.
    touch(pet, MotionEvent.ACTION_POINTER_UP or second, 0f to 0f, 150f to 0f)
    // pinched is set, so UP neither stores a position nor opens the app, and x stays 100.
    touch(pet, MotionEvent.ACTION_UP, 0f to 0f)
    assertEquals(1.5f, PetState.overlaySize(app))
    assertEquals(listOf(mapOf("size" to 1.5)), sizes)
    assertEquals(100, PetState.overlayX(app))
  }

  /**
   * Builds one MotionEvent with a pointer per pair, ids 0 upward, at the given coordinates.
   * dispatchTouchEvent hands it to the WebView's Mover.
   */
  private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
  }
}
