/*
 * Holds the phone-change form state and derives from it whether each code may be sent and the form
 * submitted.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

data class ChangePhoneUiState(
    val oldPhone: String = "",
    val oldCode: String = "",
    val newPhone: String = "",
    val newCode: String = "",
    val oldCountdown: Int = 0,
    val newCountdown: Int = 0,
    val isSendingOldCode: Boolean = false,
    val isSendingNewCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val tipMessage: String? = null,
    val changeSuccess: Boolean = false
) {
    /**
     * Needs an 11-character number, zero countdown and no send in progress, so a countdown of 30
     * disables it.
     */
    val canSendOldCode: Boolean get() = oldPhone.length == 11 && oldCountdown == 0 && !isSendingOldCode
    val canSendNewCode: Boolean get() = newPhone.length == 11 && newCountdown == 0 && !isSendingNewCode
    /**
     * Checks lengths only: both numbers must have 11 characters and both codes 6.
     */
    val canSubmit: Boolean get() = oldPhone.length == 11 && oldCode.length == 6 
        && newPhone.length == 11 && newCode.length == 6 && !isSubmitting
}
