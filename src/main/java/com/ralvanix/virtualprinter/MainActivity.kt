/*
 * Runs the main screen of a receiver app: it starts or stops ReceiverDaemonService, shows a
 * six-character pairing code, reports connection health, and guides the user through overlay,
 * usage-access and battery-optimization permissions. Most state lives in the "aase_prefs" shared
 * preferences: the service switch, MQTT health fields, the last downloaded file name and the
 * pairing data. Button handlers write the switch and then start or stop the service, or send it a
 * reconnect action. While the screen is resumed, updateUi rereads those preferences every two
 * seconds. refreshPairingCode reuses a cached code or fetches one on a background thread, stores
 * the returned MQTT settings, and asks an enabled service to reconnect.
 */
package com.ralvanix.virtualprinter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StrictMode
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Apart from view references and showingDiagnostics, nothing is cached in fields; each handler
 * rereads the preferences, so values written elsewhere show up on the next read.
 */
class MainActivity : Activity() {

    private lateinit var timeText: TextView
    private lateinit var systemStatusText: TextView
    private lateinit var statusText: TextView
    private lateinit var permissionBanner: TextView
    private lateinit var pairingCodeFirstText: TextView
    private lateinit var pairingCodeSecondText: TextView
    private lateinit var pairingHintText: TextView
    private lateinit var refreshPairingButton: View
    private lateinit var toggleButton: View
    private lateinit var toggleButtonText: TextView
    private lateinit var reconnectButton: View
    private lateinit var inboxPathText: TextView
    private lateinit var lastFileText: TextView
    private lateinit var openLatestButton: View
    private lateinit var diagnosticsButton: View
    private lateinit var homePanel: View
    private lateinit var diagnosticsPanel: View
    private lateinit var backToHomeButton: View
    private lateinit var weakStatusText: TextView
    private lateinit var diagnosticDetailsText: TextView
    /**
     * Selects which of homePanel and diagnosticsPanel updateUi makes visible; it is not saved, so
     * a recreated activity starts on the home panel.
     */
    private var showingDiagnostics: Boolean = false

    /**
     * Bound to the main looper, so statusPoller runs on the UI thread and may touch views
     * directly.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each run, forming one chain that refreshes the screen every 2000
     * ms; onResume starts the chain and onPause removes it.
     */
    private val statusPoller = object : Runnable {
        override fun run() {
            updateUi()
            uiHandler.postDelayed(this, 2000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        homePanel = findViewById(R.id.homePanel)
        timeText = findViewById(R.id.timeText)
        systemStatusText = findViewById(R.id.systemStatusText)
        statusText = findViewById(R.id.statusText)
        permissionBanner = findViewById(R.id.permissionBanner)
        pairingCodeFirstText = findViewById(R.id.pairingCodeFirstText)
        pairingCodeSecondText = findViewById(R.id.pairingCodeSecondText)
        pairingHintText = findViewById(R.id.pairingHintText)
        refreshPairingButton = findViewById(R.id.refreshPairingButton)
        toggleButton = findViewById(R.id.toggleButton)
        toggleButtonText = findViewById(R.id.toggleButtonText)
        reconnectButton = findViewById(R.id.reconnectButton)
        inboxPathText = findViewById(R.id.inboxPathText)
        lastFileText = findViewById(R.id.lastFileText)
        openLatestButton = findViewById(R.id.openLatestButton)
        diagnosticsButton = findViewById(R.id.diagnosticsButton)
        diagnosticsPanel = findViewById(R.id.diagnosticsPanel)
        backToHomeButton = findViewById(R.id.backToHomeButton)
        weakStatusText = findViewById(R.id.weakStatusText)
        diagnosticDetailsText = findViewById(R.id.diagnosticDetailsText)

        // Defaults the switch to on only when the key has never been written, so a later choice to
        // turn it off survives restarts.
        val prefs = getSharedPreferences("aase_prefs", MODE_PRIVATE)
        if (!prefs.contains("service_enabled")) {
            prefs.edit().putBoolean("service_enabled", true).apply()
        }

        // Fills the screen and pairing code once before listeners are attached, so the first frame
        // already shows stored values.
        updateUi()
        refreshPairingCode()

        refreshPairingButton.setOnClickListener {
            refreshPairingCode(force = true)
        }

        // 用户最简开关：开启真正的 MQTT 接收服务，关闭即停止。
        // 使用 SharedPreferences 保存服务开关状态。
        toggleButton.setOnClickListener {
            // Reads the stored value (false if absent), stores its inverse, then acts on the old
            // value: false means the user is turning the service on.
            val enabled = prefs.getBoolean("service_enabled", false)
            prefs.edit().putBoolean("service_enabled", !enabled).apply()
            if (!enabled) {
                startForegroundService(Intent(this, ReceiverDaemonService::class.java))
            } else {
                stopService(Intent(this, ReceiverDaemonService::class.java))
            }
            updateUi()
        }

        // 立即重连：只触发当前已开启的服务重新建立 MQTT 连接，不关闭用户的开关。
        reconnectButton.setOnClickListener {
            // Only an enabled service receives the reconnect action; the switch itself is left
            // unchanged.
            val currentPrefs = getSharedPreferences("aase_prefs", MODE_PRIVATE)
            val serviceEnabled = currentPrefs.getBoolean("service_enabled", false)
            if (serviceEnabled) {
                val i = Intent(this, ReceiverDaemonService::class.java)
                i.action = "com.ralvanix.virtualprinter.action.RECONNECT_MQTT"
                startForegroundService(i)
                // Any hint written here is overwritten on the next updateUi, which the poller
                // calls at most two seconds later.
                weakStatusText.text = ""
            } else {
                weakStatusText.text = "请先开启服务"
            }
        }

        // 打开（收件箱）按钮：小白只需要"打开"。
        openLatestButton.setOnClickListener {
            openInbox()
        }

        // 诊断按钮：显示诊断面板。
        diagnosticsButton.setOnClickListener {
            showingDiagnostics = true
            updateUi()
        }

        backToHomeButton.setOnClickListener {
            showingDiagnostics = false
            updateUi()
        }

        // Handles one missing permission per tap, in the same priority order that
        // updatePermissionBanner uses to choose its text.
        permissionBanner.setOnClickListener {
            if (!hasOverlayPermission()) {
                requestOverlayPermission()
            } else if (!hasUsageAccessPermission()) {
                openUsageAccessSettings()
            } else if (!isBatteryWhitelisted()) {
                requestBatteryWhitelist()
            }
        }

        // 首次申请读写存储权限。
        requestStoragePermissionIfNeeded()
        // 启动时根据开关自动开启或停止服务
        ensureServiceState()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code separates the storage request from any other permission result arriving
        // here.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // 权限结果返回后按开关重新同步服务状态。
            ensureServiceState()
        }
    }

    /**
     * Asks only for the permissions not yet granted, and skips the dialog entirely when none are
     * missing.
     */
    private fun requestStoragePermissionIfNeeded() {
        val permissions = listOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
        val missing = permissions.filter { checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), STORAGE_PERMISSION_REQUEST)
        }
    }

    /**
     * Makes the running service match the stored switch; it is called at creation and again once
     * the storage permission dialog returns.
     */
    private fun ensureServiceState() {
        val prefs = getSharedPreferences("aase_prefs", MODE_PRIVATE)
        val enabled = prefs.getBoolean("service_enabled", false)
        if (enabled) {
            startForegroundService(Intent(this, ReceiverDaemonService::class.java))
        } else {
            stopService(Intent(this, ReceiverDaemonService::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        updateUi()
        refreshPairingCode()
        // Removing pending callbacks before posting keeps repeated resumes from stacking several
        // polling chains; the first poll comes 2 s later because updateUi has just run.
        uiHandler.removeCallbacks(statusPoller)
        uiHandler.postDelayed(statusPoller, 2000L)
    }

    override fun onPause() {
        // Stops polling while the screen is not in front, so views are not updated in the
        // background.
        uiHandler.removeCallbacks(statusPoller)
        super.onPause()
    }

    /**
     * Derives a trouble state from the stored health fields, then rewrites every status view, both
     * panels and the permission banner.
     */
    private fun updateUi() {
        val prefs = getSharedPreferences("aase_prefs", MODE_PRIVATE)
        val enabled = prefs.getBoolean("service_enabled", false)
        val healthStatus = prefs.getString("last_mqtt_health_status", null)
        val healthAt = prefs.getLong("last_mqtt_health_at", 0L)
        val healthError = prefs.getString("last_mqtt_health_error", null)
        val lastName = prefs.getString("last_download_filename", null)
        // Seconds since the last health record; with no record (0) it stays 0. For example, a
        // record written 20 500 ms ago gives 20.
        val elapsedSeconds = if (healthAt > 0L) (System.currentTimeMillis() - healthAt) / 1000 else 0L
        val heartbeatStale = healthStatus == "" && elapsedSeconds > MQTT_HEARTBEAT_STALE_SECONDS
        // A connection attempt counts as trouble once it has lasted over 15 s; for example,
        // "connecting" for 16 s makes connectingStale true.
        val connectingStale = healthStatus == "connecting" && elapsedSeconds > MQTT_CONNECT_TIMEOUT_SECONDS
        val troubleState = healthStatus == "failed" || healthStatus == "disconnected" || heartbeatStale || connectingStale
        // The summary can only be good when the switch is on and none of the trouble conditions
        // hold.
        val receiverGreen = enabled && !troubleState

        // 顶部状态
        val timeFmt = SimpleDateFormat("", Locale.CHINA)
        timeText.text = timeFmt.format(Date())

        val systemText = buildString {
            append(if (receiverGreen) "" else "")
            append("")
            append(batteryPercent())
            append("%")
        }
        systemStatusText.text = systemText

        // 当前保存位置 + 上一个文件名
        inboxPathText.text = "保存位置 · /sdcard/VirtualPrinter_Inbox"
        lastFileText.text = if (!lastName.isNullOrBlank()) lastName else ""
        // 打开按钮 始终可用
        openLatestButton.isEnabled = true

        // 切换面板显示
        homePanel.visibility = if (showingDiagnostics) View.GONE else View.VISIBLE
        diagnosticsPanel.visibility = if (showingDiagnostics) View.VISIBLE else View.GONE
        val usageGranted = hasUsageAccessPermission()

        // 诊断详情
        val details = buildString {
            append("保存位置 · /sdcard/VirtualPrinter_Inbox\n")
            if (!lastName.isNullOrBlank()) append("$lastName\n")
            append("${healthStatus ?: ""}$elapsedSeconds")
            if (!healthError.isNullOrBlank()) append(shorten(healthError))
            append(if (usageGranted) "已授权（严格）" else "")
        }
        diagnosticDetailsText.text = details
        // The listener is replaced on every update; a tap opens usage-access settings only while
        // that permission is still missing.
        diagnosticDetailsText.setOnClickListener {
            if (!hasUsageAccessPermission()) openUsageAccessSettings()
        }

        if (enabled) {
            statusText.text = when {
                troubleState -> "连接异常，正在自动恢复"
                healthStatus == "connecting" || healthStatus == "connected" -> ""
                else -> "已准备好接收"
            }
            toggleButtonText.text = ""
            toggleButton.visibility = View.VISIBLE
            // Rewritten on every poll, so messages set by the button handlers stay visible for at
            // most about two seconds.
            weakStatusText.text = when (healthStatus) {
                "ok" -> if (heartbeatStale) "诊断：心跳过期 · $elapsedSeconds" else "诊断：信道在线 · $elapsedSeconds"
                "failed" -> shorten(healthError ?: "")
                "connecting" -> if (elapsedSeconds > MQTT_CONNECT_TIMEOUT_SECONDS) "诊断：连接超时 · $elapsedSeconds" else "诊断：正在连接 · $elapsedSeconds"
                "connected" -> "诊断：信道确认中"
                "disconnected" -> "诊断：信道断开"
                else -> "诊断：等待信道"
            }
            // 当服务开启且处于不正常状态时，显示重连按钮。
            reconnectButton.visibility = if (troubleState) View.VISIBLE else View.GONE
        } else {
            statusText.text = ""
            toggleButtonText.text = "开启接收服务"
            toggleButton.visibility = View.VISIBLE
            reconnectButton.visibility = View.GONE
            weakStatusText.text = ""
        }

        // Refreshed on every update, so a permission granted in system settings is shown once the
        // user returns and onResume runs.
        updatePermissionBanner()
    }

    /**
     * 在系统文件管理器中打开收件箱目录：
     * 1. 首选 DocumentsContract（直接进 Documents UI）
     * 2. 其次纯 file:// 目录跳转。全部失败时提示用户手动打开。
     */
    private fun openInbox() {
        // If the folder is missing and mkdirs fails, the method stops here and no viewer is
        // launched.
        val inboxDir = File("/sdcard/VirtualPrinter_Inbox")
        if (!inboxDir.exists()) {
            val created = inboxDir.mkdirs()
            if (!created) {
                weakStatusText.text = "无法创建收件箱"
                return
            }
        }

        // 首选：Documents Provider 打开目录
        try {
            // The first attempt uses the external-storage documents provider; if no activity
            // handles it, startActivity throws and the code falls through to the file URI attempt.
            val intent = documentFolderIntent(inboxDir)
            startActivity(intent)
            weakStatusText.text = "已打开收件箱"
            return
        } catch (_: Exception) {
            // 继续降级
        }

        // 次选：纯 file:// 打开 folder
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            // Without a MIME type only the data URI is set, leaving the system to choose a handler
            // from the URI alone.
            val intent = folderIntent(inboxDir, withMimeType = false)
            startActivity(intent)
            weakStatusText.text = "已打开收件箱"
        } catch (_: Exception) {
            // The final fallback only tells the user where to look, cut down by shorten.
            weakStatusText.text = shorten("请在文件管理器打开：/sdcard/VirtualPrinter_Inbox")
        }
    }

    /**
     * Turns the absolute path into a document id relative to primary storage;
     * "/sdcard/VirtualPrinter_Inbox" becomes "primary:VirtualPrinter_Inbox".
     */
    private fun documentFolderIntent(inboxDir: File): Intent {
        val dirPath = inboxDir.absolutePath
        val relativePath = dirPath
            .removePrefix("/sdcard/")
            .removePrefix("/storage/emulated/0/")
            .trim(*charArrayOf())
        // The external storage provider's authority, combined with the "primary:" id, addresses
        // the folder on shared storage.
        val docUri = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:$relativePath"
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The URI grant flags pass read and write access on the document URI to the opened
            // activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    private fun folderIntent(inboxDir: File, withMimeType: Boolean): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val fileUri = Uri.parse("file://${inboxDir.absolutePath}")
        if (withMimeType) {
            intent.setDataAndType(fileUri, "resource/folder")
        } else {
            intent.data = fileUri
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }

    /**
     * Text longer than 28 characters keeps its first 28 plus "...", so results are at most 31
     * characters; a 40-character message becomes 31.
     */
    private fun shorten(text: String): String {
        return if (text.length > 28) text.take(28) + "..." else text
    }

    /**
     * Unless force is set, a cached code is reused when a device id is stored, the code has six
     * characters and it expires more than 60 s from now; otherwise a new one is fetched.
     */
    private fun refreshPairingCode(force: Boolean = false) {
        val prefs = getSharedPreferences("aase_prefs", MODE_PRIVATE)
        if (!force) {
            val savedDeviceId = prefs.getString("pairing.device_id", null)
            val savedCode = prefs.getString("pairing.last_code", null).orEmpty()
            val expiresAt = prefs.getLong("pairing.last_code_expires_at", 0L)
            val now = System.currentTimeMillis()
            // Example: a code expiring 90 s from now is reused, while one expiring in 30 s is
            // replaced.
            if (!savedDeviceId.isNullOrEmpty() && savedCode.length == 6 && expiresAt > now + 60_000L) {
                // The code is shown in two halves, so "ABCDEF" appears as "ABC" and "DEF".
                pairingCodeFirstText.text = savedCode.take(3)
                pairingCodeSecondText.text = savedCode.drop(3)
                pairingHintText.text = ""
                refreshPairingButton.isEnabled = true
                return
            }
        }

        pairingCodeFirstText.text = "..."
        pairingCodeSecondText.text = "..."
        pairingHintText.text = "正在生成新的配对码。"
        // The button stays disabled until the background request finishes, so taps cannot start
        // overlapping requests.
        refreshPairingButton.isEnabled = false

        // Network I/O runs on a separate thread because Android forbids it on the main thread;
        // every view change inside is posted back with runOnUiThread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val endpoint = URL("https://www.pairing.example/readisland".trimEnd(*charArrayOf()) + "/api/readisland/v1/pairing/sessions")
                connection = endpoint.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Connect and read each time out after 8 s; a timeout throws and ends in the catch
                // block below.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // A previously paired device sends its stored device_id; a first run sends an
                // empty JSON object.
                val deviceId = getSharedPreferences("aase_prefs", MODE_PRIVATE).getString("pairing.device_id", null)
                val body = if (!deviceId.isNullOrEmpty()) {
                    JSONObject().put("device_id", deviceId).toString()
                } else {
                    "{}"
                }
                connection.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                }

                val status = connection.responseCode
                // Non-2xx responses are not read, so the code parsed below is empty and the
                // failure text is shown.
                val response = if (status in 200..299) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    ""
                }
                // A malformed body makes JSONObject throw, which lands in the catch block.
                val data = if (response.isNotEmpty()) JSONObject(response) else JSONObject()
                val code = data.optString("code")
                // Pairing data is stored only for a 2xx reply with a six-character code and the
                // required keys; otherwise the preferences keep their old values.
                if (status in 200..299 && code.length == 6 && data.has("device_id") && data.has("")) {
                    val prefEdit = getSharedPreferences("aase_prefs", MODE_PRIVATE).edit()
                    prefEdit.putString("pairing.device_id", data.optString("device_id"))
                    prefEdit.putString("pairing.mqtt_host", data.optString(""))
                    // Defaults to 1883 when the port field is missing or not a number.
                    prefEdit.putInt("pairing.mqtt_port", data.optInt("", 1883))
                    prefEdit.putBoolean("pairing.mqtt_use_tls", data.optBoolean("mqtt_use_tls", false))
                    prefEdit.putString("pairing.mqtt_subscribe_username", data.optString("mqtt_subscribe_username"))
                    prefEdit.putString("pairing.mqtt_subscribe_password", data.optString("mqtt_subscribe_password"))
                    prefEdit.putString("pairing.mqtt_topic", data.optString(""))
                    prefEdit.putString("pairing.ack_secret", data.optString("ack_secret"))
                    prefEdit.putLong("pairing.paired_at", System.currentTimeMillis())
                    prefEdit.putString("pairing.last_code", code)
                    // expires_at is multiplied by 1000 to turn seconds into milliseconds, the unit
                    // the cache check compares with System.currentTimeMillis.
                    prefEdit.putLong("pairing.last_code_expires_at", data.optLong("expires_at") * 1000L)
                    prefEdit.apply()
                    // 配对信息更新后让已开启的接收服务重新连接 MQTT。
                    runOnUiThread {
                        if (getSharedPreferences("aase_prefs", MODE_PRIVATE).getBoolean("service_enabled", false)) {
                            val reconnectIntent = Intent(this, ReceiverDaemonService::class.java)
                            reconnectIntent.action = "com.ralvanix.virtualprinter.action.RECONNECT_MQTT"
                            startForegroundService(reconnectIntent)
                        }
                    }
                }

                // The display depends only on the code's length, so a six-character code is shown
                // even if the save condition above failed.
                runOnUiThread {
                    refreshPairingButton.isEnabled = true
                    if (code.length == 6) {
                        pairingCodeFirstText.text = code.take(3)
                        pairingCodeSecondText.text = code.drop(3)
                        pairingHintText.text = ""
                    } else {
                        pairingCodeFirstText.text = "---"
                        pairingCodeSecondText.text = "---"
                        pairingHintText.text = "配对码暂不可用，请稍后重试。"
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    refreshPairingButton.isEnabled = true
                    pairingCodeFirstText.text = "---"
                    pairingCodeSecondText.text = "---"
                    pairingHintText.text = "配对码暂不可用，请稍后重试。"
                }
            } finally {
                // Runs on success and on failure, releasing the connection once the thread is done
                // with it.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Checks the usage-stats app-op for this app's own uid; any exception counts as not granted.
     */
    private fun hasUsageAccessPermission(): Boolean {
        return try {
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as android.app.AppOpsManager
            val mode = appOps.unsafeCheckOpNoThrow(
                android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
            mode == android.app.AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            false
        }
    }

    private fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    /**
     * Tries this app's own overlay settings page first, then the generic page, and finally leaves
     * a text hint.
     */
    private fun requestOverlayPermission() {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            } catch (_: Exception) {
                weakStatusText.text = shorten("请到 设置 > 应用 > 显示在其他应用上层 授予")
            }
        }
    }

    /**
     * An exception is treated as whitelisted, so the banner does not keep asking for something it
     * cannot check.
     */
    private fun isBatteryWhitelisted(): Boolean {
        return try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(packageName)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Same fallback chain as the overlay request: the direct request dialog, then the general
     * optimization settings, then a hint.
     */
    private fun requestBatteryWhitelist() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {
                weakStatusText.text = shorten("请到 设置 > 电池 关闭对本应用的省电限制")
            }
        }
    }

    /**
     * The priority is overlay, then usage access, then battery; the banner is always visible and
     * clickable only while something is missing.
     */
    private fun updatePermissionBanner() {
        val overlayGranted = hasOverlayPermission()
        val usageGranted = hasUsageAccessPermission()
        val batteryWhitelisted = isBatteryWhitelisted()

        if (!overlayGranted) {
            permissionBanner.text = "⚠ 点此授权「显示在其他应用上层」\n这是文章自动打开的必要权限"
            permissionBanner.isClickable = true
            permissionBanner.visibility = View.VISIBLE
        } else if (!usageGranted) {
            permissionBanner.text = "点此授权「使用情况访问」\n用于确认文章已成功打开"
            permissionBanner.isClickable = true
            permissionBanner.visibility = View.VISIBLE
        } else if (!batteryWhitelisted) {
            permissionBanner.text = ""
            permissionBanner.isClickable = true
            permissionBanner.visibility = View.VISIBLE
        } else {
            permissionBanner.text = "✓ 权限就绪 · 自动接收已启用"
            permissionBanner.isClickable = false
            permissionBanner.visibility = View.VISIBLE
        }
    }

    private fun openUsageAccessSettings() {
        try {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            weakStatusText.text = shorten("请到设置 > 应用 > 使用情况访问权限授予")
        }
    }

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything.
     */
    private fun batteryPercent(): Int {
        val intent = registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Missing data reads as 100; otherwise the level is scaled to a percentage, e.g. level 45
        // of scale 50 gives 90.
        if (level < 0 || scale <= 0) return 100
        return ((level * 100f) / scale).toInt().coerceIn(0, 100)
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to recognize the storage permission
         * result.
         */
        private const val STORAGE_PERMISSION_REQUEST = 1002
        /**
         * Seconds a "connecting" status may last before updateUi treats it as trouble and shows
         * the timeout text.
         */
        private const val MQTT_CONNECT_TIMEOUT_SECONDS = 15L
        /**
         * Age in seconds past which updateUi treats the health record as stale.
         */
        private const val MQTT_HEARTBEAT_STALE_SECONDS = 90L
    }

}
