/*
 * Shows the home screen: a scrolling column of theme cards built from the view model's state, with
 * a fixed title bar drawn over it. On first composition it asks the view model to load themes,
 * then collects uiState so the list recomposes whenever the state changes. Each theme is matched
 * to a QuizTopic by enum name, and tapping its card passes that topic to onNavigateToRanking. The
 * title is drawn one character at a time as a black outline under a white fill.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onNavigateToRanking: (QuizTopic) -> Unit = {},
    viewModel: HomeViewModel = koinViewModel()
) {
    // Keyed on Unit, so this runs once when HomeScreen enters composition and not on
    // recomposition; it runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.loadThemes() }

    val uiState by viewModel.uiState.collectAsState()
    // Converts the outline width from sp to pixels with the current density, so the outline scales
    // with the font-size setting; for example, at density 2 and font scale 1, 2.sp becomes 4px.
    val strokeWidthPx = with(LocalDensity.current) { 2.sp.toPx() }

    Box(modifier = modifier.fillMaxSize()) {
        // The column comes before the title Box in the outer Box, so the title is drawn on top and
        // cards scroll underneath it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 标题栏占位区
            Spacer(modifier = Modifier.height(92.dp))

            // 动态主题卡片
            uiState.themes.forEachIndexed { index, theme ->
                val topic = QuizTopic.entries.firstOrNull { it.name == theme.topicKey }
                // A theme whose topicKey matches no QuizTopic name gets no card. The index still
                // counts it, so if the first theme is dropped, the first visible card still gets
                // top padding.
                if (topic != null) {
                    HomeEntryCard(
                        backgroundRes = topic.backgroundRes,
                        coverImage = theme.coverImage,
                        highestScore = theme.highestScore,
                        onEnterClick = { onNavigateToRanking(topic) },
                        modifier = if (index > 0) Modifier.padding(top = 10.dp) else Modifier
                    )
                }
            }

            // "添加我的主题"卡片
            HomeEntryCard(
                isLocked = true,
                modifier = Modifier.padding(top = 10.dp)
            )

            // Leaves space after the last card at the end of the scroll.
            Spacer(modifier = Modifier.height(16.dp))
        }

        // 顶部标题覆盖层
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(100.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            // FillBounds stretches the image to the full 100dp box without keeping its aspect
            // ratio.
            Image(
                painter = painterResource(R.drawable.bg_home_title),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Row(
                modifier = Modifier.padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                val text = "选择要挑战的主题"
                for (char in text) {
                    // Both Texts share TopStart alignment, and Box draws later children on top, so
                    // the white fill covers the inside of the black stroked outline.
                    Box(contentAlignment = Alignment.TopStart) {
                        Text(
                            text = char.toString(),
                            color = Color.Black,
                            fontSize = 26.sp,
                            fontFamily = appFontFamily,
                            lineHeight = 30.sp,
                            style = TextStyle(
                                drawStyle = Stroke(width = strokeWidthPx)
                            )
                        )
                        Text(
                            text = char.toString(),
                            color = Color.White,
                            fontSize = 26.sp,
                            fontFamily = appFontFamily,
                            lineHeight = 30.sp
                        )
                    }
                }
            }
        }
    }
}
