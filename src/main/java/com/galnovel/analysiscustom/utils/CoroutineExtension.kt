/*
 * Launches a coroutine in GlobalScope that prints any uncaught exception's stack trace. The
 * caller's context is added first, so the SupervisorJob and handler added after it replace any Job
 * or handler it carries.
 */
package com.galnovel.analysiscustom.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// GlobalScope 异常捕获

fun globalLaunch(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
): Job {
    // The coroutine is bound to no lifecycle; only cancelling the returned Job stops it.
    return GlobalScope.launch(context + SupervisorJob() + object : AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }, block = block)
}
