/*
 * Carries a token and profile strings, each defaulting to empty.
 */
package com.lanvavia.jinmangxingqiu.data.local

data class UserSession(
    val token: String = "",
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
) {
    /**
     * A blank or whitespace-only token counts as logged out.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()
}
