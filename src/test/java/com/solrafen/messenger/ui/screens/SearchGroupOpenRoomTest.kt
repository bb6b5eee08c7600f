/*
 * Exercises the search, new group and open room screens, each composed alone into a fresh
 * MainActivity by show. Most tests register a Pair2 and use its a, b and bob members as two
 * accounts. They drive one side through the UI and the other through its facade, HTTP client or
 * repository, then wait with eventually until the result appears. The last test instead gives
 * OpenRoomViewModel a client aimed at a port with no server, then polls Robolectric's toast record
 * for the error.
 */
package com.solrafen.messenger.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.OtherInstall
import com.solrafen.messenger.Pair2
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.eventually
import com.solrafen.messenger.shared.CreateOpenRoomRequest
import com.solrafen.messenger.ui.theme.MessengerTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchGroupOpenRoomTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    /**
     * Replaces the activity's content with only the given composable. The activity is returned for
     * tests that need its Robolectric shadow.
     */
    private fun show(content: @Composable () -> Unit): Pair<Activity, Ui> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        activity.setContent { MessengerTheme { content() } }
        return activity to Ui(activity)
    }

    @Test
    fun searchFindsAMessageAndAConversationAndOpensTheChat() = runBlocking<Unit> {
        val p = Pair2("search").register()
        // The conversation is renamed only on a's side, so finding it by "Bobby" shows that search
        // matches the local name.
        p.a.convRepo.renameConversation(p.bId, "Bobby Tables")
        p.b.sendText(p.aId, "the launch code is orange").getOrThrow()
        // Search reads a's stored messages, so the test waits until the sent text has arrived
        // there.
        eventually("alice has it", p.a) { p.a.convRepo.streamMessages(p.bId).first().isNotEmpty() }
        var opened: String? = null
        val (_, ui) = show { SearchScreen(onOpenConversation = { opened = it }, onBack = {}) }
        ui.type("orange")
        ui.waitFor("the launch code is orange")
        ui.click("the launch code is orange")
        assertEquals(p.bId, opened)
        ui.type("Bobby")
        ui.waitFor("대화 (1)")
        // Cleared so the next assertion proves the conversation result opened the chat, not the
        // earlier message result.
        opened = null
        ui.click("Bobby Tables")
        assertEquals(p.bId, opened)
    }

    @Test
    fun newGroupWithTypedAndScannedIdsHasThoseMembers() = runBlocking<Unit> {
        var created: String? = null
        val (activity, ui) = show { NewGroupScreen(onBack = {}, onCreated = { created = it }) }
        ui.type("study group", 0)
        // Field 1 is reused for each id, and the add button is pressed after each one.
        for (id in listOf("member-one", "member-two")) { ui.type(id, 1); ui.click("추가") }
        ui.click("Scan All")
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Answers the pending scan request with RESULT_OK and a SCAN_RESULT extra, which the
        // screen must add as the third member.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "member-three"))
        ui.waitFor("멤버 추가 (3)")
        ui.click("만들기")
        val p = Pair2("group")
        val group = eventually("group stored") { created?.let { p.a.convRepo.conversation(it) } }
        assertTrue(group.isGroup)
        // Members are stored as comma-separated ids, and comparing them as sets ignores their
        // order.
        assertEquals(setOf("member-one", "member-two", "member-three"), group.memberAccountIdsCsv!!.split(",").toSet())
        assertEquals("study group", group.peerDisplayName)
    }

    @Test
    fun openRoomsAreCreatedAndJoinedWithActiveCounts() = runBlocking<Unit> {
        val p = Pair2("rooms").register()
        var opened: String? = null
        val (_, ui) = show { OpenRoomListScreen(onBack = {}, onOpenRoom = { opened = it }) }
        ui.click("방 만들기"); ui.type("Alice's lounge", 0); ui.click("만들기")
        ui.waitFor("Alice's lounge")
        val room = p.bob.identityHttp.createOpenRoom(CreateOpenRoomRequest("Bob's den", creatorAccountId = p.bId))
        // Bob's room is created over HTTP and then added to bob's own conversations as a group, so
        // it already exists on the server when a refreshes the list.
        p.bob.convRepo.ensureGroup(room.id, room.name, p.bId, true, p.bId)
        ui.click("새로고침")
        ui.waitFor("Bob's den")
        ui.click("Bob's den")
        eventually("joined") { opened }
        assertEquals(room.id, opened)
        // The room's first message is sent only after a has joined; the later refresh must then
        // show an active count of one.
        p.b.sendText(room.id, "welcome").getOrThrow()
        // Each retry polls again before reading a's messages for the room.
        eventually("alice polls the room") { p.a.pollOpenRooms(); p.a.convRepo.streamMessages(room.id).first().isNotEmpty() }
        ui.click("새로고침")
        ui.waitFor("활동 1명")
    }

    @Test
    fun unreachableServerIsShown() {
        // Port 1 on the loopback address normally has nothing listening, so every request fails to
        // connect.
        val dead = IdentityHttpClient(NetworkModule.httpClient(), "http://127.0.0.1:1")
        val o = OtherInstall("offline")
        // The view model is built by hand so the screen uses the unreachable client instead of its
        // default one.
        val vm = OpenRoomViewModel(dead, o.identityRepo, o.convRepo, o.db.messageDao(), o.facade())
        val (_, ui) = show { OpenRoomListScreen(onBack = {}, onOpenRoom = {}, viewModel = vm) }
        // Polls for up to 10 seconds, every 50 ms, letting the UI settle each round until the
        // latest toast starts with the error prefix. On timeout, check throws
        // IllegalStateException with "no error shown".
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast()?.startsWith("오픈채팅 오류") != true) {
            check(System.currentTimeMillis() < end) { "no error shown" }
            ui.idle(); Thread.sleep(50)
        }
    }
}
