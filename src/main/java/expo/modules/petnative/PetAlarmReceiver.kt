package expo.modules.petnative

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reminders, woken by alarms.
 */
class PetAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val app = context.applicationContext
    when (intent.action) {
      ACTION_DUE -> onDue(app)
      /* Alarms do not survive a restart or an update, so set them again. */
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
        arm(app)
        PetWidgetProvider.refresh(app)
        if (PetState.mode(app) == PetState.MODE_ALWAYS) PetOverlay.showPet(app)
      }
    }
  }

  private fun onDue(context: Context) {
    val now = System.currentTimeMillis()
    val all = readAll(context)
    // Example: now = 10,000 gives an edge of 12,000. A reminder at 11,500 fires, one at 12,500 is
    // kept. A missing "at" reads as 0 and fires at once.
    val firing = all.filter { it.optLong("at") <= now + GRACE_MS }
    /* Everything due now is taken out of the stored list. */
    PetState.setReminders(
      context,
      JSONArray(all.filter { it.optLong("at") > now + GRACE_MS }).toString()
    )
    // Armed after saving, so the alarm points at the earliest reminder still left.
    arm(context)
    PetWidgetProvider.refresh(context)

    // Of the reminders due together, the last one that asks for the overlay is shown.
    firing.lastOrNull { it.optBoolean("overlay") }?.let {
      if (PetState.mode(context) != PetState.MODE_OFF) {
        PetOverlay.showReminder(
          context,
          it.optString("title"),
          it.optString("body"),
          it.optString("taskId"),
          it.optString("focusId")
        )
      }
    }

    /* Hold the broadcast open for a while and watch for the reminder
     * notification on the main thread. */
    val pending = goAsync()
    val main = Handler(Looper.getMainLooper())
    main.postDelayed({ pending.finish() }, HOLD_BROADCAST_MS)
    watchForReminder(context, main, System.currentTimeMillis() + WATCH_MS)
  }

  /** Tries to put the pet on a reminder notification every so often, until one
   *  has been dressed or the time is up. */
  private fun watchForReminder(context: Context, main: Handler, until: Long) {
    // Stops as soon as at least one notification was dressed.
    if (dress(context) > 0) return
    if (System.currentTimeMillis() > until) return
    main.postDelayed({ watchForReminder(context, main, until) }, WATCH_EVERY_MS)
  }

  companion object {
    private const val ACTION_DUE = "expo.modules.petnative.REMINDER_DUE"

    /** A reminder due within this many milliseconds counts as due now. */
    private const val GRACE_MS = 2_000L

    /** How long to hold the alarm's broadcast open. */
    private const val HOLD_BROADCAST_MS = 45_000L

    /** How long to keep watching for a reminder notification. */
    private const val WATCH_MS = 90_000L
    private const val WATCH_EVERY_MS = 1_000L

    /** Stamp the pet onto every reminder in the shade that does not have one yet. */
    fun dress(context: Context): Int {
      var done = 0
      return try {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pet = BitmapFactory.decodeResource(context.resources, PetState.picture(context))
          ?: return 0
        for (sbn in nm.activeNotifications) {
          val n = sbn.notification
          val channel = n.channelId ?: continue
          if (!channel.startsWith("reminders")) continue
          // A large icon marks a notification as already done, so reposting never handles the same
          // one twice.
          if (n.largeIcon != null) continue
          val dressed = Notification.Builder.recoverBuilder(context, n)
            .setLargeIcon(pet)
            .setOnlyAlertOnce(true)
            .build()
          // The same tag and id replace the notification in place.
          nm.notify(sbn.tag, sbn.id, dressed)
          done += 1
        }
        done
      } catch (e: Exception) {
        Log.w("PetAlarm", "could not add the pet to a reminder", e)
        // On failure, the notifications dressed so far are still counted.
        done
      }
    }

    private fun readAll(context: Context): List<JSONObject> {
      // A missing or unreadable stored list counts as no reminders.
      val json = try { JSONArray(PetState.reminders(context)) } catch (e: Exception) { JSONArray() }
      return (0 until json.length()).map { json.getJSONObject(it) }
    }

    /** Arm the alarm for the next reminder, or clear it. */
    fun arm(context: Context) {
      val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // The same request code and action always yield one shared PendingIntent, so each call
      // replaces the previous alarm.
      val pi = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, PetAlarmReceiver::class.java).setAction(ACTION_DUE),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val now = System.currentTimeMillis()
      // Only times strictly after now count. Past entries are ignored here.
      val next = readAll(context).map { it.optLong("at") }.filter { it > now }.minOrNull()
      if (next == null) {
        am.cancel(pi)
        return
      }
      // From Android 12 on, exact alarms must be granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
        // Without the grant the alarm is inexact and may fire late.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
      } else {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
      }
    }
  }
}
