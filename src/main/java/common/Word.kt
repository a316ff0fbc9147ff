/*
 * An immutable pair of a word's text and its clip name, read through accessor methods.
 */
package common

/** A word to spell, with the name of its clip under audio/ in the assets (empty when it has none). */
class Word(private val text: String, private val audioName: String) {

    fun text(): String = text

    fun audioName(): String = audioName

    fun isMissingAudio(): Boolean = audioName.isEmpty()
}
