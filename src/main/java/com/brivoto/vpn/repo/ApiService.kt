/*
 * Declares the Retrofit endpoints for auth, mail, config, channel connection, heartbeat, banners
 * and release info. Most methods return Flowable<Response<ApiResult<T>>>, so callers can see both
 * the HTTP status and the server's result envelope. Relative paths resolve against the Retrofit
 * base URL. getDomainsSync is the only synchronous Call, and it takes an absolute URL plus a
 * request_tag_header marker.
 */
package com.brivoto.vpn.repo

import com.brivoto.vpn.network.model.ApiResult
import com.brivoto.vpn.repo.model.Banner
import com.brivoto.vpn.repo.model.ChannelGroup
import com.brivoto.vpn.repo.model.ConnectRequest
import com.brivoto.vpn.repo.model.GlobalConfig
import com.brivoto.vpn.repo.model.HeartBeatInfo
import com.brivoto.vpn.repo.model.LatestReleaseInfo
import com.brivoto.vpn.repo.model.LoginRequest
import com.brivoto.vpn.repo.model.MailResetPasswordRequest
import com.brivoto.vpn.repo.model.RegisterRequest
import com.brivoto.vpn.repo.model.ResetPasswordRequest
import com.brivoto.vpn.repo.model.User
import com.brivoto.vpn.repo.model.UserInfo

import io.reactivex.Flowable

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @GET("auth/user-info")
    fun getUserInfo() : Flowable<Response<ApiResult<UserInfo>>>

    @POST("auth/register")
    fun register(@Body request : RegisterRequest) : Flowable<Response<ApiResult<Unit>>>

    /**
     * There are no parameters, so no recipient or body is sent with this request.
     */
    @POST("mail/email-verify")
    fun sendEmailVerify() : Flowable<Response<ApiResult<Unit>>>

    /**
     * 同步获取域名列表，请求带有 request_tag_header 标记
     */
    @GET
    @Headers("request_tag_header:1")
    fun getDomainsSync(@Url url : String) : Call<ApiResult<List<String>>>

    @GET("config/web-url")
    fun getWebUrl() : Flowable<Response<ApiResult<String>>>

    @GET("global-config")
    fun getGlobalConfig() : Flowable<Response<ApiResult<GlobalConfig>>>

    /**
     * Unlike config/web-url, this path carries the v1 prefix.
     */
    @GET("v1/config/web-url/purchase")
    fun getPurchaseWebUrl() : Flowable<Response<ApiResult<String>>>

    /**
     * The static Device-Name header is sent only here and on connect.
     */
    @Headers("Device-Name:1")
    @POST("auth/login")
    fun login(@Body loginRequest: LoginRequest): Flowable<Response<ApiResult<User>>>

    @DELETE("auth/logout")
    fun logout(): Flowable<Response<ApiResult<Unit>>>

    /**
     * This only asks the server to send a reset mail. The password itself is changed through
     * resetPassword.
     */
    @POST("mail/reset-password")
    fun sendResetPasswordMail(@Body mailResetPasswordRequest: MailResetPasswordRequest): Flowable<Response<ApiResult<Unit>>>

    /**
     * This uses PATCH on auth/change-password, a different route from the mail/reset-password
     * request.
     */
    @PATCH("auth/change-password")
    fun resetPassword(@Body resetPasswordRequest: ResetPasswordRequest): Flowable<Response<ApiResult<Unit>>>

    /**
     * 获取全部线路
     */
    @GET("v1/channels/enabled")
    fun getChannels() : Flowable<Response<ApiResult<List<ChannelGroup>>>>

    /**
     * 连接线路
     */
    @Headers("Device-Name:1")
    @POST("v1/channels/connect")
    fun connect(@Body connectRequest: ConnectRequest) : Flowable<Response<ApiResult<String>>>

    /**
     * 断开线路连接
     */
    @DELETE("v1/channels/disconnect")
    fun disconnect() : Flowable<Response<ApiResult<Unit>>>

    /**
     * 心跳保持
     */
    @PATCH("v1/channels/connect/heartbeat")
    fun heartbeat() : Flowable<Response<ApiResult<HeartBeatInfo>>>

    /**
     * 获取轮播图
     */
    @GET("v1/banners")
    fun getBanners() : Flowable<Response<ApiResult<List<Banner>>>>

    /**
     * 获取最新升级信息
     */
    @GET("latest-release")
    fun getLatestRelease() : Flowable<Response<ApiResult<LatestReleaseInfo>>>
}
