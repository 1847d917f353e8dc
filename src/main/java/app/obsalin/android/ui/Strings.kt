package app.obsalin.android.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import app.obsalin.android.generated.StringIds
import app.obsalin.core.CoreException
import java.util.Locale

/**
 * Tiny i18n lookup over the generated string resource table. Values are
 * resolved against a Context localized to the user's in-app language choice so the
 * resource qualifiers pick the right translation, and `{name}`
 * placeholders are substituted.
 */
class Strings(context: Context, val lang: String) {
    // Resolve resources in the user's in-app language override, not necessarily the OS one.
    private val res: Resources =
        Configuration(context.resources.configuration)
            .apply { setLocale(Locale.forLanguageTag(lang)) }
            .let { context.createConfigurationContext(it).resources }

    /** Is [key] a known string id? */
    fun has(key: String): Boolean = key in StringIds.ids

    /** Looks up [key] and substitutes `{name}` placeholders; returns [key] itself when unknown. */
    operator fun invoke(key: String, vararg vars: Pair<String, Any>): String {
        // Unknown keys return the key itself, so a missing id shows up as raw text instead of
        // throwing.
        val id = StringIds.ids[key] ?: return key
        var s = res.getString(id)
        // Pairs are applied in order, so a value that contains "{x}" can be replaced by a later
        // pair. Placeholders with no matching pair stay as they are.
        vars.forEach { (k, v) -> s = s.replace("{$k}", v.toString()) }
        return s
    }

    /** Map a CoreException code to its localized message. */
    fun error(e: Throwable): String {
        if (e is CoreException) {
            val k = "err.${e.code}"
            // Without a dedicated message, this shows the generic text plus the code. The message
            // is appended only when it differs from the code, which avoids repeating the code
            // twice.
            return if (has(k)) invoke(k) else invoke("err.generic") + ": " + e.code +
                (if (e.message != e.code) " " + e.message else "")
        }
        // If the message is null, the class's simple name is shown instead.
        return invoke("err.generic") + ": " + (e.message ?: e::class.simpleName)
    }

    companion object {
        /** Pick [preferred] if we ship a translation for it, else English. */
        fun pick(preferred: String): String =
            if (preferred in StringIds.languages) preferred else "en"

        /** Display name of the language [code], or [code] itself when unknown. For the lang picker label. */
        fun languageName(code: String): String = StringIds.names[code] ?: code
    }
}
