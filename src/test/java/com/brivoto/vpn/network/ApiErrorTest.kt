/*
 * Checks how failed API responses reach the caller through UserRepository and ChannelManager,
 * using the `api` server that AppTest provides. With no saved account, a user-info call must fail
 * as an invalid token with the error_http_invalid_token text. A freshly registered and logged-in
 * user who connects to a paid, non-smart channel must get a user-expired failure with the asserted
 * message. The second test adds a Logger adapter that keeps OkHttp-tagged messages, so the logged
 * connect request can be checked for its URL and body and for leaving out credentials.
 */
package com.brivoto.vpn.network

import com.brivoto.vpn.App
import com.brivoto.vpn.AppTest
import com.brivoto.vpn.R
import com.brivoto.vpn.manager.ChannelManager
import com.brivoto.vpn.repo.ChannelRepository
import com.brivoto.vpn.repo.UserRepository
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J20 error mapping and J21 request logging, against the API stand-in. */
class ApiErrorTest : AppTest() {

    @Test
    fun missingTokenIsInvalidToken() {
        // Nothing has logged in within this test, so the result must be a failure flagged
        // isInvalidToken, and getErrorMessage must map it to the resource string.
        val info = UserRepository().getUserInfo().blockingFirst()
        assertFalse(info.success)
        assertTrue(info.isInvalidToken)
        assertEquals(App.app.getString(R.string.error_http_invalid_token), info.getErrorMessage(App.app))
    }

    @Test
    fun expiredUserOnPaidChannelIsToldSoAndItsLoggedRequestHidesCredentials() {
        val users = UserRepository()
        assertTrue(users.register("new@brivoto.example", "password1").blockingFirst().success)
        val user = users.login("new@brivoto.example", "password1").blockingFirst().data!!
        // Saving the account before connecting is what makes the connect call an expired-user case
        // rather than the invalid-token case above, as the isInvalidToken check shows.
        users.saveAndUpdateAccount(user, "new@brivoto.example")
        // The first paid, non-smart channel is chosen; first throws, and fails the test, if the
        // server lists none.
        val paid = ChannelRepository().getChannelsFromRemote().blockingFirst().data!!
            .first { !it.isFree && !it.isSmartChannel }
        // The list is synchronized because the adapter may append from another thread while the
        // test reads it.
        val logs = Collections.synchronizedList(mutableListOf<String>())
        Logger.addLogAdapter(object : LogAdapter {
            override fun isLoggable(priority: Int, tag: String?) = tag == "OkHttp"
            override fun log(priority: Int, tag: String?, message: String) { logs += message }
        })

        val connect = ChannelManager(App.app).getChannelConfigById(paid).blockingFirst()
        assertFalse(connect.success)
        assertFalse(connect.isInvalidToken)
        assertTrue(connect.isUserExpired)
        assertEquals("your plan has expired; renew to use paid channels", connect.getErrorMessage(App.app))

        // Only the first Request[ message is checked, so the connect call must be the first
        // request logged after the adapter was added.
        val request = logs.first { it.startsWith("Request[") }
        assertTrue(request, request.contains(", POST] ${api.url()}/v1/channels/connect"))
        // The body is the channel id as a JSON object; a channel with id 7, for example, gives
        // {"channel":7}.
        assertTrue(request, request.contains("""{"channel":${paid.id}}"""))
        assertFalse(request, request.contains("Authorization") || request.contains(user.token))
        assertFalse(request, request.contains("device-identifier"))
    }
}
