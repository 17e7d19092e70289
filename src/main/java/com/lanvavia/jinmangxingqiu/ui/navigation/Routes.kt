/*
 * Route strings for navigation. A pattern with a braced placeholder pairs with a builder that
 * fills it in, so quiz("math") gives quiz/math.
 */
package com.lanvavia.jinmangxingqiu.ui.navigation

object Routes {
    const val AGREEMENT = "agreement/{type}"
    const val ASSET_RECORD = "asset_record/{scope}"
    const val BIND_INVITE = "bind_invite"
    const val BIND_PHONE = "bind_phone"
    const val CHANGE_PHONE = "change_phone"
    const val EDIT_PROFILE = "edit_profile"
    const val LOGIN = "login"
    const val MAIN = "main"
    const val NEWBIE_TASK = "newbie_task"
    const val PACK_TASK = "pack_task"
    const val QUIZ = "quiz/{topic}"
    const val RANKING = "ranking/{topic}"
    const val TRIBUTE_LOCK = "tribute_lock"
    const val WITHDRAW = "withdraw"
    const val WITHDRAW_RECORD = "withdraw_record"

    /**
     * Each builder repeats its pattern's prefix, so renaming a route means changing both the
     * constant and its builder.
     */
    fun ranking(topic: String): String = "ranking/$topic"

    fun quiz(topic: String): String = "quiz/$topic"

    fun agreement(type: String): String = "agreement/$type"

    fun assetRecord(scope: String): String = "asset_record/$scope"
}
