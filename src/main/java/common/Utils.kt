/*
 * Holds the coin count and word repository in memory for every screen, and loads and merges words
 * and sizes views and banners. initApp must run first: until then getCoins gives 0 and
 * repository() gives null. setCoins changes only memory, and saveProgress writes the count to the
 * "progress" file that initApp reads.
 */
package common

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.view.View
import com.daimajia.androidanimations.library.Techniques
import com.google.android.gms.ads.AdSize

object Utils {

    private var coins = 0
    private var repository: WordRepository? = null

    private fun progress(context: Context) = context.getSharedPreferences("progress", Context.MODE_PRIVATE)

    /** Reads the saved coins back and creates the word repository once. */
    fun initApp(context: Context) {
        coins = progress(context).getInt("coins", 0)
        if (repository == null)
            // Keeps the application context, so the repository does not hold on to the screen that
            // passed it in.
            repository = WordRepository(context.applicationContext)
    }

    fun getCoins(): Int = coins

    fun setCoins(coins: Int) {
        this.coins = coins
    }

    fun saveProgress(context: Context) {
        progress(context).edit().putInt("coins", coins).apply()
    }

    fun repository(): WordRepository? = repository

    /** The topic's words from assets/words.txt (lines of topic|text|audio name), every word for "-". */
    fun loadWords(context: Context, topic: String): ArrayList<Word> {
        val words = ArrayList<Word>()
        context.assets.open("words.txt").bufferedReader().useLines { lines ->
            for (line in lines) {
                // A line with fewer than three parts throws IndexOutOfBoundsException, and parts
                // after the third are ignored.
                val (wordTopic, text, audioName) = line.split("|")
                if (topic == "-" || topic == wordTopic)
                    words.add(Word(text, audioName))
            }
        }
        return words
    }

    /** The local words, then each repository word whose text is not among them. */
    fun mergeWords(fromRepository: List<Word>, local: List<Word>): ArrayList<Word> {
        val merged = ArrayList(local)
        for (word in fromRepository) {
            // Matching is by text only, so local [cat] and repository [cat, horse] give [cat,
            // horse], and the local cat's audio is the one kept.
            if (merged.none { it.text() == word.text() })
                merged.add(word)
        }
        return merged
    }

    /**
     * The fraction is cut off, not rounded: 10 dp at density 2.625 gives 26.25, which becomes 26
     * px.
     */
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density).toInt()

    /** Takes the info panel out. */
    fun defaultTechnique(): Techniques = Techniques.FadeOut

    /** Plays the reward sound and releases the player when it completes. */
    fun configurePlayer(player: MediaPlayer) {
        // The player releases itself when the clip ends, so callers must not reuse it after that.
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    /** Shows the reward message over the other views. */
    fun prepareView(view: View) {
        view.bringToFront()
    }

    /** The banner's size for the screen's width in dp. */
    fun adSize(activity: Activity): AdSize {
        val metrics = activity.resources.displayMetrics
        // Pixels divided by density give dp: 1080 px at density 2.625 gives 411.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (metrics.widthPixels / metrics.density).toInt())
    }
}
