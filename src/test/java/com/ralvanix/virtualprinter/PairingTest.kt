/*
 * Tests MainActivity's pairing code display against the local HTTPS pairing server from stubs.
 * Each test starts that server, optionally with a fixed answer in PairingServer.override, launches
 * the activity and waits until the refresh button is enabled, the sign used here that a pairing
 * request has finished. The code is read as the two three-character halves joined, and tearDown
 * clears the override and stops the server so tests do not affect each other.
 */
package com.ralvanix.virtualprinter

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PairingServer

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun code() = text(R.id.pairingCodeFirstText) + text(R.id.pairingCodeSecondText)
    private fun refreshed() = activity.findViewById<View>(R.id.refreshPairingButton).isEnabled

    private fun launchAndWait() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor { refreshed() }
    }

    @After
    fun tearDown() {
        PairingServer.override = null
        PairingServer.stop()
    }

    @Test
    fun showsStandInCodeSplitAndRefreshes() {
        PairingServer.start()
        launchAndWait()
        val first = code()
        // The code must be six digits, shown as two halves of three.
        assertTrue(first, Regex("\\d{6}").matches(first))
        assertEquals(3, text(R.id.pairingCodeFirstText).length)
        assertEquals("", text(R.id.pairingHintText))
        activity.findViewById<View>(R.id.refreshPairingButton).performClick()
        // After a refresh click the button is disabled and the code shows dots until the new
        // answer arrives; each server answer draws a fresh random code.
        Host.waitFor { refreshed() && code() != "......" }
        assertTrue(Regex("\\d{6}").matches(code()))
        assertNotEquals(first, code())
    }

    @Test
    fun newPairingLeavesReceiverOffWhenUserTurnedItOff() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("aase_prefs", 0).edit().putBoolean("service_enabled", false).apply()
        // A fixed answer with code 123456; since the user switched the receiver off, pairing must
        // not start the service.
        PairingServer.override = """{"code": "123456", "device_id": "d", "": "localhost"}"""
        PairingServer.start()
        launchAndWait()
        assertEquals("123456", code())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun unusableAnswerOrNoServerShowsRetryHint() {
        // A five-digit code is rejected, so the display shows dashes and the retry hint.
        PairingServer.override = """{"code": "12345", "device_id": "d"}"""
        PairingServer.start()
        launchAndWait()
        assertEquals("------", code())
        assertEquals("配对码暂不可用，请稍后重试。", text(R.id.pairingHintText))
        // With no server at all, the failed request gives the same dashes and hint.
        PairingServer.stop()
        launchAndWait()
        assertEquals("------", code())
        assertEquals("配对码暂不可用，请稍后重试。", text(R.id.pairingHintText))
    }
}
