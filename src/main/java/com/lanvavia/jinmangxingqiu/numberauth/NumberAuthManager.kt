package com.lanvavia.jinmangxingqiu.numberauth

/**
 * Failure text that sends the user to verification-code login instead.
 */
private const val FALLBACK_MESSAGE = "本机号码获取失败，请使用验证码登录"
private const val LOGIN_BTN_RIPPLE_COLOR = 872415231
private const val LOGIN_GREEN = -11026351
private const val NUMBER_COLOR = -16777216
private const val PRIVACY_AGREE_BTN_LIFT_DP = 30
private const val PRIVACY_AGREE_BTN_OFFSET_Y_DP = -46
private const val PRIVACY_AGREE_BTN_TEXT = "同意"
private const val PRIVACY_ALERT_BEFORE_TEXT = "已阅读并同意"
private const val PRIVACY_BODY_OFFSET_DP = -10
private const val PRIVACY_BTN_COLOR = -13750738
private const val PRIVACY_CONTENT_WIDTH_DP = 240
/**
 * Both 100 ms delays are separate constants so each can be tuned alone.
 */
private const val PRIVACY_DETACH_CLEAN_DELAY_MS = 100L
private const val PRIVACY_DIALOG_HEIGHT_DP = 236
private const val PRIVACY_DISAGREE_CLICK_DELAY_MS = 100L
private const val PRIVACY_DISAGREE_CORNER_DP = 24.0f
private const val PRIVACY_DISAGREE_GAP_DP = 8
private const val PRIVACY_DISAGREE_HEIGHT_DP = 40
/**
 * Same 30 dp as PRIVACY_AGREE_BTN_LIFT_DP.
 */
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
