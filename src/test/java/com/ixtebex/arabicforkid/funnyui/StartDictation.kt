/*
 * Opens DictationForm for a topic under Robolectric; it is both the launcher that the tests share
 * and a runnable report of the screen. launch sets the media info provider before building the
 * activity, so clips the form loads during setup get a length. It then idles the main looper so
 * that posted work has run. start reads the topic from a system property, defaulting to "-", and
 * prints the title, score, tile letters, the state of two views and whether the banner holds
 * anything.
 */
package com.ixtebex.arabicforkid.funnyui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ixtebex.arabicforkid.R
import org.apmem.tools.layouts.FlowLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start: does the Android host's part for DictationForm under Robolectric and prints what the
 * screen shows. `mvn -q test -Dtest=StartDictation -Dtopic=ANIMALS` (or -Dtopic=- for all topics).
 */
@RunWith(RobolectricTestRunner::class)
class StartDictation {

    @Test
    fun start() {
        val screen = launch(System.getProperty("topic", "-"))
        // A view that is INVISIBLE or GONE counts as hidden.
        fun shown(id: Int) = if (screen.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        val tiles = screen.findViewById<FlowLayout>(R.id.N1)
        println("Title: " + screen.findViewById<TextView>(R.id.U1).text)
        println("Score: " + screen.findViewById<TextView>(R.id.b6).text)
        println("Tiles: " + (0 until tiles.childCount).joinToString(" ") { (tiles.getChildAt(it) as Button).text })
        println("Info panel: " + shown(R.id.M4) + ", Next: " + shown(R.id.h0))
        println("Banner: " + if (screen.findViewById<LinearLayout>(R.id.c).childCount > 0) "shown" else "none")
    }

    companion object {
        /** Lets the media player take the app's sounds (each 300 ms long) and opens the screen for the topic. */
        fun launch(topic: String): DictationForm {
            // Replaces any provider set earlier, so a test that needs a failing load sets its own
            // after launch.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
            val intent = Intent(RuntimeEnvironment.getApplication(), DictationForm::class.java).putExtra("Topic", topic)
            // setup() takes the activity through create, start, resume and visible before get()
            // returns it.
            val screen = Robolectric.buildActivity(DictationForm::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return screen
        }
    }
}
