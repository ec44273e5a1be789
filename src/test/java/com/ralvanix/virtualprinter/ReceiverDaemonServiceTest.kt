/*
 * End-to-end tests of ReceiverDaemonService against a real local MQTT broker. launchReceiver()
 * opens MainActivity, whose first start asks for the service, and Host.runRequestedService() then
 * creates and starts it. Sender serves files over HTTP with Basic auth and publishes the JSON
 * announcements the service expects. Assertions read the status and download keys the service
 * writes to aase_prefs and the activity's text views; tearDown destroys the service and deletes
 * the inbox files the tests create.
 */
package com.ralvanix.virtualprinter

import android.content.Context
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Sender

@RunWith(RobolectricTestRunner::class)
class ReceiverDaemonServiceTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("aase_prefs", Context.MODE_PRIVATE)
    private val inbox = File(BuildConfig.INBOX_DIR)
    private lateinit var activity: MainActivity

    private fun status() = prefs.getString("last_mqtt_health_status", null)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun launchReceiver() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runRequestedService()
    }

    @After
    fun tearDown() {
        Host.stopService()
        listOf("one.txt", "two.txt", "bad.txt", "paired.txt").forEach { File(inbox, it).delete() }
    }

    @Test
    fun receivesFilesIntoInbox() {
        Host.startBroker()
        launchReceiver()
        Host.waitFor { status() == "ok" }
        Sender().use {
            it.send("one.txt", "first file".toByteArray())
            // With filename null the field is left out, so the service names the file from the
            // URL's last segment, "two.txt".
            it.send("two.txt", byteArrayOf(0, 1, 2, 3), filename = null)
            Host.waitFor { text(R.id.lastFileText) == "two.txt" }
        }
        assertArrayEquals("first file".toByteArray(), File(inbox, "one.txt").readBytes())
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), File(inbox, "two.txt").readBytes())
        assertEquals(File(inbox, "two.txt").absolutePath, prefs.getString("last_download_path", null))
    }

    @Test
    fun statusFollowsBrokerAndRecovers() {
        Host.stopBroker()
        launchReceiver()
        // With no broker, connect fails at once, so the status becomes "failed" with a non-blank
        // error and a retry is scheduled every 5 s.
        Host.waitFor { status() == "failed" }
        assertTrue(prefs.getString("last_mqtt_health_error", null)!!.isNotBlank())
        Host.waitFor { text(R.id.statusText) == "连接异常，正在自动恢复" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reconnectButton).visibility)

        Host.startBroker()
        // The reconnect click only queues an intent; runRequestedService delivers it to the
        // running service's onStartCommand, which connects again.
        activity.findViewById<View>(R.id.reconnectButton).performClick()
        Host.runRequestedService()
        Host.waitFor { status() == "ok" }
        // The "ok" write passes a null error, which removes the error stored by the failure.
        assertEquals(null, prefs.getString("last_mqtt_health_error", null))

        Host.stopBroker()
        // Stopping the broker makes the client report a lost connection, giving "disconnected";
        // the 5 s retry then reconnects once the broker is back.
        Host.waitFor { status() == "disconnected" }
        Host.startBroker()
        Host.waitFor { status() == "ok" }
    }

    @Test
    fun badMessagesAreSkippedAndSubscriptionStays() {
        Host.startBroker()
        launchReceiver()
        Host.waitFor { status() == "ok" }
        // Three bad messages: a download refused for the wrong password, JSON without "url", and
        // text that is not JSON. one.txt is sent last, so waiting for it gives the bad ones their
        // turn on the service's single worker thread.
        Sender("wrong password").use { wrong -> Sender().use {
            wrong.send("bad.txt", "x".toByteArray())
            it.publish("""{"filename": "bad.txt"}""")
            it.publish("not json")
            it.send("one.txt", "after".toByteArray())
            Host.waitFor { prefs.getString("last_download_filename", null) == "one.txt" }
        } }
        assertFalse(File(inbox, "bad.txt").exists())
        assertEquals("ok", status())
    }

    @Test
    fun pairedSettingsChooseBrokerAndTopic() {
        Host.startBroker()
        prefs.edit()
            .putString("pairing.mqtt_host", "localhost")
            .putInt("pairing.mqtt_port", 1883)
            .putString("pairing.mqtt_topic", "paired/topic")
            .apply()
        launchReceiver()
        Host.waitFor { status() == "ok" }
        Sender().use {
            it.send("paired.txt", "p".toByteArray(), topic = "paired/topic")
            Host.waitFor { prefs.getString("last_download_filename", null) == "paired.txt" }
        }
    }
}
