package kotlinx.coroutines.flow

/**
 * This and defaultAreEquivalent are shared instances compared by identity (===) below, so an equal
 * but separately created lambda would cause another wrapping.
 */
private val defaultKeySelector: (Any?) -> Any? = { it }

private val defaultAreEquivalent: (Any?, Any?) -> Boolean = { o1, o2 -> o1 == o2 }

/**
 * Returns flow where all subsequent repetitions of the same element are filtered out,
 * using strict equality by [equals][Any.equals] to compare elements.
 *
 * A [StateFlow] is returned as is, and a flow that is already distinct with the default
 * key selector and comparison is not wrapped again.
 */
public fun <T> Flow<T>.distinctUntilChanged(): Flow<T> = when {
    this is StateFlow<*> -> this // state flows are always distinct by equality
    // already distinct with the default key selector and comparison
    this is DistinctFlowImpl<*> && keySelector === defaultKeySelector && areEquivalent === defaultAreEquivalent -> this
    else -> DistinctFlowImpl(this, defaultKeySelector, defaultAreEquivalent)
}
