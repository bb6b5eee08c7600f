/*
 * Tests the settings screen, which settings() composes alone into a fresh MainActivity. It keeps
 * that activity in a field so a test can take SettingsViewModel or AppLockViewModel from its
 * ViewModelStore. Each test types into text fields by index and taps buttons by label, then checks
 * the effect where it lands. That means the stored profile and a peer's copy of the status emoji,
 * the app lock PIN check, the registration lock hash and refusal on StandIn.server, a sticker in a
 * chat room, and the subscription panel.
 */
package com.solrafen.messenger.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.Pair2
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.appFacade
import com.solrafen.messenger.core.network.IdentityHttpClient
import com.solrafen.messenger.di.NetworkModule
import com.solrafen.messenger.eventually
import com.solrafen.messenger.shared.RegisterAccountRequest
import com.solrafen.messenger.ui.theme.MessengerTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class SettingsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    private lateinit var activity: MainActivity

    /**
     * Builds a new activity on each call and replaces the field, so view model lookups refer to
     * the latest screen.
     */
    private fun settings(): Ui {
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        activity.setContent { MessengerTheme { SettingsScreen(onBugReports = {}) } }
        return Ui(activity)
    }

    @Test
    fun profileAndStatusPersistAndTheStatusReachesAPeer() = runBlocking<Unit> {
        val p = Pair2("status").register()
        val ui = settings()
        ui.type("Alice", 0); ui.type("on holiday", 1); ui.click("프로필 저장")
        ui.click("🏃")
        // The label confirms the picked emoji before the stored profile and the peer are checked.
        ui.waitFor("상태 이모지: 🏃")
        val vm = ViewModelProvider(activity)[SettingsViewModel::class.java]
        eventually("profile stored") { vm.profile.value?.takeIf { it.displayName == "Alice" && it.statusMessage == "on holiday" } }
        // Bob's stored conversation with a must end up showing the emoji picked above.
        eventually<Any>("bob sees the status", p.b) { p.bob.convRepo.conversation(p.aId)?.peerStatusEmoji == "🏃" }
    }

    @Test
    fun appLockPinVerifiesOnlyTheRightPin() {
        val ui = settings()
        // Field 2 takes the app lock PIN.
        ui.type("4321", 2); ui.click("앱 잠금 PIN 설정")
        ui.waitFor("앱 잠금 켜짐")
        val lock = ViewModelProvider(activity)[AppLockViewModel::class.java]
        assertTrue(lock.isEnabled())
        assertTrue(lock.verify("4321"))
        assertFalse(lock.verify("1234"))
    }

    @Test
    fun registrationLockReachesTheServerAndGuardsReRegistration() = runBlocking<Unit> {
        val facade = appFacade()
        facade.kickstart(StandIn.server.issueInvite())
        val id = facade.getOwnAccountId()
        val ui = settings()
        ui.type("2580", 3); ui.click("등록 잠금 설정")
        ui.waitFor("등록 잠금이 설정되었습니다.")
        val hash = StandIn.server.accounts[id]!!.regLockPinHash
        assertNotNull(hash)
        // The server must hold a hash, but not the plain SHA-256 of the PIN.
        assertNotEquals(com.solrafen.messenger.ui.common.HashUtils.sha256("2580"), hash)
        // The same account registering again without the PIN is refused.
        val without = RegisterAccountRequest(id, StandIn.server.accounts[id]!!.identityKeyPub, "rt")
        val refused = runCatching { IdentityHttpClient(NetworkModule.httpClient(), StandIn.url).register(without) }
        // The refusal is expected as an exception whose message contains HTTP status 423.
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("423"))
        ui.click("등록 잠금 해제")
        ui.waitFor("등록 잠금이 해제되었습니다.")
        // Releasing the lock clears the hash on the server's account record.
        assertNull(StandIn.server.accounts[id]!!.regLockPinHash)
    }

    @Test
    fun importedPictureBecomesAStickerInTheChatRoomPanel() = runBlocking<Unit> {
        val p = Pair2("stickers").register()
        val app = RuntimeEnvironment.getApplication()
        // The space in the file name is expected to appear as an underscore in the sticker code,
        // ":cat_face.png:".
        val png = File(app.cacheDir, "cat face.png")
        // Writes a 16 × 16 ARGB_8888 bitmap as a PNG at quality 100, so the pick result points to
        // a real image file.
        png.outputStream().use { android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val ui = settings()
        ui.click("사진으로 스티커 만들기")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Answers the pending pick request with the file's Uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // A second activity, opened on bob's conversation, shows the chat room, whose sticker
        // panel must list the one imported sticker.
        val room = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("conversationId", p.bId)).setup().get()
        room.setContent { MessengerTheme { ChatRoomScreen(p.bId, {}, { _, _ -> }) } }
        val roomUi = Ui(room)
        roomUi.click("😀")
        roomUi.waitFor("스티커 (1)")
        roomUi.waitFor(":cat_face.png:")
    }

    @Test
    fun subscriptionShowsTheFreeTierAndDepositAddresses() = runBlocking<Unit> {
        appFacade().kickstart(StandIn.server.issueInvite())
        val ui = settings()
        ui.waitFor("등급: free")
        ui.click("구독하기")
        ui.waitFor("메모 코드: SF-")
        // A single text must carry both deposit addresses.
        assertTrue(ui.texts().any { "BTC: bc1q-standin" in it && "USDT (TRC-20" in it })
    }
}
