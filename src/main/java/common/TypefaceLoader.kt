/*
 * Caches Typefaces by asset path, so each font is read once per process and later calls ignore the
 * context.
 */
package common

import android.content.Context
import android.graphics.Typeface

/** Loads each font from the assets once. */
object TypefaceLoader {

    private val cache = HashMap<String, Typeface>()

    fun load(path: String, context: Context): Typeface =
        cache.getOrPut(path) { Typeface.createFromAsset(context.assets, path) }
}
