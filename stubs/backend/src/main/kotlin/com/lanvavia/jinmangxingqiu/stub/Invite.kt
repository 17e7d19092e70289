// Stand-in for the app's backend (not the real server): invite links, team, tribute and reward tiers.
package com.lanvavia.jinmangxingqiu.stub

import java.math.BigDecimal
import java.math.RoundingMode

internal fun BackendStub.inviteRoutes() {
    route("POST", "api/prom/bind") { r ->
        val me = r.me
        val code = r.str("inviteCode")?.trim()?.uppercase().orEmpty()
        if (code.isEmpty()) fail("请输入邀请码")
        val owner = byInviteCode[code]?.let { users[it] } ?: fail("邀请码不存在")
        if (owner.id == me.id) fail("不能绑定自己的邀请码")
        if (me.parentId != null) fail("已绑定过邀请人，不能重复绑定")
        var ancestor: User? = owner
        while (ancestor != null) {
            if (ancestor.parentId == me.id) fail("不能绑定自己邀请的成员")
            ancestor = ancestor.parentId?.let { users[it] }
        }
        me.parentId = owner.id
        me.boundAt = now()
        "绑定成功"
    }

    route("GET", "api/prom/invite_info") { r ->
        val me = r.me
        val direct = directs(me)
        val today = today()
        val monthAgo = today.minusDays(30)
        val parent = me.parentId?.let { users[it] }
        val valid = direct.size
        mapOf(
            "inviteCode" to me.inviteCode,
            "todayNew" to direct.count { it.boundAt?.toLocalDate() == today }.toLong(),
            "yesterdayNew" to direct.count { it.boundAt?.toLocalDate() == today.minusDays(1) }.toLong(),
            "teamSize" to direct.size.toLong(),
            "isPartner" to 0,
            "parentUserId" to parent?.id,
            "parentNickname" to parent?.nickname,
            "parentAvatar" to parent?.avatar,
            "parentPhone" to mask(parent?.phone),
            "validDirectCount" to valid.toLong(),
            "validDirect30dCount" to direct.count { it.boundAt?.toLocalDate()?.isAfter(monthAgo) == true }.toLong(),
            "direct30dCount" to direct.count { it.boundAt?.toLocalDate()?.isAfter(monthAgo) == true }.toLong(),
            "rewardEnabled" to 1,
            "rewardTotal" to yuan(me.claimedTiers.sumOf { INVITE_TIERS[it].amountCents }),
            "rewardTiers" to INVITE_TIERS.mapIndexed { i, t ->
                mapOf(
                    "index" to i,
                    "people" to t.people,
                    "amount" to yuan(t.amountCents),
                    "achieved" to (valid >= t.people),
                    "claimed" to (i in me.claimedTiers),
                )
            },
            "tributeRatio" to TRIBUTE_RATIO,
            "tributeLevel" to 1,
        )
    }

    route("POST", "api/prom/invite_reward/claim") { r ->
        val me = r.me
        val index = r.num("tierIndex")?.toInt() ?: fail("缺少参数 tierIndex")
        val tier = INVITE_TIERS.getOrNull(index) ?: fail("奖励档位不存在")
        if (index in me.claimedTiers) fail("该档奖励已领取")
        if (directs(me).size < tier.people) fail("邀请人数未达标，暂不可领取")
        me.claimedTiers += index
        credit(me, FLOW_TEAM_REWARD, cashCents = tier.amountCents)
        mapOf("tierIndex" to index, "amount" to yuan(tier.amountCents))
    }

    route("GET", "api/prom/team/members") { r ->
        val me = r.me
        val keyword = r.query("keyword")?.trim().orEmpty()
        val from = parseDate(r.query("from"))
        val to = parseDate(r.query("to"))
        val matched = directs(me).filter { u ->
            val d = u.boundAt?.toLocalDate()
            (keyword.isEmpty() || u.nickname.contains(keyword, ignoreCase = true) || u.id.toString().contains(keyword)) &&
                (from == null || (d != null && !d.isBefore(from))) &&
                (to == null || (d != null && !d.isAfter(to)))
        }
        val members = matched.page(r.queryInt("page", 1), r.queryInt("size", 20)).map { u ->
            mapOf(
                "userId" to u.id,
                "nickname" to u.nickname,
                "avatar" to u.avatar,
                "registerTime" to u.createdAt.text(),
                "validDirectCount" to directs(u).size.toLong(),
                "tributeGold" to u.tributeGold,
            )
        }
        mapOf(
            "members" to members,
            "total" to matched.size.toLong(),
            "totalValidDirect" to matched.size.toLong(),
            "totalTributeGold" to matched.sumOf { it.tributeGold },
        )
    }

    route("GET", "api/prom/tribute_detail") { r ->
        val direct = directs(r.me)
        val apprentices = direct.map { u ->
            mapOf(
                "apprenticeUserId" to u.id,
                "nickname" to u.nickname,
                "tributeGold" to u.tributeGold,
                "lockedCash" to tributeCash(u.lockedTributeGold).toDouble(),
                "withdrawCount" to u.orders.size.toLong(),
                "withdrawAmount" to yuan(u.orders.sumOf { it.amountCents }),
            )
        }
        mapOf("lockedTotal" to lockedTributeCash(direct), "apprentices" to apprentices)
    }
}

/** [apprentice]'s inviter takes [TRIBUTE_RATIO] of the gold it earned (whole gold), its cash locked. */
internal fun payTribute(apprentice: User, gold: Long) {
    val tribute = BigDecimal.valueOf(gold).multiply(BigDecimal.valueOf(TRIBUTE_RATIO)).setScale(0, RoundingMode.DOWN).toLong()
    apprentice.tributeGold += tribute
    apprentice.lockedTributeGold += tribute
}

/**
 * On [apprentice]'s paid withdrawal its locked tribute moves into the inviter's balance, in whole
 * cents at the exchange rate; a remainder under a cent stays locked.
 */
internal fun BackendStub.unlockTribute(apprentice: User) {
    val inviter = apprentice.parentId?.let { users[it] } ?: return
    val rate = BigDecimal.valueOf(EXCHANGE_RATE)
    val cash = tributeCash(apprentice.lockedTributeGold).setScale(2, RoundingMode.DOWN)
    if (cash.signum() <= 0) return
    apprentice.lockedTributeGold -= cash.divide(rate).toLong()
    credit(inviter, FLOW_TRIBUTE_UNLOCK, cashCents = cash.movePointRight(2).toLong())
}

/** The cash, in yuan, that [gold] of tribute is worth at the exchange rate. */
internal fun tributeCash(gold: Long): BigDecimal = BigDecimal.valueOf(gold).multiply(BigDecimal.valueOf(EXCHANGE_RATE))

/** The tribute cash still locked over [apprentices]. */
internal fun lockedTributeCash(apprentices: List<User>): Double = tributeCash(apprentices.sumOf { it.lockedTributeGold }).toDouble()

/** Users bound to [user]'s invite code, newest bind first. Every bound user counts as valid. */
internal fun BackendStub.directs(user: User): List<User> =
    users.values.filter { it.parentId == user.id }
        .sortedWith(compareByDescending<User> { it.boundAt }.thenByDescending { it.id })
