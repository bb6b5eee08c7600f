/*
 * Drives MainActivity through Ui against real accounts on the test server. The tests cover first
 * launch and invite entry, the chat list preview and its menu, per-chat and secret-mode passwords,
 * opening a chat from an intent extra, the PIN lock with FLAG_SECURE, and a theme that survives a
 * restart. Every activity started through launch is recorded so finishActivities can tear it down
 * after each test. Tests that need a peer build and register a Pair2 before launching, so the chat
 * already exists when the list loads.
 */
package com.solrafen.messenger

import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.solrafen.messenger.security.AppLock
import com.solrafen.messenger.ui.screens.ChatListViewModel
import com.solrafen.messenger.service.MessageSyncService
import com.solrafen.messenger.ui.theme.ThemeMode
import com.solrafen.messenger.ui.theme.ThemePreference
import com.solrafen.messenger.update.AppUpdateManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    private val app = RuntimeEnvironment.getApplication() as MessengerApp

    /**
     * Holds every controller that launch made, in order, for finishActivities.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): Pair<ActivityController<MainActivity>, Ui> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        launched += controller
        return controller to Ui(controller.get())
    }

    /** Ends every activity (and its view models' work), so nothing is left mid-frame for the next test. */
    @After
    fun finishActivities() {
        // Already destroyed activities are skipped, and runCatching keeps one failed teardown from
        // stopping the rest.
        launched.filterNot { it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Also the README's start command: it prints what the first screen shows. */
    @Test
    fun firstLaunchShowsTheTabsAndTheInviteDialogAndAnInviteUnlocksTheChats() {
        val (_, ui) = launch()
        ui.waitFor("초대 코드 (선택)")
        println("First screen: " + ui.texts())
        assertTrue(ui.texts().containsAll(listOf("CHAT", "PEER", "WALLET", "GAMES", "SYS")))
        // Launching alone starts MessageSyncService, before any invite is entered.
        assertEquals(MessageSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        ui.type(StandIn.server.issueInvite())
        ui.click("확인")
        ui.waitFor("채팅 · v0.029 [Official]")
        // runBlocking is needed because this test body is not a coroutine.
        assertFalse(runBlocking { appFacade().isFirstLaunch() })
    }

    @Test
    fun chatListShowsPreviewAndUnreadAndItsMenuMutesAndDeletes() = runBlocking<Unit> {
        val p = Pair2("list").register()
        p.b.sendText(p.aId, "see you at six").getOrThrow()
        // Waiting until A has stored the message with unread 1 means the list shows the preview
        // and the badge on its first load.
        eventually("received", p.a) { p.a.convRepo.conversation(p.bId)?.unread == 1 }
        val (_, ui) = launch()
        ui.waitFor("see you at six")
        // The badge "1" is its own text node, so an exact element match is used here.
        assertTrue(ui.texts().contains("1"))
        ui.longClick("Bob"); ui.click("🔕 알림 끄기")
        ui.waitFor("Bob 🔕")
        // Delete is clicked twice, once in the menu and once to confirm. act takes the last
        // matching node, so the second click lands on the newer one.
        ui.longClick("Bob 🔕"); ui.click("삭제"); ui.click("삭제")
        eventually<Any>("deleted") { p.a.convRepo.conversation(p.bId) == null }
    }

    @Test
    fun passwordChatAsksForItsPassword() = runBlocking<Unit> {
        val p = Pair2("locked").register()
        p.a.applyPassword(p.bId, "open sesame")
        // The stored passwordHash must differ from a plain SHA-256 of the password.
        assertNotEquals(com.solrafen.messenger.ui.common.HashUtils.sha256("open sesame"), p.a.convRepo.conversation(p.bId)!!.passwordHash)
        val (_, ui) = launch()
        ui.waitFor("Bob")
        ui.click("Bob")
        ui.waitFor("채팅방 비밀번호")
        ui.type("wrong"); ui.click("확인")
        // After a wrong password the password dialog is still showing.
        assertTrue(ui.texts().contains("채팅방 비밀번호"))
        ui.type("open sesame"); ui.click("확인")
        ui.waitFor("방 보안")
    }

    @Test
    fun secretModeShowsTheSecretChatsAfterItsOwnPassword() = runBlocking<Unit> {
        val p = Pair2("secret").register()
        p.a.convRepo.setConversationSecret(p.bId, true)
        val (controller, list) = launch()
        list.waitFor("채팅 · v0.029 [Official]")
        // Secret chats are hidden from the normal list.
        assertFalse(list.texts().any { it.startsWith("Bob") })
        // press sends a real touch down, hold and up, since this title reacts to a gesture rather
        // than a semantics long-click action.
        list.press("채팅 · v0.029 [Official]")
        list.waitFor("비밀의 방 패스워드 설정")
        list.type("hidden"); list.click("확인")
        list.waitFor("비밀의 방 · v0.029 [Official]")
        val lists = ViewModelProvider(controller.get())[ChatListViewModel::class.java]
        // The view model must list exactly B's chat. takeIf turns any other list into null, so
        // eventually keeps polling.
        eventually<Any>("secret list") { lists.conversations.value.map { it.id }.takeIf { it == listOf(p.bId) } }
    }

    @Test
    fun openConversationExtraOpensThatChat() = runBlocking<Unit> {
        val p = Pair2("intent").register()
        // The openConversation extra carries the peer's account id.
        val (controller, ui) = launch(Intent(app, MainActivity::class.java).putExtra("openConversation", p.bId))
        ui.waitFor("🔴 Bob")
        // A notification tap reaches the running activity as a new intent.
        p.a.convRepo.ensureConversation("someone-else", "Carol")
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("openConversation", "someone-else"))
        ui.waitFor("🔴 Carol")
    }

    @Test
    fun appLockOpensLockedAndOnlyTheRightPinUnlocksAndScreenshotsAreBlocked() {
        AppLock(app).apply { setPin("2468"); screenshotBlocked = true }
        val (controller, ui) = launch()
        ui.waitFor("잠금 해제")
        // FLAG_SECURE on the window is what blocks screenshots.
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        ui.type("1111"); ui.click("잠금 해제")
        ui.waitFor("PIN이 맞지 않습니다")
        ui.type("2468"); ui.click("잠금 해제")
        ui.waitFor("WALLET")
    }

    @Test
    fun themeChosenInSettingsStaysAfterARestart() {
        val (controller, ui) = launch()
        ui.click("SYS")
        // Theme entries in settings are labelled by their enum names.
        ui.click(ThemeMode.DARK_MINIMAL.name)
        // DARK_MINIMAL swaps the terminal's English tab labels for Korean ones, so waiting for one
        // confirms the switch.
        ui.waitFor("지갑")
        controller.pause().stop().destroy()
        // The preference is read after destroy, so it must already have been written while the
        // activity was running.
        assertEquals(ThemeMode.DARK_MINIMAL, ThemePreference(app).read())
        val (_, again) = launch()
        again.waitFor("설정")
        assertTrue(again.texts().containsAll(listOf("채팅", "친구", "지갑", "게임", "설정")))
    }

}
