// Stand-in for the maker's pairing endpoint, which can't be had here: an HTTPS server on port 443 of this
// machine, reached under the code's own host name www.pairing.example through the JVM's hosts file (stubs/hosts),
// with the self-signed certificate in stubs/pairing.p12. Each POST gets a fresh answer pointing at the local broker.
package stubs

import com.ralvanix.virtualprinter.BuildConfig
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.SSLContext
import org.json.JSONObject

object PairingServer {
    private var server: HttpsServer? = null
    private val random = SecureRandom()

    /** When set, every POST is answered with this body instead (a broken server, for a test). */
    var override: String? = null

    fun start() {
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress("www.pairing.example", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/readisland/api/readisland/v1/pairing/sessions") { exchange ->
                val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val deviceId = JSONObject(request.ifEmpty { "{}" }).optString("device_id").ifEmpty { UUID.randomUUID().toString() }
                val answer = override ?: JSONObject()
                    .put("code", "%06d".format(random.nextInt(1_000_000)))
                    .put("device_id", deviceId)
                    .put("expires_at", System.currentTimeMillis() / 1000 + 600)
                    .put("ack_secret", UUID.randomUUID().toString())
                    .put("mqtt_host", "localhost")
                    .put("mqtt_port", 1883)
                    .put("mqtt_use_tls", false)
                    .put("mqtt_subscribe_username", "")
                    .put("mqtt_subscribe_password", "")
                    .put("mqtt_topic", BuildConfig.MQTT_TOPIC)
                    .toString()
                val bytes = answer.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
