package com.lanvavia.jinmangxingqiu.ui.screen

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
        val backend = BackendRule()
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
        compose.onNodeWithText("0/3").assertExists()
    }
}
