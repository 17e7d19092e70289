// Stand-in for the app's backend (not the real server): in-memory records and the fixed rules they follow.
package com.lanvavia.jinmangxingqiu.stub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime

/** Start-time setting: the version `api/app/version` announces, and the bytes its download serves. */
class LatestVersion @JvmOverloads constructor(
    val versionCode: Int,
    val minVersionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val updateLog: String = "修复已知问题，提升稳定性",
    val apkBytes: ByteArray = ByteArray(2048) { (it % 251).toByte() },
)

/** One `api/device/report_risk` call, as recorded. */
data class RiskReport(val deviceId: String, val tags: List<String>, val userId: Long?)

/** One `api/device/request_review` call, as recorded. */
data class ReviewRequest(val deviceId: String, val userId: Long?)

internal class User(val id: Long, var phone: String?, val inviteCode: String, val createdAt: LocalDateTime) {
    var nickname: String = "用户" + (phone?.takeLast(4) ?: id.toString())
    var avatar: String = ""
    var token: String? = null
    var wechatId: String? = null
    /** WeChat receiving: 0 未开通, 2 已开通. */
    var authState: Int = 0
    var gold: Long = 0
    var cashCents: Long = 0
    var parentId: Long? = null
    var boundAt: LocalDateTime? = null
    /** Tribute this user's earned gold has paid its inviter, in gold. */
    var tributeGold: Long = 0
    /** The part of [tributeGold] whose cash is still locked for the inviter, in gold. */
    var lockedTributeGold: Long = 0
    val claimedTiers = mutableSetOf<Int>()
    val records = mutableListOf<AssetRecord>()
    val orders = mutableListOf<WithdrawOrder>()
    val notices = mutableListOf<Notice>()
    val adStates = mutableMapOf<Long, AdState>()
    var packGold: Long = 0
    val packShowIds = mutableSetOf<String>()
    val packClaims = mutableMapOf<String, Map<String, Any?>>()
    val exchanges = mutableMapOf<String, Map<String, Any?>>()
    /** Quiz cards used today, per topic. */
    val cardsUsed = mutableMapOf<String, Pair<LocalDate, Int>>()
    var adRewardsTotal: Int = 0
    var quizzesTotal: Int = 0
}

internal class AssetRecord(
    val id: Long,
    val flowType: Int,
    val changeNum: Long,
    val changeCents: Long,
    val at: LocalDateTime,
)

internal class WithdrawOrder(
    val orderNo: String,
    val amountCents: Long,
    val status: Int,
    val statusText: String,
    val at: LocalDateTime,
)

internal class Notice(
    val id: Long,
    val type: String,
    val title: String,
    val content: String,
    val bizNo: String,
    val at: LocalDateTime,
    var read: Boolean = false,
)

internal class AdState {
    var day: LocalDate? = null
    var count: Int = 0
    var lastAt: Instant? = null
    /** Set by prepare; for the interstitial task also needs `reward` before arrival credits. */
    var ticket: Boolean = false
    var ticketRewarded: Boolean = false
}

internal class SmsCode(val code: String, val at: Instant, var used: Boolean = false)

internal class QuizSession(
    val id: String,
    val userId: Long,
    val topic: String,
    val questions: List<Question>,
) {
    var hearts: Int = MAX_HEARTS
    val answers = mutableMapOf<Long, Boolean>()
    var score: Int = 0
    var recovered: Boolean = false
    var result: Map<String, Any?>? = null
}

internal class ScoreEntry(val userId: Long, val topic: String, val score: Int, val correctCount: Int, val at: LocalDateTime)

internal class Question(val id: Long, val text: String, val options: List<String>, val answer: String)

internal class AdTask(
    val id: Long,
    val name: String,
    val subtitle: String,
    val rewardGold: Long,
    val dailyLimit: Int,
    val cooldownSeconds: Long,
    val interstitial: Boolean,
)

internal class Topic(val key: String, val themeId: Long, val topTitle: String, val bottomTitle: String)

internal class Tier(val people: Int, val amountCents: Long)

internal const val MAX_HEARTS = 3
internal const val DAILY_CARDS = 3
internal const val POINTS_PER_CORRECT = 10
internal const val POINTS_PER_HEART_LEFT = 5
internal const val SMS_CODE_TTL_SECONDS = 300L
internal const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
internal const val INVITE_CODE_LENGTH = 8
internal const val FIRST_USER_ID = 100001L

internal const val EXCHANGE_RATE = 0.0001
internal const val EXCHANGE_FEE_RATE = 0.1
internal const val EXCHANGE_MIN_GOLD = 1000L
internal val WITHDRAW_AMOUNTS = listOf(0.3, 1.0, 5.0, 10.0, 20.0)
internal const val AUTO_PASS_AMOUNT = 5.0
internal val WITHDRAW_RULES = listOf(
    "提现需绑定手机号和微信，并开通微信收款",
    "5元及以下立即到账，其余金额人工审核",
    "每笔提现从现金余额中扣除",
)

internal const val PACK_GOLD_PER_IMPRESSION = 10L
internal const val PACK_CLAIM_THRESHOLD = 100L
internal const val PACK_IDLE_PAUSE_SECONDS = 60L

internal const val TRIBUTE_RATIO = 0.1
internal val INVITE_TIERS = listOf(Tier(1, 100), Tier(3, 300), Tier(5, 800))

/** flowType values the asset record screen names. */
internal const val FLOW_AD_REWARD = 2
internal const val FLOW_WITHDRAW = 6
internal const val FLOW_TEAM_REWARD = 11
internal const val FLOW_TRIBUTE_UNLOCK = 12
internal const val FLOW_EXCHANGE_GOLD = 14
internal const val FLOW_EXCHANGE_CASH = 15

/** Ids 2 and 3 are reward-video tasks; the app tells the interstitial task by id 8. */
internal val AD_TASKS = listOf(
    AdTask(2, "看视频领金币", "完整观看视频即可领取", 100, 5, 30, interstitial = false),
    AdTask(3, "每日红包视频", "每天可领3次", 200, 3, 60, interstitial = false),
    AdTask(8, "插屏红包", "看完插屏广告领金币", 50, 5, 30, interstitial = true),
)

internal val TOPICS = listOf(
    Topic("MATH", 1, "数学万花筒", "谁最强"),
    Topic("POETRY", 2, "唐诗三百首", "你会背几首"),
    Topic("IDIOM", 3, "成语大闯关", "你能对几个"),
)

internal val BANK: Map<String, List<Question>> = mapOf(
    "MATH" to listOf(
        Question(101, "7 × 8 = ?", listOf("54", "56", "58", "64"), "B"),
        Question(102, "125 + 375 = ?", listOf("400", "450", "500", "550"), "C"),
        Question(103, "81 ÷ 9 = ?", listOf("9", "8", "7", "6"), "A"),
        Question(104, "2 的 5 次方是多少？", listOf("10", "16", "25", "32"), "D"),
        Question(105, "1000 − 1 = ?", listOf("909", "990", "999", "899"), "C"),
    ),
    "POETRY" to listOf(
        Question(201, "床前明月光，疑是____。", listOf("地上霜", "天上光", "水中月", "窗前雪"), "A"),
        Question(202, "“春眠不觉晓”的作者是？", listOf("李白", "孟浩然", "杜甫", "王维"), "B"),
        Question(203, "白日依山尽，____。", listOf("黄河入海流", "长江天际流", "孤帆远影碧", "千里莺啼绿"), "A"),
        Question(204, "“锄禾日当午”下一句是？", listOf("粒粒皆辛苦", "谁知盘中餐", "汗滴禾下土", "处处闻啼鸟"), "C"),
        Question(205, "“独在异乡为异客”出自哪位诗人？", listOf("白居易", "王维", "王之涣", "李商隐"), "B"),
    ),
    "IDIOM" to listOf(
        Question(301, "画蛇____", listOf("添足", "点睛", "添翼", "成龙"), "A"),
        Question(302, "守株____", listOf("待鸟", "待兔", "等马", "望羊"), "B"),
        Question(303, "____补牢", listOf("亡羊", "失马", "走牛", "丢猪"), "A"),
        Question(304, "比喻白费力气的成语是？", listOf("一举两得", "事半功倍", "竹篮打水", "水到渠成"), "C"),
        Question(305, "对牛____", listOf("唱歌", "说话", "吹笛", "弹琴"), "D"),
    ),
)
