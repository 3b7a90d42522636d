package com.gardevio.imonit

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.gardevio.imonit.ui.ImOnItApp
import com.gardevio.imonit.ui.theme.ImOnItTheme

class MainActivity : ComponentActivity() {
    // Holds an invite token from the launch intent OR a newly-arrived deep link
    // while the app is already open (onNewIntent). Rendered reactively so a
    // link opened mid-session is picked up by the UI.
    var inviteToken by mutableStateOf<String?>(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the token.
        inviteToken = tokenFrom(intent)
        enableEdgeToEdge()
        setContent {
            ImOnItTheme {
                ImOnItApp(inviteToken = inviteToken)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the latest link.
        setIntent(intent)
        // An intent without a token leaves the earlier token in place rather than clearing it.
        tokenFrom(intent)?.let { inviteToken = it }
    }

    private fun tokenFrom(intent: Intent?): String? {
        val data = intent?.data ?: return null
        // A path ending in /join (trailing slash ignored) or a host named join counts; a blank
        // token counts as none.
        return if (data.path?.trimEnd('/')?.endsWith("/join") == true || data.host == "join") {
            data.getQueryParameter("token")?.takeIf { it.isNotBlank() }
        } else {
            null
        }
    }
}
