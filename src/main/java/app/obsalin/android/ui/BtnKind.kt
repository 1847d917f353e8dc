package app.obsalin.android.ui

/** ボタンの種別。 */
enum class BtnKind { Primary, Ghost, Danger }
