package app.obsalin.core

// Saves each known preset again with its index in [ids] as the new position.
internal class ReorderPresets(
    private val ids: List<String>,
    private val presetsById: Map<String, PresetPrompt>,
    private val core: FitnessCore,
) {
    suspend operator fun invoke() {
        // Ids absent from [presetsById] are skipped but still use up their index, leaving a gap in
        // positions.
        ids.forEachIndexed { index, id ->
            presetsById[id]?.let { core.store.putPreset(it.copy(position = index)) }
        }
    }
}
