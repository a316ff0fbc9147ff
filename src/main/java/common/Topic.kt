/*
 * Maps each topic constant to the English title shown for it.
 */
package common

/** The topics of the word data; a constant's name is the value of the "Topic" extra. */
enum class Topic(private val title: String) {
    ANIMALS("Animals"),
    COLORS("Colors"),
    FRUITS("Fruits");

    fun displayName(): String = title
}
