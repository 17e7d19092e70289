package com.lanvavia.jinmangxingqiu.ui.screen

/** 协议弹窗确认后需要继续的行为。 */
enum class AgreementAction { WECHAT_AUTH, ONE_CLICK, CODE_LOGIN }
