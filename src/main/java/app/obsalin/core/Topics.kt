/*
 * Defines twelve topic name constants. ALL lists every one of them in declaration order, and a new
 * constant is left out of ALL unless it is added there by hand.
 */
package app.obsalin.core

/** Topic name strings. */
object Topics {
  const val SETTINGS = "settings"
  const val PROFILE = "profile"
  const val WEIGHTS = "weights"
  const val PLANS = "plans"
  const val TRAININGS = "trainings"
  const val EXERCISES = "exercises"
  const val CONVERSATIONS = "conversations"
  const val MESSAGES = "messages"
  const val MEMORIES = "memories"
  const val PRESETS = "presets"
  const val PROVIDERS = "providers"
  const val JOB = "job"

  val ALL: List<String> = listOf(
    SETTINGS, PROFILE, WEIGHTS, PLANS, TRAININGS, EXERCISES,
    CONVERSATIONS, MESSAGES, MEMORIES, PRESETS, PROVIDERS, JOB,
  )
}
