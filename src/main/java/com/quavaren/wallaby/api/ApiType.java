package com.quavaren.wallaby.api;

import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

/**
 * Numeric codes are fixed and have gaps (4, 6–9, 13, 14), so entries must keep their explicit
 * values and not rely on ordinal.
 */
public enum ApiType implements EnumConverter<ApiType, Integer> {
    UNKNOWN(0),
    FACEBOOK(1),
    TWITTER(2),
    LOCALYTICS(3),
    GOOGLE_ANALYTICS(5),
    TRITON_LOYALTY(10),
    GOOGLE_CAST(11),
    GIGYA(12),
    JACAPUSH(15),
    APTIVADA(16),
    OAUTH(17),
    ;

    public final static ReverseEnumMap<ApiType, Integer> REVERSEMAP = new ReverseEnumMap<>(ApiType.class);

    /**
     * Never returns null; unmapped codes give UNKNOWN.
     */
    public static ApiType getForValue(final int value) {
        final ApiType type = REVERSEMAP.get(value);
        return type != null ? type : UNKNOWN;
    }

    /**
     * Get the API of the given type if available, or null if not.
     * Jacapush comes from the push manager, all others from AppConfig.
     */
    public static Api getApiOfType(ApiType type, AppConfig config, PushManagerInterface pushManager) {
        // A new Jacapush instance is built on every call, so callers must not rely on identity.
        if (type == JACAPUSH) {
            // Jacapush only available when it is the active push provider
            if (pushManager != null && pushManager.getPushMessagingProvider() == PushProvider.JACAPUSH) {
                return new Jacapush();
            }
        } else if (config != null) {
            // Every other type, including UNKNOWN, is looked up in the config. Without a config
            // the result is null.
            return config.getApiOfType(type);
        }
        return null;
    }

    private final int _value;

    private ApiType(final int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    @Override
    public Integer convert() {
        return _value;
    }
}
