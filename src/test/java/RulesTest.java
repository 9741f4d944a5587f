/*
 * Starts the game once, leaves it at the language menu, then calls game code directly: methods on
 * the live GameState, canvas and MIDlet, or freshly built movers, lists and images. Several tests
 * leave shared state changed, such as the high scores, the stored records and the canvas's guard
 * and reload fields; only the JAD attribute and System.err are put back.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import static org.junit.Assert.*;

/** The rules the jobs rest on, checked on the running game's own objects (left in the language menu). */
public class RulesTest
{
    @BeforeClass
    public static void startGame()
    {
        Game.start();
        Game.skipSplashesUntil(6);
    }

    @Test
    public void intsRoundTripThroughRecordText()
    {
        GameState menu = Game.menu;
        // Each value is written in decimal with '&' after it, keeping a minus sign, so three
        // values give three separators.
        assertEquals("5000&-3&0&", new String(menu.serializeInts(new int[] {5000, -3, 0})));
        int[] values = new int[2];
        menu.parseInts("12&34&56&".getBytes(), values);
        assertArrayEquals(new int[] {12, 34}, values);
    }

    @Test
    public void highScoreInsertionRanksTiesBelowAndDropsTheLast()
    {
        GameState menu = Game.menu;
        // Starting from the reset list, a score equal to an entry goes below it and the last entry
        // falls off: 4000 lands after the old 4000, 9000 goes on top, and 3000 ranks under the
        // last 3000, so it falls off itself.
        menu.resetHighScores();
        Game.canvas.scoreSnapshot = 4000;
        menu.insertHighScore();
        assertArrayEquals(new int[] {5000, 4000, 4000, 3000, 2000}, menu.highScores);
        Game.canvas.scoreSnapshot = 9000;
        menu.insertHighScore();
        assertArrayEquals(new int[] {9000, 5000, 4000, 4000, 3000}, menu.highScores);
        Game.canvas.scoreSnapshot = 3000;
        menu.insertHighScore();
        assertArrayEquals(new int[] {9000, 5000, 4000, 4000, 3000}, menu.highScores);
    }

    @Test
    public void wrapTextBreaksAtBarsSpacesAndOverlongWords()
    {
        Font f = ShooterCanvas.smallFont;
        GameState menu = Game.menu;
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, menu.wrapText(f, "aaa bbb|ccc", 1000));
        assertArrayEquals(new String[] {"abcd efg"}, menu.wrapText(f, "ab~cd efg", 1000));
        String text = "one two three four five six seven";
        // The limit is the width of the first three words, so the text must break; joining the
        // lines with single spaces must give the text back, so each break uses up exactly one
        // space.
        int width = f.stringWidth("one two three");
        String[] lines = menu.wrapText(f, text, width);
        assertTrue(lines.length > 1);
        for (String line : lines)
            assertTrue(line, f.stringWidth(line) <= width);
        assertEquals(text, String.join(" ", lines));
        String word = "abcdefghijklmnopqrstuvwxyz";
        // A 26-letter word wider than the limit must be cut inside the word, and the first piece
        // must fit within ten letters' width even though the limit is 10 pixels wider.
        lines = menu.wrapText(f, word, f.stringWidth("abcdefghij") + 10);
        assertTrue(lines.length > 1);
        assertTrue(f.stringWidth(lines[0]) <= f.stringWidth("abcdefghij"));
    }

    @Test
    public void storesLoadedAtOnceEachReadTheirOwnRecord() throws Exception
    {
        // Each store gets one record whose values show up in a different GameState field, so loads
        // that mixed up records would be visible.
        String[][] stores = {{"stat112", "2&1&700&3&9&0&"}, {"highscore112", "9000&5000&4000&3000&2000&"}, {"vibration112", "1&"}};
        for (String[] store : stores)
        {
            RecordStore rs = RecordStore.openRecordStore(store[0], true);
            rs.addRecord(store[1].getBytes(), 0, store[1].length());
            rs.closeRecordStore();
        }
        // An exception on a load thread goes to System.err through the default handler instead of
        // failing the test, so System.err is captured and must stay empty.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try
        {
            for (int round = 0; round < 200; round++)
                loadAtOnce(stores);
        }
        finally
        {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
    }

    private static void loadAtOnce(String[][] stores) throws InterruptedException
    {
        // Three loads start together and are all joined before the checks, so each field must hold
        // its own store's values whatever order the threads ran in.
        Thread[] loads = new Thread[3];
        for (int i = 0; i < 3; i++)
        {
            String name = stores[i][0];
            loads[i] = new Thread(() -> GameState.loadRecordFromTask(Game.menu, name));
            loads[i].start();
        }
        for (Thread load : loads)
            load.join();
        assertArrayEquals(new int[] {9000, 5000, 4000, 3000, 2000}, Game.menu.highScores);
        assertArrayEquals(new int[] {1}, Game.menu.vibrationState);
        assertEquals(2, Game.menu.statValues[0]);
    }

    @Test
    public void buySetupTurnsOnMenuAndExitOptions() throws Exception
    {
        // The emulator keeps the JAD in a private field of Common; changing its HO-BuySetup
        // attribute before each new BuyMenu hands the constructor the case under test.
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        JadProperties jad = (JadProperties) field.get(MIDletBridge.getMicroEmulator());
        // Names match regardless of case and surrounding spaces, an unknown name such as buy is
        // ignored, and an empty value turns both off.
        String[][] cases = {{"menu,exit", "true true"}, {" Exit , MENU", "true true"}, {"exit", "false true"},
                {"menu", "true false"}, {"menu,buy", "true false"}, {"", "false false"}};
        try
        {
            for (String[] c : cases)
            {
                jad.getMainAttributes().putValue("HO-BuySetup", c[0]);
                BuyMenu buy = new BuyMenu(Game.midlet);
                assertEquals(c[0], c[1], buy.menuEnabled + " " + buy.exitEnabled);
            }
        }
        finally
        {
            jad.getMainAttributes().putValue("HO-BuySetup", "menu,exit");
        }
    }

    private static void assertRecoloured(byte[] png) throws Exception
    {
        // The image is decoded with palette 0's colours swapped for palette 2's, so a pixel that
        // had palette 0's first colour must now read palette 2's first colour.
        Image image = GeneralUtil.loadRecoloredImage(png, png.length, Palette.palettes[0], Palette.palettes[2]);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(Palette.palettes[2][0], pixel[0] & 0xFFFFFF);
        // The PLTE chunk is found by its type name; its length is the two bytes just before the
        // name, the low half of the big-endian length field, and its CRC follows the data and
        // covers type and data.
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        int size = (png[plte - 2] & 0xFF) << 8 | png[plte - 1] & 0xFF;
        CRC32 crc = new CRC32();
        crc.update(png, plte, 4 + size);
        long stored = ((png[plte + 4 + size] & 0xFFL) << 24) | ((png[plte + 5 + size] & 0xFF) << 16)
                | ((png[plte + 6 + size] & 0xFF) << 8) | (png[plte + 7 + size] & 0xFF);
        assertEquals(crc.getValue(), stored);
    }

    @Test(timeout = 60000)
    public void recolouringRewritesTheIndexedPalette() throws Exception
    {
        // The resource starts with five bytes, each a digit value 0 to 9 rather than a character,
        // giving the PNG's length most significant first: 0,1,2,3,4 gives 1234.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ingame_P_4.oct"));
        byte[] digits = new byte[5];
        in.readFully(digits);
        int length = 0;
        for (byte d : digits)
            length = length * 10 + d;
        byte[] png = new byte[length];
        in.readFully(png);

        assertRecoloured(png);
        // A palette of 250 colours (750 bytes) needs more than the lowest length byte.
        byte[] reds = new byte[250], greens = new byte[250], blues = new byte[250];
        // Every pixel of a new indexed image is index 0, so making colour 0 palette 0's first
        // colour gives the recolouring something to replace.
        reds[0] = (byte) (Palette.palettes[0][0] >> 16);
        greens[0] = (byte) (Palette.palettes[0][0] >> 8);
        blues[0] = (byte) Palette.palettes[0][0];
        ByteArrayOutputStream indexed = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 250, reds, greens, blues)), "png", indexed);
        assertRecoloured(indexed.toByteArray());

        byte[] rgb = new byte[4096];
        int n = getClass().getResourceAsStream("/splash_1.png").read(rgb);
        assertNull(GeneralUtil.loadRecoloredImage(rgb, n, Palette.palettes[0], Palette.palettes[2]));
    }

    @Test
    public void moversFollowTheirDirectionCodes()
    {
        // Rows are code, x step and y step from (10,10) at speed 3: code 5 ends at (13,7) and code
        // 9 stays put.
        int[][] eightWay = {{1, 3, 0}, {2, -3, 0}, {3, 0, -3}, {4, 0, 3}, {5, 3, -3}, {6, -3, -3}, {7, 3, 3}, {8, -3, 3}, {9, 0, 0}};
        for (int[] c : eightWay)
        {
            EightWayMover m = new EightWayMover((short) 10, (short) 10, (byte) 3, (byte) c[0], (byte) 0);
            m.advance();
            assertEquals("code " + c[0], (10 + c[1]) + "," + (10 + c[2]), m.posX + "," + m.posY);
        }
        // At speed 6, codes 7 and 8 move half the speed sideways and the full speed down, and
        // BoostNode must land where MultiDirMover does.
        int[][] slanted = {{4, 0, 6}, {8, -3, 6}, {7, 3, 6}, {2, -6, 0}, {1, 6, 0}};
        for (int[] c : slanted)
        {
            MultiDirMover m = new MultiDirMover((short) 10, (short) 10, (byte) 6, (byte) c[0], (byte) 0);
            m.advance();
            BoostNode b = new BoostNode((short) 10, (short) 10, (byte) 6, (byte) c[0], (byte) 0, (byte) 0, (byte) 0);
            b.advance();
            assertEquals("code " + c[0], (10 + c[1]) + "," + (10 + c[2]), m.posX + "," + m.posY);
            assertEquals("code " + c[0], m.posX + "," + m.posY, b.posX + "," + b.posY);
        }
        int[][] wave = {{5, 4, -2}, {6, -4, -2}, {7, 4, 2}, {8, -4, 2}};
        for (int[] c : wave)
        {
            WaveMover m = new WaveMover((short) 10, (short) 10, (byte) 4, (byte) c[0], (byte) 0);
            m.advance();
            assertEquals("code " + c[0], (10 + c[1]) + "," + (10 + c[2]), m.posX + "," + m.posY);
        }
        CardinalMover laser = new CardinalMover((short) 10, (short) 10, (byte) 2, (byte) 8);
        laser.advance();
        assertEquals(8, laser.posX);
        // From (0,0) toward (100,50) at speed 10, each step goes 10 in x and 5 in y, keeping the
        // 2:1 slope.
        GroundBullet bullet = new GroundBullet((short) 0, (short) 0, (short) 100, (short) 50, (byte) 10, (byte) 1, (byte) 0);
        bullet.advance();
        bullet.advance();
        assertEquals("20,10", bullet.posX + "," + bullet.posY);
        AnimatedEntity item = new AnimatedEntity((short) 10, (short) 10, (byte) 2, (short) 21, (byte) 18, (byte) 9, (byte) 0, (byte) 3);
        for (int i = 0; i < 3; i++)
            item.advance();
        assertEquals("12,16", item.posX + "," + item.posY);
    }

    @Test
    public void lastBossAttackHitsTheShipOnlyWhileFalling() throws Exception
    {
        GameRenderer c = Game.canvas;
        Method check = ShooterCanvas.class.getDeclaredMethod("checkBossAttackHit");
        check.setAccessible(true);
        // With the guard inactive, standing on the ship changes nothing; once active, the same
        // spot zeroes reloadTimer and switches the guard off.
        c.guardActive = false;
        c.guardX = c.playerX;
        c.guardY = c.playerY;
        c.reloadTimer = 10;
        check.invoke(c);
        assertEquals(10, c.reloadTimer);
        c.guardActive = true;
        check.invoke(c);
        assertEquals(0, c.reloadTimer);
        assertFalse(c.guardActive);
    }

    @Test
    public void entityListInsertsAtTheFrontAndUnlinks()
    {
        EntityList list = new EntityList();
        EntityNode a = new EntityNode(), b = new EntityNode(), c = new EntityNode();
        // Each insert goes to the front of bucket 3, giving c, b, a; unlinking rejoins both
        // neighbours, and an unlinked node can be inserted again while bucket 2 stays empty.
        list.insert(a, 3);
        list.insert(b, 3);
        list.insert(c, 3);
        assertSame(c, list.nodes[3].next);
        assertSame(b, c.next);
        assertSame(a, b.next);
        b.unlink();
        assertSame(a, c.next);
        assertSame(c, a.prev);
        a.unlink();
        assertNull(c.next);
        list.insert(a, 3);
        assertSame(c, a.next);
        assertNull(list.nodes[2].next);
    }
}
