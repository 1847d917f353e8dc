package app.obsalin.core

import kotlin.jvm.internal.Ref

// Adds an empty preset for every builtin key not in [have], taking positions from [pos].
internal class RestorePresets(
    private val have: Set<String>,
    private val core: FitnessCore,
    private val pos: Ref.IntRef,
) {
    suspend operator fun invoke() {
        // Each added preset advances the shared [pos], so afterwards the caller holds the next
        // free position.
        Rules.BUILTIN_PRESET_KEYS.filter { it !in have }.forEach { key ->
            core.store.putPreset(
                PresetPrompt(
                    id = core.env.newId(),
                    text = "",
                    position = pos.element++,
                    builtinKey = key,
                ),
            )
        }
    }
}
