package app.obsalin.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/** Serializer for operations that take or return nothing. */
internal val none = Unit.serializer()

/**
 * Pairs the operation name with its argument and result serializers and the body run on
 * FitnessCore.
 */
internal fun <A, R> op(
    name: String,
    args: KSerializer<A>,
    result: KSerializer<R>,
    run: suspend FitnessCore.(A) -> R,
) = Op(name, args, result, run)
