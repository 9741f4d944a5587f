/*
 * The tests share one running game and run in name order, each starting on the screen the one
 * before left, so none can run alone; a_ launches the game and g_ ends the MIDlet.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** One game session through the menus, ending with the exit screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    @Test
    public void a_startGoesThroughSplashesAndLanguageMenu()
    {
        Game.start();
        List<Integer> seen = new ArrayList<>();
        Game.await("the language menu", () -> {
            int state = Game.canvas.state;
            // A state is added only when it differs from the last one seen, so a splash that lasts
            // many polls appears once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
                seen.add(state);
            Game.canvas.stateStartTime = 0;
            return state == 6;
        });
        // States seen before the first 1 depend on when polling began, so only the run from 1
        // onward is compared; state 5 must not show.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6), seen.subList(seen.indexOf(1), seen.size()));
        assertEquals(2, Game.menu.visibleCount);
        Game.press(Game.DOWN);
        assertEquals(1, Game.menu.selectedIndex);
        // The left soft key picks the highlighted second language, whose text table then replaces
        // the first one.
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, Game.menu.chosenLang);
        assertEquals("Chargement", Game.canvas.textTable[42]);
        Game.skipSplashesUntil(7);
        assertNotNull(Game.canvas.bulletImages[2]);
    }

    @Test
    public void b_soundPromptSetsSound()
    {
        Game.press(Game.LEFT_SOFT, 8);
        // Each soft key at the prompt writes its own value to buffer[0], left 1 and right 0;
        // navigateTo(7) returns to the prompt state to try the other key.
        assertEquals(1, Game.canvas.buffer[0]);
        Game.menu.navigateTo(7);
        Game.press(Game.RIGHT_SOFT, 8);
        assertEquals(0, Game.canvas.buffer[0]);
    }

    @Test
    public void c_mainMenuCursorMovesAndWraps()
    {
        assertEquals(6, Game.menu.currentItems.length);
        assertEquals(24, Game.menu.currentItems[5]);
        assertEquals(0, Game.menu.cursorIndex);
        // The cursor wraps: UP from row 0 lands on row 5, and two DOWNs from 5 go through 0 to 1.
        Game.press(Game.UP);
        assertEquals(5, Game.menu.cursorIndex);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(1, Game.menu.cursorIndex);
    }

    @Test
    public void d_optionsToggleSoundAndSaveVibration()
    {
        Game.choose(1, 14);
        assertEquals(2, Game.menu.currentItems.length);
        Game.press(Game.FIRE, 15);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT_SOFT, 14);
        assertEquals(1, Game.canvas.buffer[0]);

        Game.choose(1, 16);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE, 14);
        // Vibration is stored as serializeInts text, so the value 0 is written as 0&.
        assertEquals(0, Game.canvas.buffer[1]);
        Game.await("the vibration store", () -> "0&".equals(Game.record("vibration112")));
        Game.press(Game.RIGHT_SOFT, 8);
    }

    @Test
    public void e_helpPagesAndAbout()
    {
        Game.choose(2, 17);
        Game.press(Game.FIRE, 18);
        assertTrue(Game.menu.pageCount >= 1);
        Game.press(Game.UP);
        assertEquals(0, Game.menu.pageIndex);
        // One DOWN more than pageCount checks that the index stops at the last page instead of
        // wrapping.
        for (int i = 0; i <= Game.menu.pageCount; i++)
            Game.press(Game.DOWN);
        assertEquals(Game.menu.pageCount, Game.menu.pageIndex);
        Game.press(Game.RIGHT_SOFT, 17);
        Game.press(Game.RIGHT_SOFT, 8);

        Game.choose(3, 21);
        assertEquals("Shooter", Game.midlet.gameName);
        assertEquals("1.0.0", Game.midlet.version);
        Game.press(Game.RIGHT_SOFT, 8);
    }

    @Test
    public void f_highScoresListFiveScores()
    {
        Game.choose(4, 22);
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, Game.menu.highScores);
        Game.press(Game.RIGHT_SOFT, 8);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet()
    {
        // The exit prompt can be left with the right soft key; the left soft key goes on to state
        // 27 and ends the MIDlet.
        Game.press(Game.RIGHT_SOFT, 26);
        Game.press(Game.RIGHT_SOFT, 8);
        Game.press(Game.RIGHT_SOFT, 26);
        Game.press(Game.LEFT_SOFT, 27);
        Game.await("the MIDlet to end", () -> Game.midlet.canvas == null && !Game.canvas.thread.isAlive());
    }
}
