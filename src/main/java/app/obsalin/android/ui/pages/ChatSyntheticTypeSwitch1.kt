package app.obsalin.android.ui.pages

import app.obsalin.core.Part

import java.util.Objects

object ChatSyntheticTypeSwitch1 {
    // Index of the first part type matching at or after selector; -1 for null, -2 for no match.
    @JvmStatic
    fun switchDispatch(obj: Any?, selector: Int): Int {
        // Throws IndexOutOfBoundsException unless selector is 0 to 3; selector 3 can only yield -1
        // or -2.
        Objects.checkIndex(selector, 4)
        if (obj == null) {
            return -1
        }
        // A selector above a case index skips that case, e.g. selector 1 never matches RecordCard.
        if (selector <= 0 && obj is Part.RecordCard) {
            return 0
        }
        if (selector <= 1 && obj is Part.DraftCard) {
            return 1
        }
        if (selector <= 2 && obj is Part.Notice) {
            return 2
        }
        return -2
    }
}
