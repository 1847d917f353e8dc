/*
 * Asks the core chat module for frame times spanning a duration.
 */
package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore

internal fun FitnessCore.frameTimesOf(duration: Long) = chat.frameTimes(duration)
