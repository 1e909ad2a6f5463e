/*
 * Hosts the Compose UI with the customer and technician view models and handles push
 * notifications. An intent opened from a notification is stored as a notice, both at creation and
 * when a new intent arrives. A newly arrived one also triggers an account refresh, so the notice
 * appears in the merged list. The UI reports which topics apply, and the activity syncs Firebase
 * topic subscriptions against the set saved in SharedPreferences, then may ask for the
 * notification permission.
 */
package com.example.jad_app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.example.jad_app.data.NoticeStore
import com.example.jad_app.ui.JadApp
import com.example.jad_app.ui.theme.JADAPPTheme
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {
  private val appViewModel: AppViewModel by viewModels()
  private val technicianViewModel: TechnicianViewModel by viewModels()
  /**
   * The result is ignored; topic subscriptions are made whether or not the permission is granted.
   */
  private val notificationPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    saveOpenedMaintenanceNotice(intent)
    enableEdgeToEdge()
    setContent {
      JADAPPTheme {
        JadApp(
          appViewModel = appViewModel,
          technicianViewModel = technicianViewModel,
          onNotificationTopicsChanged = { nodeTopics, authenticated, technicianId, requestPermission ->
            configureNotificationTopics(nodeTopics, authenticated, technicianId, requestPermission)
          }
        )
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later reads of intent return this one rather than the launch intent.
    setIntent(intent)
    if (saveOpenedMaintenanceNotice(intent)) {
      appViewModel.refresh()
    }
  }

  private fun configureNotificationTopics(
    nodeTopics: List<String>,
    customerAuthenticated: Boolean,
    technicianId: Long?,
    requestPermission: Boolean,
  ) {
    // Without a google_app_id resource Firebase is not set up in this build
    val firebaseConfigured = resources.getIdentifier("google_app_id", "string", packageName) != 0
    if (!firebaseConfigured) return
    // Topic names with other characters or longer than 900 characters are dropped without notice.
    val validTopic = Regex("^[a-zA-Z0-9-_.~%]{1,900}$")
    val desired = buildSet {
      nodeTopics.filterTo(this) { it.matches(validTopic) }
      if (customerAuthenticated) add("mantenimiento")
      // For example, technicianId 42 adds technician_42, while null, 0 or a negative id adds
      // nothing.
      if (technicianId != null && technicianId > 0) add("technician_$technicianId")
    }
    if (BuildConfig.DEBUG) {
      Log.i("JadNotifications", "Configuring topics: ${desired.sorted().joinToString()}")
    }
    val preferences = getSharedPreferences("jad_notifications", MODE_PRIVATE)
    val current = preferences.getStringSet("topics", emptySet()).orEmpty()
    val messaging = FirebaseMessaging.getInstance()
    (current - desired).forEach(messaging::unsubscribeFromTopic)
    desired.forEach(messaging::subscribeToTopic)
    preferences.edit().putStringSet("topics", desired).apply()
    if (requestPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  private fun saveOpenedMaintenanceNotice(intent: Intent?): Boolean {
    val extras = intent?.extras ?: return false
    val type = extras.getString("type").orEmpty()
    // Technician notifications are not stored as customer notices.
    if (type.startsWith("technician_")) return false
    // A body is required. The keys are tried in order, the notification payload first and then the
    // data fields, and if none is found the intent is ignored.
    val body = extras.getString("gcm.n.body")
      ?: extras.getString("message")
      ?: extras.getString("body")
      ?: return false
    val title = extras.getString("gcm.n.title")
      ?: extras.getString("title")
      ?: "Aviso de Nexo"
    NoticeStore(this).saveNotice(
      id = extras.getString("noticeId"),
      title = title,
      message = body,
      startsAt = extras.getString("startsAt"),
      type = extras.getString("type")
    )
    return true
  }
}
