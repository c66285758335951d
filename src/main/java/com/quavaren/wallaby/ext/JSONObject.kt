package com.quavaren.wallaby.ext

import org.json.JSONObject

/**
 * Like optString, but gives null instead of "" for a missing or JSON-null value.
 */
fun JSONObject.optStringNull(name: String): String? = if (isNull(name)) null else optString(name)
