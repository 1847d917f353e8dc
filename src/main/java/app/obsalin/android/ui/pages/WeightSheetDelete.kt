package app.obsalin.android.ui.pages

import app.obsalin.core.FitnessCore
import app.obsalin.core.WeightRecord

/** Delete in the weight record sheet, then call back. */
suspend fun FitnessCore.deleteWeightSheetRecord(record: WeightRecord, onDone: () -> Unit) {
    // onDone is never called if deleteWeight throws.
    deleteWeight(record.id)
    onDone()
}
