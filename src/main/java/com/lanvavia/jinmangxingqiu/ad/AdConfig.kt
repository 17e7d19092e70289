package com.lanvavia.jinmangxingqiu.ad

/**
 * 广告统一配置。
 *
 * - App ID / App Key 便于多环境或后续切换。
 * - 各 Placement ID 已统一集中至此，使用时按业务场景取用 **公开常量**。
 */
object AdConfig {

    const val TAKU_APP_ID = "YOUR_TAKU_APP_ID"
    const val TAKU_APP_KEY = "YOUR_TAKU_APP_KEY"

    /**
     * Splash placement ID. Every ID here is a compile-time constant, so changing one requires a
     * rebuild.
     */
    const val AD_PLACEMENT_ID_SPLASH = "b6a9a6d17918e7"

    /** 激励视频 Placement ID。 */
    const val AD_PLACEMENT_ID_REWARD = "b6a9a6e056b238"

    /**
     * Extra reward placements are numbered, but the number carries no meaning in this file, so
     * callers choose by constant name.
     */
    const val AD_PLACEMENT_ID_REWARD_2 = "b6a9a94a2c0fe2"

    const val AD_PLACEMENT_ID_REWARD_3 = "b6a9f86b0b8647"

    const val AD_PLACEMENT_ID_REWARD_4 = "b6a9f876974abe"

    const val AD_PLACEMENT_ID_REWARD_5 = "b6a9f924b014b4"

    /** 预留激励位，当前为空。 */
    const val AD_PLACEMENT_ID_REWARD_6 = ""

    /**
     * Reward placements are kept separate per scene so one scene's placement can be changed
     * without touching the others.
     */
    const val AD_PLACEMENT_ID_REWARD_7 = "b6ab2243e68ecc"

    /**
     * 礼包「广告领取」入口激励（TakuSDK Placement ID）。
     */
    const val AD_PLACEMENT_ID_REWARD_PACK_ADD = "b6a9fd65f55cbc"

    /**
     * 礼包「广告领取」预留 Placement ID，当前为空。
     */
    const val AD_PLACEMENT_ID_REWARD_PACK_CLAIM = ""

    /** 游戏复活专用激励 Placement ID。 */
    const val AD_PLACEMENT_ID_REWARD_REVIVE = "b6aa22ab78bc44"

    /** 插屏广告预留 Placement，当前为空。 */
    const val AD_PLACEMENT_ID_INTERSTITIAL = ""

    /**
     * 任务场景插屏 Placement ID。
     */
    const val AD_PLACEMENT_ID_INTERSTITIAL_TASK8 = "b6ab22fb416b9a"

    /** 信息流广告 Placement */
    const val AD_PLACEMENT_ID_NATIVE = "b6ab24038cda26"

    /** Banner 广告 Placement */
    const val AD_PLACEMENT_ID_BANNER = "b6abcabce12b82"

    /**
     * 激励视频默认场景 ID：`reward_video`。
     */
    const val SCENARIO_ID_REWARD_VIDEO = "reward_video"

    /**
     * 插屏广告场景 ID：`interstitial_ad_show_1`。
     */
    const val SCENARIO_ID_INTERSTITIAL = "interstitial_ad_show_1"

    /**
     * 信息流轮播两次广告请求之间的间隔（30 秒）。
     */
    const val NATIVE_CAROUSEL_INTERVAL_MS = 30_000L

    /**
     * 信息流轮播单次广告请求的超时（10 秒）。
     */
    const val NATIVE_CAROUSEL_REQUEST_TIMEOUT_MS = 10_000L

    /**
     * 调用方因等待广告加载而阻塞当前业务动作的最长时长。
     */
    const val AD_LOAD_WAIT_TIMEOUT_MS = 10_000L

    /**
     * 广告 fail 之后的全局冷却时长（10 秒，防连点）。
     */
    const val AD_FAIL_COOLDOWN_MS = 10_000L
}
