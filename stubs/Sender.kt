// Stand-in for the sender, the computer that prints to this app: it serves each printed file over HTTP with
// Basic auth (the account in BuildConfig.WEBDAV_*) and announces it on the broker's topic as the receiver expects.
package stubs

import com.ralvanix.virtualprinter.BuildConfig
import com.sun.net.httpserver.BasicAuthenticator
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

class Sender(private val password: String = BuildConfig.WEBDAV_PASSWORD) : AutoCloseable {
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = files[exchange.requestURI.path.removePrefix("/")]
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }.authenticator = object : BasicAuthenticator("inbox") {
            override fun checkCredentials(user: String, pass: String) = user == BuildConfig.WEBDAV_USERNAME && pass == password
        }
        start()
    }
    private val mqtt = MqttClient(BuildConfig.MQTT_BROKER_URI, MqttClient.generateClientId(), MemoryPersistence()).apply { connect() }

    /** Serves [bytes] under [name] and announces them; a null [filename] leaves the field out. */
    fun send(name: String, bytes: ByteArray, filename: String? = name, topic: String = BuildConfig.MQTT_TOPIC) {
        files[name] = bytes
        val url = "http://localhost:${server.address.port}/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        publish(JSONObject().put("url", url).put("filename", filename).toString(), topic)
    }

    fun publish(payload: String, topic: String = BuildConfig.MQTT_TOPIC) {
        mqtt.publish(topic, MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply { qos = 1 })
    }

    override fun close() {
        mqtt.disconnect()
        mqtt.close()
        server.stop(0)
    }
}
