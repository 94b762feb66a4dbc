/*
 * Keeps the pet's native state in one private SharedPreferences file, with a getter and setter per
 * value and a fixed fallback whenever a key is absent. Skin ids are turned into drawable resource
 * names at lookup time, and each failed lookup falls back one step (frame to still, still to the
 * default pet). Queued actions form a JSON array that queueAction grows and takeActions hands over
 * and resets. Every write uses apply, so it is visible in memory at once and reaches disk in the
 * background.
 */
package expo.modules.petnative

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Shared, native-only state for the pet, kept in plain SharedPreferences. */
object PetState {

  /**
   * setMode stores whatever string it is given, and mode returns MODE_OFF until something has been
   * stored.
   */
  const val MODE_OFF = "off"
  const val MODE_ALWAYS = "always"
  const val MODE_REMINDERS = "reminders"

  /**
   * Every accessor reopens the same file by name, so all values here share one preferences store.
   */
  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("pridelix_pet", Context.MODE_PRIVATE)

  // ── skin ──────────────────────────────────────────────────────────────────────────────────

  fun skinId(context: Context): String = prefs(context).getString("skinId", "hermes") ?: "hermes"

  fun setSkinId(context: Context, id: String) {
    prefs(context).edit().putString("skinId", id).apply()
  }

  /** The bundled drawable for a skin (`pet_<skinId>`), falling back to the default pet. */
  fun picture(context: Context, skinId: String = skinId(context)): Int {
    // Resource names cannot contain hyphens, so hyphens become underscores; for example, skin
    // "night-owl" is looked up as pet_night_owl.
    val name = "pet_${skinId.replace('-', '_')}"
    // getIdentifier returns 0 when no drawable has that name, which selects the default pet.
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    return if (id != 0) id else R.drawable.pet_hermes
  }

  /** A frame for a skin (`pet_<skinId>_f<i>`), falling back to the still. */
  fun frame(context: Context, index: Int, skinId: String = skinId(context)): Int {
    val name = "pet_${skinId.replace('-', '_')}_f$index"
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    // The fallback goes through picture, so a skin with no frame i shows its still, or the default
    // pet if the skin itself is unknown.
    return if (id != 0) id else picture(context, skinId)
  }

  // ── behaviour ─────────────────────────────────────────────────────────────────────────────

  fun mode(context: Context): String = prefs(context).getString("mode", MODE_OFF) ?: MODE_OFF

  fun setMode(context: Context, mode: String) {
    prefs(context).edit().putString("mode", mode).apply()
  }

  // ── localized strings ─────────────────────────────────────────────────────────────────────

  fun word(context: Context, key: String, fallback: String = ""): String =
    prefs(context).getString("word.$key", fallback) ?: fallback

  /**
   * Keys get the "word." prefix so they cannot clash with other entries, and all of them are
   * committed in one apply. Keys missing from the map keep their earlier values.
   */
  fun setWords(context: Context, words: Map<String, String>) {
    val editor = prefs(context).edit()
    words.forEach { (key, value) -> editor.putString("word.$key", value) }
    editor.apply()
  }

  // ── upcoming tasks, as a JSON array ───────────────────────────────────────────────────────

  fun upcoming(context: Context): String =
    prefs(context).getString("upcoming", "[]") ?: "[]"

  fun setUpcoming(context: Context, json: String) {
    prefs(context).edit().putString("upcoming", json).apply()
  }

  // ── reminders, as a JSON array ────────────────────────────────────────────────────────────

  fun reminders(context: Context): String =
    prefs(context).getString("reminders", "[]") ?: "[]"

  fun setReminders(context: Context, json: String) {
    prefs(context).edit().putString("reminders", json).apply()
  }

  // ── queued actions ────────────────────────────────────────────────────────────────────────

  /** Appends an action to the stored queue; an unreadable queue starts over empty. */
  fun queueAction(context: Context, action: String, taskId: String, focusId: String? = null) {
    // A missing queue parses as "[]". Stored text that fails to parse lands in the catch block, so
    // the new action starts a fresh array.
    val existing = try {
      JSONArray(prefs(context).getString("actions", "[]"))
    } catch (e: Exception) {
      JSONArray()
    }
    existing.put(
      JSONObject().put("action", action).put("taskId", taskId).apply {
        // focusId is only written when it is non-empty, so readers must treat it as optional.
        if (!focusId.isNullOrEmpty()) put("focusId", focusId)
      }
    )
    prefs(context).edit().putString("actions", existing.toString()).apply()
  }

  /** Returns the queued actions and clears the queue. */
  fun takeActions(context: Context): String {
    // The raw string is returned without being parsed. Resetting the entry to "[]" means the next
    // queueAction starts from an empty array.
    val json = prefs(context).getString("actions", "[]") ?: "[]"
    prefs(context).edit().putString("actions", "[]").apply()
    return json
  }

  // ── overlay position, in pixels ───────────────────────────────────────────────────────────

  /** -1 means no position has been stored yet. */
  fun overlayX(context: Context): Int = prefs(context).getInt("overlayX", -1)
  /**
   * Like overlayX, this returns -1 until setOverlayPosition has stored a value.
   */
  fun overlayY(context: Context): Int = prefs(context).getInt("overlayY", -1)

  fun setOverlayPosition(context: Context, x: Int, y: Int) {
    prefs(context).edit().putInt("overlayX", x).putInt("overlayY", y).apply()
  }

  // ── overlay size ──────────────────────────────────────────────────────────────────────────

  const val MIN_SIZE = 0.6f
  const val MAX_SIZE = 2.0f

  /**
   * coerceIn would let NaN through unchanged, so NaN maps to 1 first. For example, 0.3 becomes
   * 0.6, 5 becomes 2.0 and NaN becomes 1.
   */
  fun clampSize(size: Float): Float =
    if (size.isNaN()) 1f else size.coerceIn(MIN_SIZE, MAX_SIZE)

  /**
   * The value is clamped on read as well, so an out-of-range stored value still comes back within
   * the bounds.
   */
  fun overlaySize(context: Context): Float =
    clampSize(prefs(context).getFloat("overlaySize", 1f))

  fun setOverlaySize(context: Context, size: Float) {
    prefs(context).edit().putFloat("overlaySize", clampSize(size)).apply()
  }

  // ── the overlay's page ────────────────────────────────────────────────────────────────────

  fun pageFile(context: Context): File = File(context.filesDir, "pridelix-pet.html")

  // ── the overlay permission ────────────────────────────────────────────────────────────────

  fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

  // ── intent that opens the app, or a task in it ────────────────────────────────────────────

  fun openIntent(context: Context, taskId: String? = null): Intent? {
    val intent = if (!taskId.isNullOrEmpty()) {
      Intent(Intent.ACTION_VIEW, Uri.parse("pridelix://task/${taskId}"))
        .setPackage(context.packageName)
    } else {
      // getLaunchIntentForPackage can return null, and in that case the whole result is null.
      context.packageManager.getLaunchIntentForPackage(context.packageName)
    }
    // NEW_TASK is required when an activity is started from a non-Activity context, such as a
    // widget.
    return intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }
}
