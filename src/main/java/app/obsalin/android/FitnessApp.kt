/*
 * Starts the app process: onCreate picks a language, builds the notifier and notification
 * channels, then constructs Hub from deps() and starts it. A process lifecycle observer tells the
 * notifier whether the app is in the foreground, and interrupts all chats when it goes to the
 * background. Two collectors call watchJob when Hub reports readiness or a change whose topics
 * include "job", so a running setup job gets a GenerationWorker enqueued.
 */
package app.obsalin.android

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.obsalin.android.platform.AndroidNotifier
import app.obsalin.android.platform.Channels
import app.obsalin.android.platform.FileMedia
import app.obsalin.android.platform.GenerationWorker
import app.obsalin.android.platform.KeystoreSecrets
import app.obsalin.android.ui.Strings
import app.obsalin.core.CoreEvent
import app.obsalin.core.JobStatus
import app.obsalin.core.KoogLlmFactory
import app.obsalin.core.androidStore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

open class FitnessApp : Application() {

    lateinit var hub: Hub
        private set
    lateinit var notifier: AndroidNotifier
        private set

    @Volatile
    var language: String = "en"

    /**
     * Open so a subclass can swap services; it reads notifier, so it must run only after onCreate
     * has assigned that field, or lateinit access throws.
     */
    open fun deps(): Deps {
        return Deps(
            store = androidStore(this),
            env = AndroidEnv(),
            secrets = KeystoreSecrets(this),
            media = FileMedia(File(filesDir, "media")),
            notifier = notifier,
            llm = KoogLlmFactory(),
            systemLanguage = systemLanguage(),
        )
    }

    fun systemLanguage(): String = Strings.pick(Locale.getDefault().language)

    override fun onCreate() {
        super.onCreate()
        language = systemLanguage()
        // The notifier reads language through a lambda, so later writes to the volatile field
        // reach it without rebuilding the notifier.
        notifier = AndroidNotifier(this) { language }
        Channels.create(this, Strings(this, language))

        hub = Hub(this, deps())
        hub.start()

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    notifier.foreground = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    notifier.foreground = false
                    hub.scope.launch { hub.core.chat.interruptAll() }
                }
            },
        )

        hub.scope.launch {
            hub.events.collect { event ->
                if (event is CoreEvent.Changed && "job" in event.topics) watchJob()
            }
        }
        hub.scope.launch {
            // Covers a job that was already running before any Changed event arrives.
            hub.ready.collect { if (it) watchJob() }
        }
    }

    private suspend fun watchJob() {
        val job = hub.core.setup.current() ?: return
        if (job.status == JobStatus.Running) GenerationWorker.enqueue(this)
    }
}
