package expo.modules.petnative

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The pet drawn over other apps: a window with the pet's page, the next upcoming task and, while a
 * reminder is up, a bubble with it. Its callers run it on the main thread.
 */
@SuppressLint("StaticFieldLeak", "SetJavaScriptEnabled", "ClickableViewAccessibility")
object PetOverlay {
  /** The pet's side at size 1, in dp. */
  private const val BASE_DP = 96

  private class Reminder(val title: String, val body: String, val taskId: String, val focusId: String?)

  private var root: LinearLayout? = null
  private var params: WindowManager.LayoutParams? = null
  private var pet: WebView? = null
  private var line: TextView? = null
  private var bubble: LinearLayout? = null

  /** The reminder whose bubble is up, or waits while the app is in front. */
  private var pending: Reminder? = null
  private var appInFront = false

  /** Puts the pet up and starts the service that keeps it there. */
  fun showPet(context: Context) {
    show(context)
    PetOverlayService.start(context)
  }

  fun showReminder(context: Context, title: String, body: String, taskId: String, focusId: String?) {
    pending = Reminder(title, body, taskId, focusId)
    showBubble(context)
  }

  fun showReminderNow(context: Context, habitId: String, title: String) =
    showReminder(context, title, "", habitId, null)

  /** Reloads the page and the words of a window that is up. */
  fun refresh(context: Context) {
    pet?.loadUrl(Uri.fromFile(PetState.pageFile(context)).toString())
    if (bubble != null) showBubble(context)
  }

  /** The next upcoming task, read as the widget reads it. */
  fun refreshLine(context: Context) {
    val line = line ?: return
    val next = PetWidgetProvider.nextUp(context)
    line.text = next?.let { "${it.first} · ${it.second}" } ?: ""
    line.visibility = if (next == null) View.GONE else View.VISIBLE
  }

  fun onModeChanged(context: Context) {
    when (PetState.mode(context)) {
      PetState.MODE_ALWAYS -> return showPet(context)
      // The window stays only while a reminder's bubble is up.
      PetState.MODE_REMINDERS -> if (pending == null) hide(context)
      else -> {
        pending = null
        hide(context)
      }
    }
    PetOverlayService.stop(context)
  }

  /** A fixed base size times the stored size. */
  fun resize(context: Context) {
    val root = root ?: return
    val side = (BASE_DP * context.resources.displayMetrics.density * PetState.overlaySize(context)).toInt()
    pet!!.layoutParams.height = side
    params!!.width = side
    windows(context).updateViewLayout(root, params)
  }

  /** While the app is in front the window is down. */
  fun setAppInFront(context: Context, inFront: Boolean) {
    appInFront = inFront
    if (inFront) return hide(context)
    if (PetState.mode(context) == PetState.MODE_ALWAYS) showPet(context)
    showBubble(context)
  }

  private fun windows(context: Context) =
    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

  /** The window, put up if it isn't; null while it may not be. */
  private fun show(context: Context): LinearLayout? {
    if (appInFront || !PetState.canDraw(context)) return null
    root?.let { return it }
    val pet = WebView(context).apply {
      settings.javaScriptEnabled = true
      settings.allowFileAccess = true
      setBackgroundColor(Color.TRANSPARENT)
      setOnTouchListener(Mover(context))
    }
    val line = TextView(context).apply {
      setTextColor(Color.WHITE)
      setBackgroundColor(0xCC212121.toInt())
    }
    val root = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(pet, LinearLayout.LayoutParams.MATCH_PARENT, 0)
      addView(line)
    }
    params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      // -1 means no position was stored yet.
      x = PetState.overlayX(context).takeIf { it != -1 } ?: 0
      y = PetState.overlayY(context).takeIf { it != -1 } ?: 0
    }
    this.root = root
    this.pet = pet
    this.line = line
    windows(context).addView(root, params)
    refresh(context)
    refreshLine(context)
    resize(context)
    return root
  }

  private fun hide(context: Context) {
    root?.let { windows(context).removeView(it) }
    root = null
    params = null
    pet = null
    line = null
    bubble = null
  }

  /** The pending reminder's bubble, above the pet: tapping it opens the task, its button is done. */
  private fun showBubble(context: Context) {
    val reminder = pending ?: return
    val root = show(context) ?: return
    bubble?.let(root::removeView)
    val bubble = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.WHITE)
      addView(TextView(context).apply { text = reminder.title; setTextColor(Color.BLACK) })
      if (reminder.body.isNotEmpty()) addView(TextView(context).apply { text = reminder.body; setTextColor(Color.DKGRAY) })
      addView(Button(context).apply {
        text = PetState.word(context, "done", "Done")
        setOnClickListener { act(context, "done") }
      })
      setOnClickListener { act(context, "open") }
    }
    this.bubble = bubble
    root.addView(bubble, 0)
  }

  /** Queues the action for the app; the app is opened on the task when nobody listens, or to open it. */
  private fun act(context: Context, action: String) {
    val reminder = pending ?: return
    PetState.queueAction(context, action, reminder.taskId, reminder.focusId)
    if (!PetNativeModule.tellAboutAction() || action == "open") {
      PetState.openIntent(context, reminder.taskId)?.let(context::startActivity)
    }
    pending = null
    bubble?.let { root?.removeView(it) }
    bubble = null
    if (PetState.mode(context) != PetState.MODE_ALWAYS) hide(context)
  }

  /** Drags move the window, pinches scale the pet, a tap opens the app. */
  private class Mover(private val context: Context) : View.OnTouchListener {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var dragged = false
    private var pinched = false
    private var startSpan = 0f
    private var startSize = 1f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
      val params = params ?: return false
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          downX = event.rawX
          downY = event.rawY
          startX = params.x
          startY = params.y
          dragged = false
          pinched = false
        }
        MotionEvent.ACTION_POINTER_DOWN -> {
          pinched = true
          startSpan = span(event)
          startSize = PetState.overlaySize(context)
        }
        MotionEvent.ACTION_MOVE -> if (pinched) {
          if (event.pointerCount > 1 && startSpan > 0f) {
            PetState.setOverlaySize(context, startSize * span(event) / startSpan)
            resize(context)
          }
        } else {
          val dx = event.rawX - downX
          val dy = event.rawY - downY
          if (dragged || abs(dx) > slop || abs(dy) > slop) {
            dragged = true
            params.x = startX + dx.toInt()
            params.y = startY + dy.toInt()
            windows(context).updateViewLayout(root, params)
          }
        }
        MotionEvent.ACTION_POINTER_UP -> PetNativeModule.tellAboutSize(PetState.overlaySize(context))
        MotionEvent.ACTION_UP -> when {
          dragged -> PetState.setOverlayPosition(context, params.x, params.y)
          !pinched -> PetState.openIntent(context)?.let(context::startActivity)
        }
      }
      return true
    }

    private fun span(event: MotionEvent) =
      hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
  }
}
