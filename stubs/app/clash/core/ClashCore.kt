// Stand-in for the native Clash engine (a Go library loaded through JNI), which is not available
// in this build. It only checks and keeps the config the VPN service hands it and tracks whether it
// runs; it opens no sockets and moves no traffic.
package clash.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object ClashCore {
    /**
     * Keys that ChannelManager.buildConnectConfig always writes.
     */
    private val requiredKeys = listOf("Rule", "port", "socks-port", "data")

    /**
     * The last config started with; kept after stop.
     */
    @Volatile
    var config: String? = null
        private set

    @Volatile
    var isRunning: Boolean = false
        private set

    /**
     * Throws IllegalArgumentException when the config is not a JSON object with the required keys.
     */
    @Synchronized
    fun start(config: String, fd: Int?) {
        val json = try {
            JsonParser.parseString(config)
        } catch (e: Exception) {
            throw IllegalArgumentException("config is not JSON: ${e.message}", e)
        }
        require(json is JsonObject) { "config is not a JSON object" }
        val missing = requiredKeys.filterNot { json.has(it) }
        require(missing.isEmpty()) { "config lacks ${missing.joinToString()}" }
        this.config = config
        isRunning = true
    }

    @Synchronized
    fun stop() {
        isRunning = false
    }
}
