// Stand-in for the app's backend (not the real server): quiz sessions and ranking, ad tasks and the pack task.
package com.lanvavia.jinmangxingqiu.stub

import java.time.DayOfWeek
import java.time.Duration
import java.time.temporal.TemporalAdjusters

internal fun BackendStub.quizRoutes() {
    route("GET", "api/content/theme/list", Auth.OPTIONAL) { r ->
        TOPICS.mapIndexed { i, t ->
            mapOf(
                "themeId" to t.themeId,
                "topicKey" to t.key,
                "topTitle" to t.topTitle,
                "bottomTitle" to t.bottomTitle,
                "coverImage" to "",
                "sortOrder" to i + 1,
                "dailyCardLimit" to DAILY_CARDS,
                "highestScore" to (r.user?.let { u -> scores.filter { it.userId == u.id && it.topic == t.key }.maxOfOrNull { it.score } } ?: 0),
            )
        }
    }

    route("GET", "api/quiz/questions") { r ->
        val me = r.me
        val topic = topicOf(r.query("topicKey"))
        val left = cardsLeft(me, topic)
        if (left <= 0) fail("今日挑战次数已用完，明天再来吧", CODE_OUT_OF_CARDS)
        me.cardsUsed[topic] = today() to (DAILY_CARDS - left + 1)
        val session = QuizSession("qs${nextId()}x${random.nextInt(100000, 999999)}", me.id, topic, BANK.getValue(topic))
        sessions[session.id] = session
        mapOf(
            "sessionId" to session.id,
            "questions" to session.questions.map { q ->
                mapOf(
                    "questionId" to q.id, "questionText" to q.text,
                    "optionA" to q.options[0], "optionB" to q.options[1],
                    "optionC" to q.options[2], "optionD" to q.options[3],
                    "imageUrl" to null,
                )
            },
            "remainingCards" to left - 1,
            "hearts" to session.hearts,
        )
    }

    route("POST", "api/quiz/check") { r ->
        val session = openSession(r)
        val questionId = r.needLong("questionId")
        val question = session.questions.firstOrNull { it.id == questionId } ?: fail("题目不在本局中")
        if (questionId in session.answers) fail("该题已作答")
        if (session.hearts <= 0) fail("体力已耗尽")
        val correct = r.str("answer")?.trim()?.uppercase() == question.answer
        session.answers[questionId] = correct
        val points = if (correct) POINTS_PER_CORRECT else 0
        session.score += points
        if (!correct) session.hearts -= 1
        mapOf("correct" to correct, "questionScore" to points, "hearts" to session.hearts)
    }

    route("POST", "api/quiz/recover-heart") { r ->
        val session = openSession(r)
        if (session.recovered) fail("本局已复活过")
        session.recovered = true
        session.hearts = minOf(MAX_HEARTS, session.hearts + 1)
        mapOf("hearts" to session.hearts)
    }

    route("POST", "api/quiz/submit") { r ->
        val session = sessionOf(r)
        session.result?.let { return@route it }
        val total = session.questions.size
        val bonus = if (session.answers.size == total) session.hearts * POINTS_PER_HEART_LEFT else 0
        val correct = session.answers.values.count { it }
        val result = mapOf(
            "correctCount" to correct,
            "totalCount" to total,
            "score" to session.score + bonus,
            "remainingHearts" to session.hearts,
            "heartBonus" to bonus,
        )
        session.result = result
        scores += ScoreEntry(session.userId, session.topic, session.score + bonus, correct, now())
        r.me.quizzesTotal += 1
        result
    }

    route("GET", "api/quiz/ranking") { r ->
        val me = r.me
        val topic = topicOf(r.query("topicKey"))
        val since = when (r.query("period")) {
            "today" -> today()
            "week" -> today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            else -> fail("榜单周期不正确")
        }
        val best = scores
            .filter { it.topic == topic && !it.at.toLocalDate().isBefore(since) && users.containsKey(it.userId) }
            .groupBy { it.userId }
            .map { (_, list) -> list.sortedWith(compareByDescending<ScoreEntry> { it.score }.thenByDescending { it.correctCount }).first() }
            .sortedWith(compareByDescending<ScoreEntry> { it.score }.thenByDescending { it.correctCount }.thenBy { it.at })
        val rows = best.mapIndexed { i, e ->
            val u = users.getValue(e.userId)
            mapOf("rank" to i + 1, "userId" to u.id, "nickname" to u.nickname, "avatar" to u.avatar,
                "score" to e.score, "correctCount" to e.correctCount)
        }
        mapOf(
            "list" to rows.take(50),
            "me" to rows.firstOrNull { it["userId"] == me.id },
            "remainingCards" to cardsLeft(me, topic),
            "champion" to rows.firstOrNull(),
        )
    }
}

private fun topicOf(key: String?): String =
    key?.trim()?.uppercase()?.takeIf { k -> TOPICS.any { it.key == k } } ?: fail("题库不存在")

private fun BackendStub.cardsLeft(user: User, topic: String): Int {
    val (day, used) = user.cardsUsed[topic] ?: return DAILY_CARDS
    return if (day == today()) (DAILY_CARDS - used).coerceAtLeast(0) else DAILY_CARDS
}

private fun BackendStub.sessionOf(r: Req): QuizSession {
    val session = sessions[r.str("sessionId").orEmpty()]
    if (session == null || session.userId != r.me.id) fail("答题会话不存在")
    return session
}

private fun BackendStub.openSession(r: Req): QuizSession =
    sessionOf(r).also { if (it.result != null) fail("本局已结束") }

internal fun BackendStub.taskRoutes() {
    route("GET", "api/task/ad/list") { r ->
        val me = r.me
        val blocked = r.query("deviceId") in blacklist
        AD_TASKS.map { t ->
            val s = adState(me, t)
            mapOf(
                "taskId" to t.id, "taskName" to t.name, "subtitle" to t.subtitle, "rewardGold" to t.rewardGold,
                "dailyLimit" to t.dailyLimit, "todayCount" to s.count,
                "cooldownRemainingSeconds" to cooldownLeft(t, s), "blocked" to blocked,
            )
        }
    }

    route("GET", "api/task/ad/prepare") { r ->
        val task = taskOf(r.query("taskId"))
        val s = adState(r.me, task)
        val cooldown = cooldownLeft(task, s)
        val reason = when {
            r.query("deviceId") in blacklist -> "当前设备受限，暂不可观看"
            s.count >= task.dailyLimit -> "今日次数已用完，明天再来"
            cooldown > 0 -> "冷却中，${cooldown}秒后再来"
            else -> null
        }
        if (reason == null) {
            s.ticket = true
            s.ticketRewarded = false
        }
        mapOf("allowed" to (reason == null), "reason" to reason, "cooldownRemainingSeconds" to cooldown,
            "todayCount" to s.count, "dailyLimit" to task.dailyLimit)
    }

    route("GET", "api/task/ad/interstitial/start") { r ->
        val task = taskOf(r.query("taskId"))
        if (!task.interstitial) fail("该任务不是插屏任务")
        if (!adState(r.me, task).ticket) fail("请先确认观看")
        "已记录"
    }

    route("POST", "api/task/ad/interstitial/reward") { r ->
        val task = taskOf(r.str("taskId"))
        if (!task.interstitial) fail("该任务不是插屏任务")
        val s = adState(r.me, task)
        if (!s.ticket) {
            mapOf("rewarded" to false, "goldAdded" to null, "message" to "未找到本次观看，请重新观看")
        } else {
            s.ticketRewarded = true
            mapOf("rewarded" to true, "goldAdded" to task.rewardGold, "message" to "奖励已确认")
        }
    }

    route("GET", "api/task/ad/arrival") { r ->
        val me = r.me
        val task = taskOf(r.query("taskId"))
        val s = adState(me, task)
        if (!s.ticket || (task.interstitial && !s.ticketRewarded)) {
            mapOf("arrived" to false, "rewardGold" to null)
        } else {
            s.ticket = false
            s.ticketRewarded = false
            s.count += 1
            s.lastAt = clock.instant()
            me.adRewardsTotal += 1
            credit(me, FLOW_AD_REWARD, gold = task.rewardGold)
            mapOf("arrived" to true, "rewardGold" to task.rewardGold)
        }
    }

    route("GET", "api/task/ad/pack") { r -> packState(r.me) }

    route("GET", "api/task/ad/pack/filter") { _ -> mapOf("sources" to packFilter) }

    route("POST", "api/task/ad/pack/report") { r ->
        val me = r.me
        val showId = r.str("showId")?.trim().orEmpty()
        val refusal = when {
            r.query("deviceId") in blacklist -> "当前设备受限"
            showId.isEmpty() -> "缺少展示标识"
            showId in me.packShowIds -> "该展示已上报"
            else -> null
        }
        if (refusal != null) {
            mapOf("counted" to false, "goldAdded" to null, "totalGold" to me.packGold, "message" to refusal, "autoClaimGold" to null)
        } else {
            me.packShowIds += showId
            me.packGold += PACK_GOLD_PER_IMPRESSION
            mapOf("counted" to true, "goldAdded" to PACK_GOLD_PER_IMPRESSION, "totalGold" to me.packGold,
                "message" to null, "autoClaimGold" to null)
        }
    }

    route("POST", "api/task/ad/pack/claim") { r ->
        val me = r.me
        val key = r.raw.getHeader("Idempotency-Key")?.trim().orEmpty()
        if (key.isEmpty()) fail("缺少 Idempotency-Key")
        me.packClaims[key]?.let { return@route it }
        val result = if (me.packGold < PACK_CLAIM_THRESHOLD) {
            mapOf("rewarded" to false, "goldAdded" to null, "message" to "还差${PACK_CLAIM_THRESHOLD - me.packGold}金币才能领取")
        } else {
            val gold = me.packGold
            me.packGold = 0
            credit(me, FLOW_AD_REWARD, gold = gold)
            mapOf("rewarded" to true, "goldAdded" to gold, "message" to "领取成功")
        }
        me.packClaims[key] = result
        result
    }
}

private fun taskOf(id: String?): AdTask =
    id?.trim()?.toDoubleOrNull()?.toLong()?.let { v -> AD_TASKS.firstOrNull { it.id == v } } ?: fail("任务不存在")

private fun BackendStub.adState(user: User, task: AdTask): AdState {
    val s = user.adStates.getOrPut(task.id) { AdState() }
    if (s.day != today()) {
        s.day = today()
        s.count = 0
    }
    return s
}

private fun BackendStub.cooldownLeft(task: AdTask, s: AdState): Int {
    val last = s.lastAt ?: return 0
    val passed = Duration.between(last, clock.instant()).seconds
    return (task.cooldownSeconds - passed).coerceAtLeast(0).toInt()
}

private fun packState(user: User): Map<String, Any?> = mapOf(
    "goldNum" to user.packGold,
    "claimThreshold" to PACK_CLAIM_THRESHOLD,
    "claimable" to (user.packGold >= PACK_CLAIM_THRESHOLD),
    "autoClaimedGold" to null,
    "idlePauseSeconds" to PACK_IDLE_PAUSE_SECONDS,
)
