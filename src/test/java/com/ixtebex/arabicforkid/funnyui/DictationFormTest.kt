/*
 * Drives DictationForm under Robolectric through StartDictation.launch and checks what the screen
 * shows, scores, records and plays. Private extensions read the form's private questions and index
 * fields by reflection and find its views by id, so renaming those fields or ids breaks these
 * tests. A create listener collects every MediaPlayer the screen makes, and playedThrough idles
 * the looper until each 300 ms clip has ended. Coins and the repository live in the Utils object
 * and the score lives in SharedPreferences, so within a test a second launch sees what the first
 * one saved.
 */
package com.ixtebex.arabicforkid.funnyui

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.ixtebex.arabicforkid.R
import common.Prefs
import common.Utils
import common.Word
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DictationFormTest {

    /**
     * Filled in creation order, so index 0 is the clip started by the launch.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun countPlayers() {
        // Registered before each test, so the player made while the screen launches is counted
        // too.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /**
     * getDeclaredField finds only fields that DictationForm declares itself, not inherited ones.
     */
    private fun DictationForm.field(name: String): Any =
        DictationForm::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(this)

    @Suppress("UNCHECKED_CAST")
    private fun DictationForm.words() = field("questions") as List<Word>

    /**
     * The current word is questions[index].
     */
    private fun DictationForm.word() = words()[field("index") as Int].text()

    private fun DictationForm.tiles(): List<Button> {
        val container = findViewById<FlowLayout>(R.id.N1)
        return (0 until container.childCount).map { container.getChildAt(it) as Button }
    }

    private fun DictationForm.answer() = findViewById<TextView>(R.id.s7).text.toString()

    /**
     * Idling the main looper runs the work the click posted before the test checks the screen.
     */
    private fun DictationForm.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps an enabled tile for each letter, in order. */
    private fun DictationForm.spell(text: String) {
        for (letter in text) {
            // A used tile is disabled, so taking the first enabled tile with the letter lets a
            // repeated letter use its second tile. The call throws NoSuchElementException when no
            // enabled tile has the letter.
            tiles().first { it.isEnabled && it.text == letter.toString() }.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(screen: DictationForm, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    /** The states of the players once every clip has had time to end: a clip that played is released by then. */
    private fun playedThrough(): List<State> {
        // One second is well past the 300 ms that launch gives each clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return players.map { shadowOf(it).state }
    }

    @Test
    fun opensTheTopicWithTitleScoreTilesAndAudio() {
        val screen = StartDictation.launch("ANIMALS")
        assertEquals("Animals", screen.findViewById<TextView>(R.id.U1).text)
        assertEquals("0", screen.findViewById<TextView>(R.id.b6).text)
        // The loop below removes one tile per letter, so a letter that appears twice in the word
        // needs two tiles among the sixteen.
        assertEquals(16, screen.tiles().size)
        val letters = screen.tiles().map { it.text.toString() }.toMutableList()
        for (letter in screen.word()) assertTrue(letters.remove(letter.toString()))
        // A single player, started on launch and ended.
        assertEquals(listOf(State.END), playedThrough())
    }

    @Test
    fun everythingHoldsTheWordsOfAllTopics() {
        val screen = StartDictation.launch("-")
        assertEquals("Everything", screen.findViewById<TextView>(R.id.U1).text)
        val texts = screen.words().map { it.text() }
        // The "-" topic must hold all four of these words from the separate topics.
        assertTrue(texts.containsAll(listOf("قطة", "أحمر", "تفاح", "عنب")))
    }

    @Test
    fun aRightAnswerLocksTilesScoresSavesAndRecords() {
        val screen = StartDictation.launch("ANIMALS")
        val word = screen.word()
        screen.spell(word)
        assertTrue(screen.tiles().none { it.isEnabled })
        assertTrue(shown(screen, R.id.M4) && shown(screen, R.id.h0) && shown(screen, R.id.v5))
        // One right word is worth 5, shown here and on the count, and added to the coins.
        assertEquals("+5", screen.findViewById<TextView>(R.id.H6).text)
        assertEquals("5", screen.findViewById<TextView>(R.id.b6).text)
        assertEquals(5, Utils.getCoins())
        // Two clips played through: the one from the launch and one more after the answer.
        assertEquals(listOf(State.END, State.END), playedThrough())
        // The answer is recorded under the lower-case topic "animals" and game "15", not under the
        // extra's value "ANIMALS".
        assertTrue(Utils.repository()!!.fetchWords("animals", "15").any { it.text() == word })

        // Only the in-memory coins are cleared, so the 5 after the new launch must come from the
        // saved progress.
        Utils.setCoins(0)
        val again = StartDictation.launch("COLORS")
        assertEquals("5", again.findViewById<TextView>(R.id.b6).text)
        assertEquals(5, Utils.getCoins())
    }

    @Test
    fun aWrongSpellingScoresNothing() {
        val screen = StartDictation.launch("ANIMALS")
        // The reversed letters use the same tiles but do not spell this word.
        screen.spell(screen.word().reversed())
        assertFalse(shown(screen, R.id.h0))
        assertEquals(0, Prefs.getScore(screen))
        assertEquals(0, Utils.getCoins())
    }

    @Test
    fun deleteDropsTheLastLetterAndFreesItsTile() {
        val screen = StartDictation.launch("ANIMALS")
        // Delete on an empty answer changes nothing and leaves every tile free.
        screen.tap(R.id.g2)
        assertEquals("", screen.answer())
        assertTrue(screen.tiles().all { it.isEnabled })

        val first = screen.tiles()[0]
        val second = screen.tiles()[1]
        first.performClick()
        second.performClick()
        // Delete removes only the last letter and frees only its tile.
        screen.tap(R.id.g2)
        assertEquals(first.text.toString(), screen.answer())
        assertTrue(second.isEnabled)
        assertFalse(first.isEnabled)
    }

    @Test
    fun bothListenControlsReplayOnceTheClipEnds() {
        val screen = StartDictation.launch("ANIMALS")
        // Lets the launch clip end first, so the counts below start from one ended player.
        playedThrough()
        screen.findViewById<View>(R.id.E2).performClick()
        // The second tap comes while the first replay is still playing and makes no new player,
        // giving two players in all.
        screen.findViewById<View>(R.id.E2).performClick()
        assertEquals(2, players.size)
        playedThrough()
        // The other listen control replays as well, which makes a third player.
        screen.findViewById<View>(R.id.F2).performClick()
        assertEquals(listOf(State.END, State.END, State.END), playedThrough())

        // Counts the close-guard errors so far; a replay whose player is released adds none.
        val unclosed = ShadowCloseGuard.getErrors().size
        screen.findViewById<View>(R.id.E2).performClick()
        playedThrough()
        assertEquals(unclosed, ShadowCloseGuard.getErrors().size)
    }

    @Test
    fun listenTriesAgainAfterAClipFailsToLoad() {
        var loads = 0
        val screen = StartDictation.launch("ANIMALS")
        // Set after launch so the launch clip still loads. The first load after this gets no media
        // info and fails, and later loads get 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider { if (loads++ == 0) null else ShadowMediaPlayer.MediaInfo(300, 0) }
        screen.tap(R.id.h0)
        screen.findViewById<View>(R.id.E2).performClick()
        assertEquals(State.END, playedThrough().last())
        // Three players: the launch clip, the one that failed, and the one made by the listen tap.
        assertEquals(3, players.size)
    }

    @Test
    fun nextWrapsRoundToTheFirstWord() {
        val screen = StartDictation.launch("ANIMALS")
        val seen = ArrayList<String>()
        // Tapping next once per word visits each word once, returns to the first, and clears the
        // answer at each step.
        repeat(screen.words().size) {
            seen.add(screen.word())
            screen.tap(R.id.h0)
            assertEquals("", screen.answer())
        }
        assertEquals(screen.words().size, seen.toSet().size)
        assertEquals(seen[0], screen.word())
    }

    @Test
    fun backAndGetRewardCloseTheScreen() {
        // Each id gets a fresh screen, because the first tap finishes the screen it is on.
        for (id in listOf(R.id.g, R.id.x4)) {
            val screen = StartDictation.launch("ANIMALS")
            screen.tap(id)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun theBannerShowsOnlyWhenTheLaunchCountIsZero() {
        val banner = StartDictation.launch("ANIMALS").findViewById<LinearLayout>(R.id.c)
        // With no saved count the launch count is 0, and the banner holds a visible AdView.
        assertTrue((banner.getChildAt(0) as AdView).visibility == View.VISIBLE)

        // commit() writes at once, so the next launch reads 3 through Prefs.getLaunchCount and
        // adds no AdView.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .edit().putInt("launchCount", 3).commit()
        assertEquals(0, StartDictation.launch("ANIMALS").findViewById<LinearLayout>(R.id.c).childCount)
    }

    @Test
    fun theWordListMergesTheRepositoryWithoutDoubles() {
        // initApp creates the repository to record into before the form opens and merges these
        // words.
        Utils.initApp(RuntimeEnvironment.getApplication())
        Utils.repository()!!.recordAnswer(Word("حصان", "horse"), "animals", "15")
        Utils.repository()!!.recordAnswer(Word("قطة", "cat"), "animals", "15")
        val texts = StartDictation.launch("ANIMALS").words().map { it.text() }
        // The word recorded with audio "cat" is already local and appears once; the one with
        // "horse" is added, which makes five.
        assertEquals(listOf("أسد", "حصان", "فيل", "قطة", "كلب"), texts.sorted())
    }

    @Test
    fun theAnswerStopsAtThirtyLetters() {
        // Longer than thirty letters, so one enabled tile is still left after thirty taps.
        val long = "بتثجحسشصضطظعغفقكلمنهوبتثجحسشصضط"
        Utils.initApp(RuntimeEnvironment.getApplication())
        // Recorded under "-", so the form merges it into the list for all topics.
        Utils.repository()!!.recordAnswer(Word(long, ""), "-", "15")
        val screen = StartDictation.launch("-")
        // Steps with next until this word is the current one.
        while (screen.word() != long) screen.tap(R.id.h0)
        screen.spell(long.take(30))
        val last = screen.tiles().first { it.isEnabled }
        last.performClick()
        assertEquals(long.take(30), screen.answer())
        // The next tap is refused: the answer keeps 30 letters and the tile stays enabled.
        assertTrue(last.isEnabled)
    }
}
