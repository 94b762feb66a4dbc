/*
 * Builds the home-screen widget's RemoteViews from PetState: eight image slots hold the current
 * skin's frames, a title and time line show the next upcoming task, and tapping the widget opens
 * the app. onUpdate renders the ids the system passes in. refresh re-renders every placed instance
 * and does nothing when none exist. The upcoming JSON is parsed again on each render.
 */
package expo.modules.petnative

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home-screen widget showing the pet's frames and the next upcoming task. It reads only the
 * native state in [PetState].
 */
class PetWidgetProvider : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    for (id in ids) manager.updateAppWidget(id, views(context))
  }

  companion object {
    /**
     * Slot i is filled with frame i of the skin, so the order here sets which frame appears in
     * which view.
     */
    private val FRAMES = intArrayOf(
      R.id.widget_pet_f0, R.id.widget_pet_f1, R.id.widget_pet_f2, R.id.widget_pet_f3,
      R.id.widget_pet_f4, R.id.widget_pet_f5, R.id.widget_pet_f6, R.id.widget_pet_f7,
    )

    /** Re-renders every placed instance with the current skin frames and next-up line. */
    fun refresh(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, PetWidgetProvider::class.java))
      if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(context))
    }

    /** How many instances the user placed. */
    fun count(context: Context): Int =
      AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, PetWidgetProvider::class.java))
        .size

    private fun views(context: Context): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.pet_widget)

      // Frames 0 to 7 are requested. Missing frames fall back to the still, so a skin without
      // frames shows the same picture eight times.
      FRAMES.forEachIndexed { index, id ->
        views.setImageViewResource(id, PetState.frame(context, index))
      }

      val next = nextUp(context)
      // When there is no upcoming entry, the title shows the stored "widgetEmpty" word, or stays
      // blank if that word was never stored.
      views.setTextViewText(R.id.widget_title, next?.first ?: PetState.word(context, "widgetEmpty"))
      views.setTextViewText(R.id.widget_when, next?.second ?: "")
      // The time line is hidden when there is no entry, not left showing an empty string.
      views.setViewVisibility(R.id.widget_when, if (next == null) View.GONE else View.VISIBLE)

      // Tapping the widget opens the app.
      PetState.openIntent(context)?.let { intent ->
        val pending = PendingIntent.getActivity(
          context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. If openIntent returns null, no click handler is set.
        views.setOnClickPendingIntent(R.id.widget_root, pending)
      }
      return views
    }

    /** First upcoming entry not yet past, as (title, when). */
    internal fun nextUp(context: Context): Pair<String, String>? {
      val json = PetState.upcoming(context)
      // Unparseable JSON returns null, so the widget falls back to its empty state.
      val array = try {
        JSONArray(json)
      } catch (e: Exception) {
        return null
      }
      val now = System.currentTimeMillis()
      for (i in 0 until array.length()) {
        val item: JSONObject = array.getJSONObject(i)
        // optLong gives 0 when "at" is missing or not a number, so such entries always count as
        // past. The first remaining entry in array order wins, which may not be the soonest one.
        if (item.optLong("at") < now) continue
        return item.optString("title") to item.optString("when")
      }
      return null
    }
  }
}
