package com.lanvavia.jinmangxingqiu

private const val INVITE_SCHEME: String = "jinmang"

private const val INVITE_HOST: String = "invite"

/**
 * Interpolated into inviteCodeRegex; changing it changes the accepted code length.
 */
private const val INVITE_CODE_LENGTH: Int = 8

/** 从 appLink / 复制文案中识别邀请码：/i/XXXX 或 邀请码：XXXX（码为 8 位字母数字） */
internal val appLinkInviteCodeRegex: Regex = Regex("""(?:/i/|邀请码[:：]?\s*)([A-Za-z0-9]{$INVITE_CODE_LENGTH})\b""")
