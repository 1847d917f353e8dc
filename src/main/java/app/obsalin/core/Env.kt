package app.obsalin.core

import kotlinx.datetime.TimeZone

/** What the core needs from the platform it runs on: clock, time zone, ids. */
interface Env {
    fun nowMillis(): Long
    fun timeZone(): TimeZone
    /** The time zone's id, e.g. "Europe/Berlin". */
    fun zoneName(): String = timeZone().id
    fun newId(): String
    val platform: PlatformKind
}
