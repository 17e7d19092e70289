/*
 * Builds the app's route graph and the tabbed main screen. AppNavHost maps each route string to a
 * screen and wires every screen's callbacks back to the one NavHostController, so forward actions
 * push a route while back or success actions pop the stack. The "main" route hosts MainScreen,
 * which switches four tab bodies by an index rather than by nested navigation. MainScreen also
 * layers a notice dialog, an exchange sheet and a full-screen tip over those tabs. Tab callbacks
 * either push routes from this graph or flip MainScreen's own flags, so tab choice and overlays
 * exist only inside MainScreen.
 */
package com.lanvavia.jinmangxingqiu.ui.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.screen.DailyScreen
import com.lanvavia.jinmangxingqiu.ui.screen.HomeScreen
import com.lanvavia.jinmangxingqiu.ui.screen.LoginScreen
import com.lanvavia.jinmangxingqiu.ui.screen.LoginViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.ManualExchangeSheet
import com.lanvavia.jinmangxingqiu.ui.screen.NotificationDialog
import com.lanvavia.jinmangxingqiu.ui.screen.NotificationViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.ProfileScreen
import com.lanvavia.jinmangxingqiu.ui.screen.PromotionScreen
import com.lanvavia.jinmangxingqiu.ui.screen.QuizTopic
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * startDestination should name one of the route patterns registered below, such as "login" or
 * "main". Every route here is a plain string, and parameterised ones take their value from the
 * path segment in braces.
 */
@Composable
fun AppNavHost(navController: NavHostController, startDestination: String) {
    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            // koinViewModel resolves against the current back stack entry, so this LoginViewModel
            // lives as long as the login entry does.
            val vm = koinViewModel<LoginViewModel>()
            LoginScreen(
                viewModel = vm,
                onLoginSuccess = {
                    navController.navigate("main") {
                        // Removing the login entry, inclusive, on success means pressing back from
                        // main does not return to the login form.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onOpenAgreement = { type -> navController.navigate(Routes.agreement(type)) },
            )
        }

        composable("main") {
            MainScreen(navController)
        }

        composable(
            "quiz/{topic}",
            arguments = listOf(navArgument("topic") { type = NavType.StringType })
        ) { backStackEntry ->
            val topicRaw = backStackEntry.arguments?.getString("topic")
            // A missing or unknown topic falls back to MATH instead of failing, so "quiz/FOO"
            // opens the MATH quiz. Matching is on the exact, case-sensitive enum name, so callers
            // must pass topic.name.
            val topic = QuizTopic.entries.firstOrNull { it.name == topicRaw } ?: QuizTopic.MATH
            com.lanvavia.jinmangxingqiu.ui.screen.QuizScreen(
                modifier = Modifier.fillMaxSize(),
                topic = topic,
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            "ranking/{topic}",
            arguments = listOf(navArgument("topic") { type = NavType.StringType })
        ) { backStackEntry ->
            val topicRaw = backStackEntry.arguments?.getString("topic")
            // This uses the same MATH fallback as the quiz route. onStart pushes the quiz on top
            // of the ranking, so back from the quiz lands on this ranking again.
            val topic = QuizTopic.entries.firstOrNull { it.name == topicRaw } ?: QuizTopic.MATH
            com.lanvavia.jinmangxingqiu.ui.screen.RankingScreen(
                modifier = Modifier.fillMaxSize(),
                topic = topic,
                onBack = { navController.popBackStack() },
                onStart = { navController.navigate(Routes.quiz(topic.name)) }
            )
        }

        // Withdraw can push its record list or bind_phone. Both are popped back to here when they
        // finish.
        composable("withdraw") {
            com.lanvavia.jinmangxingqiu.ui.screen.WithdrawScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() },
                onViewRecords = { navController.navigate("withdraw_record") },
                onOpenBindPhone = { navController.navigate("bind_phone") }
            )
        }

        composable("withdraw_record") {
            com.lanvavia.jinmangxingqiu.ui.screen.WithdrawRecordScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() }
            )
        }

        // Saving only pops back. Persisting the profile is left to EditProfileScreen itself.
        composable("edit_profile") {
            com.lanvavia.jinmangxingqiu.ui.screen.EditProfileScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() },
                onSave = { navController.popBackStack() },
                onOpenBindPhone = { navController.navigate("bind_phone") },
                onOpenChangePhone = { navController.navigate("change_phone") }
            )
        }

        composable("pack_task") {
            com.lanvavia.jinmangxingqiu.ui.screen.PackTaskScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() }
            )
        }

        composable("newbie_task") {
            com.lanvavia.jinmangxingqiu.ui.screen.NewbieTaskScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() },
                onBindPhoneAndSign = { navController.navigate("bind_phone") }
            )
        }

        // bind_phone is pushed from withdraw, edit_profile and newbie_task. Success and back both
        // pop, so the user returns to whichever screen opened it.
        composable("bind_phone") {
            com.lanvavia.jinmangxingqiu.ui.screen.BindPhoneScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() },
                onSuccess = { navController.popBackStack() }
            )
        }

        composable("change_phone") {
            com.lanvavia.jinmangxingqiu.ui.screen.ChangePhoneScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() },
                onSuccess = { navController.popBackStack() }
            )
        }

        composable("bind_invite") {
            com.lanvavia.jinmangxingqiu.ui.screen.BindInviteScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() },
                onSuccess = { navController.popBackStack() }
            )
        }

        // Unlike agreement, scope has no default here and is passed on as null when the argument
        // is absent.
        composable(
            "asset_record/{scope}",
            arguments = listOf(navArgument("scope") { type = NavType.StringType })
        ) { backStackEntry ->
            val scope = backStackEntry.arguments?.getString("scope")
            com.lanvavia.jinmangxingqiu.ui.screen.AssetRecordScreen(
                modifier = Modifier.fillMaxSize(),
                scope = scope,
                onBack = { navController.popBackStack() },
                onOpenTributeLock = { navController.navigate("tribute_lock") }
            )
        }

        composable("tribute_lock") {
            com.lanvavia.jinmangxingqiu.ui.screen.TributeLockScreen(
                modifier = Modifier.fillMaxSize(),
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            "agreement/{type}",
            arguments = listOf(navArgument("type") { type = NavType.StringType })
        ) { backStackEntry ->
            val type = backStackEntry.arguments?.getString("type") ?: "user"
            com.lanvavia.jinmangxingqiu.ui.screen.AgreementScreen(
                type = type,
                onBack = { navController.popBackStack() }
            )
        }
    }
}

/** 底部导航的一项：文字与图标。 */
private data class BottomNavItem(val label: String, val icon: ImageVector)

/**
 * The list order fixes the tab indices used by MainScreen's selectedIndex and its when branch: 0
 * home, 1 promotion, 2 daily, 3 profile. Reordering this list without changing that branch would
 * pair labels with the wrong bodies.
 */
private val navItems = listOf(
    BottomNavItem("首页", Icons.Filled.Home),
    BottomNavItem("推广", Icons.Filled.Star),
    BottomNavItem("日常", Icons.Filled.List),
    BottomNavItem("我的", Icons.Filled.Person),
)

/**
 * MainScreen renders the bottom bar and the selected tab body over a per-tab background. It also
 * shows overlays driven by local flags and by the notification ViewModel's notice stream.
 */
@Composable
private fun MainScreen(navController: NavController) {
    /**
     * rememberSaveable keeps the chosen tab across recreation and while main sits under a pushed
     * route, so coming back from withdraw restores the same tab. The flags below use plain
     * remember and reset to false whenever MainScreen re-enters composition.
     */
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    var showHomeTip by remember { mutableStateOf(false) }
    /**
     * Set by the daily tab's promoter action and cleared by the promotion tab's confirm callback.
     * It carries one request across the tab switch.
     */
    var openBindInviteOnPromotion by remember { mutableStateOf(false) }
    var showExchangeSheet by remember { mutableStateOf(false) }

    val soundPlayer = koinInject<SoundEffectPlayer>()
    val notificationVm = koinViewModel<NotificationViewModel>()
    val noticeDto = notificationVm.notice.collectAsState().value
    /**
     * Keyed on Unit, the effect starts once each time MainScreen enters composition, not on
     * recomposition. Any guard against repeated loads has to live inside loadOnce.
     */
    androidx.compose.runtime.LaunchedEffect(Unit) {
        notificationVm.loadOnce()
    }
    /**
     * The dialog stays up while notice holds a value. Confirming goes to the ViewModel, and notice
     * must become null there for the dialog to close.
     */
    noticeDto?.let { dto ->
        NotificationDialog(
            title = dto.title,
            message = dto.content,
            onConfirm = notificationVm::confirm
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Only the home tab gets the cropped image. The other tabs get a flat colour, which shows
        // through because the Scaffold below has a transparent container.
        if (selectedIndex == 0) {
            Image(
                painter = painterResource(id = R.drawable.bg_main),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF8F7F5))
            )
        }

        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Tapping the tab that is already selected still plays the click and writes
                    // the same index, which causes no tab change.
                    navItems.forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = selectedIndex == index,
                            onClick = {
                                soundPlayer.playClick()
                                selectedIndex = index
                            },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) }
                        )
                    }
                }
            },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.navigationBars
        ) { innerPadding ->
            val contentModifier = Modifier.padding(innerPadding)
            // Only the selected tab is composed. Switching tabs disposes the previous body, so
            // remembered state inside a tab is lost unless that tab saves or hoists it.
            when (selectedIndex) {
                0 -> HomeScreen(
                    modifier = contentModifier,
                    onNavigateToRanking = { topic -> navController.navigate(Routes.ranking(topic.name)) }
                )
                1 -> PromotionScreen(
                    modifier = contentModifier,
                    onOpenBindPromoter = { navController.navigate("bind_invite") },
                    showBindFailDialog = openBindInviteOnPromotion,
                    onBindFailConfirmed = { openBindInviteOnPromotion = false }
                )

                // Daily takes the full area and receives only the bottom inset as a value, so it
                // must apply that padding itself. The other tabs get innerPadding as a modifier.
                2 -> DailyScreen(
                    modifier = Modifier.fillMaxSize(),
                    bottomPadding = innerPadding.calculateBottomPadding(),
                    onOpenNewbieTask = { navController.navigate("newbie_task") },
                    onOpenBill = { scope -> navController.navigate(Routes.assetRecord(scope)) },
                    onOpenPack = { navController.navigate("pack_task") },
                    onOpenManualExchange = { showExchangeSheet = true },
                    onOpenPromoter = {
                        openBindInviteOnPromotion = true
                        selectedIndex = 1
                    },
                    onBindPromoterClick = { showHomeTip = it },
                )

                3 -> ProfileScreen(
                    modifier = contentModifier,
                    onOpenWithdraw = { navController.navigate("withdraw") },
                    onOpenAgreement = { type -> navController.navigate(Routes.agreement(type)) },
                    onOpenEditProfile = { navController.navigate("edit_profile") },
                    onOpenAssetRecord = { scope -> navController.navigate(Routes.assetRecord(scope)) }
                )
            }
        }
        // The sheet is always composed and driven by visible. Placing it after the Scaffold draws
        // it above both the tabs and the bottom bar.
        ManualExchangeSheet(
            visible = showExchangeSheet,
            onDismiss = { showExchangeSheet = false }
        )

        // The tip comes last in the Box, so it draws above the Scaffold and the exchange sheet.
        if (showHomeTip) {
            @Suppress("DEPRECATION")
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The card keeps the proportions of a 280 by 385 box on a 375 by 812 reference
                // layout. For example, 360dp by 800dp constraints give 360 × 280 / 375 = 268.8dp
                // wide and 800 × 385 / 812 ≈ 379.3dp tall.
                val widthRatio = 280f / 375f
                val heightRatio = 385f / 812f
                val tipWidth = maxWidth * widthRatio
                val tipHeight = maxHeight * heightRatio

                // This full-screen translucent black layer dims everything behind the card.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                )
                // The card uses a fixed size from the ratios above, and its 18dp padding shrinks
                // the area the Column can fill.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(tipWidth)
                        .height(tipHeight)
                        .background(Color.White, RoundedCornerShape(24.dp))
                        .padding(18.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Both texts are centred and use fixed font sizes over the theme styles,
                        // so they do not follow the theme's sizes.
                        Text(
                            text = "请绑定示例团队，可获得额外返利奖励",
                            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                            color = Color(0xFF333333),
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = "被动获得，永不过期",
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp),
                            color = Color(0xFF333333),
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        // The illustration has a fixed 190 by 160 dp size and does not scale with
                        // the card. On small screens it takes a larger share of the card height.
                        Image(
                            painter = painterResource(id = R.drawable.couple_icon),
                            contentDescription = null,
                            modifier = Modifier
                                .width(190.dp)
                                .height(160.dp),
                            contentScale = ContentScale.Fit
                        )
                        // The weighted spacer absorbs the card height left over, which pins the
                        // close button to the bottom edge of the card.
                        Spacer(modifier = Modifier.weight(1f))
                        Image(
                            painter = painterResource(id = R.drawable.icon_close),
                            contentDescription = "关闭",
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .width(36.dp)
                                .height(36.dp)
                                .clickable { showHomeTip = false },
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        }
    }
}
