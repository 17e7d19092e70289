/*
 * Describes one profile menu row, which may carry an agreement type, an action, or neither.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.R

internal data class ProfileMenuEntry(
    val label: String,
    val danger: Boolean,
    val agreementType: String? = null,
    val action: ProfileMenuAction? = null,
    val iconRes: Int = R.drawable.ic_menu_placeholder,
)
