package app.obsalin.core

/**
 * The ^ anchor works because markers are stripped per line, before the lines are joined.
 */
private val LINE_MARK = Regex("^\\s*(#{1,6}\\s+|[-*+]\\s+|\\d+[.)]\\s+|>\\s?)")
private val INLINE_MARK = Regex("\\*\\*|__|`")
private val LINK = Regex("\\[([^\\]]*)\\]\\([^)]*\\)")
private val SPACES = Regex("\\s+")

/**
 * The plain form of an answer: markdown stripped, on one line.
 */
fun plainPreview(markdown: String): String =
    markdown.lines()
        .joinToString(" ") { it.replace(LINE_MARK, "") }
        .replace(LINK, "$1")
        .replace(INLINE_MARK, "")
        .replace(SPACES, " ")
        .trim()
