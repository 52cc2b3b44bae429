/*
 * Launches the block in a new scope built from the given dispatcher, job and name, and returns the
 * launched Job, which cancels with the supplied job.
 */
package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

inline fun work(
    name: String,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    job: Job = Job(),
    noinline block: suspend CoroutineScope.() -> Unit
): Job {
    return CoroutineScope(dispatcher + job + CoroutineName(name))
        .launch(block = block)
}
