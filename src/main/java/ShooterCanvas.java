/*
 * Runs the whole game on one thread. run() loops forever, sleeps frameDelay milliseconds each
 * frame and branches on state: splash, menu and exit screens, or state 24 for play. In play, stage
 * picks the work: loading, briefing, scrolling level, boss fight, explosions, bonus, death and
 * score. The key callbacks only record pressedKey and the pending flags, and the loop later routes
 * the key to the menu object or to the in-game handlers. During play, shots, enemy projectiles,
 * aircraft, power-ups and explosions are nodes in the linked lists of entities.nodes, one list per
 * kind, and each update method spawns, moves, tests and unlinks the nodes of its lists. setStage
 * is the one place that changes stage; it frees the old stage's images, loads the new ones and
 * sets the music and frame delay.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable makes run() the body of the game thread that startThread creates. The unqualified
 * tables used below, such as bitPatterns, offsetTable and specialTiles, come through the Palette
 * and GameData interfaces, and the soft-key codes come through FullCanvas.
 */
public class ShooterCanvas extends FullCanvas implements Runnable, Palette,
		GameData {
	/**
	 * Created and started at most once, by startThread; its body is run().
	 */
	public Thread thread;
	public Midlet midlet;
	/**
	 * Every screen change outside play goes through menu.navigateTo. menu.stateFrame also serves
	 * as the step counter for the loading stages 1 and 2.
	 */
	public GameState menu;
	public SoundPlayer sound;
	public BuyMenu buyMenu;
	/**
	 * Text strings looked up by id; the briefing reads entry 68 plus textOffset.
	 */
	public String textTable[] = new String[146];
	public short font2Glyphs[][] = new short[146][0];
	public short font0Glyphs[][] = new short[146][0];
	public short font1Glyphs[][] = new short[146][0];
	/**
	 * Splash images in slots 0 to 2 for states 1, 3, 4 and 27, filled by loadCommonImage and
	 * cleared by releaseCommonImage.
	 */
	public Image[] commonImages = new Image[4];
	public Image[] hudImages = new Image[3];
	public Image[] bulletImages = new Image[4];
	/**
	 * Slots 0 to 10 hold the first sheet loaded by updateIntro, and no method here clears them.
	 * Slots 11 to 34 hold per-level, per-stage and per-enemy images, which loadIngameImage loads
	 * on demand and releaseIngameImage or releaseLevelImages frees.
	 */
	public Image[] ingameImages = new Image[35];
	public byte[] buffer = new byte[2];
	public byte[] loadBuffer;
	public static int smallLineHeight;
	public static int largeLineHeight;
	public static int mediumLineHeight;
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font mediumFont;
	public static final Font smallFont;
	public static final Font smallBoldFont;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int bottomY;
	public static int panelX;
	public static int buttonHeight;
	public static int panelOffsetX;
	public static int rowGap;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelOffsetY;
	public static int rowSpan;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is true the loop only sleeps 500 ms
	 * per pass, so the game stands still.
	 */
	public boolean hidden = false;
	/**
	 * Raised when the canvas is hidden during state 2, and cleared once menu.advanceIntro
	 * completes.
	 */
	public boolean pauseRequested = false;
	/**
	 * Top-level screen id, read by run, routePressed, pauseOnHide and the soft-key label table. 24
	 * means play, where stage takes over.
	 */
	public int state = 1;
	public int menuChoice = 0;
	/**
	 * With savedDelay, remembers the play state and its frame delay when play is interrupted into
	 * state 10, so that the state 11 branch of run can return to it at the same speed.
	 */
	public int savedState = 0;
	/**
	 * Sub-state of play inside state 24. Only setStage assigns it, and its switch cases cover 0 to
	 * 11 and 100.
	 */
	public int stage = 0;
	public int previousStage = 0;
	/**
	 * Milliseconds slept per frame. setStage sets it to 80, 120, 160 or 320, so the loading stages
	 * step more slowly than play does.
	 */
	public int frameDelay;
	public int savedDelay;
	public boolean running;
	public long stateStartTime;
	/**
	 * Last key code pressed. handleFireKey sets it to -999 after use, so later release passes fall
	 * into that method's default branch.
	 */
	public int pressedKey;
	/**
	 * Set by keyPressed. Outside state 24, routePressed clears it at once, so one press acts once.
	 * In state 24 it stays set until keyReleased, so a held key is handled on every frame.
	 */
	public boolean keyPending;
	/**
	 * Set by keyReleased outside play, and cleared by routeReleased once no press is waiting.
	 */
	public boolean releasePending;
	/**
	 * Label ids for the two soft keys, written only through setSoftKeyLabels; setSoftKeyLabelsFor
	 * sets both to 0 before choosing.
	 */
	public int leftLabel;
	public int rightLabel;
	/**
	 * jitter, phaseTimer, bossY, bossX and bossPhase change only inside updateBoss, which runs on
	 * the menu states; the phase walk is described there.
	 */
	public byte jitter;
	public byte phaseTimer;
	public short bossY;
	public short bossX;
	public byte bossPhase;
	/**
	 * False until stage 1 first runs and loads the shared in-game sheet; later runs of stage 1
	 * skip that load.
	 */
	private boolean introShown;
	/**
	 * Current level, 0 to 3 during play. setStage(8) raises it, and a value of 4 or more means the
	 * last level is finished.
	 */
	public byte level;
	public int tileImage;
	/**
	 * Tile codes of the loaded map: mapRows rows of tileSize columns. Row 0 is the top row and is
	 * reached last while scrolling.
	 */
	public byte[][] mapTiles;
	/**
	 * Number of 16-pixel tile rows needed to cover the screen height, rounded up.
	 */
	public byte visibleRows;
	public byte mapCols;
	/**
	 * Index of the map row drawn at the top of the screen. It starts one row above the lowest full
	 * screen and counts down to 0 as the map scrolls.
	 */
	public short scrollRow;
	/**
	 * Hit counters with the same shape as mapTiles. Each object kind stops firing and taking hits
	 * once its counter passes its own limit, which ranges from 1 to 4 hits.
	 */
	public byte[][] tileHits;
	/**
	 * mapRows counts map rows. tileSize holds the number of columns per row, read from the last
	 * byte of the map data.
	 */
	public short mapRows;
	public short tileSize;
	/**
	 * Twenty screen heights; scrollOffset starts at its negative.
	 */
	public static int scrollLimit;
	/**
	 * Rises from -scrollLimit toward bossOffset by scrollStep each scrolling frame.
	 * updateHelicopters and updateMigs compare it with multiples of the screen height to decide
	 * when a wave enters.
	 */
	public int scrollOffset;
	/**
	 * Pixels the map moves per frame, set to 2. It is also the base speed for dropped power-ups,
	 * mines, debris and bombs.
	 */
	public byte scrollStep;
	/**
	 * Vertical pixel offset added to every tile row. It climbs from -16 to -2 and is reset each
	 * time scrollRow steps, which gives smooth 2-pixel scrolling; it is 0 once the boss stage
	 * starts.
	 */
	public int bossOffset;
	/**
	 * Briefing text wrapped by loadText. textOffset picks the table entry, and textPos counts
	 * shown pages in steps of 2 against the length of the level's bitPatterns entry.
	 */
	public String[] textLines;
	public int textOffset;
	public byte textPos;
	/**
	 * Set by setStage(2) and cleared once play or death starts. While it is set, the briefing uses
	 * the pre-level text and ends in stage 4; otherwise it uses the post-boss text and ends in
	 * stage 8.
	 */
	public boolean easyMode;
	/**
	 * Top-left corner of the player ship in pixels. playerW is the width of the current frame,
	 * taken from offsetTable.
	 */
	public short playerX;
	public short playerY;
	public short playerW;
	public byte playerSpeed;
	/**
	 * frameIndex selects the ship frame: baseFrame (0 or 4) in straight flight, +1 banking left,
	 * +2 banking right, 7 and 8 while the beam fires, and 0 to 3 during the death sequence.
	 */
	public byte frameIndex;
	public byte baseFrame;
	/**
	 * Hits taken and not yet turned into energy loss; applyPendingDamage turns each dropPeriod
	 * hits into one energy point.
	 */
	public short hitCount;
	public boolean blink;
	/**
	 * Invulnerability frames after each spawn. While nonzero, blink alternates and the scrolling
	 * stage skips its enemy-fire and air-crash checks.
	 */
	public byte blinkTimer;
	/**
	 * Set when the ship reaches phase 3, and cleared by initPlayerFrame.
	 */
	public boolean reachedMid;
	/**
	 * When true, the next beam frame in updateFiring rebuilds the beam column from the ship's
	 * position.
	 */
	public boolean resetFlag;
	/**
	 * Stage that was running when the last life was lost; the death stage keeps the boss moving
	 * when it is 6.
	 */
	public int savedStage;
	/**
	 * Frame counter that paces the automatic shots in updatePlayerShots.
	 */
	public byte spawnCounter;
	public byte weaponType;
	/**
	 * One list head per kind: 0 player shots and beam, 1 turret bullets, 2 star bursts, 3 lasers,
	 * 4 cannon balls, 5 helicopters, 6 air mines, 7 jets, 8 air missiles, 9 ship cannon balls, 10
	 * debris, 11 bombs, 12 explosions, 13 power-ups. The head's next field is the first live node.
	 */
	public EntityList entities = new EntityList();
	public short hudX;
	public short hudStep;
	/**
	 * score is the running total. scoreSnapshot is the value saved at each level end and restored
	 * by resetScoreState, so a restart after death loses the points earned in the failed attempt.
	 */
	public int score;
	public int scoreSnapshot;
	/**
	 * Holds only leading spaces and zeros, chosen by formatScore from how many digits score has.
	 */
	public String scoreText = "";
	/**
	 * Lives left; checkLifeLost sets it back to 1 when it enters the death stage.
	 */
	public byte lives;
	/**
	 * Hits per energy point, set to 3 by pickDrop.
	 */
	public byte dropPeriod;
	/**
	 * Serves as the ship's energy, capped at 10. Hits lower it, the image-21 power-up raises it by
	 * 1, crashes set it to 0, and reaching 0 costs a life.
	 */
	public byte reloadTimer;
	/**
	 * Tile code picked from reloadTiles; destroying a matching object drops the energy power-up,
	 * image 21.
	 */
	public byte dropType;
	/**
	 * Weapon level, 0 to 5. It indexes shotSpeeds and fireIntervals, chooses the frame set, and
	 * drops back to 0 when a life is lost.
	 */
	public byte shipPhase;
	/**
	 * Tile code picked from upgradeTiles and picked again after each upgrade; destroying a
	 * matching radar or object drops the upgrade power-up, image 22.
	 */
	public byte radarType;
	/**
	 * Beam fuel, 0 to 14; each beam frame after the first uses one unit.
	 */
	public byte fuel;
	/**
	 * Tile code picked from radarTiles[0]; destroying a matching radar drops the fuel power-up,
	 * image 23.
	 */
	public byte bombType;
	/**
	 * True while the beam is on. Shots that hit something are not used up then, and normal shots
	 * are neither fired nor moved.
	 */
	public boolean firing;
	public byte flashToggle;
	/**
	 * Boss bounding box. Each part's rectangle is this origin plus partOffsetX, partOffsetY,
	 * partWidths and partHeights at the same index.
	 */
	public short formationX;
	public short formationY;
	public short formationW;
	public short formationH;
	/**
	 * goingRight moves the boss right, and atRight moves it left after it reaches the right edge;
	 * with both false it stays put horizontally. goingUp and goingDown play the same roles
	 * vertically.
	 */
	public boolean goingRight;
	public boolean atRight;
	public boolean goingUp;
	public boolean goingDown;
	/**
	 * Hits taken by each boss part. A part is destroyed once its count exceeds maxHits, so it
	 * needs maxHits + 1 hits.
	 */
	public byte[] hitState;
	public short maxHits;
	public byte partCount;
	/**
	 * Image slots of the level's boss sprites, set by initLevelData.
	 */
	public int partSpriteA;
	public int partSpriteB;
	public short moveStep;
	public short moveStepY;
	public short[] partOffsetX, partOffsetY;
	public short[] partWidths;
	public short[] partHeights;
	/**
	 * Animation of the last boss: animSeq is the current sequence id, animFrame the step inside
	 * sequenceFrames[animSeq], and animIndex the position in bossSequence.
	 */
	public byte animSeq;
	public byte animIndex;
	public byte animFrame;
	/**
	 * Explosion rounds played by updateExplodeIntro; it starts at the value set by resetBossHits
	 * and the stage ends at maxHits.
	 */
	public byte introCount;
	/**
	 * Counts turret bullets processed since the list was last empty; it drives volley timing and
	 * the spread of aim points.
	 */
	public byte shotCounter = 0;
	/**
	 * Flips each time the turret bullet list empties, so map turrets left and right of centre take
	 * turns.
	 */
	public boolean altSide;
	/**
	 * 0 to 2; chooses the muzzle offsets for map turret volleys.
	 */
	public byte sideCount;
	/**
	 * Counts the frames on which the last boss may fire star bursts; only every tenth one spawns
	 * them.
	 */
	public byte specialTimer = 0;
	/**
	 * Frame counters shared by all lasers. They delay new lasers and time how long horizontal (1,
	 * 2) and vertical (7, 8) lasers last.
	 */
	public short waveTimerA;
	public short waveTimerB;
	/**
	 * Counts cannon balls processed; it paces the second map volley and the last boss's volleys.
	 */
	public byte cannonTimer = 0;
	/**
	 * Position of the last boss's falling attack; guardActive is true while it falls.
	 */
	public int guardX;
	public int guardY;
	public boolean guardActive;
	/**
	 * Helicopter wave state: the active flag, the side it entered from, and the index into
	 * helicopterRows[level] of the next trigger row.
	 */
	public boolean helicopterActive;
	/**
	 * Alternates between 0 and 1 for the two-frame animation of helicopters and the level-1 boss;
	 * starting from -1, the first toggle gives 0.
	 */
	public byte flip;
	public byte helicopterSide;
	public byte helicopterIndex;
	/**
	 * Counts air-mine updates; helicopters drop a mine when it is a multiple of 5.
	 */
	public byte tickCount = 1;
	/**
	 * Jet wave state: the active flag and the index into migRows[level] of the next trigger row.
	 */
	public boolean migActive;
	public byte migIndex;
	/**
	 * Counts air-missile updates; jets fire when it is a multiple of 8.
	 */
	public byte frameTick = 1;
	/**
	 * Grows by 10 on each stage-8 frame; the stage ends once it passes screenWidth + 10.
	 */
	public short bonusTimer;
	/**
	 * Starts at -90 in stage 11 and climbs by 5 until it is above 0.
	 */
	public short deathCounter;

	static {
		// Every style is fetched, but only the plain fonts and the small bold font are kept in
		// fields; the other results are discarded.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		// The screen sizes stay -1000 until initLayout reads the real canvas size when the game
		// thread starts.
		screenWidth = -1000;
		screenHeight = -1000;
	}

    public ShooterCanvas() {
        // The height is read and discarded; all layout fields are computed later by initLayout on
        // the game thread.
        getHeight();
    }

    // Computes the screen metrics and menu layout.
    public final void initLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The shifts halve the size, so a 176 x 208 screen gives a centre of 88, 104.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        smallLineHeight = smallFont.getHeight();
        mediumLineHeight = mediumFont.getHeight();
        largeLineHeight = largeFont.getHeight();
        // Leaves a 10-pixel strip at the bottom; the panel sizes below are percentages of this
        // height and of the screen width.
        bottomY = screenHeight - 10;
        panelWidth = screenWidth * 55 / 100;
        panelHeight = bottomY * 70 / 100;
        panelX = panelWidth;
        buttonHeight = panelHeight * 20 / 100;
        // For 176 x 208: bottomY 198, panelWidth 96, panelHeight 138 and buttonHeight 27, so
        // rowGap is (198 - 165) / 3 = 11 and rowSpan is 2 * 11 + 27 = 49.
        rowGap = (bottomY - (panelHeight + buttonHeight)) / 3;
        // Subtraction binds more tightly than the shift, so this is (screenWidth - panelX) / 2,
        // the left margin that centres the panel: 40 on a 176-pixel screen. panelOffsetY below
        // computes the same value from the width.
        panelOffsetX = screenWidth - panelX >> 1;
        rowSpan = rowGap * 2 + buttonHeight;
        panelOffsetY = screenWidth - panelWidth >> 1;
    }

    public final void startThread() {
        // The null check makes repeated calls harmless; only the first call creates and starts the
        // loop thread.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    // Frees the level images, all entities and the map.
    public final void resetStage() {
        // Frees slots 11 to 34 only. The shared sheet in slots 0 to 10 stays loaded, which is why
        // a later stage 1 can skip loading it.
        releaseLevelImages();
        clearAllEntities();
        releaseMap();
    }

    // Sleeps the current thread for the provided time gap.
    public final void pauseThread(long recessTime) {
        try {
            // An interrupt or other exception is printed and the pause ends early; the loop then
            // goes on with the next frame.
            Thread.sleep(recessTime);
        } catch (Exception ex) {
            System.out.println("EXCEPTION IN THREAD PAUSE : " + ex);
        }
    }

    public final void showNotify() {
        // Clearing the flag lets run() resume frame work at its next half-second check.
        this.hidden = false;
    }

    public final void hideNotify() {
        // The flag is set before pauseOnHide, so the loop stops updating while the sound and menu
        // state are adjusted.
        this.hidden = true;
        pauseOnHide();
    }

    // Updates necessary values when game is hidden.
    public final void pauseOnHide() {
        switch (state) {
            case 2:
                // In the intro menu only a flag is raised; run clears it when menu.advanceIntro
                // finishes.
                pauseRequested = true;
                return;
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
                // On menu and other non-play screens, only the current sound is stopped.
                sound.releaseCurrent();
                return;
            case 24:
                // In play the sound is stopped first; then only the scrolling, boss and death
                // stages are paused.
                sound.releaseCurrent();
                switch (stage) {
                    case 3:
                        sound.releaseCurrent();
                        return;
                    case 5:
                    case 6:
                    case 10:
                        // Saves the state and frame delay so the state 11 branch of run can return
                        // to play at the same speed, just as soft key 1 does in handleSoftKey.
                        savedState = state;
                        savedDelay = frameDelay;
                        menu.navigateTo(10);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Main loop of the game thread.
    public final void run() {
        // Layout must exist before any screen is painted or any stage reads screenWidth, so it is
        // computed first on this thread.
        initLayout();
        // An 80 ms delay gives at most 12.5 frames per second; the splash and menu states use it
        // until setStage changes it.
        frameDelay = 80;
        menu.initLanguage();
        menu.navigateTo(1);
        menu.stateFrame = 0;
        running = true;
        while (true) {
            // While hidden, the loop only polls every 500 ms; no keys are routed and nothing
            // updates.
            if (hidden) {
                pauseThread(500L);
                continue;
            }
            // Presses are routed here on the loop thread, before this frame's update for the
            // current state.
            if (keyPending) {
                routePressed(pressedKey);
            }
            // Timed screens measure the time since stateStartTime, and each one moves on after
            // 2000 ms; splash 1, for example, leads to the intro menu, state 2.
            if (state == 1) {
                repaint();
                pauseThread(frameDelay);
                if (GeneralUtil.elapsedSince(stateStartTime) >= 2000L) {
                    menu.navigateTo(2);
                }
            } else if (state == 2) {
                // State 2 waits for menu.advanceIntro to return true. Then menuChoice 1 leads to
                // state 3 and menuChoice 5 to state 7; any other choice leaves the state as it is.
                if (menu.advanceIntro()) {
                    if (menuChoice == 1) {
                        menu.navigateTo(3);
                    } else if (menuChoice == 5) {
                        menu.navigateTo(7);
                    }
                    if (pauseRequested) {
                        pauseRequested = false;
                    }
                } else {
                    repaint();
                    pauseThread(80L);
                }
            } else if (state == 3) {
                repaint();
                pauseThread(frameDelay);
                if (GeneralUtil.elapsedSince(stateStartTime) >= 2000L) {
                    menu.navigateTo(4);
                }
            } else if (state == 4) {
                repaint();
                pauseThread(frameDelay);
                if (GeneralUtil.elapsedSince(stateStartTime) >= 2000L) {
                    // After the third splash, the language screen 6 follows when
                    // menu.noDefaultLanguage is set; otherwise state 5 follows, which returns to
                    // state 2 after 2 s.
                    menu.navigateTo(menu.noDefaultLanguage ? 6 : 5);
                }
            } else if (state == 6) {
                repaint();
                pauseThread(80L);
            } else if (state == 5) {
                repaint();
                pauseThread(80L);
                if (GeneralUtil.elapsedSince(stateStartTime) >= 2000L) {
                    menu.navigateTo(2);
                }
            } else if (state == 7) {
                repaint();
                pauseThread(80L);
            } else if (state >= 8 && state <= 26) {
                repaint();
                serviceRepaints();
                pauseThread(frameDelay);
                // Only state 24 runs play. States 10 and 11 run the pause transitions, and every
                // other state in this range animates the menu background with updateBoss.
                if (state == 24) {
                    updateGameplay();
                } else if (state == 10) {
                    if (menu.advanceOutro()) {
                        menu.navigateTo(9);
                    }
                } else if (state == 11) {
                    // When the resume animation ends, the interrupted stage's music restarts
                    // (level music for stage 5, boss music for stage 6), and then the saved state
                    // and frame delay come back.
                    if (menu.isAnimationDone()) {
                        if (stage == 5) {
                            if (level == 0) {
                                sound.playSound(1, 0);
                            } else if (level == 1) {
                                sound.playSound(2, 0);
                            } else {
                                sound.playSound(3, 0);
                            }
                        } else if (stage == 6) {
                            sound.playSound(4, 0);
                        }
                        menu.navigateTo(savedState);
                        frameDelay = savedDelay;
                    }
                } else {
                    updateBoss();
                }
            } else if (state == 27) {
                repaint();
                pauseThread(frameDelay);
                // The exit screen 27 lasts 5 s; then running is cleared and resources are released
                // below.
                if (GeneralUtil.elapsedSince(stateStartTime) >= 5000L) {
                    running = false;
                }
            }
            // Outside play, a recorded release is routed once. In play, the release handler
            // instead runs on every frame with no key held, so handleFireKey can stop the beam as
            // soon as fire is let go.
            if (state != 24) {
                if (releasePending) {
                    routeReleased(pressedKey);
                }
            } else if (!keyPending) {
                routeReleased(pressedKey);
            }
            // This is the only exit from the loop; the thread ends after the midlet releases its
            // resources.
            if (!running) {
                midlet.releaseResources();
                return;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Only records the key; routing happens on the loop thread at the start of its next pass.
        keyPending = true;
        pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // Outside play, the release is queued for the end of the loop pass. In play, clearing
        // keyPending ends the held-key repeat and lets the release handler run.
        if (state != 24) {
            releasePending = true;
            return;
        }
        keyPending = false;
    }

    // Maps number keys to game actions; soft keys are passed through.
    public final int mapKey(int keyCode) {
        // The returned values are the MIDP game action codes (1 up, 2 left, 5 right, 6 down, 8
        // fire), so the keys 2, 4, 6, 8 and 5 act like the direction keys and fire.
        switch (keyCode) {
            case KEY_SOFTKEY2:
                return KEY_SOFTKEY2;
            case KEY_SOFTKEY1:
                return KEY_SOFTKEY1;
            case KEY_NUM2:
                return 1;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 8;
            case KEY_NUM6:
                return 5;
            case KEY_NUM8:
                return 6;
            default:
                try {
                    // Other keys go through getGameAction. A code the device rejects throws
                    // IllegalArgumentException and comes back unchanged, so callers fall into
                    // their default branch.
                    return getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                    return keyCode;
                }
        }
    }

    public final void routePressed(int keyCode) {
        // Outside play the press is used up here. In play it stays pending, so movement repeats
        // every frame while the key is held.
        if (state != 24) {
            keyPending = false;
        }
        // States 1, 2, 3 and 5 ignore keys. Each other state listed passes the key to one menu or
        // buy-menu handler, and play passes it to handleSoftKey.
        switch (state) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 5:
                return;
            case 6:
                menu.handleKeyInput(keyCode);
                return;
            case 7:
                menu.handleVibrationKey(keyCode);
                return;
            case 8:
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
                menu.handleMenuKey(keyCode);
                return;
            case 13:
                menu.handleResultKey(keyCode);
                return;
            case 18:
            case 19:
            case 20:
                menu.handleHelpPageKey(keyCode);
                return;
            case 21:
                menu.handleListKey(keyCode);
                return;
            case 22:
                menu.handleSoundKey(keyCode);
                return;
            case 23:
                buyMenu.handleKey(keyCode);
                return;
            case 24:
                handleSoftKey(keyCode);
                return;
            case 25:
                menu.handleExitKey(keyCode);
                return;
            case 26:
                menu.handleNavKey(keyCode);
                return;
            case 27:
                menu.handleBuyKey(keyCode);
                break;
            default:
                break;
        }
    }

    public final void routeReleased(int keyCode) {
        // The pending release is cleared only once no press is waiting, so a press and release
        // that arrive in the same pass are both handled.
        if (state != 24 && !keyPending) {
            releasePending = false;
        }
        switch (state) {
            case 24:
                handleKeyHeldInGame(keyCode);
                break;
            default:
                break;
        }
    }

    // Handles the soft keys in game and forwards the key to the current stage.
    public final void handleSoftKey(int keyCode) {
        // The first switch handles the soft keys and sometimes turns them into KEY_NUM5, so the
        // stage handler below treats them as fire.
        switch (keyCode) {
            case KEY_SOFTKEY2:
                // On the briefing, soft key 2 acts as fire and turns one page.
                if (stage == 3) {
                    keyCode = KEY_NUM5;
                    break;
                }
                // In stages 11 and 100, soft key 2 leaves play for menu state 8, clearing the key
                // flags and freeing stage data; stage 100 also resets the stats.
                if (stage == 11) {
                    keyPending = false;
                    releasePending = false;
                    menu.inGame = false;
                    menu.savedCursor = 0;
                    resetStage();
                    menu.navigateTo(8);
                    break;
                }
                if (stage == 100) {
                    keyPending = false;
                    releasePending = false;
                    menu.inGame = false;
                    menu.savedCursor = 0;
                    resetStage();
                    menu.resetStats();
                    menu.navigateTo(8);
                }
                break;
            case KEY_SOFTKEY1:
                // During stages 4 to 6, soft key 1 pauses: the state and delay are saved and menu
                // state 10 is shown.
                if (stage >= 4 && stage <= 6) {
                    savedState = state;
                    savedDelay = frameDelay;
                    menu.navigateTo(10);
                    break;
                }
                if (stage == 100) {
                    keyCode = KEY_NUM5;
                    break;
                }
                // On the briefing, soft key 1 skips the remaining pages and goes straight to the
                // stage the last page would lead to.
                if (stage == 3) {
                    if (easyMode) {
                        setStage(4);
                    } else {
                        setStage(8);
                    }
                    keyPending = false;
                    releasePending = false;
                    break;
                }
                if (stage == 9) {
                    keyCode = KEY_NUM5;
                }
                break;
            default:
                break;
        }
        // This switch reads stage after the first switch may have changed it, so a skipped
        // briefing does not also get the key as fire.
        switch (stage) {
            case 3:
                handleAimKey(keyCode);
                return;
            case 5:
            case 6:
                handleMoveKey(keyCode);
                return;
            case 9:
                handleGameOverKey(keyCode);
                return;
            case 100:
                handleScoreKey(keyCode);
                break;
            default:
                break;
        }
    }

    // Advances the briefing text on fire.
    public final void handleAimKey(int keyCode) {
        switch (mapKey(keyCode)) {
            case 8:
                textOffset++;
                // Each page moves textOffset by one entry and textPos by two. With a bitPatterns
                // entry of length 6, the third fire press makes textPos 6 and ends the briefing.
                textPos += 2;
                if (easyMode) {
                    // Index 2 * level is used for the pre-level text and 2 * level + 1 for the
                    // post-boss text.
                    if (textPos >= bitPatterns[2 * level].length) {
                        setStage(4);
                    }
                } else if (textPos >= bitPatterns[2 * level + 1].length) {
                    setStage(8);
                }
                // Clearing both flags stops the held-key repeat of state 24 from turning one press
                // into several page turns.
                keyPending = false;
                releasePending = false;
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the release passes of play; only the scrolling and boss stages react.
     */
    public final void handleKeyHeldInGame(int keyCode) {
        switch (stage) {
            case 5:
            case 6:
                handleFireKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Called every frame while a key is held in stages 5 and 6. Nothing moves while the beam
     * fires, so the ship stays still during a beam.
     */
    public final void handleMoveKey(int keyCode) {
        if (!firing) {
            // Resetting to the straight frame first means a bank frame lasts only while left or
            // right is held.
            frameIndex = baseFrame;
            switch (mapKey(keyCode)) {
                case 1:
                    playerY -= playerSpeed;
                    // clampPlayer after each move pushes the ship back one step if it left the
                    // screen.
                    clampPlayer();
                    return;
                case 2:
                    playerX -= playerSpeed;
                    frameIndex = (byte) (baseFrame + 1);
                    clampPlayer();
                    return;
                case 5:
                    playerX += playerSpeed;
                    frameIndex = (byte) (baseFrame + 2);
                    clampPlayer();
                    break;
                case 6:
                    playerY += playerSpeed;
                    clampPlayer();
                    return;
                case 8:
                    // Fire starts the beam only when fuel remains; automatic shots go on
                    // regardless while the beam is off.
                    if (fuel > 0) {
                        firing = true;
                        clampPlayer();
                        // Calling updateFiring now builds the beam in this same frame, because
                        // resetFlag is still set from the last stop.
                        updateFiring();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Acts on releasing a key while playing.
    public final void handleFireKey(int keyCode) {
        // Runs on each play frame with no key held. The first call sees the released key; later
        // calls see -999.
        switch (mapKey(keyCode)) {
            case 1:
            case 2:
            case 5:
            case 6:
                // Releasing a direction while the beam is off just straightens the ship.
                if (!firing) {
                    frameIndex = baseFrame;
                    clampPlayer();
                    break;
                }
                // Releasing a direction while the beam is on stops it, and resetFlag makes the
                // next beam rebuild its column.
                firing = false;
                resetFlag = true;
                if (fuel > 0) {
                    clearShots();
                }
                frameIndex = baseFrame;
                clampPlayer();
                break;
            case 8:
                // Releasing fire stops the beam and removes its segments.
                if (firing) {
                    clearShots();
                    firing = false;
                    resetFlag = true;
                    frameIndex = baseFrame;
                    clampPlayer();
                }
                break;
            default:
                // Any other code, including -999 on later frames, stops a running beam.
                if (firing) {
                    firing = false;
                    resetFlag = true;
                    if (fuel > 0) {
                        clearShots();
                    }
                    frameIndex = baseFrame;
                    clampPlayer();
                }
                break;
        }
        // -999 marks the key as handled, so the next release pass only checks whether a beam needs
        // stopping.
        pressedKey = -999;
    }

    public void paint(Graphics g) {
    }

    public final void setSoftKeyLabels(int left, int right) {
        leftLabel = left;
        rightLabel = right;
    }

    // Sets the soft-key labels shown in the given state.
    public final void setSoftKeyLabelsFor(int stateId) {
        // Both labels are cleared first, so any state or stage not listed here shows no soft-key
        // labels.
        setSoftKeyLabels(0, 0);
        switch (stateId) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 5:
                return;
            case 6:
                setSoftKeyLabels(45, 0);
                return;
            case 7:
                setSoftKeyLabels(49, 50);
                return;
            case 8:
                setSoftKeyLabels(45, 48);
                return;
            case 9:
                setSoftKeyLabels(45, 44);
                return;
            case 12:
                setSoftKeyLabels(45, 44);
                return;
            case 13:
                setSoftKeyLabels(49, 50);
                return;
            case 14:
                setSoftKeyLabels(45, 44);
                return;
            case 15:
            case 16:
                setSoftKeyLabels(0, 44);
                return;
            case 17:
                setSoftKeyLabels(45, 44);
                return;
            case 18:
            case 19:
            case 20:
                setSoftKeyLabels(0, 44);
                return;
            case 21:
                setSoftKeyLabels(0, 44);
                return;
            case 22:
                setSoftKeyLabels(0, 44);
                return;
            case 23:
                setSoftKeyLabels(49, 50);
                return;
            case 24:
                // In play, only stages 3, 9, 100 and 11 get labels; the scrolling and boss stages
                // keep both cleared.
                if (stage == 3) {
                    setSoftKeyLabels(51, 54);
                    return;
                }
                if (stage == 9) {
                    setSoftKeyLabels(46, 0);
                    return;
                }
                if (stage == 100) {
                    setSoftKeyLabels(53, 52);
                    return;
                }
                if (stage == 11) {
                    setSoftKeyLabels(0, 52);
                    return;
                }
                break;
            case 25:
            case 26:
                setSoftKeyLabels(49, 50);
                return;
            case 27:
                // The exit screen shows the left label only when buyMenu.exitEnabled is set.
                if (buyMenu.exitEnabled) {
                    setSoftKeyLabels(24, 48);
                    return;
                }
                setSoftKeyLabels(0, 48);
                break;
            default:
                break;
        }
    }

    // Runs the animation shown behind the menu screens.
    public final void updateBoss() {
        // The phases run from 0 to 4, then -1, then back to 0. bossX slides to rowSpan, there is a
        // 16-frame shake, bossY drops from 7 to 21, bossX slides on to panelHeight, there is a
        // 26-frame shake, and the figure then waits off screen for 51 frames before restarting.
        switch (bossPhase) {
            case -1:
                phaseTimer--;
                if (phaseTimer < 0) {
                    jitter = 0;
                    bossY = 7;
                    bossX = 0;
                    bossPhase = 0;
                    return;
                }
                break;
            case 0:
                bossX++;
                if (bossX >= rowSpan) {
                    bossX = (short) (rowSpan - 3);
                    bossPhase = 1;
                    phaseTimer = 15;
                    return;
                }
                break;
            case 1:
                // During a shake, jitter takes a new value from GeneralUtil.randomRange(1, 3)
                // every frame; phase 4 leaves it set until the off-screen wait ends.
                jitter = (byte) GeneralUtil.randomRange(1, 3);
                phaseTimer--;
                if (phaseTimer < 0) {
                    jitter = 0;
                    bossPhase = 2;
                    return;
                }
                break;
            case 2:
                bossY++;
                if (bossY >= 21) {
                    bossY = 18;
                    bossPhase = 3;
                    return;
                }
                break;
            case 3:
                bossX++;
                if (bossX >= panelHeight) {
                    phaseTimer = 25;
                    bossPhase = 4;
                    return;
                }
                break;
            case 4:
                jitter = (byte) GeneralUtil.randomRange(1, 3);
                phaseTimer--;
                if (phaseTimer < 0) {
                    bossPhase = -1;
                    phaseTimer = 50;
                    // Moving 100 pixels up and left puts the figure off screen for the wait; phase
                    // -1 then resets it to the start position.
                    bossY = -100;
                    bossX -= 100;
                }
                break;
            default:
                break;
        }
    }

    // Loads the common in-game images step by step; returns true when done.
    public final boolean updateIntro() {
        // Load steps: 0 to 10 load the first sheet, then the counter moves through placeholder
        // steps up to 35. Steps 39 to 40 load the common asset, and 40 means done. A negative
        // stateFrame keeps falling and never finishes.
        if (menu.stateFrame < 0) {
            menu.stateFrame--;
        } else if (menu.stateFrame < 35) {
            if (menu.stateFrame < 11) {
                // One call decodes 11 images into slots 0 to 10. With the += 10 and the increment
                // at the end, the counter jumps from 0 to 11.
                menu.loadCompressedImages("ingame_P_0.oct", ingameImages, 0, 0, 11);
                menu.stateFrame += 10;
            } else if (menu.stateFrame < 13) {
                // The other branches only move the counter on. Starting from 0, the values seen
                // are 0, 11, 13, 15, 18, 21, 24, 27, 32 and then 33 to 39, and the call at 40
                // reports done: 17 calls in all.
                menu.stateFrame++;
            } else if (menu.stateFrame < 15) {
                menu.stateFrame++;
            } else if (menu.stateFrame < 18) {
                menu.stateFrame += 2;
            } else if (menu.stateFrame < 21) {
                menu.stateFrame += 2;
            } else if (menu.stateFrame < 24) {
                menu.stateFrame += 2;
            } else if (menu.stateFrame < 27) {
                menu.stateFrame += 2;
            } else if (menu.stateFrame < 32) {
                menu.stateFrame += 4;
            }
        } else if (menu.stateFrame >= 39) {
            if (menu.stateFrame >= 40) {
                return true;
            }
            // At 39 this asks the menu to handle event 6 (39 - 39 + 6). A later run that starts at
            // 35 reaches this on its fifth call.
            menu.handleStateEvent(menu.stateFrame - 39 + 6);
        }
        menu.stateFrame++;
        return false;
    }

    // Returns a fixed size if the resource exists, 0 otherwise.
    private int getResourceSize(String resourceFile) {
        // The stream is opened only to test that the resource exists; the size returned is the
        // constant 1601, not the file's measured length.
        InputStream streamIn = getClass().getResourceAsStream("/" + resourceFile);
        int size = 0;
        try {
            if (streamIn == null) {
                return 0;
            }
            size = 1601;
            streamIn.close();
        } catch (Exception e) {
            System.out.println("Exception Calculating File size " + e);
        }
        return size;
    }

    // Loads the given file into the buffer.
    private void loadResource(String resourceFile, byte[] buffer, int size) {
        InputStream streamIn = getClass().getResourceAsStream("/" + resourceFile);
        try {
            // readFully either fills exactly size bytes or throws, for example EOFException on a
            // shorter file; the exception is printed and the unread part of the buffer keeps what
            // it held.
            new DataInputStream(streamIn).readFully(buffer, 0, size);
            streamIn.close();
            // Nulling the stream after a successful close means the block below closes it only
            // when the read failed.
            streamIn = null;
        } catch (Exception e) {
            System.out.println("Exception Loading data " + e);
        }
        if (streamIn != null) {
            try {
                streamIn.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    // Loads the level assets step by step; returns true when done.
    public final boolean advanceLoad() {
        // Continues from stateFrame 40, where stage 2 leaves it: one setup task per frame, done once
        // the counter passes 44.
        switch (menu.stateFrame - 40) {
            case 0:
                // Map loading must come before buildTileHits and initScrollParams, which size
                // their arrays and limits from mapRows and tileSize.
                selectTileImage();
                loadLevelSprites();
                loadMapIfAny();
                break;
            case 1:
                buildTileHits();
                break;
            case 2:
                initScrollParams();
                break;
            case 3:
                // initWeapons sets baseFrame through updateFrameSet before initPlayerFrame reads
                // it to size and centre the ship.
                initWeapons();
                initPlayerFrame();
                break;
            case 4:
                stopMig();
                break;
            default:
                // The call at 44 stops the jets, and the next call, at 45, reports done. Any value
                // outside 40 to 44, including one below 40, reports done at once.
                return true;
        }
        menu.stateFrame++;
        return false;
    }

    // Repeatedly updates the gameplay during different stages.
    public final void updateGameplay() {
        switch (stage) {
            case 0:
                return;
            case 1:
                // Stages 1 and 2 run one loading step per frame at 320 ms and move on when their
                // step method reports done.
                if (updateIntro()) {
                    setStage(2);
                    return;
                }
                break;
            case 2:
                if (advanceLoad()) {
                    setStage(3);
                    return;
                }
                break;
            case 3:
                // The briefing re-wraps the current text every frame; page turns come from
                // handleAimKey.
                loadText();
                return;
            case 4:
                // Stage 4 lasts one frame: it places the HUD at screenWidth - 52 and starts the
                // scroll.
                hudX = (short) (screenWidth - 1 - 4 - 30 - 17);
                setStage(5);
                return;
            case 5:
                updateStatus();
                // updateStatus may switch to the death stage 10; the rest of this frame is then
                // skipped, so nothing moves on the frame the ship dies.
                if (stage == 10) {
                    return;
                }
                // The map scrolls first, and collisions are then tested at the new scroll position
                // before shots and enemies move this frame.
                stampTime();
                updateCountdown();
                checkCollisions();
                clampPlayer();
                updateFiring();
                toggleBlink();
                updatePlayerShots();
                updatePowerUps();
                updateTurretBullets();
                updateStarBursts();
                updateLasers();
                updateCannonBalls();
                updateShipCannonBalls();
                if (level == 2) {
                    updateDebris();
                }
                updateHelicopters();
                updateAirMines();
                updateMigs();
                updateAirMissiles();
                updateExplosions();
                return;
            case 6:
                updateStatus();
                if (stage == 10) {
                    return;
                }
                stampTime();
                // The boss stage has no map, so only the power-up pickup check of checkCollisions
                // applies; the boss and projectile checks run inside updatePlaying.
                checkPowerUpPickup();
                clampPlayer();
                updateFiring();
                toggleBlink();
                updatePlayerShots();
                updatePowerUps();
                updatePlaying();
                updateExplosions();
                return;
            case 7:
                // Stage 7 keeps spawning and ageing explosions until updateExplodeIntro moves on.
                updateExplodeIntro();
                updateExplosions();
                return;
            case 8:
                updateBonusTimer();
                return;
            case 9:
                return;
            case 10:
                // In the death stage the boss keeps moving and firing when the ship died in stage
                // 6; the scrolling stage stays frozen instead.
                updateDeathSequence();
                if (savedStage == 6) {
                    updatePlaying();
                }
                updateExplosions();
                return;
            case 11:
                updateDeathTimer();
                break;
            default:
                break;
        }
    }

    // Picks the tile image of the new level; every level uses image 0.
    public final void selectTileImage() {
        switch (level) {
            case 0:
                tileImage = 0;
                return;
            case 1:
                tileImage = 0;
                return;
            case 2:
                tileImage = 0;
                return;
            case 3:
                tileImage = 0;
                break;
            default:
                break;
        }
    }

    // Loads sprites required for the particular level.
    public final void loadLevelSprites() {
        switch (level) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // Slot 15 is freed again by loadStateImages when the level-2 boss stage begins.
                loadIngameImage("ingame_P_3.oct", 15, 0);
                break;
            default:
                break;
        }
    }

    // Loads the map of the current level; the last byte holds the row length.
    private void loadMapIfAny() {
        byte[] mapData;
        // A missing file gives size 0, and the existing map arrays are left as they are.
        if ((mapData = new byte[getResourceSize("map_" + (level + 1) + ".map")]).length != 0) {
            loadResource("map_" + (level + 1) + ".map", mapData, mapData.length);
            // tileSize is the last of the 1601 bytes read, and the other 1600 are tile codes in
            // row order, so a value of 10 gives 160 rows.
            tileSize = mapData[mapData.length - 1];
            mapRows = (short) ((mapData.length - 1) / tileSize);
            // The old array is dropped before the new one is allocated, so it can be collected
            // first.
            mapTiles = null;
            mapTiles = new byte[mapRows][tileSize];
            for (int rowIndex = 0; rowIndex < mapRows; rowIndex++) {
                for (int colIndex = 0; colIndex < tileSize; colIndex++) {
                    // Row-major copy: entry (r, c) is byte r * tileSize + c.
                    mapTiles[rowIndex][colIndex] = mapData[rowIndex * tileSize + colIndex];
                }
            }
        }
    }

    // Builds the 2D byte array of tileHits for map collision.
    public final void buildTileHits() {
        // Rows are rounded up: a 208-pixel screen gives exactly 13, and a 200-pixel screen gives
        // 12 + 1 = 13.
        visibleRows = (byte) (screenHeight / 16);
        if (screenHeight % 16 != 0) {
            visibleRows++;
        }
        mapCols = (byte) tileSize;
        // Starting one row above mapRows - visibleRows keeps the extra partial row at the bottom,
        // row scrollRow + visibleRows, inside the map. With 160 rows and 13 visible, scrollRow
        // starts at 146 and the last row scanned is 159.
        scrollRow = (short) (mapRows - visibleRows);
        scrollRow--;
        tileHits = null;
        tileHits = new byte[mapRows][tileSize];
        // Every counter starts at 0, meaning the tile is untouched.
        for (int rowIdx = 0; rowIdx < tileHits.length; rowIdx++) {
            for (int colIdx = 0; colIdx < tileHits[rowIdx].length; colIdx++) {
                tileHits[rowIdx][colIdx] = 0;
            }
        }
    }

    // Initializes the scroll parameters when a map is loaded.
    public final void initScrollParams() {
        // On a 208-pixel screen scrollOffset starts at -4160; at 2 pixels per frame it needs about
        // 2072 frames to reach bossOffset.
        scrollLimit = 20 * screenHeight;
        scrollOffset = -scrollLimit;
        scrollStep = 2;
        // bossOffset begins at -16; updateCountdown cycles it.
        bossOffset = -16;
    }

    private void stampTime() {
        System.currentTimeMillis();
    }

    // Calculates the index of the text that has to be displayed.
    private void computeTextOffset() {
        // The sum of earlier bitPatterns lengths is halved below, matching handleAimKey's step of
        // one entry per two pattern positions. For example, earlier lengths of 4 and 6 give an
        // offset of 5, so the text starts at textTable[73].
        if (level == 0) {
            if (easyMode) {
                textOffset = 0;
            } else {
                textOffset = bitPatterns[0].length;
            }
        } else if (level == 1) {
            if (easyMode) {
                textOffset = bitPatterns[0].length;
            } else {
                textOffset = bitPatterns[0].length + bitPatterns[2].length;
            }
        } else if (level == 2) {
            if (easyMode) {
                textOffset = bitPatterns[0].length + bitPatterns[2].length + bitPatterns[3].length;
            } else {
                textOffset = bitPatterns[0].length + bitPatterns[2].length + bitPatterns[3].length + bitPatterns[4].length;
            }
        } else if (level == 3) {
            if (easyMode) {
                textOffset = bitPatterns[0].length + bitPatterns[2].length + bitPatterns[3].length + bitPatterns[4].length + bitPatterns[5].length;
            } else {
                textOffset = bitPatterns[0].length + bitPatterns[2].length + bitPatterns[3].length + bitPatterns[4].length + bitPatterns[5].length
                        + bitPatterns[6].length;
            }
        }
        textOffset >>= 1;
        textPos = 0;
        // Wraps the first page at once, so stage 3 has text on its first frame.
        loadText();
    }

    // Loads text to be displayed before starting the level.
    private void loadText() {
        // Wraps the chosen entry to a width of 100 in the small font.
        this.textLines = menu.wrapText(smallFont, textTable[68 + textOffset], 100);
    }

    // Scrolls the map and starts the boss stage once the top is reached.
    private void updateCountdown() {
        // scrollOffset only advances until it reaches bossOffset, which is never below -16.
        if (scrollOffset < bossOffset) {
            scrollOffset += scrollStep;
        }
        // bossOffset climbs 2 pixels a frame from -16 to -2; on the next frame it drops back to
        // -16 and scrollRow moves up one row. A tile drawn at (r - scrollRow) * 16 - 2 is then
        // drawn at (r - scrollRow) * 16, 2 pixels lower, so the map moves a steady 2 pixels per
        // frame and one row every 8 frames.
        if (bossOffset < -2) {
            bossOffset += scrollStep;
            return;
        }
        bossOffset = -16;
        scrollRow--;
        // When the top row is reached, the map stops at offset 0 and the boss stage 6 begins.
        if (scrollRow < 0) {
            scrollRow = 0;
            bossOffset = 0;
            setStage(6);
        }
    }

    private void releaseMap() {
        mapTiles = null;
        tileHits = null;
    }

    private void initPlayerFrame() {
        frameIndex = baseFrame;
        // The width of frame f is offsetTable[f + 1] - offsetTable[f], so frames can differ in
        // width.
        playerW = (short) (offsetTable[frameIndex + 1] - offsetTable[frameIndex]);
        playerX = (short) ((screenWidth >> 1) - (playerW >> 1));
        // Places the ship 29 pixels above the bottom; 29 is the ship height used by the collision
        // checks.
        playerY = (short) (screenHeight - 29);
        playerSpeed = 5;
        hitCount = 0;
        // Gives 30 frames of invulnerability after each spawn; toggleBlink counts them down.
        blinkTimer = 30;
        blink = false;
        reachedMid = false;
    }

    // Keeps the player ship inside the screen.
    private void clampPlayer() {
        // The width is recomputed from the current frame because bank and beam frames differ in
        // width.
        playerW = (short) (offsetTable[frameIndex + 1] - offsetTable[frameIndex]);
        if (playerX < 0) {
            // The ship is pushed back one step rather than snapped to the edge: at speed 5, x = -3
            // becomes 2.
            playerX += playerSpeed;
        } else if (playerX + playerW >= screenWidth) {
            playerX -= playerSpeed;
        }
        if (playerY < 0) {
            playerY += playerSpeed;
            return;
        }
        // The bottom test uses 14 pixels as the ship height.
        if (playerY + 14 > screenHeight) {
            playerY -= playerSpeed;
        }
    }

    private void toggleBlink() {
        // Once the timer is 0, the ship stays visible and hits count. Before that, blink flips
        // every frame, so 30 frames give 15 hidden frames.
        if (blinkTimer == 0) {
            blink = true;
            return;
        }
        blink = !blink;
        blinkTimer--;
        if (blinkTimer < 0) {
            blinkTimer = 0;
        }
    }

    // Loads the images of the player's destruction and blows up the ship.
    private void startDeathSequence() {
        frameIndex = 0;
        loadIngameImage("ingame_P_8.oct", 32, 0);
        loadIngameImage("ingame_P_8.oct", 33, 1);
        // The explosion sits 4 pixels in from the ship's corner (11 - 7); updateDeathSequence
        // waits for list 12 to empty before moving on.
        spawnExplosion(playerX + 11 - 7, playerY + 11 - 7, 2, 7);
    }

    private void updateDeathSequence() {
        if (frameIndex < 3) {
            frameIndex++;
        }
        EntityNode node;
        // When every explosion has finished, the death images are freed and the score stage, 100,
        // starts.
        if ((node = entities.nodes[12]).next == null) {
            releaseIngameImage(32);
            releaseIngameImage(33);
            setStage(100);
        }
    }

    private void initWeapons() {
        pickRadar();
        updateFrameSet();
        spawnCounter = 0;
    }

    private void updateFrameSet() {
        // Phases 0 to 2 use frame set 0, and phases 3 to 5 use frame set 4, which also fires a
        // second shot in spawnPlayerShot.
        if (shipPhase >= 0 && shipPhase <= 1) {
            baseFrame = 0;
            weaponType = 0;
            return;
        }
        if (shipPhase == 2) {
            baseFrame = 0;
            weaponType = 1;
            return;
        }
        if (shipPhase >= 3 && shipPhase <= 5) {
            baseFrame = 4;
            weaponType = 1;
        }
    }

    // Fires shots from the player ship.
    private void spawnPlayerShot() {
        // The main shot starts at the ship's horizontal centre, 10 pixels above it, with speed
        // shotSpeeds[shipPhase] + 5.
        entities.insert(new RisingEntity((short) (playerX + (playerW >> 1)), (short) (playerY - 10),
                (byte) (shotSpeeds[shipPhase] + 5), (byte) 0), 0);
        // The second shot of frame set 4 starts at the ship's left edge.
        if (baseFrame == 4) {
            entities.insert(new RisingEntity(playerX, (short) (playerY - 10), (byte) (shotSpeeds[shipPhase] + 5), (byte) 0), 0);
        }
    }

    // Releases the memory of a node.
    private void releaseNode(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    // Moves the player shots and fires new ones at the ship's rate.
    private void updatePlayerShots() {
        // While the beam is on, list 0 holds the beam segments, which stay still, and no new shots
        // are fired.
        if (!firing) {
            EntityNode curNode = entities.nodes[0];
            while (curNode.next != null) {
                RisingEntity projectile = (RisingEntity) (curNode = curNode.next);
                EntityNode objNode = projectile;
                projectile.advance();
                if (objNode.posY < 0) {
                    // Stepping back to prev before unlinking keeps the walk valid, since the next
                    // pass continues from the node before the removed one; the removal loops below
                    // use the same pattern.
                    curNode = curNode.prev;
                    releaseNode(curNode.next);
                }
            }
            // Shots come every fireIntervals[shipPhase] - 1 frames: an interval of 4 fires on
            // counter values 0, 3, 6 and so on.
            if (spawnCounter++ % (fireIntervals[shipPhase] - 1) == 0) {
                spawnPlayerShot();
            }
        }
    }

    private void initNewStage() {
        // Runs when the scrolling stage starts and on the score stage after death. The score
        // returns to the last snapshot, and the drop and fuel targets are picked again.
        resetScoreState();
        pickDrop();
        pickRadarTarget();
    }

    private void updateStatus() {
        // Damage is applied before the life check, so the hits gathered since the last frame can
        // cost a life in the same call.
        formatScore();
        applyPendingDamage();
        checkLifeLost();
    }

    private void resetScoreState() {
        hudX = (short) (screenWidth - 1 - 4 - 30 - 17);
        hudStep = 1;
        score = scoreSnapshot;
    }

    private void formatScore() {
        // The padding shrinks as the digits grow: 250 gets three spaces and 00, while 25000 gets
        // only the three spaces.
        if (score < 10) {
            scoreText = "   0000";
            return;
        }
        if (score < 100) {
            scoreText = "   000";
            return;
        }
        if (score < 1000) {
            scoreText = "   00";
            return;
        }
        if (score < 10000) {
            scoreText = "   0";
            return;
        }
        scoreText = "   ";
    }

    // Drops the collected upgrades and takes a life when the energy is gone.
    private void checkLifeLost() {
        // Energy at or below 0 costs a life. The collected upgrades drop first, one image-22
        // power-up per phase above 0, at staggered speeds so they spread out.
        if (reloadTimer <= 0) {
            if (shipPhase == 1) {
                spawnPowerUp(playerX - 10, playerY - 10, scrollStep - 1, 22, 60, 16, 0, 4);
            } else if (shipPhase == 2) {
                spawnPowerUp(playerX - 10, playerY - 10, scrollStep - 1, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep, 22, 60, 16, 0, 4);
            } else if (shipPhase == 3) {
                spawnPowerUp(playerX - 10, playerY - 40, scrollStep - 1, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep + 1, 22, 60, 16, 0, 4);
            } else if (shipPhase == 4) {
                spawnPowerUp(playerX - 10, playerY - 40, scrollStep - 1, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep + 1, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep + 2, 22, 60, 16, 0, 4);
            } else if (shipPhase == 5) {
                spawnPowerUp(playerX - 10, playerY - 40, scrollStep - 1, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep + 1, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep + 2, 22, 60, 16, 0, 4);
                spawnPowerUp(playerX + 10, playerY - 10, scrollStep + 3, 22, 60, 16, 0, 4);
            }
            // The ship restarts at phase 0 with full energy; if lives remain, it is re-centred
            // with fresh invulnerability frames.
            menu.vibrateBriefly();
            lives--;
            reloadTimer = 10;
            shipPhase = 0;
            updateFrameSet();
            if (lives > 0) {
                initPlayerFrame();
            }
        }
        // With no lives left, lives is set back to 1, the current stage is kept in savedStage and
        // the death stage starts.
        if (lives <= 0) {
            lives = 1;
            savedStage = stage;
            setStage(10);
        }
    }

    private void pickDrop() {
        dropPeriod = 3;
        dropType = (byte) reloadTiles[GeneralUtil.randomBelow(reloadTiles.length)];
    }

    private void boostReload() {
        reloadTimer++;
        if (reloadTimer > 10) {
            reloadTimer = 10;
        }
    }

    // Converts the collected hits into energy loss.
    private void applyPendingDamage() {
        // With dropPeriod 3: 3 hits cost 1 point and clear the count, 7 hits cost 2 and leave 1,
        // and 2 hits wait for more. Zero hits take the first branch and change nothing.
        if (hitCount % dropPeriod == 0) {
            reloadTimer -= hitCount / dropPeriod;
            hitCount = 0;
            return;
        }
        if (hitCount > dropPeriod) {
            reloadTimer -= hitCount / dropPeriod;
            hitCount %= dropPeriod;
        }
    }

    private void pickRadar() {
        radarType = (byte) upgradeTiles[GeneralUtil.randomBelow(upgradeTiles.length)];
    }

    private void advanceShipPhase() {
        // The phase stops at 5, the last index for shotSpeeds and fireIntervals. Reaching phase 3
        // sets reachedMid.
        if (shipPhase < 5) {
            shipPhase++;
        }
        if (shipPhase == 3) {
            reachedMid = true;
        }
        radarType = (byte) upgradeTiles[GeneralUtil.randomBelow(upgradeTiles.length)];
        updateFrameSet();
    }

    private void spawnPowerUp(int x, int y, int speed, int imageId, int sheetWidth, int frameHeight, int startFrame, int frameCount) {
        entities.insert(new AnimatedEntity((short) x, (short) y, (byte) speed, (short) imageId, (byte) sheetWidth, (byte) frameHeight,
                (byte) startFrame, (byte) frameCount), 13);
        // Loads the power-up image into slot imageId with offset imageId - 21, so 21, 22 and 23
        // use offsets 0, 1 and 2; a slot that is already loaded is kept.
        loadIngameImage("ingame_P_5.oct", imageId, imageId - 21);
    }

    // Removes the particular node.
    private void releaseNodeAt(EntityNode target, int type) {
        if (target != null) {
            target.unlink();
        }
    }

    // Moves the power-ups and frees their images when none is left.
    private void updatePowerUps() {
        EntityNode part;
        // With no power-up on screen, all three power-up images are freed; spawnPowerUp loads them
        // again when needed.
        if ((part = entities.nodes[13]).next == null) {
            releaseIngameImage(21);
            releaseIngameImage(22);
            releaseIngameImage(23);
        }
        while (part.next != null) {
            AnimatedEntity particle = (AnimatedEntity) (part = part.next);
            particle.advance();
            // A power-up leaves the list once it passes the bottom or right edge.
            if (particle.posY <= screenHeight && particle.posX <= screenWidth) {
                continue;
            }
            releaseNodeAt(part, particle.imageId);
        }
    }

    private void pickRadarTarget() {
        bombType = (byte) radarTiles[0][GeneralUtil.randomBelow(radarTiles[0].length)];
        firing = false;
        resetFlag = true;
    }

    // Clears all the shots of the player.
    private void clearShots() {
        EntityNode node = entities.nodes[0];
        // Unlinks the first node until the head has no successor, which empties list 0, beam
        // segments included.
        while (node.next != null) {
            node.next.unlink();
        }
    }

    private void refillFuel() {
        // One fuel pickup fills the tank, because 14 is also the cap.
        fuel += 14;
        if (fuel > 14) {
            fuel = 14;
        }
    }

    // Updates the beam fired by the player while fuel lasts.
    private void updateFiring() {
        if (firing) {
            // When fuel runs out mid-beam, the beam stops here the same way as when fire is
            // released.
            if (fuel <= 0) {
                fuel = 0;
                firing = false;
                resetFlag = true;
                clearShots();
                frameIndex = baseFrame;
                clampPlayer();
                return;
            }
            if (resetFlag) {
                frameIndex = 7;
                resetFlag = false;
                clearShots();
                // Builds the beam from segments every 5 pixels, from 10 below the ship's top up to
                // y = -5. At the spawn height of 179 on a 208-pixel screen, that is 39 segments
                // from y 189 to y -1.
                for (int currentY = playerY + 10; currentY >= -5; currentY -= 5) {
                    short currentX = (short) (playerX - playerW / 8);
                    // Near the right edge, the column shifts left by most of the ship's width so
                    // it stays on screen.
                    if (playerX + playerW + playerW / 2 > screenWidth) {
                        currentX = (short) (playerX - (playerW - playerW / 8));
                    }
                    // The column is centred on the width of frame 8, the beam frame, less 2
                    // pixels.
                    int factorX = currentX + (offsetTable[9] - offsetTable[8] >> 1) - 2;
                    entities.insert(new RisingEntity((short) factorX, (short) currentY, (byte) (shotSpeeds[shipPhase] + 5), (byte) 0), 0);
                }
            } else {
                // After the first frame the beam stays in place and each frame uses one fuel unit,
                // so a full tank of 14 lasts 14 frames.
                frameIndex = 8;
                flashToggle = (byte) (++flashToggle % 2);
                fuel--;
            }
            clampPlayer();
        }
    }

    // Initializes the boss health, boss parts and movement based on the level.
    private void initLevelData() {
        // Each level sets the boss box, sprites, starting direction, per-part counters and part
        // tables; the box starts above or beside the screen and slides in through updateFormation.
        switch (level) {
            case 0:
                formationX = (short) (centerX - 32);
                formationY = -48;
                formationW = 64;
                formationH = 48;
                partSpriteA = 11;
                partSpriteB = 12;
                goingRight = false;
                atRight = false;
                goingUp = false;
                goingDown = true;
                hitState = new byte[6];
                // Each part of levels 0 to 2 needs 6 hits, and the single part of level 3 needs
                // 101.
                maxHits = 5;
                partCount = 6;
                for (int iterator = 0; iterator < 6; iterator++) {
                    hitState[iterator] = 0;
                }
                // A moveStep of 0 and both horizontal flags false keep the level-0 boss still
                // horizontally.
                moveStep = 0;
                moveStepY = 1;
                partOffsetX = shipPartX;
                partOffsetY = shipPartY;
                partWidths = shipPartW;
                partHeights = shipPartH;
                break;
            case 1:
                formationX = -73;
                formationY = 0;
                formationW = 73;
                formationH = 61;
                partSpriteA = 13;
                partSpriteB = 14;
                goingRight = true;
                atRight = false;
                goingUp = false;
                goingDown = true;
                hitState = new byte[9];
                maxHits = 5;
                partCount = 9;
                for (int iterator = 0; iterator < 9; iterator++) {
                    hitState[iterator] = 0;
                }
                moveStep = 2;
                moveStepY = 1;
                partOffsetX = snakePartX;
                partOffsetY = snakePartY;
                partWidths = snakePartW;
                partHeights = snakePartH;
                flip = -1;
                break;
            case 2:
                formationX = 0;
                formationY = -60;
                formationW = 86;
                formationH = 60;
                partSpriteA = 16;
                partSpriteB = 17;
                goingRight = true;
                atRight = false;
                goingUp = false;
                goingDown = true;
                hitState = new byte[8];
                maxHits = 5;
                partCount = 8;
                for (int iterator = 0; iterator < 8; iterator++) {
                    hitState[iterator] = 0;
                }
                moveStep = 1;
                moveStepY = 2;
                partOffsetX = bugPartX;
                partOffsetY = bugPartY;
                partWidths = bugPartW;
                partHeights = bugPartH;
                break;
            case 3:
                formationX = (short) (centerX - 26);
                formationY = -54;
                formationW = 53;
                formationH = 54;
                partSpriteA = 19;
                goingRight = true;
                atRight = false;
                goingUp = false;
                goingDown = true;
                // The level-3 boss has one hit counter; its hit and contact checks use fixed
                // offsets from formationX and formationY rather than part tables.
                hitState = new byte[1];
                maxHits = 100;
                partCount = 1;
                hitState[0] = 0;
                moveStep = 1;
                moveStepY = 1;
                animIndex = 0;
                animSeq = (byte) bossSequence[animIndex];
                animFrame = 0;
                break;
            default:
                break;
        }
        // The volley counters restart, so the boss's first volleys begin from zero.
        shotCounter = 0;
        cannonTimer = 0;
    }

    // Runs one frame of the boss fight.
    private void updatePlaying() {
        // Contact damage is skipped in the death stage, where this method keeps the boss running.
        if (stage != 10) {
            checkPlayerCollide();
        }
        if (level != 3) {
            checkBossHits();
        } else {
            checkIronmongerHits();
            checkBossAttackHit();
        }
        checkBasicHits();
        if (level == 3) {
            checkBombHits();
        }
        updateFormation();
        if (level == 3) {
            updateAnim();
        }
        updateSpawns();
        // When every part has passed maxHits, the fight ends: 100 points, all entities cleared,
        // music stopped, and the explosion stage 7 begins.
        if (allPartsDead()) {
            score += 100;
            clearAllEntities();
            sound.releaseCurrent();
            setStage(7);
        }
    }

    // Moves the boss back and forth.
    private void updateFormation() {
        // Horizontal bounce: the boss moves right until it reaches the right edge, then left until
        // x drops below 0, when x is snapped to 0.
        if (goingRight) {
            formationX += moveStep;
            if (formationX + formationW >= screenWidth) {
                formationX -= moveStep;
                goingRight = false;
                atRight = true;
            }
        } else if (atRight) {
            formationX -= moveStep;
            if (formationX < 0) {
                formationX = 0;
                goingRight = true;
                atRight = false;
            }
        }
        // Vertical swing between about -formationH/4 and formationH/4. The 48-high level-0 boss
        // starts at -48, descends to 12 and then swings between -12 and 12.
        if (goingUp) {
            formationY -= moveStepY;
            if (formationY < -(formationH >> 2)) {
                formationY += moveStepY;
                goingDown = true;
                goingUp = false;
            }
        } else if (goingDown) {
            formationY += moveStepY;
            if (formationY >= formationH >> 2) {
                formationY -= moveStepY;
                goingDown = false;
                goingUp = true;
            }
        }
        if (level == 1) {
            // The level-1 boss alternates two frames through flip.
            flip = (byte) (++flip % 2);
        }
    }

    // Steps through the animation sequences of the last boss.
    private void updateAnim() {
        // When a sequence ends, the next comes from bossSequence in order, wrapping at its end.
        animFrame++;
        if (animFrame >= sequenceFrames[animSeq].length) {
            animFrame = 0;
            animIndex++;
            if (animIndex >= bossSequence.length) {
                animIndex = 0;
            }
            // Sequence 4, entered when a bomb hits the boss, is followed by sequence 5 and
            // launches the falling attack.
            if (animSeq == 4) {
                animSeq = 5;
                animIndex = 0;
                startBossAttack();
            } else if (animSeq == 5) {
                // Sequence 5 repeats until the attack leaves the screen; then the cycle restarts
                // at bossSequence[0].
                if (!guardActive) {
                    animIndex = 0;
                    animSeq = (byte) bossSequence[animIndex];
                    animFrame = 0;
                }
            } else {
                animSeq = (byte) bossSequence[animIndex];
            }
        }
        if (guardActive) {
            updateBossAttack();
        }
    }

    private void updateSpawns() {
        // The boss fires the same projectile kinds as the map, and each update method refills its
        // list when it empties.
        updateTurretBullets();
        updateStarBursts();
        updateCannonBalls();
        updateLasers();
        if (level == 3) {
            updateBombs();
        }
    }

    // Checks if all parts of boss are broken.
    private boolean allPartsDead() {
        for (int index = 0; index < hitState.length; index++) {
            // A count of maxHits or less means the part still stands.
            if (hitState[index] <= maxHits) {
                return false;
            }
        }
        return true;
    }

    // Sets the explosion counter for the boss destruction.
    private void resetBossHits() {
        // Levels 0 to 2 play 5 explosion rounds, counting 0 to 4 up to maxHits 5; level 3 starts
        // at 90 and plays 10 rounds up to 100.
        if (level != 3) {
            introCount = 0;
            return;
        }
        introCount = (byte) (maxHits - 10);
    }

    // Handles boss explosion.
    private void updateExplodeIntro() {
        EntityNode explosionNode;
        // A new round starts only when all of the previous round's explosions have finished.
        if ((explosionNode = entities.nodes[12]).next == null) {
            if (introCount >= maxHits) {
                // Level 0 goes straight to the level end. Later levels show the post-boss text
                // first, since easyMode is now false.
                if (level != 0) {
                    setStage(3);
                    return;
                }
                setStage(8);
                return;
            }
            int x = GeneralUtil.randomRange(formationX, formationX + formationW - 7);
            pauseThread(4L);
            int y1 = GeneralUtil.randomRange(formationY, formationY + formationH - 7);
            // Three explosions per round, at random points inside the boss box.
            spawnExplosion(x, formationY, 2, 7);
            spawnExplosion(x, y1, 1, 2);
            spawnExplosion(formationX, y1, 1, 4);
            introCount++;
        }
    }

    private void stopMig() {
        migActive = false;
    }

    // Spawns the enemy fire of the map objects currently on screen.
    private void spawnFromMap(int kind) {
        // Scans the rows on screen plus one partial row, drawn at (row - scrollRow) * 16 +
        // bossOffset. kind picks which tile codes fire: 1 turrets, 2 star emitters, 3 lasers, 4
        // cannons, 9 ship guns.
        for (int row = scrollRow; row < scrollRow + visibleRows + 1; row++) {
            for (int col = 0; col < mapCols; col++) {
                // Turrets fire while their hit counter is 2 or less and fall at 3.
                if (mapTiles[row][col] == specialTiles[0][0] && kind == 1 && tileHits[row][col] <= 2) {
                    // Turrets left of centre fire when altSide is set, and those right of centre
                    // when it is not; a turret exactly at centerX fires on neither turn.
                    if (col * 16 < centerX) {
                        int offsetX = 0;
                        int offsetY = 0;
                        if (sideCount == 0) {
                            offsetX = 12;
                            offsetY = 16;
                        }
                        if (sideCount == 1) {
                            offsetX = 16;
                            offsetY = 16;
                        }
                        if (sideCount == 2) {
                            offsetX = 16;
                            offsetY = 12;
                        }
                        if (altSide) {
                            // The aim point is on the bottom edge near the screen centre, 10
                            // pixels further out for each bullet counted by shotCounter. Direction
                            // 1 leaves to the right and 2 to the left.
                            spawnGunTurretBullet(col * 16 + offsetX, (row - scrollRow) * 16 + bossOffset + offsetY,
                                    (screenWidth >> 1) + 10 * shotCounter, screenHeight, 1);
                        }
                    } else if (col * 16 > centerX) {
                        int offsetX = 0;
                        int offsetY = 0;
                        if (sideCount == 0) {
                            offsetX = 4;
                            offsetY = 16;
                        }
                        if (sideCount == 1) {
                            offsetX = 0;
                            offsetY = 16;
                        }
                        if (sideCount == 2) {
                            offsetX = 0;
                            offsetY = 12;
                        }
                        if (!altSide) {
                            spawnGunTurretBullet(col * 16 + offsetX, (row - scrollRow) * 16 + bossOffset + offsetY,
                                    (screenWidth >> 1) - 10 * shotCounter, screenHeight, 2);
                        }
                    }
                }
                if (mapTiles[row][col] == specialTiles[0][1] && kind == 2 && tileHits[row][col] <= 2) {
                    // One emitter type fires bursts in directions 1 to 4, the other in directions
                    // 5 to 8, each from the tile's edge.
                    spawnStarBurst(col * 16 + 13, (row - scrollRow) * 16 + bossOffset + 8 - 3, 4, 1);
                    spawnStarBurst(col * 16 + 13, (row - scrollRow) * 16 + bossOffset + 8 - 3, 4, 2);
                    spawnStarBurst(col * 16 + 13, (row - scrollRow) * 16 + bossOffset + 8 - 3, 4, 3);
                    spawnStarBurst(col * 16 + 13, (row - scrollRow) * 16 + bossOffset + 8 - 3, 4, 4);
                }
                if (mapTiles[row][col] == specialTiles[0][2] && kind == 2 && tileHits[row][col] <= 2) {
                    spawnStarBurst(col * 16 - 3, (row - scrollRow) * 16 + bossOffset + 8 - 3, 3, 5);
                    spawnStarBurst(col * 16 - 3, (row - scrollRow) * 16 + bossOffset + 8 - 3, 3, 6);
                    spawnStarBurst(col * 16 - 3, (row - scrollRow) * 16 + bossOffset + 8 - 3, 3, 7);
                    spawnStarBurst(col * 16 - 3, (row - scrollRow) * 16 + bossOffset + 8 - 3, 3, 8);
                }
                if (mapTiles[row][col] == specialTiles[0][6] && kind == 3 && tileHits[row][col] <= 3) {
                    // Laser emitters fire while their counter is 3 or less. Direction 1 beams
                    // reach right of the emitter and direction 2 beams reach left, as
                    // checkLaserHits measures them.
                    spawnLaser(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 8 - 4, scrollStep, 1);
                }
                if (mapTiles[row][col] == specialTiles[0][5] && kind == 3 && tileHits[row][col] <= 3) {
                    spawnLaser(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 8 - 4, scrollStep, 2);
                }
                if (mapTiles[row][col] == specialTiles[0][3] && kind == 4 && tileHits[row][col] <= 3) {
                    // Cannons fire three balls at once, in directions 8, 4 and 7, from 24 pixels
                    // below the tile's top.
                    spawnCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 32 - 8, 8, true);
                    spawnCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 32 - 8, 4, false);
                    spawnCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 32 - 8, 7, false);
                }
                if (mapTiles[row][col] == specialTiles[0][7] && kind == 9 && tileHits[row][col] <= 3) {
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 - 4, 8, true);
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 - 4, 4, false);
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 - 4, 7, false);
                }
                if (mapTiles[row][col] == specialTiles[0][8] && kind == 9 && tileHits[row][col] <= 3) {
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 - 4, 8, true);
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 - 4, 4, false);
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 - 4, 7, false);
                }
                if (mapTiles[row][col] == specialTiles[0][10] && kind == 9 && tileHits[row][col] <= 3) {
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 + 8 - 4, 8, true);
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 + 8 - 4, 4, false);
                    spawnShipCannonBall(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 16 + 8 - 4, 7, false);
                }
            }
        }
    }

    // Removes every entity from every list.
    private void clearAllEntities() {
        for (int index = 0; index < entities.nodes.length; index++) {
            EntityNode node = entities.nodes[index];
            // node.next.prev leads back to the head, so each pass unlinks the first remaining node
            // until the list is empty.
            while (node.next != null) {
                EntityNode next = node.next;
                node = next.prev;
                node.next.unlink();
            }
        }
    }

    private void spawnGunTurretBullet(int x, int y, int targetX, int targetY, int direction) {
        entities.insert(new GroundBullet((short) x, (short) y, (short) targetX, (short) targetY, (byte) 4, (byte) direction, (byte) 0), 1);
    }

    private void releaseTurretBullet(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateTurretBullets() {
        EntityNode node;
        // A new cycle starts only when every turret bullet is gone: the counters reset, the firing
        // side flips and the first volley goes out.
        if ((node = entities.nodes[1]).next == null) {
            sideCount = 0;
            shotCounter = 0;
            altSide = !altSide;
            if (stage == 5) {
                spawnFromMap(1);
            } else if (level == 0) {
                // In the boss stage each level fires from two gun parts, and only while that part
                // still stands.
                if (hitState[0] <= maxHits) {
                    spawnGunTurretBullet(formationX + partOffsetX[0] + (partWidths[0] >> 1), formationY + partOffsetY[0] + (partHeights[0] >> 1),
                            screenWidth + 10 * shotCounter, screenHeight, 1);
                }
                if (hitState[2] <= maxHits) {
                    spawnGunTurretBullet(formationX + partOffsetX[2] + (partWidths[2] >> 1), formationY + partOffsetY[2] + (partHeights[2] >> 1),
                            -10 * shotCounter, screenHeight, 2);
                }
            } else if (level == 1) {
                if (hitState[4] <= maxHits) {
                    spawnGunTurretBullet(formationX + partOffsetX[4] + (partWidths[4] >> 1), formationY + partOffsetY[4] + (partHeights[4] >> 1),
                            screenWidth + 10 * shotCounter, screenHeight, 1);
                }
                if (hitState[6] <= maxHits) {
                    spawnGunTurretBullet(formationX + partOffsetX[6] + (partWidths[6] >> 1), formationY + partOffsetY[6] + (partHeights[6] >> 1),
                            -10 * shotCounter, screenHeight, 2);
                }
            } else if (level == 2) {
                if (hitState[2] <= maxHits) {
                    spawnGunTurretBullet(formationX + partOffsetX[2] + (partWidths[2] >> 1), formationY + partOffsetY[2] + partHeights[2],
                            screenWidth + 10 * shotCounter, screenHeight, 1);
                }
                if (hitState[6] <= maxHits) {
                    spawnGunTurretBullet(formationX + partOffsetX[6] + (partWidths[6] >> 1), formationY + partOffsetY[6] + partHeights[6],
                            -10 * shotCounter, screenHeight, 2);
                }
            }
        }
        while (node.next != null) {
            // shotCounter counts bullets processed, not frames, so with two bullets in flight it
            // rises by 2 per frame.
            shotCounter++;
            GroundBullet bullet = (GroundBullet) (node = node.next);
            bullet.advance();
            // Bullets cycle through three animation frames.
            bullet.frame = (byte) (++bullet.frame % 3);
            if (bullet.direction == 1) {
                if (bullet.posY >= screenHeight || bullet.posX >= screenWidth) {
                    node = node.prev;
                    releaseTurretBullet(node.next);
                }
            } else if (bullet.direction == 2 && (bullet.posY >= screenHeight || bullet.posX < 0)) {
                node = node.prev;
                releaseTurretBullet(node.next);
            }
            // More volleys go out when the count reaches 5 and 10. Above 10 it jumps to 100, so no
            // more come until the list empties.
            if (shotCounter <= 10 && shotCounter % 5 == 0) {
                if (stage == 5) {
                    if (sideCount < 2) {
                        sideCount++;
                    }
                    spawnFromMap(1);
                } else if (level == 0) {
                    if (hitState[0] <= maxHits) {
                        spawnGunTurretBullet(formationX + partOffsetX[0] + (partWidths[0] >> 1), formationY + partOffsetY[0] + (partHeights[0] >> 1),
                                screenWidth + 10 * shotCounter, screenHeight, 1);
                    }
                    if (hitState[2] <= maxHits) {
                        spawnGunTurretBullet(formationX + partOffsetX[2] + (partWidths[2] >> 1), formationY + partOffsetY[2] + (partHeights[2] >> 1),
                                -10 * shotCounter, screenHeight, 2);
                    }
                } else if (level == 1) {
                    if (hitState[4] <= maxHits) {
                        spawnGunTurretBullet(formationX + partOffsetX[4] + (partWidths[4] >> 1), formationY + partOffsetY[4] + (partHeights[4] >> 1),
                                screenWidth + 10 * shotCounter, screenHeight, 1);
                    }
                    if (hitState[6] <= maxHits) {
                        spawnGunTurretBullet(formationX + partOffsetX[6] + (partWidths[6] >> 1), formationY + partOffsetY[6] + (partHeights[6] >> 1),
                                -10 * shotCounter, screenHeight, 2);
                    }
                } else if (level == 2) {
                    if (hitState[2] <= maxHits) {
                        spawnGunTurretBullet(formationX + partOffsetX[2] + (partWidths[2] >> 1), formationY + partOffsetY[2] + partHeights[2],
                                screenWidth + 10 * shotCounter, screenHeight, 1);
                    }
                    if (hitState[6] <= maxHits) {
                        spawnGunTurretBullet(formationX + partOffsetX[6] + (partWidths[6] >> 1), formationY + partOffsetY[6] + partHeights[6],
                                -10 * shotCounter, screenHeight, 2);
                    }
                }
            }
            if (shotCounter > 10) {
                shotCounter = 100;
            }
        }
    }

    private void spawnStarBurst(int x, int y, int speed, int direction) {
        entities.insert(new EightWayMover((short) x, (short) y, (byte) speed, (byte) direction, (byte) 0), 2);
    }

    private void releaseStarBurst(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateStarBursts() {
        EntityNode node;
        // A new set spawns only when no burst is left.
        if ((node = entities.nodes[2]).next == null) {
            specialTimer = 0;
            if (stage == 5) {
                spawnFromMap(2);
            } else if (level == 0) {
                if (hitState[3] <= maxHits) {
                    spawnStarBurst(formationX + partOffsetX[3] + (partWidths[3] >> 1) - 3, formationY + partOffsetY[3] + (partHeights[3] >> 1) - 3, 3, 2);
                    spawnStarBurst(formationX + partOffsetX[3] + (partWidths[3] >> 1) - 3, formationY + partOffsetY[3] + (partHeights[3] >> 1) - 3, 3, 4);
                    spawnStarBurst(formationX + partOffsetX[3] + (partWidths[3] >> 1) - 3, formationY + partOffsetY[3] + (partHeights[3] >> 1) - 3, 3, 7);
                    spawnStarBurst(formationX + partOffsetX[3] + (partWidths[3] >> 1) - 3, formationY + partOffsetY[3] + (partHeights[3] >> 1) - 3, 3, 8);
                }
                if (hitState[5] <= maxHits) {
                    spawnStarBurst(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + (partHeights[5] >> 1) - 3, 3, 1);
                    spawnStarBurst(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + (partHeights[5] >> 1) - 3, 3, 4);
                    spawnStarBurst(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + (partHeights[5] >> 1) - 3, 3, 7);
                    spawnStarBurst(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + (partHeights[5] >> 1) - 3, 3, 8);
                }
            } else if (level == 1) {
                if (hitState[1] <= maxHits) {
                    spawnStarBurst(formationX + partOffsetX[1] + (partWidths[1] >> 1) - 3, formationY + partOffsetY[1] + (partHeights[1] >> 1) - 3, 3, 2);
                    spawnStarBurst(formationX + partOffsetX[1] + (partWidths[1] >> 1) - 3, formationY + partOffsetY[1] + (partHeights[1] >> 1) - 3, 3, 1);
                    spawnStarBurst(formationX + partOffsetX[1] + (partWidths[1] >> 1) - 3, formationY + partOffsetY[1] + (partHeights[1] >> 1) - 3, 3, 4);
                    spawnStarBurst(formationX + partOffsetX[1] + (partWidths[1] >> 1) - 3, formationY + partOffsetY[1] + (partHeights[1] >> 1) - 3, 3, 7);
                    spawnStarBurst(formationX + partOffsetX[1] + (partWidths[1] >> 1) - 3, formationY + partOffsetY[1] + (partHeights[1] >> 1) - 3, 3, 8);
                }
            } else if (level == 2 && hitState[0] <= maxHits) {
                spawnStarBurst(formationX + partOffsetX[0] + (partWidths[0] >> 1) - 3, formationY + partOffsetY[0] + partHeights[0] - 3, 3, 4);
                spawnStarBurst(formationX + partOffsetX[0] + (partWidths[0] >> 1) - 3, formationY + partOffsetY[0] + partHeights[0] - 3, 3, 7);
                spawnStarBurst(formationX + partOffsetX[0] + (partWidths[0] >> 1) - 3, formationY + partOffsetY[0] + partHeights[0] - 3, 3, 8);
            }
        }
        // The last boss adds three downward bursts during sequence 2 while frame 6 shows, on every
        // tenth such frame.
        if (stage == 6 && level == 3 && animSeq == 2 && sequenceFrames[animSeq][animFrame] == 6 && specialTimer++ % 10 == 0) {
            spawnStarBurst(formationX + 26, formationY + 54, 3, 4);
            spawnStarBurst(formationX + 26, formationY + 54, 3, 7);
            spawnStarBurst(formationX + 26, formationY + 54, 3, 8);
        }
        while (node.next != null) {
            EightWayMover burst = (EightWayMover) (node = node.next);
            burst.advance();
            burst.frame = (byte) (++burst.frame % 4);
            int gone = 0;
            // Each burst is removed at the edges it moves toward: 1 right, 2 left, 3 top, 4
            // bottom, 5 top or right, 6 top or left, 7 bottom or right, 8 bottom or left.
            switch (burst.direction) {
                case 1:
                    if (burst.posX > screenWidth) {
                        gone = 1;
                    }
                    break;
                case 2:
                    if (burst.posX < 0) {
                        gone = 1;
                    }
                    break;
                case 3:
                    if (burst.posY < 0) {
                        gone = 1;
                    }
                    break;
                case 4:
                    if (burst.posY > screenHeight) {
                        gone = 1;
                    }
                    break;
                case 5:
                    if (burst.posY >= 0 && burst.posX <= screenWidth) {
                        break;
                    }
                    gone = 1;
                    break;
                case 6:
                    if (burst.posY >= 0 && burst.posX >= 0) {
                        break;
                    }
                    gone = 1;
                    break;
                case 7:
                    if (burst.posY <= screenHeight && burst.posX <= screenWidth) {
                        break;
                    }
                    gone = 1;
                    break;
                case 8:
                    if (burst.posY <= screenHeight && burst.posX >= 0) {
                        break;
                    }
                    gone = 1;
                    break;
                default:
                    break;
            }
            if (gone != 0) {
                node = node.prev;
                releaseStarBurst(node.next);
            }
        }
    }

    private void spawnLaser(int x, int y, int speed, int direction) {
        entities.insert(new CardinalMover((short) x, (short) y, (byte) speed, (byte) direction), 3);
    }

    private void releaseLaser(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateLasers() {
        EntityNode node;
        // Short-circuit evaluation creates the delay: waveTimerA counts empty frames, and
        // waveTimerB only starts counting once A passes 20. With both starting at zero, the first
        // new laser comes on the 42nd empty frame.
        if ((node = entities.nodes[3]).next == null && ++waveTimerA > 20 && waveTimerB++ > 20) {
            if (stage == 5) {
                spawnFromMap(3);
            } else {
                if (level == 0 && hitState[4] <= maxHits) {
                    // Vertical boss lasers follow the boss's current drift: direction 7 while it
                    // moves right, 8 otherwise.
                    if (goingRight) {
                        spawnLaser(formationX + partOffsetX[4] + (partWidths[4] >> 1) - 1, formationY + partOffsetY[4] + partHeights[4], moveStep, 7);
                    } else {
                        spawnLaser(formationX + partOffsetX[4] + (partWidths[4] >> 1) - 1, formationY + partOffsetY[4] + partHeights[4], moveStep, 8);
                    }
                }
                if (level == 1) {
                    if (hitState[5] <= maxHits) {
                        if (goingRight) {
                            spawnLaser(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + partHeights[5], moveStep, 7);
                        } else {
                            spawnLaser(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + partHeights[5], moveStep, 8);
                        }
                    }
                } else if (level == 2) {
                    if (hitState[3] <= maxHits) {
                        if (goingRight) {
                            spawnLaser(formationX + partOffsetX[3] + (partWidths[3] >> 1) - 3, formationY + partOffsetY[3] + partHeights[3], moveStep, 7);
                        } else {
                            spawnLaser(formationX + partOffsetX[3] + (partWidths[3] >> 1), formationY + partOffsetY[3] + partHeights[3], moveStep, 8);
                        }
                    }
                    if (hitState[5] <= maxHits) {
                        if (goingRight) {
                            spawnLaser(formationX + partOffsetX[5] + (partWidths[5] >> 1) - 3, formationY + partOffsetY[5] + partHeights[5], moveStep, 7);
                        } else {
                            spawnLaser(formationX + partOffsetX[5] + (partWidths[5] >> 1), formationY + partOffsetY[5] + partHeights[5], moveStep, 8);
                        }
                    }
                } else if (level == 3 && animSeq == 3) {
                    if (goingRight) {
                        spawnLaser(formationX + 26 + 13, formationY + 27 + 5, moveStep, 7);
                    } else {
                        spawnLaser(formationX + 26 + 13, formationY + 27 + 5, moveStep, 8);
                    }
                }
            }
            waveTimerA = 0;
            waveTimerB = 0;
        }
        while (node.next != null) {
            CardinalMover laser = (CardinalMover) (node = node.next);
            laser.advance();
            // Horizontal map lasers last until their shared counter passes 40.
            if (laser.direction == 1) {
                if (++waveTimerA > 40) {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseLaser(node.next);
                    }
                    waveTimerA = 0;
                }
                continue;
            }
            if (laser.direction == 2) {
                if (++waveTimerB > 40) {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseLaser(node.next);
                    }
                    waveTimerB = 0;
                }
                continue;
            }
            if (laser.direction == 7) {
                if (level == 0) {
                    // Vertical lasers follow the bottom edge of the firing part every frame.
                    laser.posY = (short) (formationY + partOffsetY[4] + partHeights[4]);
                } else if (level == 1) {
                    laser.posY = (short) (formationY + partOffsetY[5] + partHeights[5]);
                } else if (level == 2) {
                    laser.posY = (short) (formationY + partOffsetY[3] + partHeights[3]);
                } else if (level == 3) {
                    laser.posY = (short) (formationY + 27 + 5);
                    if (animSeq != 3 && node.prev != null) {
                        node = node.prev;
                        releaseLaser(node.next);
                    }
                }
                // A direction 7 laser ends after 60 frames or once the boss turns back from the
                // right edge; a direction 8 laser ends after 60 frames or once the boss moves
                // right again.
                if (++waveTimerA <= 60 && !atRight) {
                    continue;
                }
                if (node.prev != null) {
                    node = node.prev;
                    releaseLaser(node.next);
                }
                waveTimerA = 0;
                continue;
            }
            if (laser.direction == 8) {
                if (level == 0) {
                    laser.posY = (short) (formationY + partOffsetY[4] + partHeights[4]);
                } else if (level == 1) {
                    laser.posY = (short) (formationY + partOffsetY[5] + partHeights[5]);
                } else if (level == 2) {
                    laser.posY = (short) (formationY + partOffsetY[3] + partHeights[3]);
                } else if (level == 3) {
                    laser.posY = (short) (formationY + 27 + 5);
                    if (animSeq != 3 && node.prev != null) {
                        node = node.prev;
                        releaseLaser(node.next);
                    }
                }
                if (++waveTimerB <= 60 && !goingRight) {
                    continue;
                }
                if (node.prev != null) {
                    node = node.prev;
                    releaseLaser(node.next);
                }
                waveTimerB = 0;
            }
        }
    }

    private void spawnCannonBall(int x, int y, int direction, boolean first) {
        entities.insert(new SlantMover((short) x, (short) y, (byte) 5, (byte) direction, first), 4);
    }

    private void releaseCannonBall(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateCannonBalls() {
        EntityNode node;
        // cannonTimer restarts with each new set.
        if ((node = entities.nodes[4]).next == null) {
            cannonTimer = 0;
            if (stage == 5) {
                spawnFromMap(4);
            } else if (level == 0) {
                if (hitState[1] <= maxHits) {
                    spawnCannonBall(formationX + partOffsetX[1] + (partWidths[1] >> 1), formationY + partOffsetY[1] + (partHeights[1] >> 1), 8, false);
                    spawnCannonBall(formationX + partOffsetX[1] + (partWidths[1] >> 1), formationY + partOffsetY[1] + (partHeights[1] >> 1), 4, false);
                    spawnCannonBall(formationX + partOffsetX[1] + (partWidths[1] >> 1), formationY + partOffsetY[1] + (partHeights[1] >> 1), 7, false);
                }
            } else if (level == 1) {
                if (hitState[3] <= maxHits) {
                    spawnCannonBall(formationX + partOffsetX[3] + (partWidths[3] >> 1), formationY + partOffsetY[3] + (partHeights[3] >> 1), 8, false);
                    spawnCannonBall(formationX + partOffsetX[3] + (partWidths[3] >> 1), formationY + partOffsetY[3] + (partHeights[3] >> 1), 4, false);
                    spawnCannonBall(formationX + partOffsetX[3] + (partWidths[3] >> 1), formationY + partOffsetY[3] + (partHeights[3] >> 1), 7, false);
                }
                if (hitState[7] <= maxHits) {
                    spawnCannonBall(formationX + partOffsetX[7] + (partWidths[7] >> 1), formationY + partOffsetY[7] + (partHeights[7] >> 1), 8, false);
                    spawnCannonBall(formationX + partOffsetX[7] + (partWidths[7] >> 1), formationY + partOffsetY[7] + (partHeights[7] >> 1), 4, false);
                    spawnCannonBall(formationX + partOffsetX[7] + (partWidths[7] >> 1), formationY + partOffsetY[7] + (partHeights[7] >> 1), 7, false);
                }
            } else if (level == 2) {
                if (hitState[1] <= maxHits) {
                    spawnCannonBall(formationX + partOffsetX[1] + (partWidths[1] >> 1), formationY + partOffsetY[1] + partHeights[1], 8, false);
                    spawnCannonBall(formationX + partOffsetX[1] + (partWidths[1] >> 1), formationY + partOffsetY[1] + partHeights[1], 4, false);
                    spawnCannonBall(formationX + partOffsetX[1] + (partWidths[1] >> 1), formationY + partOffsetY[1] + partHeights[1], 7, false);
                }
                if (hitState[7] <= maxHits) {
                    spawnCannonBall(formationX + partOffsetX[7] + (partWidths[7] >> 1), formationY + partOffsetY[7] + partHeights[7], 8, false);
                    spawnCannonBall(formationX + partOffsetX[7] + (partWidths[7] >> 1), formationY + partOffsetY[7] + partHeights[7], 4, false);
                    spawnCannonBall(formationX + partOffsetX[7] + (partWidths[7] >> 1), formationY + partOffsetY[7] + partHeights[7], 7, false);
                }
            }
        }
        // The last boss fires during sequence 1 while frame 2 shows and cannonTimer is a multiple
        // of 10.
        if (stage == 6 && level == 3 && animSeq == 1 && sequenceFrames[animSeq][animFrame] == 2 && cannonTimer % 10 == 0) {
            spawnCannonBall(formationX + 26, formationY + 54, 8, false);
            spawnCannonBall(formationX + 26, formationY + 54, 4, false);
            spawnCannonBall(formationX + 26, formationY + 54, 7, false);
        }
        while (node.next != null) {
            // Counts each ball processed. In stage 5 a second volley comes at 10, and the count
            // then jumps to 100, which blocks more volleys until the list empties.
            cannonTimer++;
            SlantMover ball = (SlantMover) (node = node.next);
            ball.advance();
            // Direction 7 leaves through the bottom or right, 8 through the bottom or left, and 4
            // through the bottom.
            if (ball.direction == 7) {
                if (ball.posY >= screenHeight || ball.posX >= screenWidth) {
                    node = node.prev;
                    releaseCannonBall(node.next);
                }
            } else if (ball.direction == 8) {
                if (ball.posY >= screenHeight || ball.posX < 0) {
                    node = node.prev;
                    releaseCannonBall(node.next);
                }
            } else if (ball.direction == 4 && ball.posY >= screenHeight) {
                node = node.prev;
                releaseCannonBall(node.next);
            }
            if (cannonTimer == 10 && stage == 5) {
                spawnFromMap(4);
            }
            if (cannonTimer > 10 && stage == 5) {
                cannonTimer = 100;
            }
        }
    }

    private void spawnShipCannonBall(int x, int y, int direction, boolean first) {
        entities.insert(new SlantWalker((short) x, (short) y, (byte) 5, (byte) direction, first), 9);
    }

    private void releaseShipCannonBall(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateShipCannonBalls() {
        EntityNode node;
        // Runs only in the scrolling stage; ship guns fire again whenever list 9 is empty.
        if ((node = entities.nodes[9]).next == null) {
            spawnFromMap(9);
        }
        while (node.next != null) {
            SlantWalker ball = (SlantWalker) (node = node.next);
            ball.advance();
            if (ball.direction == 7) {
                if (ball.posY < screenHeight && ball.posX < screenWidth) {
                    continue;
                }
                node = node.prev;
                releaseShipCannonBall(node.next);
                continue;
            }
            if (ball.direction == 8) {
                if (ball.posY < screenHeight && ball.posX >= 0) {
                    continue;
                }
                node = node.prev;
                releaseShipCannonBall(node.next);
                continue;
            }
            if (ball.direction == 4 && ball.posY >= screenHeight) {
                node = node.prev;
                releaseShipCannonBall(node.next);
            }
        }
    }

    private void spawnDebris(int x, int y, int speed) {
        entities.insert(new GravityEntity((short) x, (short) y, (byte) speed), 10);
    }

    private void releaseDebris(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateDebris() {
        EntityNode node;
        if ((node = entities.nodes[10]).next == null) {
            // One piece at a time, starting 41 pixels above the top at a random x from
            // GeneralUtil.randomBelow over the left three quarters of the screen, falling at
            // scrollStep + 2.
            spawnDebris(GeneralUtil.randomBelow(screenWidth - (screenWidth >> 2)), -41, scrollStep + 2);
        }
        while (node.next != null) {
            GravityEntity debris = (GravityEntity) (node = node.next);
            debris.advance();
            if (debris.posY > screenHeight) {
                node = node.prev;
                releaseDebris(node.next);
            }
        }
    }

    private void spawnBomb(int x, int y, int speed) {
        entities.insert(new GravityFlagEntity((short) x, (short) y, (byte) speed, true), 11);
        // Each bomb image is recoloured from palette 0 to one picked by GeneralUtil.randomRange(0,
        // 3) and stored in slot 18.
        int paletteIndex = GeneralUtil.randomRange(0, 3);
        menu.loadPaletteImages("ingame_P_4.oct", ingameImages, 18, 0, 1, Palette.palettes[0], Palette.palettes[paletteIndex]);
    }

    private void releaseBomb(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
        // Slot 18 is freed along with the bomb, so the next bomb gets a fresh recolour.
        releaseIngameImage(18);
    }

    private void updateBombs() {
        EntityNode node;
        if ((node = entities.nodes[11]).next == null) {
            // A new bomb starts one sprite height above the top, at least 32 pixels from each
            // side, falling at scrollStep + 4.
            spawnBomb(GeneralUtil.randomRange(32, screenWidth - 32), -spriteHeights[40], scrollStep + 4);
        }
        while (node.next != null) {
            GravityFlagEntity bomb = (GravityFlagEntity) (node = node.next);
            bomb.advance();
            // A bomb past the bottom stays in the list while sequence 5 or the falling attack is
            // running.
            if (bomb.posY > screenHeight && animSeq != 5 && !guardActive) {
                node = node.prev;
                releaseBomb(node.next);
            }
        }
    }

    // Places the last boss' attack at the end of its attack sequence.
    private void startBossAttack() {
        // Reads the frame id at the second-to-last position of sequence 4, then uses the last two
        // values of that frame's bossFrames entry as x and y offsets from the boss box.
        guardX = formationX + bossFrames[sequenceFrames[4][sequenceFrames[4].length - 2]][bossFrames[sequenceFrames[4][sequenceFrames[4].length - 2]].length - 2];
        guardY = formationY + bossFrames[sequenceFrames[4][sequenceFrames[4].length - 2]][bossFrames[sequenceFrames[4][sequenceFrames[4].length - 2]].length - 1];
        // Starts one sprite-37 height lower.
        guardY += spriteHeights[37];
        guardActive = true;
    }

    private void updateBossAttack() {
        // Falls 35 pixels per frame; updateAnim holds sequence 5 until this clears guardActive.
        guardY += 35;
        if (guardY >= screenHeight) {
            guardActive = false;
        }
    }

    private void spawnHelicopter(int x, int y, int direction) {
        // Helicopters move at speed 6; their three images load with the first one and stay until
        // updateHelicopters frees them.
        entities.insert(new WaveMover((short) x, (short) y, (byte) 6, (byte) direction, (byte) 0), 5);
        loadIngameImage("ingame_P_7.oct", 27, 0);
        loadIngameImage("ingame_P_7.oct", 28, 1);
        loadIngameImage("ingame_P_7.oct", 29, 2);
    }

    private void releaseHelicopter(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    // Sends helicopters in at the scroll positions listed for the level.
    private void updateHelicopters() {
        // Only levels 1 and 3 have helicopters.
        if (level != 0 && level != 2) {
            if (!helicopterActive) {
                // Entry window: scrollOffset between -(r * h) and -((r - 1) * h) for the next
                // trigger row r. On a 208-pixel screen, r = 15 opens at -3120 and closes at -2912.
                if (scrollOffset >= -(helicopterRows[level][helicopterIndex] * screenHeight)
                        && scrollOffset <= -((helicopterRows[level][helicopterIndex] - 1) * screenHeight)) {
                    helicopterActive = true;
                    // Direction 5 enters from the left at mid-height, 6 from the right at
                    // mid-height, 7 from the top left, and any other value from the top right.
                    int direction = GeneralUtil.randomRange(5, 9);
                    int startX;
                    int startY;
                    if (direction == 5) {
                        startX = -39;
                        startY = screenHeight - (screenHeight >> 1);
                        helicopterSide = 3;
                    } else if (direction == 6) {
                        startX = screenWidth;
                        startY = screenHeight - (screenHeight >> 1);
                        helicopterSide = 2;
                    } else if (direction == 7) {
                        startX = -39;
                        startY = 0;
                        helicopterSide = 0;
                    } else {
                        startX = screenWidth;
                        startY = 0;
                        helicopterSide = 1;
                    }
                    spawnHelicopter(startX, startY, direction);
                    flip = -1;
                } else if (scrollOffset >= -(helicopterRows[level][helicopterIndex] - 1) * screenHeight) {
                    if (helicopterIndex < helicopterRows[level].length - 1) {
                        helicopterIndex++;
                    }
                    if (level != 1) {
                        releaseIngameImage(27);
                    }
                    releaseIngameImage(28);
                }
            }
            if (helicopterActive) {
                EntityNode node;
                // The wave ends when every helicopter is gone.
                if ((node = entities.nodes[5]).next == null) {
                    helicopterActive = false;
                }
                while (node.next != null) {
                    WaveMover heli = (WaveMover) (node = node.next);
                    heli.advance();
                    int gone = 0;
                    // The exit test follows the entry side: 5 leaves right or top, 6 left or top,
                    // 7 right or bottom, and the rest left or bottom.
                    if (heli.direction == 5) {
                        if (heli.posX > screenWidth || heli.posY < 0) {
                            gone = 1;
                        }
                    } else if (heli.direction == 6) {
                        if (heli.posX + 39 < 0 || heli.posY + 38 < 0) {
                            gone = 1;
                        }
                    } else if (heli.direction == 7) {
                        if (heli.posX > screenWidth || heli.posY > screenHeight) {
                            gone = 1;
                        }
                    } else if (heli.posX + 39 < 0 || heli.posY - 38 > screenHeight) {
                        gone = 1;
                    }
                    if (gone != 0) {
                        node = node.prev;
                        releaseHelicopter(node.next);
                        continue;
                    }
                    // On every fifth mine tick, each helicopter drops a mine from its centre in
                    // its own direction.
                    if (tickCount % 5 == 0) {
                        spawnAirMine(heli.posX + 19, heli.posY + 19, heli.direction);
                    }
                }
                flip = (byte) (++flip % 2);
            }
        }
    }

    private void spawnAirMine(int x, int y, int direction) {
        entities.insert(new FallingEntity((short) x, (short) y, scrollStep, (byte) direction, (byte) 0), 6);
    }

    private void releaseAirMine(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateAirMines() {
        EntityNode node = entities.nodes[6];
        while (node.next != null) {
            FallingEntity mine = (FallingEntity) (node = node.next);
            mine.advance();
            // Mines cycle four animation frames and leave past the bottom.
            mine.frame = (byte) (++mine.frame % 4);
            if (mine.posY > screenHeight) {
                node = node.prev;
                releaseAirMine(node.next);
            }
        }
        // Counted once per frame even with no mines, so each helicopter drops one mine per 5
        // frames.
        tickCount++;
    }

    private void spawnMig(int x, int y, int direction, int frame, int phase) {
        // Jets move at speed 4; two image slots load with the first jet.
        entities.insert(new BoostNode((short) x, (short) y, (byte) 4, (byte) direction, (byte) 4, (byte) frame, (byte) phase), 7);
        loadIngameImage("ingame_P_7.oct", 30, 3);
        loadIngameImage("ingame_P_7.oct", 31, 4);
    }

    private void releaseMig(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    // Sends a pair of jets through their three passes.
    private void updateMigs() {
        // Only levels 2 and 3 have jets; the wave opens in the same kind of scrollOffset window as
        // helicopters, using migRows.
        if (level != 0 && level != 1) {
            if (!migActive && scrollOffset >= -(migRows[level][migIndex] * screenHeight)
                    && scrollOffset <= -((migRows[level][migIndex] - 1) * screenHeight)) {
                migActive = true;
                // Two jets start 36 pixels above the top corners and fly down in phase 1.
                spawnMig(0, -36, 4, 3, 1);
                spawnMig(screenWidth - 36, -36, 4, 3, 1);
                if (migIndex < migRows[level].length - 1) {
                    migIndex++;
                }
            }
            if (migActive) {
                EntityNode node = entities.nodes[7];
                if (node.next == null) {
                    migActive = false;
                    releaseIngameImage(30);
                }
                while (node.next != null) {
                    BoostNode mig = (BoostNode) (node = node.next);
                    mig.advance();
                    if (mig.phase == 1) {
                        // Phase 1 ends below the screen. The left jet re-enters at the top left in
                        // direction 7, and the right jet at the top right, 72 pixels higher, in
                        // direction 8.
                        if (mig.posY > screenHeight) {
                            mig.phase++;
                            if (mig.posX < centerX) {
                                mig.posX = -36;
                                mig.posY = 0;
                                mig.direction = 7;
                                mig.frame = 2;
                            } else if (mig.posX > centerX) {
                                mig.posX = (short) screenWidth;
                                mig.posY = -72;
                                mig.direction = 8;
                                mig.frame = 4;
                            }
                        }
                    } else if (mig.phase == 2) {
                        // Phase 2 ends off screen. The direction 7 jet then crosses from right to
                        // left at three-quarter height, and the direction 8 jet from left to right
                        // at quarter height.
                        if (mig.direction == 7) {
                            if (mig.posX > screenWidth || mig.posY > screenHeight) {
                                mig.phase++;
                                mig.posX = (short) screenWidth;
                                mig.posY = (short) (screenHeight - (screenHeight >> 2));
                                mig.direction = 2;
                                mig.frame = 0;
                            }
                        } else if (mig.direction == 8 && (mig.posX < 0 || mig.posY > screenHeight)) {
                            mig.phase++;
                            mig.posX = -36;
                            mig.posY = (short) (screenHeight >> 2);
                            mig.direction = 1;
                            mig.frame = 1;
                        }
                    } else if (mig.phase == 3) {
                        // Phase 3 ends when the jet has fully left the far side; phase 4 removes
                        // it.
                        if (mig.direction == 2) {
                            if (mig.posX + 36 < 0) {
                                mig.phase++;
                            }
                        } else if (mig.direction == 1 && mig.posX > screenWidth) {
                            mig.phase++;
                        }
                    } else if (mig.phase > 3) {
                        node = node.prev;
                        releaseMig(node.next);
                    }
                    // On every eighth missile tick, each jet fires a missile from its centre along
                    // its own direction and frame.
                    if (frameTick % 8 == 0) {
                        spawnAirMissile(mig.posX + 18 - 4, mig.posY + 18 - 4, mig.direction, mig.frame);
                    }
                }
            }
        }
    }

    private void spawnAirMissile(int x, int y, int direction, int frame) {
        entities.insert(new MultiDirMover((short) x, (short) y, (byte) 8, (byte) direction, (byte) frame), 8);
    }

    private void releaseAirMissile(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateAirMissiles() {
        EntityNode node = entities.nodes[8];
        while (node.next != null) {
            MultiDirMover missile = (MultiDirMover) (node = node.next);
            missile.advance();
            int gone = 0;
            // Each missile is removed at the edges it moves toward.
            if (missile.direction == 4) {
                if (missile.posY > screenHeight) {
                    gone = 1;
                }
            } else if (missile.direction == 8) {
                if (missile.posX < 0 || missile.posY > screenHeight) {
                    gone = 1;
                }
            } else if (missile.direction == 7) {
                if (missile.posX > screenWidth || missile.posY > screenHeight) {
                    gone = 1;
                }
            } else if (missile.direction == 2) {
                if (missile.posX < 0) {
                    gone = 1;
                }
            } else if (missile.direction == 1 && missile.posX > screenWidth) {
                gone = 1;
            }
            if (gone != 0) {
                node = node.prev;
                releaseAirMissile(node.next);
            }
        }
        // Counted once per frame, so jets fire every 8 frames.
        frameTick++;
    }

    private void spawnExplosion(int x, int y, int type, int frameCount) {
        // Explosions in list 12 carry a type and a frame count.
        entities.insert(new Missile((short) x, (short) y, (byte) type, (byte) frameCount), 12);
    }

    private void releaseExplosion(EntityNode node) {
        if (node != null) {
            node.unlink();
        }
    }

    private void updateExplosions() {
        EntityNode node = entities.nodes[12];
        while (node.next != null) {
            Missile explosion = (Missile) (node = node.next);
            // An explosion is removed once its frame reaches frameCount.
            explosion.frame++;
            if (explosion.frame >= explosion.frameCount) {
                node = node.prev;
                releaseExplosion(node.next);
            }
        }
    }

    private void checkCollisions() {
        // Order: shots against the map, enemy fire against the ship (skipped while invulnerable),
        // shots against enemy fire, shots against ground targets, crashes (also skipped while
        // invulnerable), then pickups.
        checkTileHits();
        if (blinkTimer == 0) {
            checkPlayerHits();
        }
        checkBulletVsBullet();
        checkGroundTargetHits();
        if (blinkTimer == 0) {
            checkAirCollisions();
        }
        checkPowerUpPickup();
    }

    // Checks the player shots against map objects, helicopters and jets.
    private void checkTileHits() {
        EntityNode node = entities.nodes[0];
        while (node.next != null) {
            EntityNode shot = (RisingEntity) (node = node.next);
            // A shot 5 pixels wide spans one or two tile columns: at x = 60 it starts in column 3,
            // and because 60 % 16 = 12, it also covers column 4.
            int firstCol = shot.posX / 16;
            int lastCol = shot.posX / 16;
            if (shot.posX % 16 > 11) {
                lastCol = shot.posX / 16 + 1;
            }
            for (int row = scrollRow; row < scrollRow + visibleRows + 1; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    // Turrets and star emitters take three hits. Counters 0 and 1 give a small
                    // explosion, and the hit at 2 destroys the tile for 20 points. Each hit uses
                    // up a normal shot; beam segments survive.
                    if (mapTiles[row][col] == specialTiles[0][0]) {
                        if (intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                            if (tileHits[row][col] == 2) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                                if (!firing) {
                                    try {
                                        if (node.prev == null) {
                                            return;
                                        }
                                        node = node.prev;
                                        releaseNode(node.next);
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN == EXPLODES_ROUND_OBJECT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                                score += 20;
                            } else if (tileHits[row][col] < 2) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                                if (!firing) {
                                    try {
                                        if (node.prev != null) {
                                            node = node.prev;
                                            releaseNode(node.next);
                                            continue;
                                        }
                                        return;
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN < EXPLODES_ROUND_OBJECT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (mapTiles[row][col] == specialTiles[0][1]) {
                        if (intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                            if (tileHits[row][col] == 2) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                                if (!firing) {
                                    try {
                                        if (node.prev == null) {
                                            return;
                                        }
                                        node = node.prev;
                                        releaseNode(node.next);
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN == EXPLODES_FLOWER_OBJECT_LEFT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                                score += 20;
                            } else if (tileHits[row][col] < 2) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                                if (!firing) {
                                    try {
                                        if (node.prev != null) {
                                            node = node.prev;
                                            releaseNode(node.next);
                                            continue;
                                        }
                                        return;
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN < EXPLODES_FLOWER_OBJECT_LEFT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (mapTiles[row][col] == specialTiles[0][2]) {
                        // This emitter type does not use up the shot.
                        if (intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                            if (tileHits[row][col] == 2) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                                score += 20;
                            } else if (tileHits[row][col] < 2) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                            }
                        }
                    } else if (mapTiles[row][col] == specialTiles[0][6]) {
                        // Laser emitters take four hits; the fourth also removes the first laser
                        // with the matching direction, which is 1 for this type.
                        if (intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                            if (tileHits[row][col] == 3) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                                if (!firing) {
                                    try {
                                        if (node.prev == null) {
                                            return;
                                        }
                                        node = node.prev;
                                        releaseNode(node.next);
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN == EXPLODES_LASER_OBJECT_LEFT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                                EntityNode laserNode = entities.nodes[3];
                                while (laserNode.next != null) {
                                    CardinalMover laser = (CardinalMover) (laserNode = laserNode.next);
                                    if (laser.direction == 1) {
                                        try {
                                            if (laserNode.prev != null) {
                                                laserNode = laserNode.prev;
                                                releaseLaser(laserNode.next);
                                                break;
                                            }
                                            return;
                                        } catch (Exception ex) {
                                            System.out.println("EXCEPTION IN EXPLODES_LASER_OBJECT_LEFT_AFTER_TIMES BULLETS_SHOOT_DIRECTION_RIGHT: " + ex);
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                score += 20;
                                continue;
                            }
                            if (tileHits[row][col] < 3) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                                if (!firing) {
                                    try {
                                        if (node.prev != null) {
                                            node = node.prev;
                                            releaseNode(node.next);
                                            continue;
                                        }
                                        return;
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN < EXPLODES_LASER_OBJECT_LEFT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (mapTiles[row][col] == specialTiles[0][5]) {
                        if (intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                            if (tileHits[row][col] == 3) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                                if (!firing) {
                                    try {
                                        if (node.prev == null) {
                                            return;
                                        }
                                        node = node.prev;
                                        releaseNode(node.next);
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN == EXPLODES_LASER_OBJECT_RIGHT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                                EntityNode laserNode = entities.nodes[3];
                                while (laserNode.next != null) {
                                    CardinalMover laser = (CardinalMover) (laserNode = laserNode.next);
                                    if (laser.direction == 2) {
                                        try {
                                            if (laserNode.prev != null) {
                                                laserNode = laserNode.prev;
                                                releaseLaser(laserNode.next);
                                                break;
                                            }
                                            return;
                                        } catch (Exception ex) {
                                            System.out.println("EXCEPTION IN EXPLODES_LASER_OBJECT_LEFT_AFTER_TIMES BULLETS_SHOOT_DIRECTION_RIGHT: " + ex);
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                score += 20;
                                continue;
                            }
                            if (tileHits[row][col] < 3) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                                if (!firing) {
                                    try {
                                        if (node.prev != null) {
                                            node = node.prev;
                                            releaseNode(node.next);
                                            continue;
                                        }
                                        return;
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN < EXPLODES_LASER_OBJECT_RIGHT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (mapTiles[row][col] == specialTiles[0][3]) {
                        // Cannons and ship guns also take four hits; their small explosion is
                        // drawn one tile to the right.
                        if (intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                            if (tileHits[row][col] == 3) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                                if (!firing) {
                                    try {
                                        if (node.prev == null) {
                                            return;
                                        }
                                        node = node.prev;
                                        releaseNode(node.next);
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN == EXPLODES_TANK_OBJECT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                                score += 20;
                            } else if (tileHits[row][col] < 3) {
                                tileHits[row][col]++;
                                spawnExplosion(col * 16 + 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                                if (!firing) {
                                    try {
                                        if (node.prev != null) {
                                            node = node.prev;
                                            releaseNode(node.next);
                                            continue;
                                        }
                                        return;
                                    } catch (Exception ex) {
                                        System.out.println("EXCEPTION IN < EXPLODES_TANK_OBJECT_AFTER_TIMES : " + ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if ((mapTiles[row][col] == specialTiles[0][7] || mapTiles[row][col] == specialTiles[0][8]
                            || mapTiles[row][col] == specialTiles[0][10])
                            && intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)) {
                        if (tileHits[row][col] == 3) {
                            tileHits[row][col]++;
                            spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                            if (!firing) {
                                try {
                                    if (node.prev == null) {
                                        return;
                                    }
                                    node = node.prev;
                                    releaseNode(node.next);
                                } catch (Exception ex) {
                                    System.out.println("EXCEPTION IN == EXPLODES_SHIP_OBJECT_AFTER_TIMES : " + ex);
                                    ex.printStackTrace();
                                }
                            }
                            score += 20;
                        } else if (tileHits[row][col] < 3) {
                            tileHits[row][col]++;
                            spawnExplosion(col * 16 + 16, (row - scrollRow) * 16 + bossOffset, 1, 4);
                            if (!firing) {
                                try {
                                    if (node.prev != null) {
                                        node = node.prev;
                                        releaseNode(node.next);
                                        continue;
                                    }
                                    return;
                                } catch (Exception ex) {
                                    System.out.println("EXCEPTION IN < EXPLODES_SHIP_OBJECT_AFTER_TIMES : " + ex);
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // Then helicopters: four hits destroy one for 40 points, and each hit uses up a normal
            // shot.
            EntityNode heliNode = entities.nodes[5];
            while (heliNode.next != null) {
                WaveMover heli = (WaveMover) (heliNode = heliNode.next);
                if (intersects(shot.posX, shot.posY, 5, 10, heli.posX, heli.posY, 39, 38)) {
                    spawnExplosion(shot.posX, shot.posY, 2, 7);
                    if (heli.hits == 3) {
                        try {
                            if (heliNode.prev != null) {
                                heliNode = heliNode.prev;
                                releaseHelicopter(heliNode.next);
                            }
                            if (!firing) {
                                if (node.prev == null) {
                                    return;
                                }
                                node = node.prev;
                                releaseNode(node.next);
                            }
                        } catch (Exception ex) {
                            System.out.println("EXCEPTION IN == EXPLODES_ARIEL_HELICOPTER_AFTER_TIMES : " + ex);
                            ex.printStackTrace();
                        }
                        spawnExplosion(heli.posX + 16, heli.posY, 2, 7);
                        score += 40;
                        continue;
                    }
                    if (heli.hits < 3) {
                        heli.hits++;
                        if (!firing) {
                            try {
                                if (node.prev != null) {
                                    node = node.prev;
                                    releaseNode(node.next);
                                    continue;
                                }
                                return;
                            } catch (Exception ex) {
                                System.out.println("EXCEPTION IN < EXPLODES_ARIEL_HELICOPTER_AFTER_TIMES : " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Jets need eleven hits, and destroying one is also worth 40 points.
            EntityNode migNode = entities.nodes[7];
            while (migNode.next != null) {
                BoostNode mig = (BoostNode) (migNode = migNode.next);
                if (intersects(shot.posX, shot.posY, 5, 10, mig.posX, mig.posY, 36, 36)) {
                    spawnExplosion(shot.posX, shot.posY, 2, 7);
                    if (mig.hits == 10) {
                        try {
                            if (migNode.prev != null) {
                                migNode = migNode.prev;
                                releaseMig(migNode.next);
                            }
                            if (!firing) {
                                if (node.prev == null) {
                                    return;
                                }
                                node = node.prev;
                                releaseNode(node.next);
                            }
                        } catch (Exception ex) {
                            System.out.println("EXCEPTION IN == EXPLODES_ARIEL_MIG_AFTER_TIMES : " + ex);
                            ex.printStackTrace();
                        }
                        spawnExplosion(mig.posX + 18, mig.posY, 2, 7);
                        score += 40;
                        continue;
                    }
                    if (mig.hits < 10) {
                        mig.hits++;
                        if (!firing) {
                            try {
                                if (node.prev != null) {
                                    node = node.prev;
                                    releaseNode(node.next);
                                    continue;
                                }
                                return;
                            } catch (Exception ex) {
                                System.out.println("EXCEPTION IN < EXPLODES_ARIEL_MIG_AFTER_TIMES : " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    // Checks the enemy fire against the player ship.
    private void checkPlayerHits() {
        checkTurretBulletHits();
        checkStarBurstHits();
        checkLaserHits();
        checkCannonBallHits();
        checkShipCannonBallHits();
        checkAirMineHits();
        checkAirMissileHits();
    }

    private void checkTurretBulletHits() {
        EntityNode node = entities.nodes[1];
        while (node.next != null) {
            EntityNode bullet = (GroundBullet) (node = node.next);
            // Enemy fire is tested against a ship box playerW wide and 29 high. Each hit adds one
            // to hitCount and removes the bullet.
            if (intersects(bullet.posX, bullet.posY, 7, 7, playerX, playerY, playerW, 29)) {
                hitCount++;
                spawnExplosion(bullet.posX, bullet.posY, 1, 4);
                try {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseTurretBullet(node.next);
                        continue;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("EXCEPTION IN checkCollisionEnemyGunTurretBulletnPlayer : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    private void checkStarBurstHits() {
        EntityNode node = entities.nodes[2];
        while (node.next != null) {
            EntityNode burst = (EightWayMover) (node = node.next);
            if (intersects(burst.posX, burst.posY, 7, 7, playerX, playerY, playerW, 29)) {
                hitCount++;
                spawnExplosion(burst.posX, burst.posY, 1, 4);
                try {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseStarBurst(node.next);
                        continue;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("EXCEPTION IN checkCollisionEnemyStarBurstBulletnPlayer : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    private void checkLaserHits() {
        EntityNode node = entities.nodes[3];
        while (node.next != null) {
            CardinalMover laser = (CardinalMover) (node = node.next);
            if (laser.direction == 1) {
                // Direction 1 lasers span from posX to the right edge, direction 2 from the left
                // edge to posX, and 7 and 8 cover the full height in a 3-pixel column. Lasers are
                // not removed, so overlapping one adds a hit every frame.
                if (intersects(laser.posX, laser.posY, screenWidth, 3, playerX, playerY, playerW, 29)) {
                    hitCount++;
                    spawnExplosion(playerX, laser.posY, 1, 4);
                }
                continue;
            }
            if (laser.direction == 2) {
                if (intersects(0, laser.posY, laser.posX, 3, playerX, playerY, playerW, 29)) {
                    hitCount++;
                    spawnExplosion(playerX, laser.posY, 1, 4);
                }
                continue;
            }
            if (laser.direction != 7 && laser.direction != 8 || !intersects(laser.posX, laser.posY, 3, screenHeight, playerX, playerY, playerW, 29)) {
                continue;
            }
            hitCount++;
            spawnExplosion(laser.posX, playerY, 1, 4);
        }
    }

    private void checkCannonBallHits() {
        EntityNode node = entities.nodes[4];
        while (node.next != null) {
            EntityNode ball = (SlantMover) (node = node.next);
            if (intersects(ball.posX, ball.posY, 4, 4, playerX, playerY, playerW, 29)) {
                hitCount++;
                spawnExplosion(ball.posX, ball.posY, 1, 4);
                try {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseCannonBall(node.next);
                        continue;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("EXCEPTION IN checkCollisionEnemyCannonBallBulletnPlayer : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    private void checkShipCannonBallHits() {
        EntityNode node = entities.nodes[9];
        while (node.next != null) {
            EntityNode ball = (SlantWalker) (node = node.next);
            if (intersects(ball.posX, ball.posY, 4, 4, playerX, playerY, playerW, 29)) {
                hitCount++;
                spawnExplosion(ball.posX, ball.posY, 1, 4);
                try {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseShipCannonBall(node.next);
                        continue;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("EXCEPTION IN checkCollisionEnemyShipCannonBallBulletnPlayer : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    private void checkAirMineHits() {
        EntityNode node = entities.nodes[6];
        while (node.next != null) {
            EntityNode mine = (FallingEntity) (node = node.next);
            if (intersects(mine.posX, mine.posY, 9, 9, playerX, playerY, playerW, 29)) {
                hitCount++;
                spawnExplosion(mine.posX, mine.posY, 1, 4);
                try {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseAirMine(node.next);
                        continue;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("EXCEPTION IN checkCollisionEnemyAirMinesBulletnPlayer : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    private void checkAirMissileHits() {
        EntityNode node = entities.nodes[8];
        while (node.next != null) {
            EntityNode missile = (MultiDirMover) (node = node.next);
            // Missiles use an 8 x 8 box, mines 9 x 9, balls 4 x 4, and bullets and bursts 7 x 7.
            if (intersects(missile.posX, missile.posY, 8, 8, playerX, playerY, playerW, 29)) {
                hitCount++;
                spawnExplosion(missile.posX, missile.posY, 1, 4);
                try {
                    if (node.prev != null) {
                        node = node.prev;
                        releaseAirMissile(node.next);
                        continue;
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println("EXCEPTION IN checkCollisionEnemyAirMissilesBulletnPlayer : " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    // Lets the player shots cancel lasers and air mines.
    private void checkBulletVsBullet() {
        EntityNode node = entities.nodes[3];
        while (node.next != null) {
            CardinalMover laser = (CardinalMover) (node = node.next);
            EntityNode shotNode = entities.nodes[0];
            while (shotNode.next != null) {
                EntityNode shot = (RisingEntity) (shotNode = shotNode.next);
                if (laser.direction == 1) {
                    // Only horizontal lasers are tested; they absorb normal shots but are not
                    // removed.
                    if (intersects(shot.posX, shot.posY, 5, 10, laser.posX, laser.posY, screenWidth, 3)) {
                        spawnExplosion(shot.posX, shot.posY, 1, 4);
                        if (!firing) {
                            try {
                                if (shotNode.prev != null) {
                                    shotNode = shotNode.prev;
                                    releaseNode(shotNode.next);
                                    continue;
                                }
                                return;
                            } catch (Exception ex) {
                                System.out.println("EXCEPTION IN checkCollisionEnemyBulletnPlayerBullet BULLETS_SHOOT_DIRECTION_RIGHT : " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                    continue;
                }
                if (laser.direction == 2 && intersects(shot.posX, shot.posY, 5, 10, 0, laser.posY, laser.posX, 3)) {
                    spawnExplosion(shot.posX, shot.posY, 1, 4);
                    if (!firing) {
                        try {
                            if (shotNode.prev != null) {
                                shotNode = shotNode.prev;
                                releaseNode(shotNode.next);
                                continue;
                            }
                            return;
                        } catch (Exception ex) {
                            System.out.println("EXCEPTION IN checkCollisionEnemyBulletnPlayerBullet BULLETS_SHOOT_DIRECTION_LEFT : " + ex);
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        EntityNode mineNode = entities.nodes[6];
        while (mineNode.next != null) {
            EntityNode mine = (FallingEntity) (mineNode = mineNode.next);
            EntityNode shotNode = entities.nodes[0];
            while (shotNode.next != null) {
                EntityNode shot = (RisingEntity) (shotNode = shotNode.next);
                // A shot that meets an air mine removes the mine, uses up a normal shot and scores
                // 20.
                if (intersects(shot.posX, shot.posY, 5, 10, mine.posX, mine.posY, 9, 9)) {
                    spawnExplosion(shot.posX, shot.posY, 1, 4);
                    try {
                        if (mineNode.prev != null) {
                            mineNode = mineNode.prev;
                            releaseAirMine(mineNode.next);
                        }
                        if (!firing) {
                            if (shotNode.prev == null) {
                                return;
                            }
                            shotNode = shotNode.prev;
                            releaseNode(shotNode.next);
                        }
                    } catch (Exception ex) {
                        System.out.println("EXCEPTION  checkCollisionEnemyBulletnPlayerBullet : " + ex);
                        ex.printStackTrace();
                    }
                    score += 20;
                }
            }
        }
    }

    // Checks the player shots against radars, missiles and other ground objects.
    private void checkGroundTargetHits() {
        EntityNode node = entities.nodes[0];
        while (node.next != null) {
            EntityNode shot = (RisingEntity) (node = node.next);
            int firstCol = shot.posX / 16;
            int lastCol = shot.posX / 16;
            if (shot.posX % 16 > 11) {
                lastCol = shot.posX / 16 + 1;
            }
            for (int row = scrollRow; row < scrollRow + visibleRows + 1; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    // Radars take two hits. The second drops the upgrade when the tile code equals
                    // radarType and the fuel power-up when it equals bombType; each hit scores 10.
                    for (int index = 0; index < radarTiles[0].length; index++) {
                        if (mapTiles[row][col] == radarTiles[0][index]
                                && intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)
                                && tileHits[row][col] <= 1) {
                            if (mapTiles[row][col] == radarType && tileHits[row][col] == 1) {
                                spawnPowerUp(col * 16, (row - scrollRow) * 16 + bossOffset, scrollStep - 1, 22, 60, 16, 0, 4);
                            }
                            if (mapTiles[row][col] == bombType && tileHits[row][col] == 1) {
                                spawnPowerUp(col * 16, (row - scrollRow) * 16 + bossOffset, scrollStep - 1, 23, 24, 8, 0, 3);
                            }
                            tileHits[row][col]++;
                            spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                            if (!firing) {
                                try {
                                    if (node.prev == null) {
                                        return;
                                    }
                                    node = node.prev;
                                    releaseNode(node.next);
                                } catch (Exception ex) {
                                    System.out.println("EXCEPTION IN == EXPLODES_RADAR_AFTER_TIMES : " + ex);
                                    ex.printStackTrace();
                                }
                            }
                            score += 10;
                        }
                    }
                    // Missile tiles also take two hits, with no drop.
                    for (int index = 0; index < missileTiles[0].length; index++) {
                        if (mapTiles[row][col] == missileTiles[0][index]
                                && intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)
                                && tileHits[row][col] <= 1) {
                            tileHits[row][col]++;
                            spawnExplosion(col * 16, (row - scrollRow) * 16 + bossOffset, 2, 7);
                            if (!firing) {
                                try {
                                    if (node.prev == null) {
                                        return;
                                    }
                                    node = node.prev;
                                    releaseNode(node.next);
                                } catch (Exception ex) {
                                    System.out.println("EXCEPTION IN == EXPLODES_MISSILE_AFTER_TIMES : " + ex);
                                    ex.printStackTrace();
                                }
                            }
                            score += 10;
                        }
                    }
                    // Other objects fall to one hit; a match with dropType drops the energy
                    // power-up, and a match with radarType drops the upgrade.
                    for (int index = 0; index < objectTiles[0].length; index++) {
                        if (mapTiles[row][col] == objectTiles[0][index]
                                && intersects(shot.posX, shot.posY, 5, 10, col * 16, (row - scrollRow) * 16 + bossOffset, 16, 16)
                                && tileHits[row][col] <= 0) {
                            if (mapTiles[row][col] == dropType && tileHits[row][col] == 0) {
                                spawnPowerUp(col * 16, (row - scrollRow) * 16 + bossOffset, scrollStep - 1, 21, 18, 9, 0, 2);
                            }
                            if (mapTiles[row][col] == radarType && tileHits[row][col] == 0) {
                                spawnPowerUp(col * 16, (row - scrollRow) * 16 + bossOffset, scrollStep - 1, 22, 60, 16, 0, 4);
                            }
                            tileHits[row][col]++;
                            spawnExplosion(col * 16 + 8, (row - scrollRow) * 16 + bossOffset + 8, 2, 7);
                            if (!firing) {
                                try {
                                    if (node.prev == null) {
                                        return;
                                    }
                                    node = node.prev;
                                    releaseNode(node.next);
                                } catch (Exception ex) {
                                    System.out.println("EXCEPTION IN <= EXPLODES_OTHER_OBJECTS_AFTER_TIMES : " + ex);
                                    ex.printStackTrace();
                                }
                            }
                            score += 10;
                        }
                    }
                }
            }
        }
    }

    // Destroys the player on a crash with a helicopter or jet.
    private void checkAirCollisions() {
        EntityNode node = entities.nodes[5];
        while (node.next != null) {
            EntityNode heli = (WaveMover) (node = node.next);
            // A crash removes the helicopter and sets energy to 0, so the next updateStatus takes
            // a life.
            if (intersects(playerX, playerY, playerW, 29, heli.posX, heli.posY, 39, 38)) {
                try {
                    if (node.prev == null) {
                        return;
                    }
                    node = node.prev;
                    releaseHelicopter(node.next);
                } catch (Exception ex) {
                    System.out.println("destroyEnemyArielHelicopter : " + ex);
                    ex.printStackTrace();
                }
                reloadTimer = 0;
                spawnExplosion(playerX, playerY, 2, 7);
            }
        }
        EntityNode migNode = entities.nodes[7];
        while (migNode.next != null) {
            EntityNode mig = (BoostNode) (migNode = migNode.next);
            // For crashes, jets use a box 36 wide but only 18 high, and they are unlinked the same
            // way.
            if (intersects(playerX, playerY, playerW, 29, mig.posX, mig.posY, 36, 18)) {
                try {
                    if (migNode.prev == null) {
                        return;
                    }
                    migNode = migNode.prev;
                    releaseHelicopter(migNode.next);
                } catch (Exception ex) {
                    System.out.println("destroyEnemyArielHelicopter : " + ex);
                    ex.printStackTrace();
                }
                reloadTimer = 0;
                spawnExplosion(playerX, playerY, 2, 7);
            }
        }
    }

    private void checkPowerUpPickup() {
        EntityNode node = entities.nodes[13];
        while (node.next != null) {
            AnimatedEntity powerUp = (AnimatedEntity) (node = node.next);
            // The pickup box is one animation frame: sheetWidth / frameCount wide and frameHeight
            // high, for example 60 / 4 = 15 by 16 for the upgrade.
            if (intersects(powerUp.posX, powerUp.posY, powerUp.sheetWidth / powerUp.frameCount, powerUp.frameHeight, playerX, playerY, playerW, 29)) {
                menu.vibrateBriefly();
                // 21 adds one energy point, 22 raises the weapon phase, and 23 fills the beam
                // fuel.
                if (powerUp.imageId == 21) {
                    boostReload();
                } else if (powerUp.imageId == 22) {
                    advanceShipPhase();
                } else if (powerUp.imageId == 23) {
                    refillFuel();
                }
                if (node.prev == null) {
                    return;
                }
                node = node.prev;
                releaseNodeAt(node.next, powerUp.imageId);
            }
        }
    }

    private void checkBossHits() {
        EntityNode node = entities.nodes[0];
        while (node.next != null) {
            EntityNode shot = (RisingEntity) (node = node.next);
            for (int part = 0; part < partCount; part++) {
                if (intersects(shot.posX, shot.posY, 5, 10, formationX + partOffsetX[part], formationY + partOffsetY[part], partWidths[part], partHeights[part])) {
                    // A hit at exactly maxHits destroys the part with a larger explosion, and a
                    // hit below maxHits only counts; a destroyed part no longer takes shots.
                    if (hitState[part] == maxHits) {
                        hitState[part]++;
                        spawnExplosion(formationX + partOffsetX[part], formationY + partOffsetY[part], 2, 4);
                        spawnExplosion(formationX + partOffsetX[part] + (partWidths[part] >> 1), formationY + partOffsetY[part] + (partHeights[part] >> 1), 2, 4);
                        if (!firing) {
                            try {
                                if (node.prev != null) {
                                    node = node.prev;
                                    releaseNode(node.next);
                                    continue;
                                }
                                return;
                            } catch (Exception ex) {
                                System.out.println("EXCEPTION IN == checkCollisionPlayerBulletnBigBoss() : " + ex);
                                ex.printStackTrace();
                            }
                        }
                    } else if (hitState[part] < maxHits) {
                        hitState[part]++;
                        spawnExplosion(formationX + partOffsetX[part], formationY + partOffsetY[part], 1, 4);
                        spawnExplosion(formationX + partOffsetX[part] + (partWidths[part] >> 1), formationY + partOffsetY[part] + (partHeights[part] >> 1), 2, 4);
                        if (!firing) {
                            try {
                                if (node.prev != null) {
                                    node = node.prev;
                                    releaseNode(node.next);
                                    continue;
                                }
                                return;
                            } catch (Exception ex) {
                                System.out.println("EXCEPTION IN == checkCollisionPlayerBulletnBigBoss() : " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkIronmongerHits() {
        EntityNode node = entities.nodes[0];
        while (node.next != null) {
            EntityNode shot = (RisingEntity) (node = node.next);
            // The hit box, at formationX + 10 and 26 x 27, is the same centre box that
            // checkPlayerCollide derives from the 53 x 54 boss.
            if (intersects(shot.posX, shot.posY, 5, 10, formationX + 10, formationY, 26, 27) && hitState[0] <= maxHits) {
                hitState[0]++;
                spawnExplosion(shot.posX, shot.posY, 2, 4);
                if (!firing) {
                    try {
                        if (node.prev != null) {
                            node = node.prev;
                            releaseNode(node.next);
                            continue;
                        }
                        return;
                    } catch (Exception ex) {
                        System.out.println("EXCEPTION IN == checkCollisionPlayerBulletnIRONMONGER() : " + ex);
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private void checkBossAttackHit() {
        // Uses 14 as the ship height. On contact, energy drops to 0, the attack is repositioned
        // and stopped, and five explosions mark both objects.
        if (guardActive && intersects(guardX, guardY, spriteWidths[37], spriteHeights[37], playerX, playerY, playerW, 14)) {
            reloadTimer = 0;
            startBossAttack();
            guardActive = false;
            spawnExplosion(playerX, playerY, 2, 7);
            spawnExplosion(playerX + (playerW >> 1), playerY + 14, 2, 7);
            spawnExplosion(guardX, guardY, 2, 7);
            spawnExplosion(guardX + (spriteWidths[37] >> 1), guardY + (spriteHeights[37] >> 1), 2, 7);
            spawnExplosion(playerX, playerY, 2, 7);
        }
    }

    // Damages the player when touching the boss.
    private void checkPlayerCollide() {
        if (level != 3) {
            for (int part = 0; part < hitState.length; part++) {
                // Touching any part, destroyed or not, adds one hit per frame; the explosion is
                // shifted by hitCount so successive ones do not stack.
                if (intersects(formationX + partOffsetX[part], formationY + partOffsetY[part], partWidths[part], partHeights[part], playerX, playerY, playerW, 29)) {
                    spawnExplosion(playerX + hitCount, playerY + hitCount, 1, 4);
                    hitCount++;
                    break;
                }
            }
            return;
        }
        // For the last boss a centre box is used: 53 / 5 = 10 pixels in, 26 wide and 27 high.
        if (intersects(formationX + formationW / 5, formationY, formationW >> 1, formationH >> 1, playerX, playerY, playerW, 29)) {
            spawnExplosion(playerX + hitCount, playerY + hitCount, 1, 4);
            hitCount++;
        }
    }

    private void checkBasicHits() {
        // Called in the boss stage without the invulnerability check that checkCollisions applies.
        checkTurretBulletHits();
        checkStarBurstHits();
        checkLaserHits();
        checkCannonBallHits();
    }

    // Starts the last boss' attack sequence when a bomb hits it.
    private void checkBombHits() {
        EntityNode node = entities.nodes[11];
        while (node.next != null) {
            GravityFlagEntity bomb = (GravityFlagEntity) (node = node.next);
            // A bomb touching the 21 x 9 strip at the boss's bottom centre while the boss is in
            // sequence 0 to 2 starts sequence 4 and deactivates the bomb.
            if (intersects(bomb.posX, bomb.posY, spriteWidths[40], spriteHeights[40], formationX + 26, formationY + 54 - 9, 21, 9) && animSeq <= 2) {
                animSeq = 4;
                animFrame = 0;
                bomb.active = false;
            }
        }
    }

    // Returns true if the two rectangles overlap.
    private boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are inclusive: boxes at x 0 with width 5 and at x 5 with width 16 touch and count
        // as overlapping, and so do zero-size boxes at the same point.
        if ((x1 >= x2 && x1 <= x2 + w2 || x2 >= x1 && x2 <= x1 + w1)
                && (y1 >= y2 && y1 <= y2 + h2 || y2 >= y1 && y2 <= y1 + h1)) {
            return true;
        }
        return false;
    }

    private void resetBonusTimer() {
        bonusTimer = 0;
    }

    private void updateBonusTimer() {
        // On a 176-pixel screen, the count passes 186 on the 19th frame, at 190, and stage 9
        // follows.
        bonusTimer += 10;
        if (bonusTimer > screenWidth + 10) {
            setStage(9);
        }
    }

    public final void handleGameOverKey(int keyCode) {
        switch (mapKey(keyCode)) {
            case 8:
                // Fire after the fourth level ends goes to the final stage 11; otherwise it starts
                // loading the next level.
                if (level >= 4) {
                    keyPending = false;
                    releasePending = false;
                    menu.resetStats();
                    setStage(11);
                    return;
                }
                setStage(2);
                break;
            default:
                break;
        }
    }

    public final void resetDeathCounter() {
        deathCounter = -90;
    }

    public final void updateDeathTimer() {
        // From -90, 19 updates bring it to 5, where it stays.
        if (deathCounter <= 0) {
            deathCounter += 5;
        }
    }

    public final void handleScoreKey(int keyCode) {
        switch (mapKey(keyCode)) {
            // Fire on the score screen restarts the current level from loading; level is
            // unchanged.
            case 8:
                clearAllEntities();
                menu.resetStats();
                setStage(2);
                break;
            default:
                break;
        }
    }

    // Switches the in-game stage, swapping the images and sounds it needs.
    public final void setStage(int newStage) {
        // releaseStateImages runs before stage changes, so its in-game branch frees the images of
        // the stage being left; loadStateImages at the end reads the new stage.
        previousStage = stage;
        releaseStateImages(state, previousStage);
        stage = newStage;
        switch (newStage) {
            case 1:
                sound.releaseCurrent();
                // The shared in-game images load only the first time; later runs jump stateFrame to
                // 35 and skip to the common assets.
                if (!introShown) {
                    introShown = true;
                    menu.stateFrame = 0;
                } else {
                    menu.stateFrame = 35;
                }
                frameDelay = 320;
                break;
            case 2:
                sound.releaseCurrent();
                // advanceLoad counts from 40.
                menu.stateFrame = 40;
                // Marks the coming briefing as the pre-level text.
                easyMode = true;
                frameDelay = 320;
                break;
            case 3:
                sound.playSound(0, 0);
                computeTextOffset();
                setSoftKeyLabelsFor(state);
                frameDelay = 80;
                break;
            case 5:
                if (level == 0) {
                    sound.playSound(1, 0);
                } else if (level == 1) {
                    sound.playSound(2, 0);
                } else {
                    sound.playSound(3, 0);
                }
                initNewStage();
                helicopterIndex = 0;
                migIndex = 0;
                easyMode = false;
                frameDelay = 120;
                break;
            case 6:
                sound.releaseCurrent();
                sound.playSound(4, 0);
                initLevelData();
                easyMode = false;
                frameDelay = 120;
                break;
            case 7:
                resetBossHits();
                frameDelay = 80;
                break;
            case 8:
                level++;
                // Score plus 100 per energy point and 1000 per spare life: 1200 points with energy
                // 7 and 3 lives gives 3900.
                scoreSnapshot = score + reloadTimer * 100 + (lives - 1) * 10 * 100;
                // After the last level, the record stat112 is deleted and highscore112 is
                // scheduled through menu.scheduleLoad; otherwise stat112 is scheduled and
                // statsLoaded is set.
                if (level >= 4) {
                    menu.deleteRecord("stat112");
                    menu.scheduleLoad(1, "highscore112");
                    menu.inGame = false;
                } else {
                    menu.scheduleLoad(1, "stat112");
                    menu.statsLoaded = true;
                }
                resetBonusTimer();
                frameDelay = 80;
                break;
            case 9:
                frameDelay = 80;
                break;
            case 10:
                // Loads the death images and the first explosion; a frameDelay of 160 slows the
                // sequence.
                startDeathSequence();
                easyMode = false;
                frameDelay = 160;
                break;
            case 11:
                resetDeathCounter();
                frameDelay = 160;
                break;
            // Stage 100 stops the music and runs initNewStage, which already returns the score to
            // the snapshot.
            case 100:
                sound.releaseCurrent();
                initNewStage();
                frameDelay = 80;
                break;
            default:
                break;
        }
        loadStateImages(state, stage);
        // Labels are refreshed last, so they match the new stage.
        setSoftKeyLabelsFor(state);
    }

    // Frees the images used by the state (and in game by the current stage).
    public final void releaseStateImages(int stateId, int stageId) {
        switch (stateId) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                releaseCommonImage(0);
                return;
            case 3:
                releaseCommonImage(1);
                return;
            case 4:
                releaseCommonImage(2);
                return;
            case 5:
                releaseBulletImage(1);
                return;
            case 6:
                return;
            // stage here still holds the stage being left, because setStage assigns the new one
            // afterwards.
            case 24:
                switch (stage) {
                    case 1:
                        return;
                    case 2:
                        return;
                    case 3:
                        releaseIngameImage(24);
                        releaseIngameImage(25);
                        releaseIngameImage(26);
                        return;
                    case 4:
                        return;
                    case 5:
                        return;
                    case 6:
                        return;
                    case 7:
                        // Leaving the explosion stage frees the boss sprites that stage 6 loaded
                        // for the level; level 1 also frees slot 27.
                        if (level == 0) {
                            releaseIngameImage(11);
                            releaseIngameImage(12);
                            return;
                        }
                        if (level == 1) {
                            releaseIngameImage(13);
                            releaseIngameImage(14);
                            releaseIngameImage(27);
                            return;
                        }
                        if (level == 2) {
                            releaseIngameImage(16);
                            releaseIngameImage(17);
                            return;
                        }
                        if (level == 3) {
                            releaseIngameImage(19);
                            releaseIngameImage(20);
                            return;
                        }
                        return;
                    case 9:
                        return;
                    case 11:
                        releaseIngameImage(34);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void releaseCommonImage(int index) {
        if (commonImages[index] != null) {
            commonImages[index] = null;
        }
    }

    public final void releaseBulletImage(int index) {
        if (bulletImages[index] != null) {
            bulletImages[index] = null;
        }
    }

    public final void releaseIngameImage(int index) {
        if (ingameImages[index] != null) {
            ingameImages[index] = null;
        }
    }

    public final void releaseLevelImages() {
        // Slots 0 to 10, the shared sheet, are kept.
        for (int index = 11; index < 35; index++) {
            if (ingameImages[index] != null) {
                ingameImages[index] = null;
            }
        }
    }

    // Loads the images used by the state (and in game by the current stage).
    public final void loadStateImages(int stateId, int stageId) {
        switch (stateId) {
            case 0:
                return;
            case 1:
                loadCommonImage("splash_1.png", 0);
                return;
            case 2:
                return;
            case 3:
                loadCommonImage("splash_2.png", 1);
                return;
            case 4:
                loadCommonImage("splash_3.png", 2);
                return;
            case 5:
                return;
            case 6:
                return;
            case 8:
                return;
            case 10:
                return;
            case 11:
                return;
            case 24:
                switch (stage) {
                    case 3:
                        loadIngameImage("ingame_P_6.oct", 24, 0);
                        loadIngameImage("ingame_P_6.oct", 25, 1);
                        loadIngameImage("ingame_P_6.oct", 26, 2);
                        break;
                    // Entering the boss stage frees the jet images and slot 29, then loads the
                    // level's boss sprites; level 2 also frees slot 15.
                    case 6:
                        releaseIngameImage(30);
                        releaseIngameImage(31);
                        releaseIngameImage(29);
                        if (level == 0) {
                            loadIngameImage("ingame_P_1.oct", 11, 0);
                            loadIngameImage("ingame_P_1.oct", 12, 1);
                            break;
                        }
                        if (level == 1) {
                            loadIngameImage("ingame_P_2.oct", 13, 0);
                            loadIngameImage("ingame_P_2.oct", 14, 1);
                            loadIngameImage("ingame_P_7.oct", 27, 0);
                            break;
                        }
                        if (level == 2) {
                            releaseIngameImage(15);
                            loadIngameImage("ingame_P_3.oct", 16, 1);
                            loadIngameImage("ingame_P_3.oct", 17, 2);
                            break;
                        }
                        if (level == 3) {
                            loadIngameImage("ingame_P_4.oct", 19, 1);
                            loadIngameImage("ingame_P_4.oct", 20, 2);
                        }
                        break;
                    case 11:
                        loadIngameImage("ingame_P_9.oct", 34, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                // The exit screen reuses the first splash image.
                loadCommonImage("splash_1.png", 0);
                break;
            default:
                break;
        }
    }

    public final void loadCommonImage(String fileName, int index) {
        try {
            // Loads only into an empty slot; a failure is printed and leaves the slot null.
            if (commonImages[index] == null) {
                commonImages[index] = Image.createImage("/" + fileName);
            }
            return;
        } catch (Exception e) {
            System.out.println("Load Common Resources :( " + e);
            return;
        }
    }

    public final void loadIngameImage(String fileName, int index, int offset) {
        // Skips slots that are already filled, so spawn methods can call it for every new enemy
        // without reloading.
        if (ingameImages[index] == null) {
            menu.loadCompressedImages(fileName, ingameImages, index, offset, 1);
        }
    }
}
