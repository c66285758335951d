package kotlin.collections

import com.facebook.internal.instrument.anrreport.`ANRHandler$$ExternalSyntheticLambda0`
import kotlin.random.Random
import kotlin.ranges.CharRange
import okio.ByteString

/**
 * Adds all elements of the given [elements] collection to this list.
 */
public fun <T : Any> java.util.ArrayList<T>.addAll(elements: Iterable<T>)
{
	CollectionsKt__MutableCollectionsKt.addAll(this, elements)
}

/**
 * Searches this list for the specified [element] using the binary search algorithm.
 * The list must be sorted into ascending order.
 */
@kotlin.jvm.JvmName(name = "binarySearch\$default")
public fun List<ByteString>.binarySearch(element: ByteString): Int
{
	// Mask 6 defaults both bounds, so the whole list is searched; a miss returns minus the
	// insertion point minus one, e.g. -1 when the element belongs before the first.
	return CollectionsKt__CollectionsKt.`binarySearch$default`(this, element, 0, 0, 6, null)
}

/**
 * Returns the collection size of this iterable, with 10 as the default.
 */
public fun Iterable<*>.collectionSizeOrDefault(): Int
{
	// 10 is used only when the iterable is not a Collection and so has no known size.
	return CollectionsKt__IterablesKt.collectionSizeOrDefault(this, 10)
}

/**
 * Returns a list with the last element removed.
 */
public fun <T : Any> List<T>.dropLast(): List<T>
{
	return CollectionsKt___CollectionsKt.dropLast(this, 1)
}

/**
 * Appends all the elements to [buffer], separated using a newline.
 */
@kotlin.jvm.JvmName(name = "joinTo\$default")
public fun <T : Any> java.util.ArrayList<T>.joinTo(buffer: StringBuilder): java.lang.Appendable
{
	// Mask 124 sets bits 2 to 6, so only the buffer and the newline separator are used; the same
	// buffer is returned.
	return CollectionsKt___CollectionsKt.`joinTo$default`(this, buffer, "\n", null, null, 0, null, null, 124, null)
}

/**
 * Creates a string from all the elements separated using [separator].
 *
 * [defaultMask] marks which arguments take their default values instead of the given ones.
 */
@kotlin.jvm.JvmName(name = "joinToString\$default")
public fun <T : Any> Iterable<T>.joinToString(
		separator: String?,
		transform: ((T) -> CharSequence)?,
		defaultMask: Int
): String
{
	// Prefix, postfix, limit and truncated are placeholders here, so defaultMask should set their
	// bits 1 to 4 (value 30).
	return CollectionsKt___CollectionsKt.`joinToString$default`(this, separator, null, null, 0, null, transform, defaultMask, null)
}

/**
 * Returns the smallest element or `null` if there are no elements.
 */
public fun <T : Comparable<T>> java.util.ArrayList<T>.minOrNull(): T?
{
	// Returns null for an empty list.
	return CollectionsKt___CollectionsKt.minOrNull(this)
}

/**
 * Retains only the elements of this iterable that match the given [predicate].
 */
@kotlin.jvm.JvmName(name = "retainAll_2")
public fun <T : Any> MutableIterable<T>.retainAll(predicate: (T) -> Boolean)
{
	CollectionsKt__MutableCollectionsKt.retainAll(this, predicate)
}

/**
 * Sorts this list in place according to the order induced by the specified [comparator].
 */
public fun <T> java.util.ArrayList<T>.sortWith(comparator: `ANRHandler$$ExternalSyntheticLambda0`)
{
	CollectionsKt__MutableCollectionsJVMKt.sortWith(this, comparator)
}

/**
 * Returns a list of all elements sorted according to the specified [comparator].
 */
public fun <T> java.util.ArrayList<T>.sortedWith(comparator: `ANRHandler$$ExternalSyntheticLambda0`): List<T>
{
	return CollectionsKt___CollectionsKt.sortedWith(this, comparator)
}

/**
 * Returns a [IntArray] of all elements.
 */
public fun java.util.ArrayList<Int>.toIntArray(): IntArray
{
	return CollectionsKt___CollectionsKt.toIntArray(this)
}

/**
 * Returns a list of pairs built from elements of both collections with the same indexes.
 */
public infix fun <T : Any, R : Any> Iterable<T>.zip(other: java.util.ArrayList<out R>): List<*>
{
	// The result is as long as the shorter side; extra elements are dropped.
	return CollectionsKt___CollectionsKt.zip(this, other)
}

/**
 * Adds all elements of the given [elements] array to this MutableCollection.
 */
@kotlin.jvm.JvmName(name = "addAll_2")
public fun <T : Any> MutableCollection<T>.addAll(elements: Array<out T>)
{
	CollectionsKt__MutableCollectionsKt.addAll(this, elements)
}

/**
 * Returns a list containing all the elements of this range and all the elements of the [other] range.
 */
public operator fun CharRange.plus(other: CharRange): List<Char>
{
	// Keeps both orders, e.g. 'a'..'b' plus 'x'..'y' gives [a, b, x, y].
	return CollectionsKt___CollectionsKt.plus(this, other)
}

/**
 * Returns a random element from this collection using the specified source of randomness.
 */
public fun <T> Collection<T>.random(random: Random.Default): T
{
	// Throws on an empty collection.
	return CollectionsKt___CollectionsKt.random(this, random)
}
