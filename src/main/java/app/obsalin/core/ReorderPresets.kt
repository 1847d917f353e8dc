package app.obsalin.core

// Saves each known preset again with its index in [ids] as the new position.
internal class ReorderPresetsCoroutine(
    private val ids: List<String>,
    private val list: Map<String, PresetPrompt>,
    private val core: FitnessCore,
) {
    suspend operator fun invoke() {
        // Ids absent from [list] are skipped but still use up their index, leaving a gap in
        // positions.
        ids.forEachIndexed { index, id ->
            list[id]?.let { core.store.putPreset(it.copy(position = index)) }
        }
    }
}
