/*
 * Wraps account endpoints (login, register, mail verification, password reset, logout and user
 * info) as Flowables of Resource, and keeps the signed-in account in App preferences. login only
 * returns the User; saveAndUpdateAccount is what writes its token, expiry and account id. Both
 * saveAndUpdateAccount and clearAccount end by posting UpdateMenuInfoEvent on RxBus.
 */
package com.brivoto.vpn.repo

import com.google.gson.Gson
import com.brivoto.vpn.App
import com.brivoto.vpn.event.RxBus
import com.brivoto.vpn.event.UpdateMenuInfoEvent
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.model.LoginRequest
import com.brivoto.vpn.repo.model.MailResetPasswordRequest
import com.brivoto.vpn.repo.model.RegisterRequest
import com.brivoto.vpn.repo.model.ResetPasswordRequest
import com.brivoto.vpn.repo.model.User
import com.brivoto.vpn.repo.model.UserInfo
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.repo.resource.mapResource
import io.reactivex.Flowable

class UserRepository(
    private val apis: ApiService = ApiFactory.getApiService(),
    private val gson: Gson = Gson(),
) {

    /**
     * Login to account
     * @param accountId
     * @param password
     * @return Flowable<Resource<User>>
     *
     * */
    fun login(accountId: String, password: String): Flowable<Resource<User>> {
        return apis.login(LoginRequest(accountId, password)).mapResource(gson)
    }

    fun register(accountId: String, password: String, inviterNumber: Int? = null): Flowable<Resource<Unit>> {
        // inviterNumber stays null unless given and is passed to RegisterRequest unchanged.
        return apis.register(RegisterRequest(accountId, password, inviterNumber = inviterNumber)).mapResource(gson)
    }

    fun saveAndUpdateAccount(user: User, accountId: String) {
        App.app.appPreferences.token = user.token
        App.app.appPreferences.accountTokenExpireTime = user.exp
        App.app.appPreferences.accountId = accountId
        // The event is posted after all three preference writes, so a listener that reads
        // preferences on the event sees the new account.
        RxBus.send(UpdateMenuInfoEvent())
    }

    fun sendVerifyMail(): Flowable<Resource<Unit>> {
        return apis.sendEmailVerify().mapResource(gson)
    }

    /**
     * Clears the saved account when signing out, then refreshes the menu info
     * */
    fun clearAccount(signOut: Boolean) {

        App.app
            .appPreferences
            .apply {
                // With signOut false nothing is cleared, yet the menu update event below is still
                // sent.
                if (signOut) {
                    this.token = null
                    this.accountTokenExpireTime = 0
                    this.userEmailCache = ""
                    this.userTypeCache = ""
                    this.expiredAt = 0L
                }
            }

        RxBus.send(UpdateMenuInfoEvent())
    }

    fun sendResetPasswordMail(email: String): Flowable<Resource<Unit>> {
        return apis.sendResetPasswordMail(MailResetPasswordRequest(email)).mapResource(gson)
    }

    fun logout(): Flowable<Resource<Unit>> {
        return apis.logout().mapResource(gson)
    }

    fun resetPassword(oldPassword: String, newPassword: String, newPasswordConfirm: String): Flowable<Resource<Unit>> {
        return apis.resetPassword(ResetPasswordRequest(oldPassword, newPassword, newPasswordConfirm)).mapResource(gson)
    }

    /**
     * User Info
     * */
    fun getUserInfo(): Flowable<Resource<UserInfo>> {
        return apis.getUserInfo().mapResource(gson).map {
            // The side effects run only for successful resources; failures pass through, and the
            // resource is returned unchanged either way.
            if (it.success) {
                // expiredAt is written only when both data and its time are non-null, so a
                // response without time keeps the earlier value.
                it.data?.time?.let { time -> App.app.appPreferences.expiredAt = time.expiredAt }
                it.data?.let { data -> App.app.adManager.checkAndUpdateIsNeedShowAd(data) }
            }

            return@map it
        }
    }

}
