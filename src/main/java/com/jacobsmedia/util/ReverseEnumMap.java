/*
 * Builds a value-to-constant index once, in the constructor, from each constant's convert result;
 * get is then a single map lookup.
 */
package com.jacobsmedia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up an enum constant by the value it converts to; a value no constant has gives null.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {
    private final Map<V, E> _map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumType) {
        for (E constant : enumType.getEnumConstants()) {
            // When two constants convert to equal values, only the later one stays in the map.
            _map.put(constant.convert(), constant);
        }
    }

    public E get(V value) {
        return _map.get(value);
    }
}
