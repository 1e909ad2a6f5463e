/*
 * Robolectric tests drive AppViewModel against a StubServer rule, which supplies the application
 * and a fake backend whose stored state the tests can read or stop. Each test signs in, waits with
 * awaitUntil for the view model's asynchronous updates, then asserts on its state and, where it
 * matters, on what the server or SessionStore holds. The identifiers used pick different customers
 * from the stub's data.
 */
package com.example.jad_app

import com.example.jad_app.data.NoticeStore
import com.example.jad_app.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule val server = StubServer()

    /**
     * The default identifier signs in the stub customer with code C-1001; waiting for signedIn
     * guarantees the account is loaded when the view model is returned.
     */
    private fun signedIn(identifier: String = "30111222"): AppViewModel {
        val viewModel = AppViewModel(server.application)
        viewModel.login(identifier)
        awaitUntil { viewModel.state.value.signedIn }
        return viewModel
    }

    @Test
    fun signInLoadsTheAccountAndABlankIdentifierIsRefused() {
        val viewModel = AppViewModel(server.application)
        viewModel.login("  ")
        // Blank input is refused synchronously, so the error is already set without any wait.
        assertEquals("Ingresá tu DNI, CUIT o código de cliente", viewModel.state.value.error)

        viewModel.login("99999999")
        awaitUntil { !viewModel.state.value.loading }
        assertEquals("No encontramos un cliente con ese DNI, CUIT o código", viewModel.state.value.error)
        assertFalse(viewModel.state.value.signedIn)

        // A lower-case customer code still signs in.
        viewModel.login("c-1002")
        awaitUntil { viewModel.state.value.signedIn }
        assertEquals("Jorge Luis Pereyra", viewModel.state.value.account!!.customer.name)
        assertEquals(listOf("nodo-norte"), viewModel.state.value.account!!.notificationTopics)
    }

    @Test
    fun storedSessionIsCheckedAtStartAndARejectedOneSignsOut() {
        signedIn()
        // A new view model over the session stored by signedIn starts out checking it and signs in
        // without calling login.
        val restarted = AppViewModel(server.application)
        assertTrue(restarted.state.value.checkingSession)
        awaitUntil { restarted.state.value.signedIn }
        assertEquals("C-1001", restarted.state.value.account!!.customer.code)

        // A token the stub rejects must end the check signed out, with an error shown and the
        // stored token cleared.
        SessionStore(server.application).save("expired")
        val rejected = AppViewModel(server.application)
        awaitUntil { !rejected.state.value.checkingSession }
        assertFalse(rejected.state.value.signedIn)
        assertEquals("Tu sesión venció. Ingresá nuevamente.", rejected.state.value.error)
        assertNull(SessionStore(server.application).token())
    }

    @Test
    fun failedReloadKeepsTheAccountOnScreen() {
        val viewModel = signedIn()
        // With the server stopped, refresh fails on the connection, yet the account loaded earlier
        // must stay in state.
        server.stop()
        viewModel.refresh()
        awaitUntil { !viewModel.state.value.loading }
        assertTrue(viewModel.state.value.signedIn)
        assertEquals("María Fernanda Gómez", viewModel.state.value.account!!.customer.name)
        assertEquals("No pudimos conectar con Nexo. Revisá tu conexión e intentá nuevamente.", viewModel.state.value.error)
    }

    @Test
    fun savedNoticesAreMergedAfterTheServersWithoutDuplicates() {
        val notices = NoticeStore(server.application)
        notices.saveNotice("n-local", "Nuevo nodo", "Sumamos capacidad en el barrio.", null, null)
        // This id-less notice differs from a server notice only in case and surrounding spaces, so
        // it must be dropped, while n-local is appended after the server's n-301.
        notices.saveNotice(null, " MANTENIMIENTO programado", "El jueves de 2 a 4 h trabajaremos en el nodo Centro; puede haber cortes breves. ", null, null)
        val account = signedIn().state.value.account!!
        assertEquals(listOf("n-301", "n-local"), account.notices.map { it.id })
    }

    @Test
    fun savePhoneChecksItsFieldsAndTheDocument() {
        val viewModel = signedIn()
        // The missing number is caught before any request, so the error appears immediately.
        viewModel.savePhone(null, "", "Trabajo", "30111222")
        assertEquals("Completá el teléfono y el DNI/CUIT", viewModel.state.value.error)

        viewModel.savePhone(null, "+54 351 600-1234", "Trabajo", "11111111")
        // Waits for both the error and the end of loading, since the document mismatch is only
        // known from the server's answer.
        awaitUntil { viewModel.state.value.error != null && !viewModel.state.value.loading }
        assertEquals("El DNI/CUIT no coincide con el titular de la cuenta", viewModel.state.value.error)

        // The document is accepted in CUIT form; editing phone 1 changes it in place, so there are
        // still two phones.
        viewModel.savePhone(1, "+54 353 456-0000", "Celular nuevo", "27-30111222-4")
        awaitUntil { viewModel.state.value.account!!.customer.phones.any { it.number == "+54 353 456-0000" } }
        assertEquals("Celular nuevo", viewModel.state.value.account!!.customer.phones.single { it.id == 1L }.detail)
        assertEquals(2, viewModel.state.value.account!!.customer.phones.size)
    }

    @Test
    fun saveLocationSendsAGoodFixAndRefusesAPoorOne() {
        val viewModel = signedIn()
        // The 150 m fix is refused synchronously, while the 12 m fix right after it puts the view
        // model into saving.
        viewModel.saveCustomerLocation(-32.5, -63.3, 150f, "30111222")
        assertEquals("Revisá la precisión y el DNI/CUIT antes de guardar", viewModel.state.value.error)

        viewModel.saveCustomerLocation(-32.41, -63.25, 12f, "30111222")
        assertTrue(viewModel.state.value.saving)
        awaitUntil { !viewModel.state.value.saving }
        assertNull(viewModel.state.value.error)
        assertEquals(-32.41, viewModel.state.value.account!!.customer.latitude, 0.0)
        // Reading the stub's stored data confirms that the longitude reached the server and not
        // only local state.
        val saved = server.state().getJSONArray("customers").getJSONObject(0)
        assertEquals(-63.25, saved.getDouble("longitude"), 0.0)
    }

    @Test
    fun diagnosticShowsTheLineAndIsDismissed() {
        // This identifier picks a suspended customer whose line is unreachable.
        val viewModel = signedIn("20254445558")
        viewModel.runDiagnostic()
        awaitUntil { viewModel.state.value.diagnostic != null }
        val diagnostic = viewModel.state.value.diagnostic!!
        assertEquals("suspended", diagnostic.status)
        assertFalse(diagnostic.accountEnabled)
        assertFalse(diagnostic.reachable)
        assertEquals(100.0, diagnostic.packetLoss, 0.0)
        viewModel.dismissDiagnostic()
        assertNull(viewModel.state.value.diagnostic)
    }

    @Test
    fun signOutForgetsTheSession() {
        val viewModel = signedIn()
        viewModel.logout()
        assertFalse(viewModel.state.value.signedIn)
        assertNull(viewModel.state.value.account)
        // After logout no session is stored, so a new view model never enters checkingSession.
        val restarted = AppViewModel(server.application)
        assertFalse(restarted.state.value.checkingSession)
        assertFalse(restarted.state.value.signedIn)
    }
}
