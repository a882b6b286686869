/*
 * Runs SystemRepository.getGlobalConfig against three hosts: a local JDK HttpServer set as the
 * backup domain, a port with nothing listening, and the test API, which follows the dead address
 * in domainsCache. The three steps share the preferences and the server, so their order matters.
 * With no active network, the result carries the net-state message. With the backup up, its
 * unreadable 200 reply gives LOCAL_PARSE and no toast. After the backup stops, the call succeeds
 * from the API, an invalid_server_address toast shows, and domainsCache keeps only the API host.
 */
package com.brivoto.vpn.network

import android.net.ConnectivityManager
import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.Error
import com.brivoto.vpn.repo.SystemRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J20: host choice (backup domain first, failed hosts dropped), no-network and parse errors. */
class DomainRotationTest : AppTest() {

    @Test
    fun backupDomainGoesFirstAndDeadHostsAreDropped() {
        // The user's backup domain answers 200 with a body the app cannot read.
        val backup = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // Every path gets the same 200 reply, whose data is a string where the app expects its
            // config, and the reply asks the client to close the connection afterward.
            createContext("/") { ex ->
                val body = """{"msg":"ok","data":"maintenance"}""".toByteArray()
                ex.responseHeaders.set("Connection", "close")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // ServerSocket(0) takes a free port and use closes it at once, leaving a localhost address
        // that refuses connections unless something else binds that port.
        val dead = ServerSocket(0).use { "http://localhost:${it.localPort}" }
        val prefs = App.app.appPreferences
        prefs.backupDomain = "http://localhost:${backup.address.port}"
        // The dead host comes before the API in the comma-separated cache, so the final check that
        // only the API URL remains shows that the dead host was removed.
        prefs.domainsCache = "$dead,${api.url()}"

        // No network: told so, and no host is tried or dropped.
        val network = App.app.getSystemService(ConnectivityManager::class.java)
        val online = network.activeNetworkInfo
        // With activeNetworkInfo null the shadow reports no network; the saved value is restored
        // right after so later calls go online.
        shadowOf(network).setActiveNetworkInfo(null)
        val offline = SystemRepository().getGlobalConfig().blockingFirst()
        assertEquals(App.app.getString(R.string.error_http_net_state_error), offline.getErrorMessage(App.app))
        shadowOf(network).setActiveNetworkInfo(online)

        val unreadable = SystemRepository().getGlobalConfig().blockingFirst()
        assertEquals(Error.LOCAL_PARSE, unreadable.error)
        assertEquals(App.app.getString(R.string.error_http_parse_error), unreadable.getErrorMessage(App.app))
        // Queued work runs before the check, so a toast posted by the parse failure would be seen;
        // a host that answers with a bad body raises none.
        settle(100)
        assertNull(ShadowToast.getTextOfLatestToast())

        // The backup domain goes down: it is toasted and dropped, the dead cached host too.
        backup.stop(0)
        // With the backup stopped, the call falls through to the cached hosts and succeeds from
        // the API.
        val config = SystemRepository().getGlobalConfig().blockingFirst()
        assertTrue(config.success)
        assertEquals(listOf(api.url()), config.data!!.domain)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(App.app.getString(R.string.invalid_server_address), ShadowToast.getTextOfLatestToast())
        // The cache holds just the API URL with no comma, so the dead localhost entry was removed
        // too.
        assertEquals(api.url(), prefs.domainsCache)
    }
}
