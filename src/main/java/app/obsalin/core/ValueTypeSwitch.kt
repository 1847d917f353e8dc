package app.obsalin.core

import java.util.Objects

public object ValueTypeSwitch {
    /**
     * Returns the first case at or after [idx] whose value type [obj] matches,
     * -1 for null and -2 when no case matches.
     */
    @JvmStatic
    public fun switchDispatch(obj: Any?, idx: Int): Int {
        // idx may be 4, one past the last case, giving -2; anything outside 0..4 throws
        // IndexOutOfBoundsException.
        Objects.checkIndex(idx, 5)
        if (obj == null) return -1
        for (i in idx until 4) {
            val matches = when (i) {
                0 -> obj is String
                1 -> obj is Long
                2 -> obj is Int
                3 -> obj is Double
                else -> throw IllegalStateException()
            }
            if (matches) return i
        }
        return -2
    }
}
