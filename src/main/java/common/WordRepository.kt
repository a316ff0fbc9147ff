/*
 * Keeps answered words in the "words" file, one string set per "topic/game" key, with each entry
 * stored as text|audioName. Fetching splits the entries back into Words.
 */
package common

import android.content.Context

/** The words answered on this device, kept in SharedPreferences by topic and game. */
class WordRepository(context: Context) {

    private val prefs = context.getSharedPreferences("words", Context.MODE_PRIVATE)

    fun recordAnswer(word: Word, topic: String, game: String) {
        // Copies the set before adding, because the set that getStringSet returns must not be
        // changed in place.
        val words = HashSet(prefs.getStringSet("$topic/$game", emptySet())!!)
        words.add(word.text() + "|" + word.audioName())
        prefs.edit().putStringSet("$topic/$game", words).apply()
    }

    fun fetchWords(topic: String, game: String): ArrayList<Word> =
        prefs.getStringSet("$topic/$game", emptySet())!!.mapTo(ArrayList()) {
            val (text, audioName) = it.split("|")
            Word(text, audioName)
        }
}
