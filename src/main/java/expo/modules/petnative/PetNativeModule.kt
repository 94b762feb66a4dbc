package expo.modules.petnative

import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

/** Bridge between the app's JS and the native pet: the overlay, the home-screen widget,
 *  reminders and updates. */
class PetNativeModule : Module() {
  private val main = Handler(Looper.getMainLooper())

  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("No React context")

  override fun definition() = ModuleDefinition {
    Name("PetNative")

    // Sent when the overlay is acted on and when its size changes.
    Events("overlayAction", "overlaySize")

    OnCreate {
      live = WeakReference(this@PetNativeModule)
    }

    OnDestroy {
      if (live?.get() === this@PetNativeModule) live = null
      if (listening?.get() === this@PetNativeModule) listening = null
    }

    OnStartObserving("overlayAction") {
      listening = WeakReference(this@PetNativeModule)
    }

    OnStopObserving("overlayAction") {
      if (listening?.get() === this@PetNativeModule) listening = null
    }

    // Takes the actions queued by the overlay. The app asks for them itself, since an
    // overlay action sent while nobody listens reaches no one.
    Function("takeActions") { PetState.takeActions(context) }

    // Shows any reminder that is due.
    Function("dressReminders") { PetAlarmReceiver.dress(context) }

    // Stores the skin's id and its page. The widget is always refreshed; the overlay only
    // when the page actually changed.
    Function("setPet") { skinId: String, page: String ->
      val file = PetState.pageFile(context)
      val changed = !file.exists() || file.readText() != page
      PetState.setSkinId(context, skinId)
      if (changed) file.writeText(page)
      main.post {
        PetWidgetProvider.refresh(context)
        if (changed) PetOverlay.refresh(context)
      }
      Unit
    }

    // Stores where the overlay is shown and lets it react.
    Function("setOnScreen") { mode: String ->
      PetState.setMode(context, mode)
      main.post { PetOverlay.onModeChanged(context) }
      Unit
    }

    // Asks the launcher to pin the widget; false when the launcher can't.
    Function("pinWidget") {
      val appWidgets = AppWidgetManager.getInstance(context)
      if (!appWidgets.isRequestPinAppWidgetSupported) {
        false
      } else {
        appWidgets.requestPinAppWidget(ComponentName(context, PetWidgetProvider::class.java), null, null)
      }
    }

    // The installed build's versionCode.
    Function("versionCode") {
      val info = context.packageManager.getPackageInfo(context.packageName, 0)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    // Downloads the APK through the system downloader; the receiver handles the finished download.
    Function("downloadUpdate") { url: String, title: String ->
      val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val downloadId = manager.enqueue(
        DownloadManager.Request(Uri.parse(url))
          .setTitle(title)
          .setMimeType(APK_TYPE)
          // The notification stays once the download has completed.
          .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "Pridelix-update-${System.currentTimeMillis()}.apk")
      )
      val finished = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
          context.unregisterReceiver(this)
          val uri = manager.getUriForDownloadedFile(downloadId) ?: return
          context.startActivity(
            Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, APK_TYPE)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
          )
        }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(finished, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
      } else {
        context.registerReceiver(finished, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
      }
      true
    }

    // Stores the overlay's words and redraws it.
    Function("setWords") { words: Map<String, String> ->
      PetState.setWords(context, words)
      main.post { PetOverlay.refresh(context) }
    }

    // Stores the reminders and re-arms the alarm.
    Function("setReminders") { json: String ->
      PetState.setReminders(context, json)
      PetAlarmReceiver.arm(context)
    }

    // Stores the upcoming line and refreshes the overlay and the widget, which both show it.
    Function("setUpcoming") { text: String ->
      PetState.setUpcoming(context, text)
      main.post {
        PetOverlay.refreshLine(context)
        PetWidgetProvider.refresh(context)
      }
    }

    // Shows a reminder's banner on the overlay right away.
    Function("showReminderNow") { habitId: String, title: String ->
      main.post { PetOverlay.showReminderNow(context, habitId, title) }
    }

    // How many widgets are placed.
    Function("widgetCount") { PetWidgetProvider.count(context) }

    // Whether the app may draw over other apps.
    Function("overlayAllowed") { PetState.canDraw(context) }

    // Stores the overlay's size and resizes it.
    Function("setOverlaySize") { size: Double ->
      PetState.setOverlaySize(context, size.toFloat())
      main.post { PetOverlay.resize(context) }
    }

    // The saved overlay size.
    Function("overlaySize") { PetState.overlaySize(context).toDouble() }

    // Tells the overlay whether the app is in the foreground.
    Function("appInFront") { inFront: Boolean ->
      main.post { PetOverlay.setAppInFront(context, inFront) }
    }

    // Opens the system screen for the draw-over-other-apps permission.
    Function("openOverlaySettings") {
      context.startActivity(
        Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + context.packageName)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }
  }

  internal companion object {
    // Weak, so a destroyed module isn't kept alive: the one listening for overlay actions,
    // and the live one.
    private var listening: WeakReference<PetNativeModule>? = null
    private var live: WeakReference<PetNativeModule>? = null

    private const val APK_TYPE = "application/vnd.android.package-archive"

    /** Forwards an overlay action to the listening app; false when nobody listens. */
    internal fun tellAboutAction(): Boolean {
      val module = listening?.get()
      Log.i("PetNative", "overlay action for ${if (module == null) "nobody, opening the app" else "the app"}")
      module?.sendEvent("overlayAction", emptyMap<String, Any>()) ?: return false
      return true
    }

    /** Reports the overlay's size to the listening module, or else to the live one. */
    internal fun tellAboutSize(size: Float) {
      (listening?.get() ?: live?.get())?.sendEvent("overlaySize", mapOf("size" to size.toDouble()))
    }
  }
}
