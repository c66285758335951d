package kotlin.collections

import java.io.IOException
import kotlinx.coroutines.internal.Symbol

public fun Array<out Any?>.contains(element: Int?): Boolean
{
	return ArraysKt___ArraysKt.contains(this, element)
}

/**
 * Copies the range of this array from [startIndex] to [endIndex] into [destination] at [destinationOffset].
 */
@kotlin.jvm.JvmName(name = "copyInto_2")
public fun ByteArray.copyInto(destination: ByteArray, destinationOffset: Int, startIndex: Int, endIndex: Int)
{
	ArraysKt___ArraysJvmKt.copyInto(this, destination, destinationOffset, startIndex, endIndex)
}

/**
 * Copies the range of this array from [startIndex] to [endIndex] into the start of [destination].
 */
@kotlin.jvm.JvmName(name = "copyInto\$default")
public fun ByteArray.copyInto(
		destination: ByteArray,
		startIndex: Int,
		endIndex: Int
)
{
	ArraysKt___ArraysJvmKt.copyInto(this, destination, 0, startIndex, endIndex)
}

/**
 * Sets the elements of this array before [toIndex] to zero.
 */
public fun IntArray.fill(toIndex: Int)
{
	// Zeroes indices 0 until toIndex; toIndex 0 changes nothing, and above size it throws.
	ArraysKt___ArraysJvmKt.fill(this, 0, 0, toIndex)
}

/**
 * Fills this array with the specified [value], using the default range.
 */
@kotlin.jvm.JvmName(name = "fill\$default")
public fun Array<Any?>.fill(value: Symbol)
{
	// Mask 6 sets the fromIndex and toIndex bits, so the two zeros are ignored and the whole array
	// is filled.
	ArraysKt___ArraysJvmKt.`fill$default`(this, value, 0, 0, 6, null)
}

/**
 * Creates a string from all the elements, using the default separator, prefix, postfix, limit and truncation.
 */
@Throws(IOException::class)
@kotlin.jvm.JvmName(name = "joinToString\$default")
public fun Array<out Any?>.joinToString(): String
{
	// Mask 63 sets all six option bits, so the nulls and zero are ignored and every join option
	// keeps its default.
	return ArraysKt___ArraysKt.`joinToString$default`(this, null, null, null, 0, null, null, 63, null)
}

/**
 * Copies the range of this array from [startIndex] to [endIndex] into [destination] at [destinationOffset].
 */
@kotlin.jvm.JvmName(name = "copyInto_3")
public fun Array<out Any?>.copyInto(
		destination: Array<Any?>,
		destinationOffset: Int,
		startIndex: Int,
		endIndex: Int
)
{
	ArraysKt___ArraysJvmKt.copyInto(this, destination, destinationOffset, startIndex, endIndex)
}

/**
 * Copies this array into [destination], using the default offset and range.
 */
@kotlin.jvm.JvmName(name = "copyInto\$default")
public fun Array<out Any?>.copyInto(destination: Array<Any?>)
{
	// Mask 14 defaults the offset and both range bounds, so the whole array lands at index 0;
	// destination must be at least as long.
	ArraysKt___ArraysJvmKt.`copyInto$default`(this, destination, 0, 0, 0, 14, null)
}
