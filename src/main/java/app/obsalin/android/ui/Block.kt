/*
 * Models plain-text blocks as either a bullet with its marker or a paragraph, optionally bold.
 */
package app.obsalin.android.ui

/** 平文ブロックの簡易構造。 */
sealed interface Block {
    data class Bullet(val marker: String, val text: String) : Block
    data class Para(val text: String, val bold: Boolean = false) : Block
}
