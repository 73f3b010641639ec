/*
 * Converts density-independent pixels to physical pixels for the current screen.
 */
package app.common.util

import android.content.Context

object DisplayUtils {
    fun dpToPx(context: Context, dp: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.625 is
        // 7.875, plus 0.5 gives 8.375, so 8.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
