/*
 * Holds invite-binding form state; submitting needs a CODE_LENGTH-long code and no request in
 * flight.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

data class BindInviteUiState(
    val inviteCode: String = "",
    val isSubmitting: Boolean = false,
    val tipMessage: String? = null,
    val bindSuccess: Boolean = false,
) {
    val canSubmit: Boolean
        get() = inviteCode.length == CODE_LENGTH && !isSubmitting
}
