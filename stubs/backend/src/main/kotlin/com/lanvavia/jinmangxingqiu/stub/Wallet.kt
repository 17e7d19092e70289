// Stand-in for the app's backend (not the real server): wallet, asset records, exchange and withdrawal.
package com.lanvavia.jinmangxingqiu.stub

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.format.DateTimeFormatter

internal const val WITHDRAW_PENDING = 0
internal const val WITHDRAW_PAID = 2
private val ORDER_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

internal fun BackendStub.walletRoutes() {
    route("GET", "api/user/wallet") { r ->
        val me = r.me
        mapOf(
            "goldNum" to me.gold,
            "balance" to yuan(me.cashCents),
            "lockedBalance" to lockedTributeCash(directs(me)),
            "totalWithdraw" to yuan(me.orders.sumOf { it.amountCents }),
            "totalGoldIncome" to me.records.filter { it.changeNum > 0 }.sumOf { it.changeNum },
        )
    }

    route("GET", "api/user/newbie_task") { r ->
        val me = r.me
        val tasks = listOf(
            Triple("bind_phone", "绑定手机号", (if (me.phone != null) 1 else 0) to 1),
            Triple("watch_ad", "观看3次激励视频", me.adRewardsTotal to 3),
            Triple("quiz", "完成1次答题挑战", me.quizzesTotal to 1),
        ).map { (key, title, progress) ->
            mapOf("key" to key, "title" to title, "doneCount" to minOf(progress.first, progress.second), "totalCount" to progress.second)
        }
        val allDone = tasks.all { (it["doneCount"] as Int) >= (it["totalCount"] as Int) }
        mapOf("visible" to true, "allDone" to allDone, "tasks" to tasks)
    }

    route("GET", "api/user/asset_records") { r ->
        val me = r.me
        val start = parseDate(r.query("startDate"))
        val end = parseDate(r.query("endDate"))
        val inRange = me.records.filter { rec ->
            val d = rec.at.toLocalDate()
            (start == null || !d.isBefore(start)) && (end == null || !d.isAfter(end))
        }
        val scoped = when (r.query("scope")) {
            "gold" -> inRange.filter { it.changeNum != 0L }
            "cash" -> inRange.filter { it.changeCents != 0L }
            else -> inRange
        }
        val page = scoped.reversed().page(r.queryInt("page", 1), r.queryInt("size", 20)).map {
            mapOf(
                "id" to it.id,
                "flowType" to it.flowType,
                "changeNum" to it.changeNum,
                "changeBalance" to yuan(it.changeCents),
                "createTime" to it.at.text(),
            )
        }
        mapOf("records" to page, "goldIncomeSummary" to inRange.filter { it.changeNum > 0 }.sumOf { it.changeNum })
    }

    route("GET", "api/user/exchange_info") { r ->
        mapOf("goldNum" to r.me.gold, "rate" to EXCHANGE_RATE, "feeRate" to EXCHANGE_FEE_RATE, "minGold" to EXCHANGE_MIN_GOLD)
    }

    route("POST", "api/user/manual_exchange") { r ->
        val me = r.me
        val requestId = r.need("requestId")
        me.exchanges[requestId]?.let { return@route it }
        val gold = r.num("goldAmount")?.toLong() ?: fail("请输入兑换金币数")
        if (gold <= 0) fail("请输入兑换金币数")
        if (gold < EXCHANGE_MIN_GOLD) fail("单次最少兑换${EXCHANGE_MIN_GOLD}金币")
        if (gold > me.gold) fail("金币不足")
        val gross = BigDecimal.valueOf(gold).multiply(BigDecimal.valueOf(EXCHANGE_RATE))
        val net = gross.multiply(BigDecimal.ONE - BigDecimal.valueOf(EXCHANGE_FEE_RATE)).setScale(2, RoundingMode.DOWN)
        val netCents = net.movePointRight(2).toLong()
        val feeCents = gross.setScale(2, RoundingMode.DOWN).movePointRight(2).toLong() - netCents
        if (netCents <= 0) fail("兑换金额过小")
        credit(me, FLOW_EXCHANGE_GOLD, gold = -gold)
        credit(me, FLOW_EXCHANGE_CASH, cashCents = netCents)
        val result = mapOf(
            "goldAmount" to gold,
            "rate" to EXCHANGE_RATE,
            "feeRate" to EXCHANGE_FEE_RATE,
            "feeCash" to yuan(feeCents),
            "cashAmount" to yuan(netCents),
            "balanceAfter" to yuan(me.cashCents),
        )
        me.exchanges[requestId] = result
        result
    }

    route("GET", "api/withdraw/config") { r ->
        mapOf(
            "amounts" to WITHDRAW_AMOUNTS,
            "autoPassAmount" to AUTO_PASS_AMOUNT,
            "accountBound" to (r.me.wechatId != null && r.me.authState == 2),
            "enabled" to true,
            "rules" to WITHDRAW_RULES,
        )
    }

    route("GET", "api/withdraw/account") { r -> withdrawAccount(r.me) }

    route("POST", "api/withdraw/account/open") { r ->
        val me = r.me
        if (me.wechatId == null) fail("请先绑定微信", CODE_WECHAT_NOT_BOUND)
        // No WeChat page to show (packageInfo null), so receiving counts as opened at once.
        me.authState = 2
        withdrawAccount(me)
    }

    route("GET", "api/withdraw/records") { r ->
        r.me.orders.reversed().page(r.queryInt("page", 1), r.queryInt("size", 20)).map { orderJson(it) }
    }

    route("POST", "api/withdraw/apply") { r ->
        val me = r.me
        val amount = r.num("amount") ?: fail("请选择提现金额")
        val amountCents = cents(amount)
        if (me.phone == null) fail("请先绑定手机号")
        if (me.wechatId == null) fail("请先绑定微信")
        if (me.authState != 2) fail("请先开通微信收款")
        if (WITHDRAW_AMOUNTS.none { cents(it) == amountCents }) fail("提现金额不在可选范围内")
        if (amountCents > me.cashCents) fail("现金余额不足")
        credit(me, FLOW_WITHDRAW, cashCents = -amountCents)
        val autoPass = amountCents <= cents(AUTO_PASS_AMOUNT)
        val order = WithdrawOrder(
            orderNo = "W" + now().format(ORDER_TIME) + nextId().toString().padStart(4, '0'),
            amountCents = amountCents,
            status = if (autoPass) WITHDRAW_PAID else WITHDRAW_PENDING,
            statusText = if (autoPass) "已到账" else "审核中",
            at = now(),
        )
        me.orders += order
        if (autoPass) unlockTribute(me)
        orderJson(order)
    }
}

private fun withdrawAccount(user: User): Map<String, Any?> = mapOf(
    "bound" to (user.wechatId != null && user.authState == 2),
    "wechatBound" to (user.wechatId != null),
    "phoneBound" to (user.phone != null),
    "authState" to user.authState,
    "authStateText" to if (user.authState == 2) "已开通" else "未开通",
    "packageInfo" to null,
)

private fun orderJson(o: WithdrawOrder): Map<String, Any?> = mapOf(
    "orderNo" to o.orderNo,
    "amount" to yuan(o.amountCents),
    "status" to o.status,
    "statusText" to o.statusText,
    "failReason" to null,
    "createTime" to o.at.text(),
)
