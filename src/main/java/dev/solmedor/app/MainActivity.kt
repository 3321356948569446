/*
 * Hosts the wizard screen. The activity builds a WizardViewModel from a file-backed Store, a Trace
 * log writer, the list and launcher asset loaders and a lazily made ADB backend. It renders the
 * view model's ui state through TidyApp and sends Android back presses to the view model. Sharing
 * logs asks the view model to export a file under the cache directory and hands it to other apps
 * as a FileProvider content URI.
 */
package dev.solmedor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.AdbBackend
import dev.solmedor.app.net.Discovery
import dev.solmedor.app.ui.TidyApp
import dev.solmedor.app.ui.TidyTheme
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * The factory runs only when no view model exists yet, so the Store, Trace and loaders survive
     * configuration changes instead of being rebuilt with the activity.
     */
    private val vm: WizardViewModel by viewModels {
        viewModelFactory {
            initializer {
                val app = application
                val store = Store(app.filesDir)
                val trace = Trace(store.logsDir)
                // The ADB backend is only built when the view model first asks for it.
                val real by lazy {
                    AdbBackend(Discovery(app, trace::line), store.keyFile, trace::line)
                }
                WizardViewModel(
                    store,
                    trace,
                    { real },
                    null,
                    { Store.loadLists(app.assets) },
                    { runCatching { app.assets.open("launcher/tvhome.apk").use { it.readBytes() } }.getOrNull() },
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Android back steps back a wizard phase; the app only closes when there is nothing to go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!vm.back()) finish()
            }
        })
        setContent {
            TidyTheme {
                // Collection pauses while the activity is below STARTED, so hidden screens skip
                // recomposition.
                val ui by vm.ui.collectAsStateWithLifecycle()
                TidyApp(ui, vm, ::shareLogs)
            }
        }
    }

    private fun shareLogs() {
        val file = vm.exportLogs(File(cacheDir, "share"), "0.1.0")
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "solmedor log")
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, "Share logs"))
    }
}
