package app.obsalin.android.ui.pages

/** Values of one recorded set. */
class SetValues(val reps: Int?, val weightKg: Double?, val durationS: Int?)
