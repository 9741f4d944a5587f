/*
 * The two tests share one running game and run in name order, so b_ starts from the main menu that
 * a_ leaves. Each game over is forced through loseLastLife rather than played. a_ answers the
 * first game over with FIRE, which restarts, and the second with the right soft key, which quits.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** One game session: game over twice, then the last level to the end screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingsTest
{
    private static void loseLastLife()
    {
        Game.canvas.lives = 1;
        Game.canvas.reloadTimer = 0;
        Game.awaitStage(100);
    }

    @Test
    public void a_gameOverRestartsOrReturnsToMenu()
    {
        Game.toMainMenu();
        Game.choose(0, 24);
        Game.awaitStage(3);
        Game.skipBriefing();
        loseLastLife();
        Game.press(Game.FIRE);
        Game.awaitStage(3);
        assertEquals(5, Game.canvas.lives);
        assertEquals(0, Game.canvas.level);
        Game.skipBriefing();
        loseLastLife();
        Game.press(Game.RIGHT_SOFT, 8);
        assertFalse(Game.menu.inGame);
    }

    @Test
    public void b_lastLevelSavesHighScoreAndShowsEndScreen()
    {
        Game.choose(0, 24);
        // Set after choosing and before stage 3 so the loading stages load level 3; the assert
        // after the briefing confirms it.
        Game.canvas.level = 3;
        Game.awaitStage(3);
        Game.skipBriefing();
        assertEquals(3, Game.canvas.level);
        Game.reachBoss();
        assertNotNull(Game.canvas.ingameImages[19]);
        Game.destroyBoss();
        Game.awaitStage(3);
        Game.press(Game.LEFT_SOFT);
        Game.awaitStage(9);
        assertEquals(4, Game.canvas.level);
        int total = Game.canvas.scoreSnapshot;
        assertTrue(total > 5000);
        Game.await("the high scores", () -> Game.record("highscore112") != null);
        // The new total goes first and the last default, 1000, drops off; every score is followed
        // by '&'.
        assertEquals(total + "&5000&4000&3000&2000&", Game.record("highscore112"));
        Game.press(Game.FIRE);
        Game.awaitStage(11);
        assertNotNull(Game.canvas.ingameImages[34]);
        Game.press(Game.RIGHT_SOFT, 8);
    }
}
