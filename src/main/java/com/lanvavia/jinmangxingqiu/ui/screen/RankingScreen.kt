/*
 * Builds a Compose ranking screen for one quiz topic. The first RankingScreen asks
 * RankingViewModel to load the topic and passes its state to the stateless RankingScreen. That one
 * lays out, over a background image, a champion card, a daily/weekly ranking panel, the user's own
 * weekly record, the remaining-attempts card, and the start and return buttons. Sizes and offsets
 * are layout numbers multiplied by factors taken from BoxWithConstraints: one from the width, and
 * two from fixed shares of the height. RankingScreen itself holds only the selected tab and the
 * limit-dialog flag. The start button checks remainingCards when clicked and either starts the
 * challenge or opens the limit dialog.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.RankingItemDto
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The ranking route: loads the topic's boards through RankingViewModel and shows them.
 */
@Composable
fun RankingScreen(
    modifier: Modifier = Modifier,
    topic: QuizTopic,
    onBack: () -> Unit,
    onStart: () -> Unit,
    viewModel: RankingViewModel = koinViewModel()
) {
    // Runs on first composition and again whenever topic changes, asking the view model to load
    // that topic by its name; the effect's coroutine is cancelled when the screen leaves the
    // composition.
    LaunchedEffect(topic) { viewModel.load(topic.name) }
    // Hands over the State object rather than its value, so the stateless overload reads
    // uiState.value itself and its click handler sees the newest count. The arguments are
    // positional: onStart becomes onStartChallenge and onBack becomes onReturnHome, so reordering
    // either overload's parameters would silently swap the two buttons' actions.
    RankingScreen(topic, viewModel.uiState.collectAsState(), onStart, onBack, modifier)
}

/**
 * Stateless layout of the screen, usable with any State<RankingUiState>. Children of the
 * BoxWithConstraints stack at the top-left and are moved down by y offsets computed from the units
 * below. Later children draw over earlier ones, so the dialog, declared last, is on top.
 */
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
        // Worked example: an 800dp tall screen gives the panel 360dp and the champion area 184dp,
        // so rankingUnit is 360 / 436 ≈ 0.83 and championUnit is 184 / 219 ≈ 0.84; a 412dp wide
        // screen makes unit exactly 1.
        val rankingHeight = maxHeight * 0.45f
        val rankingUnit = rankingHeight / 436f
        val championHeight = maxHeight * 0.23f
        val championUnit = championHeight / 219f
        // The champion area fills the top championHeight and the panel starts where it ends; in
        // the example, cardsTop is 184 + 360 = 544dp.
        val rankingTop = championHeight
        // The cards below are placed relative to the bottom of the ranking panel.
        val cardsTop = rankingTop + rankingHeight

        // Reading uiState.value here subscribes this composable to the state, so each new
        // RankingUiState recomposes the whole screen. week and today may be null, and each use
        // below falls back to a default.
        val data = uiState.value
        val week = data.week
        val today = data.today
        // Show the weekly champion, falling back to today's.
        val champion = week?.champion ?: today?.champion
        // remember without a key keeps the chosen tab across recompositions and starts on the
        // daily tab. A new topic does not reset it, and it is lost when the composition is
        // recreated, for example on a configuration change, because it is not saved state.
        val isTodayTab = remember { mutableStateOf(true) }
        // Set only by the start button when no attempts remain, and cleared only by the dialog's
        // callback.
        val showChallengeLimitDialog = remember { mutableStateOf(false) }

        // The card uses the width unit horizontally and championUnit vertically; both are passed
        // as raw Float values because the children build their own dp and sp values from them.
        ChampionCard(
            unit.value,
            championUnit.value,
            topic,
            champion,
            data.topTitle,
            data.bottomTitle
        )
        // The list follows the tab: the daily board while isTodayTab is true, otherwise the weekly
        // one. The tab callback writes straight into isTodayTab, which recomposes this screen with
        // the other list.
        RankingPanel(
            unit.value,
            rankingUnit.value,
            rankingHeight.value,
            isTodayTab.value,
            { isTodayTab.value = it },
            if (isTodayTab.value) {
                // A null board becomes an empty list, so the panel still shows its tabs and an
                // empty card.
                today?.list.orEmpty()
            } else {
                week?.list.orEmpty()
            },
            Modifier.offset(y = rankingTop)
        )

        // The personal record always comes from the weekly board's me entry, whichever tab is
        // selected; a null entry shows the card's defaults.
        MyRecordCard(
            unit.value,
            week?.me,
            Modifier.offset(y = cardsTop + unit * 5f)
        )
        // Offsets are counted from cardsTop in width units: record card at 5, recovery card at 87,
        // buttons at 136. With unit 1 and the 800dp example, that puts them at 549, 631 and 680dp.
        DailyRecoveryCard(
            unit.value,
            data.remainingCards,
            Modifier.offset(y = cardsTop + unit * 87f)
        )
        // The Box is 273 units wide: the 163-unit start button on the left, a 10-unit gap, then
        // the 100-unit return button at x 173.
        Box(
            modifier = Modifier.offset(y = cardsTop + unit * 136f).width(unit * 273f)
        ) {
            StartChallengeButton(unit.value) {
                // Reads the state at click time instead of the data captured during composition,
                // so the latest count is used. A count of zero or less opens the limit dialog
                // instead of starting.
                if (uiState.value.remainingCards > 0) {
                    onStartChallenge()
                } else {
                    showChallengeLimitDialog.value = true
                }
            }
            // The y offset of 6 centres the 57-unit return button against the 69-unit start
            // button, since (69 - 57) / 2 = 6.
            ReturnButton(
                unit.value,
                onReturnHome,
                Modifier.offset(x = unit * 173f, y = unit * 6f)
            )
        }
        // The lambda sets the flag false, so whenever the dialog invokes it the dialog leaves the
        // composition.
        if (showChallengeLimitDialog.value) {
            ChallengeLimitDialog(
                "\u4eca\u65e5\u6311\u6218\u6b21\u6570\u5df2\u7528\u5b8c",
                { showChallengeLimitDialog.value = false }
            )
        }
    }
}

// The champion card composable and the outline colour it draws its text with.
// OutlinedText is declared elsewhere in this file.
private val OutlineColor = Color(0xFF0D204D)

/**
 * Draws the champion board: a title ribbon, the champion's avatar, a label above it, the score and
 * the correct-answer count. scale sizes widths and fonts, and hs sizes heights and vertical
 * offsets. A null champion shows 0 for both numbers and the default avatar.
 */
@Composable
private fun ChampionCard(
    scale: Float,
    hs: Float,
    topic: QuizTopic,
    champion: RankingItemDto?,
    topTitle: String,
    bottomTitle: String
) {
    val score = champion?.score ?: 0
    val correctCount = champion?.correctCount ?: 0
    val avatar = champion?.avatar ?: ""
    // With hs equal to championUnit, cardH is 219 * championHeight / 219, so the card's height
    // equals the champion area's height exactly.
    val cardW = 351f * scale
    val cardH = 219f * hs
    Box(
        modifier = Modifier.width(cardW.dp).height(cardH.dp)
    ) {
        // 金榜图层，上移6、右移17
        Box(
            modifier = Modifier
                .width(316f * scale .dp)
                .height(225f * hs .dp)
                .offset(x = (17f * scale).dp, y = (-6f * hs).dp)
        ) {
            Image(
                painter = painterResource(R.drawable.bg_champion_board),
                contentDescription = null,
                modifier = Modifier
                    .width(316f * scale.dp)
                    .height(225f * hs.dp)
            )
            // 标题飘带
            Box(
                modifier = Modifier
                    .offset(x = (66f * scale).dp, y = (43f * hs).dp)
                    .width((184f * scale).dp)
                    .height((59f * hs).dp)
            ) {
                // The ribbon box is 184 units wide at x 66, so its centre is 66 + 92 = 158, half
                // of the 316-unit board. The 26-unit end pieces sit at its edges, and the 140-unit
                // middle is centred between them.
                Image(painterResource(R.drawable.ribbon_end_left), null,
                    modifier = Modifier.size((26f * scale).dp, (47f * hs).dp).align(Alignment.CenterStart))
                Box(
                    modifier = Modifier
                        .width((140f * scale).dp).height((48f * hs).dp)
                        .align(Alignment.Center)
                ) {
                    // The two title lines are pinned to the top and bottom of the 48-unit middle
                    // box. ifBlank also treats empty or whitespace-only titles from the state as
                    // missing and uses the topic's own titles instead.
                    OutlinedText(
                        topTitle.ifBlank { topic.topTitle }, (20f * scale).sp, (24f * scale).sp,
                        scale, Modifier.align(Alignment.TopCenter)
                    )
                    OutlinedText(
                        bottomTitle.ifBlank { topic.bottomTitle }, (20f * scale).sp, (24f * scale).sp,
                        scale, Modifier.align(Alignment.BottomCenter)
                    )
                }
                Image(painterResource(R.drawable.ribbon_end_right), null,
                    modifier = Modifier.size((26f * scale).dp, (47f * hs).dp).align(Alignment.CenterEnd))
            }
            // 头像 70×70
            if (avatar.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.default_avatar),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (111f * hs).dp).size((70f * scale).dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Coil loads the URL asynchronously and paints the default avatar on error. Only
                // error is set, so nothing is shown while loading; a blank URL never reaches this
                // branch.
                AsyncImage(
                    model = avatar, contentDescription = null,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (111f * hs).dp).size((70f * scale).dp).clip(CircleShape),
                    error = painterResource(R.drawable.default_avatar),
                    contentScale = ContentScale.Crop
                )
            }
            // 分数
            Text(
                text = "${score}分", modifier = Modifier.align(Alignment.TopCenter).offset(y = (165f * hs).dp),
                color = Color(0xFFFFFF00), fontSize = (20f * scale).sp, fontFamily = appFontFamily,
            )
            // 上届冠军
            Box(modifier = Modifier.align(Alignment.TopCenter).offset(y = (104f * hs).dp),) {
                // The label is built one character per Box. Four dark copies, shifted 1*scale dp
                // right, left, down and up, sit under a white copy, giving each glyph a dark rim
                // without the Stroke style OutlinedText uses.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    "上届冠军".forEach { ch ->
                        Box {
                            // 描边：上下左右各偏移1
                            val ol = (1f * scale).dp
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(x = ol))
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(x = -ol))
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(y = ol))
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(y = -ol))
                            // 白字
                            Text(ch.toString(), color = Color.White, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp)
                        }
                    }
                }
            }
            // 答对题数
            Text(
                text = "答对${correctCount}题", modifier = Modifier.align(Alignment.TopCenter).offset(y = (189f * hs).dp),
                color = Color(0xFFFF6B00), fontSize = (15f * scale).sp, fontFamily = appFontFamily,
                lineHeight = (18f * scale).sp,
            )
        }
    }
}

// Ranking panel: daily and weekly tab header with the highlighted underline,
// and below it a card holding the scrollable list of ranking rows.
@Composable
private fun RankingPanel(scale: Float, vs: Float, panelHeight: Float, isDailyTab: Boolean, onTabChange: (Boolean) -> Unit, list: List<RankingItemDto>, modifier: Modifier = Modifier) {
    // The sound player is injected from Koin and shared by both tab clicks.
    val player: SoundEffectPlayer = koinInject()
    val tabActiveColor = Color(0xFF64D2DA)
    val tabInactiveColor = Color(0x59000000)
    // The panel is 370 width units wide. The card's 12-unit side padding leaves 346, which is
    // exactly the 68 + 150 + 128 units of a RankingRow's three segments.
    val panelW = 370f * scale
    // Heights use vs: the 54-unit tab strip plus the 380-unit card take 434 of the 436 units the
    // screen gives the panel.
    val tabH = 54f * vs
    val cardH = 380f * vs
    val tabW = 185f * scale
    val tabRadius = 20f * scale
    val tabPad = 3f * scale
    val hPad = 12f * scale
    val vPad = 5f * vs
    // The outer height comes from the caller in dp, so the panel fills its share of the screen.
    // Children stack from the top-left, and the card is moved below the tabs by an offset rather
    // than a Column.
    Box(modifier.width(panelW.dp).height(panelHeight.dp).padding(bottom = (10f * vs).dp), contentAlignment = Alignment.TopStart) {
        Box(Modifier.width(panelW.dp).height(tabH.dp), contentAlignment = Alignment.TopStart) {
            val dailyInteraction = remember { MutableInteractionSource() }
            // The click lambda is remembered per player and callback, so the same instance is
            // reused across recompositions. It plays the click sound before switching the tab, and
            // indication = null removes the press ripple.
            val onDailyClick = remember(player, onTabChange) { { player.playClick(); onTabChange(true) } }
            // Each tab is a translucent dark frame with 3-unit padding; the inner box takes the
            // active colour only on the selected tab, so that tab shows a coloured face inside a
            // dark rim. The label size reuses tabRadius, 20 units.
            Box(Modifier.width(tabW.dp).height(tabH.dp).clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(tabInactiveColor).padding(tabPad.dp).clickable(interactionSource = dailyInteraction, indication = null, onClick = onDailyClick), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(if (isDailyTab) tabActiveColor else Color.Transparent), contentAlignment = Alignment.Center) {
                    Text("今日排名", color = Color.White, fontSize = tabRadius.sp, fontFamily = appFontFamily)
                }
            }
            val weeklyInteraction = remember { MutableInteractionSource() }
            val onWeeklyClick = remember(player, onTabChange) { { player.playClick(); onTabChange(false) } }
            // The weekly tab has the same shape, shifted right by one tab width, so the two
            // 185-unit tabs span the 370-unit panel. Its colours are the inverse of the daily
            // tab's.
            Box(Modifier.offset(x = tabW.dp).width(tabW.dp).height(tabH.dp).clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(tabInactiveColor).padding(tabPad.dp).clickable(interactionSource = weeklyInteraction, indication = null, onClick = onWeeklyClick), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(if (isDailyTab) Color.Transparent else tabActiveColor), contentAlignment = Alignment.Center) {
                    Text("周排名", color = Color.White, fontSize = tabRadius.sp, fontFamily = appFontFamily)
                }
            }
            // The underline starts at y 48 and is 6 units tall, so it ends at the tabs' 54-unit
            // bottom. Placed at x 3 with width 364, it leaves 3 units free on each side of the
            // 370-unit strip.
            Box(Modifier.offset(x = tabPad.dp, y = (48f * vs).dp).width((364f * scale).dp).height((6f * vs).dp).clip(RoundedCornerShape(tabPad.dp)).background(tabActiveColor))
        }
        // Modifier order matters: the size is fixed first, offset moves the card below the tabs,
        // clip rounds only the bottom corners, and padding comes last so the rows sit inset inside
        // the coloured background.
        val cardModifier = Modifier.width(panelW.dp).height(cardH.dp).offset(y = tabH.dp).clip(RoundedCornerShape(bottomStart = tabRadius.dp, bottomEnd = tabRadius.dp)).background(tabInactiveColor).padding(start = hPad.dp, top = vPad.dp, end = hPad.dp, bottom = (8f * vs).dp)
        Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
            val scrollState = rememberScrollState()
            // The scrolled Column composes every row at once. The scroll state is remembered and
            // shared by both tabs, so the scroll position carries over when the tab switches.
            Column(modifier = Modifier.verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(vPad.dp), horizontalAlignment = Alignment.Start) {
                for (dto in list) {
                    // Ranks 1, 2 and 3 get their own row and badge colours. Any other value,
                    // including 0 or a negative, takes the default blue pair, which matches
                    // RankingRow's own defaults.
                    val (rowBg, badgeBg) = when (dto.rank) {
                        1 -> Color(0xFFFFA60F) to Color(0xFFED9600)
                        2 -> Color(0xFFD0DAEE) to Color(0xFFEDFCFC)
                        3 -> Color(0xFFFFB873) to Color(0xFFFFE2B8)
                        else -> Color(0xFF6F8FE8) to Color(0xFF9FB3F7)
                    }
                    // The row's answer count is the item's correctCount.
                    RankingRow(scale = scale, vs = vs, rank = dto.rank, nickname = dto.nickname, avatar = dto.avatar, answerCount = dto.correctCount, score = dto.score, rowBg = rowBg, badgeBg = badgeBg)
                }
            }
        }
    }
}

/**
 * Draws one fixed-height row as three side-by-side segments placed by x offsets: a 68-unit badge
 * cell, a 150-unit avatar and nickname cell, and a 128-unit score cell. Each segment paints its
 * own background, and the outer Box clips them to rounded corners and adds the border.
 */
@Composable
private fun RankingRow(
    scale: Float,
    vs: Float,
    rank: Int,
    nickname: String,
    avatar: String,
    answerCount: Int,
    score: Int,
    rowBg: Color = Color(0xFF6F8FE8),
    badgeBg: Color = Color(0xFF9FB3F7),
    scorePillBg: Color = Color(0x7A606069),
) {
    // The top three ranks use their own badge image and every other rank shares one, matching the
    // colour choice in RankingPanel.
    val badgeRes = when (rank) {
        1 -> R.drawable.badge_rank1
        2 -> R.drawable.badge_rank2
        3 -> R.drawable.badge_rank3
        else -> R.drawable.badge_rank_other
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((60f * vs).dp)
            .clip(RoundedCornerShape((10f * scale).dp))
            .background(Color.Transparent)
            .border((1f * scale).dp, Color.Black, RoundedCornerShape((10f * scale).dp))
            .bottomShadow(
                cornerRadius = (10f * scale).dp,
                shadowHeight = (4f * vs).dp,
                innerStrength = (1f * vs).dp,
                shadowColor = Color(0x80000000),
            ),
    ) {
        Box(
            modifier = Modifier.offset(x = (0f * scale).dp, y = (0f * vs).dp).width((68f * scale).dp).height((60f * vs).dp).background(badgeBg),
            contentAlignment = Alignment.Center,
        ) {
            Image(painter = painterResource(id = badgeRes), contentDescription = null, modifier = Modifier.fillMaxSize().padding((8f * scale).dp))
            // The rank number is drawn over the badge in translucent black, lifted by 5 height
            // units.
            Text("$rank", color = Color(0x52000000), fontSize = (16f * scale).sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily, modifier = Modifier.align(Alignment.Center).offset(y = (-5f * vs).dp))
        }

        Box(
            modifier = Modifier.offset(x = (68f * scale).dp, y = (0f * vs).dp).width((150f * scale).dp).height((60f * vs).dp).background(rowBg).padding(start = (5f * scale).dp, top = (5f * vs).dp, end = (50f * scale).dp, bottom = (5f * vs).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The default avatar painter is both the image for a blank URL and the placeholder
            // while a remote avatar loads; unlike the champion and record cards, no error painter
            // is set here.
            val placeholder = painterResource(id = R.drawable.default_avatar)
            if (avatar.isBlank()) {
                Image(painter = placeholder, contentDescription = null, modifier = Modifier.size((50f * scale).dp).clip(CircleShape).border((1f * scale).dp, Color.Black, CircleShape), contentScale = ContentScale.Crop)
            } else {
                AsyncImage(model = avatar, contentDescription = null, modifier = Modifier.size((50f * scale).dp).clip(CircleShape).border((1f * scale).dp, Color.Black, CircleShape), placeholder = placeholder, contentScale = ContentScale.Crop)
            }
            // The nickname starts 60 units in, to the right of the 50-unit avatar, and stays on
            // one line because wrapping is off.
            Text(nickname, color = Color.White, fontSize = (16f * scale).sp, softWrap = false, maxLines = 1, modifier = Modifier.offset(x = (60f * scale).dp, y = (11f * vs).dp))
        }

        Box(
            modifier = Modifier.offset(x = (218f * scale).dp, y = (0f * vs).dp).width((128f * scale).dp).height((60f * vs).dp).background(rowBg).padding(start = (22f * scale).dp, top = (8f * vs).dp, end = (22f * scale).dp, bottom = (10f * vs).dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("答对${answerCount}题", color = Color.White, fontSize = (14f * scale).sp, fontFamily = appFontFamily, lineHeight = (17f * scale).sp)
                // The score sits in a rounded translucent pill of 83 by 25 units below the answer
                // count; both of its dimensions use scale, not vs.
                Box(modifier = Modifier.size((83f * scale).dp, (25f * scale).dp).background(scorePillBg, RoundedCornerShape((5f * scale).dp)).padding(start = (4f * scale).dp, top = (0f * scale).dp, end = (5f * scale).dp, bottom = (1f * scale).dp), contentAlignment = Alignment.Center) {
                    Text("${score}分", color = Color(0xFFFFFF00), fontSize = (20f * scale).sp, fontFamily = appFontFamily, lineHeight = (24f * scale).sp, softWrap = false)
                }
            }
        }
    }
}

// Card with the current user's avatar, nickname, score and weekly rank.
@Composable
private fun MyRecordCard(scale: Float, dto: RankingItemDto?, modifier: Modifier = Modifier) {
    // A null dto shows a fixed default nickname, score 0, the default avatar and "1000+" as the
    // weekly rank; otherwise the rank is shown as its number.
    val nickname = dto?.nickname ?: "我"
    val score = dto?.score ?: 0
    val rank = dto?.rank?.let { ranking -> ranking.toString() } ?: "1000+"
    val avatar = dto?.avatar ?: ""
    // Every size here uses only the width unit, so the card keeps its 335 by 77 proportions
    // whatever the screen height.
    Box(
        modifier = modifier
            .width((335 * scale).dp)
            .height((77 * scale).dp)
            .clip(RoundedCornerShape((10 * scale).dp))
            .border((1 * scale).dp, Color.Black, RoundedCornerShape((10 * scale).dp))
            .background(Color(0xFF6EB858))
            .bottomShadow((10 * scale).dp, (4 * scale).dp, (1 * scale).dp, Color(0x80000000))
    ) {
        Box(
            modifier = Modifier
                .offset(x = (30 * scale).dp, y = (4 * scale).dp)
                .width((60 * scale).dp)
                .height((70 * scale).dp)
        ) {
            // One modifier is shared by both avatar branches, so the blank and remote cases get
            // the same size, circle and border.
            val imgModifier = Modifier
                .size((60 * scale).dp)
                .clip(CircleShape)
                .border((1 * scale).dp, Color.Black, CircleShape)
            if (avatar.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.default_avatar),
                    contentDescription = null,
                    modifier = imgModifier,
                    contentScale = ContentScale.Crop
                )
            } else {
                AsyncImage(
                    model = avatar,
                    contentDescription = null,
                    modifier = imgModifier,
                    contentScale = ContentScale.Crop,
                    error = painterResource(R.drawable.default_avatar)
                )
            }
            Text(
                text = nickname,
                fontSize = (14 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (50 * scale).dp)
            )
        }
        // The score column at x 113 and the rank column at x 218 are both 96 units wide, leaving a
        // 9-unit gap, since 113 + 96 = 209.
        Box(
            modifier = Modifier
                .width((96 * scale).dp)
                .offset(x = (113 * scale).dp, y = (8 * scale).dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                text = "分值记录",
                fontSize = (13 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                modifier = Modifier.offset(y = (6 * scale).dp)
            )

            // The pill starts 22 units down: the caption is shifted 6 units and its line is 16
            // units tall, so the two do not overlap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (22 * scale).dp)
                    .clip(RoundedCornerShape((5 * scale).dp))
                    .background(Color(0x80000000))
                    .padding(top = (6 * scale).dp, bottom = (6 * scale).dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${score}分",
                    fontSize = (18 * scale).sp,
                    lineHeight = (16 * scale).sp,
                    color = Color(0xFFDBFC00),
                    fontFamily = appFontFamily
                )
            }
        }
        Box(
            modifier = Modifier
                .offset(x = (218 * scale).dp, y = (8 * scale).dp)
                .width((96 * scale).dp)
                .height((56 * scale).dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "周排名",
                fontSize = (13 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (6 * scale).dp)
            )
            // rank is already a string, either the number or the fallback, and is kept to one
            // line.
            Text(
                text = rank,
                fontSize = (16 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                fontFamily = appFontFamily,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (28 * scale).dp)
            )
        }
    }
}

// Daily recovery card: a small layered widget whose sizes and offsets all scale with one factor.
@Composable
private fun DailyRecoveryCard(
    scale: Float,
    remainingCards: Int,
    modifier: Modifier = Modifier
) {
    // The card is 150 by 39 width units; every inner size and offset uses the same factor, so it
    // scales uniformly.
    Box(
        modifier = modifier
            .width((150f * scale).dp)
            .height((39f * scale).dp)
    ) {
        // The count pill is 81 by 25 units at (6, 7); the refresh icon overlaps its left end,
        // which is why the number is pushed 15 units right of centre.
        Box(
            modifier = Modifier
                .offset((6f * scale).dp, (7f * scale).dp)
                .width((81f * scale).dp)
                .height((25f * scale).dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xB3171313), RoundedCornerShape((50f * scale).dp)),
                contentAlignment = Alignment.Center
            ) {
                // includeFontPadding = false removes the extra Android font padding so the digits
                // centre vertically in the 25-unit pill; 18.sp * scale multiplies the TextUnit
                // directly.
                Text(
                    text = remainingCards.toString(),
                    color = Color.White,
                    fontFamily = appFontFamily,
                    fontSize = 18.sp * scale,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    modifier = Modifier.offset(x = (15f * scale).dp)
                )
            }
            // Declared after the pill, so the icon paints on top of it; the -116 degree rotation
            // turns it about its own centre after sizing.
            Image(
                painter = painterResource(id = R.drawable.ic_daily_refresh),
                contentDescription = null,
                modifier = Modifier
                    .offset((-2f * scale).dp, (2f * scale).dp)
                    .size((31f * scale).dp, (21f * scale).dp)
                    .rotate(-116f)
            )
        }
        // The caption starts at x 92, 5 units past the pill's right edge at 6 + 81 = 87.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = (92f * scale).dp, top = (11f * scale).dp)
                .height((19f * scale).dp)
        ) {
            Text(
                text = "（每日恢复）",
                color = Color.White,
                fontSize = 10.sp * scale,
                lineHeight = 16.sp * scale,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(bottom = (2f * scale).dp, top = (1f * scale).dp)
            )
        }
    }
}

/** "开始挑战" button. */
@Composable
private fun StartChallengeButton(scale: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Draws the yellow start button: an outlined title, and below it a dark pill with the refresh
    // icon, laid out like the recovery card. Clicks go through startChallengeButtonClick.
    val soundPlayer = koinInject<SoundEffectPlayer>()
    Box(
        modifier = modifier
            .width((163 * scale).dp)
            .height((69 * scale).dp)
            .clip(RoundedCornerShape((10 * scale).dp))
            .clickable {
                startChallengeButtonClick(soundPlayer, onClick)
            }
            .border((1 * scale).dp, Color.Black, RoundedCornerShape((10 * scale).dp))
            .background(Color(0xFFE9C80C))
            .bottomShadow(
                (10 * scale).dp,
                shadowHeight = (8 * scale).dp,
                innerStrength = (2 * scale).dp,
                shadowColor = Color(0x80000000),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // 描边标题
        OutlinedText(
            text = "开始挑战",
            fontSize = (27 * scale).sp,
            lineHeight = (16 * scale).sp,
            scale = scale,
            modifier = Modifier.align(Alignment.TopCenter).offset(y = (2 * scale).dp),
        )

        // 下方次数徽章
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (27 * scale).dp)
                .width((96 * scale).dp)
                .height((35 * scale).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The large start padding keeps the centred text clear of the icon drawn next, which
            // overlaps the pill's left end.
            Box(
                modifier = Modifier
                    .offset(x = (15 * scale).dp, y = (5 * scale).dp)
                    .width((78 * scale).dp)
                    .height((21 * scale).dp)
                    .background(Color(0xB3171313), RoundedCornerShape((50 * scale).dp))
                    .border((1 * scale).dp, Color.Black, RoundedCornerShape((50 * scale).dp))
                    .padding(start = (46 * scale).dp, top = (2 * scale).dp, end = (27 * scale).dp, bottom = (3 * scale).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "1",
                    color = Color.White,
                    fontSize = (14 * scale).sp,
                    fontFamily = appFontFamily,
                    lineHeight = (16 * scale).sp,
                )
            }
            Image(
                painter = painterResource(R.drawable.ic_daily_refresh),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (14 * scale).dp, y = (8 * scale).dp)
                    .size(width = (26 * scale).dp, height = (18 * scale).dp)
                    .rotate(-116f),
            )
        }
    }
}

/**
 * Order matters: the sound plays first and the callback runs after, so the sound also plays when
 * the callback only opens the limit dialog.
 */
private fun startChallengeButtonClick(
    player: SoundEffectPlayer,
    onStartGame: () -> Unit
) {
    player.playClick()
    onStartGame()
}

@Composable
private fun ReturnButton(
    ratio: Float,
    onReturn: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every size scales with ratio, the width unit, on both axes.
    val player = koinInject<SoundEffectPlayer>()
    val corner = 10f * ratio
    val buttonWidth = (100f * ratio).dp
    val buttonHeight = (57f * ratio).dp
    val borderWidth = (1f * ratio).dp
    val labelSize = (23f * ratio).sp
    val labelLineHeight = (28f * ratio).sp
    val cornerRadius = corner.dp
    val shadowHeight = (6f * ratio).dp
    val shadowStrength = (2f * ratio).dp
    // Plays the click sound before running the return action
    val onClick = remember(player, onReturn) {
        { player.playClick(); onReturn() }
    }
    // The button is 100 by 57 units with a 10-unit corner, filling the 100-unit slot RankingScreen
    // leaves at x 173.
    Box(
        modifier = modifier
            .width(buttonWidth)
            .height(buttonHeight)
            .clip(RoundedCornerShape(cornerRadius))
            .clickable(onClick = onClick)
            .border(borderWidth, Color.Black, RoundedCornerShape(cornerRadius))
            .background(Color(0xFFFF5973))
            .bottomShadow(cornerRadius, shadowHeight, shadowStrength, Color(0x6E000000)),
        contentAlignment = Alignment.Center
    ) {
        // No modifier is passed, so the Box's contentAlignment centres the label.
        OutlinedText(
            "返回",
            labelSize,
            labelLineHeight,
            ratio
        )
    }
}

// Draws each character twice: a stroked outline underneath and a white fill on top.
@Composable
private fun OutlinedText(text: String, fontSize: TextUnit, lineHeight: TextUnit, scale: Float, modifier: Modifier = Modifier) {
    // The stroke width is given in sp and converted to pixels with the current density, so the
    // outline grows with the user's font scale as the glyphs do; at scale 1 it is 2sp.
    val density = LocalDensity.current
    val strokeWidth = with(density) { (2f * scale).sp.toPx() }
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Each character gets its own Box, so its outline and fill copies line up exactly; laying
        // out per character also means no shaping or kerning between characters.
        for (ch in text) {
            val s = ch.toString()
            Box(contentAlignment = Alignment.TopStart) {
                // The Stroke draw style paints only the glyph outline; the white copy declared
                // after it fills the glyph on top.
                Text(text = s, color = OutlineColor, fontSize = fontSize, fontFamily = appFontFamily, lineHeight = lineHeight, style = TextStyle(drawStyle = Stroke(width = strokeWidth)))
                Text(text = s, color = Color.White, fontSize = fontSize, fontFamily = appFontFamily, lineHeight = lineHeight)
            }
        }
    }
}
