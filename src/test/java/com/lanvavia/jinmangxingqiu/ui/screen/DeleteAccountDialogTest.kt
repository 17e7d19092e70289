/*
 * Renders DeleteAccountDialog alone in its Confirm state. It checks that each listed loss shows
 * with a "· " prefix and that the confirm button calls onConfirm exactly once. Config swaps in a
 * plain Application, so the app's own Application class is not created here.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeleteAccountDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun confirmListsTheLossesAndConfirms() {
        var confirms = 0
        compose.setContent {
            DeleteAccountDialog(
                state = DeleteAccountUiState.Confirm(listOf("金币 120")),
                onConfirm = { confirms++ }, onRetry = {}, onDismiss = {},
            )
        }
        compose.onNodeWithText("确认注销账号？").assertExists()
        compose.onNodeWithText("· 金币 120").assertExists()
        compose.onNodeWithText("确认注销").performClick()
        assertEquals(1, confirms)
    }
}
