/*
 * Holds the number-auth SDK key set on the helper and the auth page timeout in milliseconds.
 */
package com.lanvavia.jinmangxingqiu.numberauth

object NumberAuthConfig {
    // 号码认证 SDK 的密钥
    const val SECRET_INFO: String = "YOUR_NUMBER_AUTH_SECRET_INFO"

    const val AUTH_PAGE_TIMEOUT_MS = 8_000
}
