/*
 * Bundles a LatLng point with two string parameter names, one for latitude and one for longitude.
 */
package com.quavaren.wallaby.data

import com.google.android.gms.maps.model.LatLng

data class StreamLocationParameters(
    val latParam: String,
    val lonParam: String,
    val latLng: LatLng,
)
