/*
 * Starts WeChat's receive-money setup by sending an open business view request, and turns the
 * reply, routed here by WeChatAuthManager, into a result on one StateFlow that stays set until
 * consumeResult. Start checks fail fast in order: no SDK, WeChat not installed, WeChat too old,
 * send refused. It caches its own IWXAPI, separate from the one in WeChatAuthManager.
 */
package com.lanvavia.jinmangxingqiu.wechat

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object WeChatTransferAuthManager {
    private val _result = MutableStateFlow<WeChatTransferAuthResult?>(null)
    val result: StateFlow<WeChatTransferAuthResult?> = _result.asStateFlow()

    private var wxApi: IWXAPI? = null

    fun start(context: Context, packageInfo: String) {
        val api = api(context)
        if (api == null) {
            _result.value = WeChatTransferAuthResult.Failure("微信收款开通暂不可用，请稍后再试")
            return
        }
        if (!api.isWXAppInstalled) {
            _result.value = WeChatTransferAuthResult.Failure("未安装微信，无法开通微信收款")
            return
        }
        if (api.wxAppSupportAPI < MIN_WX_SUPPORT_API) {
            _result.value = WeChatTransferAuthResult.Failure("微信版本过低，请升级微信后重试")
            return
        }

        val request = WXOpenBusinessView.Req().apply {
            businessType = BUSINESS_TYPE
            // The query joins mchId, appId and package with ampersands; only the package value is
            // URL-encoded, so both IDs go out as they stand.
            query = buildString {
                append("mchId=")
                append(WeChatConfig.MCH_ID)
                append("&appId=")
                append(WeChatConfig.APP_ID)
                append("&package=")
                append(URLEncoder.encode(packageInfo, "UTF-8"))
            }
        }
        // A successful send sets no result, so the flow keeps its earlier value until a reply
        // arrives.
        if (!api.sendReq(request)) {
            _result.value = WeChatTransferAuthResult.Failure("拉起微信失败，请稍后重试")
        }
    }

    fun handleResponse(resp: BaseResp) {
        if (resp !is WXOpenBusinessView.Resp) return
        // An absent or unparsable extMsg gives null, and a missing result key gives an empty
        // string; both fall to the not-completed failure.
        val extra = runCatching {
            JSONObject(resp.extMsg ?: "").optString("result")
        }.getOrNull()
        // errCode is checked first, so a non-OK reply fails whatever extMsg says; only the exact
        // results success and cancel map to Shown and Cancelled.
        _result.value = when {
            resp.errCode != BaseResp.ErrCode.ERR_OK -> {
                WeChatTransferAuthResult.Failure("微信收款开通失败，请重试")
            }

            extra == "success" -> WeChatTransferAuthResult.Shown
            extra == "cancel" -> WeChatTransferAuthResult.Cancelled
            else -> WeChatTransferAuthResult.Failure("微信收款开通未完成，请重试")
        }
    }

    fun consumeResult() {
        _result.value = null
    }

    private fun api(context: Context): IWXAPI? {
        if (WeChatConfig.APP_ID.isBlank()) return null
        wxApi?.let { return it }
        return WXAPIFactory.createWXAPI(
            context.applicationContext,
            WeChatConfig.APP_ID,
            true
        ).also { it.registerApp(WeChatConfig.APP_ID) }.also { wxApi = it }
    }

    private const val BUSINESS_TYPE = "requestMerchantTransfer"
    /**
     * Compared with wxAppSupportAPI; installs reporting a lower value are rejected before any
     * request is sent.
     */
    private const val MIN_WX_SUPPORT_API = 671100211
}
