/*
 * Manages training plans kept in the core's store. Queries pick plans by status. Each mutation
 * validates its input, assigns ids, writes inside a `store.write` block and then calls
 * `core.changed("plans")`; `update` and `activate` also refresh reminders. Set targets are checked
 * against the record mode of the exercise looked up in `core.exercises`. `nextDay` passes the
 * active plan and its latest training to `Rules.nextDayIndex`, and `summary` renders a plan as
 * indented text.
 */
package app.obsalin.core

/**
 * Plan drafting, activation and the planned-day state machine. Everything
 * about the draft -> active -> ended shape happens here.
 */
class Plans internal constructor(private val core: FitnessCore) {
    /**
     * A getter rather than a stored field, so every use reads `core.store` afresh.
     */
    private val store get() = core.store

    // ---- Queries ---------------------------------------------------------

    suspend fun active(): Plan? = store.plans(PlanStatus.Active).firstOrNull()

    suspend fun draft(): Plan? = store.plans(PlanStatus.Draft).firstOrNull()

    suspend fun ended(): List<Plan> = store.plans(PlanStatus.Ended)

    suspend fun get(id: String): Plan? = store.plan(id)

    // ---- Mutations -------------------------------------------------------

    suspend fun validate(input: PlanInput) {
        // The length limit applies to the untrimmed name, so surrounding spaces count towards the
        // 60 characters, while an all-space name is rejected as blank.
        if (input.name.isBlank() || input.name.length > 60) {
            throw CoreException("bad_plan_name")
        }
        if (input.weeklyTarget !in 1..14) {
            throw CoreException("bad_weekly_target")
        }
        if (input.days.isEmpty()) {
            throw CoreException("no_days")
        }
        for (day in input.days) {
            if (day.name.isBlank()) {
                throw CoreException("bad_day_name")
            }
            for (exercise in day.exercises) {
                // Every exercise id must resolve in `core.exercises`, and the error carries that
                // id; a day with no exercises passes.
                val definition = core.exercises.get(exercise.exerciseId)
                    ?: throw CoreException("unknown_exercise", exercise.exerciseId)
                if (exercise.sets.isEmpty()) {
                    throw CoreException("no_sets", exercise.exerciseId)
                }
                exercise.sets.forEach { validateTarget(definition.recordMode, it) }
            }
        }
    }

    private fun validateTarget(mode: RecordMode, set: PlanSet) {
        // Rest is checked for every set, whatever the record mode.
        if (set.restS !in 0..1800) throw CoreException("bad_rest")
        when (mode) {
            RecordMode.WeightReps -> {
                // A missing reps value becomes 0 and a missing weight becomes -1.0, so both fail.
                // A weight of 0.0 passes. For example, reps 8 with a null weight throws
                // `bad_target`.
                if ((set.targetReps ?: 0) < 1 || (set.targetWeightKg ?: -1.0) < 0.0) {
                    throw CoreException("bad_target")
                }
            }
            RecordMode.Reps -> {
                if ((set.targetReps ?: 0) < 1) throw CoreException("bad_target")
            }
            RecordMode.Duration -> {
                // A null duration becomes 0 and is rejected, so Duration sets need at least 1
                // second.
                if ((set.targetDurationS ?: 0) < 1) throw CoreException("bad_target")
            }
        }
    }

    /// Keeps the ids already given for days, exercises and sets and mints
    /// new ones where they are blank.
    private fun withIds(days: List<TrainingDay>): List<TrainingDay> = days.map { day ->
        day.copy(
            id = day.id.ifBlank { core.env.newId() },
            name = day.name.trim(),
            exercises = day.exercises.map { exercise ->
                exercise.copy(
                    id = exercise.id.ifBlank { core.env.newId() },
                    sets = exercise.sets.map { set ->
                        set.copy(id = set.id.ifBlank { core.env.newId() })
                    },
                )
            },
        )
    }

    /// Drops every given id and mints new ones throughout.
    private fun freshIds(days: List<TrainingDay>): List<TrainingDay> =
        withIds(days.map { day ->
            day.copy(
                id = "",
                exercises = day.exercises.map { exercise ->
                    exercise.copy(id = "", sets = exercise.sets.map { it.copy(id = "") })
                },
            )
        })

    /// There is at most one draft at a time; saving a new one replaces the
    /// previous draft.
    suspend fun saveDraft(input: PlanInput): DraftResult {
        // Validation runs before the existing draft is read, so invalid input leaves the old draft
        // untouched.
        validate(input)
        val existing = draft()
        // The plan always gets a new id, and `freshIds` discards every id in the input, so days
        // copied from another plan never share ids with it.
        val plan = Plan(
            id = core.env.newId(),
            name = input.name.trim(),
            status = PlanStatus.Draft,
            weeklyTarget = input.weeklyTarget,
            assumptions = input.assumptions.trim(),
            createdAt = core.now(),
            version = 0L,
            days = freshIds(input.days),
        )
        // Deleting the old draft and storing the new one happen in the same write call.
        core.store.write {
            existing?.let { old -> store.deletePlan(old.id) }
            store.putPlan(plan)
        }
        core.changed("plans")
        // `replaced` reports whether an earlier draft was removed.
        return DraftResult(plan, replaced = existing != null)
    }

    /// Edits an existing, not ended plan in place and bumps its `version`.
    suspend fun update(id: String, input: PlanInput): Plan {
        // The ended check comes before validation, so an ended plan reports `plan_ended` even when
        // the input is also invalid.
        val current = store.plan(id) ?: throw CoreException("not_found")
        if (current.status == PlanStatus.Ended) throw CoreException("plan_ended")
        validate(input)
        // `withIds` keeps existing day, exercise and set ids and mints ids only for new blank
        // ones. The version goes up by one, for example 3 to 4. Status and `createdAt` stay as
        // they were.
        val updated = current.copy(
            name = input.name.trim(),
            weeklyTarget = input.weeklyTarget,
            assumptions = input.assumptions.trim(),
            days = withIds(input.days),
            version = current.version + 1,
        )
        core.store.write { store.putPlan(updated) }
        core.changed("plans")
        core.refreshReminders()
        return updated
    }

    /// Activates a draft and ends the current plan in the same store write.
    suspend fun activate(id: String): Plan {
        val plan = store.plan(id) ?: throw CoreException("not_found")
        if (plan.status != PlanStatus.Draft) throw CoreException("not_draft")
        val now = core.now()
        // The current active plan is read before the write. If there is none, only the draft is
        // changed.
        val current = active()
        core.store.write {
            current?.let { ended ->
                store.putPlan(
                    ended.copy(
                        status = PlanStatus.Ended,
                        endedAt = now,
                        version = ended.version + 1,
                    )
                )
            }
            store.putPlan(
                plan.copy(status = PlanStatus.Active, activatedAt = now, version = plan.version + 1)
            )
        }
        core.changed("plans")
        core.refreshReminders()
        // The result is read back from the store instead of returning the local copy.
        return store.plan(id) ?: throw CoreException("not_found")
    }

    /// Deleting is only allowed for drafts and ended plans.
    suspend fun delete(id: String) {
        // A missing id returns quietly, so deleting twice does not fail.
        val plan = store.plan(id) ?: return // already gone
        if (plan.status == PlanStatus.Active) throw CoreException("plan_active")
        core.store.write { store.deletePlan(id) }
        core.changed("plans")
    }

    // ---- Planned-day state machine ----------------------------------------

    /// The next planned day of the active plan given the most recent
    /// training, or null if there is none.
    suspend fun nextDay(): NextDay? {
        val plan = active() ?: return null
        val last = store.latestTrainingOfPlan(plan.id)
        // With no training yet, a null day id is passed. A negative index means there is no next
        // day.
        val index = Rules.nextDayIndex(plan.days, last?.trainingDayId)
        if (index < 0) return null
        return NextDay(plan, index, plan.days[index])
    }

    // ---- Summaries -------------------------------------------------------

    suspend fun summary(plan: Plan, lang: String): String {
        // The header looks like "Push (3/week, id=p1)".
        val lines = mutableListOf("${plan.name} (${plan.weeklyTarget}/week, id=${plan.id})")
        plan.days.forEachIndexed { index, day ->
            val names = day.exercises.map { exercise ->
                val name = core.exercises.get(exercise.exerciseId)?.name(lang)
                    ?: exercise.exerciseId
                "$name[${exercise.exerciseId}] x${exercise.sets.size}"
            }.joinToString("; ")
            // Days are numbered from 1, for example "  1. Legs: Squat[sq] x3".
            lines += "  ${index + 1}. ${day.name}: $names"
        }
        return lines.joinToString("\n")
    }
}
