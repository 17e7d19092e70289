/*
 * Renders the newbie-task screen, with every size scaled from a 412-unit-wide design: a white
 * title bar holding a back icon, then a translucent card listing the tasks in the view model's
 * uiState. NewbieTaskScreen asks the view model to load once, then collects its state in a
 * lifecycle-aware way. Each task goes to NewbieTaskRow, which draws a TaskCheck circle, the title,
 * an optional progress count and a status label. Only an unfinished task whose key is "bind_phone"
 * is clickable, and a click on it plays the click sound before calling onBindPhoneAndSign.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.NewbieTaskItemDto
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

/**
 * Compared with NewbieTaskItemDto.key in NewbieTaskRow to pick the one row that reacts to clicks.
 */
private const val TASK_KEY_BIND_PHONE = "bind_phone"
/**
 * 50% alpha black drawn behind the task card.
 */
private val TaskCardBackground = Color(0x80000000)
/** 完成色。 */
private val TaskDoneColor = Color(0xFF57C051)
/** 去完成文字颜色。 */
private val TaskActionColor = Color(0xFFFFD700)

@Composable
fun NewbieTaskScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onBindPhoneAndSign: () -> Unit,
    viewModel: NewbieTaskViewModel = koinViewModel(),
) {
    // The system back gesture calls onBack directly with no click sound; only the on-screen back
    // icon plays the sound first.
    BackHandler(onBack = onBack)
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val player: SoundEffectPlayer = koinInject()
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    BoxWithConstraints(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Every design measurement is multiplied by this factor, for both dp and sp. For example,
        // a 360dp-wide screen gives a scale of about 0.874, so the 98-unit title bar becomes about
        // 85.6dp tall.
        val scale = maxWidth.value / 412f
        Image(
            painter = painterResource(R.drawable.bg_main),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // 标题条按设计稿 412x98 等比例缩放。
        Box(
            modifier = Modifier
                .width((412f * scale).dp)
                .height((98f * scale).dp)
                .background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            // The back icon and the title are placed by absolute offsets from the bar's top-start
            // corner, not by a Row arrangement.
            Image(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (27f * scale).dp, y = (54f * scale).dp)
                    .size(width = (30f * scale).dp, height = (27f * scale).dp)
                    .clickable { player.playClick(); onBack() },
            )
            Text("新手任务", color = Color.Black, fontSize = (32f * scale).sp, fontFamily = appFontFamily, lineHeight = (38f * scale).sp, modifier = Modifier.offset(x = (78f * scale).dp, y = (49f * scale).dp))
        }
        // The offset of 114 puts the card 16 units below the 98-unit title bar.
        Column(
            modifier = Modifier
                .offset(y = (114f * scale).dp)
                .width((375f * scale).dp)
                .clip(RoundedCornerShape((10f * scale).dp))
                .background(TaskCardBackground)
                .padding(horizontal = (16f * scale).dp, vertical = (16f * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("注册后 24 小时内完成", color = Color.White, fontSize = (16f * scale).sp)
            state.tasks.forEach { task ->
                Spacer(Modifier.height((16f * scale).dp))
                // Each iteration remembers a lambda keyed on the callback and player, so the
                // lambda stays the same across recompositions. Every row receives it, but
                // NewbieTaskRow enables the click only for the bind-phone row.
                val onBindPhoneClick = remember(onBindPhoneAndSign, player) {
                    {
                        player.playClick()
                        onBindPhoneAndSign()
                    }
                }
                NewbieTaskRow(task = task, family = appFontFamily, scale = scale, onAction = onBindPhoneClick)
            }
            Spacer(Modifier.height((16f * scale).dp))
            Text("绑定手机号后方可提现", color = Color.White, fontSize = (12f * scale).sp)
        }
    }
}

@Composable
private fun NewbieTaskRow(task: NewbieTaskItemDto, family: FontFamily, scale: Float, onAction: () -> Unit) {
    // Both conditions are required: a finished bind-phone task, or any other unfinished task, is
    // drawn but cannot be clicked.
    val isAction = !task.done && task.key == TASK_KEY_BIND_PHONE
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((10f * scale).dp))
            .background(Color(0x33FFFFFF))
            // 仅未完成的绑定手机号任务整行可点
            .clickable(enabled = isAction, onClick = onAction)
            .padding(horizontal = (12f * scale).dp, vertical = (12f * scale).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskCheck(task.done, scale = scale)
        Spacer(Modifier.width((10f * scale).dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(task.title, color = Color.White, fontSize = (14f * scale).sp)
            // The progress line appears only for multi-step tasks, so a totalCount of 0 or 1 hides
            // it. For example, doneCount 2 and totalCount 3 shows "2/3".
            if (task.totalCount > 1) {
                Text("${task.doneCount}/${task.totalCount}", color = Color(0xB3FFFFFF), fontSize = (12f * scale).sp, fontFamily = family)
            }
        }
        // The label depends only on done, so unfinished tasks other than bind-phone also show the
        // gold action text even though their row ignores taps.
        val actionText = if (task.done) "已完成" else "去完成"
        Text(
            actionText,
            color = if (task.done) TaskDoneColor else TaskActionColor,
            fontSize = (13f * scale).sp,
            fontFamily = family,
            modifier = Modifier,
        )
    }
}

@Composable
private fun TaskCheck(done: Boolean, scale: Float) {
    // An unfinished task gets a 60% white outline on a transparent fill; a finished one gets a
    // solid green circle with a matching border.
    val borderColor = if (done) TaskDoneColor else Color(0x99FFFFFF)
    Box(
        modifier = Modifier
            .size((20f * scale).dp)
            .clip(CircleShape)
            .background(if (done) TaskDoneColor else Color.Transparent)
            .border((1f * scale).dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (done) {
            // The check mark is drawn in a 10-unit canvas centred in the 20-unit circle. Its
            // points are fractions of the canvas size, so it scales with the layout. The stroke is
            // 16% of the smaller side, which is 1.6 units at scale 1.
            Canvas(modifier = Modifier.size((10f * scale).dp)) {
                val sw = size.minDimension * 0.16f
                drawLine(
                    color = Color.White,
                    start = Offset(size.width * 0.08f, size.height * 0.52f),
                    end = Offset(size.width * 0.38f, size.height * 0.82f),
                    strokeWidth = sw,
                    cap = StrokeCap.Round,
                )
                // The second stroke starts at the first stroke's end point (0.38, 0.82), so the
                // two segments meet at the check's lower corner.
                drawLine(
                    color = Color.White,
                    start = Offset(size.width * 0.38f, size.height * 0.82f),
                    end = Offset(size.width * 0.94f, size.height * 0.18f),
                    strokeWidth = sw,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
