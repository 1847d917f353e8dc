package app.obsalin.core

import kotlinx.serialization.Serializable

object Api {

    /** Every operation the host can invoke by name. */
    val ops: List<Op<*, *>>

    private val byName: Map<String, Op<*, *>>

    /** Look up and run an operation, crossing the bridge as text in both directions. */
    @Throws(CoreException::class)
    suspend fun call(core: FitnessCore, name: String, args: String): String {
        val op = byName[name] ?: throw CoreException("unknown_op", name)
        return run(core, op, args)
    }

    /**
     * Binds the star-projected Op to concrete A and R so its serializers and run agree on types.
     */
    private suspend fun <A, R> run(
        core: FitnessCore,
        op: Op<A, R>,
        args: String,
    ): String {
        // Blank arguments become an empty object for argument-less operations, otherwise null.
        val raw = if (args.isBlank()) {
            // For operations that take arguments, "null" decodes only when their argument type is
            // nullable; otherwise decoding fails.
            if (op.args == none) "{}" else "null"
        } else {
            args
        }
        val input: A = coreJson.decodeFromString(op.args, raw)
        val result = op.run(core, input)
        return coreJson.encodeToString(op.result, result)
    }

    @Serializable
    data class Failure(
        val error: String,
        val detail: String,
    )

}
