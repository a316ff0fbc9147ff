/*
 * Reads and adds to the score in the "prefs" SharedPreferences file and reads the launch count
 * from the same file.
 */
package common

import android.content.Context

/** The score and launch count, kept in SharedPreferences across screens. */
object Prefs {

    private fun prefs(context: Context) = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun getScore(context: Context): Int = prefs(context).getInt("score", 0)

    fun addScore(context: Context, points: Int) {
        // Adds to the stored value: a saved score of 5 plus 5 points saves 10, and apply() writes
        // to disk in the background.
        prefs(context).edit().putInt("score", getScore(context) + points).apply()
    }

    fun getLaunchCount(context: Context): Int = prefs(context).getInt("launchCount", 0)
}
