/*
 * Shows NewbieTaskScreen with progress read from the backend stub, and walks a user with no phone
 * from the task list to the phone binding page. The stub is built with wx-no-phone as a WeChat id
 * without a phone. That user is logged in through AuthRepository and saved to SessionStore before
 * AppNavHost starts at the newbie_task route.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.ui.navigation.AppNavHost
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.lanvavia.jinmangxingqiu.signIn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewbieTaskScreenTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule { BackendStub(phonelessWechatIds = setOf("wx-no-phone")) }
    }

    @get:Rule(order = 0)
    val phone = PhoneRule(backend)


    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun showsTheServersProgress() {
        signIn(backend.stub, "13800000401")
        compose.setContent { NewbieTaskScreen(onBack = {}, onBindPhoneAndSign = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("观看3次激励视频").fetchSemanticsNodes().isNotEmpty() }
        // A freshly signed-in user has watched none of the three videos.
        compose.onNodeWithText("0/3").assertExists()
    }

    @Test
    fun theBindPhoneTaskOfAUserWithoutAPhoneOpensBindPhone() {
        inApp {
            val login = get<AuthRepository>().wechatLogin("wx-no-phone").ok()
            get<SessionStore>().save(UserSession(login.token, login.userId.toString(), login.nickname, login.avatar))
        }
        // The full nav host is used so tapping the task goes through the app's real routes.
        compose.setContent { AppNavHost(rememberNavController(), "newbie_task") }
        // The task list has loaded once a 去完成 action shows.
        compose.waitForText("去完成")
        compose.onNodeWithText("绑定手机号").performClick()
        compose.waitForText("确认绑定")
    }
}
