/*
 * Robolectric tests drive MainActivity and check what it shows and which services and activities
 * it starts. Each test seeds state first, through aase_prefs keys that ReceiverDaemonService
 * writes or through shadows for battery, app ops, overlay and power settings, then launches the
 * activity and reads TextViews or the application's queues of started services and activities.
 * Polled changes are awaited with Host.waitFor, which runs the main looper, instead of being
 * checked at once.
 */
package com.ralvanix.virtualprinter

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The same preferences file the activity and ReceiverDaemonService use, so values put here
     * stand in for what the service would have written.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("aase_prefs", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the activity queue is emptied; the service start from launch stays queued, and
        // tests take it with nextStarted() before checking later starts.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * MODE_IGNORED makes the app look as if usage access is not granted; MODE_ALLOWED grants it.
     */
    private fun setUsageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun nextStarted() = shadowOf(app).nextStartedService
    private fun nextActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun homeScreenOpensAndFirstStartEnablesReceiver() {
        // Sticky battery broadcast with level 21 on a scale of 50: 21 × 100 / 50 gives the "42%"
        // checked below.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50))
        prefs.edit().putString("last_download_filename", "report.pdf").apply()
        launch()
        // A first launch records the receiver as on and starts ReceiverDaemonService.
        assertTrue(prefs.getBoolean("service_enabled", false))
        assertEquals(ReceiverDaemonService::class.java.name, nextStarted().component?.className)
        assertEquals("42%", text(R.id.systemStatusText))
        assertEquals("已准备好接收", text(R.id.statusText))
        assertEquals("保存位置 · /sdcard/VirtualPrinter_Inbox", text(R.id.inboxPathText))
        assertEquals("report.pdf", text(R.id.lastFileText))
        // With no overlay, usage or battery grants set up, the permission banner shows and no
        // reconnect button is offered.
        assertEquals(View.VISIBLE, view(R.id.permissionBanner).visibility)
        assertEquals(View.GONE, view(R.id.reconnectButton).visibility)
    }

    @Test
    fun receiverSwitchStopsAndStartsService() {
        launch()
        // Takes the start from launch so the assertion at the second click sees only that click's
        // start.
        nextStarted()
        view(R.id.toggleButton).performClick()
        // The first click stops the running service; the second starts it again.
        assertEquals(ReceiverDaemonService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("开启接收服务", text(R.id.toggleButtonText))
        view(R.id.toggleButton).performClick()
        assertEquals(ReceiverDaemonService::class.java.name, nextStarted().component?.className)
        assertEquals("", text(R.id.toggleButtonText))
    }

    @Test
    fun reconnectSendsActionOnlyWhenReceiverIsOn() {
        launch()
        nextStarted()
        view(R.id.reconnectButton).performClick()
        // The reconnect click sends the action that makes ReceiverDaemonService.onStartCommand
        // connect again even with a client present.
        assertEquals("com.ralvanix.virtualprinter.action.RECONNECT_MQTT", nextStarted().action)
        view(R.id.toggleButton).performClick()
        view(R.id.reconnectButton).performClick()
        // With the receiver switched off, reconnect starts nothing and only shows a hint.
        assertEquals(null, nextStarted())
        assertEquals("请先开启服务", text(R.id.weakStatusText))
    }

    @Test
    fun openInboxMakesFolderAndOpensDocumentsUi() {
        val inbox = File("/sdcard/VirtualPrinter_Inbox")
        // Deleting the folder first proves that the click itself creates it.
        inbox.deleteRecursively()
        launch()
        view(R.id.openLatestButton).performClick()
        assertTrue(inbox.isDirectory)
        val intent = nextActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The view intent points at the inbox folder through the external storage documents
        // provider, with the directory MIME type.
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:VirtualPrinter_Inbox"), intent.data)
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, intent.type)
        assertEquals("已打开收件箱", text(R.id.weakStatusText))
    }

    @Test
    fun diagnosticsPanelShowsDetailsAndReturns() {
        prefs.edit()
            .putString("last_download_filename", "a.pdf")
            .putString("last_mqtt_health_status", "failed")
            .putLong("last_mqtt_health_at", System.currentTimeMillis() - 5_000L)
            .putString("last_mqtt_health_error", "Unable to connect")
            .apply()
        // Usage access is denied here, so clicking the details below must lead to its settings
        // screen.
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        launch()
        view(R.id.diagnosticsButton).performClick()
        assertEquals(View.GONE, view(R.id.homePanel).visibility)
        assertEquals(View.VISIBLE, view(R.id.diagnosticsPanel).visibility)
        val details = text(R.id.diagnosticDetailsText)
        // The details are expected to contain the file name, then the status directly followed by
        // its age in seconds (5, from the 5_000 ms offset) and the error text.
        assertTrue(details, details.contains("a.pdf\nfailed5Unable to connect"))
        view(R.id.diagnosticDetailsText).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity().action)
        view(R.id.backToHomeButton).performClick()
        assertEquals(View.VISIBLE, view(R.id.homePanel).visibility)
        assertEquals(View.GONE, view(R.id.diagnosticsPanel).visibility)
    }

    @Test
    fun permissionBannerLeadsThroughEachGrant() {
        // The banner asks for grants in a fixed order: overlay, then usage access, then battery
        // optimization. Each click after granting the previous step moves it to the next.
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        launch()
        val banner = view(R.id.permissionBanner)
        banner.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().action)
        ShadowSettings.setCanDrawOverlays(true)
        banner.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity().action)
        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        banner.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // After the last grant, the banner is awaited until it shows the ready text, and it must
        // then stop taking clicks.
        Host.waitFor { text(R.id.permissionBanner) == "✓ 权限就绪 · 自动接收已启用" }
        assertEquals(false, banner.isClickable)
    }

    @Test
    fun storagePermissionAnswerResyncsService() {
        launch()
        // Launch asks for the read and write storage permissions together.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
            request.requestedPermissions.toList()
        )
        prefs.edit().putBoolean("service_enabled", false).apply()
        // With service_enabled false, granting the permissions must stop the service, not start
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        assertEquals(ReceiverDaemonService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun statusPollShowsTroubleAndReconnectButton() {
        launch()
        // Written after launch, so only the activity's status poll can pick it up.
        prefs.edit().putString("last_mqtt_health_status", "disconnected").putLong("last_mqtt_health_at", System.currentTimeMillis()).apply()
        Host.waitFor { text(R.id.statusText) == "连接异常，正在自动恢复" }
        assertEquals(View.VISIBLE, view(R.id.reconnectButton).visibility)
        // 连接中超过 15 秒视为超时
        prefs.edit().putString("last_mqtt_health_status", "connecting").apply()
        Host.waitFor { text(R.id.weakStatusText).startsWith("诊断：正在连接") }
        // The status stays "connecting", but its timestamp is now 20 s old, past the 15 s limit,
        // so the diagnosis switches to timeout while the main status keeps showing trouble.
        prefs.edit().putLong("last_mqtt_health_at", System.currentTimeMillis() - 20_000L).apply()
        Host.waitFor { text(R.id.weakStatusText).startsWith("诊断：连接超时") }
        assertEquals("连接异常，正在自动恢复", text(R.id.statusText))
    }
}
