/*
 * Defines the invite-code format and the tip and bind-success timings. Both regexes interpolate
 * CODE_LENGTH, so changing it changes which codes they accept.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * The character classes must match CODE_ALPHABET, which leaves out I, O, 0 and 1.
 */
internal val LABELED_CODE = Regex("邀请码[:：]?\\s*([A-HJ-NP-Z2-9]{$CODE_LENGTH})")

/**
 * Word boundaries reject longer runs, so only a standalone code of exactly CODE_LENGTH matches.
 */
internal val BARE_CODE = Regex("\\b([A-HJ-NP-Z2-9]{$CODE_LENGTH})\\b")

internal const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

internal const val CODE_LENGTH = 8

internal const val TIP_DURATION_MS = 3_000L

internal const val BIND_SUCCESS_HOLD_MS = 700L

internal const val BIND_SUCCESS_MESSAGE = "\u7ed1\u5b9a\u6210\u529f"
