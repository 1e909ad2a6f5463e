/*
 * Checks that technician actions queued without signal are handed to WorkManager and processed
 * once the network returns. queueDetail signs in, drops the shadow network, queues one detail and
 * restores the network. runScheduledSync then meets the single unique work's constraints through
 * the test driver and waits for it to succeed. Each test then inspects the local outbox, the
 * server's saved state and the view model's counts.
 */
package com.example.jad_app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.jad_app.data.TechnicianOutbox
import com.example.jad_app.data.TechnicianSyncScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechnicianSyncTest {
    @get:Rule val server = StubServer()

    /**
     * A getter, so every use constructs a new TechnicianOutbox over the application.
     */
    private val outbox get() = TechnicianOutbox(server.application)

    /** Signs in, queues a detail for the ticket without signal and gives the queued action's id. */
    private fun queueDetail(ticketId: Long): Pair<TechnicianViewModel, String> {
        val viewModel = TechnicianViewModel(server.application)
        viewModel.login("tecnico1", "fibra2026")
        awaitUntil { viewModel.state.value.authenticated && !viewModel.state.value.loading }
        server.setOnline(false)
        // Copying the first job with another id lets each test choose which ticket the queued
        // action targets.
        viewModel.addDetail(viewModel.state.value.jobs.first().copy(id = ticketId), "Se cambió la ONU")
        awaitUntil { viewModel.state.value.pendingSyncCount == 1 }
        server.setOnline(true)
        // Technician 7 is the id the sign-in stores, and exactly one queued action is expected.
        return viewModel to outbox.actions(7).single().id
    }

    /** Meets the network constraint of the one scheduled sync and waits for it to finish. */
    private fun runScheduledSync() {
        val workManager = WorkManager.getInstance(server.application)
        val work = workManager.getWorkInfosForUniqueWork(TechnicianSyncScheduler.WORK_NAME).get().single()
        // The test WorkManager holds constrained work until the driver marks its constraints met,
        // and the synchronous executor then runs it.
        WorkManagerTestInitHelper.getTestDriver(server.application)!!.setAllConstraintsMet(work.id)
        awaitUntil { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun queuedActionIsSentWithItsIdOnceConnected() {
        val (viewModel, actionId) = queueDetail(5002)
        runScheduledSync()
        assertTrue(outbox.actions(7).isEmpty())
        val actions = server.state().getJSONArray("actions")
        // The server's action log must end with the outbox's own id for the action.
        assertEquals(actionId, actions.getString(actions.length() - 1))

        viewModel.selectStatus("closed")
        awaitUntil { !viewModel.state.value.loading }
        // selectStatus makes the view model load again, and its pending count must then reflect
        // the emptied outbox.
        assertEquals(0, viewModel.state.value.pendingSyncCount)
    }

    @Test
    fun actionTheServerRejectsIsCountedFailed() {
        val (viewModel, _) = queueDetail(5005)
        runScheduledSync()
        // A refused action stays in the outbox with the server's message instead of being dropped.
        assertEquals("El ticket no está asignado a este técnico", outbox.actions(7).single().failedMessage)

        viewModel.selectStatus("closed")
        awaitUntil { !viewModel.state.value.loading }
        assertEquals(0, viewModel.state.value.pendingSyncCount)
        // The refused action is counted as failed, not as pending.
        assertEquals(1, viewModel.state.value.failedSyncCount)
    }
}
