/*
 * Runs WeChat login and account binding through one cached SDK instance: startAuth sends a
 * SendAuth request with a fresh random state, and handleIntent, given the callback intent, checks
 * the reply and publishes it to the login or bind StateFlow depending on which flow started last.
 * Open business view replies are handed to WeChatTransferAuthManager instead. A result stays in
 * its flow until consumeResult or consumeBindResult sets it back to null, and pendingAuth tells
 * callers whether a reply is still awaited.
 */
package com.lanvavia.jinmangxingqiu.wechat

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WeChatAuthManager {
    private val _result = MutableStateFlow<WeChatAuthResult?>(null)
    val result: StateFlow<WeChatAuthResult?> = _result.asStateFlow()

    private val _bindResult = MutableStateFlow<WeChatAuthResult?>(null)
    val bindResult: StateFlow<WeChatAuthResult?> = _bindResult.asStateFlow()

    /**
     * Set by every startAuth and read by publish and the default failure text, so a reply is
     * routed by the most recent start, not by the request it answers.
     */
    private var forBind = false
    private var wxApi: IWXAPI? = null
    /**
     * True only between a successful sendReq and the next non-business reply or clearPendingAuth.
     */
    private var pendingAuth = false
    // The state sent with the last request; only a reply carrying it can succeed, and only once.
    private var authState: String? = null

    fun sendAuth(context: Context) = startAuth(context, false)

    fun sendBindAuth(context: Context) = startAuth(context, true)

    private fun startAuth(context: Context, bind: Boolean) {
        // Set before the early checks so their failures also land in the matching flow.
        forBind = bind
        val api = api(context)
        if (api == null) {
            publish(
                WeChatAuthResult.Failure(
                    if (bind) "微信绑定暂不可用，请稍后再试" else "微信登录暂不可用，请使用手机号登录"
                )
            )
            return
        }
        if (!api.isWXAppInstalled) {
            publish(
                WeChatAuthResult.Failure(
                    if (bind) "未安装微信，无法绑定微信" else "未安装微信，请使用手机号登录"
                )
            )
            return
        }

        val request = SendAuth.Req().apply {
            scope = WeChatConfig.AUTH_SCOPE
            state = UUID.randomUUID().toString().also { authState = it }
        }
        if (!api.sendReq(request)) {
            pendingAuth = false
            publish(WeChatAuthResult.Failure("拉起微信失败，请稍后重试"))
            return
        }
        pendingAuth = true
    }

    private fun publish(result: WeChatAuthResult) {
        if (forBind) _bindResult.value = result else _result.value = result
    }

    fun hasPendingAuth(): Boolean = pendingAuth

    fun clearPendingAuth() {
        pendingAuth = false
    }

    fun handleIntent(context: Context, intent: Intent) {
        val api = api(context) ?: return
        api.handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq?) = Unit

            override fun onResp(resp: BaseResp?) {
                // 26：开放业务视图（微信收款开通）的回调
                if (resp != null && resp.type == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
                    WeChatTransferAuthManager.handleResponse(resp)
                    return
                }

                // Any reply other than an open business view ends the pending state, including
                // null or a non-auth type.
                pendingAuth = false
                val authResp = resp as? SendAuth.Resp
                val expectedState = authState.also { authState = null }
                // ERR_OK with a blank code, or with a state this app did not send, is not a success
                // and falls through to the default failure.
                val result = when {
                    authResp != null && authResp.errCode == BaseResp.ErrCode.ERR_OK &&
                        !authResp.code.isNullOrBlank() && authResp.state == expectedState &&
                        expectedState != null -> {
                        WeChatAuthResult.Success(authResp.code)
                    }

                    // Cancel and denial are read from the base errCode, so they apply to any reply
                    // type once a valid success is ruled out.
                    resp?.errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        WeChatAuthResult.Cancelled
                    }

                    resp?.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        WeChatAuthResult.Failure("已拒绝微信授权")
                    }

                    else -> {
                        val defaultError = if (forBind) "微信授权失败，请重试" else "微信登录失败，请重试"
                        WeChatAuthResult.Failure(defaultError)
                    }
                }
                publish(result)
            }
        })
    }

    fun consumeResult() {
        _result.value = null
    }

    fun consumeBindResult() {
        _bindResult.value = null
    }

    private fun api(context: Context): IWXAPI? {
        // A blank APP_ID makes the SDK unavailable, so both start paths publish their unavailable
        // message and handleIntent ignores the intent.
        if (WeChatConfig.APP_ID.isBlank()) return null
        wxApi?.let { return it }
        // Built once from the application context, so no activity is held, and registered with the
        // app ID before first use; later calls reuse it.
        return WXAPIFactory.createWXAPI(
            context.applicationContext,
            WeChatConfig.APP_ID,
            true
        ).also { it.registerApp(WeChatConfig.APP_ID) }.also { wxApi = it }
    }
}
