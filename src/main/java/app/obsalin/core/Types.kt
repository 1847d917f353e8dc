package app.obsalin.core

// Generic validate for wire-string enums: the constant whose wire string matches, else CoreException.
@Throws(CoreException::class)
inline fun <reified T> wireOf(value: String): T where T : Enum<T>, T : Wire =
    enumValues<T>().firstOrNull { it.wire == value } ?: throw CoreException("bad_value", value)
