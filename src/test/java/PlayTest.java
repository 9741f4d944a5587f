/*
 * The tests share one running game and run in name order, each picking up where the previous one
 * stopped: from the new game's map, through the boss and the pause menu, back to the main menu,
 * where the progress saved at the boss is found and discarded.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** One game session: a new game, level 0 to its boss and the next level, pause, then a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @Test
    public void a_newGameLoadsBriefingThenLevel()
    {
        Game.toMainMenu();
        Game.choose(0, 24);
        // Seeing stage 2 or lower before stage 3 shows the loading stages run ahead of the
        // briefing.
        Game.await("the loading stages", () -> Game.canvas.state == 24 && Game.canvas.stage <= 2);
        Game.awaitStage(3);
        assertEquals(0, Game.canvas.level);
        assertArrayEquals(Game.menu.wrapText(ShooterCanvas.smallFont, Game.canvas.textTable[68], 100), Game.canvas.textLines);
        Game.press(Game.FIRE);
        assertEquals(1, Game.canvas.textOffset);
        assertEquals(2, Game.canvas.textPos);
        Game.skipBriefing();
        assertEquals(145, Game.canvas.mapRows);
        assertEquals(11, Game.canvas.mapCols);
        assertEquals(5, Game.canvas.lives);
        assertEquals(GameData.offsetTable[1] - GameData.offsetTable[0], Game.canvas.playerW);
    }

    @Test
    public void b_playingMovesShootsScoresAndTakesHits()
    {
        int startX = Game.canvas.playerX;
        // Holds of 2.5 and 4 seconds push the ship against each side, where its position must stay
        // inside the screen.
        Game.hold(Game.LEFT, 2500);
        assertTrue(Game.canvas.playerX < startX);
        assertTrue(Game.canvas.playerX >= 0);
        Game.hold(Game.RIGHT, 4000);
        assertTrue(Game.canvas.playerX + Game.canvas.playerW <= ShooterCanvas.screenWidth);
        Game.hold(Game.LEFT, 1200);

        // With no key down, the first node in list 0 is taken as the shot; inserts go to the
        // front, so it is the newest.
        Game.await("a shot", () -> Game.canvas.entities.nodes[0].next != null);
        EntityNode shot = Game.canvas.entities.nodes[0].next;
        int y = shot.posY;
        Game.await("the shot to rise", () -> shot.posY < y);
        Game.await("a hit on a map target", () -> Game.canvas.score > 0);

        int fuel = Game.canvas.fuel;
        Game.canvas.keyPressed(Game.FIRE);
        Game.await("the beam", () -> Game.canvas.firing);
        Game.sleep(500);
        Game.canvas.keyReleased(Game.FIRE);
        Game.await("the beam to stop", () -> !Game.canvas.firing);
        assertTrue(Game.canvas.fuel < fuel);

        Game.await("a hit from enemy fire", () -> Game.canvas.reloadTimer < 10 || Game.canvas.lives < 5);
    }

    @Test
    public void c_bossEndsLevelAndSavesProgress()
    {
        Game.reachBoss();
        assertNotNull(Game.canvas.ingameImages[11]);
        Game.destroyBoss();
        Game.awaitStage(9);
        assertEquals(1, Game.canvas.level);
        // Score plus 100 per reloadTimer unit and 1000 per life after the first; e.g. score 2000,
        // reloadTimer 10 and 5 lives give 2000 + 1000 + 4000 = 7000.
        int total = Game.canvas.score + Game.canvas.reloadTimer * 100 + (Game.canvas.lives - 1) * 1000;
        assertEquals(total, Game.canvas.scoreSnapshot);
        Game.await("the saved progress", () -> Game.record("stat112") != null);
        // The saved record starts with the new level and holds the total as a later field.
        assertTrue(Game.record("stat112").startsWith("1&"));
        assertTrue(Game.record("stat112").contains("&" + total + "&"));
        Game.press(Game.FIRE);
        Game.awaitStage(3);
        assertEquals(1, Game.canvas.level);
    }

    @Test
    public void d_pauseResumesAndQuitsToMenu()
    {
        Game.skipBriefing();
        // The left soft key pauses into state 9 and FIRE resumes on the same map stage; pause row
        // 3 asks to confirm, the right soft key declines and the left one quits.
        Game.press(Game.LEFT_SOFT, 9);
        Game.press(Game.FIRE, 24);
        assertEquals(5, Game.canvas.stage);
        Game.press(Game.LEFT_SOFT, 9);
        Game.choose(3, 25);
        Game.press(Game.RIGHT_SOFT, 9);
        Game.choose(3, 25);
        Game.press(Game.LEFT_SOFT, 8);
        assertFalse(Game.menu.inGame);
    }

    @Test
    public void e_continueOffersNewGameWhichResetsProgress()
    {
        assertTrue(Game.menu.statsLoaded);
        // With progress loaded, main-menu row 0 opens state 12 instead of play; row 1 there asks
        // to confirm, and accepting starts level 0 with five lives and removes the saved record.
        Game.choose(0, 12);
        Game.choose(1, 13);
        Game.press(Game.RIGHT_SOFT, 12);
        Game.choose(1, 13);
        Game.press(Game.LEFT_SOFT, 24);
        assertEquals(0, Game.canvas.level);
        assertEquals(5, Game.canvas.lives);
        assertFalse(Game.menu.statsLoaded);
        Game.await("the progress to be deleted", () -> Game.record("stat112") == null);
    }
}
