/*
 * Checks ProgressFuture through two helpers: Job, a subclass that opens its protected setters to
 * the test and logs every value handed to onDiscard, and Heard, a listener that logs each callback
 * as a string. Every listener runs on direct, an executor that calls it inline, so an event is in
 * the log as soon as the call that caused it returns. The tests can then compare logs, value,
 * failure, extras and progress right after each step.
 */
package future

import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressFutureTest {
    private class Job : ProgressFuture() {
        val discarded = mutableListOf<Any?>()
        override fun onDiscard(value: Any?) { discarded += value }
        /**
         * finish and partial both go through setValueAndExtras; its boolean decides whether the
         * value ends the job or, as partial shows, leaves it running.
         */
        fun finish(value: Any, extras: Map<String, Any>? = null) = setValueAndExtras(value, true, extras)
        fun partial(value: Any) = setValueAndExtras(value, false, null)
        fun fail(t: Throwable) = setException(t)
        fun progress(p: Float) = setProgress(p)
    }

    private class Heard : FutureListener {
        val events = mutableListOf<String>()
        override fun onSuccess(future: Future) { events += "success" }
        override fun onFailure(future: Future) { events += "failure" }
        override fun onCancelled(future: Future) { events += "cancelled" }
        override fun onProgress(future: Future) { events += "progress ${future.progress}" }
    }

    private val direct = Executor { it.run() }

    @Test
    fun listenerHearsProgressThenSuccess() {
        val job = Job()
        val heard = Heard()
        job.addListener(heard, direct)
        job.progress(0.5f)
        assertTrue(job.finish("photo"))
        assertEquals(listOf("progress 0.5", "success"), heard.events)
        assertEquals("photo", job.value)
        assertEquals(1f, job.progress)
    }

    @Test
    fun failureAndCancellationReachListenersOnce() {
        val failed = Job()
        val heard = Heard()
        failed.addListener(heard, direct)
        val boom = IllegalStateException("boom")
        assertTrue(failed.fail(boom))
        assertFalse(failed.fail(RuntimeException("again")))
        val late = Heard()
        // Added after the job failed, this listener still hears the failure, once.
        failed.addListener(late, direct)
        assertSame(boom, failed.failure)
        assertEquals(listOf("failure"), heard.events)
        assertEquals(listOf("failure"), late.events)

        val pending = Job()
        val cancelled = Heard()
        pending.addListener(cancelled, direct)
        assertTrue(pending.close())
        assertFalse(pending.close())
        assertFalse(pending.fail(boom))
        pending.addListener(late, direct)
        assertEquals(listOf("cancelled"), cancelled.events)
        assertEquals(listOf("failure"), late.events)
    }

    @Test
    fun terminalOnceDiscardsRefusedAndReplacedValuesAndProgressNeverGoesBack() {
        val job = Job()
        val heard = Heard()
        job.addListener(heard, direct)
        assertTrue(job.progress(0.6f))
        assertFalse(job.progress(0.4f))
        assertEquals(0.6f, job.progress)
        assertTrue(job.partial("draft"))
        assertFalse(job.isDone)
        val extras = mapOf("size" to 1)
        assertTrue(job.finish("final", extras))
        // Refused, yet its value still reaches onDiscard, as the asserts below show; the accepted
        // value is discarded only when close runs.
        assertFalse(job.finish("again", mapOf("size" to 2)))
        assertFalse(job.fail(RuntimeException()))
        assertEquals("final", job.value)
        assertSame(extras, job.extras)
        assertEquals(listOf("draft", "again"), job.discarded)
        assertTrue(job.close())
        assertEquals(listOf("draft", "again", "final"), job.discarded)
        // The partial value and the refused lower progress reached no listener.
        assertEquals(listOf("progress 0.6", "success", "success"), heard.events)
    }
}
