// Backend stand-in for the streaming API, which cannot be reached here: a small HTTP server on
// 127.0.0.1 that serves the app's four API endpoints from one data file (read on every request,
// so editing it changes the screen; {base} in it stands for this server's address), the banner
// images and an HLS test stream from stubs/backend/media.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class Backend(val data: File = File("stubs/backend/data.json"), port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    /** Devices whose RashuTV subscription is active: nothing but test code activates one. */
    val activeDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Held closed, it keeps every answer waiting, as a slow network would. */
    @Volatile var gate = CountDownLatch(0)

    /** The paths asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    private fun respond(exchange: HttpExchange) {
        gate.await()
        val path = exchange.requestURI.path
        requests += path
        val data = JSONObject(data.readText().replace("{base}", base))
        val device = path.substringAfterLast('/')
        val body = when {
            data.has(path) -> data.get(path).toString().toByteArray()
            path.startsWith("/api/get-rashutv/") ->
                JSONObject().put("status", if (device in activeDevices) "active" else "inactive").toString().toByteArray()
            path.startsWith("/api/get-rashutv-channels/") && device in activeDevices ->
                data.get("/api/get-rashutv-channels/").toString().toByteArray()
            else -> File("stubs/backend/media", path).takeIf { it.isFile }?.readBytes()
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }

    override fun close() = server.stop(0)
}
