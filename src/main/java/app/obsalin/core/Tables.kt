/*
 * Compile-time string constants for table names, so code refers to each table through one
 * definition.
 */
package app.obsalin.core

/** Table names. */
object Tables {
    const val PROFILE = "profile"
    const val TRAINING = "training"
    const val PLAN = "plan"
    const val EXERCISE = "exercise"
    const val WEIGHT = "weight_record"
    const val MEMORY = "memory"
    const val SETTING = "setting"
}
