package app.obsalin.android.ui.pages

import app.obsalin.android.ui.parseNum
import app.obsalin.core.Experience
import app.obsalin.core.Profile
import app.obsalin.core.Sex

/** Editable profile during setup; numeric fields are kept as raw strings. */
data class ProfileDraft(
    val nickname: String = "",
    val sex: Sex? = null,
    val birthYear: String = "",
    val height: String = "",
    val experience: Experience? = null,
    val weight: String = "",
    val goal: String = "",
) {
    /** Height in cm (with unit=ft_in the entered value is taken as inches). */
    fun heightCm(unit: String): Double? {
        val v = parseNum(height) ?: return null
        // 2.54 cm per inch, e.g. 70 entered with ft_in gives 177.8 cm. Any other unit string is
        // taken as cm unchanged.
        return if (unit == "ft_in") v * 2.54 else v
    }

    /** Build Profile from draft; null when a required field is missing or unparsable. */
    fun profile(unit: String, version: Long = 0): Profile? {
        val s = sex ?: return null
        val e = experience ?: return null
        val h = heightCm(unit) ?: return null
        // A blank or non-integer birth year yields null rather than a default.
        val by = birthYear.toIntOrNull() ?: return null
        return Profile(
            nickname = nickname.trim().takeIf { it.isNotEmpty() },
            sex = s, birthYear = by, heightCm = h, experience = e, version = version,
        )
    }
}
