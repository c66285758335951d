/*
 * Holds a prompt's message, its two button labels and whether play is allowed.
 */
package com.quavaren.wallaby.data

data class PlayLimitPrompt(
    val message: String,
    val signUpButton: String,
    val skipButton: String,
    val isPlayAllowed: Boolean,
)
