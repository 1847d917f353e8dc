/*
 * Describes one dialog action: its label, styling flags and click handler.
 */
package app.obsalin.android.ui

class DialogButton(
    val label: String,
    val danger: Boolean = false,
    val ghost: Boolean = false,
    val onClick: (String) -> Unit = {},
)
