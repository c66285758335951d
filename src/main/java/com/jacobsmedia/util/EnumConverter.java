/*
 * Gives each enum constant one value, the key ReverseEnumMap indexes it by.
 */
package com.jacobsmedia.util;

/**
 * An enum constant that stands for a value (its code in settings or JSON). ReverseEnumMap maps
 * the value back to the constant.
 */
public interface EnumConverter<E extends Enum<E>, V> {
    V convert();
}
