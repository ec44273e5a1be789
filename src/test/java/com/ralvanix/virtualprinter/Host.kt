package com.ralvanix.virtualprinter

import android.os.Looper
import io.moquette.broker.Server
import java.time.Duration
import java.util.Properties
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Android's and the network's part for tests and the start: the broker, the service runs, the looper. */
object Host {
    private var broker: Server? = null
    private var service: ServiceController<ReceiverDaemonService>? = null

    /** The real broker (Moquette) on this machine's port 1883, which BuildConfig's broker name points to. */
    fun startBroker() {
        if (broker != null) return
        broker = Server().apply {
            startServer(Properties().apply {
                put("host", "localhost")
                put("persistence_enabled", "false")
                put("telemetry_enabled", "false")
            })
        }
    }

    fun stopBroker() {
        broker?.stopServer()
        broker = null
    }

    /** Runs each start of ReceiverDaemonService that the app has asked for, as Android would. */
    fun runRequestedService() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            val running = service
            if (running != null) running.get().onStartCommand(intent, 0, 1)
            else service = Robolectric.buildService(ReceiverDaemonService::class.java, intent).create().startCommand(0, 1)
        }
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /** Lets the main looper and its clock run until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
