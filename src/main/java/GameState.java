/*
 * Drives the game's front end: language choice, localized text, resource loading, saved records,
 * and every menu screen's painting and key handling. init copies references from the midlet and
 * its canvas, so it must run before any other method. After that, text loaded by loadLanguageFile
 * lands directly in the canvas's tables. navigateTo is the single state switch: it records the
 * previous state, swaps state images, and prepares the menu's items, cursor and paging fields that
 * the paint and key methods then read. Stats, high scores and the vibration setting persist in
 * three record stores. They are read and written on short-lived Timer threads through the
 * synchronized loadRecord and saveRecord.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameState
implements Palette, GameData {

	/**
	 * Owning midlet; init reads its canvas, sound player and buy menu, and it is also used as the
	 * MIDlet for app properties and Display.
	 */
	public Midlet midlet;


	/**
	 * Shared with the canvas: state, menuChoice, buffer and loadBuffer on it are read and written
	 * here as the menu's working state.
	 */
	private GameRenderer canvas;
	private SoundPlayer soundPlayer;
	private BuyMenu buyMenu;

	
	/**
	 * These four arrays are the canvas's own arrays as they stand when init runs, so entries
	 * stored by setText are what the canvas draws.
	 */
	private String[] textTable;
	private short[][] font2Glyphs;
	private short[][] font0Glyphs;
	private short[][] font1Glyphs;

	
	/**
	 * Step counter for advanceIntro, advanceOutro, isAnimationDone and the progress arc;
	 * navigateTo resets it to 0 on entering state 10 or 11.
	 */
	public int stateFrame;

	
	public Image[] hudImages;
	public Image[] bulletImages;

	
	/**
	 * Parallel arrays indexed by language number 0 to 4: the code names the /lang.<code> resource,
	 * and the tag is matched against the HO-LangList property.
	 */
	public static final String[] langCodes =
		{"en", "fr", "it", "de", "es"};
	public static final String[] langLocaleTags =
		{"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
	/**
	 * Display name and soft-key label for each language number, in the same order as langCodes.
	 */
	public final String[] langNames =
		{"English", "Français", "Italiano", "Deutsch", "Español"};
	public final String[] softKeyLabels =
		{"SELECT", "SÉLECT.", "SELEZIONA", "WÄHLEN", "SELEC."};
	/**
	 * Row within the visible language list, not a language number; handleKeyInput translates it
	 * through visibleLangIndexes.
	 */
	public int selectedIndex = 0;

	
	/**
	 * Set when the app properties do not name exactly one language, so a choice must be made from
	 * the language menu.
	 */
	public boolean noDefaultLanguage = false;
	public boolean[] availableLangs;
	/**
	 * Slot k holds the language number of the k-th resource found by probeLanguageFiles; unused
	 * slots stay -1 and langCount counts the filled ones.
	 */
	public int[] langIndexMap = {-1, -1, -1, -1, -1};
	public int langCount = 0;
	public int chosenLang = 0;

	
	/**
	 * Rebuilt on every paintLanguageMenu call from availableLangs; the indexes survive painting so
	 * key handling can use them.
	 */
	public String[] visibleLangNames;
	public int[] visibleLangIndexes;
	public int visibleCount = 0;

	
	/**
	 * Wrapped lines made by loadMenuLists from text entries 57, 58 and 59.
	 */
	public String[] lineItems;
	public String[] scoreItems;
	public String[] statItems;
	
	/**
	 * pageCount is the zero-based index of the last page, so 0 means a single page; rowsPerPage is
	 * static and set by setItemCount.
	 */
	public int itemCount;
	public int pageCount;
	public int pageIndex;
	public static int rowsPerPage;

	public String[] recordItems;

	
	/**
	 * Becomes true only when vibrate2's probe reports support; false hides the vibration entry in
	 * the options menu.
	 */
	public boolean vibrationOn;

	
	public RecordStore recordStore;
	/**
	 * Saved game values in this order: level, shipPhase, scoreSnapshot, lives, reloadTimer, fuel;
	 * serialized as-is into store stat112.
	 */
	public int[] statValues = new int[6];
	public boolean statsLoaded;
	
	/**
	 * Kept in descending order by insertHighScore; saved to store highscore112.
	 */
	public int[] highScores = new int[5];
	/**
	 * One-element array so the vibration setting can go through the same serializeInts and
	 * parseInts path as the other stores.
	 */
	public int[] vibrationState = new int[1];

	
	/**
	 * cursorIndex indexes currentItems; scrollTop is inclusive and scrollEnd exclusive, covering
	 * at most six rows.
	 */
	public int cursorIndex;
	/**
	 * Main or pause menu cursor, restored when navigateTo re-enters state 8 or 9.
	 */
	public int savedCursor;
	/**
	 * Text entry drawn as the screen title by paintHeader.
	 */
	public int screenId;
	public short[] currentItems;
	public int scrollTop;
	public int scrollEnd;
	public boolean inGame;

	
	/**
	 * Each menu is a list of text entries drawn as packed text, one row per entry; the sixth main
	 * entry appears only when buyMenu.menuEnabled.
	 */
	private final short[] fullMainMenu = {7, 10, 15, 21, 23, 24};
	private final short[] shortMainMenu = {7, 10, 15, 21, 23};
	private final short[] settingsMenu = {8, 9};
	private final short[] gameOverMenu = {6, 10, 15, 26};
	private final short[] soundMenuItems = {11, 12};
	private final short[] soundMenuOff = {11};
	public final short[] optionToggles = {14, 13};
	public final short[] extraMenuItems = {16, 17, 18};

	/**
	 * Stores the midlet only; init fills the other references once the midlet's parts exist.
	 */
	public GameState(Midlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Must run after the midlet has built its canvas, sound player and buy menu, since each
	 * reference is copied here.
	 */
	public final void init() {
		canvas = midlet.canvas;
		soundPlayer = midlet.soundPlayer;
		buyMenu = midlet.buyMenu;
		textTable = midlet.canvas.textTable;
		font2Glyphs = midlet.canvas.font2Glyphs;
		font0Glyphs = midlet.canvas.font0Glyphs;
		font1Glyphs = midlet.canvas.font1Glyphs;
		hudImages = midlet.canvas.hudImages;
		bulletImages = midlet.canvas.bulletImages;
	}

	

	/**
	 * The probe must run before the lookup, because it fills langIndexMap. With -1,
	 * noDefaultLanguage is set and nothing is loaded.
	 */
	public final void initLanguage() {
		// Returns a language number only when exactly one tag is listed; otherwise -1.
		int defaultGlobal = findAvailableLanguages();
		probeLanguageFiles();
		if (defaultGlobal == -1) {
			noDefaultLanguage = true;
			return;
		}

		// The chosen number is used as a slot into langIndexMap, and the slot's value picks the
		// resource code.
		chosenLang = defaultGlobal;
		loadLanguageFile(langCodes[langIndexMap[defaultGlobal]]);
	}

	/**
	 * Marks which languages the menu offers and returns the single listed one, if any. With
	 * property "en-GB fr-FR" two tags match, so both are marked and -1 is returned. With no
	 * property or no match, all five are marked and -1 is returned. Matching is a substring
	 * search, so any text containing a tag counts.
	 */
	public final int findAvailableLanguages() {
		int langTotal = langLocaleTags.length;
		availableLangs = new boolean[langTotal];
		int availableCount = 0;
		int defaultGlobal = -1;

		String langList;
		if ((langList = ((MIDlet) midlet).getAppProperty("HO-LangList")) != null) {
			for (int hoLangList = 0; hoLangList < langTotal; hoLangList++) {
				if (langList.indexOf(langLocaleTags[hoLangList]) >= 0) {
					availableLangs[hoLangList] = true;
					defaultGlobal = hoLangList;
					availableCount++;
				}
			}
		}

		if (availableCount == 1) {
			return defaultGlobal;
		} else if (availableCount == 0) {
			for (int i = 0; i < langTotal; i++)
				availableLangs[i] = true;
		}
		return -1;
	}

	public final void probeLanguageFiles() {
		// Fixed at five, the size of langIndexMap and langCodes.
		for (int langIdx = 0; langIdx < 5; langIdx++) {
			try {
				InputStream langStream;
				(langStream = this.getClass().getResourceAsStream(
						new StringBuffer().append("/lang.").append(langCodes[langIdx]).toString()))
						.read();
				langStream.close();
			} catch (Exception e) {
				continue;
			}
			// Found languages are packed from slot 0 in language order; for example, only fr and
			// de present gives {1, 3, -1, -1, -1} and langCount 2.
			langIndexMap[langCount] = langIdx;
			langCount++;
		}
	}

	/**
	 * Reads the entries from /lang.<code> in order, each as a length-prefixed modified UTF-8
	 * string from readUTF, and passes each to setText with its position.
	 */
	public final void loadLanguageFile(String lnItem) {
		InputStream dataInputStream = null;
		try {
			dataInputStream = this.getClass()
					.getResourceAsStream(new StringBuffer().append("/lang.").append(lnItem).toString());
			DataInputStream str = new DataInputStream(dataInputStream);
			// Always expects 146 entries. On a short or missing file the exception ends the loop,
			// entries already read stay, and later ones keep earlier values.
			for (int lnPos = 0; lnPos < 146; lnPos++)
				setText(lnPos, str.readUTF());
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ERROR IN getLanguageText() :( ").append(e).toString());
		}
		// Closing is kept apart so a null stream from a missing file fails only here and is
		// ignored.
		try {
			dataInputStream.close();
		} catch (Exception e) {
		}
	}

	// Stores a string as plain text and/or as glyph indexes for the sprite fonts.
	public final void setText(int idx, String lnString) {
		// Entries drawn as sprite text get glyph arrays; entries drawn with a system font or
		// wrapped by wrapText (22 and 57 to 59) keep the string. Index 47, absent from the cases,
		// falls to default, as does every index from 68 up.
		switch (idx) {
		case 0:
			textTable[idx] = lnString;
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 21:
		case 23:
		case 25:
			storeGlyphs(idx, lnString, 0);
			return;
		case 20:
			storeGlyphs(idx, lnString, 2);
			return;
		case 22:
			textTable[idx] = lnString;
			return;
		case 24:
			textTable[idx] = lnString;
			storeGlyphs(idx, lnString, 0);
			return;
		// Font 0 is the choice for every glyph-only entry except 20, 55 and 56, which use the
		// alternate table.
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			storeGlyphs(idx, lnString, 0);
			return;
		// Entry 42 is needed three ways: as text for drawLocalizedString in paintProgress and as
		// glyphs in both tables.
		case 42:
			textTable[idx] = lnString;
			storeGlyphs(idx, lnString, 0);
			storeGlyphs(idx, lnString, 2);
			return;
		case 43:
		case 44:
		case 45:
		case 46:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
			storeGlyphs(idx, lnString, 0);
			return;
		case 55:
		case 56:
			storeGlyphs(idx, lnString, 2);
			return;
		case 57:
		case 58:
		case 59:
			textTable[idx] = lnString;
			return;
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
			storeGlyphs(idx, lnString, 0);
			return;
		default:
			textTable[idx] = lnString;
			return;
		}
	}


	/**
	 * Font 0 fills font0Glyphs and font 1 fills font1Glyphs, both from charCodes. Any other font fills
	 * font2Glyphs from altCharCodes. A character not found in the table keeps the array default, glyph
	 * 0.
	 */
	public final void storeGlyphs(int idx, String lnString, int font) {
		char[] chars;
		// One glyph slot per character, so the glyph array always has the string's length.
		int sum = (chars = lnString.toCharArray()).length;
		int elements;
		if (font == 0) {
			elements = GameData.charCodes.length;
			font0Glyphs[idx] = new short[sum];
		} else if (font == 1) {
			elements = GameData.charCodes.length;
			font1Glyphs[idx] = new short[sum];
		} else {
			elements = GameData.altCharCodes.length;
			font2Glyphs[idx] = new short[sum];
		}

		for (int i = 0; i < sum; i++) {
			// Linear search for each character; the first matching position becomes the glyph
			// index. For example, a character equal to charCodes[12] stores 12.
			for (short j = 0; j < elements; j = (short) (j + 1)) {
				if (font == 0) {
					if (chars[i] == GameData.charCodes[j]) {
						font0Glyphs[idx][i] = j;
						break;
					}
				} else if (font == 1) {
					if (chars[i] == GameData.charCodes[j]) {
						font1Glyphs[idx][i] = j;
						break;
					}
				} else if (chars[i] == GameData.altCharCodes[j]) {
					font2Glyphs[idx][i] = j;
					break;
				}
			}
		}
	}

	

	/**
	 * The left soft key confirms the highlighted language and moves to state 5. Movement wraps at
	 * both ends.
	 */
	public final void handleKeyInput(int code) {
		if (code == FullCanvas.KEY_SOFTKEY1) {
			// Loads the language before recording it. The mapKey switch below still runs for the
			// same key.
			loadLanguageFile(langCodes[langIndexMap[visibleLangIndexes[selectedIndex]]]);
			chosenLang = langIndexMap[visibleLangIndexes[selectedIndex]];
			navigateTo(5);
		}
		// Mapped code 6 or key 2 advances and mapped 1 or key 8 steps back. With visibleCount 3,
		// advancing from row 2 gives row 0.
		switch (canvas.mapKey(code)) {
		case 6:
		case Canvas.KEY_NUM2:
			if (selectedIndex == visibleCount - 1)
				selectedIndex = 0;
			else
				selectedIndex++;
			break;
		case 1:
		case Canvas.KEY_NUM8:
			if (selectedIndex == 0)
				selectedIndex = visibleCount - 1;
			else
				selectedIndex--;
			break;
		}
	}

	

	/**
	 * Must have run at least once before handleKeyInput, since only this method creates
	 * visibleLangIndexes.
	 */
	public final void paintLanguageMenu(Graphics g) {

		visibleCount = 0;
		for (int i = 0; i < availableLangs.length; i++) {
			if (availableLangs[i])
				visibleCount++;
		}

		visibleLangNames = new String[visibleCount];
		visibleLangIndexes = new int[visibleCount];

		for (int i = 0, j = 0; i < availableLangs.length; i++) {
			if (availableLangs[i]) {
				visibleLangNames[j] = langNames[i];
				visibleLangIndexes[j] = i;
				j++;
			}
		}

		canvas.fillScreen(g, 0);

		// Centers a block of langCount rows, each largeLineHeight + 2 tall; screenHeight 208,
		// largeLineHeight 14 and 5 languages give a top of (208 - 80) / 2 = 64.
		int alignY = (ShooterCanvas.screenHeight
				- ((ShooterCanvas.largeLineHeight + 2) * langCount)) >> 1;
		for (int i = 0; i < visibleCount; i++) {

			if (i == selectedIndex) {
				g.setColor(0x8E0000);
				// The highlight box is sized from the first visible name at 10 pixels per
				// character and centered: "English" gives 70 wide, so it starts 35 left of
				// centerX.
				int mw = (visibleLangNames[0].length() * 2 * 5) >> 1;
				g.drawRect(ShooterCanvas.centerX - mw, alignY + i
						* ShooterCanvas.largeLineHeight + (2), visibleLangNames[0].length() * 2 * 5, 2 * 5);
			}

			canvas.drawTextSprites(visibleLangNames[langIndexMap[i]],
					ShooterCanvas.centerX, alignY + i * ShooterCanvas.largeLineHeight
							+ (2), Graphics.TOP
							| Graphics.HCENTER, bulletImages, 0, 0, g);
		}

		// Only the names are dropped; visibleLangIndexes stays for handleKeyInput and the soft-key
		// label below.
		visibleLangNames = null;

		// The soft-key label is shown in the highlighted language, bottom-left.
		canvas.drawTextSprites(softKeyLabels[visibleLangIndexes[selectedIndex]], 4,
				ShooterCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT,
				bulletImages, 0, 0, g);
	}

	

	/**
	 * Fills the screen and centers commonImages[imageIndex] vertically; a null image leaves just
	 * the fill.
	 */
	public final void paintFlag(Graphics g, int color, int imageIndex) {
		canvas.fillScreen(g, color);
		if (canvas.commonImages[imageIndex] != null)
			g.drawImage(canvas.commonImages[imageIndex],
					ShooterCanvas.centerX, ShooterCanvas.centerY - (canvas.commonImages[imageIndex]
							.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	

	public final void paintProgress(Graphics g) {
		// menuChoice holds the state before the last navigateTo, so the screen drawn here depends
		// on where the game came from.
		if (canvas.menuChoice == 1) {
			paintFlag(g, 0, 0);
			return;
		} else if (canvas.menuChoice == 5) {

			g.setColor(0x9E9E9E);
			g.setFont(ShooterCanvas.smallBoldFont);

			// Entry 42 may not be loaded yet at this point, so a fixed fallback string is drawn
			// instead.
			if (textTable[42] == null)
				canvas.drawText("LOADING...",
						1, ShooterCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT, g);
			else
				canvas.drawLocalizedString(42, 1,
						ShooterCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT, g);
			return;
		} else if (canvas.state == 10
				|| canvas.state == 11) {
			canvas.fillScreen(g, 0);

			// Example with finalMax 35 and stateFrame 17: step = 17 * 360 / 34 = 180, rounded down
			// to a multiple of 45 gives a half circle. With finalMax 4 and stateFrame 2 the short
			// path gives 90, and at stateFrame 3 step reaches 360, so it is full.
			int finalMax = 35;
			if (canvas.menuChoice == 10)
				finalMax = 4;
			int step = stateFrame * 360 / (finalMax - 1);
			int progress;

			if (finalMax < 8) {
				if (step >= 360)
					progress = 360;
				else
					progress = stateFrame * 45;
			} else {
				progress = (step / 45) * 45;
			}
			if (progress > 360)
				progress = 360;

			g.setColor(0x600000);
			g.setFont(ShooterCanvas.smallBoldFont);
			canvas.drawLocalizedString(42, ShooterCanvas.centerX, ShooterCanvas.centerY + 28 + 10,
					Graphics.TOP | Graphics.HCENTER, g);
			g.setColor(0x600000);
			// The 66-pixel box is centered on the screen center. Starting at 90 degrees and
			// sweeping by a negative angle fills clockwise from the top.
			g.fillArc(ShooterCanvas.centerX - 28 - 5, ShooterCanvas.centerY - 28 - 5, 66, 66, 90, -progress);
		}
	}

	

	/**
	 * One loading step per call. Traced from 0: the first call loads common_T and leaves 3. The
	 * next loads initial_T (4). The next loads initial_P_0, leaves 5 and returns true. The next
	 * loads initial_P_1 into two slots and leaves 7. The call at 7 only advances to 8. Calls at 8
	 * to 13 run handleStateEvent 0 to 5, and at 14 it returns true.
	 */
	public final boolean advanceIntro() {
		if (stateFrame < 3) {
			loadCompressedImages("common_T.oct", hudImages, 0, 0, 1);
			stateFrame += 2;
		} else if (stateFrame < 3) {
			loadCompressedImages("common_P.oct", hudImages, 3, 0, 0);
			--stateFrame;
		} else if (stateFrame < 4) {
			loadCompressedImages("initial_T.oct", bulletImages, 0, 0, 1);
			stateFrame += 0;
		} else if (stateFrame < 7) {
			if (stateFrame < 5) {
				loadCompressedImages("initial_P_0.oct", bulletImages, 1, 0, 1);
				stateFrame += 0;
				stateFrame++;
				return true;
			}
			if (stateFrame < 7) {
				loadCompressedImages("initial_P_1.oct", bulletImages, 2, 0, 2);
				stateFrame++;
			}
		} else if (stateFrame >= 8) {
			if (stateFrame >= 14)
				return true;
			handleStateEvent(stateFrame - 8);
		}
		stateFrame++;
		return false;
	}

	/**
	 * Traced from 0: the calls leave 1, then 2, then 4, and the fourth call returns true without
	 * changing the counter.
	 */
	public final boolean advanceOutro() {
		if (stateFrame < 1) {
			stateFrame += 0;
		} else {
			if (stateFrame >= 4)
				return true;
			if (stateFrame < 2)
				stateFrame += 0;
			else if (stateFrame < 4)
				stateFrame++;
		}
		stateFrame++;
		return false;
	}

	/**
	 * From 0, the first call jumps the counter to 35 and returns false; the next returns true.
	 */
	public final boolean isAnimationDone() {
		if (stateFrame < 35) {
			stateFrame += 34;
			stateFrame++;
			return false;
		}
		return true;
	}


	// Entries are a 5-byte length (each byte stored minus 48) followed by that many image bytes.
	public final void loadCompressedImages(String fname, Image[] imgs,
			int startIndex, int extraSkip, int count) {
		byte[] lenBuffer = new byte[5];

		try {
			InputStream stream;
			// A missing resource returns without touching imgs.
			if ((stream = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(fname).toString())) == null) {
				return;
			}
			// Each skipped entry is stepped over by its decoded length, so extraSkip counts
			// entries, not bytes.
			if (extraSkip != 0) {
				for (int rash = 0; rash < extraSkip; rash++) {
					stream.read(lenBuffer);
					for (int rasha = 0; rasha < lenBuffer.length; rasha++) {

						// Adding 48 turns each stored byte into an ASCII digit; bytes {0, 0, 1, 2,
						// 3} read as "00123", that is 123.
						lenBuffer[rasha] = (byte) (lenBuffer[rasha] + 48);
					}
					stream.skip(Integer.parseInt(new String(lenBuffer)));
					// Loading pauses in 500 ms sleeps while the canvas is hidden, both between
					// skipped and loaded entries.
					while (canvas.hidden) {
						canvas.pauseThread(500L);
					}
				}
			}
			int rash = count;
			int rasha = startIndex;
			// Fills imgs[startIndex] through imgs[startIndex + count - 1] from consecutive
			// entries.
			while (rash > 0) {
				stream.read(lenBuffer);
				for (int rsh = 0; rsh < lenBuffer.length; rsh++) {
					lenBuffer[rsh] = (byte) (lenBuffer[rsh] + 48);
				}

				int len = Integer.parseInt(new String(lenBuffer));
				byte[] rarash = new byte[len];

				stream.read(rarash);

				// Decodes the entry bytes as an image file.
				imgs[rasha] = (Image.createImage(rarash, 0, len));

				while (canvas.hidden) {
					canvas.pauseThread(500L);
				}

				rash--;
				rasha++;
			}
			stream.close();
		} catch (Exception rush) {
			System.out.println(new StringBuffer()
					.append("ERROR IN loadCompressedImagePNG :( ").append(rush)
					.toString());
		}
	}

	/**
	 * Same entry layout and skipping as loadCompressedImages, but each entry's bytes go through
	 * GeneralUtil.loadRecoloredImage with the two given arrays instead of being decoded directly.
	 */
	public final void loadPaletteImages(String fname, Image[] imgs,
			int startIndex, int extraSkip, int count,
			int[] customPalette, int[] finalShow) {
		byte[] lenBuffer = new byte[5];

		try {
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(fname).toString())) == null) {
				return;
			}
			if (extraSkip != 0) {
				for (int rash = 0; rash < extraSkip; rash++) {
					stream.read(lenBuffer);
					for (int rasha = 0; rasha < lenBuffer.length; rasha++) {

						lenBuffer[rasha] = (byte) (lenBuffer[rasha] + 48);
					}
					stream.skip(Integer.parseInt(new String(lenBuffer)));
					while (canvas.hidden) {
						canvas.pauseThread(500L);
					}
				}
			}
			int rash = count;
			int rasha = startIndex;
			while (rash > 0) {
				stream.read(lenBuffer);
				for (int rsh = 0; rsh < lenBuffer.length; rsh++) {
					lenBuffer[rsh] = (byte) (lenBuffer[rsh] + 48);
				}

				int len = Integer.parseInt(new String(lenBuffer));
				byte[] rarash = new byte[len];

				stream.read(rarash);

				imgs[rasha] = GeneralUtil.loadRecoloredImage(rarash, len,
						customPalette, finalShow);

				while (canvas.hidden) {
					canvas.pauseThread(500L);
				}

				rash--;
				rasha++;
			}
			stream.close();
		} catch (Exception rush) {
			System.out.println(new StringBuffer()
					.append("ERROR IN loadColorPaletteImages :( ").append(rush)
					.toString());
		}
	}


	
	/**
	 * Events 0 to 5 come from advanceIntro's counter 8 to 13; events 1 and 2 do nothing.
	 */
	public final void handleStateEvent(int event) {

		switch (event) {
		case 0:

			// Each load runs on its own timer thread; loadRecord is synchronized, so the three run
			// one at a time in whatever order the timers fire.
			scheduleLoad(0, "stat112");
			scheduleLoad(0, "highscore112");
			scheduleLoad(0, "vibration112");

			return;
		case 3:

			// Language lookup data is dropped here, so initLanguage and handleKeyInput cannot run
			// after this event. The wrapped lists need the language text already loaded.
			langIndexMap = null;
			loadMenuLists();
			loadRecordItems();
			return;
		case 4:
			vibrate2();
			return;
		case 5:
			// Only builds the buy label and URL when the buy menu or its exit option is enabled.
			if (!buyMenu.menuEnabled && !buyMenu.exitEnabled)
				break;
			buyMenu.buildLabel();
			buyMenu.buyUrl = buyMenu.loadBuyUrl();
			break;
		}
	}

	// action: 0 loads the store, 1 saves it, 2 deletes it.
	public final void scheduleLoad(final int action, final String storeName) {
		// A fresh Timer per call runs the task once after 50 ms; cancel ends that timer's thread
		// after the work.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public final void run() {
				if (action == 0)
					GameState.loadRecordFromTask(GameState.this, storeName);
				else if (action == 1)
					GameState.saveRecordFromTask(GameState.this, storeName);
				else if (action == 2) {
					deleteRecord(storeName);
				}
				timer.cancel();
			}
		}, 50L);
	}

	/**
	 * Wraps entries 57 to 59 for the help pages, then nulls them to free the strings. A second
	 * call would hand null to wrapText, so this runs once per language load.
	 */
	public final void loadMenuLists() {

		lineItems = wrapText(ShooterCanvas.smallFont,
				textTable[57],
				ShooterCanvas.panelWidth + (20));
		textTable[57] = null;
		scoreItems = wrapText(ShooterCanvas.smallFont,
				textTable[58],
				ShooterCanvas.panelWidth + (3));
		textTable[58] = null;
		statItems = wrapText(ShooterCanvas.smallFont,
				textTable[59],
				ShooterCanvas.panelWidth + (20));
		textTable[59] = null;
		
	}

	/**
	 * Example with panelHeight 100: rowsPerPage = 84 / 9 = 9, and 20 items give pageCount 19 / 9 =
	 * 2, so pages 0 to 2. Zero items give -1 / 9 = 0 by truncation.
	 */
	public final void setItemCount(int length) {
		itemCount = length;
		rowsPerPage = (ShooterCanvas.panelHeight - (8 << 1)) / 9;
		pageCount = (itemCount - 1) / rowsPerPage;
		
	}

	/**
	 * Wraps entry 22 and nulls it, with the same once-per-load rule as loadMenuLists.
	 */
	public final void loadRecordItems() {
		recordItems = wrapText(ShooterCanvas.smallFont,
				textTable[22],
				ShooterCanvas.panelWidth + (20));
		textTable[22] = null;
		
	}

	// Splits text into lines no wider than maxw; '|' forces a break, '~' marks a break point and is removed.
	public final String[] wrapText(Font f, String ltxt, int maxw) {
		int textLength = ltxt.length();
		// Starting capacity is three times the width ratio, at least 10; it doubles below whenever
		// it fills.
		int all_lines = (f.stringWidth(ltxt) / maxw) * 3;
		if (all_lines < 10)
			all_lines = 10;
		String[] lines = new String[all_lines];
		boolean is_return = false;
		int num_lines = 0, line_start_pos = 0, stra = 0;

		int lastLtxtPos = 0;

		int ltPos = ltxt.indexOf('|');
		if (-1 == ltPos)
			ltPos = textLength;

		do {
			// lastLtxtPos moves to the end of the next word, ending at a space or an earlier '~';
			// stra becomes the end of the word after it, cut short by a '|' if one comes first.
			int ltPos2 = ltxt.indexOf("~", lastLtxtPos + 1);
			lastLtxtPos = ltxt.indexOf(' ', lastLtxtPos + 1);
			if (-1 == lastLtxtPos)
				lastLtxtPos = textLength;

			if (ltPos2 != -1 && ltPos2 < lastLtxtPos)
				lastLtxtPos = ltPos2;

			if (-1 != lastLtxtPos) {
				int ltPos3 = ltxt.indexOf("~", lastLtxtPos + 1);
				stra = ltxt.indexOf(' ', lastLtxtPos + 1);
				if (-1 == stra)
					stra = textLength;

				if (ltPos3 != -1 && ltPos3 < stra)
					stra = ltPos3;

				int ltPos4;
				if (ltPos != textLength && (ltPos4 = ltxt.indexOf('|', lastLtxtPos + 1)) < stra)
					stra = ltPos4;
			}

			// A '|' at or before the current break forces a line ending at it; ltPos then moves to
			// the next '|', or to the end of the text.
			if (ltPos <= lastLtxtPos) {
				is_return = true;
				lastLtxtPos = ltPos;

				ltPos = ltxt.indexOf('|', ltPos + 1);
				if (-1 == ltPos)
					ltPos = textLength;
			}

			// A line is emitted when a break is forced or when adding the next word would exceed
			// maxw. "Hello|World" with both words fitting gives {"Hello", "World"}, with the '|'
			// dropped.
			if (true == is_return
					|| maxw < f.substringWidth(ltxt, line_start_pos,
							stra - line_start_pos)) {
				is_return = false;

				// A single word wider than maxw is cut one character at a time until it fits in
				// maxw - 10. The next line then starts at the first removed character, so no text
				// is lost.
				if (maxw < f.substringWidth(ltxt, line_start_pos, lastLtxtPos
						- line_start_pos)) {
					do {
						lastLtxtPos--;
					} while (maxw - (10) < f.substringWidth(ltxt,
							line_start_pos, lastLtxtPos - line_start_pos));
					lines[num_lines] = ltxt.substring(line_start_pos,
							lastLtxtPos);
					lastLtxtPos--;
				} else {
					lines[num_lines] = ltxt.substring(line_start_pos,
							lastLtxtPos);

					// Only the first '~' in the emitted line is removed.
					int dare = lines[num_lines].indexOf('~');
					if (dare != -1) {
						lines[num_lines] = new StringBuffer()
								.append(lines[num_lines].substring(0, dare))
								.append(lines[num_lines].substring(dare + 1))
								.toString();
					}
				}

				if (++num_lines >= all_lines) {
					String[] all_temp = new String[all_lines];
					System.arraycopy(lines, 0, all_temp, 0, all_lines);
					lines = new String[all_lines *= 2];
					System.arraycopy(all_temp, 0, lines, 0, all_temp.length);
				}

				// Skips the separator after the line, so the next line does not start with the
				// space or '|'.
				lastLtxtPos++;
				line_start_pos = lastLtxtPos;
			}

		} while (lastLtxtPos < textLength);
		// Trimmed to the lines actually produced.
		String[] lines2 = new String[num_lines];
		System.arraycopy(lines, 0, lines2, 0, num_lines);
		return lines2;
	}

	

	/**
	 * A zero-length vibrate request reports whether vibration is supported; only a true result
	 * turns vibrationOn on.
	 */
	public final void vibrate2() {
		try {
			boolean supported = Display.getDisplay(midlet).vibrate(0);
			if (supported)
				vibrationOn = true;
		} catch (IllegalStateException e) {
			System.out.println(new StringBuffer().append("Vibration Exception : ")
					.append(e).toString());
		}
	}

	/**
	 * Vibrates for 320 ms only when support was detected and the vibration setting in buffer[1] is
	 * 1.
	 */
	public final void vibrateBriefly() {
		if (vibrationOn && (canvas.buffer[1] == 1)) {
			Display.getDisplay(midlet).vibrate(320);
		}
	}

	

	/**
	 * Writes the new-game defaults to both the canvas and statValues. statsLoaded false makes the
	 * main menu's first entry start a game directly.
	 */
	public final void resetStats() {
		statValues[0] = canvas.level = 0;
		statValues[1] = canvas.shipPhase = 0;
		statValues[2] = canvas.scoreSnapshot = 0;
		statValues[3] = canvas.lives = 5;
		statValues[4] = canvas.reloadTimer = 10;
		statValues[5] = canvas.fuel = 14;
		statsLoaded = false;

	}

	/**
	 * All values except the score are narrowed to byte, so a stored value above 127 wraps.
	 */
	public final void applyStats() {
		canvas.level = (byte) statValues[0];
		canvas.shipPhase = (byte) statValues[1];
		canvas.scoreSnapshot = statValues[2];
		canvas.lives = (byte) statValues[3];
		canvas.reloadTimer = (byte) statValues[4];
		canvas.fuel = (byte) statValues[5];
	}

	public final void readStats() {
		statValues[0] = canvas.level;
		statValues[1] = canvas.shipPhase;
		statValues[2] = canvas.scoreSnapshot;
		statValues[3] = canvas.lives;
		statValues[4] = canvas.reloadTimer;
		statValues[5] = canvas.fuel;
	}

	public final void resetHighScores() {
		highScores[0] = 5000;
		highScores[1] = 4000;
		highScores[2] = 3000;
		highScores[3] = 2000;
		highScores[4] = 1000;

	}

	/**
	 * New scores go below equal scores. Example: the table {5000, 4000, 3000, 2000, 1000} with
	 * 3500 gives pos 2, shifts 3000 and 2000 down, and becomes {5000, 4000, 3500, 3000, 2000}. A
	 * score of 1000 or less changes nothing.
	 */
	public final void insertHighScore() {
		int pos = 0;
		while (pos < highScores.length
				&& canvas.scoreSnapshot <= highScores[pos])
			pos++;

		if (pos == highScores.length)
			return;

		int assoluta = highScores.length - 1;
		while (assoluta > pos) {
			highScores[assoluta] = highScores[assoluta - 1];

			assoluta--;
		}

		highScores[pos] = canvas.scoreSnapshot;
	}

	/**
	 * The vibration setting lives in canvas.buffer[1]; these three methods mirror it into
	 * vibrationState for saving and loading.
	 */
	public final void resetVibration() {
		vibrationState[0] = canvas.buffer[1] = 1;
	}

	public final void applyVibration() {
		canvas.buffer[1] = (byte) vibrationState[0];
	}

	public final void readVibration() {
		vibrationState[0] = canvas.buffer[1];
	}

	

	/**
	 * Any name other than stat112 or highscore112 is treated as the vibration store. An empty
	 * store gets defaults; otherwise record 1 is parsed into the matching array.
	 */
	private synchronized void loadRecord(String storeName) {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);

			if (recordStore.getNumRecords() == 0) {

				if (storeName.equals("stat112"))
					resetStats();
				else if (storeName.equals("highscore112"))
					resetHighScores();
				else
					resetVibration();
				recordStore.closeRecordStore();
			} else {
				if (storeName.equals("stat112"))
					statsLoaded = true;
				byte[] bv = null;
				bv = (recordStore.getRecord(1));
				if (storeName.equals("stat112"))
					parseInts(bv, statValues);
				else if (storeName.equals("highscore112"))
					parseInts(bv, highScores);
				else
					parseInts(bv, vibrationState);
				recordStore.closeRecordStore();
			}

			// Stats and vibration are pushed to the canvas in both branches; high scores stay in
			// highScores for painting.
			if (storeName.equals("stat112"))
				applyStats();
			else if (storeName.equals("vibration112"))
				applyVibration();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First copies the live values into the array to save; for high scores this inserts the
	 * current score.
	 */
	private synchronized void saveRecord(String storeName) {
		if (storeName.equals("stat112"))
			readStats();
		else if (storeName.equals("highscore112"))
			insertHighScore();
		else
			readVibration();

		try {
			// Opening with create before deleting makes sure the store exists, so
			// deleteRecordStore does not fail on a first save. The store is then rebuilt holding
			// one record, which loadRecord reads as record 1.
			recordStore = RecordStore.openRecordStore(storeName, true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);

			byte[] s1;
			if (storeName.equals("stat112"))
				s1 = serializeInts(statValues);
			else if (storeName.equals("highscore112"))
				s1 = serializeInts(highScores);
			else
				s1 = serializeInts(vibrationState);

			recordStore = RecordStore.openRecordStore(storeName, true);

			recordStore.addRecord(s1, 0, s1.length);
			recordStore.closeRecordStore();

		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each value is followed by '&', including the last: {1, 0, 5} gives "1&0&5&".
	 */
	public final byte[] serializeInts(int[] values) {
		String s = "";
		int i = 0;
		while (i < values.length) {
			s = new StringBuffer().append(s).append(values[i]).append("&").toString();
			i++;
		}
		return s.getBytes();
	}

	/**
	 * Reads exactly intData.length fields, each ending at its '&'; "1&0&5&" fills 1, 0, 5. A
	 * record with fewer fields makes substring throw, and loadRecord's record-store handlers do
	 * not catch that.
	 */
	public final void parseInts(byte[] filedata, int[] intData) {
		String filestring = new String(filedata);
		int startPos = 0;
		int delimPos = filestring.indexOf('&', 0);
		int o = 0;
		for (; o < intData.length; o++) {
			intData[o] = Integer.parseInt(filestring.substring(startPos,
					delimPos));
			startPos = delimPos + 1;
			delimPos = filestring.indexOf('&', startPos);
		}

	}

	public final void deleteRecord(String recordid) {
		try {
			RecordStore.deleteRecordStore(recordid);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}


	public final void paintSplash(Graphics g) {
		g.drawImage(bulletImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void paintMenuOptions(Graphics g) {
		// Entries 1 and 2 are drawn three and two small-font lines above the screen center.
		int port = ShooterCanvas.centerX, p = ShooterCanvas.centerY - (3 * ShooterCanvas.smallLineHeight);
		int line = Graphics.TOP | Graphics.HCENTER;

		canvas.fillScreen(g, 0);

		canvas.drawPackedText(1, port, p, line, bulletImages, 0, 0, g);
		canvas.drawPackedText(2, port, ShooterCanvas.centerY - (2
				* ShooterCanvas.smallLineHeight), line, bulletImages, 0, 0, g);
	}


	/**
	 * The left soft key sets buffer[0] to 1 and the right one sets it to 0. Both then go to state 8.
	 */
	public final void handleVibrationKey(int code) {
		if (code == FullCanvas.KEY_SOFTKEY1) {
			canvas.buffer[0] = 1;
			navigateTo(8);
		} else if (code == FullCanvas.KEY_SOFTKEY2) {
			canvas.buffer[0] = 0;
			navigateTo(8);
		}
	}

	
	/**
	 * Draws frame canvas.jitter of the 7-pixel-wide strip in bulletImages[3], so jitter 2 takes
	 * source x 14. canvas.bossY and canvas.bossX are passed as the position arguments.
	 */
	public final void paintSelector(Graphics g) {
		canvas.drawImageRegion(g,
				canvas.bossY, canvas.bossX, bulletImages[3],
				canvas.jitter * 7, 0, 7, 7);
	}

	public final void paintMainPage(Graphics g) {
		// The frame clears the screen, so it must be drawn before the header and items.
		paintFrame(g);
		paintHeader(g);
		paintItemList(g);
	}


	public final void paintItemList(Graphics g) {
		int py, i;
		// Rows are 16 pixels apart. More than six items are centered as if six (96 pixels); four
		// items with panelHeight 120 start at rowSpan + 28.
		if (currentItems.length > 6)
			py = ShooterCanvas.rowSpan
					+ (ShooterCanvas.panelHeight - 96) / 2;
		else
			py = ShooterCanvas.rowSpan
					+ (ShooterCanvas.panelHeight - (currentItems.length * 16)) / 2;

		// Only the rows in the scroll window are drawn, but py starts at the top for the first
		// visible row.
		for (i = scrollTop; i < scrollEnd; i++) {
			g.setColor(0x8E0000);
			g.drawRect(ShooterCanvas.panelOffsetY, py, ShooterCanvas.panelWidth,
					2 * 5);
			canvas.drawPackedText(currentItems[i], ShooterCanvas.centerX,
					py, Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
			// The cursor row gets a connector line from the frame's vertical line at x 21, a dot,
			// and a lighter outline.
			if (i == cursorIndex) {
				g.setColor(0x8E0000);
				g.drawLine(21, py
						+ 8 - 1, ShooterCanvas.panelOffsetY,
						py + 8 - 1);
				g.setColor(0xEA543E);
				g.fillArc(20, py
						+ 8 - 2, 3, 3, 0, 360);
				g.setColor(0xFFDE6A);
				g.drawRect(ShooterCanvas.panelOffsetY, py, ShooterCanvas.panelWidth,
						2 * 5);
			}
			py += 2 * 8;
		}
	}


	public final void paintFrame(Graphics g) {
		canvas.fillScreen(g, 0);
		g.drawImage(bulletImages[2], 0, 0, Graphics.TOP
				| Graphics.LEFT);

		int MID = 0x8E0000;
		g.setColor(MID);
		// The connector path runs down at x 10 to rowSpan, across to x 21, then down to one small
		// line above the bottom.
		g.drawLine(10, 0, 10, ShooterCanvas.rowSpan);
		g.drawLine(10, ShooterCanvas.rowSpan, 21, ShooterCanvas.rowSpan);
		g.drawLine(21, ShooterCanvas.rowSpan,
				21, ShooterCanvas.screenHeight - ShooterCanvas.smallLineHeight);

		paintSelector(g);
	}

	public final void paintHeader(Graphics g) {
		g.setColor(0x8E0000);

		// Title box at rowGap with the title entry screenId centered in it.
		g.drawRect(ShooterCanvas.panelOffsetX, ShooterCanvas.rowGap, ShooterCanvas.panelX,
				2 * 5);

		canvas.drawPackedText(screenId, ShooterCanvas.centerX,
				ShooterCanvas.rowGap, Graphics.TOP | Graphics.HCENTER,
				bulletImages, 0, 0, g);
	}

	

	/**
	 * Back keys pick a screen by state. In states 15 and 16, and for the left soft key in the listed
	 * states, the code is rewritten to KEY_NUM5 and handled by the mapKey switch below.
	 */
	public final void handleMenuKey(int code) {
		switch (code) {
			case FullCanvas.KEY_SOFTKEY2 : {
				switch (canvas.state) {
					case 8 :
						navigateTo(26);
						break;
					case 9 :
						navigateTo(11);
						break;
					case 12 :
						navigateTo(8);
						break;
					case 14 :
						if (!inGame)
							navigateTo(8);
						else
							navigateTo(9);
						break;
					case 15 :
						code = Canvas.KEY_NUM5;
						break;
					case 16 :
						code = Canvas.KEY_NUM5;
						break;
					case 17 :
						if (!inGame)
							navigateTo(8);
						else
							navigateTo(9);
						break;
				}
				break;
			}
			case FullCanvas.KEY_SOFTKEY1 : {
				switch (canvas.state) {
					case 8 :
					case 9 :
					case 12 :
					case 14 :
					case 17 :
					case 21 :
						code = Canvas.KEY_NUM5;
						break;
				}
				break;
			}
		}

		// mapKey's 1 and 6 move the cursor with wraparound, and 8 selects for the current state.
		switch (canvas.mapKey(code)) {
			case 1 : {
				// Adding length - 1 steps back without a negative modulo. Wrapping from 0 to the
				// last entry shows the bottom six rows.
				cursorIndex = (cursorIndex + (currentItems.length - 1)) % currentItems.length;
				if (currentItems.length > 6) {
					if (cursorIndex == currentItems.length - 1) {
						scrollEnd = currentItems.length;
						scrollTop = scrollEnd - 6;
					} else if (scrollTop > 0 && cursorIndex - scrollTop == 0) {
						scrollTop--;
						scrollEnd = scrollTop + 6;
					}
				}
				// In states 15 and 16 the setting follows the cursor at once: row 0 sets 0 and row
				// 1 sets 1. Sound starts or stops outside a game, and vibration gives a sample
				// buzz.
				if (canvas.state == 15) {
					if (cursorIndex == 0) {
						canvas.buffer[0] = 0;
						if (!inGame)
							soundPlayer.releaseCurrent();
					} else {
						canvas.buffer[0] = 1;
						if (!inGame)
							soundPlayer.playSound(0, 0);
					}
				}
				if (canvas.state == 16) {
					if (cursorIndex == 0) {
						canvas.buffer[1] = 0;
						return;
					}
					canvas.buffer[1] = 1;
					vibrateBriefly();
					return;
				}
				break;
			}
			case 6 : {
				cursorIndex = (cursorIndex + 1) % currentItems.length;
				if (currentItems.length > 6) {
					// Wrapping to the first entry resets the window to rows 0 to 6. Reaching the
					// last visible row scrolls down one: window 0 to 6 with the cursor at 5
					// becomes 1 to 7.
					if (cursorIndex == 0) {
						scrollTop = 0;
						scrollEnd = 6;
					} else if (scrollEnd < currentItems.length && scrollEnd - cursorIndex <= 1) {
						scrollTop++;
						scrollEnd = scrollTop + 6;
					}
				}
				if (canvas.state == 15) {
					if (cursorIndex == 0) {
						canvas.buffer[0] = 0;
						if (!inGame)
							soundPlayer.releaseCurrent();
					} else {
						canvas.buffer[0] = 1;
						if (!inGame)
							soundPlayer.playSound(0, 0);
					}
				}
				if (canvas.state == 16) {
					if (cursorIndex == 0) {
						canvas.buffer[1] = 0;
						return;
					}
					canvas.buffer[1] = 1;
					vibrateBriefly();
					return;
				}
				break;
			}
			case 8 : {
				switch (canvas.state) {
					case 8 :
						selectMainMenuItem();
						return;
					case 9 :
						selectPauseMenuItem();
						return;
					case 12 :
						selectStartMenuItem();
						return;
					case 14 :
						selectOptionsItem();
						return;
					// The sound setting is only stored in buffer[0], while the vibration choice is
					// also saved to its record store before returning to the options menu.
					case 15 :
						canvas.buffer[0] = (byte) cursorIndex;
						navigateTo(14);
						return;
					case 16 :
						canvas.buffer[1] = (byte) cursorIndex;
						scheduleLoad(1, "vibration112");
						navigateTo(14);
						return;
					case 17 :
						selectHelpItem();
						return;
					default :
						return;
				}
			}
		}
	}

	// Selects an entry and scrolls the six-row window so it stays visible.
	public final void setCursor(int index) {
		cursorIndex = index;
		if (currentItems.length <= 6) {
			scrollTop = 0;
			scrollEnd = currentItems.length;
			return;
		}
		// Past row 3 the cursor is kept third in the window, clamped at the end. With 10 items,
		// index 5 shows 3 to 9 and index 9 shows 4 to 10.
		if (cursorIndex > 3) {
			scrollTop = cursorIndex - 2;
			scrollEnd = scrollTop + 6;
			if (scrollEnd > currentItems.length) {
				scrollEnd = currentItems.length;
				scrollTop = scrollEnd - 6;
				return;
			}
		} else {
			scrollTop = 0;
			scrollEnd = scrollTop + 6;
		}
	}

	public final void selectMainMenuItem() {
		// Index order follows fullMainMenu; the sixth row exists only in that list.
		switch (cursorIndex) {
			case 0 :
				// With no saved stats the first entry starts a new game at stage 1; otherwise it
				// opens state 12, whose list is settingsMenu.
				if (!statsLoaded) {
					navigateTo(24);
					canvas.setStage(1);
					return;
				}
				navigateTo(12);
				return;
			case 1 :
				navigateTo(14);
				return;
			case 2 :
				navigateTo(17);
				return;
			case 3 :
				navigateTo(21);
				return;
			case 4 :
				navigateTo(22);
				return;
			case 5 :
				navigateTo(23);
				break;
		}
	}

	public final void selectPauseMenuItem() {
		switch (cursorIndex) {
			case 0 :
				navigateTo(11);
				// Both pending-key flags on the canvas are cleared when going to state 11.
				canvas.keyPending = false;
				canvas.releasePending = false;
				return;
			case 1 :
				navigateTo(14);
				return;
			case 2 :
				navigateTo(17);
				return;
			case 3 :
				navigateTo(25);
				break;
		}
	}

	public final void selectStartMenuItem() {
		switch (cursorIndex) {
			case 0 :
				navigateTo(24);
				canvas.setStage(1);
				return;
			case 1 :
				navigateTo(13);
				break;
		}
	}

	public final void paintResetWarning(Graphics g) {
		paintFrame(g);
		paintHeader(g);
		// Entries 32 to 36 are drawn 10 pixels apart, centered on the screen.
		canvas.drawPackedText(32, ShooterCanvas.centerX, ShooterCanvas.centerY - 20,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
		canvas.drawPackedText(33, ShooterCanvas.centerX, ShooterCanvas.centerY - 10,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
		canvas.drawPackedText(34, ShooterCanvas.centerX, ShooterCanvas.centerY,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
		canvas.drawPackedText(35, ShooterCanvas.centerX, ShooterCanvas.centerY + 10,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
		canvas.drawPackedText(36, ShooterCanvas.centerX, ShooterCanvas.centerY + 20,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
	}

	public final void selectOptionsItem() {
		// Dispatches on the option code that navigateTo(14) stores per row, not on the row itself.
		// Row 0 is always 0, and row 1 exists only with vibration support.
		switch (canvas.loadBuffer[cursorIndex]) {
			case 0 :
				navigateTo(15);
				return;
			case 1 :
				navigateTo(16);
				break;
		}
	}

	public final void selectHelpItem() {
		switch (cursorIndex) {
			case 0 :
				navigateTo(18);
				return;
			case 1 :
				navigateTo(19);
				return;
			case 2 :
				navigateTo(20);
				break;
		}
	}

	public final void paintLineItems(Graphics g) {
		paintFrame(g);
		paintHeader(g);
		// Text starts 10 pixels inside the panel on both axes; arrows are drawn only when there is
		// more than one page.
		int y = ShooterCanvas.rowSpan + 3 + 4 + 3;
		int x = ShooterCanvas.panelOffsetY + 3 + 4 + 3;
		paintList(g, lineItems, x, y);
		if (pageCount != 0)
			paintScrollBars(g, 1, 6);
	}

	public final void paintScoreItems(Graphics g) {
		paintFrame(g);
		paintHeader(g);
		int y = ShooterCanvas.rowSpan + 3 + 4 + 3;
		int x = ShooterCanvas.panelOffsetY + 3 + 4 + 3;
		paintList(g, scoreItems, x, y);
		if (pageCount != 0)
			paintScrollBars(g, 1, 6);
	}

	public final void paintStatItems(Graphics g) {
		paintFrame(g);
		paintHeader(g);
		int y = ShooterCanvas.rowSpan + 3 + 4 + 3;
		int x = ShooterCanvas.panelOffsetY + 3 + 4 + 3;
		paintList(g, statItems, x, y);
		if (pageCount != 0)
			paintScrollBars(g, 1, 6);
	}

	public final void handleHelpPageKey(int soft) {
		switch (soft) {
			case FullCanvas.KEY_SOFTKEY2 : {
				navigateTo(17);
				break;
			}
		}

		// Paging is clamped to 0 and pageCount. The right soft key still falls through this switch
		// after navigating.
		switch (canvas.mapKey(soft)) {
			case 1 : {
				if (pageIndex > 0)
					pageIndex--;
				break;
			}
			case 6 : {
				if (pageIndex < pageCount)
					pageIndex++;
				break;
			}
		}
	}

	public final void paintAbout(Graphics g) {
		paintFrame(g);
		paintHeader(g);
		int y = ShooterCanvas.rowSpan + 3 + 4 + 3;
		int x = ShooterCanvas.panelOffsetY + 3 + 4 + 3;
		// The first page also draws the game name and a version line; the version is placed after
		// entry 20's glyphs at 6 pixels each, minus 10.
		if (pageIndex == 0) {
			canvas.drawTextSprites(midlet.gameName, x, y, Graphics.TOP | Graphics.LEFT,
					hudImages, 0, 2, g);
			canvas.drawPackedText(20, x, y + 9 + 1, Graphics.TOP | Graphics.LEFT,
					hudImages, 0, 2, g);
			canvas.drawTextSprites(new StringBuffer().append("").append(midlet.version).toString(),
					x + font2Glyphs[20].length * 6 - 10, y + 9 + 1, Graphics.TOP | Graphics.LEFT,
					hudImages, 0, 2, g);
		}
		paintList(g, recordItems, x, y);
		if (pageCount != 0)
			paintScrollBars(g, 1, 6);
	}

	

	public final void handleListKey(int soft) {
		switch (soft) {
			// The back key returns to the main menu outside a game and to the pause menu during
			// one.
			case FullCanvas.KEY_SOFTKEY2 : {
				if (!inGame)
					navigateTo(8);
				else
					navigateTo(9);
				break;
			}
		}
		
		switch (canvas.mapKey(soft)) {
			case 6 : {
				if (pageIndex < pageCount)
					pageIndex++;
				break;
			}
			case 1 : {
				if (pageIndex > 0)
					pageIndex--;
				break;
			}
		}
	}


	public final void paintList(Graphics g, String[] items, int x, int y) {
		// Example with rowsPerPage 9 and itemCount 20: page 1 draws items 9 to 17 at offsets 0 to
		// 72, and page 2 draws items 18 and 19.
		int startIndex = pageIndex * rowsPerPage;
		int endIndex = (startIndex + rowsPerPage) >= itemCount ? itemCount
				: startIndex + rowsPerPage;

		for (int i = startIndex; i < endIndex; i++) {
			canvas.drawTextSprites(items[i], x, y
					+ (9 * (i % rowsPerPage)), Graphics.TOP
					| Graphics.LEFT, hudImages, 0, 2, g);
		}
	}

	public final void paintScrollBars(Graphics g, int start, int end) {
		int LCS = 0, RCS = 0;
		// The darker red marks the arrow that cannot move: the first page dims the up arrow, the
		// last dims the down one, and a single page dims both.
		if (pageCount != 0) {
			if (pageIndex == 0) {
				LCS = 0x450000;
				RCS = 0x8E0000;
			} else if (pageIndex < pageCount) {
				LCS = 0x8E0000;
				RCS = 0x8E0000;
			} else {
				LCS = 0x8E0000;
				RCS = 0x450000;
			}
		} else {
			LCS = 0x450000;
			RCS = 0x450000;
		}

		// Only start 1 and end 6 draw anything; the down arrow sits 5 pixels below the up one,
		// under the panel.
		if (start == 1) {
			drawArrow(g, ShooterCanvas.centerX - (2),
					ShooterCanvas.rowSpan + ShooterCanvas.panelHeight
							+ (ShooterCanvas.panelHeight / 6 >> 2) - (3), 1,
					LCS);
		}
		if (end == 6) {
			drawArrow(g, ShooterCanvas.centerX - (2),
					ShooterCanvas.rowSpan + ShooterCanvas.panelHeight
							+ (ShooterCanvas.panelHeight / 6 >> 2) - (3)
							+ 4 + 1, 6, RCS);
		}
	}

	public final void drawArrow(Graphics g, int x, int y, int dir, int col) {
		g.setColor(col);
		switch (dir) {
			case 1 : {
				g.drawLine(x + 0, y
						+ (3), x + 7, y + (3));
				g.drawLine(x + 1, y
						+ (2), x + 6, y + (2));
				g.drawLine(x + 2, y
						+ (1), x + 5, y + (1));
				g.drawLine(x + 3, y
						+ 0, x + 4, y + 0);
				break;
			}
			case 5 : {
				g.drawLine(x + 0, y + 0, x + 0, y + 7);
				g.drawLine(x + (1), y
						+ (1), x + (1), y + (6));
				g.drawLine(x + (2), y
						+ (2), x + (2), y + (5));
				g.drawLine(x + (3), y
						+ (3), x + (3), y + (4));
				break;
			}
			case 6 : {
				g.drawLine(x + 0, y + 0, x + 7, y + 0);
				g.drawLine(x + (1), y
						+ (1), x + 6, y + (1));
				g.drawLine(x + 2, y + 2, x + 5, y + 2);
				g.drawLine(x + (3), y
						+ (3), x + (4), y + (3));
				break;
			}
			case 2 : {
				g.drawLine(x + (3), y
						+ 0, x + (3), y + (7));
				g.drawLine(x + 2, y + (1), x + 2, y + (6));
				g.drawLine(x + (1), y
						+ (2), x + (1), y + (5));
				g.drawLine(x + 0, y + (3), x + 0, y + (4));
				break;
			}
		}
	}

	public final void handleSoundKey(int soft) {
		switch (soft) {
			case FullCanvas.KEY_SOFTKEY2 : {
				if (!inGame)
					navigateTo(8);
				else
					navigateTo(9);
				break;
			}
		}
	}

	public final void paintHighScoreTable(Graphics g) {

		paintFrame(g);
		paintHeader(g);

		int row = 0;
		// Scores are drawn 12 pixels apart from rowSpan. With five rows, entry 30 lands at rowSpan
		// + 66 and entry 31 at rowSpan + 78.
		while (row < highScores.length) {
			canvas.drawTextSprites(new StringBuffer().append("")
					.append(highScores[row]).toString(),
					ShooterCanvas.centerX, ShooterCanvas.rowSpan + (row * 12),
					Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
			row++;
		}
		canvas.drawPackedText(30,
				ShooterCanvas.centerX, ShooterCanvas.rowSpan - 6
						+ (row + 1) * 12,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
		canvas.drawPackedText(31, ShooterCanvas.centerX + (6),
				ShooterCanvas.rowSpan - 8
						+ (row + 2) * 12 + 2,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
	}


	public final void paintGameOverText(Graphics g) {
		canvas.fillScreen(g, 0);
		paintHeader(g);

		canvas.drawPackedText(37,
				ShooterCanvas.centerX, ShooterCanvas.centerY - 10 - 1,
				Graphics.TOP | Graphics.HCENTER,
				bulletImages, 0, 0, g);
		canvas.drawPackedText(38,
				ShooterCanvas.centerX, ShooterCanvas.centerY,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
	}

	public final void handleExitKey(int soft) {
		switch (soft) {
			case FullCanvas.KEY_SOFTKEY2 : {
				navigateTo(9);
				break;
			}
			
			// Abandons the run: resets the stage, then restores the last saved or loaded stats
			// over the canvas values and returns to the main menu with the cursor at 0.
			case FullCanvas.KEY_SOFTKEY1 : {
				inGame = false;
				savedCursor = 0;
				canvas.resetStage();
				applyStats();
				navigateTo(8);
				break;
			}
		}
	}



	public final void paintLoseText(Graphics g) {
		canvas.fillScreen(g, 0);
		paintHeader(g);

		canvas.drawPackedText(28,
				ShooterCanvas.centerX, ShooterCanvas.centerY - 10 - 1,
				Graphics.TOP | Graphics.HCENTER,
				bulletImages, 0, 0, g);
		canvas.drawPackedText(29,
				ShooterCanvas.centerX, ShooterCanvas.centerY,
				Graphics.TOP | Graphics.HCENTER, bulletImages, 0, 0, g);
	}

	public final void handleNavKey(int soft) {
		switch (soft) {
			case FullCanvas.KEY_SOFTKEY2 : {
				navigateTo(8);
				break;
			}
			case FullCanvas.KEY_SOFTKEY1 : {
				navigateTo(27);
				break;
			}
		}
	}



	public final void paintBottomPrompt(Graphics g) {
		canvas.drawPackedText(55,
				ShooterCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER,
				hudImages, 0, 2, g);
		canvas.drawPackedText(56,
				ShooterCanvas.centerX, ShooterCanvas.centerY
						- (8 - 2) + ((canvas.commonImages[0]
								.getHeight()) >> 1)
						+ 9, Graphics.TOP | Graphics.HCENTER,
				hudImages, 0, 2, g);
	}

	public final void handleBuyKey(int soft) {
		switch (soft) {
			case FullCanvas.KEY_SOFTKEY2 : {
				// The right soft key clears canvas.running; the left opens the buy URL only when
				// buyMenu.exitEnabled.
				canvas.running = false;
				break;
			}
			case FullCanvas.KEY_SOFTKEY1 : {
				if (buyMenu.exitEnabled) {
					buyMenu.openBuyUrl();
					return;
				}
				break;
			}
		}
	}

	public final void handleResultKey(int soft) {
		switch (soft) {
			case FullCanvas.KEY_SOFTKEY2 : {
				navigateTo(12);
				break;
			}
			case FullCanvas.KEY_SOFTKEY1 : {
				// Starts over: defaults replace the stats, the saved stats store is deleted on a
				// timer thread, and a game begins at stage 1.
				resetStats();
				scheduleLoad(2, "stat112");
				navigateTo(24);
				canvas.setStage(1);
				break;
			}
		}
	}





	
	
	public final void navigateTo(int to) {
		// The old state goes to menuChoice before anything else; paintProgress and the
		// cursor-saving cases below read it. The old state's images are released before the switch
		// and the new state's loaded after it.
		canvas.menuChoice = canvas.state;
		canvas.releaseStateImages(canvas.menuChoice,
				canvas.stage);
		canvas.state = to;
		
		switch (to) {
			case 24 : {
				inGame = true;
				savedCursor = 0;
				break;
			}
			case 27 : {
				soundPlayer.releaseCurrent();
				canvas.stateStartTime = GeneralUtil.currentTime();
				canvas.frameDelay = 80;
				break;
			}
			case 1 : {
				canvas.stateStartTime = GeneralUtil.currentTime();
				canvas.frameDelay = 80;
				break;
			}
			case 7 : {
				canvas.frameDelay = 80;
				break;
			}
			case 3 : {
				canvas.stateStartTime = GeneralUtil.currentTime();
				canvas.frameDelay = 80;
				break;
			}
			case 4 : {
				canvas.stateStartTime = GeneralUtil.currentTime();
				canvas.frameDelay = 80;
				break;
			}
			case 5 : {
				canvas.stateStartTime = GeneralUtil.currentTime();
				inGame = false;
				canvas.frameDelay = 80;
				break;
			}
			case 8 : {
				screenId = 4;
				// The main menu's length depends on whether the buy entry is enabled; the saved
				// cursor is restored and the scroll window set to keep it visible.
				if (buyMenu.menuEnabled)
					currentItems = fullMainMenu;
				else
					currentItems = shortMainMenu;
					
				cursorIndex = savedCursor;
				setCursor(cursorIndex);
				canvas.bossPhase = -1;
				canvas.phaseTimer = 50;
				canvas.bossY = -100;
				canvas.bossX -= 100;
				
				// Music starts on the main menu unless the canvas has a pause request pending.
				if (!canvas.pauseRequested)
					soundPlayer.playSound(0, 0);

				canvas.frameDelay = 80;
				
				break;
			}
			case 9 : {
				screenId = 5;
				currentItems = gameOverMenu;
				cursorIndex = savedCursor;
				setCursor(cursorIndex);
				canvas.bossPhase = -1;
				canvas.phaseTimer = 50;
				canvas.bossY = -100;
				canvas.bossX -= 100;
				canvas.frameDelay = 80;
				break;
			}
			case 26 : {
				screenId = 27;
				canvas.frameDelay = 80;
				break;
			}
			case 10 : {
				stateFrame = 0;

				soundPlayer.releaseCurrent();
				if (!canvas.firing)
					canvas.frameIndex = canvas.baseFrame;
				canvas.frameDelay = 80;
				break;
			}
			case 11 : {

				stateFrame = 0;
				canvas.frameDelay = 80;
				break;
			}
			case 12 : {
				screenId = 7;
				currentItems = settingsMenu;
				setCursor(0);
				canvas.frameDelay = 80;
				break;
			}

			case 13 : {
				canvas.frameDelay = 80;
				break;
			}
			case 14 : {
				screenId = 10;
				// Each options row gets an option code read by selectOptionsItem: row 0 is 0, and
				// row 1, present only with vibration support, is 1.
				canvas.loadBuffer = null;
				if (vibrationOn)
					currentItems = soundMenuItems;
				else
					currentItems = soundMenuOff;

				canvas.loadBuffer = (new byte[currentItems.length]);

				canvas.loadBuffer[0] = (0);
				if (vibrationOn)
					canvas.loadBuffer[1] = (1);

				// The calling menu's cursor is saved only when coming from the main or pause menu,
				// so returning from a sub-screen keeps it.
				if (canvas.menuChoice == 8
						|| canvas.menuChoice == 9)
					savedCursor = cursorIndex;
				setCursor(0);
				canvas.frameDelay = 80;
				break;
			}
			case 15 : {
				screenId = 11;
				currentItems = optionToggles;
				// Toggle screens open with the cursor on the current setting, 0 or 1.
				setCursor(canvas.buffer[0]);
				canvas.frameDelay = 80;
				break;
			}
			case 16 : {
				screenId = 12;
				currentItems = optionToggles;
				setCursor(canvas.buffer[1]);
				canvas.frameDelay = 80;
				break;
			}
			case 17 : {
				screenId = 15;
				currentItems = extraMenuItems;
				if (canvas.menuChoice == 8
						|| canvas.menuChoice == 9)
					savedCursor = cursorIndex;

				setCursor(0);
				canvas.frameDelay = 80;
				break;
			}
			case 18 : {
				// Needs the wrapped lists from handleStateEvent's event 3; each text screen starts
				// on page 0.
				setItemCount(lineItems.length);
				pageIndex = 0;
				screenId = 16;
				canvas.frameDelay = 80;
				break;
			}
			case 19 : {
				setItemCount(scoreItems.length);
				pageIndex = 0;
				screenId = 17;
				canvas.frameDelay = 80;
				break;
			}
			case 20 : {
				setItemCount(statItems.length);
				pageIndex = 0;
				screenId = 18;
				canvas.frameDelay = 80;
				break;
			}
			case 21 : {
				setItemCount(recordItems.length);
				pageIndex = 0;
				screenId = 21;
				if (canvas.menuChoice == 8
						|| canvas.menuChoice == 9)
					savedCursor = cursorIndex;

				canvas.frameDelay = 80;
				break;
			}
			case 22 : {
				screenId = 23;
				savedCursor = cursorIndex;
				canvas.frameDelay = 80;
				break;
			}
			case 23 : {
				screenId = 27;
				savedCursor = cursorIndex;
				canvas.frameDelay = 80;
				break;
			}
			case 25 : {
				screenId = 27;
				savedCursor = cursorIndex;
				canvas.frameDelay = 80;
				break;
			}
		}
		canvas.loadStateImages(canvas.state,
				canvas.stage);
		canvas.setSoftKeyLabelsFor(to);
	}
	


	/**
	 * Static bridges let the timer task reach the private synchronized load and save methods.
	 */
	public static final void loadRecordFromTask(GameState s, String t) {
		s.loadRecord(t);
	}

	public static final void saveRecordFromTask(GameState s, String t) {
		s.saveRecord(t);
	}

}
