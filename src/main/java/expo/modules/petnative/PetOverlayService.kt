/*
 * Runs a foreground service whose only visible part is an ongoing, minimum-importance
 * notification, keeping the process alive while the pet overlay is shown. Callers use start and
 * stop from the companion. Each start command posts the notification through startForeground.
 * After a restart by the system, it shows the pet again. It asks to be restarted only while the
 * mode is MODE_ALWAYS.
 */
package expo.modules.petnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the pet on screen, shown by an ongoing
 * notification.
 */
class PetOverlayService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification is built first because a service launched with startForegroundService must
    // call startForeground promptly on every start.
    val notification = buildNotification(this)

    // Android 14 needs a foreground service type; this one is special use.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }

    // A null intent means the system restarted the service; bring the pet back.
    if (intent == null && PetState.mode(this) == PetState.MODE_ALWAYS) PetOverlay.showPet(applicationContext)

    // The mode is read afresh, so a service left running in another mode is not recreated by the
    // system after its process dies.
    if (PetState.mode(this) != PetState.MODE_ALWAYS) {
      return START_NOT_STICKY
    }
    return START_STICKY
  }

  companion object {
    private const val CHANNEL = "pet-on-screen"
    private const val NOTIFICATION_ID = 7301

    fun start(context: Context) {
      try {
        context.startForegroundService(Intent(context, PetOverlayService::class.java))
      } catch (e: Exception) {
        /* Starting a foreground service can be refused; stay quiet rather than crash. */
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, PetOverlayService::class.java))
    }

    private fun buildNotification(context: Context): Notification {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Creating a channel whose id already exists only updates its name, so calling this on every
      // start does not add a second channel.
      nm.createNotificationChannel(
        NotificationChannel(
          CHANNEL,
          PetState.word(context, "onScreenChannel", "Pet on screen"),
          NotificationManager.IMPORTANCE_MIN
        )
      )
      // getIdentifier returns 0 when there is no drawable named notification_icon, and then the
      // app's own icon is used instead.
      val icon = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
      val b = Notification.Builder(context, CHANNEL)
        .setSmallIcon(if (icon != 0) icon else context.applicationInfo.icon)
        .setContentTitle(PetState.word(context, "onScreenTitle", "Your pet is on screen"))
        .setContentText(PetState.word(context, "onScreenBody"))
        .setOngoing(true)
      // Tapping the notification launches the intent that PetState gives. When that is null, the
      // notification has no tap action.
      val open = PetState.openIntent(context)
      if (open != null) {
        b.setContentIntent(
          PendingIntent.getActivity(
            context, 1, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
          )
        )
      }
      return b.build()
    }
  }
}
