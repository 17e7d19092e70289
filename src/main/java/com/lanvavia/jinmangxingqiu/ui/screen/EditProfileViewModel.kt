package com.lanvavia.jinmangxingqiu.ui.screen

private const val WECHAT_BOUND_MESSAGE = "微信绑定成功"

private const val WECHAT_UNBOUND_MESSAGE = "微信已解绑"

private const val SAVE_SUCCESS_MESSAGE = "保存成功"

private const val IMAGE_UNREADABLE_MESSAGE = "这张图片读不出来，换一张试试"

/**
 * Public, unlike the other constants here, so other files can share this limit.
 */
const val NICKNAME_MAX_LENGTH = 8

/** 保存成功后的停留时长（毫秒）。 */
private const val SAVE_SUCCESS_HOLD_MS = 700L

/** 提示显示时长（毫秒）。 */
private const val TIP_DURATION_MS = 3000L
