/*
 * Immutable snapshot of the login page, covering one-click login, two-step code login, the
 * agreement prompt and the phone rebind dialog; the three computed flags at the bottom derive
 * button enablement from the stored fields, so nothing has to keep them in sync by hand.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

/** 登录页状态：一键登录、验证码两步登录、协议确认与微信换绑手机号弹窗。 */
data class LoginUiState(
    val phone: String = "",
    val code: String = "",
    val codeLogin: Boolean = false,
    val codeStep: Int = 1,
    val countdown: Int = 0,
    val isSendingCode: Boolean = false,
    /**
     * Stored, not computed: it turns false when a code is sent on the way to step 2 and true again
     * when that countdown ends.
     */
    val canSendCode: Boolean = true,
    val agreed: Boolean = false,
    val agreementDialogVisible: Boolean = false,
    val agreementPending: AgreementAction? = null,
    val loggingIn: Boolean = false,
    val loggedIn: Boolean = false,
    val isOneClickLoggingIn: Boolean = false,
    val oneClickAvailable: Boolean = false,
    val oneClickChecked: Boolean = false,
    val otherLoginPanelVisible: Boolean = false,
    val tipMessage: String? = null,
    val tipIsError: Boolean = false,
    val phoneBindRequired: Boolean = false,
    val unbanPhone: String = "",
    val unbanCode: String = "",
    val unbanCountdown: Int = 0,
    val sendingUnbanCode: Boolean = false,
    val unbanPrepared: Boolean = false,
) {
    /**
     * True only for an 11-character phone and a 6-character code while no login runs; only lengths
     * are compared, e.g. phone of 11 chars, code "123456" and loggingIn false gives true.
     */
    val canLogin: Boolean
        get() = phone.length == 11 && code.length == 6 && !loggingIn

    /**
     * Needs an 11-character unban phone, no running countdown and no send in flight; an
     * unbanCountdown of 3 blocks sending until it reaches 0.
     */
    val canSendUnbanCode: Boolean
        get() = unbanPhone.length == 11 && unbanCountdown == 0 && !sendingUnbanCode

    /**
     * Built like canLogin but for the unban dialog, and it shares the same loggingIn flag.
     */
    val canUnban: Boolean
        get() = unbanPhone.length == 11 && unbanCode.length == 6 && !loggingIn
}
