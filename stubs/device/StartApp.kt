package com.obvivo.app.stubs

// Stands in for tapping the app's icon on a phone: starts MainActivity under Robolectric on the
// stand-in device, prints the texts on the first screen and saves a PNG of it.
// Run by stubs/start.sh (the README's start command) with the stand-in staff server running.

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvivo.app.MainActivity
import com.obvivo.app.update.AppUpdater
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        println("API base: " + (System.getProperty("obvivo.apiBase") ?: "(app default)"))
        println("Update manifest: " + (System.getProperty("obvivo.updateManifest") ?: "(app default)"))
        StandInDevice.install(ApplicationProvider.getApplicationContext<Application>())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            // The update check on start runs off the main thread; give it a moment to answer.
            runCatching { rule.waitUntil(5_000) { AppUpdater.available.value != null } }
            rule.waitForIdle()

            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { i, root ->
                println(if (i == 0) "--- First screen texts:" else "--- Window ${i + 1} (over the screen):")
                texts(root).forEach { println("  $it") }
            }

            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                val wm = WindowManagerGlobal.getInstance()
                val over = wm.viewRootNames.map { wm.getRootView(it) }.filter { it !== screen && it.isShown }
                save(screen, emptyList(), File("target/start-screen.png"))
                // What the phone shows when a window (a dialog) opens over the screen at start.
                if (over.isNotEmpty()) save(screen, over, File("target/start-screen-with-dialog.png"))
            }
        }
    }

    /** Draws [screen], then each window of [over] centred on a dimmed backdrop, into a PNG [file]. */
    private fun save(screen: View, over: List<View>, file: File) {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        for (view in over) {
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // Every window is drawn centred, whatever gravity or position the phone's window
            // manager would give it.
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val png = file.absoluteFile.also { it.parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    /** The texts under [node] in drawing order: texts, field contents and [descriptions]. */
    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        return own + node.children.flatMap { texts(it) }
    }
}
