/*
 * Checks DrawerWork's single-flight rule on a test scheduler: a run started while another is busy
 * is dropped, success bumps refresh, and failure sets the given message without bumping it.
 */
package co.soltazo.id.compose

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerWorkTest {
    @Test
    fun dropsTapWhileBusyAndShowsErrorOnFailure() = runTest {
        val work = DrawerWork(this, "err")
        val gate = CompletableDeferred<Unit>()
        var second = false
        // The gate keeps the first run busy, so the second arrives while busy and is expected
        // never to run.
        work.run { gate.await() }
        work.run { second = true }
        runCurrent()
        assertTrue(work.busy)
        gate.complete(Unit)
        runCurrent()
        assertFalse(second)
        assertFalse(work.busy)
        assertEquals(1, work.refresh)
        work.run { error("down") }
        runCurrent()
        assertEquals("err", work.message)
        assertEquals(1, work.refresh)
    }
}
