/*
 * Runs the whole app once as a Robolectric test: the MQTT broker and the pairing server come up
 * first, then MainActivity opens. After the pairing request finishes, it runs the service the
 * activity asked for and waits for the "ok" status. It then sends the file named by -Dfile through
 * Sender and waits until the screen shows its name. Last, it prints every visible text view and
 * writes the rendered screen to target/screen.png, then stops the service, the pairing server and
 * the broker.
 */
package com.ralvanix.virtualprinter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PairingServer
import stubs.Sender

/**
 * The start (README): brings up the broker and the stand-ins, opens MainActivity, runs the service that it asks
 * for, sends the file given as -Dfile through the sender stand-in, prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class Start {
    @Test
    fun start() {
        // A missing -Dfile property ends the run here with the usage message.
        val file = File(System.getProperty("file") ?: error("give the file to send: -Dfile=PATH"))
        Host.startBroker()
        PairingServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("aase_prefs", 0)
        // Waits until the pairing request has finished before the requested service is run.
        Host.waitFor { activity.findViewById<View>(R.id.refreshPairingButton).isEnabled }
        Host.runRequestedService()
        Host.waitFor { prefs.getString("last_mqtt_health_status", null) == "ok" }
        Sender().use {
            it.send(file.name, file.readBytes())
            Host.waitFor { activity.findViewById<TextView>(R.id.lastFileText).text.toString() == file.name }
        }
        print(activity.window.decorView, activity)
        val root = activity.window.decorView
        // The bitmap takes the decor view's size from the w360dp-h720dp qualifiers; native
        // graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("inbox file: ${prefs.getString("last_download_path", null)}; screen: target/screen.png")
        Host.stopService()
        PairingServer.stop()
        Host.stopBroker()
    }

    private fun print(view: View, activity: MainActivity) {
        // Hidden or gone views are skipped together with their whole subtree; only TextViews with
        // an id are printed, under their resource entry name.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.id != View.NO_ID) println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), activity)
    }
}
