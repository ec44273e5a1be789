/*
 * Keeps one MQTT subscription alive in a foreground service and, for each message, downloads the
 * file it names into the inbox directory, while recording connection status and the last download
 * in aase_prefs for MainActivity to read. Connecting, retries, the heartbeat check and every
 * download run on one scheduled worker thread, so downloads queue behind each other and behind a
 * blocking connect. The current client lives in client; connect() always drops the old one first,
 * and callbacks from a client that is no longer current are ignored.
 */
package com.ralvanix.virtualprinter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.IBinder
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * 前台接收服务：订阅 MQTT 主题，把消息里指明的文件下载到收件箱，
 * 并把信道状态写入 aase_prefs 供 MainActivity 显示。
 */
class ReceiverDaemonService : Service() {

    /**
     * Assigned in onCreate; the service's only output besides inbox files is written here.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Single thread, so connect(), retries, heartbeats and receive() never overlap; shutdownNow in
     * onDestroy also cancels the pending retry and the heartbeat.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Written on the worker thread and read from Paho callback threads, hence volatile; it stays
     * null until a connect succeeds and again after each dropClient().
     */
    @Volatile
    private var client: MqttClient? = null
    /**
     * The delayed connect() from the last failure or lost connection; each connect() cancels it so
     * a manual reconnect and a scheduled one do not both run.
     */
    private var retry: ScheduledFuture<*>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("aase_prefs", MODE_PRIVATE)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VirtualPrinter", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VirtualPrinter")
            .build()
        startForeground(1, notification)
        // 心跳：连接正常时定期刷新状态时间。
        worker.scheduleWithFixedDelay({
            // The first check runs 30 s after creation and then 30 s after each check ends;
            // writing "ok" with a null error refreshes last_mqtt_health_at and clears any stored
            // error.
            if (client?.isConnected == true) writeHealth("ok", null)
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Connects on the first start, or when MainActivity sends ACTION_RECONNECT; other repeated
        // starts leave the current client alone. The work goes to the worker because Paho's
        // connect blocks for up to connectionTimeout seconds.
        if (client == null || intent?.action == ACTION_RECONNECT) {
            worker.execute { connect() }
        }
        // If the system kills the process it recreates the service with a null intent; client is
        // then null, so a fresh connect() follows.
        return START_STICKY
    }

    override fun onDestroy() {
        // Shutting the worker down first lets a connect() already in progress see isShutdown and
        // drop the client it just opened, and stops scheduleRetry from queuing more work.
        worker.shutdownNow()
        dropClient()
        super.onDestroy()
    }

    private fun connect() {
        // false lets a connect() that is already running finish rather than interrupting it.
        retry?.cancel(false)
        dropClient()
        val host = prefs.getString("pairing.mqtt_host", null).orEmpty()
        val paired = host.isNotEmpty()
        val uri = if (paired) {
            val scheme = if (prefs.getBoolean("pairing.mqtt_use_tls", false)) "ssl" else "tcp"
            "$scheme://$host:${prefs.getInt("pairing.mqtt_port", 1883)}"
        } else {
            BuildConfig.MQTT_BROKER_URI
        }
        val username = if (paired) prefs.getString("pairing.mqtt_subscribe_username", null).orEmpty() else BuildConfig.MQTT_USERNAME
        val password = if (paired) prefs.getString("pairing.mqtt_subscribe_password", null).orEmpty() else BuildConfig.MQTT_PASSWORD
        val topic = if (paired) prefs.getString("pairing.mqtt_topic", null).orEmpty() else BuildConfig.MQTT_TOPIC

        writeHealth("connecting", null)
        // A new random client id and memory-only persistence each time, so nothing carries over
        // from an earlier connection.
        val mqtt = MqttClient(uri, MqttClient.generateClientId(), MemoryPersistence())
        mqtt.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) {
                // Ignores losses reported by a client that has since been replaced or dropped, so
                // they cannot overwrite the status or schedule a second retry.
                if (client !== mqtt) return
                writeHealth("disconnected", cause?.message)
                scheduleRetry()
            }

            override fun messageArrived(topic: String?, message: MqttMessage) {
                val payload = message.payload
                // The payload is taken out first and the download runs on the worker, so a slow
                // HTTP fetch never holds up Paho's callback thread.
                worker.execute { receive(payload) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        val options = MqttConnectOptions().apply {
            // With a clean session the broker keeps no subscription between connections, which is
            // why subscribe is called after every successful connect.
            isCleanSession = true
            connectionTimeout = 10
            // Empty strings leave the fields unset, so the connection is made without credentials.
            if (username.isNotEmpty()) userName = username
            if (password.isNotEmpty()) this.password = password.toCharArray()
        }
        try {
            mqtt.connect(options)
            // Set only after connect succeeds, so a failed attempt leaves client null and the next
            // onStartCommand connects again.
            client = mqtt
            // 连接期间服务已被停止：立即断开。
            if (worker.isShutdown) return dropClient()
            // Status runs "connecting" → "connected" → "ok"; if subscribe throws, the catch below
            // records "failed" and schedules a retry.
            writeHealth("connected", null)
            mqtt.subscribe(topic, 1)
            writeHealth("ok", null)
        } catch (e: Exception) {
            // Some exceptions carry no message, so the class name and text are stored instead.
            writeHealth("failed", e.message ?: e.toString())
            scheduleRetry()
        }
    }

    private fun scheduleRetry() {
        // A shut-down executor would reject the schedule call, so no retry is queued once the
        // service is being destroyed.
        if (!worker.isShutdown) retry = worker.schedule({ connect() }, RETRY_SECONDS, TimeUnit.SECONDS)
    }

    private fun dropClient() {
        val old = client ?: return
        // Cleared before disconnecting, so any loss the old client reports fails the identity
        // check in connectionLost.
        client = null
        try {
            // Zero quiesce time and at most one second for the disconnect; errors are swallowed so
            // teardown always reaches the new connection or onDestroy.
            old.disconnectForcibly(0, 1000)
            old.close()
        } catch (_: Exception) {
        }
    }

    // 消息格式：{"url": "...", "filename": "..."}，filename 可省略。
    private fun receive(payload: ByteArray) {
        try {
            val message = JSONObject(String(payload, Charsets.UTF_8))
            val url = message.getString("url")
            val filename = message.optString("filename").ifEmpty { Uri.parse(url).lastPathSegment.orEmpty() }
            val connection = URL(url).openConnection() as HttpURLConnection
            val credentials = "${BuildConfig.WEBDAV_USERNAME}:${BuildConfig.WEBDAV_PASSWORD}"
            // Every download sends the BuildConfig WebDAV account as a Basic Authorization header.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray(Charsets.UTF_8)))
            connection.connectTimeout = 8000
            connection.readTimeout = 30000
            // The whole body is held in memory before anything is written; an HTTP error status
            // such as 401 makes getInputStream throw, so the message is skipped.
            val bytes = connection.inputStream.use { it.readBytes() }
            connection.disconnect()
            val inbox = File(BuildConfig.INBOX_DIR)
            inbox.mkdirs()
            val target = File(inbox, filename)
            // A file of the same name in the inbox is overwritten.
            target.writeBytes(bytes)
            // Written only after the file is on disk, so last_download_* always names a completed
            // download.
            prefs.edit()
                .putString("last_download_path", target.absolutePath)
                .putString("last_download_filename", filename)
                .apply()
        } catch (e: Exception) {
            // Bad JSON, a missing url, a network or auth error and a write failure all end here;
            // the message is dropped and the subscription is unaffected.
            Log.w(TAG, "message skipped: $e")
        }
    }

    private fun writeHealth(status: String, error: String?) {
        // Passing a null error removes the stored error, so a later success clears the text left
        // by an earlier failure.
        prefs.edit()
            .putString("last_mqtt_health_status", status)
            .putLong("last_mqtt_health_at", System.currentTimeMillis())
            .putString("last_mqtt_health_error", error)
            .apply()
    }

    companion object {
        private const val TAG = "ReceiverDaemonService"
        private const val ACTION_RECONNECT = "com.ralvanix.virtualprinter.action.RECONNECT_MQTT"
        private const val CHANNEL_ID = "receiver"
        private const val HEARTBEAT_SECONDS = 30L
        private const val RETRY_SECONDS = 5L
    }
}
