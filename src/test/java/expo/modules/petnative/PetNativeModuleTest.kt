/*
 * Calls each PetNative function through the host. The result is checked in PetState or in
 * Robolectric's shadows of the services the module uses: alarms, notifications, widgets, downloads
 * and started activities.
 */
package expo.modules.petnative

import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import com.pridelix.app.AppTest
import com.pridelix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class PetNativeModuleTest : AppTest() {
  @Test
  fun setPetStoresTheSkinAndWritesThePageOnlyWhenItChanged() {
    call("PetNative", "setPet", "cat", "<p>1</p>")
    val page = PetState.pageFile(app)
    assertEquals("cat", PetState.skinId(app))
    assertEquals("<p>1</p>", page.readText())

    // Moving the modification time to 0 lets the next call, with the same page, show that the file
    // was not rewritten; a write would move it off 0.
    page.setLastModified(0)
    call("PetNative", "setPet", "cat", "<p>1</p>")
    assertEquals(0L, page.lastModified())
    call("PetNative", "setPet", "cat", "<p>2</p>")
    assertEquals("<p>2</p>", page.readText())
  }

  @Test
  fun setWordsMergesIntoTheStoredWords() {
    // Two calls with different keys both survive, so the second map is merged in rather than
    // replacing the first.
    call("PetNative", "setWords", mapOf("a" to "1"))
    call("PetNative", "setWords", mapOf("b" to "2"))
    assertEquals("1", PetState.word(app, "a"))
    assertEquals("2", PetState.word(app, "b"))
  }

  @Test
  fun setRemindersArmsTheEarliestFutureReminderAndClearsWhenNone() {
    val now = System.currentTimeMillis()
    // The reminders are at +60 s, +30 s and -1 s. The past one is skipped and the earliest of the
    // rest, +30 s, is armed.
    call("PetNative", "setReminders", """[{"at":${now + 60_000}},{"at":${now + 30_000}},{"at":${now - 1_000}}]""")
    assertEquals(now + 30_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)

    call("PetNative", "setReminders", "[]")
    // An empty list leaves no alarm armed.
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun dressRemindersPutsThePetOnReminderNotificationsOnly() {
    // One notification is on reminders-daily and one on other. The call returns 1, and only the
    // first gets a large icon.
    notify(1, "reminders-daily")
    val notifications = notify(2, "other")
    assertEquals(1, call("PetNative", "dressReminders"))
    assertNotNull(shadowOf(notifications).getNotification(1).getLargeIcon())
    assertNull(shadowOf(notifications).getNotification(2).getLargeIcon())
  }

  @Test
  fun setUpcomingIsShownByAPlacedWidget() {
    // createWidget places a widget with the provider's layout, so the refresh after setUpcoming
    // has a view to fill.
    val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PetWidgetProvider::class.java, R.layout.pet_widget)
    val upcoming = """[{"title":"Walk","when":"5 pm","at":${System.currentTimeMillis() + 3_600_000}}]"""
    call("PetNative", "setUpcoming", upcoming)
    assertEquals(upcoming, PetState.upcoming(app))
    val widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    assertEquals("Walk", widget.findViewById<TextView>(R.id.widget_title)!!.text.toString())
  }

  @Test
  fun pinWidgetAsksTheLauncherAndWidgetCountCountsThePlacedOnes() {
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    // With pinning unsupported, the call returns false and no widget is placed. Once it is
    // supported, the shadow places one and the count becomes 1.
    widgets.setRequestPinAppWidgetSupported(false)
    assertEquals(false, call("PetNative", "pinWidget"))
    assertEquals(0, call("PetNative", "widgetCount"))
    widgets.setRequestPinAppWidgetSupported(true)
    assertEquals(true, call("PetNative", "pinWidget"))
    assertEquals(1, call("PetNative", "widgetCount"))
  }

  @Test
  fun versionCodeIsTheManifests() {
    // The answer comes back as a Long, so 1L is compared, not 1.
    assertEquals(1L, call("PetNative", "versionCode"))
  }

  @Test
  fun downloadUpdateEnqueuesTheApkAndOpensTheInstallerWhenDone() {
    call("PetNative", "downloadUpdate", "https://example.org/app.apk", "Update")
    // Request 0 is the first one enqueued. Its shadow carries the title and MIME type the module
    // set.
    val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
    assertEquals("Update", request.title)
    assertEquals("application/vnd.android.package-archive", request.mimeType)

    // Marking the request successful and broadcasting DOWNLOAD_COMPLETE with id 0 plays out a
    // finished download.
    request.status = DownloadManager.STATUS_SUCCESSFUL
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
    idle()
    // The installer is expected as an activity started with the APK MIME type.
    assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
  }

  @Test
  fun overlayAllowedAndItsSettings() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call("PetNative", "overlayAllowed"))
    call("PetNative", "openOverlaySettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
    // The settings intent's data must end in the app's package name.
    assertTrue(intent.dataString!!.endsWith(app.packageName))
  }
}
