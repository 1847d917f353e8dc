/*
 * Dialog content: a title, optional body and input text, plus its buttons.
 */
package app.obsalin.android.ui

class DialogSpec(
    val title: String,
    val body: String? = null,
    val input: String? = null,
    val buttons: List<DialogButton>,
)
