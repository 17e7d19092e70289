/*
 * Sends authentication and account requests through ApiService and wraps each outcome in an
 * ApiResult. sendCode checks the HTTP response and body itself. Every other call hands its request
 * to apiCall along with a fixed fallback message. The three login flows and bindWechat first read
 * the device ID from DeviceStore. The login flows also read the pending invite code from
 * InviteStore.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.local.DeviceStore
import com.lanvavia.jinmangxingqiu.data.local.InviteStore
import com.lanvavia.jinmangxingqiu.data.model.DeleteAccountPrecheckDto
import com.lanvavia.jinmangxingqiu.data.model.LoginRequest
import com.lanvavia.jinmangxingqiu.data.model.LoginResponse
import com.lanvavia.jinmangxingqiu.data.model.OneClickLoginRequest
import com.lanvavia.jinmangxingqiu.data.model.SendCodeRequest
import com.lanvavia.jinmangxingqiu.data.model.WechatLoginRequest
import kotlinx.coroutines.flow.first

/**
 * Repository for authentication-related API calls.
 * Converts raw HTTP responses into [ApiResult] instances.
 * Login calls carry the stored device ID and any pending invite code.
 */
class AuthRepository(
    private val api: ApiService,
    private val deviceStore: DeviceStore,
    private val inviteStore: InviteStore
) {

    /**
     * Counts as success only when the HTTP call succeeds and the body's code field is 200.
     * Otherwise it uses the server's msg, or a fixed message if there is no body or msg. Any
     * thrown exception becomes a generic network error.
     */
    suspend fun sendCode(phone: String): ApiResult<Unit> {
        return try {
            val response = api.sendCode(SendCodeRequest(phone))
            val body = response.body()
            if (response.isSuccessful && body?.code == 200) {
                ApiResult.Success(Unit)
            } else {
                ApiResult.Error(body?.msg ?: "验证码发送失败，请重试")
            }
        } catch (e: Exception) {
            ApiResult.Error("网络异常，请稍后重试")
        }
    }

    suspend fun login(phone: String, code: String): ApiResult<LoginResponse> =
        apiCall("登录失败，请检查验证码") {
            // Both stores are read inside the block passed to apiCall, so these reads happen
            // within whatever apiCall wraps around the request.
            val deviceId = deviceStore.deviceId()
            val inviteCode = pendingInviteCode()
            api.login(LoginRequest(phone = phone, code = code, deviceId = deviceId, inviteCode = inviteCode))
        }

    /**
     * phone and phoneCode default to null, so callers can pass only the WeChat code.
     */
    suspend fun wechatLogin(code: String, phone: String? = null, phoneCode: String? = null): ApiResult<LoginResponse> =
        apiCall("微信登录失败，请重试") {
            val deviceId = deviceStore.deviceId()
            val inviteCode = pendingInviteCode()
            api.wechatLogin(WechatLoginRequest(code = code, deviceId = deviceId, inviteCode = inviteCode, phone = phone, phoneCode = phoneCode))
        }

    suspend fun oneClickLogin(accessToken: String): ApiResult<LoginResponse> =
        apiCall("一键登录失败，请使用手机号登录") {
            val deviceId = deviceStore.deviceId()
            val inviteCode = pendingInviteCode()
            api.oneClickLogin(OneClickLoginRequest(accessToken = accessToken, deviceId = deviceId, inviteCode = inviteCode))
        }

    suspend fun bindWechat(code: String): ApiResult<String> =
        apiCall("微信绑定失败，请重试") {
            val deviceId = deviceStore.deviceId()
            // Reuses WechatLoginRequest with only code and deviceId set, so no invite code is read
            // or sent when binding.
            api.bindWechat(WechatLoginRequest(code = code, deviceId = deviceId))
        }

    suspend fun deleteAccountPrecheck(): ApiResult<DeleteAccountPrecheckDto> =
        apiCall("账号状态检查失败，请重试") { api.deleteAccountPrecheck() }

    suspend fun deleteAccount(): ApiResult<String> =
        apiCall("注销失败，请重试") { api.deleteAccount() }

    private suspend fun pendingInviteCode(): String? {
        // first() suspends until the flow emits, then takes only that one current value.
        val pending = inviteStore.pending.first()
        // A blank value such as "" or "  " becomes null, so blank codes are never sent as text.
        return pending.ifBlank { null }
    }
}
