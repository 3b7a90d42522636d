package com.gardevio.imonit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README), not a test: Robolectric hosts the app and launches MainActivity from
 * its launcher intent, or from a VIEW intent with the invite link in -Dstart.link; after the app
 * settles it prints the text on the screen and saves a picture of the window in target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<ImOnItApplication>()
        val link = System.getProperty("start.link").orEmpty()
        val intent = if (link.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // The server answers on other threads; give it a few seconds.
            repeat(30) {
                compose.waitForIdle()
                Thread.sleep(100)
            }
            println("---- screen ----")
            printText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- saved target/start.png ----")
        }
    }

    private fun printText(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.takeIf { it.isNotEmpty() }?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach { printText(it) }
    }
}
