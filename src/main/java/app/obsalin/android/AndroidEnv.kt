/*
 * Supplies core Env values on Android: wall-clock milliseconds, the device default time zone,
 * random UUID string ids and the Android platform kind.
 */
package app.obsalin.android

import app.obsalin.core.Env
import app.obsalin.core.PlatformKind
import java.util.UUID
import kotlinx.datetime.TimeZone

class AndroidEnv : Env {
    override fun nowMillis(): Long = System.currentTimeMillis()
    override fun timeZone(): TimeZone = TimeZone.currentSystemDefault()
    override fun newId(): String = UUID.randomUUID().toString()
    override val platform: PlatformKind = PlatformKind.Android
}
