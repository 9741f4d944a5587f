/*
 * Paints every screen of the game onto a MIDP Canvas, reading all state from fields inherited from
 * ShooterCanvas. paint chooses what to draw from state: most screens are delegated to the menu or
 * buyMenu painters, and state 24 goes to drawGameState, which chooses again by stage. That second
 * dispatch builds the play screen back to front from the map tiles, the entity lists in
 * entities.nodes and the HUD. Nearly every sprite goes through drawImageRegion, which clips to one
 * cell of a sprite sheet and then restores a full-screen clip. The two bitmap-text helpers measure
 * the string first, then shift it for the anchor, then draw it glyph by glyph. linkAssets must run
 * before any paint that reaches a menu or buy screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Apart from the wiring done in the constructor and linkAssets, the only inherited field this
 * class writes is reachedMid, which drawPlayerSprite clears.
 */
public final class GameRenderer extends ShooterCanvas {
    /**
     * Stores only the midlet. The menu, sound and buyMenu fields stay unset until linkAssets runs,
     * and paint dereferences menu for most states.
     */
    public GameRenderer(Midlet midlet) {
        super.midlet = midlet;
    }

    /**
     * Copies the references the midlet holds at the moment of the call. If the midlet replaces one
     * of those objects later, this canvas keeps the old reference until linkAssets is called
     * again.
     */
    public final void linkAssets() {
        super.menu = super.midlet.gameState;
        super.sound = super.midlet.soundPlayer;
        super.buyMenu = super.midlet.buyMenu;
    }

    /**
     * Runs two passes. The first draws the body of the screen chosen by state. The second draws
     * the soft-key labels on top, so they are never overdrawn by the body. State 0, and any value
     * not listed, draws nothing in either pass.
     */
    public final void paint(Graphics g) {
        switch (super.state) {
            case 0:
            default:
                break;
            case 1:
                // States 1, 3, 4 and 27 all use paintFlag and differ only in the last argument: 0,
                // 1, 2 and 0.
                super.menu.paintFlag(g, 0, 0);
                break;
            case 2:
                super.menu.paintProgress(g);
                break;
            case 3:
                super.menu.paintFlag(g, 0, 1);
                break;
            case 4:
                super.menu.paintFlag(g, 0, 2);
                break;
            case 5:
                super.menu.paintSplash(g);
                break;
            case 6:
                super.menu.paintLanguageMenu(g);
                break;
            case 7:
                super.menu.paintMenuOptions(g);
                break;
            case 8:
            case 9:
            case 12:
                // States 8, 9 and 12 share paintMainPage with states 14 to 17. In the same way,
                // states 2, 10 and 11 share paintProgress.
                super.menu.paintMainPage(g);
                break;
            case 10:
            case 11:
                super.menu.paintProgress(g);
                break;
            case 13:
                super.menu.paintResetWarning(g);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                super.menu.paintMainPage(g);
                break;
            case 18:
                super.menu.paintLineItems(g);
                break;
            case 19:
                super.menu.paintScoreItems(g);
                break;
            case 20:
                super.menu.paintStatItems(g);
                break;
            case 21:
                super.menu.paintAbout(g);
                break;
            case 22:
                super.menu.paintHighScoreTable(g);
                break;
            case 23:
                // State 23 is the only state drawn by buyMenu rather than by menu.
                super.buyMenu.paint(g);
                break;
            case 24:
                // State 24 is the in-game state. drawGameState then picks a layout from stage
                // rather than from state.
                this.drawGameState(g);
                break;
            case 25:
                super.menu.paintGameOverText(g);
                break;
            case 26:
                super.menu.paintLoseText(g);
                break;
            case 27:
                // Draws the same body as state 1, with the bottom prompt added over it.
                super.menu.paintFlag(g, 0, 0);
                super.menu.paintBottomPrompt(g);
                break;
        }

        // Soft-key labels are drawn for states 7 to 9, 12 to 23 and 25 to 27. States 4, 10 and 11
        // are not listed, so they reach default and get no labels, the same as states 0 to 6.
        switch (super.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            default:
                break;
            case 24:
                // There is no break after case 24, so for stages 3, 9, 11 and 100 control falls
                // through into the overlay case. Any other stage returns without labels, so stage
                // 5 gameplay shows no soft keys, while stage 9 does.
                if (super.stage != 3 && super.stage != 9 && super.stage != 100 && super.stage != 11) {
                    return;
                }
            case 7:
            case 8:
            case 9:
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
                this.drawOverlays(g);
                break;
        }

    }

    /**
     * Resets the clip to the whole screen first, so the bottom-corner labels are drawn whatever
     * clip the body painter left set. A label value of 0 means no label. Any other value indexes
     * font 0's packed glyph table and is drawn from bulletImages[0].
     */
    private void drawOverlays(Graphics g) {
        g.setClip(0, 0, ShooterCanvas.screenWidth, ShooterCanvas.screenHeight);
        if (super.leftLabel != 0) {
            // Anchor 36 is BOTTOM|LEFT, so drawPackedText moves y up by the 10 px glyph height.
            // The label therefore fills the bottom 10 rows, starting 4 px from the left edge.
            this.drawPackedText(super.leftLabel, 4, ShooterCanvas.screenHeight, 36, super.bulletImages, 0, 0, g);
        }

        if (super.rightLabel != 0) {
            // Anchor 40 is BOTTOM|RIGHT, so the full measured width is subtracted as well. The
            // label ends 4 px from the right edge.
            this.drawPackedText(super.rightLabel, ShooterCanvas.screenWidth - 4, ShooterCanvas.screenHeight, 40, super.bulletImages, 0, 0, g);
        }

    }

    /**
     * Each case draws back to front. Any exception thrown while drawing is caught here and printed
     * with the stage number. The rest of that stage's drawing is skipped for this frame, but paint
     * still continues.
     */
    public final void drawGameState(Graphics g) {
        try {
            switch (super.stage) {
                case 1:
                    // Stages 1 and 2 draw the same dial.
                    this.drawTimerDial(g);
                    break;
                case 2:
                    this.drawTimerDial(g);
                    break;

                case 3:
                    this.drawMainMenu(g);
                    break;

                case 5:
                    // Stage 5 is full play. The order is: tiles, player shots, the player, enemy
                    // projectiles, enemy craft, then explosions over all of them. Power-ups and
                    // the status bar come last, so the HUD is never covered.
                    this.drawBackground(g);
                    this.drawShots(g);
                    this.drawPlayerSprite(g);
                    this.drawTurretBullets(g);
                    this.drawStarBursts(g);
                    this.drawLasers(g);
                    this.drawCannonBalls(g);
                    this.drawShipCannonBalls(g);
                    this.drawAirMines(g);
                    this.drawAirMissiles(g);
                    this.drawHelicopters(g);
                    this.drawMigs(g);
                    this.drawExplosions(g);
                    // Debris is drawn only on level 2. Case 10 uses the same rule.
                    if (super.level == 2) {
                        this.drawDebris(g);
                    }

                    this.drawPowerUps(g);
                    this.drawStatusBar(g);
                    break;

                case 6:
                    // drawBackground lays tiles only when stage is 5. Here it gives just the flat
                    // level colour, and drawLevelScene supplies the formation or boss along with
                    // its own projectiles.
                    this.drawBackground(g);
                    this.drawLevelScene(g);
                    this.drawShots(g);
                    this.drawPlayerSprite(g);
                    this.drawExplosions(g);
                    this.drawPowerUps(g);
                    this.drawStatusBar(g);
                    break;

                case 7:
                    // Same as stage 6, but without player shots, power-ups or the status bar.
                    this.drawBackground(g);
                    this.drawLevelScene(g);
                    this.drawPlayerSprite(g);
                    this.drawExplosions(g);
                    break;

                default:
                    break;

                case 8:
                    // Draws no fill of its own, only the black scan-line wipe from drawScanlines,
                    // and returns straight away.
                    this.drawScanlines(g);
                    return;

                case 9:
                    // Shows a results panel of five label and value rows, 12 px apart, starting at
                    // panelOffsetY. Every value starts at the same x: panelOffsetX - 8 plus 5 px
                    // for each glyph of label 62. For example, an 8-glyph label 62 puts all values
                    // at panelOffsetX + 32, which lines them up in one column.
                    fillScreen(g, 0);
                    this.drawPackedText(60, ShooterCanvas.panelOffsetX - 4, ShooterCanvas.panelOffsetY, 20, super.bulletImages, 0, 0, g);
                    this.drawTextSprites(": " + super.level, ShooterCanvas.panelOffsetX - 8 + super.font0Glyphs[62].length * 5, ShooterCanvas.panelOffsetY, 20, super.bulletImages, 0, 0, g);
                    this.drawPackedText(61, ShooterCanvas.panelOffsetX - 4, ShooterCanvas.panelOffsetY + 12, 20, super.bulletImages, 0, 0, g);
                    this.drawTextSprites(": " + super.score, ShooterCanvas.panelOffsetX - 8 + super.font0Glyphs[62].length * 5, ShooterCanvas.panelOffsetY + 12, 20, super.bulletImages, 0, 0, g);
                    this.drawPackedText(62, ShooterCanvas.panelOffsetX - 4, ShooterCanvas.panelOffsetY + 24, 20, super.bulletImages, 0, 0, g);
                    // The third row is reloadTimer scaled by 100, so a reloadTimer of 7 shows ":
                    // 700".
                    this.drawTextSprites(": " + super.reloadTimer * 100, ShooterCanvas.panelOffsetX - 8 + super.font0Glyphs[62].length * 5, ShooterCanvas.panelOffsetY + 24, 20, super.bulletImages, 0, 0, g);
                    this.drawPackedText(63, ShooterCanvas.panelOffsetX - 4, ShooterCanvas.panelOffsetY + 36, 20, super.bulletImages, 0, 0, g);
                    // With lives at 4 this shows (4 - 1) * 10 * 100, which is ": 3000".
                    this.drawTextSprites(": " + (super.lives - 1) * 10 * 100, ShooterCanvas.panelOffsetX - 8 + super.font0Glyphs[62].length * 5, ShooterCanvas.panelOffsetY + 36, 20, super.bulletImages, 0, 0, g);
                    this.drawPackedText(64, ShooterCanvas.panelOffsetX - 4, ShooterCanvas.panelOffsetY + 48, 20, super.bulletImages, 0, 0, g);
                    this.drawTextSprites(": " + super.scoreSnapshot, ShooterCanvas.panelOffsetX - 8 + super.font0Glyphs[62].length * 5, ShooterCanvas.panelOffsetY + 48, 20, super.bulletImages, 0, 0, g);
                    break;

                case 10:
                    // Stage 10 draws the background and the selector. When savedStage is 5 it then
                    // draws the scrolling-level enemies; otherwise it draws the formation or boss
                    // scene. Explosions follow in both cases. Shots, the player sprite, power-ups
                    // and the HUD are left out.
                    this.drawBackground(g);
                    this.drawSelector(g);
                    if (super.savedStage == 5) {
                        this.drawTurretBullets(g);
                        this.drawStarBursts(g);
                        this.drawLasers(g);
                        this.drawCannonBalls(g);
                        this.drawShipCannonBalls(g);
                        this.drawAirMines(g);
                        this.drawAirMissiles(g);
                        this.drawHelicopters(g);
                        this.drawMigs(g);
                        if (super.level == 2) {
                            this.drawDebris(g);
                        }
                    } else {
                        this.drawLevelScene(g);
                    }

                    this.drawExplosions(g);
                    break;

                case 11:
                    // The stripe band starts at a quarter of the screen height (centerY >> 1). The
                    // header image is drawn after it, so the image lies on top of the band.
                    fillScreen(g, 0);
                    this.drawStripes(g, 0, ShooterCanvas.centerY >> 1);
                    this.drawHeader(g);
                    break;

                case 100:
                    // Anchor 3 is VCENTER|HCENTER, so label 66 is centred on the screen in both
                    // directions.
                    fillScreen(g, 0);
                    this.drawPackedText(66, ShooterCanvas.centerX, ShooterCanvas.centerY, 3, super.bulletImages, 0, 0, g);
                    break;
            }
        } catch (Exception e) {
            System.out.println("Exception in Game State : " + super.stage);
            e.printStackTrace();
        }
    }

    /**
     * A black screen with a filled pie that grows clockwise from 12 o'clock as menu.stateFrame
     * rises.
     */
    private void drawTimerDial(Graphics g) {
        fillScreen(g, 0);
        int progress = 0, sweep = 0, segment = 0, finalSweep = 0;

        // the arc grows in 45-degree steps
        progress = super.menu.stateFrame * 360 / 44;
        // For example, stateFrame 10 gives 3600 / 44 = 81, which is segment 1 and a 45 degree
        // sweep. stateFrame 44 gives exactly 360, which is segment 8 and a full disc.
        segment = progress / 45;
        sweep = segment * 45;
        // Past frame 44 the quantised sweep can go over a full turn. Frame 50 gives 409, then
        // segment 9, then 405, which is clamped here to 360.
        if (sweep > 360) {
            sweep = 360;
        }
        finalSweep = 0;

        g.setColor(0x600000);
        g.setFont(ShooterCanvas.smallBoldFont);
        // The dial's outer radius is 28 + 5 = 33 px. Placing the text top at centerY + 38 leaves a
        // 5 px gap below the disc. This call uses the system font set just above, not the bitmap
        // fonts.
        drawLocalizedString(42, ShooterCanvas.centerX, ShooterCanvas.centerY + 28 + 10,
                Graphics.HCENTER | Graphics.TOP, g);

        g.setColor(0x600000);
        // The bounding box is a 66 x 66 square centred on the screen. Starting at 90 degrees with
        // a negative sweep fills clockwise from the top.
        g.fillArc(ShooterCanvas.centerX - 28 - 5, ShooterCanvas.centerY - 28 - 5, 28 * 2 + 5 * 2, 28 * 2 + 5 * 2, 90, -sweep);
    }

    /**
     * Draws the stage 3 text screen. Its layers are a title image, textLines in the HUD font at 9
     * px line spacing starting at y 17, image 25 at the last line's y, and two 18 x 24 icons taken
     * from sheet 26. Each image is drawn only if it is loaded.
     */
    private void drawMainMenu(Graphics g) {
        fillScreen(g, 0);
        if (super.ingameImages[24] != null) {
            g.drawImage(super.ingameImages[24], ShooterCanvas.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        }

        int i;
        // After the loop, i equals textLines.length, and the code below uses it to find the last
        // line's y. With no lines, i is 0 and that y works out to 17 - 9 = 8.
        for (i = 0; i < super.textLines.length; ++i) {
            this.drawTextSprites(super.textLines[i], ShooterCanvas.centerX, 8 + 9 + i * 9, Graphics.HCENTER | Graphics.TOP, super.hudImages, 0, 2, g);
        }

        if (super.ingameImages[25] != null) {
            g.drawImage(super.ingameImages[25], ShooterCanvas.centerX, 8 + 9 + (i - 1) * 9, Graphics.HCENTER | Graphics.TOP);
        }

        if (super.ingameImages[26] != null) {
            // Each level owns two rows of bitPatterns: even rows for easy mode and odd rows
            // otherwise. Level 1 therefore uses row 2 in easy mode and row 3 otherwise.
            int paletteRow = 0;
            if (super.easyMode) {
                paletteRow = 2 * super.level;
            } else {
                paletteRow = 2 * super.level + 1;
            }

            // A sheet-26 cell number n maps to x = n % 5 * 18 and y = n / 5 * 24, so the sheet is
            // five cells wide. Cell 7, for example, starts at (36, 24). The two icons take
            // adjacent columns textPos and textPos + 1 of the chosen row.
            this.drawImageRegion(g, ShooterCanvas.centerX - 64 + 1, 2, super.ingameImages[26],
                    GameData.bitPatterns[paletteRow][super.textPos] % 5 * 18, GameData.bitPatterns[paletteRow][super.textPos] / 5 * 24,
                    18, 24);
            // The right icon's left edge is at centerX + 45, so its right edge is at centerX + 63,
            // mirroring the left icon at centerX - 63. Its top is the last line's y plus 4.
            this.drawImageRegion(g, ShooterCanvas.centerX + 64 - 1 - 18, 8 + 9 + (i - 1) * 9 + 30 - 2 - 24, super.ingameImages[26],
                    GameData.bitPatterns[paletteRow][super.textPos + 1] % 5 * 18, GameData.bitPatterns[paletteRow][super.textPos + 1] / 5 * 24,
                    18, 24);
        }
    }

    /**
     * Only levels 0 to 3 set a colour. For any other level, the fill uses whatever colour g
     * already had.
     */
    private void drawBackground(Graphics g) {
        if (super.level == 0) {
            g.setColor(0xF7BE64);
        } else if (super.level == 1) {
            g.setColor(0xDFF2F8);
        } else if (super.level == 2) {
            g.setColor(0x093D8A);
        } else if (super.level == 3) {
            g.setColor(0x3F5061);
        }

        g.fillRect(0, 0, ShooterCanvas.screenWidth, ShooterCanvas.screenHeight);

        // Covers visibleRows + 1 map rows and reads up to row scrollRow + visibleRows, so mapTiles
        // must have at least that many rows.
        for (int i = super.scrollRow; i < super.scrollRow + super.visibleRows + 1; ++i) {
            for (int j = 0; j < super.mapCols; ++j) {
                // Id 0 is an empty cell, and ids of 71 and above are never drawn as tiles. Because
                // the stage test sits inside the loop, stages 6, 7 and 10 still loop over the rows
                // but lay no tiles.
                if (super.mapTiles[i][j] != 0 && super.stage == 5 && super.mapTiles[i][j] < 71) {
                    this.drawTile(g, i, j);
                }
            }
        }

    }

    /**
     * tileSize is the number of 16 px tiles in one row of the tile sheet. With tileSize 8, id 19
     * comes from (48, 32). On screen, the row is taken relative to scrollRow and shifted down by
     * bossOffset.
     */
    private void drawTile(Graphics g, int i, int j) {
        this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                super.ingameImages[super.tileImage], super.mapTiles[i][j] % super.tileSize * 16,
                super.mapTiles[i][j] / super.tileSize * 16, 16, 16);
        this.drawTileDecor(g, i, j);
    }

    /**
     * Row 0 of specialTiles holds base tile ids and row 1 holds the overlay drawn once the tile's hit
     * count passes a threshold. The overlay is painted over the base tile just drawn.
     */
    private void drawTileDecor(Graphics g, int i, int j) {
        // Only the first matching base id in this chain gets an overlay. Entries 0 to 2 need more
        // than 2 hits, and the rest need more than 3.
        if (super.mapTiles[i][j] == GameData.specialTiles[0][0]) {
            if (super.tileHits[i][j] > 2) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][0] % super.tileSize * 16,
                        GameData.specialTiles[1][0] / super.tileSize * 16, 16, 16);
            } else if (j * 16 < ShooterCanvas.centerX
                    || j * 16 <= ShooterCanvas.centerX) {
                ;
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][1]) {
            if (super.tileHits[i][j] > 2) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][1] % super.tileSize * 16,
                        GameData.specialTiles[1][1] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][2]) {
            if (super.tileHits[i][j] > 2) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][2] % super.tileSize * 16,
                        GameData.specialTiles[1][2] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][6]) {
            if (super.tileHits[i][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][6] % super.tileSize * 16,
                        GameData.specialTiles[1][6] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][5]) {
            if (super.tileHits[i][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][5] % super.tileSize * 16,
                        GameData.specialTiles[1][5] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][3]) {
            if (super.tileHits[i][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][3] % super.tileSize * 16,
                        GameData.specialTiles[1][3] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][4]) {
            // Entry 4 tests the hit count of the cell above, not of this cell. Its overlay
            // therefore appears when the tile above has been hit more than 3 times.
            if (super.tileHits[i - 1][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][4] % super.tileSize * 16,
                        GameData.specialTiles[1][4] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][7]) {
            if (super.tileHits[i][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][7] % super.tileSize * 16,
                        GameData.specialTiles[1][7] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][8]) {
            if (super.tileHits[i][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][8] % super.tileSize * 16,
                        GameData.specialTiles[1][8] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][9]) {
            // Entry 9 tests the cell to the left, so this overlay follows the hit count of its
            // left neighbour.
            if (super.tileHits[i][j - 1] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][9] % super.tileSize * 16,
                        GameData.specialTiles[1][9] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][10]) {
            if (super.tileHits[i][j] > 3) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.specialTiles[1][10] % super.tileSize * 16,
                        GameData.specialTiles[1][10] / super.tileSize * 16, 16, 16);
            }
        } else if (super.mapTiles[i][j] == GameData.specialTiles[0][11]
                && super.tileHits[i - 1][j] > 3) {
            // Entry 11 has its hit test folded into the else-if condition. Like entry 4, it reads
            // the cell above.
            this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                    super.ingameImages[super.tileImage], GameData.specialTiles[1][11] % super.tileSize * 16,
                    GameData.specialTiles[1][11] / super.tileSize * 16, 16, 16);
        }

        int k;
        // These tables are separate from the chain above, so one tile can get an overlay from more
        // than one table. They use lower thresholds: more than 1 hit here, and more than 0 for
        // objectTiles.
        for (k = 0; k < GameData.radarTiles[0].length; ++k) {
            // Row 0 holds base ids and row 1 holds overlay ids, paired by column k. Every matching
            // column draws, so an id listed twice is overlaid twice.
            if (super.mapTiles[i][j] == GameData.radarTiles[0][k] && super.tileHits[i][j] > 1) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.radarTiles[1][k] % super.tileSize * 16,
                        GameData.radarTiles[1][k] / super.tileSize * 16, 16, 16);
            }
        }

        for (k = 0; k < GameData.missileTiles[0].length; ++k) {
            if (super.mapTiles[i][j] == GameData.missileTiles[0][k] && super.tileHits[i][j] > 1) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.missileTiles[1][k] % super.tileSize * 16,
                        GameData.missileTiles[1][k] / super.tileSize * 16, 16, 16);
            }
        }

        for (k = 0; k < GameData.objectTiles[0].length; ++k) {
            // Here a single hit is enough to show the overlay.
            if (super.mapTiles[i][j] == GameData.objectTiles[0][k] && super.tileHits[i][j] > 0) {
                this.drawImageRegion(g, j * 16, (i - super.scrollRow) * 16 + super.bossOffset,
                        super.ingameImages[super.tileImage], GameData.objectTiles[1][k] % super.tileSize * 16,
                        GameData.objectTiles[1][k] / super.tileSize * 16, 16, 16);
            }
        }

    }

    /**
     * Image 2 is drawn first, to the right of the player and 14 px lower. The player comes from
     * sheet 1, where offsetTable gives each frame's starting x. In the normal case the sprite is
     * drawn only while blink is true, so toggling blink makes it flash.
     */
    private void drawPlayerSprite(Graphics g) {
        g.drawImage(super.ingameImages[2], super.playerX + super.playerW, super.playerY + 14, 20);
        if (!super.reachedMid) {
            if (super.blink) {
                this.drawImageRegion(g, super.playerX, super.playerY, super.ingameImages[1],
                        GameData.offsetTable[super.frameIndex], 0, super.playerW, 29);
            }
        } else {
            // The special frame spans offsetTable[4] to offsetTable[5]; for example, 40 and 62
            // would give a 22 px wide frame. It ignores blink.
            this.drawImageRegion(g, super.playerX, super.playerY, super.ingameImages[1],
                    GameData.offsetTable[4], 0, GameData.offsetTable[5] - GameData.offsetTable[4], 29);
            // Clearing the flag here means one setting of reachedMid shows the special frame for
            // exactly one paint.
            super.reachedMid = false;
        }

    }

    /**
     * Frames 0 to 2 come from two sheets: 23 x 22 cells on sheet 32 and 36 x 36 cells on sheet 33.
     * The larger frame is shifted by 11 - 18 = -7 px on each axis, so both share a centre. A
     * frameIndex of 3 or more draws nothing.
     */
    private void drawSelector(Graphics g) {
        if (super.frameIndex < 3) {
            this.drawImageRegion(g, super.playerX, super.playerY,
                    super.ingameImages[32], super.frameIndex * 23, 0, 23, 22);
            this.drawImageRegion(g, super.playerX + 11 - 18, super.playerY + 11 - 18,
                    super.ingameImages[33], super.frameIndex * 36, 0, 36, 36);
        }
    }

    private void drawShots(Graphics g) {
        EntityNode node;
        // nodes[0] is a head node that is never drawn itself. The walk visits node.next until it
        // is null, so an empty list costs one check.
        for (node = super.entities.nodes[0]; node.next != null; node = node.next) {
            RisingEntity shot = (RisingEntity) node.next;
            if (!super.firing) {
                // When not firing, each shot uses a 5 x 10 bolt at column weaponType, so
                // weaponType 2 starts at x 10.
                this.drawImageRegion(g, shot.posX, shot.posY, super.ingameImages[3],
                        super.weaponType * 5, 0, 5, 10);
            } else if (super.resetFlag) {
                this.drawImageRegion(g, shot.posX, shot.posY, super.ingameImages[3],
                        super.weaponType * 5, 0, 5, 10);
            } else {
                // While firing, and with resetFlag clear, a 5 x 5 cell at x 10 is used instead.
                // flashToggle selects the row: 0 gives y 0 and 1 gives y 5.
                this.drawImageRegion(g, shot.posX, shot.posY, super.ingameImages[3],
                        10, super.flashToggle * 5, 5, 5);
            }
        }

    }

    /**
     * The panel is a 4 px left cap followed by five 6 px middle slices, 34 px wide in all, at
     * (hudX, hudStep).
     */
    private void drawStatusBar(Graphics g) {
        this.drawImageRegion(g, super.hudX, super.hudStep, super.ingameImages[9], 0, 0, 4, 14);

        for (int i = 0; i < 5; ++i) {
            this.drawImageRegion(g, super.hudX + 4 + i * 6, super.hudStep,
                    super.ingameImages[9], 4, 0, 6, 14);
        }

        // scoreText is used as a prefix, so the score reads as that text followed by the number.
        this.drawTextSprites(super.scoreText + super.score, super.hudX + 4, super.hudStep + 2, 20, super.hudImages, 0, 2, g);
        this.drawImageRegion(g, super.hudX + 4 + 30, super.hudStep, super.ingameImages[10], 0, 0, 17, 50);
        // Displays lives - 1, so a lives value of 3 shows 2.
        this.drawTextSprites(super.lives - 1 + "", super.hudX + 4 + 30 + 8, super.hudStep + 2, 20, super.hudImages, 0, 2, g);
        g.setColor(0x00FF00);
        // Both bars start at a fixed y of 12, not at hudStep. The green bar's height is dropPeriod
        // * reloadTimer, so 2 and 5 give 10 px. The red bar's height is fuel.
        g.fillRect(super.hudX + 4 + 30 + 13, 12, 2, super.dropPeriod * super.reloadTimer);
        g.setColor(0xFF0000);
        g.fillRect(super.hudX + 4 + 30 + 9, 12, 2, super.fuel);
    }

    private void drawPowerUps(Graphics g) {
        EntityNode node;
        // A power-up whose image is not loaded is skipped rather than drawn.
        for (node = super.entities.nodes[13]; node.next != null; node = node.next) {
            AnimatedEntity powerUp = (AnimatedEntity) node.next;
            if (super.ingameImages[powerUp.imageId] != null) {
                // The frame width is sheetWidth / frameCount, using integer division. For example,
                // sheetWidth 60 and frameCount 4 give 15 px, so frame 2 starts at x 30. A frameCount of
                // 0 throws, and the exception is caught in drawGameState.
                this.drawImageRegion(g, powerUp.posX, powerUp.posY, super.ingameImages[powerUp.imageId],
                        powerUp.frame * (powerUp.sheetWidth / powerUp.frameCount), 0, powerUp.sheetWidth / powerUp.frameCount, powerUp.frameHeight);
            }
        }

    }

    /**
     * For levels other than 3, a formation of partCount parts is drawn. Each part is copied from
     * the same offset in sheet A, or in sheet B once it is damaged, so the two sheets must share
     * one layout. Level 3 instead builds a boss from the bossFrames tables.
     */
    private void drawLevelScene(Graphics g) {
        if (super.level != 3) {
            for (int i = 0; i < super.partCount; ++i) {
                // hitState above maxHits switches to sheet B. With maxHits 3, a part with 4 hits
                // shows its damaged image.
                if (super.hitState[i] > super.maxHits) {
                    this.drawImageRegion(g, super.formationX + super.partOffsetX[i],
                            super.formationY + super.partOffsetY[i], super.ingameImages[super.partSpriteB],
                            super.partOffsetX[i], super.partOffsetY[i], super.partWidths[i], super.partHeights[i]);
                } else {
                    this.drawImageRegion(g, super.formationX + super.partOffsetX[i],
                            super.formationY + super.partOffsetY[i], super.ingameImages[super.partSpriteA],
                            super.partOffsetX[i], super.partOffsetY[i], super.partWidths[i], super.partHeights[i]);
                }
            }

            if (super.level == 1) {
                if (super.hitState[0] <= super.maxHits) {
                    // On level 1, parts 0 and 2 carry a 33 x 33 rotor frame while they are intact.
                    // Each rotor is centred on a formation edge, 16 px outward, a quarter of the
                    // way down.
                    this.drawImageRegion(g, super.formationX - 16, super.formationY +
                            (super.formationH >> 2), super.ingameImages[27], super.flip * 33,
                            0, 33, 33);
                }

                if (super.hitState[2] <= super.maxHits) {
                    this.drawImageRegion(g, super.formationX + super.formationW - 16,
                            super.formationY + (super.formationH >> 2), super.ingameImages[27],
                            super.flip * 33, 0, 33, 33);
                }
            }

            this.drawTurretBullets(g);
            this.drawStarBursts(g);
            this.drawCannonBalls(g);
            this.drawLasers(g);
        } else {
            // The centre point formationX + 26 acts as an HCENTER anchor. Bombs on this level use
            // sprite entry 40 of the shared tables.
            g.drawImage(super.ingameImages[20], super.formationX + 26,
                    super.formationY + 54 - 9 , Graphics.HCENTER | Graphics.TOP);
            this.drawBombs(g, 40);

            // Each bossFrames row is a list of triples: sprite id, x offset, y offset. The
            // loop steps by 3 and reads i + 1 and i + 2.
            for (int i = 0; i < GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]].length; i += 3) {
                if (super.animSeq != 5 && !super.guardActive) {
                    int spriteIndex = super.partSpriteA;
                    if (GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i] >= 33 && GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i] <= 40) {
                        spriteIndex = 18;
                    }

                    this.drawImageRegion(g, super.formationX + GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i + 1],
                            super.formationY + GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i + 2], super.ingameImages[spriteIndex],
                            GameData.spriteX[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteY[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteWidths[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteHeights[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]]);
                } else if (GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i] >= 33 && GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i] <= 39) {
                    this.drawImageRegion(g, super.guardX, super.guardY, super.ingameImages[18],
                            GameData.spriteX[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteY[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteWidths[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteHeights[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]]);
                } else {
                    this.drawImageRegion(g, super.formationX + GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i + 1],
                            super.formationY + GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i + 2], super.ingameImages[super.partSpriteA],
                            GameData.spriteX[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteY[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteWidths[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]],
                            GameData.spriteHeights[GameData.bossFrames[GameData.sequenceFrames[super.animSeq][super.animFrame]][i]]);
                }
            }
            // The boss scene draws cannon balls, star bursts and lasers over the boss, but not
            // turret bullets.
            this.drawCannonBalls(g);
            this.drawStarBursts(g);
            this.drawLasers(g);
        }

    }

    private void drawTurretBullets(Graphics g) {
        EntityNode node;
        g.setColor(0xFF0000);
        // List 1 holds turret bullets, drawn as 7 x 7 frames from sheet 4 and selected by each
        // bullet's own frame.
        for (node = super.entities.nodes[1]; node.next != null; node = node.next) {
            GroundBullet bullet = (GroundBullet) node.next;
            this.drawImageRegion(g, bullet.posX, bullet.posY, super.ingameImages[4],
                    bullet.frame * 7, 0, 7, 7);
        }

    }

    private void drawStarBursts(Graphics g) {
        g.setColor(0x8BFF00);
        // List 2 holds star bursts, drawn as 7 x 7 frames from sheet 5.
        for (EntityNode node = super.entities.nodes[2]; node.next != null; node = node.next) {
            EightWayMover starBurst = (EightWayMover) node.next;
            this.drawImageRegion(g, starBurst.posX, starBurst.posY, super.ingameImages[5],
                    starBurst.frame * 7, 0, 7, 7);
        }
    }

    private void drawLasers(Graphics g) {
        final int colRed = 0xFF3700;
        final int colDarkRed = 0x9C2100;
        final int colWhite = 0xFFFFFF;
        CardinalMover laser;
        // The loop steps to the next node by assigning the node just cast, which is node.next.
        for (EntityNode node = super.entities.nodes[3]; node.next != null; node = laser) {
            laser = (CardinalMover) node.next;
            // Each laser is three 1 px lines. The outer two are fixed reds, and the middle one
            // switches between red and white on the parity of a wave timer, which makes it flash.
            if (laser.direction == 1) {
                // Direction 1 runs from posX to the right for a full screen width, and anything
                // past the edge is clipped. Direction 2 runs from x 0 to posX.
                g.setColor(colRed);
                g.fillRect(laser.posX, laser.posY, ShooterCanvas.screenWidth, 1);
                g.setColor(colDarkRed);
                g.fillRect(laser.posX, laser.posY + 2, ShooterCanvas.screenWidth, 1);
                if (super.waveTimerA % 2 == 0) {
                    g.setColor(colRed);
                } else {
                    g.setColor(colWhite);
                }

                g.fillRect(laser.posX, laser.posY + 1, ShooterCanvas.screenWidth, 1);
            } else if (laser.direction == 2) {
                g.setColor(colRed);
                g.fillRect(0, laser.posY, laser.posX, 1);
                g.setColor(colDarkRed);
                g.fillRect(0, laser.posY + 2, laser.posX, 1);
                if (super.waveTimerB % 2 == 0) {
                    g.setColor(colRed);
                } else {
                    g.setColor(colWhite);
                }

                g.fillRect(0, laser.posY + 1, laser.posX, 1);
            } else if (laser.direction == 7 || laser.direction == 5) {
                g.setColor(colRed);
                g.fillRect(laser.posX, laser.posY, 1, ShooterCanvas.screenHeight);
                g.setColor(colDarkRed);
                g.fillRect(laser.posX + 2, laser.posY, 1, ShooterCanvas.screenHeight);
                if (super.waveTimerA % 2 == 0) {
                    g.setColor(colRed);
                } else {
                    g.setColor(colWhite);
                }

                g.fillRect(laser.posX + 1, laser.posY, 1, ShooterCanvas.screenHeight);
            } else if (laser.direction == 8 || laser.direction == 6) {
                g.setColor(colRed);
                g.fillRect(laser.posX, laser.posY, 1, ShooterCanvas.screenHeight);
                g.setColor(colDarkRed);
                g.fillRect(laser.posX + 2, laser.posY, 1, ShooterCanvas.screenHeight);
                if (super.waveTimerB % 2 == 0) {
                    g.setColor(colRed);
                } else {
                    g.setColor(colWhite);
                }

                g.fillRect(laser.posX + 1, laser.posY, 1, ShooterCanvas.screenHeight);
            }
        }
    }

    private void drawCannonBalls(Graphics g) {
        g.setColor(0xFF0000);
        // List 4 holds cannon balls, and list 9 in drawShipCannonBalls is drawn the same way.
        for (EntityNode node = super.entities.nodes[4]; node.next != null; node = node.next) {
            SlantMover cannonBall = (SlantMover) node.next;
            // Both kinds of cannon ball share image 6. Anchor 20 is TOP|LEFT.
            g.drawImage(super.ingameImages[6], cannonBall.posX, cannonBall.posY, 20);
        }

    }

    private void drawShipCannonBalls(Graphics g) {
        EntityNode node;
        g.setColor(0xFF0000);
        for (node = super.entities.nodes[9]; node.next != null; node = node.next) {
            SlantWalker cannonBall = (SlantWalker) node.next;
            g.drawImage(super.ingameImages[6], cannonBall.posX, cannonBall.posY, 20);
        }

    }

    private void drawDebris(Graphics g) {
        EntityNode node;
        // List 10 holds debris, each drawn whole from image 15.
        for (node = super.entities.nodes[10]; node.next != null; node = node.next) {
            GravityEntity debris = (GravityEntity) node.next;
            g.drawImage(super.ingameImages[15], debris.posX, debris.posY, 20);
        }

    }

    /**
     * Only bombs with active set are drawn. spriteIndex chooses one cell from the shared sprite
     * tables on sheet 18.
     */
    private void drawBombs(Graphics g, int spriteIndex) {
        EntityNode node;
        for (node = super.entities.nodes[11]; node.next != null; node = node.next) {
            GravityFlagEntity bomb = (GravityFlagEntity) node.next;
            if (bomb.active) {
                this.drawImageRegion(g, bomb.posX, bomb.posY, super.ingameImages[18],
                        GameData.spriteX[spriteIndex], GameData.spriteY[spriteIndex],
                        GameData.spriteWidths[spriteIndex], GameData.spriteHeights[spriteIndex]);
            }
        }

    }

    private void drawAirMines(Graphics g) {
        EntityNode node;
        // List 6 holds air mines, drawn as 9 x 9 frames from sheet 29. The image check runs for
        // each mine, so a missing image skips them all.
        for (node = super.entities.nodes[6]; node.next != null; node = node.next) {
            FallingEntity mine = (FallingEntity) node.next;
            if (super.ingameImages[29] != null) {
                this.drawImageRegion(g, mine.posX, mine.posY, super.ingameImages[29],
                        mine.frame * 9, 0, 9, 9);
            }
        }

    }

    private void drawAirMissiles(Graphics g) {
        EntityNode node;
        // List 8 holds air missiles, drawn as 8 x 8 frames from sheet 31.
        for (node = super.entities.nodes[8]; node.next != null; node = node.next) {
            MultiDirMover missile = (MultiDirMover) node.next;
            if (super.ingameImages[31] != null) {
                this.drawImageRegion(g, missile.posX, missile.posY, super.ingameImages[31],
                        missile.frame * 8, 0, 8, 8);
            }
        }

    }

    private void drawHelicopters(Graphics g) {
        EntityNode node;
        // Helicopters are drawn only while helicopterActive is set. The rotor frame is centred on the
        // 39x38 body: 19 - 16 lines up their midpoints.
        if (super.helicopterActive) {
            for (node = super.entities.nodes[5]; node.next != null; node = node.next) {
                WaveMover helicopter = (WaveMover) node.next;
                if (super.ingameImages[28] != null) {
                    // helicopterSide is a single shared field, so every helicopter on screen uses
                    // the same body frame. flip drives the rotor frame shared with the level-1
                    // formation.
                    this.drawImageRegion(g, helicopter.posX, helicopter.posY, super.ingameImages[28],
                            super.helicopterSide * 39, 0, 39, 38);
                    this.drawImageRegion(g, helicopter.posX + 19 - 16, helicopter.posY + 19 - 16, super.ingameImages[27],
                            super.flip * 33, 0, 33, 33);
                }
            }
        }

    }

    private void drawMigs(Graphics g) {
        EntityNode node;
        // List 7 holds MiGs, drawn only while migActive is set, as 36 x 36 frames chosen by each
        // entity's frame.
        if (super.migActive) {
            for (node = super.entities.nodes[7]; node.next != null; node = node.next) {
                BoostNode mig = (BoostNode) node.next;
                if (super.ingameImages[30] != null) {
                    this.drawImageRegion(g, mig.posX, mig.posY, super.ingameImages[30],
                            mig.frame * 36, 0, 36, 36);
                }
            }
        }

    }

    private void drawExplosions(Graphics g) {
        EntityNode node;
        // List 12 holds explosions.
        for (node = super.entities.nodes[12]; node.next != null; node = node.next) {
            Missile explosion = (Missile) node.next;
            // Only types 1 and 2 are drawn, and any other type leaves the explosion invisible.
            // frame picks the animation frame.
            if (explosion.type == 1) {
                // Type 1 explosions use 9 x 9 frames from sheet 7. Type 2 explosions use 14 x 15
                // frames from sheet 8.
                this.drawImageRegion(g, explosion.posX, explosion.posY, super.ingameImages[7],
                        explosion.frame * 9, 0, 9, 9);
            } else if (explosion.type == 2) {
                this.drawImageRegion(g, explosion.posX, explosion.posY, super.ingameImages[8],
                        explosion.frame * 14, 0, 14, 15);
            }
        }

    }

    /**
     * Even rows get a black line from the left edge to x = bonusTimer. Odd rows get one of the
     * same length, running in from the right edge. As bonusTimer grows toward screenWidth, the two
     * combs close in from both sides and blacken the whole screen.
     */
    private void drawScanlines(Graphics g) {
        g.setColor(0);

        for (int i = 0; i < ShooterCanvas.screenHeight; i += 2) {
            g.drawLine(0, i, super.bonusTimer, i);
            g.drawLine(ShooterCanvas.screenWidth - super.bonusTimer, i + 1, ShooterCanvas.screenWidth, i + 1);
        }

    }

    /**
     * Paints a horizontal gradient band of 57 rows in total, starting at y. Each fillRect is
     * screenWidth wide from x, so any x above 0 runs past the right edge and is clipped.
     */
    private void drawStripes(Graphics g, int x, int y) {
        g.setColor(0xe11c19);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 1);
        g.setColor(0xbc9983);
        ++y;
        g.fillRect(x, y, ShooterCanvas.screenWidth, 6);
        y += 6;
        g.setColor(0xd39d71);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 6);
        y += 6;
        g.setColor(0xf4b16e);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 4);
        y += 4;
        g.setColor(0xffc36e);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 4);
        y += 4;
        g.setColor(0xffc36e);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 5);
        y += 5;
        g.setColor(0xffff83);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 10);
        y += 10;
        g.setColor(0xffffff);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 12);
        y += 12;
        g.setColor(0xfff57c);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 2);
        y += 2;
        g.setColor(0xf4b16e);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 2);
        y += 2;
        g.setColor(0xd39d71);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 1);
        y += 1;
        g.setColor(0xd39d71);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 2);
        y += 2;
        g.setColor(0x9a674d);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 1);
        y++;
        g.setColor(0x9a674d);
        g.fillRect(x, y, ShooterCanvas.screenWidth, 1);
    }

    private void drawHeader(Graphics g) {
        // deathCounter sets the header image's x, so changing it slides the image sideways.
        g.drawImage(super.ingameImages[34], super.deathCounter, 0, 20);
    }

    /**
     * Leaves g's colour set to color, so any later fill that does not set its own colour uses it.
     */
    public final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, ShooterCanvas.screenWidth, ShooterCanvas.screenHeight);
    }

    /**
     * Shows one cell of a sprite sheet. It clips to the destination rectangle, then draws the
     * whole sheet shifted so that sheet point (offsetX, offsetY) lands on (posX, posY). For
     * example, offset (36, 24) with an 18 x 24 size shows exactly that cell. The clip is then
     * reset to the full screen, so any clip the caller set earlier is lost.
     */
    public final void drawImageRegion(Graphics g, int posX, int posY, Image img, int offsetX, int offsetY, int width, int height) {
        g.setClip(posX, posY, width, height);
        g.drawImage(img, posX - offsetX, posY - offsetY, 20);
        g.setClip(0, 0, ShooterCanvas.screenWidth, ShooterCanvas.screenHeight);
    }

    /**
     * packedText indexes an array of glyph numbers in the chosen font table. An index of 0 or 1
     * selects that font, and any other value selects font 2. The align values are MIDP anchor
     * sums: 3 centres both ways, 6 centres vertically, 17 is TOP|HCENTER, 24 is TOP|RIGHT, 36 is
     * BOTTOM|LEFT and 40 is BOTTOM|RIGHT. Anything else, such as 20, leaves x and y where they
     * are.
     */
    public final void drawPackedText(int packedText, int textX, int textY, int align, Image[] images, int imageindex, int index, Graphics g) {
        int glyphWidth = 0;
        int glyphHeight = 0;
        short[][] texts = null;
        int columns = 0;
        short[] advances = null;
        int totalWidth = 0;
        int k;
        int glyph;

        if (index == 0) {
            glyphWidth = 5;
            glyphHeight = 10;
            texts = font0Glyphs;
            columns = 22;
            advances = GameData.font0Advances;
        } else if (index == 1) {
            glyphWidth = 9;
            glyphHeight = 10;
            texts = font1Glyphs;
            columns = 15;
            advances = GameData.font1Advances;
        } else {
            glyphWidth = 6;
            glyphHeight = 9;
            texts = font2Glyphs;
            columns = 22;
            advances = GameData.font2Advances;
        }

        // Measures the string with per-glyph advances rather than the cell width, so the font is
        // proportional.
        for (k = 0; k < texts[packedText].length; ++k) {
            totalWidth += advances[texts[packedText][k]];
        }

        switch (align) {
            case 3:
                // For example, a 31 px string is moved 15 px left (31 >> 1), and a 10 px font is
                // moved 5 px up.
                textX -= totalWidth >> 1;
                textY -= glyphHeight / 2;
                break;

            case 6:
                textY -= glyphHeight / 2;
                break;

            case 17:
                textX -= totalWidth >> 1;
                break;

            case 24:
                textX -= totalWidth;
                break;

            case 36:
                textY -= glyphHeight;
                break;

            case 40:
                textX -= totalWidth;
                textY -= glyphHeight;
        }

        for (k = 0; k < texts[packedText].length; ++k) {
            glyph = texts[packedText][k];
            // Glyph n sits at column n % columns and row n / columns. In font 0, glyph 25 is
            // column 3, row 1, so the sheet is shifted by (15, 10). The clip is always a full
            // cell, even when the advance is narrower.
            g.setClip(textX, textY, glyphWidth, glyphHeight);
            g.drawImage(images[imageindex], textX - glyph % columns * glyphWidth, textY - glyph / columns * glyphHeight, 20);
            textX += advances[glyph];
        }

        // Restores the full-screen clip after the last glyph.
        g.setClip(0, 0, ShooterCanvas.screenWidth, ShooterCanvas.screenHeight);
    }

    public final void drawLocalizedString(int packedText, int textX, int textY, int align, Graphics g) {
        // Uses the system font and colour currently set on g, not a bitmap font.
        g.drawString(super.textTable[packedText], textX, textY, align);
    }

    /**
     * Works like drawPackedText, but maps each character by a linear search of charCodes (fonts 0
     * and 1) or altCharCodes (font 2). The position where a character is found serves as both its
     * glyph cell and its advance index. A character not in the set adds no width and draws
     * nothing, not even a gap.
     */
    public final void drawTextSprites(String text, int textX, int textY, int align, Image[] images, int imageindex, int font, Graphics g) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int glyphWidth = 0;
        int glyphHeight = 0;
        short[] charset = null;
        int columns = 0;
        short[] advances = null;
        int charsetLength = 0;
        int totalWidth = 0;
        int k;
        int glyph;

        if (font == 0) {
            glyphWidth = 5;
            glyphHeight = 10;
            charset = GameData.charCodes;
            columns = 22;
            advances = GameData.font0Advances;
            charsetLength = GameData.charCodes.length;
        } else if (font == 1) {
            glyphWidth = 9;
            glyphHeight = 10;
            charset = GameData.charCodes;
            columns = 15;
            advances = GameData.font1Advances;
            charsetLength = GameData.charCodes.length;
        } else {
            glyphWidth = 6;
            glyphHeight = 9;
            charset = GameData.altCharCodes;
            columns = 22;
            advances = GameData.font2Advances;
            charsetLength = GameData.altCharCodes.length;
        }

        // Width pass. Each character costs up to charsetLength comparisons, and the search is
        // repeated in the drawing pass below.
        for (k = 0; k < length; ++k) {
            for (glyph = 0; glyph < charsetLength; ++glyph) {
                if (chars[k] == charset[glyph]) {
                    totalWidth += advances[glyph];
                    break;
                }
            }
        }

        switch (align) {
            case 3:
                textX -= totalWidth >> 1;
                textY -= glyphHeight / 2;
                break;

            case 6:
                textY -= glyphHeight / 2;
                break;

            case 17:
                textX -= totalWidth >> 1;
                break;

            case 24:
                textX -= totalWidth;
                break;

            case 36:
                textY -= glyphHeight;
                break;

            case 40:
                textX -= totalWidth;
                textY -= glyphHeight;
        }

        // Drawing pass. This repeats the search for each character and moves the pen by the
        // advance of the matched glyph.
        for (k = 0; k < length; ++k) {
            for (glyph = 0; glyph < charsetLength; ++glyph) {
                if (chars[k] == charset[glyph]) {
                    g.setClip(textX, textY, glyphWidth, glyphHeight);
                    g.drawImage(images[imageindex], textX - glyph % columns * glyphWidth, textY - glyph / columns * glyphHeight, 20);
                    textX += advances[glyph];
                    break;
                }
            }
        }

        g.setClip(0, 0, ShooterCanvas.screenWidth, ShooterCanvas.screenHeight);
    }

    public final void drawText(String text, int textX, int textY, int align, Graphics g) {
        // Draws with the system font, passing the anchor straight to MIDP.
        g.drawString(text, textX, textY, align);
    }
}
