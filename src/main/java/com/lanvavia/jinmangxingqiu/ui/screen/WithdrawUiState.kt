package com.lanvavia.jinmangxingqiu.ui.screen

/** 提现页面展示状态。 */
data class WithdrawUiState(
    /** 是否开放提现；开放时才校验手机号、微信绑定与收款开通 */
    val enabled: Boolean = false,
    val amounts: List<Double> = emptyList(),
    /** 不超过此金额的档位标为「立即到账」 */
    val autoPassAmount: Double = 0.0,
    val rules: List<String> = emptyList(),
    val phoneBound: Boolean = false,
    val wechatBound: Boolean = false,
    /** 微信收款授权状态，2 表示已开通 */
    val authState: Int = 0,
    val submitting: Boolean = false,
    /** 微信绑定或收款开通进行中 */
    val opening: Boolean = false,
    val dialog: WithdrawDialog? = null,
    /** 最近一次提现成功的订单号 */
    val appliedOrderNo: String? = null,
    val showRules: Boolean = false,
)
