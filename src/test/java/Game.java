import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the game once per JVM in MicroEmulator's headless host and drives it
 * through its canvas, as key presses do.
 */
final class Game
{
    /**
     * Soft keys use the negative codes that FullCanvas names; the others are the keypad digit
     * characters.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    static Midlet midlet;
    static GameRenderer canvas;
    static GameState menu;

    static void start()
    {
        // All test classes in one JVM share this single MIDlet, so each class goes on from the
        // state the last one left.
        if (midlet != null)
            return;
        // A memory record store makes every JVM start with no saved progress, high scores or
        // vibration setting.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device", "VibratingDevice", "Midlet", "--propertiesjad", "Shooter.jad"});
        await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
                && ((Midlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        menu = midlet.gameState;
    }

    /** Starts the game and goes through the splashes, the language menu and the sound prompt. */
    static void toMainMenu()
    {
        start();
        skipSplashesUntil(6);
        press(LEFT_SOFT);
        skipSplashesUntil(7);
        press(LEFT_SOFT, 8);
    }

    static void skipSplashesUntil(int state)
    {
        await("state " + state, () -> {
            // Zeroed on every poll, so each timed splash is treated as long over and moves on at
            // once.
            canvas.stateStartTime = 0;
            return canvas.state == state;
        });
    }

    /** Presses a key and waits for the state it leads to. */
    static void press(int key, int state)
    {
        press(key);
        awaitState(state);
    }

    static void press(int key)
    {
        // The key stays down long enough for the game thread to see it over several frames.
        hold(key, 300);
    }

    static void hold(int key, long millis)
    {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        // The pause lets the release be seen before the next press, so two presses are not read as
        // one.
        sleep(150);
    }

    static void awaitState(int state)
    {
        // The "now" state in the message is the one at the time of the call, not at the timeout.
        await("state " + state + " (now " + canvas.state + ")", () -> canvas.state == state && betweenFrames());
    }

    static void awaitStage(int stage)
    {
        // State 24 is play; stage is its step within that state.
        await("stage " + stage + " (now " + canvas.stage + ")", () -> canvas.state == 24 && canvas.stage == stage && betweenFrames());
    }

    /** The game thread sets state and stage before loading for them, and sleeps only between frames. */
    static boolean betweenFrames()
    {
        return canvas.thread.getState() == Thread.State.TIMED_WAITING;
    }

    /** Moves the menu cursor down to the given row and picks it. */
    static void choose(int row, int state)
    {
        // At most ten presses; if the row is never reached, FIRE still picks whatever row the
        // cursor is on.
        for (int i = 0; i < 10 && menu.cursorIndex != row; i++)
            press(DOWN);
        press(FIRE, state);
    }

    /** Skips the briefing and waits for the map stage. */
    static void skipBriefing()
    {
        press(LEFT_SOFT);
        awaitStage(5);
    }

    /** Jumps the map near its top, where the boss stage starts. */
    static void reachBoss()
    {
        canvas.scrollRow = 1;
        awaitStage(6);
    }

    /** Puts every boss part past its last hit, as the shots that destroy it do. */
    static void destroyBoss()
    {
        // maxHits + 1 is cast to a byte, so this holds only while maxHits is below 127.
        for (int i = 0; i < canvas.hitState.length; i++)
            canvas.hitState[i] = (byte) (canvas.maxHits + 1);
    }

    static void await(String what, BooleanSupplier condition)
    {
        // Each wait fails the test after 60 seconds rather than hanging the build.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** The text of record 1 of a store, or null when the store or the record is missing. */
    static String record(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try
            {
                // Record ids start at 1, so this is the first record added to the store.
                return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
            }
            finally
            {
                // Closed in finally so each open is matched by a close even when reading fails.
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a store that does not exist, reads as no record.
            return null;
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Rethrown unchecked so callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
