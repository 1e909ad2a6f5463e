/*
 * Draws the app's Compose UI from two view models: AppViewModel for customers and
 * TechnicianViewModel for technicians. JadApp collects both state flows, chooses which screen to
 * show and reports notification topics to its caller. Each screen only renders state and forwards
 * taps as view-model calls, while keeping purely local UI state such as open dialogs, typed text
 * and picked photos. Dialogs gather text through FieldsDialog, which hands the values back by
 * position. The location and link helpers wrap permission requests and link opening, so the
 * screens just call the lambdas they return.
 */
package com.example.jad_app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.example.jad_app.AppUiState
import com.example.jad_app.AppViewModel
import com.example.jad_app.TechnicianUiState
import com.example.jad_app.TechnicianViewModel
import com.example.jad_app.data.CustomerPhone
import com.example.jad_app.data.TechnicianContact
import com.example.jad_app.data.TechnicianJob

/**
 * The whole app: a sign-in choice, the customer's account, or the technician's tickets, and the
 * notification topics that follow whoever is signed in.
 */
@Composable
fun JadApp(
    appViewModel: AppViewModel,
    technicianViewModel: TechnicianViewModel,
    onNotificationTopicsChanged: (List<String>, Boolean, Long?, Boolean) -> Unit,
) {
    // collectAsState recomposes whenever either view model emits, so both flows stay live even
    // while only one kind of user is signed in.
    val customer by appViewModel.state.collectAsState()
    val technician by technicianViewModel.state.collectAsState()
    val topics = customer.account?.notificationTopics.orEmpty()
    val technicianId = technician.technician?.id
    // The effect reruns only when topics, the customer flag or the technician id changes; the
    // fourth argument is read from whatever state is current at that moment, so a change in
    // authenticated alone, with the same id, does not rerun it.
    LaunchedEffect(topics, customer.signedIn, technicianId) {
        onNotificationTopicsChanged(topics, customer.signedIn, technicianId, customer.signedIn || technician.authenticated)
    }
    Scaffold { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order matters: nothing else shows while either session check runs, and a signed-in
            // customer takes precedence over an authenticated technician.
            when {
                customer.checkingSession || technician.checkingSession ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                customer.signedIn -> CustomerScreen(customer, appViewModel)
                technician.authenticated -> TechnicianScreen(technician, technicianViewModel)
                else -> SignInScreen(customer, technician, appViewModel, technicianViewModel)
            }
        }
    }
}

@Composable
private fun SignInScreen(
    customer: AppUiState,
    technician: TechnicianUiState,
    appViewModel: AppViewModel,
    technicianViewModel: TechnicianViewModel,
) {
    // rememberSaveable keeps the chosen tab and the typed text, including the password, across
    // rotation and process recreation.
    var asTechnician by rememberSaveable { mutableStateOf(false) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Ingresá a tu cuenta", style = MaterialTheme.typography.headlineSmall)
        // Tab index 0 is the customer tab and 1 the technician tab, mirroring the Boolean.
        TabRow(selectedTabIndex = if (asTechnician) 1 else 0) {
            Tab(selected = !asTechnician, onClick = { asTechnician = false }, text = { Text("Soy cliente") })
            Tab(selected = asTechnician, onClick = { asTechnician = true }, text = { Text("Soy técnico") })
        }
        if (!asTechnician) {
            Field("DNI, CUIT o código de cliente", identifier) { identifier = it }
            // The raw text is passed as typed; blank input is rejected inside login, not here.
            Button(onClick = { appViewModel.login(identifier) }, enabled = !customer.loading) { Text("Ingresar") }
            // The customer state carries no success message, so null takes its place.
            Feedback(customer.loading, null, customer.error, appViewModel::clearError)
        } else {
            Field("Usuario", username) { username = it }
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled while a request is pending, so repeated taps cannot start parallel
            // sign-ins.
            Button(onClick = { technicianViewModel.login(username, password) }, enabled = !technician.loading) {
                Text("Ingresar como técnico")
            }
            Feedback(technician.loading, technician.message, technician.error, technicianViewModel::clearFeedback)
        }
    }
}

@Composable
private fun CustomerScreen(state: AppUiState, viewModel: AppViewModel) {
    // Nothing is drawn until an account has been loaded.
    val account = state.account ?: return
    val customer = account.customer
    val openUri = rememberUriOpener()
    // These flags live in plain remember, so an open dialog or a pending fix does not survive
    // rotation.
    var phoneDialog by remember { mutableStateOf(false) }
    // Null means the dialog adds a new phone; a phone means it edits that one, and its id is
    // passed to savePhone.
    var editedPhone by remember { mutableStateOf<CustomerPhone?>(null) }
    var fix by remember { mutableStateOf<Location?>(null) }
    // A fresh fix only opens the confirmation dialog further down; nothing is saved until the
    // customer enters the DNI/CUIT there.
    val readLocation = rememberLocationReader { fix = it }
    // Progress and errors stay above the list, in sight wherever it is scrolled.
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // One indicator covers loading, saving and diagnosing, with a single error line for all
        // three.
        Feedback(state.loading || state.saving || state.diagnosing, null, state.error, viewModel::clearError)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text(customer.name, style = MaterialTheme.typography.headlineSmall)
                Text("Cliente ${customer.code} · ${customer.status}")
                Text("Plan: ${customer.plan}")
                Text("${customer.address}, ${customer.city}")
                Text(customer.email)
                Text("Deuda: ${money(customer.debt)} · vencida: ${money(customer.overdueDebt)}")
                Text("Ubicación guardada: ${customer.latitude}, ${customer.longitude}")
            }
            item {
                Row {
                    TextButton(onClick = viewModel::refresh) { Text("Actualizar") }
                    TextButton(onClick = viewModel::logout) { Text("Cerrar sesión") }
                }
                Button(onClick = viewModel::runDiagnostic, enabled = !state.diagnosing) { Text("Diagnosticar conexión") }
                // Disabled while saving, so a second fix cannot be sent during the first save.
                OutlinedButton(onClick = readLocation, enabled = !state.saving) { Text("Guardar ubicación de mi domicilio") }
            }
            item { Section("Teléfonos") }
            items(customer.phones) { phone ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${phone.number} · ${phone.detail}", Modifier.weight(1f))
                    TextButton(onClick = { editedPhone = phone; phoneDialog = true }) { Text("Editar") }
                }
            }
            // Clearing editedPhone before opening is what puts the dialog in add mode.
            item { TextButton(onClick = { editedPhone = null; phoneDialog = true }) { Text("Agregar teléfono") } }
            item { Section("Facturas") }
            // Tapping a bill or payment hands its url to rememberUriOpener, which ignores links
            // that nothing can open.
            items(account.bills) { bill ->
                Card(onClick = { openUri(bill.url) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Factura ${bill.number} · ${bill.status}", style = MaterialTheme.typography.titleSmall)
                        Text("Emitida ${bill.date} · vence ${bill.dueDate}")
                        Text("Total ${money(bill.total)}")
                        Text(bill.description)
                    }
                }
            }
            item { Section("Pagos") }
            items(account.payments) { payment ->
                Card(onClick = { openUri(payment.url) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Pago del ${payment.date} · ${money(payment.total)}")
                        Text(payment.comment)
                    }
                }
            }
            item { Section("Avisos") }
            items(account.notices) { notice ->
                Column {
                    Text(notice.title, style = MaterialTheme.typography.titleSmall)
                    Text(notice.message)
                    Text(notice.startsAt, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    if (phoneDialog) {
        // Read once into a local, so the title, the initial values and the id passed to savePhone
        // all see the same phone.
        val phone = editedPhone
        FieldsDialog(
            title = if (phone == null) "Agregar teléfono" else "Editar teléfono",
            labels = listOf("Teléfono", "Detalle", "DNI/CUIT"),
            initial = listOf(phone?.number.orEmpty(), phone?.detail.orEmpty(), ""),
            onDismiss = { phoneDialog = false },
        ) { (number, detail, document) ->
            phoneDialog = false
            viewModel.savePhone(phone?.id, number, detail, document)
        }
    }
    // The dialog stays while fix is non-null, and both dismissing and saving clear it. Accuracy is
    // shown truncated to whole metres (12.7 shows as 12 m), but the full Float is sent.
    fix?.let { location ->
        FieldsDialog(
            title = "Ubicación de tu domicilio",
            text = "${location.latitude}, ${location.longitude} · precisión ${location.accuracy.toInt()} m",
            labels = listOf("DNI/CUIT"),
            onDismiss = { fix = null },
        ) { (document) ->
            fix = null
            viewModel.saveCustomerLocation(location.latitude, location.longitude, location.accuracy, document)
        }
    }
    // The diagnostic result is held in view-model state, so the dialog stays until
    // dismissDiagnostic clears it.
    state.diagnostic?.let { diagnostic ->
        AlertDialog(
            onDismissRequest = viewModel::dismissDiagnostic,
            title = { Text(diagnostic.title) },
            text = {
                Column {
                    Text(diagnostic.message)
                    Text("Estado: ${diagnostic.status}")
                    Text("Cuenta habilitada: ${yesNo(diagnostic.accountEnabled)}")
                    Text("Equipo alcanzable: ${yesNo(diagnostic.reachable)}")
                    Text("Pérdida de paquetes: ${diagnostic.packetLoss} %")
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissDiagnostic) { Text("Cerrar") } },
        )
    }
}

@Composable
private fun TechnicianScreen(state: TechnicianUiState, viewModel: TechnicianViewModel) {
    var statusJob by remember { mutableStateOf<TechnicianJob?>(null) }
    var detailJob by remember { mutableStateOf<TechnicianJob?>(null) }
    // A non-null job opens its dialog; locationJob instead records which job the next fix belongs
    // to.
    var locationJob by remember { mutableStateOf<TechnicianJob?>(null) }
    // The fix goes to whichever job locationJob holds when the location arrives; it keeps the last
    // job tapped.
    val readLocation = rememberLocationReader { location ->
        locationJob?.let { viewModel.saveLocation(it, location.latitude, location.longitude, location.accuracy) }
    }
    // The tab comes from the view model's selectedStatus, so a tab tap is a request to the view
    // model rather than local state.
    val closedTab = state.selectedStatus == "closed"
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Feedback(state.loading, state.message, state.error, viewModel::clearFeedback)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text(state.technician?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall)
                Row {
                    TextButton(onClick = viewModel::refresh) {
                        // Shows the remaining manual refreshes out of the limit, e.g. "Actualizar
                        // (2 de 3)", as reported by the view model.
                        Text("Actualizar (${state.manualRefreshRemaining} de ${state.manualRefreshLimit})")
                    }
                    TextButton(onClick = viewModel::logout) { Text("Cerrar sesión") }
                }
                TabRow(selectedTabIndex = if (closedTab) 1 else 0) {
                    Tab(selected = !closedTab, onClick = { viewModel.selectStatus("open") }, text = { Text("Abiertos (${state.openTicketCount})") })
                    Tab(selected = closedTab, onClick = { viewModel.selectStatus("closed") }, text = { Text("Cerrados hoy") })
                }
                // Warns when the list comes from the saved copy rather than from a fresh server
                // response.
                if (state.isOfflineData) {
                    Text("Estás viendo la copia guardada de los tickets", color = MaterialTheme.colorScheme.error)
                }
                Text("Pendientes de envío: ${state.pendingSyncCount} · Con error: ${state.failedSyncCount}")
            }
            // Keying by ticket id keeps each card's identity, and the state inside it, when the
            // list reorders or changes.
            items(state.jobs, key = { it.id }) { job ->
                JobCard(
                    job = job,
                    closedTab = closedTab,
                    updating = state.updatingJobId == job.id,
                    onStatus = { statusJob = job },
                    onDetail = { detailJob = job },
                    onLocation = { locationJob = job; readLocation() },
                    onContact = { viewModel.loadContact(job) },
                )
            }
        }
    }
    statusJob?.let { job ->
        StatusDialog(job, if (closedTab) "open" else "closed", onDismiss = { statusJob = null }) { status, note, photos, public ->
            statusJob = null
            viewModel.updateStatus(job, status, note, photos, public)
        }
    }
    detailJob?.let { job ->
        FieldsDialog(title = "Novedad del trabajo #${job.id}", labels = listOf("Novedad"), onDismiss = { detailJob = null }) { (detail) ->
            detailJob = null
            viewModel.addDetail(job, detail)
        }
    }
    // The dialog opens as soon as contactJobId is set; contact may still be null while it loads,
    // which ContactDialog shows as a spinner.
    state.contactJobId?.let { jobId -> ContactDialog(jobId, state.contact, viewModel::dismissContact) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobCard(
    job: TechnicianJob,
    closedTab: Boolean,
    updating: Boolean,
    onStatus: () -> Unit,
    onDetail: () -> Unit,
    onLocation: () -> Unit,
    onContact: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("#${job.id} · ${job.status}", style = MaterialTheme.typography.titleMedium)
            Text("${job.area} · ${job.category} · prioridad ${job.priority}")
            Text("Cliente ${job.customerCode} · ${job.customerName} (${job.customerStatus})")
            Text("Plan: ${job.plan}")
            Text("${job.address}, ${job.city} · ${job.latitude}, ${job.longitude}")
            Text("Visita: ${job.visitDate} de ${job.visitTimeStart} a ${job.visitTimeEnd}")
            Text(job.detail)
            Text("Creado ${job.createdAt} · actualizado ${job.updatedAt}", style = MaterialTheme.typography.bodySmall)
            // updating is true only for the card whose id matches updatingJobId; it disables that
            // card's status, detail and location buttons, while Contacto stays usable.
            if (updating) LinearProgressIndicator(Modifier.fillMaxWidth())
            // FlowRow wraps the buttons onto a new line when the card is too narrow for all four.
            FlowRow {
                TextButton(onClick = onStatus, enabled = !updating) { Text(if (closedTab) "Reabrir" else "Cerrar trabajo") }
                TextButton(onClick = onDetail, enabled = !updating) { Text("Agregar novedad") }
                TextButton(onClick = onLocation, enabled = !updating) { Text("Guardar ubicación") }
                TextButton(onClick = onContact) { Text("Contacto") }
            }
        }
    }
}

@Composable
private fun StatusDialog(
    job: TechnicianJob,
    status: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String, List<Uri>, Boolean) -> Unit,
) {
    var note by rememberSaveable { mutableStateOf("") }
    // Unlike the note and the checkbox, the picked photos use plain remember and are lost if the
    // dialog's state is recreated.
    var photos by remember { mutableStateOf(emptyList<Uri>()) }
    var photosPublic by rememberSaveable { mutableStateOf(false) }
    // The contract caps a selection at five, and each pick replaces the previous list instead of
    // adding to it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(5)) { photos = it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (status == "closed") "Cerrar trabajo #${job.id}" else "Reabrir trabajo #${job.id}") },
        text = {
            Column {
                Field("Nota", note) { note = it }
                // ImageOnly limits the system picker to images.
                TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Text("Elegir fotos (${photos.size} de 5)")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = photosPublic, onCheckedChange = { photosPublic = it })
                    Text("Fotos visibles para el cliente")
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(status, note, photos, photosPublic) }) { Text("Confirmar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

@Composable
private fun ContactDialog(jobId: Long, contact: TechnicianContact?, onDismiss: () -> Unit) {
    val openUri = rememberUriOpener()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Contacto del trabajo #$jobId") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A spinner shows while contact is null; once it is loaded, its phones and recent
                // tickets render below.
                if (contact == null) CircularProgressIndicator()
                contact?.phones?.forEach { phone ->
                    Text("${phone.number} · ${phone.detail}")
                    Row {
                        // A tel: link opens the dialer with the number filled in, without placing
                        // the call.
                        TextButton(onClick = { openUri("tel:${phone.number}") }) { Text("Llamar") }
                        // The WhatsApp button appears only when the server gave a non-blank link.
                        if (phone.whatsapp.isNotBlank()) {
                            TextButton(onClick = { openUri(phone.whatsapp) }) { Text("WhatsApp") }
                        }
                    }
                }
                // The header appears only when there is at least one recent ticket.
                if (!contact?.recentTickets.isNullOrEmpty()) Section("Tickets recientes")
                contact?.recentTickets?.forEach { ticket ->
                    Text("#${ticket.id} · ${ticket.status} · ${ticket.category} · ${ticket.date}")
                    Text(ticket.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
    )
}

/**
 * A dialog of text fields; onConfirm gets their values in the order of labels.
 */
@Composable
private fun FieldsDialog(
    title: String,
    labels: List<String>,
    onDismiss: () -> Unit,
    text: String? = null,
    initial: List<String> = labels.map { "" },
    onConfirm: (List<String>) -> Unit,
) {
    // values is seeded from initial only on first composition; later changes to initial are
    // ignored while the dialog stays in composition.
    var values by rememberSaveable { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                text?.let { Text(it) }
                labels.forEachIndexed { index, label ->
                    Field(label, values[index]) { value -> values = values.toMutableList().also { it[index] = value } }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(values) }) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(value, onValueChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/**
 * Progress while loading, then the message and the error, each closed with onClear.
 */
@Composable
private fun Feedback(loading: Boolean, message: String?, error: String?, onClear: () -> Unit) {
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // listOfNotNull drops absent entries, so zero, one or two rows appear, and every row calls the
    // same onClear.
    listOfNotNull(message, error).forEach { text ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                Modifier.weight(1f),
                color = if (text == error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            TextButton(onClick = onClear) { Text("Cerrar") }
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Asks for the fine location permission when missing, then reads the device's current position and
 * hands it to onLocation.
 */
@Composable
private fun rememberLocationReader(onLocation: (Location) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Asks the GPS provider for one current fix and receives the answer on the main thread; with
    // no cancellation signal the request runs until it returns a fix or null, and null shows a
    // toast instead of calling onLocation.
    val read = {
        val manager = context.getSystemService(LocationManager::class.java)
        LocationManagerCompat.getCurrentLocation(
            manager,
            LocationManager.GPS_PROVIDER,
            null as CancellationSignal?,
            ContextCompat.getMainExecutor(context),
        ) { location ->
            if (location != null) {
                onLocation(location)
            } else {
                Toast.makeText(context, "No pudimos obtener la ubicación del equipo", Toast.LENGTH_LONG).show()
            }
        }
    }
    // Fine and coarse permissions are requested together, but only a fine grant triggers the read,
    // so approximate-only consent does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) read()
    }
    // The permission is checked on every call, so a permission granted later in system settings is
    // picked up without restarting.
    return {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            read()
        } else {
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}

@Composable
private fun rememberUriOpener(): (String) -> Unit {
    val handler = LocalUriHandler.current
    // A link that no installed app opens is ignored.
    return { uri -> runCatching { handler.openUri(uri) } }
}

/**
 * Formats with two decimals in the default locale, e.g. 1234.5 becomes "$ 1234.50", or "$ 1234,50"
 * where the decimal separator is a comma.
 */
private fun money(value: Double) = "$ %.2f".format(value)

private fun yesNo(value: Boolean) = if (value) "Sí" else "No"
