/*
 * Enumerates ad load or playback failure causes, each carrying the hint text shown to users.
 */
package com.lanvavia.jinmangxingqiu.ad

/**
 * 广告加载/播放失败原因。
 *
 * [userHint] 为对用户展示的提示文案。
 */
enum class AdFailReason(val userHint: String) {
    COOLDOWN("广告正在准备，请稍等几秒再试"),
    NO_FILL("暂时没有可播的广告，请稍后再试"),
    INTERRUPTED("广告播放中断，请稍后再试"),

    /** Activity 不可用。 */
    NO_ACTIVITY("广告暂时不可用，请稍后再试"),
}
