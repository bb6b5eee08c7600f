/*
 * Drives the chat room screen inside MainActivity for a registered pair through the StandIn
 * server, acting through on-screen labels. Each test checks both the shown text and what reaches
 * the other side's ConversationRepository. Tests cover sending, reply, reaction, pin, local and
 * everyone deletes, star and translate, attachments picked from content URIs served by Files,
 * polls and locations, the disappear timer and room password, and the safety-number screen. open()
 * sets the content to either the chat room or the safety-number screen for the same conversation
 * id.
 */
package com.solrafen.messenger.ui.screens

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.compose.setContent
import com.solrafen.messenger.MainActivity
import com.solrafen.messenger.Pair2
import com.solrafen.messenger.StandIn
import com.solrafen.messenger.Ui
import com.solrafen.messenger.core.storage.entities.MessageType
import com.solrafen.messenger.eventually
import com.solrafen.messenger.ui.common.HashUtils
import com.solrafen.messenger.ui.theme.MessengerTheme
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRoomScreenTest {
    companion object {
        /**
         * Reads StandIn.url once before any test; only what that read brings about matters, since
         * the value is discarded.
         */
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    /**
     * Builds MainActivity with the conversationId extra and sets its content to ChatRoomScreen, or
     * to SafetyNumberScreen for "Bob" when safety is true; the lambdas are no-op callbacks.
     */
    private fun open(convId: String, safety: Boolean = false): Pair<Activity, Ui> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("conversationId", convId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        activity.setContent {
            MessengerTheme {
                if (safety) SafetyNumberScreen(convId, "Bob", {}) else ChatRoomScreen(convId, {}, { _, _ -> })
            }
        }
        return activity to Ui(activity)
    }

    @Test
    fun typedMessageIsSentShownAndReceived() = runBlocking<Unit> {
        val p = Pair2("room1").register()
        val (_, ui) = open(p.bId)
        ui.type("hello from the input bar")
        ui.click("전송")
        ui.waitFor("hello from the input bar")
        // Bob's copy, found under the sender's id p.aId, shows the message was delivered and not
        // only drawn locally.
        eventually<Any>("bob has it", p.b) { p.bob.convRepo.streamMessages(p.aId).first().firstOrNull { it.body == "hello from the input bar" } }
    }

    @Test
    fun replyReactionPinAndLocalDeleteShowOnTheList() = runBlocking<Unit> {
        val p = Pair2("room2").register()
        // Bob sends first, so there is an incoming message to reply to and later delete.
        p.b.sendText(p.aId, "question?").getOrThrow()
        eventually("alice has it", p.a) { p.a.convRepo.streamMessages(p.bId).first().isNotEmpty() }
        val (_, ui) = open(p.bId)
        ui.waitFor("question?")
        ui.longClick("question?"); ui.click("답장")
        // The reply bar quotes the original with a ↪ prefix before the answer is typed.
        ui.waitFor("↪ question?")
        ui.type("answer"); ui.click("전송")
        ui.waitFor("answer")
        ui.longClick("answer"); ui.click("👍")
        // A single reaction shows as 👍1.
        ui.waitFor("👍1")
        ui.longClick("answer"); ui.click("공지 등록")
        ui.waitFor("📌 answer")
        // 삭제 removes the message on this device only: its text leaves the list, while the reply
        // keeps its replyToPreview.
        ui.longClick("question?"); ui.click("삭제")
        // A short fixed wait, since checking that text is gone gives nothing to poll for.
        ui.idle(); Thread.sleep(300)
        assertFalse(ui.texts().any { it == "question?" })
        val reply = p.a.convRepo.streamMessages(p.bId).first().single { it.body == "answer" }
        assertEquals("question?", reply.replyToPreview)
        // The reaction must reach Bob's copy of the same message id, in its reactionsJson.
        eventually<Any>("bob sees the reaction", p.b) { p.bob.convRepo.messageById(reply.id)?.reactionsJson?.contains("👍") }
    }

    @Test
    fun starTranslateAndDeleteForEveryoneAreReachedAfterTheMenuCloses() = runBlocking<Unit> {
        val p = Pair2("room7").register()
        val (_, ui) = open(p.bId)
        ui.type("bonjour"); ui.click("전송")
        val sent = eventually("bob has it", p.b) { p.bob.convRepo.streamMessages(p.aId).first().firstOrNull { it.body == "bonjour" } }
        // Each action is reached by long-clicking, closing the menu with 닫기, then clicking the
        // item, which must still be shown after the menu closes.
        ui.longClick("bonjour"); ui.click("닫기"); ui.click("☆ 즐겨찾기")
        eventually("starred") { p.a.convRepo.messageById(sent.id)?.starred }
        ui.longClick("bonjour"); ui.click("닫기"); ui.click("번역")
        // The translation is shown as a line carrying a language tag and the text.
        ui.waitFor("🌐 [ko] bonjour")
        ui.longClick("bonjour"); ui.click("닫기"); ui.click("모두에게 삭제")
        // Delete for everyone removes Bob's copy with the same id.
        eventually<Any>("bob's copy is gone", p.b) { p.bob.convRepo.messageById(sent.id) == null }
    }

    /** A phone's files as a content provider serves them. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Maps a URI to the cache-dir file named by its last path segment, so files written to
         * cacheDir are served by name.
         */
        private fun file(uri: Uri): File = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
        /**
         * Only a .png suffix gives image/png; every other name is text/plain.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "text/plain"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun imageAndFilePickedFromContentUrisArriveAtThePeer() = runBlocking<Unit> {
        val p = Pair2("room3").register()
        val app = RuntimeEnvironment.getApplication()
        // The authority test.files matches the content URIs handed back as picker results below.
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        // An 8x8 bitmap compressed to PNG gives real image bytes for photo.png.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(app.cacheDir, "photo.png").writeBytes(png.toByteArray())
        File(app.cacheDir, "notes.txt").writeText("meeting notes")
        val (activity, ui) = open(p.bId)
        // Each pass opens the attach menu, picks an item, and answers the picker activity it
        // started with the matching content URI.
        for ((item, name) in listOf("사진" to "photo.png", "파일 (최대 5MB)" to "notes.txt")) {
            ui.click("첨부"); ui.click(item)
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.files/$name")))
        }
        val got = eventually("bob has both", p.b) {
            // takeIf yields null, so polling goes on until both the image and the file message
            // have arrived.
            p.bob.convRepo.streamMessages(p.aId).first().takeIf { m -> m.count { it.type == MessageType.IMAGE || it.type == MessageType.FILE } == 2 }
        }
        assertNotNull(got.single { it.type == MessageType.IMAGE }.attachmentBase64)
        val file = got.single { it.type == MessageType.FILE }
        assertEquals("notes.txt", file.fileName)
        // The file body travels Base64-encoded; decoding with flags 0 gives back the text written
        // to notes.txt.
        assertEquals("meeting notes", String(android.util.Base64.decode(file.attachmentBase64, 0)))
    }

    @Test
    fun pollVoteAndLocationRoundTrip() = runBlocking<Unit> {
        val p = Pair2("room4").register()
        val (_, ui) = open(p.bId)
        ui.click("첨부"); ui.click("투표")
        // The second argument picks the text field; the options go in as one comma-separated line.
        ui.type("lunch?", 0); ui.type("kimbap, ramen", 1); ui.click("보내기")
        ui.click("첨부"); ui.click("위치 입력")
        // Latitude, longitude and label go into fields 0, 1 and 2.
        ui.type("37.5", 0); ui.type("127.0", 1); ui.type("here", 2); ui.click("보내기")
        val poll = eventually("bob has the poll", p.b) { p.bob.convRepo.streamMessages(p.aId).first().firstOrNull { it.type == MessageType.POLL } }
        assertEquals("lunch?", poll.pollQuestion)
        val location = eventually("bob has the location", p.b) { p.bob.convRepo.streamMessages(p.aId).first().firstOrNull { it.type == MessageType.LOCATION } }
        assertEquals(37.5 to 127.0, location.locationLat to location.locationLng)
        // Bob votes option index 1, ramen, the second in the list.
        p.b.votePoll(p.aId, poll.id, 1).getOrThrow()
        eventually("alice counts bob's vote", p.a) { p.a.convRepo.messageById(poll.id)?.pollVotesJson?.contains(p.bId) }
        // Alice's screen then shows that option with a count of 1.
        ui.waitFor("ramen · 1")
    }

    @Test
    fun timerAndChatPasswordChangeTheConversation() = runBlocking<Unit> {
        val p = Pair2("room5").register()
        val (_, ui) = open(p.bId)
        ui.click("자동 삭제 타이머"); ui.click("5분")
        // The 5분 choice is stored as 300 seconds.
        eventually("timer stored") { p.a.convRepo.conversation(p.bId)?.disappearTimerSec == 300 }
        ui.click("방 보안"); ui.type("s3cret"); ui.click("비밀번호 설정")
        // Only a hash is stored; verifyPassword checks it against the typed password.
        eventually("password stored") { p.a.convRepo.conversation(p.bId)?.passwordHash?.let { HashUtils.verifyPassword("s3cret", it) } }
        // Clearing sets the stored hash back to null.
        ui.click("방 보안"); ui.click("비밀번호 해제")
        eventually<Any>("password cleared") { p.a.convRepo.conversation(p.bId)?.passwordHash == null }
    }

    @Test
    fun safetyNumberIsTheSameOnBothSides() = runBlocking<Unit> {
        val p = Pair2("room6").register()
        p.a.sendText(p.bId, "hi").getOrThrow()
        eventually("bob has it", p.b) { p.bob.convRepo.streamMessages(p.aId).first().isNotEmpty() }
        val theirs = p.b.computeSafetyNumber(p.aId)
        // Bob's safety number for Alice is 60 characters long.
        assertEquals(60, theirs.length)
        val (_, ui) = open(p.bId, safety = true)
        // Waits for the first five characters, then requires one shown text that, with whitespace
        // removed, equals the whole number, so the screen may group digits with spaces.
        ui.waitFor(theirs.take(5))
        assertTrue(ui.texts().any { it.replace(Regex("\\s"), "") == theirs })
    }
}
