package com.jacobsmedia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReverseEnumMapTest {
    enum Position implements EnumConverter<Position, Integer> {
        TOP(1), BOTTOM(3);

        static final ReverseEnumMap<Position, Integer> REVERSEMAP = new ReverseEnumMap<>(Position.class);

        private final int _value;

        Position(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    @Test
    public void mapsEachValueBackAndAnUnknownOneToNull() {
        assertEquals(Position.TOP, Position.REVERSEMAP.get(1));
        assertEquals(Position.BOTTOM, Position.REVERSEMAP.get(3));
        // Callers such as ApiType.getForValue turn the null into their own fallback.
        assertNull(Position.REVERSEMAP.get(2));
    }
}
