/*
 * Stand-in for anko's doAsync/uiThread (the library is served by no registry here): a small
 * replacement written from this app's callers, with only the members they use.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val receiver: T)

private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable).apply { isDaemon = true }
}

/**
 * Runs task on a background thread. An exception in the task is printed and goes no further.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }
}

/**
 * Runs f on the main thread with the receiver of doAsync.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    return Handler(Looper.getMainLooper()).post { f(receiver) }
}
