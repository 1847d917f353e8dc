package app.obsalin.core

/**
 * The training domain: starting from a plan or as a blank (ad-hoc) training, the “plan snapshot”
 * rule, logging each set (done / skipped), finishing (result derivation), discarding, and backfill.
 */
class Trainings(private val core: FitnessCore) {
    private val store get() = core.store

    suspend fun inProgress(): Training? = store.inProgressTraining()
    suspend fun get(id: String): Training? = store.training(id)
    suspend fun all(): List<Training> = store.allTrainings()

    /** Copy the exercises/targets/rest of a plan day into training exercises (“snapshot”). */
    private suspend fun snapshot(day: TrainingDay, result: SetResult): List<TrainingExercise> {
        val lang = core.language()
        return day.exercises.map { pe ->
            val ex = core.exercises.get(pe.exerciseId)
            TrainingExercise(
                id = core.env.newId(),
                exerciseId = pe.exerciseId,
                nameSnapshot = ex?.name(lang) ?: pe.exerciseId,
                recordMode = ex?.recordMode ?: RecordMode.WeightReps,
                sets = pe.sets.map {
                    TrainingSet(
                        id = core.env.newId(),
                        targetReps = it.targetReps, targetWeightKg = it.targetWeightKg,
                        targetDurationS = it.targetDurationS, restS = it.restS,
                        result = result,
                    )
                },
            )
        }
    }

    /**
     * Start a training. [trainingDayId] != null → based on the active plan's day (snapshot);
     * null → a blank (ad-hoc) training with no exercises. Only one in progress at a time.
     */
    suspend fun start(trainingDayId: String?): Training {
        // At most one InProgress training. start and skipNext both refuse while one exists.
        if (inProgress() != null) throw CoreException("training_in_progress")
        val now = core.now()
        val t = if (trainingDayId == null) {
            Training(id = core.env.newId(), kind = TrainingKind.Blank, status = TrainingStatus.InProgress,
                date = core.today(), startedAt = now, exercises = emptyList())
        } else {
            val active = core.plans.active() ?: throw CoreException("no_active_plan")
            // The day must belong to the currently active plan. A day of any other plan is
            // "not_found".
            val day = active.days.firstOrNull { it.id == trainingDayId } ?: throw CoreException("not_found")
            Training(id = core.env.newId(), kind = TrainingKind.Plan, planId = active.id,
                trainingDayId = day.id, dayName = day.name, status = TrainingStatus.InProgress,
                date = core.today(), startedAt = now,
                exercises = snapshot(day, SetResult.Pending))
        }
        store.write { store.putTraining(t) }
        core.changed("trainings")
        // Reminders are re-armed whenever a training starts, finishes, is skipped, discarded or
        // backfilled. logSet and edit don't do this.
        core.refreshReminders()
        return t
    }

    /**
     * “Skip today”: materialize the next plan day as a [TrainingStatus.Skipped] training
     * (name, per-exercise snapshot, every set `skipped`; no in-progress step). Fails if another
     * training is in progress or there is no next plan day.
     */
    suspend fun skipNext(): Training {
        if (inProgress() != null) throw CoreException("training_in_progress")
        // A missing next day is reported as "no_active_plan".
        val next = core.plans.nextDay() ?: throw CoreException("no_active_plan")
        val now = core.now()
        val t = Training(id = core.env.newId(), kind = TrainingKind.Plan,
            planId = next.plan.id, trainingDayId = next.day.id, dayName = next.day.name,
            status = TrainingStatus.Skipped, date = core.today(),
            startedAt = now, endedAt = now,
            exercises = snapshot(next.day, SetResult.Skipped))
        store.write { store.putTraining(t) }
        core.changed("trainings")
        core.refreshReminders()
        return t
    }

    /** Validate one set log against its exercise's metric. Throws CoreException. */
    @Throws(CoreException::class)
    fun validateLog(mode: RecordMode, log: SetLog) {
        // Pending is never accepted from a log, so a set can only move to Done or Skipped.
        if (log.result != SetResult.Done && log.result != SetResult.Skipped) throw CoreException("bad_result")
        if (log.result == SetResult.Skipped) return
        when (mode) {
            // A missing actual counts as -1, so null fails the same way a negative value does.
            // Zero passes.
            RecordMode.WeightReps -> if ((log.reps ?: -1) < 0 || (log.weightKg ?: -1.0) < 0.0) throw CoreException("actual_required")
            RecordMode.Reps -> if ((log.reps ?: -1) < 0) throw CoreException("actual_required")
            RecordMode.Duration -> if ((log.durationS ?: -1) < 0) throw CoreException("actual_required")
        }
    }

    fun applyLog(set: TrainingSet, mode: RecordMode, log: SetLog): TrainingSet = if (log.result == SetResult.Skipped) {
        set.copy(result = SetResult.Skipped, actualReps = null, actualWeightKg = null, actualDurationS = null)
    } else {
        set.copy(
            result = SetResult.Done,
            actualReps = if (mode == RecordMode.Duration) null else log.reps,
            actualWeightKg = if (mode == RecordMode.WeightReps) log.weightKg else null,
            actualDurationS = if (mode == RecordMode.Duration) log.durationS else null,
        )
    }

    /**
     * Update one set's result+actuals (retries/corrections), validating against the exercise's metric.
     * Logging is NOT blocked by training status: typically during an in-progress session, but a
     * finalized training accepts corrections too. Each log bumps `version`.
     */
    suspend fun logSet(trainingId: String, setId: String, log: SetLog): Training {
        val t = store.training(trainingId) ?: throw CoreException("not_found")
        // This finds the first exercise holding the set id, so ids must be unique across the whole
        // training.
        val ex = t.exercises.firstOrNull { e -> e.sets.any { it.id == setId } } ?: throw CoreException("not_found")
        validateLog(ex.recordMode, log)
        val updated = t.copy(
            version = t.version + 1,
            exercises = t.exercises.map { e ->
                if (e.id != ex.id) e else e.copy(sets = e.sets.map { s -> if (s.id == setId) applyLog(s, e.recordMode, log) else s })
            },
        )
        store.write { store.putTraining(updated) }
        core.changed("trainings")
        return updated
    }

    /**
     * Structural validation applied by [edit] and [backfill]: every set's [SetLog] invariants hold
     * (done needs its actuals)
     * and every exercise has a name. Throws CoreException.
     */
    @Throws(CoreException::class)
    private fun validateStructure(t: Training) {
        for (ex in t.exercises) {
            if (ex.nameSnapshot.isBlank()) throw CoreException("bad_exercise")
            for (s in ex.sets) {
                // Only Done sets are checked. Pending and Skipped sets may carry any actuals.
                if (s.result == SetResult.Done) validateLog(ex.recordMode, SetLog(s.result, s.actualReps, s.actualWeightKg, s.actualDurationS))
            }
        }
    }

    /** Assign fresh ids to exercises/sets a host sent without one. */
    private fun withIds(list: List<TrainingExercise>): List<TrainingExercise> = list.map { e ->
        e.copy(
            id = e.id.ifBlank { core.env.newId() },
            sets = e.sets.map { s -> s.copy(id = s.id.ifBlank { core.env.newId() }) },
        )
    }

    /**
     * Edit a training's structure (exercises/sets/targets/actuals/order) and/or feeling — in-progress
     * and backfilled. Saving a **finished** training re-derives the result from the new sets; saving a
     * **skipped** one de-skips it (result re-derived) if any set got done. Bumps `version`.
     */
    suspend fun edit(trainingId: String, exercises: List<TrainingExercise>, feeling: String? = null): Training {
        val t = store.training(trainingId) ?: throw CoreException("not_found")
        // Ids are assigned before finishSets, so sets added by the host come back with ids too.
        val list = withIds(exercises)
        // Skipped also counts as finished here, not just completed results.
        val finished = t.status != TrainingStatus.InProgress
        // A finished training's result is re-derived from the sets that came back; while still
        // in progress the sets are left untouched and it is finished the regular way.
        val exs = if (finished) list.map { it.copy(sets = Rules.finishSets(it.sets)) } else list
        val status = if (!finished) {
            TrainingStatus.InProgress // the session is still running
        } else if (t.status == TrainingStatus.Skipped) {
            // Editing de-skips: stays skipped only if no set got done
            val allSets = exs.flatMap { it.sets }
            // With no Done set the training stays Skipped, even if sets were edited.
            if (allSets.any { it.result == SetResult.Done }) Rules.resultOf(exs) else TrainingStatus.Skipped
        } else {
            Rules.resultOf(exs)
        }
        val updated = t.copy(
            exercises = exs, status = status, feeling = feeling ?: t.feeling,
            version = t.version + 1,
        )
        // Validation runs before the write, so a rejected edit leaves the stored training
        // unchanged.
        validateStructure(updated)
        store.write { store.putTraining(updated) }
        core.changed("trainings")
        return updated
    }

    /**
     * One blank training exercise for [exerciseId]: [setCount] unfilled sets whose targets pre-fill
     * defaults by metric (WeightReps 10×20 kg, Reps ×10, Duration 60 s). The exercise is
     * validated (exists) only. Throws CoreException("unknown_exercise").
     */
    suspend fun exerciseFor(exerciseId: String, setCount: Int): TrainingExercise {
        val ex = core.exercises.get(exerciseId) ?: throw CoreException("unknown_exercise", exerciseId)
        val targets = when (ex.recordMode) {
            RecordMode.WeightReps -> TrainingSet(targetReps = 10, targetWeightKg = 20.0)
            RecordMode.Reps -> TrainingSet(targetReps = 10)
            RecordMode.Duration -> TrainingSet(targetDurationS = 60)
        }
        return TrainingExercise(
            id = core.env.newId(),
            exerciseId = ex.id,
            nameSnapshot = ex.name(core.language()),
            recordMode = ex.recordMode,
            sets = List(setCount) { targets.copy(id = core.env.newId()) },
        )
    }

    /** Finish: derive result from set outcomes and stamp endedAt; rearm reminders. */
    suspend fun finish(trainingId: String, feeling: String): Training {
        val t = store.training(trainingId) ?: throw CoreException("not_found")
        if (t.status != TrainingStatus.InProgress) throw CoreException("not_in_progress")
        val exs = t.exercises.map { it.copy(sets = Rules.finishSets(it.sets)) }
        val updated = t.copy(
            exercises = exs, status = Rules.resultOf(exs), endedAt = core.now(),
            feeling = feeling.trim().take(200), version = t.version + 1,
        )
        store.write { store.putTraining(updated) }
        core.changed("trainings")
        core.refreshReminders()
        return updated
    }

    /** Discard an in-progress training (deleted). No-op if it's gone. */
    suspend fun discard(trainingId: String) {
        // A missing training is silently ignored, but an existing finished one is refused rather
        // than deleted.
        val t = store.training(trainingId) ?: return
        if (t.status != TrainingStatus.InProgress) throw CoreException("not_in_progress")
        store.write { store.deleteTraining(trainingId) }
        core.changed("trainings")
        core.refreshReminders()
    }

    /** Backfill a past training (date ≤ today), directly finished. */
    suspend fun backfill(input: BackfillInput): Training {
        if (input.date > core.today()) throw CoreException("future_date")
        // This compares strings, which orders like dates only for zero-padded yyyy-MM-dd values,
        // the shape checked on the next line. A malformed date can therefore fail as "future_date"
        // before it reaches the format check.
        if (!input.date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) throw CoreException("bad_date")
        // Resolve the (optional) plan + day reference; names are snapshotted at backfill time.
        val plan = input.planId?.let { core.plans.get(it) ?: throw CoreException("not_found") }
        // A day id is looked up only inside the given plan. A day id without a planId leaves plan
        // null and fails as "not_found".
        val day = input.trainingDayId?.let { id ->
            plan?.days?.firstOrNull { it.id == id } ?: throw CoreException("not_found")
        }
        val kind = if (day != null) TrainingKind.Plan else TrainingKind.Blank
        // The plan link is kept only when a day resolved. A planId given alone yields a Blank
        // training with no planId.
        val planId = if (day != null) plan?.id else null
        val dayId = day?.id
        val name = day?.name ?: ""
        val exercises = withIds(input.exercises).map { it.copy(sets = Rules.finishSets(it.sets)) }
        val now = core.now()
        val t = Training(
            id = core.env.newId(), kind = kind, planId = planId, trainingDayId = dayId,
            dayName = name, status = Rules.resultOf(exercises), date = input.date,
            startedAt = now, endedAt = now, feeling = input.feeling.trim().take(200),
            exercises = exercises,
        )
        validateStructure(t)
        store.write { store.putTraining(t) }
        core.changed("trainings")
        core.refreshReminders()
        return t
    }

    /** Exercises pre-filled from a plan day (“snapshot”) for the backfill form, all sets pending. */
    suspend fun backfillTemplate(planId: String, trainingDayId: String): List<TrainingExercise> {
        val plan = core.plans.get(planId) ?: throw CoreException("not_found")
        val day = plan.days.firstOrNull { it.id == trainingDayId } ?: throw CoreException("not_found")
        return snapshot(day, SetResult.Pending)
    }
}
