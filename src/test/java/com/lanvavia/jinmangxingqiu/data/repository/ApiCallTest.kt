/*
 * Drives the app's repositories, taken from the global Koin graph, against one BackendRule shared
 * by the whole class. It checks three things: that code login leads to a wallet, that a refused
 * login keeps the backend's code and message, and that a second login for the same number clears
 * the session and records its cause.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.data.local.SessionClearCause
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.signIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The app's requests through its own Koin graph against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiCallTest {
    /**
     * Every test in the class uses this one backend, and each test uses its own phone number so
     * that their users stay apart.
     */
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    @get:Rule
    val phone = PhoneRule(backend)

    /**
     * This is a getter, so GlobalContext is read each time it is used rather than once when the
     * test instance is built.
     */
    private val koin get() = GlobalContext.get()

    @Test
    fun codeLoginThenTheWalletOfThatUser() = runBlocking {
        signIn(backend.stub, "13900000001")
        val wallet = koin.get<WalletRepository>().getWallet()
        assertTrue(wallet is ApiResult.Success)
    }

    @Test
    fun aRefusalReachesTheCallerWithItsBusinessCodeAndMessage() = runBlocking {
        val auth = koin.get<AuthRepository>()
        auth.sendCode("13900000002")
        val wrong = auth.login("13900000002", "000000") as ApiResult.Error
        // The refusal keeps the backend's code, which is set and is not 200. Its message is not
        // the generic network one.
        assertTrue(wrong.code != null && wrong.code != 200)
        assertTrue(wrong.message.isNotBlank() && wrong.message != "网络异常，请稍后重试")
    }

    @Test
    fun aLoginElsewhereKicksTheOldTokenWithItsCause() = runBlocking {
        signIn(backend.stub, "13900000003")
        val auth = koin.get<AuthRepository>()
        auth.sendCode("13900000003")
        // A second login for the same number, using the code the backend recorded as sent to it.
        // The wallet call after it is expected to end with an empty token and the KICKED_BY_DEVICE
        // cause.
        auth.login("13900000003", backend.stub.sentCode("13900000003")!!)
        koin.get<WalletRepository>().getWallet()
        val store = koin.get<SessionStore>()
        assertEquals("", store.session.first().token)
        assertEquals(SessionClearCause.KICKED_BY_DEVICE, store.consumeClearCause())
    }
}
