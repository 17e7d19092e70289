/*
 * Draws one home-screen entry card whose height is 18% of the screen height and whose look depends
 * on `isLocked`. A locked card shows only a dimmed panel with a centered label and takes no input.
 * An unlocked card shows a cover image over a white frame, an enter button and a score badge in
 * the bottom-right corner. Tapping the button plays a click sound, enlarges the button for a
 * moment, and calls `onEnterClick` about 100 ms later.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * `backgroundRes` is both the fallback image and the loading image. `coverImage` is used only when
 * it holds some non-blank text.
 */
@Composable
fun HomeEntryCard(
    modifier: Modifier = Modifier,
    backgroundRes: Int = R.drawable.bg_topic_math,
    coverImage: String = "",
    isLocked: Boolean = false,
    highestScore: Int = 0,
    onEnterClick: () -> Unit = {}
) {
    // The player is taken from Koin on composition but used only inside the click handler.
    val soundEffectPlayer: SoundEffectPlayer = koinInject()

    // The height follows screen size: on an 800 dp tall screen the card is 144 dp. The last bottom
    // padding shrinks the content by 4 dp, so a strip of the half-transparent black background
    // stays visible under the inner box.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height((LocalConfiguration.current.screenHeightDp * 0.18f).dp)
            .border(1.dp, Color.Black, RoundedCornerShape(10.dp))
            .background(Color(0x80000000), shape = RoundedCornerShape(10.dp))
            .padding(bottom = 4.dp)
    ) {
        // When unlocked, the white background with 3 dp padding forms a white frame around the
        // image. When locked, that frame is transparent.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isLocked) Color.Transparent else Color.White,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(3.dp)
        ) {
            // The locked branch builds no button, image or score, so a locked card cannot trigger
            // `onEnterClick`.
            if (isLocked) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x80000000), shape = RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("即将开放", color = Color.White, fontSize = 41.sp, fontFamily = appFontFamily, lineHeight = 49.sp)
                }
            } else {
                Box(modifier = Modifier.fillMaxSize()) {
                    // A whitespace-only `coverImage` also falls back to the drawable. The same
                    // drawable is set as placeholder and error, so a failed load looks the same as
                    // no cover.
                    AsyncImage(
                        model = coverImage.ifBlank { backgroundRes },
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                        placeholder = painterResource(backgroundRes),
                        error = painterResource(backgroundRes),
                        contentScale = ContentScale.FillBounds
                    )

                    val source = remember { MutableInteractionSource() }
                    val pressed by source.collectIsPressedAsState()
                    val clickPulse = remember { mutableStateOf(false) }
                    // The button grows to 1.2 while pressed or while the pulse flag is set. The
                    // pulse keeps a very short tap visible even if the press ends before a frame
                    // is drawn.
                    val buttonScale = if (pressed || clickPulse.value) 1.2f else 1f
                    // This scope is cancelled when the card leaves composition. A pending delayed
                    // callback then never runs.
                    val coroutineScope = rememberCoroutineScope()
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 28.dp)
                            .scale(buttonScale)
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(interactionSource = source, indication = LocalIndication.current) {
                                soundEffectPlayer.playClick()
                                clickPulse.value = true
                                // Each tap starts its own coroutine, so rapid repeated taps each
                                // end in a separate `onEnterClick` call.
                                coroutineScope.launch {
                                    // The button stays enlarged for 70 ms and is back at normal
                                    // size for 30 ms before navigation starts, 100 ms in total.
                                    delay(70)
                                    clickPulse.value = false
                                    delay(30)
                                    onEnterClick()
                                }
                            }
                            .border(1.dp, Color.Black, RoundedCornerShape(6.dp))
                            .background(Color(0xFF4297B9), shape = RoundedCornerShape(6.dp))
                            .padding(horizontal = 23.dp, vertical = 3.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Four shifted black copies form an outline behind the white label
                        Box(contentAlignment = Alignment.Center) {
                            Text("进入", color = Color.Black, fontSize = 26.sp, fontFamily = appFontFamily, lineHeight = 31.sp, modifier = Modifier.offset(x = 1.dp))
                            Text("进入", color = Color.Black, fontSize = 26.sp, fontFamily = appFontFamily, lineHeight = 31.sp, modifier = Modifier.offset(x = (-1).dp))
                            Text("进入", color = Color.Black, fontSize = 26.sp, fontFamily = appFontFamily, lineHeight = 31.sp, modifier = Modifier.offset(y = 1.dp))
                            Text("进入", color = Color.Black, fontSize = 26.sp, fontFamily = appFontFamily, lineHeight = 31.sp, modifier = Modifier.offset(y = (-1).dp))
                            Text("进入", color = Color(0xFFFFFFFF), fontSize = 26.sp, fontFamily = appFontFamily, lineHeight = 31.sp)
                        }
                    }

                    // The badge is 120 × 23 dp and pinned to the bottom-end corner. Only its
                    // top-start corner is rounded, so it sits flush against the card's edges.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .width(120.dp)
                            .height(23.dp)
                            .background(Color.White, shape = RoundedCornerShape(topStart = 10.dp))
                            .padding(start = 5.dp, end = 20.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("分值记录：", color = Color.Black, fontSize = 11.sp, lineHeight = 13.sp)
                            // The score is printed as a plain integer, so a zero default shows "0"
                            // and a negative value keeps its minus sign.
                            Text(highestScore.toString(), color = Color(0xFF2F0FE5), fontSize = 11.sp, fontFamily = appFontFamily, lineHeight = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
