/*
 * Holds one immutable snapshot of the edit-profile screen, including nickname and avatar edits,
 * save and tip status, and the phone and WeChat binding details.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.net.Uri

data class EditProfileUiState(
    val nickname: String = "",
    val currentAvatar: String = "",
    val pickedAvatarUri: Uri? = null,
    val isSaving: Boolean = false,
    val tipMessage: String? = null,
    val saveSuccess: Boolean = false,
    val maskedPhone: String? = null,
    val wechatBound: Boolean = false,
    val bindingWechat: Boolean = false,
    val accountLoaded: Boolean = false
) {
    /**
     * Saving is allowed only when the nickname has visible text and no save is running.
     */
    val canSave: Boolean get() = nickname.isNotBlank() && !isSaving
}
