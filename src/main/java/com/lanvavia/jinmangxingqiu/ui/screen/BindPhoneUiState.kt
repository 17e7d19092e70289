/*
 * Holds phone-binding form state, with send and submit rules derived from field lengths and flags.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

data class BindPhoneUiState(
    val phone: String = "",
    val code: String = "",
    val countdown: Int = 0,
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val tipMessage: String? = null,
    val tipIsError: Boolean = false,
    val bindSuccess: Boolean = false,
) {
    /**
     * An 11-character phone is required, and sending waits until countdown reaches 0.
     */
    val canSendCode: Boolean
        get() = phone.length == 11 && countdown == 0 && !isSendingCode

    /**
     * Submitting also needs a 6-character code.
     */
    val canSubmit: Boolean
        get() = phone.length == 11 && code.length == 6 && !isSubmitting
}
