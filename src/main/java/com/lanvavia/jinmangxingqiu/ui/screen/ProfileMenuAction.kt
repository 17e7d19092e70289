package com.lanvavia.jinmangxingqiu.ui.screen

/** 个人中心菜单项的动作。 */
internal enum class ProfileMenuAction { LOGOUT, DELETE_ACCOUNT }
