/*
 * Runs the game's front-end menus on a full-screen canvas. A byte state picks which screen paint
 * draws and how keyPressed reacts, and setState does each screen's setup, such as wrapping help
 * text or loading a track preview. A background thread started by startThread repaints about every
 * 25 ms and moves from the splash to the main menu after three seconds. Painting and key handling
 * share a blocking flag, so each key press is applied once per drawn frame. Choices are written
 * into IsoRace static fields, and setting state 11 or 123 hands control to the race through the
 * IsoRace instance.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AnimatedImage;
import unnamed.Font;
import unnamed.ImageLoader;
import unnamed.MathUtil;
import unnamed.ScoreData;
import unnamed.SoundPlayer;

/**
 * The canvas is its own Runnable, so the repaint loop in run and its wait calls share this
 * object's monitor with the synchronized start and stop methods.
 */
public final class MenuScreen extends Canvas implements Runnable {
    /**
     * Last resolved key action, printed as a plain number on the main menu; actions equal to
     * KEY_NUM0 are not recorded here.
     */
    private int lastKey = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Labels filled by loadTexts. Index 0 is shown only when firstMenuIndex is 0, and each index
     * maps to a target state through GameData.menuStates when chosen.
     */
    private String[] menuItems = new String[8];
    /**
     * Index order must match GameData.langCodes, because the language screen uses one selection
     * value both to pick this label and to pick the bundle code.
     */
    private String[] langItems = new String[5];
    private String[] optionItems = new String[3];
    private String[] modeItems = new String[2];
    /**
     * Indexed directly by selection on the car screen, which cycles 0 to 3, so this array must
     * keep four entries in the same order as the car images.
     */
    private String[] carNames = {"Blue lightning".toUpperCase(), "Green fury".toUpperCase(),
            "Red devil".toUpperCase(), "Yellow beast".toUpperCase()};
    private Sprite arrowSprite = null;
    private AnimatedImage flamesAnimation = null;
    private AnimatedImage selectArrowsAnimation = null;
    /**
     * Rows of tile types for the track shown on the track screen; it is reloaded each time the
     * track selection changes and is read as a rectangle using the width of row 0.
     */
    private int[][] trackMap;
    private IsoRace raceApp;
    /**
     * Ten-slot name buffer for the high-score entry screen, pre-filled with spaces so that
     * trimming yields only the typed letters.
     */
    private char[] nameChars = "          ".toCharArray();
    /**
     * Slot in nameChars that the next multi-tap letter is written to; it stays between 0 and the
     * last slot.
     */
    private byte nameIndex = 0;
    /**
     * Position within the current key's letter group; it is set to -1 so the next increment lands
     * on 0.
     */
    private byte charIndex = 0;
    /**
     * Time of the last digit key on the name screen; pressing the same key again within 1000 ms
     * cycles the letter instead of moving on to the next slot.
     */
    private long lastKeyTime = 0;
    /**
     * Code of the last digit key on the name screen; it starts at 0, so the first press always
     * counts as a new key.
     */
    private long lastKeyCode = 0;
    /**
     * The thread running the repaint loop; clearing it or replacing it ends run at its next check.
     */
    private Thread animThread;
    /**
     * Screen codes as used below: 0 splash, 1 main menu, 2 options, 3 help, 4 language, 5 high
     * scores, 6 about, 7 game mode, 8 track choice, 9 car choice, 10 quit confirm, 12 name entry;
     * setting 11 or 123 starts a race.
     */
    private byte state = 0;
    private byte menuCursor = 0;
    /**
     * Time state 0 was entered; run moves on to the main menu once more than 3000 ms have passed
     * since this.
     */
    private long stateStartTime = 0;
    /**
     * Set by wrapText once textLines holds the wrapped help or about text; scrolling keys are
     * ignored until then.
     */
    private boolean textReady = false;
    private Vector textLines = new Vector();
    /**
     * Set by drawScrollText when the last line fitted on screen; while it is true, down keys no
     * longer scroll.
     */
    private boolean textFinished = false;
    /**
     * Index of the first wrapped line drawn on the scrolling screens; wrapText resets it to 0.
     */
    private byte scrollIndex = 0;
    /**
     * Shared cursor for all list screens except the main menu. setState sets it on entry to some
     * screens, while others inherit whatever value the previous screen left.
     */
    private byte selection = 0;
    /**
     * -999 means no pending action; otherwise it holds the game action, or the raw key code when
     * the key has no game action.
     */
    private int pendingAction = -999;
    /**
     * Set after each handled key and cleared once paint finishes, so presses that arrive faster
     * than frames are dropped instead of queued.
     */
    private boolean inputBlocked = false;
    /**
     * 0 when IsoRace.cfg_kontynuacja is set, else 1; menu rows and the cursor range start at this
     * index, so item 0 is skipped when it is 1.
     */
    private byte firstMenuIndex = 0;

    /**
     * setState runs before width is read, which does no harm because states 0 and 1 never use the
     * wrap width it computes.
     */
    public MenuScreen(IsoRace race, boolean resumed, SoundPlayer soundPlayer) {
        raceApp = race;

        if (resumed) {
            setState((byte) 1);
        } else {
            setState((byte) 0);
        }

        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // The fixed 300 replaces the measured canvas height, so every bottom-aligned button, the
        // error fill and the centred trophy use a 300-pixel screen.
        height = 300;
        menuCursor = 0;
        // The language bundle must be loaded before loadTexts, since every label is read through
        // IsoRace.getString.
        raceApp.getBoundleFile("/text/app_" + GameData.langCodes[IsoRace.cfg_lang] + ".txt.JUTF");
        loadTexts();

        // This repeats the check in setState(1) because menuCursor was reset to 0 after setState
        // ran, so the cursor must be moved off hidden item 0 again.
        if (IsoRace.cfg_kontynuacja) {
            firstMenuIndex = 0;
        } else {
            firstMenuIndex = 1;
        }

        if (menuCursor == 0 && firstMenuIndex == 1) {
            menuCursor++;
        }
    }

    /**
     * Must run before the screens that use the arrows, flames or select arrows are painted, since
     * these fields start null. drawSelectBar catches the failure, but the car screen uses
     * selectArrowsAnimation outside any try block.
     */
    public final void loadImages() {
        // The arrow strip is split into three side-by-side frames, each a third of the image
        // width, played in order by nextFrame.
        arrowSprite = new Sprite(ImageLoader.loadImage("/menu/smallarrows.png"),
                ImageLoader.loadImage("/menu/smallarrows.png").getWidth() / 3,
                ImageLoader.loadImage("/menu/smallarrows.png").getHeight());
        arrowSprite.setFrameSequence(new int[]{0, 1, 2});
        arrowSprite.defineReferencePixel(
                ImageLoader.loadImage("/menu/smallarrows.png").getWidth() / 2,
                ImageLoader.loadImage("/menu/smallarrows.png").getHeight() / 2);

        // The flames strip holds three frames stacked vertically, each a third of the image
        // height, and the sequence plays frames 1, 2, 1.
        flamesAnimation = new AnimatedImage(ImageLoader.loadImage("/menu/flames.png"),
                ImageLoader.loadImage("/menu/flames.png").getWidth(),
                ImageLoader.loadImage("/menu/flames.png").getHeight() / 3);
        flamesAnimation.setSequence(new int[]{1, 2, 1}, 20);
        flamesAnimation.setAnchor(Graphics.HCENTER | Graphics.VCENTER);

        // Two frames side by side, each half the image width; only frame 0 is drawn, with a mirror
        // transform for the right-hand arrow.
        selectArrowsAnimation = new AnimatedImage(ImageLoader.loadImage("/menu/select_arrows.png"),
                ImageLoader.loadImage("/menu/select_arrows.png").getWidth() / 2,
                ImageLoader.loadImage("/menu/select_arrows.png").getHeight());
        selectArrowsAnimation.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
        selectArrowsAnimation.setFrame(0);
    }

    /**
     * The first switch handles the screens whose setup leaves selection alone and returns early;
     * state 1 breaks out and reaches the second switch, which has no case for it. The wrap width
     * is four fifths of the screen, so a 240-pixel width gives 192.
     */
    public final void setState(byte newState) {
        this.state = newState;
        int wrapWidth = 4 * width / 5;

        switch (newState) {
            case 0: {
                stateStartTime = System.currentTimeMillis();
                return;
            }
            case 1: {
                // Recomputed on every return to the menu because choosing a track or a
                // championship clears IsoRace.cfg_kontynuacja; a cursor left on hidden item 0 is
                // moved to 1.
                if (IsoRace.cfg_kontynuacja) {
                    firstMenuIndex = 0;
                } else {
                    firstMenuIndex = 1;
                }

                if (menuCursor == 0 && firstMenuIndex == 1) {
                    menuCursor++;
                    return;
                }
                break;
            }
            case 3: {
                // The text is uppercased and wrapped once on entry, and paint only reads the
                // cached lines afterwards.
                wrapText(IsoRace.getString("help_text").toUpperCase(), wrapWidth, MenuFonts.smallFont);
                return;
            }
            case 6: {
                // The state is already 6 here, so wrapText skips its width check and the about
                // text breaks only at '^' markers.
                wrapText(IsoRace.getString("about_text").toUpperCase(), wrapWidth, MenuFonts.smallFont);
                return;
            }
            case 11:
            case 123: {
                // Both codes hand control to the race with argument 20, and the menu makes no
                // further screen change of its own.
                raceApp.startRace((byte) 20);
                return;
            }
        }

        switch (newState) {
            case 2:
            case 10: {
                return;
            }
            case 4: {
                // The language and mode screens open with the cursor on the current setting.
                selection = IsoRace.cfg_lang;
                return;
            }
            case 7: {
                selection = IsoRace.cfg_game_mode;
                return;
            }
            case 8: {
                selection = 0;
                // The track screen starts at track 0 and loads its tile map now, so paint has a
                // grid on the first frame.
                trackMap = GameData.loadTrackMap(selection);
                return;
            }
            case 9: {
                // The car screen always opens on car 0.
                selection = 0;
                return;
            }
        }
    }

    /**
     * Fallback for a screen whose drawing throws: it blacks out the whole 300-pixel-high area and
     * writes a red message in the default font.
     */
    private void drawError(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(255, 0, 0);
        g.drawString("ERROR; CLICK TO RESTORE", 10, height / 2, 0);
    }

    /**
     * The label sits at the bottom-left corner, the side on which the L_FUNCTION and KEY_STAR back
     * keys act.
     */
    private void drawBackButton(Graphics g, Font font) {
        font.drawText(g, IsoRace.getString("m_back").toCharArray(),
                5, height - 3,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Next is drawn in the bottom-right corner, paired with the right-side confirm keys handled in
     * keyPressed.
     */
    private void drawBackNextButtons(Graphics g, Font font) {
        drawBackButton(g, font);
        font.drawText(g, IsoRace.getString("m_next").toCharArray(),
                width - 5, height - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Bar, flames and arrows are all centred on the row centre y = 100 + row * spacing; row 2 with
     * spacing 20 gives 140. Each part sits in its own try block, so one missing image drops only
     * that part.
     */
    private void drawSelectBar(Graphics g, int baseY, int spacing, int row) {
        try {
            g.drawImage(ImageLoader.loadImage("/menu/selectbar.png"),
                    width >> 1, 100 + row * spacing,
                    Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_selectbar");
        }

        try {
            flamesAnimation.setPosition(width >> 1, 100 + row * spacing);
            flamesAnimation.paint(g);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_flames");
        }

        try {
            // The right arrow sits 90 px right of centre and a mirrored copy 96 px left of it,
            // both 4 px above the row centre. nextFrame animates the arrows once per paint, and
            // the transform is reset so the next user starts unmirrored.
            arrowSprite.setPosition((width >> 1) + 90, 100 + row * spacing - 4);
            arrowSprite.paint(g);
            arrowSprite.setTransform(Sprite.TRANS_MIRROR);
            arrowSprite.setPosition((width >> 1) - 96, 100 + row * spacing - 4);
            arrowSprite.paint(g);
            arrowSprite.nextFrame();
            arrowSprite.setTransform(Sprite.TRANS_NONE);
        } catch (Exception e) {
            System.out.println("BRAK FinalData.img_smallarrows");
        }
    }

    /**
     * Draws the background and top bar under every screen except the splash, then the screen
     * chosen by state; each screen catches its own failures and most fall back to drawError.
     */
    public final void paint(Graphics g) {
        int titleTopMargin = 48;
        // Vertical gaps between the lines of the name-entry screen, applied one after another from
        // the title baseline.
        int[] scoreOffsets = {15, 30, 40, 28, 40};

        Font smallFont = MenuFonts.smallFont;
        Font selectedFont = MenuFonts.selectedFont;
        Font normalFont = MenuFonts.normalFont;
        // Row pitch for all lists: a selected-font line height of 24 gives 20, so row i is centred
        // at 100 + 20 * i.
        int lineSpacing = MenuFonts.selectedFont.lineHeight - 4;

        int nickCount = IsoRace.cfg_nicks.length;
        int scoreX = (width / 2) - 16;
        String scorePad = "...........   ";
        // Starting y of the high-score table, 52; each row adds one small-font line before it is
        // drawn.
        int rowY = titleTopMargin + 4;

        if (state != 0) {
            try {
                g.drawImage(ImageLoader.loadImage(GameData.backgroundPath), 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(ImageLoader.loadImage("/menu/topbar.png"), 0, 5, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
            }
        }

        switch (state) {
            case 0: {
                try {
                    g.drawImage(ImageLoader.loadImage(GameData.splashPath), 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                } catch (Exception e) {
                    System.out.println("BRAK img_splash");
                    break;
                }
            }

            case 1: {
                try {
                    try {
                        g.drawImage(ImageLoader.loadImage("/menu/menu_font.png"), width >> 1, 48,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } catch (Exception e) {
                        System.out.println("BRAK FinalData.img_menu_font");
                    }

                    try {
                        // The row is counted from the first visible item, so the bar lines up with
                        // text drawn at (i - firstMenuIndex) rows.
                        drawSelectBar(g, 100, lineSpacing, menuCursor - firstMenuIndex);
                    } catch (Exception e) {
                        System.out.println("BRAK w drawFlamesMark() ");
                    }

                    try {
                        for (int i = firstMenuIndex; i < menuItems.length; i++) {
                            if (i == menuCursor) {
                                selectedFont.drawText(g, menuItems[i].toCharArray(),
                                        width >> 1, 100 + (i - firstMenuIndex) * lineSpacing,
                                        Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                                normalFont.drawText(g, menuItems[i].toCharArray(),
                                        width >> 1, 100 + (i - firstMenuIndex) * lineSpacing,
                                        Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("BRAK fontow");
                    }
                } catch (Exception e) {
                    // If fonts or layout fail as a whole, a plain list in the default font is
                    // drawn from y 50, white for the cursor row and red for the rest.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, width, height);

                    for (int i = firstMenuIndex; i < menuItems.length; i++) {
                        if (i == menuCursor) {
                            g.setColor(255, 255, 255);
                        } else {
                            g.setColor(255, 0, 0);
                        }

                        g.drawString(menuItems[i], (width >> 1) - 40,
                                50 + (i - firstMenuIndex) * lineSpacing, 0);
                    }
                }

                g.setColor(255, 255, 255);
                // The last resolved key action is shown at the top left of the main menu.
                g.drawString("" + lastKey, 10, 60, 0);
                break;
            }

            case 2: {
                try {
                    MenuFonts.titleFont.drawText(g, menuItems[menuCursor].toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                } catch (Exception e) {
                }

                Font highlightFont = selectedFont;
                Font plainFont = normalFont;

                // A value left by another screen, such as 4 from the language screen, would be out
                // of range for the three options, so it is reset to 0.
                if (selection > 2) {
                    selection = 0;
                }

                try {
                    drawSelectBar(g, 100, lineSpacing, selection);

                    for (int idx = 0; idx < optionItems.length; idx++) {
                        String label = null;

                        // Only the vibration row reads a live setting; the first two rows always
                        // show the off label.
                        if (idx == 0) {
                            label = optionItems[idx] + " " + IsoRace.getString("op_off");
                        } else if (idx == 1) {
                            label = optionItems[idx] + " " + IsoRace.getString("op_off");
                        } else if (idx == 2) {
                            if (IsoRace.cfg_vibration) {
                                label = optionItems[idx] + " " + IsoRace.getString("op_on");
                            } else {
                                label = optionItems[idx] + " " + IsoRace.getString("op_off");
                            }
                        }

                        // When selected, only the vibration row uses the highlight font; the first
                        // two rows stay in the plain font even under the bar.
                        if (idx == selection) {
                            if (idx < 2) {
                                plainFont.drawText(g, label.toCharArray(),
                                        width >> 1, 100 + idx * lineSpacing,
                                        Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                                highlightFont.drawText(g, label.toCharArray(),
                                        width >> 1, 100 + idx * lineSpacing,
                                        Graphics.VCENTER | Graphics.HCENTER);
                            }
                        } else {
                            plainFont.drawText(g, label.toCharArray(),
                                    width >> 1, 100 + idx * lineSpacing,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }

                    drawBackButton(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 3: {
                try {
                    MenuFonts.titleFont.drawText(g, menuItems[menuCursor].toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                    // Help text starts at y 65 and is centred on the screen middle.
                    drawScrollText(g, width / 2, 65, 260, 17, smallFont, -5);
                    drawBackButton(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 4: {
                try {
                    MenuFonts.titleFont.drawText(g, menuItems[menuCursor].toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSelectBar(g, 100, lineSpacing, selection);

                    for (int i = 0; i < langItems.length; i++) {
                        if (i == selection) {
                            selectedFont.drawText(g, langItems[i].toCharArray(),
                                    width >> 1, 100 + i * lineSpacing,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            normalFont.drawText(g, langItems[i].toCharArray(),
                                    width >> 1, 100 + i * lineSpacing,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }

                    drawBackButton(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 5: {
                try {
                    MenuFonts.titleFont.drawText(g, menuItems[menuCursor].toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);

                    String[] nicks = IsoRace.cfg_nicks;
                    int[] scores = IsoRace.cfg_scores;

                    for (int i = 0; i < nickCount; i++) {
                        int xPos;
                        // Rank labels are right-aligned at xPos and names start one pixel to its
                        // right; row index 9 ends at 31 to make room for the wider two-digit rank.
                        switch (i) {
                            case 0:
                                xPos = 24;
                                break;
                            case 3:
                                xPos = 24;
                                break;
                            case 9:
                                xPos = 31;
                                break;
                            default:
                                xPos = 25;
                                break;
                        }

                        // The assignment inside the call moves rowY down before drawing, so with a
                        // 12-pixel line the first row sits at 64.
                        smallFont.drawText(g,
                                ("" + (i + 1) + ".").toCharArray(),
                                xPos, rowY += smallFont.lineHeight, Graphics.TOP | Graphics.RIGHT);
                        smallFont.drawText(g, nicks[i].toCharArray(),
                                xPos + 1, rowY, Graphics.TOP | Graphics.LEFT);
                        // Scores follow a run of dots starting 16 px left of centre, so every
                        // score lines up.
                        smallFont.drawText(g,
                                (scorePad + scores[i]).toCharArray(),
                                scoreX, rowY, Graphics.TOP | Graphics.LEFT);
                    }

                    drawBackButton(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 6: {
                try {
                    MenuFonts.titleFont.drawText(g, menuItems[menuCursor].toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                    // About text starts lower than help text, at y 80.
                    drawScrollText(g, width / 2, 80, 260, 17, smallFont, -5);
                    drawBackButton(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 7: {
                try {
                    MenuFonts.titleFont.drawText(g, menuItems[menuCursor].toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSelectBar(g, 100, lineSpacing, selection);
                } catch (Exception e) {
                }

                Font highlightFont = selectedFont;
                Font plainFont = normalFont;

                try {
                    for (int i = 0; i < modeItems.length; i++) {
                        if (i == selection) {
                            highlightFont.drawText(g, modeItems[i].toCharArray(),
                                    width >> 1, 100 + i * lineSpacing,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            plainFont.drawText(g, modeItems[i].toCharArray(),
                                    width >> 1, 100 + i * lineSpacing,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }

                    drawBackNextButtons(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 8: {
                Font titleFont = MenuFonts.titleFont;
                int startY = 90;

                try {
                    // Language 4 splits the title over two bundle lines, the second two thirds of
                    // a line height lower.
                    switch (IsoRace.cfg_lang) {
                        case 4: {
                            titleFont.drawText(g, IsoRace.getString("m_ch_lap0").toCharArray(),
                                    width >> 1, titleTopMargin, Graphics.BOTTOM | Graphics.HCENTER);
                            titleFont.drawText(g, IsoRace.getString("m_ch_lap1").toCharArray(),
                                    width >> 1, titleTopMargin + (titleFont.lineHeight << 1) / 3,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        default: {
                            titleFont.drawText(g, IsoRace.getString("m_ch_lap").toCharArray(),
                                    width >> 1, titleTopMargin, Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                    }

                    // The track number is drawn on the select bar at y 233, between the two side
                    // arrows.
                    g.drawImage(ImageLoader.loadImage("/menu/selectbar.png"), width >> 1, 233,
                            Graphics.VCENTER | Graphics.HCENTER);

                    String trackLabel = IsoRace.getString("track");
                    String trackNumber = " " + (selection + 1);
                    smallFont.drawText(g, (trackLabel + trackNumber).toCharArray(),
                            width >> 1, 233, Graphics.VCENTER | Graphics.HCENTER);

                    Image trackImage = ImageLoader.loadImage("/track_yellow.png");

                    // The clip is saved because each tile narrows it to one cell, and it must be
                    // restored for the drawing that follows.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();

                    for (int row = 0; row < trackMap.length; row++) {
                        // Each row starts half the grid's width left of centre, at 17 px per
                        // column; 10 columns give width / 2 - 85. Even rows shift a further 9 px
                        // left, half a tile, and rows step down 9 px, so the rows interleave.
                        int x = (width >> 1) - trackMap[0].length * 17 / 2;

                        if (row % 2 == 0 && row != 1) {
                            x -= 9;
                        }

                        for (int col = 0; col < trackMap[0].length; col++) {
                            int tileType = trackMap[row][col];

                            // The clip shows one 18 x 18 cell, and the strip is shifted left by
                            // tileType * 18, so only that tile's slice appears; tileType 3 draws
                            // the image at x - 54.
                            g.setClip(x, startY, 18, 18);
                            g.drawImage(trackImage, x - tileType * 18, startY, Graphics.TOP | Graphics.LEFT);
                            x += 18;
                        }

                        startY += 9;
                    }

                    // Restores the full clip saved before the grid, so the arrows and buttons
                    // below are not cut to the last tile.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);

                    // Both side arrows use frame 0 at y 232, with the right one mirrored, and they
                    // show that left and right change the track.
                    selectArrowsAnimation.setFrame(0);
                    selectArrowsAnimation.setPosition(20, 232);
                    selectArrowsAnimation.paint(g, Sprite.TRANS_NONE);

                    selectArrowsAnimation.setFrame(0);
                    selectArrowsAnimation.setPosition(width - 20, 232);
                    selectArrowsAnimation.paint(g, Sprite.TRANS_MIRROR);
                    drawBackNextButtons(g, smallFont);
                    break;
                } catch (Exception e) {
                    drawError(g);
                    break;
                }
            }

            case 9: {
                Graphics canvasGraphics = g;
                MenuScreen menu = this;
                Image carImage = null;

                try {
                    // Selection 0 to 3 picks the car image. If the load fails, carImage stays
                    // null, the drawImage below throws, and drawError paints instead.
                    if (menu.selection == 0) {
                        carImage = ImageLoader.loadImage("/menu/menu_graycar.png");
                    } else if (menu.selection == 1) {
                        carImage = ImageLoader.loadImage("/menu/menu_greencar.png");
                    } else if (menu.selection == 2) {
                        carImage = ImageLoader.loadImage("/menu/menu_redcar.png");
                    } else if (menu.selection == 3) {
                        carImage = ImageLoader.loadImage("/menu/menu_yellowcar.png");
                    }
                } catch (Exception e) {
                }

                int labelX = 0;
                int barX = 0;
                int lineHeight = 0;
                Font highlightFont = MenuFonts.selectedFont;
                Font labelFont = MenuFonts.smallFont;
                Font buttonFont = MenuFonts.smallFont;

                // labelX divides the width to place the stat labels, and barX places the bars.
                // With a 240-pixel width, language 0 puts labels at x 20 and bars at 90; other
                // languages put them at 12 and 110.
                switch (IsoRace.cfg_lang) {
                    case 0:
                        labelX = 12;
                        barX = 9 * menu.width / 24;
                        break;
                    default:
                        labelX = 20;
                        barX = 11 * menu.width / 24;
                        break;
                }

                lineHeight = MenuFonts.smallFont.lineHeight;

                // Language 3 splits the title over two lines placed a third of a line height above
                // and below y 48; the other languages use one line, in the title font only for
                // language 0.
                switch (IsoRace.cfg_lang) {
                    case 0:
                        MenuFonts.titleFont.drawText(canvasGraphics, IsoRace.getString("m_ch_car").toCharArray(),
                                menu.width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 1:
                        MenuFonts.selectedFont.drawText(canvasGraphics, IsoRace.getString("m_ch_car").toCharArray(),
                                menu.width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 2:
                        MenuFonts.selectedFont.drawText(canvasGraphics, IsoRace.getString("m_ch_car").toCharArray(),
                                menu.width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 3:
                        MenuFonts.selectedFont.drawText(canvasGraphics, IsoRace.getString("m_ch_car1").toCharArray(),
                                menu.width >> 1, 48 - MenuFonts.selectedFont.lineHeight / 3 - 1,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        MenuFonts.selectedFont.drawText(canvasGraphics, IsoRace.getString("m_ch_car2").toCharArray(),
                                menu.width >> 1, 48 + MenuFonts.selectedFont.lineHeight / 3 + 1,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 4:
                        MenuFonts.selectedFont.drawText(canvasGraphics, IsoRace.getString("m_ch_car").toCharArray(),
                                menu.width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                }

                try {
                    canvasGraphics.drawImage(carImage, menu.width >> 1, 70,
                            Graphics.TOP | Graphics.HCENTER);
                    canvasGraphics.drawImage(ImageLoader.loadImage("/menu/selectbar.png"),
                            menu.width >> 1, 196, Graphics.VCENTER | Graphics.HCENTER);
                    highlightFont.drawText(canvasGraphics, menu.carNames[menu.selection].toCharArray(),
                            menu.width / 2, 195, Graphics.VCENTER | Graphics.HCENTER);
                } catch (Exception e) {
                    menu.drawError(canvasGraphics);
                }

                menu.selectArrowsAnimation.setFrame(0);
                menu.selectArrowsAnimation.setPosition(menu.width / 12, 195);
                menu.selectArrowsAnimation.paint(canvasGraphics, Sprite.TRANS_NONE);

                menu.selectArrowsAnimation.setFrame(0);
                menu.selectArrowsAnimation.setPosition(menu.width - menu.width / 12, 195);
                menu.selectArrowsAnimation.paint(canvasGraphics, Sprite.TRANS_MIRROR);

                // The three stat labels are bottom-aligned at y 235, then one and two small-font
                // lines lower.
                labelFont.drawText(canvasGraphics, IsoRace.getString("t_speed").toCharArray(),
                        menu.width / labelX, 235, Graphics.BOTTOM | Graphics.LEFT);
                labelFont.drawText(canvasGraphics, IsoRace.getString("t_boots").toCharArray(),
                        menu.width / labelX, lineHeight + 230 + 5, Graphics.BOTTOM | Graphics.LEFT);
                labelFont.drawText(canvasGraphics, IsoRace.getString("t_drive").toCharArray(),
                        menu.width / labelX, 230 + lineHeight * 2 + 5, Graphics.BOTTOM | Graphics.LEFT);

                // The clip is saved because each bar below narrows it to the bar's length.
                int clipX = canvasGraphics.getClipX();
                int clipY = canvasGraphics.getClipY();
                int clipWidth = canvasGraphics.getClipWidth();
                int clipHeight = canvasGraphics.getClipHeight();

                canvasGraphics.drawImage(ImageLoader.loadImage("/menu/line.png"),
                        menu.width / labelX, 233, Graphics.BOTTOM | Graphics.LEFT);
                canvasGraphics.drawImage(ImageLoader.loadImage("/menu/line.png"),
                        menu.width / labelX, lineHeight + 230 + 5 - 2,
                        Graphics.BOTTOM | Graphics.LEFT);
                canvasGraphics.drawImage(ImageLoader.loadImage("/menu/line.png"),
                        menu.width / labelX, 230 + lineHeight * 2 + 5 - 2,
                        Graphics.BOTTOM | Graphics.LEFT);

                // Each bar is the full powerbar image clipped to a length from the car's stats.
                // For speed, the subtraction binds tighter than the shift, so the length is
                // (toBarLength - 60) doubled; a bar value of 100 gives 80 px.
                canvasGraphics.setClip(barX, 228,
                        MathUtil.toBarLength(GameData.carTopSpeed[menu.selection]) - 60 << 1, 5);
                canvasGraphics.drawImage(ImageLoader.loadImage("/menu/powerbar.png"), barX, 228,
                        Graphics.LEFT | Graphics.TOP);
                // Acceleration is scaled to a tenth of the bar image per point; 6 with a 100-pixel
                // image gives 60 px.
                canvasGraphics.setClip(barX, lineHeight + 230 - 2,
                        GameData.carAcceleration[menu.selection] * ImageLoader.loadImage("/menu/powerbar.png").getWidth() / 10, 5);
                canvasGraphics.drawImage(ImageLoader.loadImage("/menu/powerbar.png"), barX, lineHeight + 230 - 2,
                        Graphics.LEFT | Graphics.TOP);
                // The steering bar grows as the stat falls below 95, at 20 px per point; a value
                // of 92 gives 60 px.
                canvasGraphics.setClip(barX, 230 + lineHeight * 2 - 2,
                        (95 - GameData.carSteering[menu.selection]) * 20, 5);
                canvasGraphics.drawImage(ImageLoader.loadImage("/menu/powerbar.png"), barX, 230 + lineHeight * 2 - 2,
                        Graphics.LEFT | Graphics.TOP);
                // Restores the clip saved before the bars, so the buttons are drawn in full.
                canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);

                menu.drawBackNextButtons(canvasGraphics, buttonFont);
                break;
            }

            case 10: {
                Font highlightFont = MenuFonts.selectedFont;

                try {
                    MenuFonts.titleFont.drawText(g, IsoRace.getString("m_exitgame").toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                    highlightFont.drawText(g, IsoRace.getString("m_quit_confirm_1").toCharArray(),
                            width >> 1, 108, Graphics.TOP | Graphics.HCENTER);
                    // The second confirm line sits one highlight-font line plus 2 px below the
                    // first.
                    highlightFont.drawText(g, IsoRace.getString("m_quit_confirm_2").toCharArray(),
                            width >> 1, 108 + (highlightFont.lineHeight + 2),
                            Graphics.TOP | Graphics.HCENTER);
                    Font buttonFont = smallFont;
                    // No is on the left and yes on the right, matching keyPressed, where the left
                    // keys return to the menu and the right keys end the application.
                    buttonFont.drawText(g, IsoRace.getString("sf_no").toCharArray(),
                            5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    buttonFont.drawText(g, IsoRace.getString("sf_yes").toCharArray(),
                            width - 5, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            case 12: {
                // The trophy is centred on the width and on the fixed 300-pixel height.
                g.drawImage(ImageLoader.loadImage("/menu/puchar.png"),
                        (width - ImageLoader.loadImage("/menu/puchar.png").getWidth()) / 2,
                        (height - ImageLoader.loadImage("/menu/puchar.png").getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);

                try {
                    MenuFonts.titleFont.drawText(g, IsoRace.getString("n_record").toCharArray(),
                            width >> 1, 48, Graphics.BOTTOM | Graphics.HCENTER);
                    smallFont.drawText(g, IsoRace.getString("congratulations").toCharArray(),
                            width >> 1, titleTopMargin = 48 + scoreOffsets[0], Graphics.TOP | Graphics.HCENTER);
                    smallFont.drawText(g, IsoRace.getString("enter_name").toCharArray(),
                            width >> 1, titleTopMargin += scoreOffsets[1], Graphics.TOP | Graphics.HCENTER);
                } catch (Exception e) {
                }

                int nameY = 0;
                // The name is drawn at 133, its underline ends at 161, and the score line starts
                // at 173, all taken from scoreOffsets.
                selectedFont.drawText(g, nameChars, width >> 1, nameY = titleTopMargin + scoreOffsets[2],
                        Graphics.TOP | Graphics.HCENTER);
                g.drawImage(ImageLoader.loadImage("/menu/line.png"),
                        width >> 1, nameY + scoreOffsets[3],
                        Graphics.BOTTOM | Graphics.HCENTER);

                try {
                    selectedFont.drawText(g,
                            (IsoRace.getString("t_score") + " " + ScoreData.lastScore).toCharArray(),
                            width >> 1, nameY + scoreOffsets[4], Graphics.TOP | Graphics.HCENTER);
                    smallFont.drawText(g, IsoRace.getString("t_delete").toCharArray(),
                            5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    smallFont.drawText(g, IsoRace.getString("t_ok").toCharArray(),
                            width - 5, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                } catch (Exception e) {
                    break;
                }
            }
        }

        // a finished frame lets the next key press through
        inputBlocked = false;
    }

    /**
     * Each call starts a new thread and makes it the current one, so any older loop sees it is no
     * longer current and ends.
     */
    public final synchronized void startThread() {
        animThread = new Thread(this);
        animThread.start();
    }

    public final synchronized void stopThread() {
        // run checks this field on every pass, so clearing it stops the loop after the current
        // frame.
        animThread = null;
    }

    public final void run() {
        long frameStart = 0;
        long frameEnd = 0;

        // The loop runs only while this thread is the current animThread, so stopThread or a later
        // startThread ends it.
        while (animThread == Thread.currentThread()) {
            // The splash moves on to the main menu by itself once it has shown for more than three
            // seconds.
            if (state == 0 && System.currentTimeMillis() - stateStartTime > 3000) {
                setState((byte) 1);
            }

            frameStart = System.currentTimeMillis();
            // Pending paints are flushed before the next repaint is requested, so each pass of the
            // loop costs about one drawn frame.
            serviceRepaints();
            repaint();
            frameEnd = System.currentTimeMillis();

            try {
                // Pads each frame to 25 ms, so a 10 ms frame waits 15 ms, while slower frames
                // still yield for 2 ms. wait needs this object's monitor, hence the synchronized
                // blocks.
                if (frameEnd - frameStart < 25) {
                    synchronized (this) {
                        this.wait(25 - (frameEnd - frameStart));
                    }
                } else {
                    synchronized (this) {
                        this.wait(2);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Splits text into lines for drawScrollText: '^' forces a break, and outside state 6 a line
     * that grows wider than maxWidth is cut at its last space. The result replaces textLines and
     * resets scrolling to the top.
     */
    private void wrapText(String text, int maxWidth, Font font) {
        textLines.removeAllElements();

        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer();
        int lineWidth = 0;
        int lastSpaceLen = 0;
        int lastSpacePos = 0;
        int pos = 0;
        char charAt = 0;
        int startPos = 0;
        int len = text.length();

        for (pos = 0; pos < len; ) {
            // Spaces and '^' add no width, so only visible characters count towards maxWidth.
            if ((charAt = text.charAt(pos)) != ' ' && charAt != '^') {
                lineWidth += font.charWidth(charAt);
            }

            // Records where the last space was, both in the text and in the buffer, as the
            // fallback break point.
            if (charAt == ' ') {
                lastSpacePos = pos;
                lastSpaceLen = buffer.length();
            }

            pos++;

            // A '^' closes the current line at once and is not copied into the output.
            if (charAt == '^') {
                lineWidth = 0;
                lines.addElement(buffer.toString().trim());
                buffer = new StringBuffer();
            } else {
                buffer.append(charAt);

                // On overflow, the buffer is cut back to just before the last space and scanning
                // resumes at that space. With maxWidth 192, a letter that brings the width to 196
                // pushes the whole partial word onto the next line.
                if (lineWidth > maxWidth && state != 6) {
                    lineWidth = 0;
                    pos = lastSpacePos;
                    buffer.setLength(lastSpaceLen);
                    lines.addElement(buffer);
                    buffer = new StringBuffer();
                }
            }
        }

        lines.addElement(buffer.toString().trim());
        textLines = lines;
        textReady = true;
        textFinished = false;
        scrollIndex = 0;
    }

    /**
     * Draws wrapped lines from scrollIndex down and stops with a down arrow when the page is full.
     * It sets textFinished only when every remaining line was drawn, which is what lets the down
     * key keep scrolling.
     */
    private void drawScrollText(Graphics g, int x, int y, int width, int height, Font font, int offset) {
        arrowSprite.nextFrame();
        int startY = y;

        // An up arrow, rotated from the shared arrow sprite, is shown once the text has been
        // scrolled.
        if (scrollIndex > 0) {
            arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
            arrowSprite.setPosition(this.width >> 1, y);
            arrowSprite.paint(g);
        }

        int index = scrollIndex;
        int size = textLines.size();

        for (; index < size; index++) {
            // Each line steps down by the line height minus 4, so a 12-pixel font advances 8 px
            // per line.
            y += font.lineHeight + 1 - 5;
            font.drawText(g, textLines.elementAt(index).toString().toCharArray(),
                    x, y, Graphics.TOP | Graphics.HCENTER);

            // startY cancels out, so this checks whether the absolute y has passed 260. A down
            // arrow is drawn only when more lines remain, and it leaves textFinished false.
            if (y + startY > startY + 260 && index < size - 1) {
                textFinished = false;
                arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                arrowSprite.setPosition(this.width >> 1, y + 20);
                arrowSprite.paint(g);
                return;
            }
        }

        // Reached only when the last line was drawn, so further down presses are ignored.
        textFinished = true;
    }

    protected final void keyPressed(int keyCode) {
        // Keys that arrive before the previous one has been painted are dropped.
        if (inputBlocked) {
            return;
        }

        // On the name-entry screen, digit keys type letters in multi-tap style, the left key
        // deletes and the right key saves. The generic handling below has no case for state 12.
        if (state == 12) {
            int key = keyCode;
            MenuScreen menu = this;

            // Only digits 2 to 9 type letters.
            if (key >= KEY_NUM2 && key <= KEY_NUM9) {
                // A different key moves to the next slot and restarts the letter group. Since
                // nameIndex starts at 0, the first letter lands in slot 1, and the leading blank
                // is later removed by trim.
                if (menu.lastKeyCode != key) {
                    menu.charIndex = -1;

                    // Slots stop at the last one, 9, so further letters overwrite it.
                    if (menu.nameIndex < menu.nameChars.length - 1) {
                        menu.nameIndex++;
                    }
                } else if (menu.lastKeyCode == key && System.currentTimeMillis() - menu.lastKeyTime > 1000) {
                    if (menu.nameIndex < menu.nameChars.length - 1) {
                        menu.nameIndex++;
                        menu.charIndex = -1;
                    }
                }

                switch (key) {
                    case KEY_NUM0:
                        menu.nameChars[menu.nameIndex] = ' ';
                        break;

                    case KEY_NUM2: {
                        // Keys with three letters wrap after index 2; charIndex -1 becomes 0 here,
                        // so a new slot always starts on the group's first letter.
                        menu.charIndex++;
                        if (menu.charIndex > 2) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[0].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM3: {
                        menu.charIndex++;
                        if (menu.charIndex > 2) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[1].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM4: {
                        menu.charIndex++;
                        if (menu.charIndex > 2) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[2].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM5: {
                        menu.charIndex++;
                        if (menu.charIndex > 2) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[3].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM6: {
                        menu.charIndex++;
                        if (menu.charIndex > 2) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[4].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM7: {
                        menu.charIndex++;
                        // Keys 7 and 9 have four letters, so they wrap after index 3.
                        if (menu.charIndex > 3) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[5].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM8: {
                        menu.charIndex++;
                        if (menu.charIndex > 2) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[6].toCharArray()[menu.charIndex];
                        break;
                    }

                    case KEY_NUM9: {
                        menu.charIndex++;
                        if (menu.charIndex > 3) {
                            menu.charIndex = 0;
                        }

                        menu.nameChars[menu.nameIndex] = GameData.nameAlphabets[7].toCharArray()[menu.charIndex];
                        break;
                    }
                }

                // Stored so the next press can tell a repeat of the same key, within 1000 ms, from
                // a move to a new slot.
                menu.lastKeyCode = key;
                menu.lastKeyTime = System.currentTimeMillis();
            }

            // Deleting clears the current slot and steps back, but not below 0. Zeroing
            // lastKeyTime makes the next press count as timed out, so it moves forward into the
            // slot just cleared.
            if (key == IsoRace.L_FUNCTION) {
                if (menu.nameIndex >= 0) {
                    menu.nameChars[menu.nameIndex] = ' ';
                    menu.nameIndex--;

                    if (menu.nameIndex < 0) {
                        menu.nameIndex = 0;
                    }

                    menu.lastKeyTime = 0;
                }
            }

            // Saves only when the trimmed name is not blank, stores the last score under it,
            // writes the configuration and returns to the main menu.
            if (key == IsoRace.R_FUNCTION && !"".equals(String.valueOf(nameChars).trim())) {
                menu.raceApp.putHighScore(String.valueOf(nameChars).trim(), ScoreData.lastScore);
                menu.raceApp.saveConfiguration(false);
                menu.setState((byte) 1);
            }

            pendingAction = -999;
        }

        // getGameAction can throw for codes it does not accept; the raw code is then used instead.
        try {
            pendingAction = getGameAction(keyCode);
        } catch (Exception e) {
            pendingAction = keyCode;
        }

        // 0 means the key has no game action, so the raw code is kept, and the checks below
        // compare against both game actions and key codes.
        if (pendingAction == 0) {
            pendingAction = keyCode;
        }

        int action = pendingAction;
        MenuScreen menu = this;

        if (action != KEY_NUM0) {
            menu.lastKey = action;
        }

        switch (state) {
            case 1: {
                // Up wraps from the first visible item to the last; with firstMenuIndex 1, cursor
                // 1 becomes 7.
                if (action == UP || action == KEY_NUM2) {
                    menu.menuCursor--;

                    if (menu.menuCursor < firstMenuIndex) {
                        menu.menuCursor = (byte) (menuItems.length - 1);
                    }
                }

                // Down wraps from the last item back to the first visible one, never to a hidden
                // item 0.
                if (action == DOWN || action == KEY_NUM8) {
                    menu.menuCursor++;

                    if (menu.menuCursor == menuItems.length) {
                        menu.menuCursor = firstMenuIndex;
                    }
                }

                if (action == FIRE || action == KEY_NUM5) {
                    // The chosen item is turned into a screen through the GameData.menuStates
                    // table.
                    menu.setState(GameData.menuStates[menu.menuCursor]);
                }
                break;
            }

            case 2: {
                if (action == UP || action == KEY_NUM2) {
                    menu.selection--;

                    if (menu.selection < 0) {
                        menu.selection = (byte) (optionItems.length - 1);
                    }
                }

                if (action == DOWN || action == KEY_NUM8) {
                    menu.selection++;

                    if (menu.selection > optionItems.length - 1) {
                        menu.selection = 0;
                    }
                }

                // Only the vibration row can be toggled; turning it on also calls makeVibra(300).
                if ((action == FIRE || action == KEY_NUM5) && menu.selection == 2) {
                    if (IsoRace.cfg_vibration) {
                        IsoRace.cfg_vibration = false;
                    } else {
                        IsoRace.cfg_vibration = true;
                        menu.raceApp.makeVibra(300);
                    }
                }

                // The left keys return to the main menu from the options screen.
                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 1);
                    break;
                }
                break;
            }

            case 3: {
                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 1);
                    break;
                }

                if (menu.textReady) {
                    if ((action == KEY_NUM2 || UP == action) && menu.scrollIndex > 0) {
                        menu.scrollIndex--;
                    }

                    if (action == KEY_NUM8 || DOWN == action) {
                        if (!menu.textFinished) {
                            menu.scrollIndex++;
                        }
                    }
                }
                break;
            }

            case 4: {
                if (action == UP || action == KEY_NUM2) {
                    menu.selection--;

                    if (menu.selection < 0) {
                        menu.selection = (byte) (langItems.length - 1);
                    }
                }

                if (action == DOWN || action == KEY_NUM8) {
                    menu.selection++;

                    if (menu.selection > langItems.length - 1) {
                        menu.selection = 0;
                    }
                }

                // The language takes effect at once: the new bundle is loaded, the setting is
                // stored and the labels are reloaded, while the screen stays open.
                if (action == FIRE || action == KEY_NUM5) {
                    menu.raceApp.getBoundleFile("/text/app_" + GameData.langCodes[menu.selection] +
                            ".txt.JUTF");
                    IsoRace.cfg_lang = menu.selection;
                    menu.loadTexts();
                }

                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 1);
                    break;
                }
                break;
            }

            // The high-score screen reacts only to the back keys.
            case 5: {
                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 1);
                    break;
                }
                break;
            }

            case 6: {
                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 1);
                    break;
                }
                break;
            }

            case 7: {
                if (action == UP || action == KEY_NUM2) {
                    menu.selection--;

                    if (menu.selection < 0) {
                        menu.selection = 1;
                    }
                }

                if (action == DOWN || action == KEY_NUM8) {
                    menu.selection++;

                    if (menu.selection > 1) {
                        menu.selection = 0;
                    }
                }

                // Either mode leads to the car screen, with the mode kept in cfg_game_mode for
                // later. The early return still blocks input until the next paint.
                if (action == FIRE || action == KEY_NUM5
                        || action == IsoRace.R_FUNCTION || action == KEY_POUND) {
                    switch (menu.selection) {
                        case 0: {
                            IsoRace.cfg_game_mode = 0;
                            menu.setState((byte) 9);
                            break;
                        }
                        case 1: {
                            IsoRace.cfg_game_mode = 1;
                            menu.setState((byte) 9);
                            break;
                        }
                    }

                    inputBlocked = true;
                    return;
                } else {
                    // The back keys return to the main menu when no mode was confirmed.
                    if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                        menu.setState((byte) 1);
                        break;
                    }
                    break;
                }
            }

            case 8: {
                // Left and right cycle through GameData.tracks with wrap-around and reload the
                // preview map each time.
                if (action == LEFT || action == KEY_NUM4) {
                    menu.selection--;

                    if (menu.selection < 0) {
                        menu.selection = (byte) (GameData.tracks.length - 1);
                    }

                    menu.trackMap = GameData.loadTrackMap(menu.selection);
                } else if (action == RIGHT || action == KEY_NUM6) {
                    menu.selection++;

                    if (menu.selection > GameData.tracks.length - 1) {
                        menu.selection = 0;
                    }

                    menu.trackMap = GameData.loadTrackMap(menu.selection);
                } else if (action != IsoRace.L_FUNCTION && action != KEY_STAR) {
                    if (action == FIRE || action == KEY_NUM5
                            || action == IsoRace.R_FUNCTION || action == KEY_POUND) {
                        IsoRace.currentSelectedTrack = menu.selection;
                        IsoRace.cfg_kontynuacja = false;
                        menu.setState((byte) 11);
                    }
                } else {
                    menu.setState((byte) 7);
                }
                break;
            }

            case 9: {
                // Left and right cycle through the four cars, wrapping between 0 and 3.
                if (action == LEFT || action == KEY_NUM4) {
                    menu.selection--;

                    if (menu.selection < 0) {
                        menu.selection = 3;
                    }
                }

                if (action == RIGHT || action == KEY_NUM6) {
                    menu.selection++;

                    if (menu.selection > 3) {
                        menu.selection = 0;
                    }
                }

                // The back keys return to the mode screen.
                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 7);
                } else if (action == FIRE || action == KEY_NUM5
                        || action == IsoRace.R_FUNCTION || action == KEY_POUND) {
                    IsoRace.selectedCar = menu.selection;

                    System.out.println("  selected Car = " + IsoRace.selectedCar);
                    // Mode 1 clears cfg_kontynuacja and starts at track 0 straight away; mode 0
                    // goes on to choose a track.
                    if (IsoRace.cfg_game_mode == 1) {
                        IsoRace.cfg_kontynuacja = false;
                        IsoRace.championshipTrack = 0;
                        IsoRace.currentSelectedTrack = 0;
                        menu.setState((byte) 11);
                    } else if (IsoRace.cfg_game_mode == 0) {
                        menu.setState((byte) 8);
                    }
                }
                break;
            }

            case 10: {
                // Left keys cancel back to the menu; right keys end the application through
                // destroyApp(true).
                if (action == IsoRace.L_FUNCTION || action == KEY_STAR) {
                    menu.setState((byte) 1);
                } else if (action == IsoRace.R_FUNCTION || action == KEY_POUND) {
                    menu.raceApp.destroyApp(true);
                }
                break;
            }
        }

        // Blocks further keys until paint has drawn the result of this one.
        inputBlocked = true;
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any key clears the pending action back to the -999 marker.
        pendingAction = -999;
    }

    /**
     * Fills every label array from the loaded bundle. Slot order matters: menu index 0 may be
     * hidden and indices map through GameData.menuStates, language order matches
     * GameData.langCodes, and option index 2 is the vibration toggle.
     */
    private void loadTexts() {
        menuItems[0] = IsoRace.getString("m_continuation");
        menuItems[1] = IsoRace.getString("m_newgame");
        menuItems[2] = IsoRace.getString("m_settings");
        menuItems[3] = IsoRace.getString("m_help");
        menuItems[4] = IsoRace.getString("m_lang");
        menuItems[5] = IsoRace.getString("m_scores");
        menuItems[6] = IsoRace.getString("m_about");
        menuItems[7] = IsoRace.getString("m_exit");

        modeItems[0] = IsoRace.getString("mode_single");
        modeItems[1] = IsoRace.getString("mode_chap");

        langItems[0] = IsoRace.getString("lang_en");
        langItems[1] = IsoRace.getString("lang_pl");
        langItems[2] = IsoRace.getString("lang_it");
        langItems[3] = IsoRace.getString("lang_sp");
        langItems[4] = IsoRace.getString("lang_fr");

        optionItems[0] = IsoRace.getString("op_music");
        optionItems[1] = IsoRace.getString("op_sound");
        optionItems[2] = IsoRace.getString("op_vibration");
    }
}
