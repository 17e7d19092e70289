// Stand-in for the app's backend (not the real server): login, binding, profile, account, device and version.
package com.lanvavia.jinmangxingqiu.stub

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader

private val PHONE = Regex("1\\d{10}")

private fun checkPhone(phone: String?): String {
    val p = phone?.trim().orEmpty()
    if (!PHONE.matches(p)) fail("手机号格式不正确")
    return p
}

internal fun BackendStub.accountRoutes() {
    route("POST", "api/user/send_code", Auth.NONE) { r ->
        sendSms(checkPhone(r.str("phone")))
        "验证码已发送"
    }

    route("POST", "api/user/login", Auth.NONE) { r ->
        val phone = checkPhone(r.str("phone"))
        useSms(phone, r.str("code"))
        login(userForPhone(phone, r.str("inviteCode")))
    }

    route("POST", "api/user/one_click_login", Auth.NONE) { r ->
        // The number-auth stand-in's token is "numberauth:<11-digit phone>".
        val token = r.str("accessToken").orEmpty()
        val phone = token.removePrefix("numberauth:")
        if (!token.startsWith("numberauth:") || !PHONE.matches(phone)) fail("一键登录失败，请使用验证码登录")
        login(userForPhone(phone, r.str("inviteCode")))
    }

    route("POST", "api/user/wechat_login", Auth.NONE) { r ->
        val wxId = r.str("code")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("微信授权失败，请重试")
        byWechat[wxId]?.let { users[it] }?.let { return@route login(it) }
        val phone = r.str("phone")?.takeIf { it.isNotBlank() }
        val phoneCode = r.str("phoneCode")?.takeIf { it.isNotBlank() }
        if (phone == null && wxId in phonelessWechat) {
            val user = newUser(null).also { it.wechatId = wxId }
            byWechat[wxId] = user.id
            return@route login(user)
        }
        if (phone == null || phoneCode == null) fail("该微信未绑定手机号，请先验证手机号", CODE_WECHAT_NEEDS_PHONE)
        checkPhone(phone)
        useSms(phone, phoneCode)
        val user = userForPhone(phone, r.str("inviteCode"))
        if (user.wechatId != null && user.wechatId != wxId) fail("该手机号已绑定其他微信")
        user.wechatId = wxId
        byWechat[wxId] = user.id
        login(user)
    }

    route("POST", "api/user/bind_wechat") { r ->
        val me = r.me
        val wxId = r.str("code")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("微信授权失败，请重试")
        val owner = byWechat[wxId]
        if (owner != null && owner != me.id) fail("该微信已绑定其他账号")
        if (me.wechatId != null && me.wechatId != wxId) fail("当前账号已绑定其他微信")
        me.wechatId = wxId
        byWechat[wxId] = me.id
        "绑定成功"
    }

    route("POST", "api/user/unbind_wechat") { r ->
        val me = r.me
        val wxId = me.wechatId ?: fail("当前账号未绑定微信")
        byWechat.remove(wxId)
        me.wechatId = null
        me.authState = 0
        "解绑成功"
    }

    route("POST", "api/user/bind_phone") { r ->
        val me = r.me
        val phone = checkPhone(r.str("phone"))
        useSms(phone, r.str("code"))
        when {
            me.phone == phone -> Unit
            me.phone != null -> fail("当前账号已绑定手机号，如需更换请使用更换手机号")
            phone in byPhone -> fail("该手机号已被其他账号使用")
            else -> { me.phone = phone; byPhone[phone] = me.id }
        }
        "绑定成功"
    }

    route("POST", "api/user/change_phone") { r ->
        val me = r.me
        val oldPhone = checkPhone(r.str("oldPhone"))
        val newPhone = checkPhone(r.str("newPhone"))
        if (me.phone != oldPhone) fail("原手机号不正确")
        if (newPhone == oldPhone) fail("新手机号不能与原手机号相同")
        if (newPhone in byPhone) fail("新手机号已被其他账号使用")
        useSms(oldPhone, r.str("oldCode"))
        useSms(newPhone, r.str("newCode"))
        byPhone.remove(oldPhone)
        byPhone[newPhone] = me.id
        me.phone = newPhone
        "更换成功"
    }

    route("GET", "api/user/account") { r ->
        mapOf("maskedPhone" to mask(r.me.phone), "wechatBound" to (r.me.wechatId != null))
    }

    route("POST", "api/user/profile") { r ->
        val me = r.me
        val nickname = r.str("nickname")?.trim().orEmpty()
        if (nickname.isEmpty()) fail("昵称不能为空")
        if (nickname.length > 8) fail("昵称最多8个字")
        me.nickname = nickname
        me.avatar = r.str("avatar")?.trim().orEmpty()
        mapOf("nickname" to me.nickname, "avatar" to me.avatar)
    }

    route("POST", "api/user/avatar") { r ->
        val me = r.me
        val (type, bytes) = readFilePart(r) ?: fail("请上传头像图片")
        val name = "${me.id}-${nextId()}.jpg"
        avatars[name] = type to bytes
        "${baseUrl}files/avatar/$name"
    }

    route("GET", "api/user/delete_account/precheck") { r ->
        val me = r.me
        val blocks = deleteBlocks(me)
        val losses = buildList {
            if (me.gold > 0) add("金币余额 ${me.gold} 将清零")
            if (me.cashCents > 0) add("现金余额 ${"%.2f".format(yuan(me.cashCents))} 元将清零")
            val team = users.values.count { it.parentId == me.id }
            if (team > 0) add("与 $team 位邀请成员的关系将解除")
            add("注销后账号数据无法恢复")
        }
        mapOf("canDelete" to blocks.isEmpty(), "blocks" to blocks, "losses" to losses)
    }

    route("POST", "api/user/delete_account") { r ->
        val me = r.me
        deleteBlocks(me).firstOrNull()?.let { fail(it) }
        removeUser(me)
        "账号已注销"
    }

    route("POST", "api/device/check_blacklist", Auth.NONE) { r ->
        mapOf("blocked" to (r.need("deviceId") in blacklist))
    }

    route("POST", "api/device/report_risk", Auth.OPTIONAL) { r ->
        @Suppress("UNCHECKED_CAST")
        val tags = (r.json["tags"] as? List<Any?>)?.map { it.toString() } ?: emptyList()
        risks += RiskReport(r.need("deviceId"), tags, r.user?.id)
        "已上报"
    }

    route("POST", "api/device/request_review", Auth.OPTIONAL) { r ->
        reviews += ReviewRequest(r.need("deviceId"), r.user?.id)
        "已提交审核申请"
    }

    route("GET", "api/app/version", Auth.NONE) { _ ->
        val v = latestVersion
        if (v == null) {
            // latestVersionCode 0 never exceeds the installed code, so the app sees no update.
            mapOf("latestVersionCode" to 0, "minVersionCode" to 0, "forceUpdate" to false,
                "updateLog" to "", "updateUrl" to "", "helpText" to "")
        } else {
            mapOf("latestVersionCode" to v.versionCode, "minVersionCode" to v.minVersionCode,
                "forceUpdate" to v.forceUpdate, "updateLog" to v.updateLog,
                "updateUrl" to "${baseUrl}download/${apkName(v)}",
                "helpText" to "下载失败时可复制链接到浏览器下载")
        }
    }
}

/** The user with that phone, or a new one (bound to [inviteCode]'s owner when that code exists). */
private fun BackendStub.userForPhone(phone: String, inviteCode: String?): User {
    byPhone[phone]?.let { users[it] }?.let { return it }
    val user = newUser(phone)
    val parent = inviteCode?.trim()?.uppercase()?.let { byInviteCode[it] }?.let { users[it] }
    if (parent != null && parent.id != user.id) {
        user.parentId = parent.id
        user.boundAt = now()
    }
    return user
}

private fun deleteBlocks(user: User): List<String> =
    if (user.orders.any { it.status == WITHDRAW_PENDING }) listOf("有提现申请正在审核，暂不可注销") else emptyList()

/** The bytes and type of the multipart part named "file". */
private fun readFilePart(r: Req): Pair<String, ByteArray>? {
    val type = r.raw.getHeader("Content-Type")?.toMediaTypeOrNull() ?: return null
    val boundary = type.parameter("boundary") ?: return null
    return try {
        MultipartReader(r.raw.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (Regex("name=\"file\"").containsMatchIn(disposition)) {
                    val bytes = part.body.readByteArray()
                    if (bytes.isEmpty()) return null
                    return (part.headers["Content-Type"] ?: "image/jpeg") to bytes
                }
            }
            null
        }
    } catch (e: Exception) {
        null
    }
}
