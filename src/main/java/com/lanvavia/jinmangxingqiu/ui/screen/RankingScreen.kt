package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.lanvavia.jinmangxingqiu.R

@Composable
fun RankingScreen(
    topic: QuizTopic,
    uiState: State<RankingUiState>,
    onStartChallenge: () -> Unit,
    onReturnHome: () -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
    ) {
        Image(
            painter = painterResource(R.drawable.bg_main),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Sizes scale from a 412-wide layout; the panel and champion areas take fixed shares of the height.
        val unit = maxWidth / 412f
        val rankingHeight = maxHeight * 0.45f
        // Example: a maxHeight of 800dp gives a 360dp panel and a rankingUnit of about 0.83dp.
        val rankingUnit = rankingHeight / 436f
        val championHeight = maxHeight * 0.23f
        val championUnit = championHeight / 219f
        // The panel starts right under the champion area, so with 0.23 + 0.45 the cards begin at
        // 68% of the height.
        val rankingTop = championHeight
        // The cards below are placed relative to the bottom of the ranking panel.
        val cardsTop = rankingTop + rankingHeight

        val data = uiState.value
        val week = data.week
        val today = data.today
        // Show the weekly champion, falling back to today's.
        val champion = week?.champion ?: today?.champion
        // Today is the default tab. Plain remember keeps the choice across recompositions but not
        // across activity recreation.
        val isTodayTab = remember { mutableStateOf(true) }
        val showChallengeLimitDialog = remember { mutableStateOf(false) }

        ChampionCard(
            unit,
            championUnit,
            topic,
            champion,
            data.topTitle,
            data.bottomTitle
        )
        RankingPanel(
            unit,
            rankingUnit,
            rankingHeight,
            isTodayTab.value,
            { isTodayTab.value = it },
            if (isTodayTab.value) {
                // A missing day or week shows an empty list.
                today?.list.orEmpty()
            } else {
                week?.list.orEmpty()
            },
            Modifier.offset(y = rankingTop)
        )

        MyRecordCard(
            unit,
            week?.me,
            Modifier.offset(y = cardsTop + unit * 5f)
        )
        DailyRecoveryCard(
            unit,
            data.remainingCards,
            Modifier.offset(y = cardsTop + unit * 87f)
        )
        Box(
            modifier = Modifier.offset(y = cardsTop + unit * 136f).width(unit * 273f)
        ) {
            StartChallengeButton(unit) {
                // Reads uiState at click time rather than the captured data snapshot, so the
                // latest card count decides; zero or fewer opens the limit dialog instead of
                // starting.
                if (uiState.value.remainingCards > 0) {
                    onStartChallenge()
                } else {
                    showChallengeLimitDialog.value = true
                }
            }
            ReturnButton(
                unit,
                onReturnHome,
                Modifier.offset(x = unit * 173f, y = unit * 6f)
            )
        }
        if (showChallengeLimitDialog.value) {
            ChallengeLimitDialog(
                "\u4eca\u65e5\u6311\u6218\u6b21\u6570\u5df2\u7528\u5b8c",
                { showChallengeLimitDialog.value = false }
            )
        }
    }
}
