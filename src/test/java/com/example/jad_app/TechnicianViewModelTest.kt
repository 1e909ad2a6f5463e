/*
 * Exercises TechnicianViewModel against the stub server. It covers sign-in, the closed tab, cached
 * tickets when the server is down, the manual refresh quota, status updates with photos, details,
 * locations, contacts, session expiry and sign-out. The view model answers from other threads, so
 * each step waits with awaitUntil or awaitIdle before reading its state flow. Results are also
 * checked in the local stores and in the server's saved tickets through ticket(). Turning the
 * shadow network off simulates lost signal, while stopping the server simulates an unreachable
 * host on a network that still reports online.
 */
package com.example.jad_app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.example.jad_app.data.TechnicianJobsCache
import com.example.jad_app.data.TechnicianSessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechnicianViewModelTest {
    @get:Rule val server = StubServer()

    private fun signedIn(): TechnicianViewModel {
        val viewModel = TechnicianViewModel(server.application)
        viewModel.login("tecnico1", "fibra2026")
        awaitUntil { viewModel.state.value.authenticated && !viewModel.state.value.loading }
        return viewModel
    }

    /**
     * single throws when the job is missing or listed twice, so a job dropping out of the list
     * also fails the test.
     */
    private fun TechnicianViewModel.job(id: Long) = state.value.jobs.single { it.id == id }

    /**
     * Both flags must clear, because job updates and list loads each set their own.
     */
    private fun TechnicianViewModel.awaitIdle() = awaitUntil { state.value.updatingJobId == null && !state.value.loading }

    /**
     * Reads the server's saved state and returns the one ticket with that id.
     */
    private fun ticket(id: Long) = server.state().getJSONArray("tickets").let { tickets ->
        (0 until tickets.length()).map(tickets::getJSONObject).single { it.getLong("id") == id }
    }

    @Test
    fun signInShowsTheOpenJobsAndRefusesBlankOrWrongCredentials() {
        val viewModel = TechnicianViewModel(server.application)
        // A blank user name is refused at once with no request, so the error can be checked
        // without waiting.
        viewModel.login(" ", "fibra2026")
        assertEquals("Ingresá tu usuario y contraseña de ISPcube", viewModel.state.value.error)
        viewModel.login("tecnico1", "otra")
        awaitUntil { !viewModel.state.value.loading }
        assertEquals("Usuario o contraseña incorrectos", viewModel.state.value.error)
        assertFalse(viewModel.state.value.authenticated)

        // Padding around the user name is accepted, and the same user now succeeds after the wrong
        // password.
        viewModel.login(" tecnico1 ", "fibra2026")
        awaitUntil { viewModel.state.value.authenticated && !viewModel.state.value.loading }
        assertEquals("Lucas Romero", viewModel.state.value.technician!!.name)
        // Sign-in lists the two open tickets, and the session store records technician 7.
        assertEquals(listOf(5001L, 5002L), viewModel.state.value.jobs.map { it.id })
        assertEquals(2, viewModel.state.value.openTicketCount)
        assertEquals(7L, TechnicianSessionStore(server.application).technicianId())
    }

    @Test
    fun closedTabKeepsOnlyTicketsClosedToday() {
        val viewModel = signedIn()
        viewModel.selectStatus("closed")
        viewModel.awaitIdle()
        assertEquals("closed", viewModel.state.value.selectedStatus)
        // Only 5003 is expected on the closed tab, while the open count stays 2 because switching
        // tabs does not change it.
        assertEquals(listOf(5003L), viewModel.state.value.jobs.map { it.id })
        assertEquals(2, viewModel.state.value.openTicketCount)
    }

    @Test
    fun storedSessionShowsTheSavedTicketsWhenTheServerCannotBeReached() {
        signedIn()
        // Stopping the server makes requests fail to connect, while the shadow network still
        // reports online.
        server.stop()
        val restarted = TechnicianViewModel(server.application)
        // A stored session lets the new view model skip the session check before any request
        // answers.
        assertFalse(restarted.state.value.checkingSession)
        awaitUntil { restarted.state.value.isOfflineData }
        assertEquals("Sin señal: mostrando tickets guardados", restarted.state.value.message)
        assertEquals(listOf(5001L, 5002L), restarted.state.value.jobs.map { it.id })
    }

    @Test
    fun forcedRefreshReportsTheQuotaUntilItIsSpent() {
        val viewModel = signedIn()
        viewModel.refresh()
        viewModel.awaitIdle()
        // One forced refresh leaves 3, so the daily quota is 4: three more bring it to 0, and the
        // fifth is refused.
        assertEquals("Tickets actualizados · te quedan 3 actualizaciones manuales hoy", viewModel.state.value.message)
        assertEquals(3, viewModel.state.value.manualRefreshRemaining)
        repeat(3) {
            viewModel.refresh()
            viewModel.awaitIdle()
        }
        assertEquals(0, viewModel.state.value.manualRefreshRemaining)
        viewModel.refresh()
        viewModel.awaitIdle()
        assertEquals("Ya usaste las 4 actualizaciones manuales de hoy", viewModel.state.value.error)
    }

    @Test
    fun updateStatusSendsPreparedPhotosOrQueuesOffline() {
        val viewModel = signedIn()
        val photo = File(server.application.cacheDir, "onu.jpg")
        // A 2000 by 1000 JPEG is passed twice, to check that the duplicate Uri is sent once and
        // that the image is scaled to a width of 1600.
        photo.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The note is sent trimmed, and the last argument marks the photos public, as the history
        // entry shows.
        viewModel.updateStatus(viewModel.job(5001), "closed", " Cambio de ONU ", listOf(Uri.fromFile(photo), Uri.fromFile(photo)), true)
        viewModel.awaitIdle()
        assertEquals("Trabajo #5001 cerrado", viewModel.state.value.message)
        assertEquals(listOf(5002L), viewModel.state.value.jobs.map { it.id })
        val sent = ticket(5001)
        assertEquals("closed", sent.getString("status"))
        val change = sent.getJSONArray("history").getJSONObject(0)
        assertEquals("Cambio de ONU", change.getString("note"))
        assertTrue(change.getBoolean("photosPublic"))
        val bytes = Base64.decode(change.getJSONArray("photos").getJSONObject(0).getString("base64"), Base64.DEFAULT)
        assertEquals(1, change.getJSONArray("photos").length())
        assertEquals(1600, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)

        server.setOnline(false)
        // Offline, the change is queued instead of sent. The job leaves the open list and the open
        // count at once and is written into the cached closed list, while the server still has it
        // open.
        viewModel.updateStatus(viewModel.job(5002), "closed", "", emptyList(), false)
        viewModel.awaitIdle()
        assertEquals("Cambio guardado sin señal · se enviará automáticamente", viewModel.state.value.message)
        assertTrue(viewModel.state.value.jobs.isEmpty())
        assertEquals(0, viewModel.state.value.openTicketCount)
        assertEquals(1, viewModel.state.value.pendingSyncCount)
        val closed = TechnicianJobsCache(server.application).load("closed", 7)!!.jobs
        // technicianJobsForStatus filters the cached jobs, so the cached copy of 5002 must carry a
        // closed status.
        assertEquals(listOf(5002L), technicianJobsForStatus("closed", closed).map { it.id })
        assertEquals("open", ticket(5002).getString("status"))
    }

    @Test
    fun addDetailSendsOrPatchesTheJobOffline() {
        val viewModel = signedIn()
        // A blank detail is refused synchronously, before any request.
        viewModel.addDetail(viewModel.job(5001), "  ")
        assertEquals("Escribí la novedad del soporte", viewModel.state.value.error)

        viewModel.addDetail(viewModel.job(5001), "Se reemplazó el conector")
        viewModel.awaitIdle()
        assertEquals("Novedad registrada en el trabajo #5001", viewModel.state.value.message)
        assertEquals("Se reemplazó el conector", ticket(5001).getString("detail"))

        server.setOnline(false)
        // Offline, the trimmed detail is patched into the local job and one action is queued.
        viewModel.addDetail(viewModel.job(5002), " Cliente ausente ")
        viewModel.awaitIdle()
        assertEquals("Novedad guardada sin señal · pendiente de enviar", viewModel.state.value.message)
        assertEquals("Cliente ausente", viewModel.job(5002).detail)
        assertEquals(1, viewModel.state.value.pendingSyncCount)
    }

    @Test
    fun saveLocationSendsOrQueuesOfflineAndPatchesTheJob() {
        val viewModel = signedIn()
        viewModel.saveLocation(viewModel.job(5001), -32.44, -63.25, 8f)
        viewModel.awaitIdle()
        assertEquals("Ubicación guardada para futuras visitas", viewModel.state.value.message)
        // The online save is expected to land on the first customer in the server's state.
        assertEquals(-32.44, server.state().getJSONArray("customers").getJSONObject(0).getDouble("latitude"), 0.0)

        server.setOnline(false)
        viewModel.saveLocation(viewModel.job(5002), -32.41, -63.24, 20f)
        viewModel.awaitIdle()
        assertEquals("Ubicación guardada sin señal · pendiente de enviar", viewModel.state.value.message)
        // Offline, the local job is patched with the new position and one action is queued.
        assertEquals(-63.24, viewModel.job(5002).longitude, 0.0)
        assertEquals(1, viewModel.state.value.pendingSyncCount)
    }

    @Test
    fun contactFallsBackToTheCachedCopyWithoutConnection() {
        val viewModel = signedIn()
        viewModel.loadContact(viewModel.job(5001))
        awaitUntil { viewModel.state.value.contact != null }
        val contact = viewModel.state.value.contact!!
        // The expected order of recent tickets is 5006 and then 5003.
        assertEquals("https://wa.me/543534567890", contact.phones.first().whatsapp)
        assertEquals(listOf(5006L, 5003L), contact.recentTickets.map { it.id })
        viewModel.dismissContact()

        server.stop()
        viewModel.loadContact(viewModel.job(5001))
        // With the server down, the contact kept from the first load is shown synchronously, and
        // the no-signal message follows once the request fails.
        assertEquals(contact, viewModel.state.value.contact)
        awaitUntil { viewModel.state.value.message != null }
        assertEquals("Sin señal · usando teléfonos guardados", viewModel.state.value.message)

        // Job 5002 was never loaded, so there is no copy to fall back on: an error is shown and no
        // contact job stays selected.
        viewModel.loadContact(viewModel.job(5002))
        awaitUntil { viewModel.state.value.error != null }
        assertEquals("No pudimos conectar con Norvale", viewModel.state.value.error)
        assertNull(viewModel.state.value.contactJobId)
    }

    @Test
    fun rejectedSessionEndsTheTechniciansSession() {
        val viewModel = signedIn()
        // The stored token is overwritten with one the server refuses, so the next load comes back
        // as an expired session.
        TechnicianSessionStore(server.application).save("vencido", 7)
        viewModel.selectStatus("closed")
        viewModel.awaitIdle()
        assertEquals("Tu sesión técnica venció", viewModel.state.value.error)
        assertFalse(viewModel.state.value.authenticated)
        // A refused session also clears the stored token.
        assertNull(TechnicianSessionStore(server.application).token())
    }

    @Test
    fun signOutClearsSessionAndSavedTickets() {
        val viewModel = signedIn()
        viewModel.logout()
        assertFalse(viewModel.state.value.authenticated)
        assertTrue(viewModel.state.value.jobs.isEmpty())
        assertNull(TechnicianSessionStore(server.application).token())
        // Sign-out clears the cached open-tab tickets on disk, not only the in-memory list.
        assertNull(TechnicianJobsCache(server.application).load("open"))
    }
}
