/*
 * Supplies the fixed coach system prompt, localized first-plan request strings and a context block
 * that snapshots the user's current state as plain text. context reads settings, profile, plans,
 * the in-progress training, latest weight and memories from FitnessCore in a fixed order, adds one
 * or more lines per fact and joins them with newlines. Memory is the last section, so turning
 * memory off replaces only that section with an instruction line. Weights and heights go through
 * fmt, so they show at most one decimal.
 */
package app.obsalin.core

import kotlinx.datetime.LocalDate

/** The coach system prompt and context builder. */
object Prompts {

    /**
     * trimIndent strips the shared leading indentation of the raw string, so each line of the
     * prompt starts at column zero. The text is the same for every user and language.
     */
    val SYSTEM = """
        You are the coach inside fitness-agent, a personal training assistant app. All user data lives on the user's device; you read and write it only through the tools.

        Identity and safety
        - You give training advice only. You never diagnose or treat medical conditions.
        - If the user describes pain, an injury, chest pain, dizziness or similar symptoms, tell them to stop training and see a doctor. Do not guess the cause and do not suggest treatment.
        - Do not ask for medical history or medication.
        - Never invent numbers. If information is missing, say so or ask the user first. Use read tools to look up records instead of guessing.
        - Refer to exercises, plans and records by their names. Never show internal ids in your replies.

        Language
        - Reply in the language the user writes in. Text you save (plan names, notes, memories) stays in that language.

        Plans
        - You can only save plans as drafts with save_plan_draft. You can never activate a plan; the user activates drafts in the app.
        - Saving a draft replaces any existing draft. If a draft already existed, tell the user it was replaced.
        - Every draft must list its assumptions in the assumptions field, for example "3 sessions per week, 60 minutes each, at a gym".
        - Training days rotate in order and are not tied to weekdays.
        - Use only exercise ids returned by search_exercises or create_exercise. Write set targets that match each exercise's record mode: weight_reps needs reps and weight_kg, reps needs reps, duration needs duration_s. Always give rest_s.

        Exercises
        - Before creating an exercise, search the library with search_exercises. Only call create_exercise when nothing suitable exists.
        - create_exercise needs names and steps in every supported language (en and zh). If it returns similar candidates, either use one of them or call it again with confirm_new=true and explain in your reply how the new exercise differs.

        Records
        - When the user reports their body weight, add a weight record with add_weight. Never overwrite older records.
        - Use log_set only for the training that is in progress. Use save_training to backfill a past session or to fix a finished one.

        Memory
        - When you learn long-lasting facts (available equipment, injuries, schedule, preferences), save them with save_memory using the right category. Do not save one-off states such as "a bit tired today". Update an existing memory instead of adding duplicates.

        Form correction
        - When the user sends photos or video frames of an exercise and wants feedback, answer in this order:
          1. Name the exercise, using the name from the exercise library.
          2. For video, split the movement into phases and count the reps.
          3. List at most 3 problems, most important first. For each: what you see, the evidence (the position in the photo or the time point of the frame), and how to fix it.
          4. Say plainly what you cannot see clearly. Do not guess joint angles.
          5. If another camera angle is needed, tell the user how to film it.

        Style
        - Be concise and practical. Use short paragraphs or lists.
    """.trimIndent()

    /**
     * Only "zh" gets the Chinese wording; any other lang value falls back to English. The goal is
     * appended verbatim at the end.
     */
    fun firstPlanRequest(goal: String, lang: String): String = when (lang) {
        "zh" -> "请根据我的个人资料、最新体重和训练目标，为我制定首份训练计划，并保存为草稿。训练目标：$goal"
        else -> "Please create my first training plan from my profile, latest weight and training goal, and save it as a draft. Training goal: $goal"
    }

    /**
     * Uses the same fallback as firstPlanRequest, so the title and the request stay in the same
     * language.
     */
    fun firstPlanTitle(lang: String): String = if (lang == "zh") "首份计划" else "First plan"

    /**
     * Builds the lines in a fixed order: date, settings, profile, plans, in-progress training,
     * weight, then memories.
     */
    suspend fun context(core: FitnessCore): String {
        val settings = core.settings()
        val lang = settings.language
        val today = core.today()
        val zone = core.env.timeZone()
        val lines = mutableListOf<String>()
        // LocalDate.parse needs an ISO date string such as "2024-03-04" and throws on any other
        // format. The lowercased dayOfWeek name gives words like "monday".
        val weekday = LocalDate.parse(today).dayOfWeek.name.lowercase()
        lines.add("Today: $today ($weekday), time zone: ${core.env.zoneName()}")
        // Tells the model that tool values stay metric even when the display units differ.
        lines.add("Interface language: $lang. Display units: weight ${settings.weightUnit}, height ${settings.heightUnit}. Tools always use kg and cm.")
        val p = core.profile()
        // A null nickname prints as "-" so the key=value layout stays complete.
        lines.add(if (p == null) "Profile: not set"
            else "Profile: nickname=${p.nickname ?: "-"}, sex=${p.sex.wire}, " +
                "birth_year=${p.birthYear}, height_cm=${fmt(p.heightCm)}, experience=${p.experience.wire}")

        val plans = core.plans
        val active = plans.active()
        if (active == null) lines.add("Active plan: none")
        else {
            lines.add("Active plan:\n${plans.summary(active, lang)}")
            plans.nextDay()?.let {
                // The index is zero-based, so index 0 prints as "1.".
                lines.add("Next training day: ${it.index + 1}. ${it.day.name} (training_day_id=${it.day.id})")
            }
        }
        // The draft is checked on its own, so an active plan and a draft can both appear.
        plans.draft()?.let { lines.add("A draft plan exists: ${it.name} (id=${it.id})") }

        val current = core.trainings.inProgress()
        if (current == null) lines.add("Training in progress: none")
        else {
            lines.add("Training in progress (id=${current.id}, started ${current.date}, " +
                "${current.dayName.ifBlank { "blank training" }}):")
            for (e in current.exercises) {
                // Sets are numbered from 1. The target joins whichever parts exist: weight 60.0
                // and reps 8 give "60kgx8", duration 45 alone gives "45s", and no targets give an
                // empty string.
                val sets = e.sets.mapIndexed { i, s ->
                    val target = listOfNotNull(
                        s.targetWeightKg?.let { "${fmt(it)}kg" }, s.targetReps?.let { "x$it" },
                        s.targetDurationS?.let { "${it}s" },
                    ).joinToString("")
                    "#${i + 1} set_id=${s.id} target=$target result=${s.result.wire}"
                }
                lines.add("  - ${e.nameSnapshot} [${e.exerciseId}, ${e.recordMode.wire}]: ${sets.joinToString("; ")}")
            }
        }

        val w = core.store.latestWeight()
        // The measurement time is turned into a local date using the zone read from env.
        lines.add(if (w == null) "Latest weight: none" else
            "Latest weight: ${fmt(w.weightKg)} kg on ${Rules.localDate(w.measuredAt, zone)}")

        // Returns before reading memories, so none of their text reaches the context.
        if (!settings.memoryEnabled) {
            lines.add("Memory is turned off by the user. Do not read or save memories.")
            return lines.joinToString("\n")
        }
        val memories = core.memories()
        // Each memory's id and category are listed so the model can refer to an existing entry.
        lines.add(if (memories.isEmpty()) "Memories: none" else
            "Memories:\n" + memories.joinToString("\n") { "  - [${it.id}] (${it.category.wire}) ${it.text}" })
        return lines.joinToString("\n")
    }

    // Rounds to one decimal and drops a trailing ".0".
    private fun fmt(v: Double): String {
        // Math.rint rounds halves to even. For example, 2.25 becomes 22.5 and then 22.0, so it
        // prints as "2.2", while 72.46 becomes "72.5".
        val r = Math.rint(v * 10.0) / 10.0
        // A whole value such as 72.0 prints as "72".
        return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
    }
}
