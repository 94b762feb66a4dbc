/*
 * Places a PetWidgetProvider widget through the AppWidgetManager shadow and reads its views. First
 * there is a past and a future task; then, after an update broadcast, only a past one.
 */
package expo.modules.petnative

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pridelix.app.AppTest
import com.pridelix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PetWidgetProviderTest : AppTest() {
  @Test
  fun aPlacedWidgetShowsTheNextTaskNotYetPastElseTheEmptyWord() {
    val now = System.currentTimeMillis()
    // The task from a minute ago is past, so Walk, an hour ahead, is expected in the title and
    // when slots.
    PetState.setUpcoming(app, """[{"title":"Past","when":"9 am","at":${now - 60_000}},{"title":"Walk","when":"5 pm","at":${now + 3_600_000}}]""")
    PetState.setWords(app, mapOf("widgetEmpty" to "Nothing planned"))
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(PetWidgetProvider::class.java, R.layout.pet_widget)
    val view = widgets.getViewFor(id)
    assertEquals("Walk", view.findViewById<TextView>(R.id.widget_title)!!.text.toString())
    assertEquals("5 pm", view.findViewById<TextView>(R.id.widget_when)!!.text.toString())
    // A skin without frames shows its still in every slot.
    assertNotNull(view.findViewById<ImageView>(R.id.widget_pet_f7)!!.drawable)

    PetState.setUpcoming(app, """[{"title":"Past","at":${now - 60_000}}]""")
    // An APPWIDGET_UPDATE broadcast to the package with this widget's id makes the provider
    // redraw. idle() runs it before the same view is read again.
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setPackage(app.packageName)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
    )
    idle()
    // With no future task left, the title shows the widgetEmpty word and the when line is gone.
    assertEquals("Nothing planned", view.findViewById<TextView>(R.id.widget_title)!!.text.toString())
    assertEquals(View.GONE, view.findViewById<TextView>(R.id.widget_when)!!.visibility)
  }
}
