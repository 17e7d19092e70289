package com.lanvavia.jinmangxingqiu.ui.screen

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.JinmangApp
import com.lanvavia.jinmangxingqiu.ad.AdListeners
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Logs [phone] in through the app's own repository and stores the session as the login screen
 * does, then starts the ad SDK as the privacy consent does and lets the ad layer take the user id.
 */
internal fun signIn(stub: BackendStub, phone: String): UserSession {
    val koin = GlobalContext.get()
    val session = runBlocking {
        val auth = koin.get<AuthRepository>()
        auth.sendCode(phone)
        val login = (auth.login(phone, stub.sentCode(phone)!!) as ApiResult.Success).data
        UserSession(login.token, login.userId.toString(), login.nickname, login.avatar)
            .also { koin.get<SessionStore>().save(it) }
    }
    ApplicationProvider.getApplicationContext<JinmangApp>().initPrivacySensitiveSDKs()
    // The ads reset themselves once the user id reaches the ad layer; that must happen before a show.
    val deadline = System.currentTimeMillis() + 5_000
    while (AdListeners.buildAdLocalExtra()["user_id"] != session.userId && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return session
}

/** The app's own Koin graph, for the few calls a test makes outside the screen. */
internal inline fun <reified T : Any> app(): T = GlobalContext.get().get()

/**
 * Goes between [com.lanvavia.jinmangxingqiu.PhoneRule] and the compose rule: Compose's test rule
 * knows it runs under Robolectric by Build.FINGERPRINT "robolectric", which the ordinary-phone
 * setup replaces (its rule then refuses to run on the main thread). These tests don't touch the
 * risk check that the fingerprint is for.
 */
class RobolectricFingerprint : ExternalResource() {
    override fun before() = ShadowBuild.setFingerprint("robolectric")
}
