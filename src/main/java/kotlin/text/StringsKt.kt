package kotlin.text

import kotlin.jvm.internal.StringCompanionObject

/**
 * Returns a new String composed from this CharArray.
 */
public fun CharArray.concatToString(startIndex: Int): String
{
	return StringsKt__StringsJVMKt.concatToString(this, startIndex, 8)
}

/**
 * Returns `true` if this char sequence contains the specified [char] as a character.
 */
@kotlin.jvm.JvmName(name = "contains\$default")
public fun CharSequence.contains(char: Char): Boolean
{
	return StringsKt__StringsKt.`contains$default`(this, char, false, 2, null)
}

/**
 * Returns `true` if this string ends with the specified [suffix] substring.
 */
@kotlin.jvm.JvmName(name = "endsWith\$default")
public infix fun String.endsWith(suffix: String): Boolean
{
	return StringsKt__StringsJVMKt.`endsWith$default`(this, suffix, false, 2, null)
}

/**
 * Returns `true` if this string is equal to the [other] string, ignoring character casing.
 */
public infix fun String.equals(other: String): Boolean
{
	return StringsKt__StringsJVMKt.equals(this, other, true)
}

/**
 * A [Comparator] that orders strings by their natural ordering ignoring case differences.
 */
public fun getCASE_INSENSITIVE_ORDER(): Comparator<String>
{
	return StringsKt__StringsJVMKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE)
}

/**
 * Returns the index within this character sequence of the first occurrence of the specified [char], starting from the
 * specified [startIndex].
 *
 * [defaultMask] marks which arguments take their default values instead of the given ones.
 */
@kotlin.jvm.JvmName(name = "indexOf\$default")
public fun CharSequence.indexOf(
		char: Char,
		startIndex: Int,
		defaultMask: Int
): Int
{
	return StringsKt__StringsKt.`indexOf$default`(this, char, startIndex, false, defaultMask, null)
}

/**
 * Returns last character in the [StringBuilder].
 */
public fun StringBuilder.last(): Char
{
	return StringsKt___StringsKt.last(this)
}

/**
 * Returns index of last occurrence of char in the string.
 *
 * [defaultMask] marks which arguments take their default values instead of the given ones.
 */
@kotlin.jvm.JvmName(name = "lastIndexOf\$default")
public fun String.lastIndexOf(char: Char, startIndex: Int, defaultMask: Int): Int
{
	return StringsKt__StringsKt.`lastIndexOf$default`(this, char, startIndex, false, defaultMask, null)
}

/**
 * Returns a string with the specified [prefix] removed from the string.
 */
public infix fun String.removePrefix(prefix: String): String
{
	return StringsKt__StringsKt.removePrefix(this, prefix)
}

/**
 * Returns a string with the suffix `Client` removed from the string.
 */
public fun String.removeSuffix(): String
{
	return StringsKt__StringsKt.removeSuffix(this, "Client")
}

/**
 * Removes the surrounding `"` delimiter from the string.
 */
public fun String.removeSurrounding(): String
{
	return StringsKt__StringsKt.removeSurrounding(this, "\"")
}

/**
 * Returns a string with `=` repeated [n] times
 */
public fun repeat(n: Int): String
{
	return StringsKt__StringsJVMKt.repeat("=", n)
}

/**
 * Returns a string with the specified [oldChar] old character replaced by the specified [newChar] new character.
 */
@kotlin.jvm.JvmName(name = "replace\$default")
public fun String.replace(
		oldChar: Char,
		newChar: Char
): String
{
	return StringsKt__StringsJVMKt.`replace$default`(this, oldChar, newChar, false, 4, null)
}

/**
 * Splits the original [CharSequence] around [delimiters] into string parts.
 */
@kotlin.jvm.JvmName(name = "split\$default")
public fun CharSequence.split(
		vararg delimiters: Char
): List<String>
{
	return StringsKt__StringsKt.`split$default`(this, delimiters, false, 0, 6, null)
}

/**
 * Returns `true` if this string starts with the specified [prefix] substring, ignoring character case.
 */
@kotlin.jvm.JvmName(name = "startsWith")
public infix fun String.startsWithIgnoreCase(prefix: String): Boolean
{
	return StringsKt__StringsJVMKt.startsWith(this, prefix, true)
}

/**
 * Returns `true` if this string starts with the specified [prefix] substring.
 */
@kotlin.jvm.JvmName(name = "startsWith\$default")
public fun String.startsWith(prefix: String): Boolean
{
	return StringsKt__StringsJVMKt.`startsWith$default`(this, prefix, false, 2, null)
}

/**
 * Returns a substring after the first occurrence of `$`.
 */
@kotlin.jvm.JvmName(name = "substringAfter\$default")
public fun String.substringAfter(): String
{
	return StringsKt__StringsKt.`substringAfter$default`(this, '$', null, 2, null)
}

/**
 * Returns a substring after the last occurrence of `.`.
 */
@kotlin.jvm.JvmName(name = "substringAfterLast\$default")
public fun String.substringAfterLast(): String
{
	return StringsKt__StringsKt.`substringAfterLast$default`(this, '.', null, 2, null)
}

/**
 * Trims the margin of every line of a source string using the default margin prefix.
 */
@kotlin.jvm.JvmName(name = "trimMargin\$default")
public fun String.trimMargin(): String
{
	return StringsKt__IndentKt.`trimMargin$default`(this, null, 1, null)
}

/**
 * Returns `true` if this char sequence contains the specified [other] substring.
 */
@kotlin.jvm.JvmName(name = "contains\$default")
public operator fun CharSequence.contains(
		other: String
): Boolean
{
	return StringsKt__StringsKt.`contains$default`(this, other, false, 2, null)
}

/**
 * Returns the index within this char sequence of the first occurrence of the specified [string].
 */
@kotlin.jvm.JvmName(name = "indexOf\$default")
public fun CharSequence.indexOf(
		string: String
): Int
{
	return StringsKt__StringsKt.`indexOf$default`(this, string, 0, false, 6, null)
}

/**
 * Returns a String with all occurrences of [oldValue] replaced by [newValue].
 */
@kotlin.jvm.JvmName(name = "replace\$default")
public fun String.replace(
		oldValue: String,
		newValue: String
): String
{
	return StringsKt__StringsJVMKt.`replace$default`(this, oldValue, newValue, false, 4, null)
}

/**
 * Splits char sequence around [delimiters].
 *
 * [limit] limits count resulting substrings.
 * [defaultMask] marks which arguments take their default values instead of the given ones.
 */
@kotlin.jvm.JvmName(name = "split\$default")
public fun CharSequence.split(
		vararg delimiters: String,
		limit: Int,
		defaultMask: Int
): List<String>
{
	return StringsKt__StringsKt.`split$default`(this, delimiters, false, limit, defaultMask, null)
}

/**
 * Returns `true` if this string starts with the specified [prefix] substring at [startIndex], ignoring character case.
 */
@kotlin.jvm.JvmName(name = "startsWith")
public fun String.startsWithIgnoreCase(
		prefix: String,
		startIndex: Int
): Boolean
{
	return StringsKt__StringsJVMKt.startsWith(this, prefix, startIndex, true)
}

/**
 * Returns `true` if this string starts with the specified [prefix] substring at [startIndex].
 */
@kotlin.jvm.JvmName(name = "startsWith\$default")
public fun String.startsWith(
		prefix: String,
		startIndex: Int
): Boolean
{
	return StringsKt__StringsJVMKt.`startsWith$default`(this, prefix, startIndex, false, 4, null)
}

/**
 * Returns a substring after the first occurrence of [delimiter].
 */
@kotlin.jvm.JvmName(name = "substringAfter\$default")
public fun String.substringAfter(delimiter: String): String
{
	return StringsKt__StringsKt.`substringAfter$default`(this, delimiter, null, 2, null)
}
