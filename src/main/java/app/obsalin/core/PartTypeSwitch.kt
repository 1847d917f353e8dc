package app.obsalin.core

import java.util.Objects

public object PartTypeSwitch {
    /**
     * Returns the first case at or after [idx] whose [Part] type [obj] matches,
     * -1 for null and -2 when no case matches.
     */
    @JvmStatic
    public fun switchDispatch(obj: Any?, idx: Int): Int {
        // idx may be 6, one past the last case; the loop is then skipped and -2 returned. Negative
        // or larger idx throws IndexOutOfBoundsException.
        Objects.checkIndex(idx, 7)
        if (obj == null) return -1
        for (i in idx until 6) {
            val matches = when (i) {
                0 -> obj is Part.Text
                1 -> obj is Part.AttachmentRef
                2 -> obj is Part.ToolProgress
                3 -> obj is Part.RecordCard
                4 -> obj is Part.DraftCard
                5 -> obj is Part.Notice
                else -> throw IllegalStateException()
            }
            if (matches) return i
        }
        return -2
    }
}
