/*
 * Sets up the app's whole Compose navigation: a bottom tab bar above a NavHost holding the five
 * tab routes plus screens pushed on top, such as chat rooms, search, group creation and safety
 * numbers. AppNav owns one NavController and one ChatListViewModel. The view model's messaging
 * flag decides which tabs respond to taps and whether chats and contacts render or show a
 * placeholder, while its server error feeds a long snackbar that is cleared once it closes. An
 * optional peer id opens that chat on entry, and the tab bar hides on any route starting with
 * "chat/".
 */
package com.solrafen.messenger.ui.nav

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.solrafen.messenger.ui.components.GbBottomNav
import com.solrafen.messenger.ui.components.GbNavItem
import com.solrafen.messenger.ui.screens.BugReportScreen
import com.solrafen.messenger.ui.screens.ChatListScreen
import com.solrafen.messenger.ui.screens.ChatListViewModel
import com.solrafen.messenger.ui.screens.ChatRoomScreen
import com.solrafen.messenger.ui.screens.ContactsScreen
import com.solrafen.messenger.ui.screens.NewGroupScreen
import com.solrafen.messenger.ui.screens.OpenRoomListScreen
import com.solrafen.messenger.ui.screens.SafetyNumberScreen
import com.solrafen.messenger.ui.screens.SearchScreen
import com.solrafen.messenger.ui.screens.SettingsScreen
import com.solrafen.messenger.ui.screens.GamesScreen
import com.solrafen.messenger.ui.screens.WalletScreen
import com.solrafen.messenger.ui.theme.LocalGbTheme

/**
 * The list order is the order of tabs in the bar, and each route must equal a composable route in
 * the NavHost below. The bar's highlight lookup matches a destination against these routes, so a
 * tab whose route is missing from the graph can never show as selected.
 */
private val NAV_ITEMS = listOf(
    GbNavItem(route = "chats",    label = "채팅", termLabel = "CHAT",   icon = Icons.Filled.Chat),
    GbNavItem(route = "contacts", label = "친구", termLabel = "PEER",   icon = Icons.Filled.People),
    GbNavItem(route = "wallet",   label = "지갑", termLabel = "WALLET", icon = Icons.Filled.AccountBalanceWallet),
    GbNavItem(route = "games",    label = "게임", termLabel = "GAMES",  icon = Icons.Filled.SportsEsports),
    GbNavItem(route = "settings", label = "설정", termLabel = "SYS",    icon = Icons.Filled.Settings),
)

/**
 * Reads isMessagingEnabled once here and passes it into every route and tap handler, so a change
 * in the flag recomposes both the tab gating and the gated screens together.
 */
@Composable
fun AppNav(initialChatPeerId: String? = null) {
    val navController = rememberNavController()
    val currentBackStack by navController.currentBackStackEntryAsState()

    // Keyed on the peer id, so recomposing with the same value does not navigate again. A null or
    // blank id does nothing. Any other value becomes the conversationId of the chat route, so "p1"
    // opens "chat/p1" above the start destination.
    LaunchedEffect(initialChatPeerId) {
        if (!initialChatPeerId.isNullOrBlank()) {
            navController.navigate("chat/$initialChatPeerId")
        }
    }

    val gb = LocalGbTheme.current
    val colors = gb.colors

    // Gate navigation behind registration for features that need peer identity
    val viewModel: ChatListViewModel = hiltViewModel()
    val isMessagingEnabled by viewModel.isMessagingEnabled.collectAsState()
    // Tested below with != true, so only an explicit true counts as showing the dialog.
    val showInviteDialog by viewModel.showInviteDialog.collectAsState()
    val serverError by viewModel.serverError.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error cleared. A new serverError value restarts this effect and cancels the wait for the
    // earlier one.
    LaunchedEffect(serverError) {
        serverError?.let { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Long
            )
            viewModel.dismissServerError()
        }
    }

    // Compares with != true so a null back stack entry or route still shows the bar. "chat/abc"
    // hides it, while "safetyNumbers/abc" and "search" keep it.
    val showBottomBar = currentBackStack?.destination?.route?.startsWith("chat/") != true
    // With messaging off, taps on the chats and contacts tabs are ignored in onSelect, but those
    // routes can still be reached through direct navigate calls.
    val enabledRoutes = if (isMessagingEnabled) {
        setOf("chats", "contacts", "wallet", "games", "settings")
    } else {
        setOf("wallet", "games", "settings")
    }

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Walks from the current destination up through its parents and takes the first
                // one whose route is a tab route. Pushed screens such as "search" or "bugReports"
                // match none, so no tab is highlighted.
                val currentRoute = currentBackStack?.destination?.hierarchy
                    ?.firstOrNull { dest -> NAV_ITEMS.any { it.route == dest.route } }
                    ?.route
                GbBottomNav(
                    items = NAV_ITEMS,
                    currentRoute = currentRoute,
                    onSelect = { route ->
                        if (route !in enabledRoutes) return@GbBottomNav
                        navController.navigate(route) {
                            // Popping to the start destination with saveState, together with
                            // launchSingleTop and restoreState, keeps at most one copy of each
                            // tab. Reselecting a tab brings back the stack it had before, instead
                            // of stacking tabs on top of one another.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }
        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                snackbar = { data -> Snackbar(data) },
            )
        },
        containerColor = colors.bg0,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "chats",
            modifier = Modifier.padding(innerPadding).background(colors.bg0),
        ) {
            composable("chats") {
                // Still gated here because "chats" is the start destination and opens without any
                // tab tap. On a first launch the list (with its invite dialog) shows, so the invite
                // can be entered.
                if (!isMessagingEnabled && showInviteDialog != true) {
                    NotRegisteredPlaceholder()
                } else {
                    ChatListScreen(
                        onOpenConversation = { id -> navController.navigate("chat/$id") },
                        onOpenProfile = { navController.navigate("settings") },
                        onOpenContacts = { navController.navigate("contacts") },
                        onOpenSettings = { navController.navigate("settings") },
                        onSearch = { navController.navigate("search") },
                        onNewGroup = { navController.navigate("newGroup") },
                        onOpenRooms = { navController.navigate("openRooms") },
                        vm = viewModel,
                    )
                }
            }
            composable("openRooms") {
                OpenRoomListScreen(
                    onBack = { navController.popBackStack() },
                    onOpenRoom = { id -> navController.navigate("chat/$id") }
                )
            }
            composable("newGroup") {
                // onCreated pops this screen before opening the new chat, so going back from that
                // chat skips the finished group form.
                NewGroupScreen(
                    onBack = { navController.popBackStack() },
                    onCreated = { id -> navController.popBackStack(); navController.navigate("chat/$id") }
                )
            }
            composable("search") {
                SearchScreen(
                    onOpenConversation = { id -> navController.navigate("chat/$id") },
                    onBack = { navController.popBackStack() },
                )
            }
            composable("contacts") {
                // Unlike "chats", this route has no invite-dialog exception: it renders only when
                // messaging is enabled.
                if (!isMessagingEnabled) {
                    NotRegisteredPlaceholder()
                } else {
                    ContactsScreen(
                        onOpenConversation = { id -> navController.navigate("chat/$id") },
                    )
                }
            }
            composable("wallet") {
                WalletScreen()
            }
            composable("games") {
                GamesScreen()
            }
            // Stays reachable without registration. It is also the target of the chat list's
            // profile and settings callbacks.
            composable("settings") {
                SettingsScreen(
                    onBugReports = { navController.navigate("bugReports") },
                )
            }
            composable("bugReports") {
                BugReportScreen(onBack = { navController.popBackStack() })
            }
            // If the conversationId argument is absent, the route renders nothing rather than
            // failing.
            composable("chat/{conversationId}") { backStack ->
                val id = backStack.arguments?.getString("conversationId")
                if (id != null) {
                    // The peer name goes through Uri.encode so spaces and reserved characters
                    // survive as the peerName query value. The peer id fills the conversationId
                    // path segment of the safety number route.
                    ChatRoomScreen(
                        conversationId = id,
                        onBack = { navController.popBackStack() },
                        onMemberTap = { peerId, peerName ->
                            navController.navigate("safetyNumbers/$peerId?peerName=${Uri.encode(peerName)}")
                        },
                    )
                }
            }
            composable("safetyNumbers/{conversationId}?peerName={peerName}") { backStack ->
                val id = backStack.arguments?.getString("conversationId")
                if (id != null) {
                    // Without a peerName argument the name falls back to the first eight
                    // characters of the id, so "abcdef123456" shows as "abcdef12", and ids shorter
                    // than eight characters are used whole.
                    val name = backStack.arguments?.getString("peerName") ?: id.take(8)
                    SafetyNumberScreen(
                        conversationId = id,
                        peerName = name,
                        onBack = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}

/**
 * Fills the whole area with one centered line of text telling the user that the feature can be
 * used after registering with an invite code. It is shown in place of the chats and contacts
 * screens while they are gated.
 */
@Composable
private fun NotRegisteredPlaceholder() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "초대 코드로 등록 후\n사용할 수 있습니다.",
            modifier = Modifier.padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
