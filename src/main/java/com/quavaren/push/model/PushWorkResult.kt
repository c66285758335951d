/*
 * Immutable record of one push worker run, with data-class equality and toString for logging.
 */
package com.quavaren.push.model

/**
 * Outcome of one run of a push worker, handed to [com.quavaren.push.Jacapush.PushResultLogger].
 *
 * @property retry the worker's run attempt count
 * @property enqueueTimestamp when the work was enqueued, 0 if unknown
 */
data class PushWorkResult(
    val action: PushAction,
    val success: Boolean,
    val retry: Int,
    val enqueueTimestamp: Long
) {

    /**
     * One constant for each kind of push work a result can describe.
     */
    enum class PushAction { CLICK, RECEIVE, TOPICS, REGISTER, SUBSCRIBE }

}
