/*
 * Drives one-click carrier login through a single shared NumberAuthHelper, created on first use
 * with the SDK key and one token listener. checkAvailable and openAuthPage both go through that
 * helper; openAuthPage builds a fresh themed UI config first. The listener turns every SDK result
 * into a NumberAuthEvent held in one StateFlow, which the login screen reads and clears with
 * consumeEvent. The privacy dialog gets a custom disagree button that closes only that dialog and
 * detaches itself afterwards.
 */
package com.lanvavia.jinmangxingqiu.numberauth

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanvavia.jinmangxingqiu.ui.screen.AGREEMENT_TYPE_PRIVACY
import com.lanvavia.jinmangxingqiu.ui.screen.AGREEMENT_TYPE_USER
import com.lanvavia.jinmangxingqiu.ui.screen.URL_PRIVACY_POLICY
import com.lanvavia.jinmangxingqiu.ui.screen.URL_USER_AGREEMENT
import com.lanvavia.jinmangxingqiu.ui.screen.agreementTitle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import standin.numberauth.AuthUIConfig
import standin.numberauth.NumberAuthHelper
import standin.numberauth.ResultCode
import standin.numberauth.TokenResultListener
import standin.numberauth.TokenRet

/**
 * Every failure code that is not SWITCH or CANCEL shows this text; the SDK's own message is not
 * passed on.
 */
private const val FALLBACK_MESSAGE = "本机号码获取失败，请使用验证码登录"
/**
 * Colour values below are packed ARGB ints handed straight to colour setters.
 */
private const val LOGIN_BTN_RIPPLE_COLOR = 872415231
private const val LOGIN_GREEN = -11026351
private const val NUMBER_COLOR = -16777216
private const val PRIVACY_AGREE_BTN_LIFT_DP = 30
/**
 * Combined with the lift, the SDK gets -46 - 30 = -76 as the agree button's Y offset.
 */
private const val PRIVACY_AGREE_BTN_OFFSET_Y_DP = -46
private const val PRIVACY_AGREE_BTN_TEXT = "同意"
private const val PRIVACY_ALERT_BEFORE_TEXT = "已阅读并同意"
private const val PRIVACY_BODY_OFFSET_DP = -10
private const val PRIVACY_BTN_COLOR = -13750738
private const val PRIVACY_CONTENT_WIDTH_DP = 240
private const val PRIVACY_DETACH_CLEAN_DELAY_MS = 100L
private const val PRIVACY_DIALOG_HEIGHT_DP = 236
private const val PRIVACY_DISAGREE_CLICK_DELAY_MS = 100L
private const val PRIVACY_DISAGREE_CORNER_DP = 24.0f
private const val PRIVACY_DISAGREE_GAP_DP = 8
private const val PRIVACY_DISAGREE_HEIGHT_DP = 40
private const val PRIVACY_DISAGREE_LIFT_DP = 30
private const val PRIVACY_DISAGREE_RIPPLE_COLOR = 520093696
private const val PRIVACY_DISAGREE_STROKE_DP = 1.0f
private const val PRIVACY_DISAGREE_TEXT = "不同意"
private const val PRIVACY_DISAGREE_VIEW_ID = "jinmang_privacy_disagree"
private const val PRIVACY_TEXT_COLOR = -13421773
private const val PRIVACY_TITLE_OFFSET_DP = 5
private const val PRIVACY_TITLE_TEXT = "用户协议及隐私保护"
private const val PROTOCOL_LINK_COLOR = -15311361
private const val SLOGAN_COLOR = -6908007
private const val SWITCH_ACC_PRESSED_COLOR = -12480451

/**
 * 一键登录：检测本机号码环境、拉起运营商授权页，并把授权页的结果变成 [NumberAuthEvent] 交给登录页。
 * An event stays in [event] until [consumeEvent]; null means nothing is pending.
 */
object NumberAuthManager {
    /**
     * Holds one value, so a new event replaces an unconsumed one, and setting an equal event again
     * does not re-emit; for example, a second Cancelled gives no new value until consumeEvent
     * resets it to null.
     */
    private val _event = MutableStateFlow<NumberAuthEvent?>(null)
    val event: StateFlow<NumberAuthEvent?> = _event.asStateFlow()

    /**
     * Created lazily by helper(context) and kept for the whole process.
     */
    private var helper: NumberAuthHelper? = null

    private val tokenListener = object : TokenResultListener {
        override fun onTokenSuccess(ret: TokenRet) {
            // A success callback carrying any other code leaves the current event untouched.
            if (ret.code == ResultCode.SUCCESS) _event.value = NumberAuthEvent.TokenReady(ret.token)
        }

        override fun onTokenFailed(ret: TokenRet) {
            // SWITCH maps to Switched, CANCEL to Cancelled, and any other code to Failure.
            _event.value = when (ret.code) {
                ResultCode.SWITCH -> NumberAuthEvent.Switched
                ResultCode.CANCEL -> NumberAuthEvent.Cancelled
                else -> NumberAuthEvent.Failure(FALLBACK_MESSAGE)
            }
        }
    }

    /** Reports whether this device can take the one-click login (a carrier number is there). */
    fun checkAvailable(context: Context, onResult: (Boolean) -> Unit) {
        // The first call here also creates the helper.
        helper(context).checkEnvAvailable { available -> onResult(available) }
    }

    /** Opens the carrier auth page; its answer arrives in [event]. */
    fun openAuthPage(context: Context) {
        val authHelper = helper(context)
        // The UI config is rebuilt on every open, using the density of the context given this
        // time.
        authHelper.setAuthUIConfig(authUiConfig(context))
        // Waits up to AUTH_PAGE_TIMEOUT_MS, 8000 ms.
        authHelper.getLoginToken(context, NumberAuthConfig.AUTH_PAGE_TIMEOUT_MS)
    }

    fun consumeEvent() {
        // Clearing also lets an event equal to the last one reach collectors again.
        _event.value = null
    }

    fun quitAuthPage() {
        // Does nothing if the helper was never created.
        helper?.quitLoginPage()
    }

    private fun helper(context: Context): NumberAuthHelper =
        helper ?: NumberAuthHelper.getInstance(context.applicationContext, tokenListener).also {
            it.setAuthSDKInfo(NumberAuthConfig.SECRET_INFO)
            helper = it
        }

    private fun authUiConfig(context: Context): AuthUIConfig {
        // Only the values turned into pixels below use density; the other DP constants go to the
        // SDK as raw numbers.
        val density = context.resources.displayMetrics.density
        return AuthUIConfig.Builder()
            .setNumberColor(NUMBER_COLOR)
            .setSloganTextColor(SLOGAN_COLOR)
            .setLogBtnBackground(rippleBackground(LOGIN_GREEN, LOGIN_BTN_RIPPLE_COLOR))
            .setSwitchAccTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                    intArrayOf(SWITCH_ACC_PRESSED_COLOR, LOGIN_GREEN)
                )
            )
            .setPrivacyColors(PRIVACY_TEXT_COLOR, PROTOCOL_LINK_COLOR)
            .addAppPrivacy("《${agreementTitle(AGREEMENT_TYPE_USER)}》", URL_USER_AGREEMENT)
            .addAppPrivacy("《${agreementTitle(AGREEMENT_TYPE_PRIVACY)}》", URL_PRIVACY_POLICY)
            .setPrivacyAlert(PRIVACY_TITLE_TEXT, PRIVACY_ALERT_BEFORE_TEXT, PRIVACY_CONTENT_WIDTH_DP, PRIVACY_DIALOG_HEIGHT_DP)
            .setPrivacyAlertOffsetY(PRIVACY_TITLE_OFFSET_DP, PRIVACY_BODY_OFFSET_DP)
            // The agree button sits above the disagree button, both lifted off the dialog's bottom
            // and rounded alike.
            .setPrivacyAlertBtn(
                PRIVACY_AGREE_BTN_TEXT,
                rippleBackground(PRIVACY_BTN_COLOR, LOGIN_BTN_RIPPLE_COLOR, PRIVACY_DISAGREE_CORNER_DP * density),
                PRIVACY_AGREE_BTN_OFFSET_Y_DP - PRIVACY_AGREE_BTN_LIFT_DP
            )
            .addPrivacyAlertView(disagreeButton(context, density))
            .create()
    }

    /** 隐私弹窗里的"不同意"：描边按钮，点击后关闭弹窗，留在授权页。 */
    private fun disagreeButton(context: Context, density: Float): View {
        // Uses a new view on every openAuthPage, since authUiConfig calls this each time.
        val outline = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = PRIVACY_DISAGREE_CORNER_DP * density
            // The stroke is at least 1 px: at density 0.75, 1 × 0.75 truncates to 0 and becomes 1.
            setStroke((PRIVACY_DISAGREE_STROKE_DP * density).toInt().coerceAtLeast(1), PRIVACY_BTN_COLOR)
        }
        return TextView(context).apply {
            // Marks the view with a string tag; the view has no numeric id.
            tag = PRIVACY_DISAGREE_VIEW_ID
            text = PRIVACY_DISAGREE_TEXT
            setTextColor(PRIVACY_BTN_COLOR)
            gravity = Gravity.CENTER
            background = RippleDrawable(ColorStateList.valueOf(PRIVACY_DISAGREE_RIPPLE_COLOR), outline, null)
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (PRIVACY_DISAGREE_HEIGHT_DP * density).toInt()
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                // Below the agree button by the gap, lifted off the bottom like it.
                topMargin = (PRIVACY_DISAGREE_GAP_DP * density).toInt()
                bottomMargin = (PRIVACY_DISAGREE_LIFT_DP * density).toInt()
            }
            // The short delay lets the press ripple show before the dialog goes.
            setOnClickListener {
                // Posted to the main looper, so it runs on the UI thread 100 ms after the click.
                Handler(Looper.getMainLooper()).postDelayed({ helper?.quitPrivacyPage() }, PRIVACY_DISAGREE_CLICK_DELAY_MS)
            }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit

                // Once the dialog is gone, the view leaves its old parent so the next dialog can
                // take it again.
                override fun onViewDetachedFromWindow(v: View) {
                    // Removal waits 100 ms; if the parent is null by then or not a ViewGroup,
                    // nothing is removed.
                    Handler(Looper.getMainLooper()).postDelayed(
                        { (v.parent as? ViewGroup)?.removeView(v) },
                        PRIVACY_DETACH_CLEAN_DELAY_MS
                    )
                }
            })
        }
    }

    /**
     * Builds a filled shape with an optional corner radius under a ripple of the given colour.
     * With a null mask, RippleDrawable clips the ripple to the shape, so the ripple keeps the
     * rounded corners.
     */
    private fun rippleBackground(color: Int, rippleColor: Int, cornerPx: Float = 0f): Drawable {
        val shape = GradientDrawable().apply {
            setColor(color)
            cornerRadius = cornerPx
        }
        return RippleDrawable(ColorStateList.valueOf(rippleColor), shape, null)
    }
}
