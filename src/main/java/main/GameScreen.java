/*
 * Runs the whole game as a state machine that is repainted on a fixed frame timer. gameLoop asks
 * the canvas to repaint about every 80 ms. paint turns the key state into edge-triggered presses,
 * draws the frame for the current state into a 240x320 back buffer, and then copies or wipes that
 * buffer onto the screen. The state field chooses among startup loading, the title and option
 * screens, stage loading, play, the pause and game-over menu, the store, the HUD menu, save slots,
 * stage results, the reward reel and the world map. Handlers move to another screen by assigning
 * state, and loading is spread over several frames so that a progress screen can be drawn in
 * between. Images live in static fields shared with other classes; releaseResources drops them and
 * the state that needs them loads them again.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Display2;
import unnamed.Painter;
import unnamed.TileMap;
import unnamed.UiMetrics;

public final class GameScreen extends Game implements UiMetrics {

    /**
     * Subsystem objects created once by the constructor and reached from other classes through
     * these static fields; hud is given this screen when it is built.
     */
    static PropShop propShop;
    static unnamed.MusicPlayer music;
    static SceneController scene;
    static StoryScript story;
    static HudScreen hud;
    /**
     * Indexed by an animation's imageIndex and sized 67 by loadAnimations. Slots 0 to 9 survive
     * releaseResources, while higher slots are loaded per stage by loadActorImages and
     * loadStageImages.
     */
    static Image[] actorImages;
    static Image coolImage;
    static Image powerImage;
    static Image moneyNumImage;
    static Image speedKeyImage;
    /**
     * World map picture. enterMapScene loads it and releaseResources drops it, so runMapScene
     * depends on enterMapScene having run first.
     */
    private Image mapBackground;
    private Image titleImage;
    private Image headImage;
    static Image[] hitNumImages = new Image[5];
    static Image[] lineImages = new Image[3];
    static Image hitFrameImage;
    static Image keyImage;
    private static Image pointImage;
    /**
     * Seven pictures, splash0 to splash6. As used here, 0 is the title backdrop, 1 is drawn under
     * popups in state 16, 2 is the panel background that releaseResources keeps, 3 is the title
     * menu strip and 4 is its side arrow.
     */
    static Image[] splashImages = new Image[7];
    private static Image dialogImage;
    static Image actor5Image;
    static Image listIcon;
    static Image hpFrame;
    static Image[] cgImages = new Image[2];
    /**
     * Sub-state of runSaveMenu: 0 browses the slots and 1 to 7 are its dialogs. It is static;
     * state 1 and every confirm on the title menu reset it to 0.
     */
    private static int saveMenuState;
    public static boolean stageFlag;
    /**
     * Current step of runLoadingStep. One step runs per frame in state 2, and step 9 sets it back
     * to 0 for the next load.
     */
    private int loadStep;
    private int tipIndex = 0;
    /**
     * A value of 0 lets every key through. A positive value only lets through keys that share a
     * bit with it; see isInputBlocked and consumeInput.
     */
    static int inputMask = 0;
    private Image backBuffer;
    private Graphics backBufferGraphics;
    /**
     * paint copies isRendering into wasRendering at the end of each frame, so a change made
     * through setRendering only affects the blit and transition step of the following frame.
     */
    private boolean wasRendering;
    private boolean isRendering;
    /**
     * Reel lengths, with rows indexed by GameState.region and columns by GameState.getRecord.
     * Length 13 holds crystal prizes only, 18 adds five resource prizes, and 20 adds two more.
     */
    private int[][] slotLengths = {
        {0, 0, 0}, {18, 18, 18}, {13, 18, 18}, {13, 18, 18}, {13, 18, 20}, {13, 18, 20}, {13, 18, 20}
    };
    /**
     * Resource id placed in the five resource entries of the reel. The -1 values sit where the
     * length is 13, so they are never read.
     */
    private int[][] slotStarts = {
        {-1, -1, -1}, {0, 0, 0}, {-1, 5, 6}, {-1, 10, 11}, {-1, 2, 3}, {-1, 7, 8}, {-1, 12, 13}
    };
    /**
     * Resource id for the two extra reel entries, read only where the length is 20.
     */
    private int[][] slotExtras = {
        {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, 21}, {-1, -1, 22}, {-1, -1, 23}
    };
    /**
     * Reel entries built by prepareSlotScene. A negative value is a crystal amount and a zero or
     * positive value is a resource id. Two wrap entries come first and three come last.
     */
    private int[] slotValues;
    /**
     * slotOffset is the index of the top drawn reel row, slotScroll is the pixel offset inside a
     * 22-pixel row, spinSpeed is the pixels moved per frame, and targetSlot is a forced prize
     * value or -1.
     */
    private int slotOffset;
    private int slotScroll;
    private int spinSpeed;
    private int slotPhase;
    private int targetSlot;
    private int shopCursor;
    private String[] shopMenuItems;
    /**
     * Store page code read by runStore: 0 is the menu, 1 to 3 are pages, times 10 is a page's
     * detail or quantity step and times 100 its confirmation. Going back divides by 10 or 100.
     */
    private int storeMode;
    private int storeCursor;
    private short buyCount;
    private String[] storeMenuItems;
    /**
     * Item ids shown by the buy and sell pages; null while no list has been built.
     */
    private short[] itemIds;
    private static int filmId = 0;
    /**
     * One x,y pair per world map region, so region r uses entries 2r and 2r+1; the fourteen values
     * cover regions 0 to 6.
     */
    private int[] hotspotCoords;
    /**
     * Small animation counter, cycling 0 to 2 in runSlotScene and 0 to 1 in runMapScene.
     */
    private int frameTick;
    /**
     * True while runMapScene is showing the difficulty choice for the current region.
     */
    private boolean choiceOpen;
    static String noticeText;
    private int saveSlotCursor;
    private boolean loadPending;
    private boolean settingsOpen;
    static boolean gameOver;
    private boolean confirmReturn;
    /**
     * Percent shown by runStartupLoading. It rises by 10 each frame, and its value selects which
     * group of resources is loaded.
     */
    private int loadProgress;
    /**
     * Set when a stage load begins and cleared by resetToTitle. State 11 reads it to choose
     * whether back leads to the pause menu (9) or the title (5).
     */
    private boolean gameStarted;
    private byte selectedMenu;
    /**
     * Transition sub-state of state 7, -1 when none. 0 and 2 fade; 1 and 5 run the script over
     * black; 3 and 6 draw the map, and paint then moves them to 4 and 7, whose wipes end in 5 and
     * -1.
     */
    public static int lastSubState = -1;
    private String[] titleMenuItems;
    /**
     * Counts 0 to 11 to animate the title menu arrows.
     */
    private int titleAnimFrame;
    private static SpriteFrames menuAnim = new SpriteFrames();
    /**
     * Scene id of the open dialog; when its last line is passed, runDialog uses it to pick a
     * follow-up action.
     */
    private static int pendingScene;
    private static int dialogLine;
    /**
     * The tens digit picks the layout (0 is the portrait box, 1 is text on black) and the units
     * digit picks the text source (0 reads GameText.dialogs).
     */
    private static int dialogType;
    private static String[] dialogLines;
    /**
     * headLoaded tells whether headImage holds the portrait for the current line; headOnLeft tells
     * which screen edge it is drawn at.
     */
    private boolean headLoaded;
    private boolean headOnLeft;

    /**
     * Creates the shared subsystems, loads the prop shop records and the first music path, and
     * allocates the 240x320 back buffer that every frame is drawn into. Setting state to 1 makes
     * the first paint load the splash images.
     */
    public GameScreen() {
        wasRendering = false;
        isRendering = false;
        slotOffset = 0;
        slotScroll = 0;
        spinSpeed = 0;
        slotPhase = 0;
        targetSlot = -1;
        shopCursor = 0;
        shopMenuItems = new String[]{"\u5173\u5361\u6fc0\u6d3b", "\u5151\u6362\u7cbe\u534e", "\u5151\u6362\u5143\u7d20", "\u5151\u6362\u6c34\u6676"};
        buyCount = 1;
        storeMenuItems = new String[]{"\u5143\u7d20\u5408\u6210", "\u70bc\u5316\u7269\u54c1", "\u8fd8\u539f\u6c34\u6676", "\u9000\u51fa\u5546\u5e97"};
        hotspotCoords = new int[]{80, 261, 140, 213, 202, 167, 133, 140, 77, 110, 139, 59, 209, 55};
        choiceOpen = false;
        saveSlotCursor = 0;
        loadPending = false;
        settingsOpen = false;
        confirmReturn = false;
        titleMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        titleAnimFrame = 0;
        headLoaded = false;
        headOnLeft = false;
        propShop = new PropShop();
        music = new unnamed.MusicPlayer();
        scene = new SceneController();
        story = new StoryScript();
        hud = new HudScreen(this);
        PropShop.loadRecords();
        music.load(GameText.musicPaths[0], true, 1);
        backBuffer = Image.createImage(240, 320);
        backBufferGraphics = backBuffer.getGraphics();
        // The images returned by these two loads are not stored in any field.
        unnamed.ImageLoader.load("/logo_s.png");
        unnamed.ImageLoader.load("/logo_c.png");
        state = 1;
    }

    /**
     * Walks mapScript in records of Game.recordLength ints and treats the first int of each record
     * as an animation index. It loads that animation's actor image only when the slot is still
     * empty, so several records that share one image cost a single load.
     */
    private static void loadActorImages() {
        for (int i = 0; i < Game.mapScript.length; i += Game.recordLength) {
            int imageIndex = Game.animations[Game.mapScript[i]].imageIndex;
            if (actorImages[imageIndex] == null) {
                actorImages[imageIndex] = unnamed.ImageLoader.load("/m_s_image/Actor" + imageIndex + ".png");
            }
        }
    }

    /**
     * Keeps actor images 0 to 9 and splash image 2 (the panel background). With keepBaseAnimations
     * true, scene images are released through SceneController; otherwise every animation image is dropped.
     */
    private void releaseResources(boolean keepBaseAnimations) {
        // The map background and both CG images are always dropped, whatever keepBaseAnimations
        // says.
        mapBackground = null;
        cgImages[0] = null;
        cgImages[1] = null;
        // Slots 0 to 9 hold the base actors loaded at startup (step 80 of runStartupLoading), so
        // the loop starts at 10.
        for (int i = 10; i < actorImages.length; i++) {
            actorImages[i] = null;
        }

        for (int i = 0; i < splashImages.length; i++) {
            if (i != 2) { // 2 号图片作为面板底图保留
                splashImages[i] = null;
            }
        }
        if (!keepBaseAnimations) {
            for (int i = 0; i < Game.animations.length; i++) {
                Game.animations[i].image = null;
            }
        } else {
            SceneController.releaseImages();
        }
        // The menu animation image goes as well; resetToTitle and state 1 are the places that load
        // it again.
        menuAnim.image = null;
        TileMap.clear();

        // Only column 0 of each flower slot is cleared; the other columns keep their values.
        for (int i = 0; i < hud.flowerSlots.length; i++) {
            hud.flowerSlots[i][0] = 0;
        }
        // Requested after all references above are cleared, so the dropped images can be reclaimed
        // before the caller loads new ones.
        System.gc();
    }

    /**
     * Runs until state is 0 or below; the title's exit item sets 0. Each pass repaints
     * synchronously and then spins until 80 ms have passed since frameStart, which gives at most
     * about 12.5 frames a second. While loopPaused is set nothing is painted and frameStart is not
     * refreshed, so the wait ends at once and the loop only yields. On exit it stops the music and
     * destroys the MIDlet.
     */
    public final void gameLoop() {
        Thread.yield();
        while (state > 0) {
            Thread.yield();
            if (!Game.loopPaused) {
                // frameWait counts down one per frame; setFrameWait sets it.
                if (Game.frameWait > 0) {
                    Game.frameWait--;
                }
                frameStart = System.currentTimeMillis();
                // serviceRepaints blocks until paint has run, so the frame's work is finished
                // before the timing wait starts.
                cMIDlet.canvas.repaint();
                cMIDlet.canvas.serviceRepaints();
            }
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - frameStart) < 80L && elapsed >= 0L);
        }
        music.stop();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Called through the canvas repaint. Everything is drawn through backBufferGraphics while g
     * stays the real screen. The handler for the current state reads this frame's key presses, and
     * the buffer reaches g at the end. An exception is printed and the rest of the frame is
     * dropped.
     */
    public final void paint(Graphics g) {
        // keysPressed keeps only the keys that are down now but were not down last frame: with
        // keysLast 0x8000 and keysDown 0x8004 it becomes 0x0004.
        Game.keysPressed = ~Game.keysLast & Game.keysDown;
        Game.keysLast = Game.keysDown;
        Game.graphics = g;
        // Game.graphics is switched to the back buffer before beginFrame, so every handler below
        // draws off-screen.
        Painter.beginFrame(Game.graphics = backBufferGraphics);
        try {
            if (Game.pauseScreen) {
                // Pause overlay; pending key presses are cleared once it is shown.
                Painter.fillScreen(Game.graphics, 0);
                // The underline is 40 pixels wider than the prompt and centred on 240: a 120-pixel
                // prompt gives a 160-pixel line starting at x 40.
                int textWidth = UiMetrics.font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed") + 40;
                int lineX = (240 - textWidth) >> 1;
                Game.graphics.setColor(16777215);
                Game.graphics.drawLine(lineX, 160, lineX + textWidth, 160);
                Display2.drawText(Game.graphics, "\u6e38\u620f\u6682\u505c", -1, 160 - UiMetrics.lineHeight - 2, 16777215, 12189714, 20);
                Display2.drawText(Game.graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", -1, 162, 16777215, 12189714, 20);

                // Held keys are dropped whenever pendingKeys is set, and pendingKeys is cleared
                // every frame. This early return does the same cleanup as the end of the normal
                // path.
                Painter.blitBuffer(g, backBuffer, 0, 0, 20);
                if (Game.pendingKeys != 0) {
                    Game.keysDown = 0;
                }
                Game.pendingKeys = 0;
                Game.graphics = null;
                return;
            }
            // While the shop reports locked, nothing new is drawn and the previous buffer is shown
            // again.
            if (propShop.isLocked()) {
                // While the shop overlay is active only the back buffer is shown.
                Painter.blitBuffer(g, backBuffer, 0, 0, 20);
                if (Game.pendingKeys != 0) {
                    Game.keysDown = 0;
                }
                Game.pendingKeys = 0;
                Game.graphics = null;
                return;
            }
            switch (state) {
                case 1: {
                    // Loads all seven splash images, the menu animation and a box image, then
                    // moves to the music prompt (state 8) with the save menu sub-state at 0.
                    for (int i = 0; i < splashImages.length; i++) {
                        splashImages[i] = unnamed.ImageLoader.load("/UI/splash" + i + ".png");
                    }
                    loadAnim(-2, menuAnim);
                    menuAnim.image = unnamed.ImageLoader.load("/UI/menu.png");
                    unnamed.ImageLoader.load("/logo/box.png");
                    state = 8;
                    saveMenuState = 0;
                    break;
                }

                case 2:
                    runLoadingStep();
                    break;

                case 4:
                    // Only logs filmId. Nothing is drawn, so the previous buffer is shown again.
                    System.out.println(new StringBuffer("FilmID = ").append(filmId).toString());
                    break;

                case 5:
                    runTitleMenu();
                    break;

                case 6:
                    runStartupLoading();
                    break;

                case 7:
                    // While introRequested stays set, runTitleScene runs every frame in place of
                    // play.
                    if (Game.introRequested) {
                        runTitleScene();
                        break;
                    }
                    // While lastSubState is set, the transition owns the frame, and no dialog, HUD
                    // message or normal play runs.
                    if (lastSubState >= 0) {
                        switch (lastSubState) {
                            case 0:
                                // The fade runs until drawFade returns false, and then the script
                                // phase (1) begins.
                                if (!Painter.drawFade(Game.graphics)) {
                                    lastSubState = 1;
                                }
                                break;

                            case 1:
                                scene.updateScene();
                                scene.drawScene();
                                // The scene is updated and drawn but then covered with black, so
                                // the script runs over a black screen.
                                Painter.fillScreen(Game.graphics, 0);
                                story.runScript();
                                break;

                            case 2:
                                // Sub-states 3 and 6 only draw the map. The step at the end of
                                // paint advances them to 4 and 7, and because 4 and 7 fall to
                                // default here, the wipe works from the map frame already in the
                                // buffer.
                                TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                                scene.drawScene();
                                if (!Painter.drawFade(Game.graphics)) {
                                    lastSubState = -1;
                                }
                                break;

                            case 3:
                                TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                                scene.drawScene();
                                break;

                            case 5:
                                scene.updateScene();
                                scene.drawScene();
                                Painter.fillScreen(Game.graphics, 0);
                                story.runScript();
                                break;

                            case 6:
                                TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                                scene.drawScene();
                                break;

                            default:
                                break;
                        }
                    } else if (Game.dialogOpen) {
                        TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                        scene.drawScene();
                        runDialog();
                    } else if (hud.messageQueued) {
                        TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                        scene.drawScene();
                        hud.showQueuedMessage();
                    } else if (hud.detailOpen) {
                        TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                        scene.drawScene();
                        hud.drawDetailView();
                    } else if (hud.drawFlashFrame()) {
                        scene.updateScene();
                        scene.drawScene();
                    } else {
                        // Normal play order: run the script, update the scene, apply pending story
                        // changes, draw the map, and then draw the scene on top.
                        story.runScript();
                        scene.updateScene();
                        story.flushPending();
                        TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                        scene.drawScene();
                    }
                    break;

                case 8:
                    drawBackdrop();
                    Display2.drawText(Game.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1, 267 + ((26 - UiMetrics.lineHeight) >> 1), 16770143, 0, 20);
                    Display2.drawSoftKeys(Game.graphics, "\u662f", "\u5426");
                    // 0x8000 is what keyToMask gives for code -6 and 0x10000 for code -7. Either
                    // answer goes on to startup loading (state 6); only the first one turns sound
                    // on and starts the title track.
                    if ((Game.keysPressed & 0x8000) != 0) {
                        state = 6;
                        playMusic(0);
                        Game.soundOn = true;
                    } else if ((Game.keysPressed & 0x10000) != 0) {
                        state = 6;
                        Game.soundOn = false;
                    }
                    break;

                // The pause menu and game over share state 9 and are told apart by gameOver.
                case 9:
                    if (!gameOver) {
                        Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
                    } else {
                        TileMap.render(Game.viewX, Game.viewY, Game.graphics);
                        scene.drawScene();
                        Display2.drawText(Game.graphics, "\u6e38\u620f\u5931\u8d25", -1, 160, 0, 16777215, 20);
                        if (Game.mapId == 303 || Game.mapId == 704) {
                            Display2.drawSoftKeys(Game.graphics, "\u91cd\u65b0\u518d\u6765", "\u76f4\u63a5\u8fc7\u5173");
                        } else {
                            Display2.drawSoftKeys(Game.graphics, "\u9000\u51fa", "\u7ee7\u7eed\u6e38\u620f");
                        }
                    }
                    if (!gameOver) {
                        // While confirmReturn is set, the confirmation replaces the menu; 0x8000
                        // returns to the title and 0x10000 cancels.
                        if (confirmReturn) {
                            Painter.fillScreen(Game.graphics, 0);
                            Display2.drawText(Game.graphics, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -1, (320 - UiMetrics.lineHeight) >> 1, 16711680, 16777215, 20);
                            Display2.drawSoftKeys(Game.graphics, "\u662f", "\u5426");
                            if (checkInput(32768)) {
                                confirmReturn = false;
                                resetToTitle();
                            } else if (checkInput(65536)) {
                                confirmReturn = false;
                            }
                        } else {
                            String[] items;
                            if (!settingsOpen) {
                                // Main list items: store (0), continue (1), settings (2) and
                                // return to title (3). The settings list shows the current minimap
                                // and sound settings.
                                items = new String[]{"\u6e38\u620f\u5546\u57ce", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
                            } else {
                                items = new String[]{"\u5730\u56fe", "\u58f0\u97f3"};
                                items[0] = hud.minimapEnabled ? "\u5730\u56fe\uff1a\u5f00" : "\u5730\u56fe\uff1a\u5173";
                                items[1] = Game.soundOn ? "\u58f0\u97f3\uff1a\u5f00" : "\u58f0\u97f3\uff1a\u5173";
                            }
                            drawMenuList(items, Game.selection, true, true);
                            drawArrows(true, false);
                            // Selection wraps around: moving up from 0 goes to items.length-1, and
                            // moving down past the end goes to 0.
                            if (checkUp(true)) {
                                Game.selection--;
                                if (Game.selection < 0) {
                                    Game.selection = items.length - 1;
                                }
                            }
                            if (checkDown(true)) {
                                Game.selection++;
                                if (Game.selection >= items.length) {
                                    Game.selection = 0;
                                }
                            }
                            // 49184 is 0x8000 plus 0x4020, so it matches code -6, code -5 and the
                            // digit 5 (bit 0x20).
                            if (checkInput(49184)) {
                                if (!settingsOpen) {
                                    switch (Game.selection) {
                                        case 0:
                                            // Store items open the shop menu in state 20, which
                                            // returns here with back.
                                            state = 20;
                                            break;

                                        case 1:
                                            // Continue resumes play (state 7) with the stage
                                            // music; TileMap.active is cleared again, having been
                                            // set by openPauseMenu.
                                            state = 7;
                                            TileMap.active = false;
                                            playMusic(1);
                                            break;

                                        case 2:
                                            settingsOpen = true;
                                            Game.selection = 0;
                                            break;

                                        case 3:
                                        case 4:
                                            // Both 3 and 4 ask for confirmation before
                                            // resetToTitle is called.
                                            confirmReturn = true;
                                            break;

                                        default:
                                            break;
                                    }
                                } else {
                                    switch (Game.selection) {
                                        case 0:
                                            hud.minimapEnabled = !hud.minimapEnabled;
                                            break;

                                        case 1:
                                            Game.soundOn = !Game.soundOn;
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                // This break leaves the state switch, so the back key is not also
                                // acted on in the same frame.
                                break;
                            }
                            // Back first closes the settings list. From the main list it resumes
                            // play just as continue does.
                            if (checkInput(65536)) {
                                if (settingsOpen) {
                                    settingsOpen = false;
                                    Game.selection = 0;
                                } else {
                                    state = 7;
                                    TileMap.active = false;
                                    playMusic(1);
                                }
                            }
                        }
                        break;
                    }
                    // Game over on maps 303 and 704. Both keys heal player 0 to full. 0x10000
                    // moves to the next map id, for example 303 to 304, and opens its gate. 0x8000
                    // reloads the current map through state 2.
                    if (Game.mapId == 303 || Game.mapId == 704) {
                        if (checkInput(65536)) {
                            GameState.healHp(0, GameState.getMaxHp(0));
                            GameState.healHp(0, GameState.getMaxHp(0));
                            StoryScript.openGate(++Game.mapId, 1);
                        } else if (checkInput(32768)) {
                            GameState.healHp(0, GameState.getMaxHp(0));
                            GameState.healHp(0, GameState.getMaxHp(0));
                            state = 2;
                        }
                        break;
                    }
                    // On other maps 0x10000 returns to the title and, if the header of the current
                    // save slot can be read, opens the save menu in load mode; openSaveMenu then
                    // records the title (5) as the state to return to. 0x8000 just returns to the
                    // title.
                    if (checkInput(65536)) {
                        resetToTitle();
                        if (GameState.readSaveHeader(saveSlotCursor)) {
                            loadPending = true;
                            openSaveMenu();
                        }
                        break;
                    }
                    if (checkInput(32768)) {
                        resetToTitle();
                    }
                    break;

                case 11:
                    // Back leaves the option screen for the title before a game has started, and
                    // for the pause menu after one has started.
                    if ((Game.keysPressed & 0x10000) != 0) {
                        if (!gameStarted) {
                            state = 5;
                        } else {
                            state = 9;
                        }
                        Display2.exit();
                    } else if (selectedMenu == 2) {
                        Painter.fillScreen(Game.graphics, 0);
                        Display2.drawText(Game.graphics, "< \u6e38\u620f\u8bbe\u7f6e >", -1, (30 - UiMetrics.lineHeight) >> 1, 15597476, 6895442, 20);
                        String label;
                        if (Game.soundOn) {
                            label = "\u6e38\u620f\u58f0\u97f3\uff1a\u5f00\u542f";
                        } else {
                            label = "\u6e38\u620f\u58f0\u97f3\uff1a\u5173\u95ed";
                        }
                        Display2.drawText(Game.graphics, label, (240 - UiMetrics.font.stringWidth(label)) >> 1, 160, 0, 16777215, 20);
                        Display2.drawSoftKeys(Game.graphics, "\u66f4\u6539", "\u8fd4\u56de");
                        if (checkInput(49184)) {
                            Game.soundOn = !Game.soundOn;
                            playMusic(0);
                        }
                    } else if (selectedMenu == 4) {
                        Display2.drawPagedText(Game.graphics, GameText.aboutText, 120, 30, 320, null, null);
                        Display2.drawText(Game.graphics, "< \u6e38\u620f\u5173\u4e8e >", -1, (30 - UiMetrics.lineHeight) >> 1, 15597476, 6895442, 20);
                        // 5140 is up or left (1028 plus 4112) and scrolls up; 10560 is down or
                        // right (2304 plus 8256) and scrolls down.
                        if (checkInput(5140)) {
                            Display2.scrollUp();
                        }
                        if (checkInput(10560)) {
                            Display2.scrollDown();
                        }
                    } else if (selectedMenu == 3) {
                        Display2.drawPagedText(Game.graphics, GameText.helpText, 120, 30, 320, null, null);
                        Display2.drawText(Game.graphics, "< \u6e38\u620f\u5e2e\u52a9 >", -1, (30 - UiMetrics.lineHeight) >> 1, 15597476, 6895442, 20);
                        if (checkInput(5140)) {
                            Display2.scrollUp();
                        }
                        if (checkInput(10560)) {
                            Display2.scrollDown();
                        }
                    }
                    break;

                case 14:
                    Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
                    runStore();
                    break;

                case 16:
                    // When drawPopup reports it is finished, control returns to the state saved in
                    // previousState. 0x10000 asks the popup to close first.
                    Painter.drawImage(Game.graphics, splashImages[1], 0, 0);
                    if (Display2.drawPopup(Game.graphics)) {
                        state = Game.previousState;
                        break;
                    }
                    if (checkInput(65536)) {
                        Display2.closePopup();
                    }
                    break;

                case 17:
                    Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
                    runHudMenu();
                    break;

                case 18:
                    runSaveMenu();
                    break;

                case 19:
                    runMapScene();
                    break;

                case 20:
                    Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
                    // Shop menu: cursor positions 0 to 3 open prop shop pages 3, 1, 2 and 4. Back
                    // returns to the pause menu and resets the cursor.
                    drawMenuList(shopMenuItems, shopCursor, true, true);
                    if (checkUp(true)) {
                        shopCursor--;
                        if (shopCursor < 0) {
                            shopCursor = shopMenuItems.length - 1;
                        }
                    }
                    if (checkDown(true)) {
                        shopCursor++;
                        if (shopCursor >= shopMenuItems.length) {
                            shopCursor = 0;
                        }
                    }
                    if (checkInput(49184)) {
                        switch (shopCursor) {
                            case 0:
                                propShop.openPage(3);
                                break;
                            case 1:
                                propShop.openPage(1);
                                break;
                            case 2:
                                propShop.openPage(2);
                                break;
                            case 3:
                                propShop.openPage(4);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (checkInput(65536)) {
                        state = 9;
                        shopCursor = 0;
                    }
                    break;

                case 50: {
                    // Stage results panel drawn over the map background with play time, best
                    // combo, damage taken and their rank tiles.
                    Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
                    Painter.drawImage(Game.graphics, splashImages[2], 32, 56);
                    Game.graphics.setColor(6852712);
                    Game.graphics.fillRect(52, 96, 136, 89);
                    Game.graphics.setColor(5534804);
                    Game.graphics.fillRect(57, 119, 126, 4);
                    Game.graphics.fillRect(57, 148, 126, 4);
                    Game.graphics.fillRect(57, 178, 126, 4);
                    // Play time shown as three two-digit groups.
                    int ticks = (int) (GameState.playTime / 20L);
                    // For example, 147680 play time units give 7384 ticks: high 2, rest 184, mid
                    // 3, low 4, drawn as 02, 03 and 04.
                    int high = ticks / 3600;
                    int rest = ticks - high * 3600;
                    int mid = rest / 60;
                    int low = rest - mid * 60;
                    Painter.drawNumber(Game.graphics, moneyNumImage, high / 10, 101, 106, 7, 7, 0);
                    Painter.drawNumber(Game.graphics, moneyNumImage, high % 10, 108, 106, 7, 7, 0);
                    Painter.drawNumber(Game.graphics, moneyNumImage, mid / 10, 120, 106, 7, 7, 0);
                    Painter.drawNumber(Game.graphics, moneyNumImage, mid % 10, 127, 106, 7, 7, 0);
                    Painter.drawNumber(Game.graphics, moneyNumImage, low / 10, 139, 106, 7, 7, 0);
                    Painter.drawNumber(Game.graphics, moneyNumImage, low % 10, 146, 106, 7, 7, 0);
                    Painter.drawImageRegion(Game.graphics, moneyNumImage, 114, 106, 7, 7, 77, 0);
                    Painter.drawImageRegion(Game.graphics, moneyNumImage, 133, 106, 7, 7, 77, 0);
                    Painter.drawNumber(Game.graphics, moneyNumImage, GameState.bestCombo, 128, 136, 7, 7, 2);
                    Painter.drawNumber(Game.graphics, moneyNumImage, GameState.damageTaken, 128, 165, 7, 7, 2);
                    drawArrows(true, false);
                    // Each rank picks its tile by offset: 62 plus the rank for time, combo and
                    // damage, and 65 plus the overall rank.
                    hud.drawTile(0, 0, 61);
                    hud.drawTile(0, 40, 62 + GameState.getTimeRank());
                    hud.drawTile(0, 68, 62 + GameState.getComboRank());
                    hud.drawTile(0, 97, 62 + GameState.getDamageRank());
                    hud.drawTile(0, 0, 65 + GameState.getOverallRank());
                    // Confirm stores the overall rank as this stage's record and builds the reel,
                    // which switches to state 51. The three stats are then set to -1.
                    if (checkInput(49184)) {
                        GameState.recordProgress(GameState.getOverallRank());
                        prepareSlotScene();
                        GameState.playTime = -1L;
                        GameState.bestCombo = -1;
                        GameState.damageTaken = -1;
                    }
                    break;
                }

                case 51:
                    runSlotScene();
                    break;

                default:
                    break;
            }
            // When the previous frame had not requested rendering, the buffer is simply blitted
            // with anchor 20. Otherwise, with no transition, it is blitted with anchor 0 and the
            // request is cleared; with a transition, the sub-state is stepped below.
            if (wasRendering) {
                if (lastSubState == -1) {
                    Painter.blitBuffer(g, backBuffer, 0, 0, 0);
                    isRendering = false;
                } else {
                    switch (lastSubState) {
                        case 3:
                        case 6:
                            // 3 and 6 advance after one drawn frame, so the wipe starts from the
                            // map frame that case drew.
                            lastSubState++;
                            break;

                        case 4:
                            // The wipe runs each frame until it reports done; then the script
                            // phase (5) begins and rendering is cleared. The wipe for 7 passes
                            // true and ends the transition at -1.
                            if (Painter.wipe(g, backBuffer, false)) {
                                lastSubState = 5;
                                isRendering = false;
                                Painter.endTransition();
                            }
                            break;

                        case 7:
                            if (Painter.wipe(g, backBuffer, true)) {
                                lastSubState = -1;
                                isRendering = false;
                                Painter.endTransition();
                            }
                            break;

                        default:
                            break;
                    }
                }
            } else {
                Painter.blitBuffer(g, backBuffer, 0, 0, 20);
            }
            // Remembered for the next frame's choice of blit or transition step.
            wasRendering = isRendering;
            if (Game.pendingKeys != 0) {
                Game.keysDown = 0;
            }
            Game.pendingKeys = 0;
            Game.graphics = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs one frame of the store that openStore starts. From the menu (0), a page 1 to 3 is
     * chosen. Confirm multiplies storeMode by 10 and back divides by 10 or 100. Crafting, for
     * example, goes 1 to 10 to 100, and when it finishes or is refused, 100 is divided back to 1.
     */
    private void runStore() {
        switch (storeMode) {
            case 0: {
                String[] items = storeMenuItems;
                drawMenuList(items, storeCursor, true, true);
                if (checkInput(49184)) {
                    // The last menu item leaves the store for play (state 7).
                    if (storeCursor == items.length - 1) {
                        state = 7;
                        break;
                    }
                    // Cursor 0 opens page 1, which needs no list. Cursor 1 opens page 2 with the
                    // items whose flags have bit 4. Cursor 2 opens page 3 with every owned item.
                    storeMode = storeCursor + 1;
                    switch (storeMode) {
                        case 2:
                            collectItemIndices();
                            break;
                        case 3:
                            collectAllItems();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (checkInput(65536)) {
                    state = 7;
                    break;
                }
                // Up or left (5140) and down or right (10560) move the cursor with wrap-around.
                if (checkInput(5140)) {
                    storeCursor--;
                    if (storeCursor < 0) {
                        storeCursor = items.length - 1;
                    }
                    break;
                }
                if (checkInput(10560)) {
                    storeCursor++;
                    if (storeCursor >= items.length) {
                        storeCursor = 0;
                    }
                }
                break;
            }

            case 1: {
                int x = 32;
                int y = 56;
                Painter.drawImage(Game.graphics, splashImages[2], x, y);
                drawArrows(true, true);
                Painter.fillGradient(Game.graphics, x + 17, y + 72, 140, 24, new int[]{4278645, 8239796});
                hud.drawTile(0, 0, 35);
                Painter.drawNumber(Game.graphics, moneyNumImage, GameState.gold, x + 92, y + 192, 7, 7, 2);
                // The flags of the selected recipe's result pick one of tiles 29 to 32; the bits
                // are tested from 0x80 to 0x400 and the first one set wins.
                int flags = GameState.getFlags(GameState.getRecipeResult(hud.getScrollPosition()));
                if ((flags & 0x80) != 0) {
                    hud.drawTile(65, 42, 29);
                } else if ((flags & 0x100) != 0) {
                    hud.drawTile(65, 42, 30);
                } else if ((flags & 0x200) != 0) {
                    hud.drawTile(65, 42, 31);
                } else if ((flags & 0x400) != 0) {
                    hud.drawTile(65, 42, 32);
                }
                hud.drawPagedItems(Game.graphics, GameState.getRecipeCount(), x + 15, y + 97, 145, 78);
                hud.drawScrollingText(GameState.describeResults(hud.getScrollPosition()), x + 17 + 2, y + 72, 136, 24, 4600143);
                // Back clears the list and all scroll state and returns to the menu.
                if (checkInput(65536)) {
                    itemIds = null;
                    storeMode = 0;
                    hud.resetScroll();
                    hud.scrollPixel = 0;
                    hud.scrollState = 0;
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(49184)) {
                    // Confirm opens the recipe description (10).
                    storeMode *= 10;
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(1028)) {
                    hud.requestScrollUp();
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(2304)) {
                    hud.requestScrollDown();
                    Display2.setTextReady(false);
                }
                break;
            }

            case 2:
                drawBuyPanel(32, 56);
                if (checkInput(65536)) {
                    itemIds = null;
                    storeMode = 0;
                    hud.resetScroll();
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(49184)) {
                    // Confirm opens the buy quantity step (20); here the list is not checked for
                    // being empty.
                    storeMode *= 10;
                    break;
                }
                if (checkInput(1028)) {
                    hud.requestScrollUp();
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(2304)) {
                    hud.requestScrollDown();
                    Display2.setTextReady(false);
                }
                break;

            case 3:
                drawSellPanel(32, 56);
                if (checkInput(65536)) {
                    itemIds = null;
                    storeMode = 0;
                    hud.resetScroll();
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(49184)) {
                    // The sell quantity step (30) is only entered when there is something to sell.
                    if (itemIds != null && itemIds.length > 0) {
                        storeMode *= 10;
                    }
                    break;
                }
                if (checkInput(1028)) {
                    hud.requestScrollUp();
                    Display2.setTextReady(false);
                    break;
                }
                if (checkInput(2304)) {
                    hud.requestScrollDown();
                    Display2.setTextReady(false);
                }
                break;

            case 10:
                Painter.drawImage(Game.graphics, splashImages[2], 32, 56);
                drawArrows(true, true);
                hud.drawTile(0, 0, 80);
                hud.drawTile(0, 0, 81);
                Painter.drawNumber(Game.graphics, moneyNumImage, GameState.gold, 124, 248, 7, 7, 2);
                Display2.drawWrappedText(Game.graphics, GameState.describeRecipe(hud.getScrollPosition()), 16776960, 49, 90, 141, 137);
                // checkInput does not clear the key, so one press is first used to turn pages.
                // Only on the last page, once typing has finished, does the same press move on to
                // the craft prompt (100); back returns to page 1.
                if (checkInput(49184) && !Display2.isLastPage()) {
                    Display2.nextPage();
                    break;
                }
                if (!Display2.isTyping()) {
                    if (checkInput(65536)) {
                        storeMode /= 10;
                        Display2.setTextReady(false);
                    } else if (checkInput(49184)) {
                        storeMode *= 10;
                        Display2.setTextReady(false);
                    }
                }
                break;

            case 20:
                drawBuyPanel(32, 56);
                // Quantity entry: 20 buys and 30 sells.
                runQuantityInput(0);
                break;

            case 30:
                drawSellPanel(32, 56);
                runQuantityInput(1);
                break;

            case 100: {
                Painter.drawImage(Game.graphics, splashImages[2], 32, 56);
                drawArrows(true, true);
                // While Game.dialogOpen is set, the notice box is drawn until it reports done, and
                // then storeMode goes from 100 back to 1.
                if (Game.dialogOpen) {
                    if (HudScreen.drawNoticeBox(176)) {
                        storeMode /= 100;
                    }
                    break;
                }
                // The prompt returns 1 or 2 once answered. 1 tries the craft and shows a success
                // or failure notice; 2 returns to page 1 without crafting.
                int answer = hud.showConfirmDialog("\u662f\u5426\u5408\u6210\u88c5\u5907\uff1f", "\u662f", "\u5426");
                if (answer == 1) {
                    if (GameState.craftRecipe(hud.getScrollPosition())) {
                        HudScreen.showNotice("\u5408\u6210\u6210\u529f\u3002");
                    } else {
                        HudScreen.showNotice("\u5408\u6210\u5931\u8d25\uff0c\u6750\u6599\u4e0d\u8db3\u3002");
                    }
                    Display2.setTextReady(false);
                    break;
                }
                if (answer == 2) {
                    storeMode /= 100;
                    Display2.setTextReady(false);
                }
                break;
            }

            case 200:
                drawBuyPanel(32, 56);
                runTradeConfirm(0);
                break;

            case 300:
                drawSellPanel(32, 56);
                runTradeConfirm(1);
                break;

            default:
                break;
        }
    }

    /**
     * Draws the HUD page chosen by Game.hudPage. Then either a queued message is shown, and no
     * input is read this frame, or the script runs and the page's input is handled. Page 3 moves
     * to 30 by times 10, and page 200 returns to 2 by dividing by 100.
     */
    private void runHudMenu() {
        switch (Game.hudPage) {
            case 0:
                hud.drawMainMenu(32, 56);
                break;
            case 1:
                hud.drawStatsPanel(32, 56);
                break;
            case 2:
            case 20:
                hud.drawInlayPanel(32, 56);
                break;
            case 3:
            case 30:
                hud.drawUsePanel(32, 56);
                break;
            case 4:
                hud.drawSkillPanel(32, 56);
                break;
            case 5:
                hud.drawQuestPanel(32, 56);
                break;
            case 200:
                hud.drawItemPanel(32, 56);
                break;
            default:
                break;
        }
        if (hud.messageQueued) {
            hud.showQueuedMessage();
            return;
        }
        story.runScript();
        switch (Game.hudPage) {
            case 0:
                hud.handleMenuInput();
                break;
            case 1:
                if (checkInput(65536)) {
                    Game.hudPage = 0;
                }
                break;
            case 2:
            case 20:
                hud.handleInlayInput();
                break;
            case 3:
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    hud.resetScroll();
                    Game.hudPage = 0;
                    break;
                }
                // Confirm only opens the sub-page (30) on tab 1 when at least one resource type is
                // owned.
                if (checkInput(0x8000 | 0x4020)) {
                    if (hud.tabIndex == 1 && GameState.getResourceTypeCount() > 0) {
                        Display2.setTextReady(false);
                        Game.hudPage *= 10;
                    }
                    break;
                }
                if (checkInput(1028)) {
                    Display2.setTextReady(false);
                    hud.requestScrollUp();
                    break;
                }
                if (checkInput(2304)) {
                    Display2.setTextReady(false);
                    hud.requestScrollDown();
                    break;
                }
                // Left and right change the tab between 0 and 2 without wrapping, and reset the
                // scroll each time.
                if (checkInput(4112)) {
                    if (hud.tabIndex > 0) {
                        hud.tabIndex--;
                    }
                    Display2.setTextReady(false);
                    hud.resetScroll();
                    break;
                }
                if (checkInput(8256)) {
                    if (hud.tabIndex < 2) {
                        hud.tabIndex++;
                    }
                    Display2.setTextReady(false);
                    hud.resetScroll();
                }
                break;
            case 4:
                hud.handleSkillInput();
                break;
            case 5:
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    hud.resetScroll();
                    Game.hudPage = 0;
                }
                break;
            case 200:
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    hud.resetScroll();
                    Game.hudPage /= 100;
                    break;
                }
                // Equips the item under the scroll position into hud.slotCursor, recomputes the
                // dominant element and returns to page 2.
                if (GameState.getItemTypeCount() > 0 && checkInput(0x8000 | 0x4020)) {
                    GameState.equipItem(hud.slotCursor, hud.getScrollPosition());
                    HudScreen.pickDominantElement();
                    Display2.setTextReady(false);
                    hud.resetScroll();
                    Game.hudPage /= 100;
                    break;
                }
                if (checkInput(1028)) {
                    Display2.setTextReady(false);
                    hud.requestScrollUp();
                    break;
                }
                if (checkInput(2304)) {
                    Display2.setTextReady(false);
                    hud.requestScrollDown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the stage for Game.mapId over several frames, one step per call in state 2. It fades
     * out, shows a tip screen, loads everything, starts the stage story, lets any opening dialog
     * finish, fades in, and then hands over to play (state 7) with the area music. Step 5 jumps
     * straight to 8.
     */
    private void runLoadingStep() {
        // Step 0 stops music, clears the scene and every per-stage flag and effect, and starts the
        // fade-out.
        if (loadStep == 0) {
            music.stop();
            TileMap.active = false;
            SceneController.clearAll();
            pendingScene = -1;
            gameStarted = true;
            Game.frameCounter = 0;
            gameOver = false;
            Game.sceneActive = true;
            hud.keyHintsActive = false;
            hud.showKeyHints(-1, -1);
            GameState.setHasted(false);
            GameState.setShielded(false);
            GameState.setBoosted(false);
            Display2.setTextReady(false);
            HudScreen.startShake(0, 0);
            Painter.startFadeOut();
            loadStep = 1;
        } else if (loadStep == 1) {
            if (!Painter.drawFade(Game.graphics)) {
                loadStep = 2;
            }
        } else if (loadStep == 2) {
            // The tip screen is drawn once. Step 3 draws nothing, so this frame stays on screen
            // while the heavy loading runs.
            Painter.fillScreen(Game.graphics, 0);
            Painter.fillGradient(Game.graphics, 0, 92, 240, 90, new int[]{1778207, 14416364});
            Painter.fillGradient(Game.graphics, 1, 93, 238, 88, new int[]{14416364, 7581604});
            Display2.drawText(Game.graphics, "\u5c0f\u63d0\u793a\uff1a", -1, 97, 15597476, 6362880, 20);
            // Line width is one character less than fits in 240 pixels; with a 12-pixel character
            // that is 19 characters per line.
            String[] wrapped = Display2.wrapText(GameText.elementTips[tipIndex], 240 / UiMetrics.charWidth - 1);
            for (int i = 0; i < wrapped.length; i++) {
                Display2.drawText(Game.graphics, wrapped[i], -1, 117 + i * 20, 15259487, 4600143, 20);
            }
            Display2.drawText(Game.graphics, "\u88c5\u8f7d\u4e2d......", -1, 300, 16777215, 0, 20);
            // Tips cycle: with 5 tips, index 4 goes back to 0 for the next load.
            tipIndex++;
            tipIndex %= GameText.elementTips.length;
            loadStep = 3;
        } else if (loadStep == 3) {
            // Besides the wait, setFrameWait clears all key state, so presses made during loading
            // do not carry into the stage.
            setFrameWait(3);
            hud.reset();
            releaseResources(true);
            story.loadScriptData(Game.mapId);
            TileMap.loadMap("/m_date/p" + Game.mapId + ".DAT");
            Game.viewX = 0;
            Game.viewY = 0;
            SceneController.initScene();
            if (hpFrame == null) {
                hpFrame = unnamed.ImageLoader.load("/UI/hpkuang.png");
            }
            // mapId/100 is the area. The map table covers areas 0 to 7, with areas 4 and 7
            // reusing sets 2 and 3; a mapId of 800 or more would overflow the table.
            int area = Game.mapId / 100;
            // For example, mapId 402 is area 4, which uses set 2 and loads map2_1 to map2_3.
            int[] areaIndices = new int[]{0, 1, 2, 3, 2, 5, 6, 3};
            TileMap.load("/m_image/map" + areaIndices[area] + "_1.png", "/m_image/map" + areaIndices[area] + "_2.png",
                    "/m_image/map" + areaIndices[area] + "_3.png", false);
            if (area == 1) {
                // Only area 1 gets the light CG.
                cgImages[1] = unnamed.ImageLoader.load("/CG/light.png");
            }
            // Actor images follow the map script just loaded and the current element, so both run
            // after loadScriptData and loadMap.
            loadActorImages();
            loadStageImages();
            scene.resetScene();
            HudScreen.pickDominantElement();
            scene.updateScene();
            loadStep = 4;
        } else if (loadStep == 4) {
            // The story for the map is not loaded while Game.blockInput is set.
            if (!Game.blockInput) {
                StoryScript.loadStory(Game.mapId);
            }
            story.flushPending();
            story.runScript();
            loadStep = 5;
        } else if (loadStep == 5) {
            // Any dialog started by the story must be finished before the fade-in starts.
            if (Game.dialogOpen) {
                runDialog();
            } else {
                Painter.startFadeIn();
                loadStep = 8;
            }
        } else if (loadStep == 8) {
            TileMap.render(Game.viewX, Game.viewY, Game.graphics);
            scene.drawScene();
            if (!Painter.drawFade(Game.graphics)) {
                loadStep = 9;
            }
        } else if (loadStep == 9) {
            // loadStep goes back to 0 so that the next entry to state 2 starts from the beginning.
            loadStep = 0;
            playMusic(1);
            state = 7;
        }
    }

    /**
     * Option 0 is the title track and 1 the stage track. In area 1 the stage track is path 1 when
     * flags[22] is 1 and path 2 otherwise; other areas use path 3. With sound off, every option
     * stops the music, which is how turning sound off silences it.
     */
    private static void playMusic(int option) {
        if (Game.soundOn) {
            switch (option) {
                case 0:
                    music.play(GameText.musicPaths[0], true, 1);
                    break;
                case 1:
                    if (Game.mapId / 100 == 1) {
                        if (GameState.flags[22] == 1) {
                            music.play(GameText.musicPaths[1], true, 1);
                        } else {
                            music.play(GameText.musicPaths[2], true, 1);
                        }
                    } else {
                        music.play(GameText.musicPaths[3], true, 1);
                    }
                    break;
                default:
                    break;
            }
        } else {
            music.stop();
        }
    }

    /**
     * Stops music and raises the pause overlay unless state is 87; the loop is paused either way.
     * resumeGame only clears loopPaused, so the overlay stays until keyToMask sees a key.
     */
    public static void pauseGame() {
        if (state != 87) {
            music.stop();
            Game.pauseScreen = true;
        }
        Game.loopPaused = true;
    }

    public static void resumeGame() {
        Game.loopPaused = false;
    }

    /**
     * Sets the frame wait and clears all three key words, dropping any press or hold in progress.
     */
    public static void setFrameWait(int count) {
        Game.frameWait = count;
        Game.keysLast = 0;
        Game.keysPressed = 0;
        Game.keysDown = 0;
    }

    public static void setInputMask(int mask) {
        inputMask = mask;
    }

    /**
     * Turns a key code into a bit mask. While the pause overlay is up, any key only closes it and
     * returns 0, restarting the last track unless sound is off or state is 9 or 20. Codes -1 to -5
     * carry their own bit plus a digit's bit, for example -1 gives 0x404, which contains key 2's
     * 4, so one mask test covers both. Digits give bits 1 to 512, * gives 0x40000 and # gives
     * 0x80000.
     */
    public static int keyToMask(int keyCode) {
        if (Game.pauseScreen) {
            Game.pauseScreen = false;
            if (Game.soundOn && state != 9 && state != 20) {
                music.play(music.lastTrack, music.lastLoop, 1);
            }
            return 0;
        }
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16416;
            case -4:
                return 8256;
            case -3:
                return 4112;
            case -2:
                return 2304;
            case -1:
                return 1028;
            default:
                switch (keyCode) {
                    case 35:
                        return 524288;
                    case 42:
                        return 262144;
                    case 48:
                        return 1;
                    case 49:
                        return 2;
                    case 50:
                        return 4;
                    case 51:
                        return 8;
                    case 52:
                        return 16;
                    case 53:
                        return 32;
                    case 54:
                        return 64;
                    case 55:
                        return 128;
                    case 56:
                        return 256;
                    case 57:
                        return 512;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Reports whether keys contain any bit of mask. The key is not cleared, so several tests in
     * one frame can match the same press. With an input mask active, a match replaces it with
     * 0x100000, a bit that no keyToMask result has, so every later key check is blocked until
     * setInputMask sets a new mask.
     */
    private static boolean consumeInput(int keys, int mask) {
        if ((keys & mask) != 0) {
            if (inputMask > 0) {
                inputMask = 1048576;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests the wanted mask, not the pressed keys, against the input mask, and then looks for it
     * in this frame's new presses. Unlike the direction helpers below, it ignores dialogs,
     * cutscenes and blockInput.
     */
    public static boolean checkInput(int mask) {
        if (isInputBlocked(mask)) {
            return false;
        }
        return consumeInput(Game.keysPressed, mask);
    }

    /**
     * Plain test of this frame's new presses: it ignores the input mask and never changes it.
     */
    public static boolean hasInput(int mask) {
        if ((Game.keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only answers while no dialog, cutscene or input block is active. pressed picks new presses
     * (keysPressed) or held keys (keysLast, which paint set equal to keysDown). The key bits
     * themselves are checked against the input mask.
     */
    static boolean checkFire(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = pressed ? Game.keysPressed : Game.keysLast;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 16416);
        }
        return false;
    }

    static boolean checkDown(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = pressed ? Game.keysPressed : Game.keysLast;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 2304);
        }
        return false;
    }

    static boolean checkUp(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            // Up always tests new presses, whatever pressed says.
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 1028);
        }
        return false;
    }

    static boolean checkLeft(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = pressed ? Game.keysPressed : Game.keysLast;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 4112);
        }
        return false;
    }

    static boolean checkRight(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = pressed ? Game.keysPressed : Game.keysLast;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 8256);
        }
        return false;
    }

    /**
     * The number key checks, like checkUp, always test new presses and only under the same dialog,
     * cutscene and block conditions.
     */
    static boolean checkKey1(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 2);
        }
        return false;
    }

    static boolean checkKey3(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 8);
        }
        return false;
    }

    static boolean checkKey7(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 128);
        }
        return false;
    }

    static boolean checkKey9(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 512);
        }
        return false;
    }

    static boolean checkKey0(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 1);
        }
        return false;
    }

    static boolean checkStar(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 262144);
        }
        return false;
    }

    static boolean checkPound(boolean pressed) {
        if (!Game.dialogOpen && !story.inCutscene && !Game.blockInput) {
            int keys = Game.keysPressed;
            if (isInputBlocked(keys)) {
                return false;
            }
            return consumeInput(keys, 524288);
        }
        return false;
    }

    /**
     * Held-state test of 0x8000 taken from keysLast, with no mask or dialog checks.
     */
    static boolean isSoftLeftHeld(boolean pressed) {
        int keys = Game.keysLast;
        if ((keys & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The is... helpers are raw bit tests with no input mask, dialog or cutscene checks and no
     * effect on the mask. All except isFireDown look at new presses only.
     */
    static boolean isFireDown(boolean pressed) {
        int keys = pressed ? Game.keysPressed : Game.keysLast;
        if ((keys & 0x4020) != 0) {
            return true;
        }
        return false;
    }

    static boolean isDownPressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 0x900) != 0) {
            return true;
        }
        return false;
    }

    static boolean isUpPressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 0x404) != 0) {
            return true;
        }
        return false;
    }

    static boolean isLeftPressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 0x1010) != 0) {
            return true;
        }
        return false;
    }

    static boolean isRightPressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKey7Pressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 0x80) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKey9Pressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 0x200) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKey0Pressed(boolean pressed) {
        int keys = Game.keysPressed;
        if ((keys & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Blocks when a mask is set and shares no bit with keys. With inputMask 0x10, keys 0x1010 pass
     * and keys 0x404 are blocked.
     */
    private static boolean isInputBlocked(int keys) {
        if (inputMask > 0 && (inputMask & keys) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds animations 0 to 66 from /anim/<id>.anim and sizes actorImages to the same 67 slots,
     * since an animation's imageIndex indexes that array.
     */
    private void loadAnimations() {
        Game.animations = new SpriteFrames[67];
        actorImages = new Image[67];
        for (int i = 0; i < 67; i++) {
            SpriteFrames anim = new SpriteFrames();
            Game.animations[i] = anim;
            loadAnim(i, anim);
        }
    }

    /**
     * Fills anim from /anim/<id>.anim. Negative ids are used for UI animations: -2 for the menu
     * and -1 for the muster animation. A failed load is only printed, and anim keeps whatever the
     * load had set before the error.
     */
    private void loadAnim(int id, SpriteFrames anim) {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer("/anim/").append(id).append(".anim").toString()));
            anim.load(stream, id);
            stream.close();
        } catch (Exception exception) {
            System.out.println(new StringBuffer("LoadAnim:err-ID=").append(id).toString());
        }
    }

    /**
     * Lets other code ask paint for the blit with anchor 0 or for the transition step, starting
     * from the next frame.
     */
    final void setRendering(boolean rendering) {
        isRendering = rendering;
    }

    /**
     * Builds the reward reel for the current region, the stage record and the difficulty, then
     * switches to state 51. Prizes occupy indices 2 to valIndex-1, and valIndex ends at length
     * plus 2: 15, 20 or 22 for lengths 13, 18 and 20. The array's five spare entries hold the wrap
     * copies.
     */
    private void prepareSlotScene() {
        int region = GameState.region;
        int rank = GameState.getRecord();
        // Difficulty is offset by 1, so difficulty 0 still gives nonzero crystal amounts.
        int difficulty = GameState.difficulty + 1;
        slotValues = null;
        System.gc();
        slotOffset = 0;
        slotScroll = 0;
        slotPhase = 0;
        int length = slotLengths[region][rank];
        slotValues = new int[length + 5];

        int valIndex = 2;
        for (int i = 0; i < 8; i++) {
            // Example: region 2, rank 1 and difficulty 0 (factor 1) give -(2*1*2*20) = -80, so
            // eight entries of 80 crystals.
            slotValues[i + 2] = -(region * difficulty * (rank + 1) * 20);
        }
        valIndex += 8;
        // Entries 10..14 hold a larger crystal amount; for example region 1, difficulty 1, rank 0
        // gives -50 here and -20 above.
        for (int i = 0; i < 5; i++) {
            slotValues[i + 10] = -(region * difficulty * (rank + 1) * 50);
        }
        valIndex += 5;
        // Lengths 18 and 20 add five resource entries from slotStarts, and length 20 adds two more
        // from slotExtras. Row 0 has length 0 and is never read for filling, so region 0 would
        // leave only the two crystal groups.
        if (length > 13) {
            for (int i = 0; i < 5; i++) {
                // For region 2, rank 1, all five entries hold resource id 5.
                slotValues[i + 15] = slotStarts[region][rank];
            }
            valIndex += 5;
            if (length > 18) {
                for (int i = 0; i < 2; i++) {
                    slotValues[i + 20] = slotExtras[region][rank];
                }
                valIndex += 2;
            }
        }

        // Three passes of Random2.shuffle over the prize range; the wrap entries are filled
        // afterwards, so they copy the shuffled order.
        unnamed.Random2.shuffle(slotValues, 2, valIndex - 1);
        unnamed.Random2.shuffle(slotValues, 2, valIndex - 1);
        unnamed.Random2.shuffle(slotValues, 2, valIndex - 1);
        // Wrap the reel: the first two and last three slots mirror the opposite end.
        slotValues[0] = slotValues[valIndex - 2];
        slotValues[1] = slotValues[valIndex - 1];

        // With length 18 the array has 23 entries and valIndex is 20, so indices 20 to 22 repeat 2
        // to 4. The top row reaches at most length-1 and six rows are drawn, so the last index
        // read is length+4, the final entry.
        slotValues[valIndex++] = slotValues[2];
        slotValues[valIndex++] = slotValues[3];
        slotValues[valIndex] = slotValues[4];
        state = 51;
    }

    /**
     * Draws six reel rows of 22 pixels starting at slotOffset, shifted up by slotScroll, and
     * advances slotPhase. Phase 0 waits for confirm, 1 speeds up, 2 slows down and stops on a
     * prize, and 3 waits for the prize notice and then opens the world map.
     */
    private void runSlotScene() {
        Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
        int region = GameState.region;
        int rank = GameState.getRecord();
        Painter.drawImage(Game.graphics, splashImages[2], 32, 56);
        hud.drawTile(0, 0, 68);
        Painter.drawPanel(Game.graphics, 69, 103, 100, 115);
        for (int j = 0; j < 6; j++) {
            // A negative entry is drawn as its crystal amount, and any other entry as the
            // resource's name.
            if (slotValues[j + slotOffset] < 0) {
                Display2.drawTextShadow(Game.graphics, new StringBuffer(String.valueOf(-slotValues[j + slotOffset])).append("\u6c34\u6676").toString(), -1,
                        104 - slotScroll + ((22 - UiMetrics.lineHeight) >> 1) + j * 22, 13223101, 1778207, 20);
            } else {
                Display2.drawTextShadow(Game.graphics, GameState.getResName(slotValues[j + slotOffset]), -1,
                        104 - slotScroll + ((22 - UiMetrics.lineHeight) >> 1) + j * 22, 13223101, 1778207, 20);
            }
        }
        // frameTick selects one of three animation tiles.
        hud.drawTile(0, 0, 69 + frameTick);
        switch (slotPhase) {
            case 0:
                drawTextCenter("\u5f00\u59cb", null);
                if (checkInput(49184)) {
                    // The spin starts from speed 0 with no target, unless flag 10 forces one.
                    spinSpeed = 0;
                    slotPhase = 1;
                    targetSlot = -1;
                    // While flag 10 is 2 the spin is fixed to stop on value 0.
                    if (GameState.flags[10] == 2) {
                        targetSlot = 0;
                        GameState.flags[10]++;
                        return;
                    }
                }
                break;

            case 1:
                if (unnamed.Random2.chance(3)) {
                    frameTick++;
                    frameTick %= 3;
                }
                // Speed rises by one pixel per frame up to 11.
                if (spinSpeed < 11) {
                    spinSpeed++;
                }
                slotScroll += spinSpeed;
                // Each time a whole row has scrolled past, the reel moves one entry, wrapping at
                // the reel length.
                if (slotScroll >= 22) {
                    slotScroll -= 22;
                    slotOffset++;
                    if (slotOffset >= slotLengths[region][rank]) {
                        slotOffset = 0;
                    }
                }
                drawTextCenter("\u505c\u6b62", null);
                // Confirm starts the slowdown; the return skips the rest of this frame.
                if (checkInput(49184)) {
                    slotPhase = 2;
                    return;
                }
                break;

            case 2:
                if (unnamed.Random2.chance(3)) {
                    frameTick++;
                    frameTick %= 3;
                }
                // Speed falls by one per frame down to 1, so the reel keeps creeping until it
                // stops.
                if (spinSpeed > 1) {
                    spinSpeed--;
                }
                slotScroll += spinSpeed;
                if (slotScroll >= 22) {
                    slotScroll -= 22;
                    slotOffset++;
                    if (slotOffset >= slotLengths[region][rank]) {
                        slotOffset = 0;
                    }
                }
                // A stop can only happen when the reel is row-aligned (slotScroll 0); at speed 1
                // that is every 22 frames. The prize is the entry in the third drawn row, index
                // 2+slotOffset. Without a target, each aligned moment stops only if
                // Random2.chance(3) holds. With a target, the reel keeps turning until the entry's
                // absolute value matches it.
                if (slotScroll == 0 && (targetSlot >= 0 || unnamed.Random2.chance(3))) {
                    int abs = Math.abs(slotValues[2 + slotOffset]);
                    if (targetSlot < 0 || targetSlot == abs) {
                        if (slotValues[2 + slotOffset] < 0) {
                            // A negative entry pays its amount as gold, for example -80 adds 80.
                            HudScreen.showNotice(new StringBuffer("\u606d\u559c\u83b7\u5f97\uff1a").append(abs).append("\u6c34\u6676").toString());
                            GameState.addGold(abs);
                        } else {
                            HudScreen.showNotice(new StringBuffer("\u606d\u559c\u83b7\u5f97\uff1a").append(GameState.getResName(abs)).toString());
                            if (targetSlot >= 0) {
                                // A forced prize is inserted at the front of list 0; a random
                                // resource prize is added to the owned count instead.
                                GameState.insertItemFront(0, abs);
                            } else {
                                GameState.addOwned(abs, 1);
                            }
                        }
                        frameTick = 0;
                        slotPhase = 3;
                        spinSpeed = 0;
                        targetSlot = -1;
                        return;
                    }
                }
                break;

            case 3:
                // The prize notice stays up while Game.dialogOpen is set; after that the world map
                // opens.
                if (Game.dialogOpen) {
                    HudScreen.drawNoticeBox(176);
                    return;
                }
                enterMapScene();
                break;

            default:
                break;
        }
    }

    static void showStageResults() {
        // The results screen (state 50) draws over the map background with TileMap.active set.
        TileMap.active = true;
        state = 50;
    }

    /**
     * Ends the stage: the results and reel of the map's area, or the world map straight away in
     * area 0 (map ids below 200), whose reel table is empty.
     */
    final void endStage() {
        // region is the area minus one, for example mapId 305 gives region 2.
        GameState.region = Game.mapId / 100 - 1;
        if (Game.mapId < 200) {
            enterMapScene();
        } else {
            showStageResults();
        }
    }

    /**
     * Shared by store pages 2, 20 and 200: the panel, gold, the paged list (true selects the buy
     * layout) and the selected item's description. At 200 the description is not drawn.
     */
    private void drawBuyPanel(int x, int y) {
        Painter.drawImage(Game.graphics, splashImages[2], x, y);
        drawArrows(true, true);
        hud.drawTile(0, 0, 36);
        Painter.drawNumber(Game.graphics, moneyNumImage, GameState.gold, x + 92, y + 192, 7, 7, 2);
        hud.drawPagedRecords(Game.graphics, itemIds, x + 15, y + 97, 145, 78, true);
        if (itemIds != null && itemIds.length > 0 && storeMode < 100) {
            HudScreen.drawStatusText(GameState.describeItem(itemIds[hud.getScrollPosition()], 0, true, true), 122, 48, y + 33);
        }
    }

    /**
     * Like drawBuyPanel, but in the sell layout. With an empty list it shows a fixed no-item text
     * instead of a description.
     */
    private void drawSellPanel(int x, int y) {
        Painter.drawImage(Game.graphics, splashImages[2], x, y);
        drawArrows(true, true);
        hud.drawTile(0, 0, 36);
        Painter.drawNumber(Game.graphics, moneyNumImage, GameState.gold, x + 92, y + 192, 7, 7, 2);
        hud.drawPagedRecords(Game.graphics, itemIds, x + 15, y + 97, 145, 78, false);
        if (storeMode < 100) {
            if (itemIds != null && itemIds.length > 0) {
                HudScreen.drawStatusText(GameState.describeItem(itemIds[hud.getScrollPosition()], 0, true, true), 122, 48, y + 33);
                return;
            }
            HudScreen.drawStatusText("\u65e0\u7269\u54c1\u4fe1\u606f\u3002", 122, 48, y + 33);
        }
    }

    /**
     * Draws the quantity box and total for the selected item. Mode 0 multiplies getPrice by
     * buyCount, so a price of 15 and count 3 give 45. Mode 1 uses getSellPrice, and a negative
     * total is shown as 0. Back resets the count and returns to page 2 or 3; confirm goes on to
     * 200 or 300 and keeps the count.
     */
    private void runQuantityInput(int mode) {
        Painter.fillGradient(Game.graphics, 32, 130, 176, 60, new int[]{1778207, 14416364});
        Painter.fillGradient(Game.graphics, 34, 132, 172, 56, new int[]{14416364, 10542272});
        Game.graphics.setColor(7581604);
        Game.graphics.fillRect(36, 138, 64, 20);
        Game.graphics.fillRect(101, 138, 101, 20);
        Painter.drawImageRegion(Game.graphics, pointImage, 146, 129, 11, 11, 22, 0);
        Painter.drawImageRegion(Game.graphics, pointImage, 146, 155, 11, 11, 33, 0);
        Display2.drawText(Game.graphics, "\u6570\u91cf", 36 + ((64 - UiMetrics.font.stringWidth("\u6570\u91cf")) >> 1),
                138 + ((20 - UiMetrics.lineHeight) >> 1), 4600143, 10542272, 20);
        Display2.drawText(Game.graphics, String.valueOf(buyCount), 101 + ((101 - UiMetrics.font.stringWidth(String.valueOf(buyCount))) >> 1),
                138 + ((20 - UiMetrics.lineHeight) >> 1), 4600143, 10542272, 20);
        if (mode == 0) {
            Display2.drawText(Game.graphics,
                    new StringBuffer("\u603b\u8ba1").append(GameState.getPrice(itemIds[hud.getScrollPosition()]) * buyCount).append("\u6c34\u6676").toString(),
                    -1, 168, 16776967, 4600143, 20);
        } else if (mode == 1) {
            int total = GameState.getSellPrice(itemIds[hud.getScrollPosition()]) * buyCount;
            if (total < 0) {
                total = 0;
            }
            Display2.drawText(Game.graphics, new StringBuffer("\u603b\u8ba1").append(total).append("\u6c34\u6676").toString(), -1, 168,
                    16776967, 4600143, 20);
        }
        if (checkInput(65536)) {
            buyCount = 1;
            storeMode /= 10;
            return;
        }
        if (checkInput(49184)) {
            Display2.setTextReady(false);
            storeMode *= 10;
            return;
        }
        // Left or down (6416) lowers the count, but never below 1. Right or up (9284) raises it,
        // without limit when buying and only up to the owned count when selling.
        if (checkInput(6416)) {
            if (buyCount > 1) {
                buyCount--;
            }
        } else if (checkInput(9284)) {
            if (mode == 0) {
                buyCount++;
            } else if (mode == 1 && buyCount < GameState.getOwned(itemIds[hud.getScrollPosition()])) {
                buyCount++;
            }
        }
    }

    /**
     * Runs the confirmation for a buy (mode 0) or a sell (mode 1). While Game.dialogOpen is set,
     * the notice box is drawn until it reports done, and then storeMode is divided back to page 2
     * or 3. Answer 2 returns there at once. Either answer resets buyCount to 1.
     */
    private void runTradeConfirm(int mode) {
        if (mode == 0) {
            if (Game.dialogOpen) {
                if (HudScreen.drawNoticeBox(176)) {
                    storeMode /= 100;
                }
                return;
            }
            switch (hud.showConfirmDialog("\u662f\u5426\u8d2d\u4e70\uff1f", "\u662f", "\u5426")) {
                case 1: {
                    // The total must be affordable in full; otherwise nothing is spent and a
                    // failure notice is shown.
                    int price = GameState.getPrice(itemIds[hud.getScrollPosition()]) * buyCount;
                    if (GameState.hasGold(price)) {
                        GameState.spendGold(price);
                        GameState.addOwned(itemIds[hud.getScrollPosition()], buyCount);
                        HudScreen.showNotice(new StringBuffer("\u8d2d\u4e70\u6210\u529f\u3002\u83b7\u5f97").append(GameState.getResName(itemIds[hud.getScrollPosition()]))
                                .append("x").append(buyCount).toString());
                    } else {
                        HudScreen.showNotice("\u8d2d\u4e70\u5931\u8d25\uff0c\u6c34\u6676\u4e0d\u8db3\u3002");
                    }
                    buyCount = 1;
                    return;
                }
                case 2:
                    storeMode /= 100;
                    buyCount = 1;
                    Display2.setTextReady(false);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 1) {
            if (Game.dialogOpen) {
                if (HudScreen.drawNoticeBox(176)) {
                    storeMode /= 100;
                }
                return;
            }
            int answer = hud.showConfirmDialog("\u662f\u5426\u5356\u51fa\uff1f", "\u662f", "\u5426");
            System.out.println(new StringBuffer("ID=").append(itemIds[hud.getScrollPosition()]).append("MAX=").append(itemIds.length).toString());
            switch (answer) {
                case 1: {
                    // Only a positive total is paid. The sold items are removed and the list is
                    // rebuilt by collectAllItems with the scroll reset, so the list matches what
                    // is still owned.
                    int price = GameState.getSellPrice(itemIds[hud.getScrollPosition()]) * buyCount;
                    if (price > 0) {
                        GameState.addGold(price);
                        GameState.removeOwned(itemIds[hud.getScrollPosition()], buyCount, -1);
                        hud.resetScroll();
                        HudScreen.showNotice(new StringBuffer("\u51fa\u552e\u6210\u529f\uff0c\u83b7\u5f97").append(price)
                                .append("\u6c34\u6676\u3002").toString());
                        itemIds = null;
                        collectAllItems();
                    } else {
                        HudScreen.showNotice("\u6b64\u7269\u54c1\u65e0\u6cd5\u51fa\u552e\u3002");
                    }
                    buyCount = 1;
                    return;
                }
                case 2:
                    storeMode /= 100;
                    buyCount = 1;
                    Display2.setTextReady(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Two passes: the first counts the items whose flags have bit 4, the second fills itemIds with
     * those ids in ascending order. When none match, itemIds is not assigned.
     */
    private void collectItemIndices() {
        int count = 0;
        for (int j = 0; j < GameState.getItemDataCount(); j++) {
            if ((GameState.getFlags(j) & 4) != 0) {
                count++;
            }
        }

        if (count == 0) {
            return;
        }
        itemIds = new short[count];
        int k = 0;
        for (short id = 0; id < GameState.getItemDataCount(); id++) {
            if ((GameState.getFlags(id) & 4) == 0) {
                continue;
            }
            itemIds[k] = id;
            k++;
        }
    }

    /**
     * Concatenates the ids of the three owned lists, kinds 0, 1 and 2 of getItemId, in that order.
     * With 2 items, 3 resources and 1 stuff, indices 0-1, 2-4 and 5 are filled. When all three are
     * empty, itemIds is not assigned.
     */
    private void collectAllItems() {
        int totalCount = 0;
        totalCount += GameState.getItemTypeCount();
        totalCount += GameState.getResourceTypeCount();
        totalCount += GameState.getStuffTypeCount();
        if (totalCount == 0) {
            return;
        }
        itemIds = new short[totalCount];
        int i = 0;
        for (; i < GameState.getItemTypeCount(); i++) {
            itemIds[i] = GameState.getItemId(0, i);
        }

        int j = i;
        for (; i < j + GameState.getResourceTypeCount(); i++) {
            itemIds[i] = GameState.getItemId(1, i - j);
        }

        int k = i;
        for (; i < k + GameState.getStuffTypeCount(); i++) {
            itemIds[i] = GameState.getItemId(2, i - k);
        }
    }

    /**
     * Opens the store at its menu with the cursor on the first item.
     */
    final void openStore() {
        storeMode = 0;
        storeCursor = 0;
        state = 14;
    }

    /**
     * Drops every animation image, since keepBaseAnimations is false, records filmId and switches
     * to state 4.
     */
    public final void enterSubScene(int id) {
        releaseResources(false);
        filmId = id;
        state = 4;
    }

    /**
     * Stops music, frees the stage resources, loads the world map picture and switches to state
     * 19. A story left for GameState.lastMapId is loaded once, and the id is then cleared to -1.
     */
    public final void enterMapScene() {
        music.stop();
        releaseResources(true);
        mapBackground = unnamed.ImageLoader.load("/UI/mapworld.png");
        TileMap.active = true;
        state = 19;
        if (GameState.lastMapId >= 0) {
            StoryScript.loadStory(GameState.lastMapId);
            GameState.lastMapId = -1;
        }
    }

    /**
     * Draws the world map with an overlay for each region from 1 upward, markers at the last stage
     * and at the current region, and the region's name. A dialog or queued message takes over
     * input. Otherwise confirm on an open region enters it, through a difficulty choice once it
     * has progress, and the direction keys move between regions with wrap-around.
     */
    private void runMapScene() {
        Painter.drawImage(Game.graphics, mapBackground, 0, 0);
        // regionStates 0 means the area is open. A value of 2 to 9 blinks the area while counting
        // down to 1, which is then forced to 0. A value of 10 or more hides the area, and so does
        // a value of 1.
        for (int i = 1; i < GameState.regionStates.length; i++) {
            if (GameState.regionStates[i] < 10) {
                if (GameState.regionStates[i] == 0) {
                    hud.drawTileAt(0, 0, i + 36);
                    // Region i with progress p draws base tile 45 and p record tiles. Record j
                    // uses tile 46 + 3j + records[i][j], so a second record of 2 uses tile 51.
                    if (GameState.progress[i] > 0) {
                        hud.drawTileAt(hotspotCoords[i << 1], hotspotCoords[(i << 1) + 1] - 4, 45);
                        for (int j = 0; j < GameState.progress[i]; j++) {
                            hud.drawTileAt(hotspotCoords[i << 1], hotspotCoords[(i << 1) + 1] - 4, 46 + j * 3 + GameState.records[i][j]);
                        }
                    }
                } else if (GameState.regionStates[i] > 1 && GameState.regionStates[i] <= 9) {
                    // Newly opened area blinks while its counter runs down.
                    if (GameState.regionStates[i] % 2 == 0) {
                        hud.drawTileAt(0, 0, i + 36);
                    }
                    GameState.regionStates[i]--;
                    if (GameState.regionStates[i] == 1) {
                        GameState.regionStates[i] = 0;
                    }
                }
            }
        }
        if (GameState.lastStageId >= 0) {
            // The last stage marker alternates between tiles 55 and 56 through frameTick.
            hud.drawTileAt(hotspotCoords[GameState.lastStageId << 1], hotspotCoords[(GameState.lastStageId << 1) + 1], 55 + frameTick);
        }
        // The current region's marker alternates between tiles 43 and 44.
        hud.drawTileAt(hotspotCoords[GameState.region << 1], hotspotCoords[(GameState.region << 1) + 1], 43 + frameTick);
        if (unnamed.Random2.chance(3)) {
            frameTick++;
            frameTick %= 2;
        }
        Display2.drawText(Game.graphics, GameText.regionNames[GameState.region], -1, 286 + ((22 - UiMetrics.lineHeight) >> 1), 16777165, 4923904, 20);
        if (Game.dialogOpen) {
            runDialog();
            return;
        }
        if (hud.messageQueued) {
            hud.showQueuedMessage();
            return;
        }
        // While the choice is open, the script and map navigation do not run.
        if (choiceOpen) {
            int difficultyChoice = 0;
            switch (GameState.progress[GameState.region]) {
                case 1:
                    // Progress 1 offers two choices through the yes/no dialog; progress 2 or 3
                    // draws three buttons with focus 0 to 2.
                    difficultyChoice = hud.showYesNoDialog("\u7b80\u5355", "\u666e\u901a");
                    break;
                case 2:
                case 3: {
                    String hard = "\u75af\u72c2";
                    String normal = "\u666e\u901a";
                    String easy = "\u7b80\u5355";
                    Painter.fillGradient(Game.graphics, 38, 139, 164, 42, new int[]{1778207, 14416364});
                    Painter.fillGradient(Game.graphics, 41, 142, 158, 36, new int[]{14416364, 7581604});
                    if (hud.buttonFocus == 0) {
                        Painter.fillGradient(Game.graphics, 46, 149, 46, 25, new int[]{0, 12630930});
                    } else if (hud.buttonFocus == 1) {
                        Painter.fillGradient(Game.graphics, 92, 149, 46, 25, new int[]{0, 12630930});
                    } else if (hud.buttonFocus == 2) {
                        Painter.fillGradient(Game.graphics, 138, 149, 46, 25, new int[]{0, 12630930});
                    }
                    Display2.drawTextShadow(Game.graphics, easy, 46 + ((46 - UiMetrics.font.stringWidth(easy)) >> 1),
                            149 + ((25 - UiMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
                    Display2.drawTextShadow(Game.graphics, normal, 92 + ((46 - UiMetrics.font.stringWidth(normal)) >> 1),
                            149 + ((25 - UiMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
                    Display2.drawTextShadow(Game.graphics, hard, 138 + ((46 - UiMetrics.font.stringWidth(hard)) >> 1),
                            149 + ((25 - UiMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
                    // Confirm maps focus 0, 1 and 2 to choices 1, 2 and 3 and resets the focus for
                    // the next time.
                    if (checkInput(0x8000 | 0x4020)) {
                        Display2.setTextReady(false);
                        if (hud.buttonFocus == 0) {
                            hud.buttonFocus = 0;
                            difficultyChoice = 1;
                        } else if (hud.buttonFocus == 1) {
                            hud.buttonFocus = 0;
                            difficultyChoice = 2;
                        } else {
                            hud.buttonFocus = 0;
                            difficultyChoice = 3;
                        }
                        break;
                    }
                    // Left and right move the focus between 0 and 2 without wrapping; no choice is
                    // made on that frame.
                    if (checkInput(4112)) {
                        if (hud.buttonFocus > 0) {
                            hud.buttonFocus--;
                        }
                    } else if (checkInput(8256) && hud.buttonFocus < 2) {
                        hud.buttonFocus++;
                    }
                    difficultyChoice = 0;
                    break;
                }
                default:
                    break;
            }
            // Choice c sets difficulty c-1 and loads the region's first map: region 2 becomes
            // mapId 301, entered through portal 1 in state 2.
            if (difficultyChoice > 0) {
                GameState.difficulty = difficultyChoice - 1;
                Game.mapId = (GameState.region + 1) * 100 + 1;
                Game.entryPortal = 1;
                choiceOpen = false;
                state = 2;
            }
            if (checkInput(65536)) {
                choiceOpen = false;
            }
            return;
        }
        story.runScript();
        // While the script blocks input, no map key is read.
        if (Game.blockInput) {
            return;
        }
        if (checkInput(49184)) {
            // Only open regions (state 0) can be entered. Without progress the region starts at
            // difficulty 0 with no choice shown.
            if (GameState.regionStates[GameState.region] == 0) {
                if (GameState.progress[GameState.region] > 0) {
                    choiceOpen = true;
                    return;
                }
                GameState.difficulty = 0;
                Game.mapId = (GameState.region + 1) * 100 + 1;
                Game.entryPortal = 1;
                state = 2;
            }
        } else if (checkInput(6416)) {
            GameState.region--;
            if (GameState.region < 0) {
                GameState.region = GameState.regionStates.length - 1;
            }
        } else if (checkInput(9284)) {
            GameState.region++;
            if (GameState.region >= GameState.regionStates.length) {
                GameState.region = 0;
            }
        }
    }

    /**
     * Opens the HUD menu (state 17) drawn over the map background.
     */
    public final void openHudMenu() {
        TileMap.active = true;
        state = 17;
    }

    /**
     * Only one element sprite (54+element) is kept at a time. Actor 4 has an element variant except
     * for element 4, where it stays null.
     */
    static void loadStageImages() {
        // The old element sprites and actor 4 are cleared and gc is requested before the new
        // images load.
        for (int i = 54; i <= 58; i++) {
            actorImages[i] = null;
            Game.animations[i].image = null;
        }
        actorImages[4] = null;
        Game.animations[4].image = null;
        System.gc();
        // For example, element 2 loads Actor56 and Actor4-2.
        int stageActor = 54 + GameState.element;
        actorImages[stageActor] = unnamed.ImageLoader.load("/m_s_image/Actor" + stageActor + ".png");
        Game.animations[stageActor].loadImage();
        if (GameState.element != 4) {
            actorImages[4] = unnamed.ImageLoader.load("/m_s_image/Actor4-" + GameState.element + ".png");
            Game.animations[4].loadImage();
        }
    }

    /**
     * Draws the left and right arrow cells, each 15 pixels square, from titleImage at fixed places
     * near the bottom of the panel.
     */
    public final void drawArrows(boolean left, boolean right) {
        if (left) {
            Painter.drawImageRegion(Game.graphics, titleImage, 45, 247, 15, 15, 0, 0);
        }
        if (right) {
            Painter.drawImageRegion(Game.graphics, titleImage, 178, 247, 15, 15, 15, 0);
        }
    }

    /**
     * Centres text within 42 pixels from x 32, one line height above y 264, where the reel's start
     * and stop labels go.
     */
    private static void drawTextCenter(String text, String unused) {
        Display2.drawText(Game.graphics, text, 32 + ((42 - UiMetrics.font.stringWidth(text)) >> 1), 264 - UiMetrics.lineHeight, 15597476, 6362880, 20);
    }

    /**
     * Remembers the current state so that back, and the backdrop choice in runSaveMenu, refer to
     * it.
     */
    public static void openSaveMenu() {
        Game.previousState = state;
        state = 18;
    }

    private void runSaveMenu() {
        // From the title (previousState 5) the list is drawn over the title backdrop; otherwise it
        // is drawn over the map background.
        if (Game.previousState == 5) {
            drawBackdrop();
        } else {
            Painter.drawImage(Game.graphics, TileMap.images[2], 0, 0);
        }
        // Three slots 82 pixels apart, each 195 by 76 starting at y 43; the slot under the cursor
        // gets inverted colours.
        for (int i = 0; i < 3; i++) {
            Game.graphics.setColor(0);
            if (i != saveSlotCursor) {
                Painter.fillAlphaRect(Game.graphics, 22, 43 + i * 82, 195, 76, 2130706432);
            } else {
                Painter.fillAlphaRect(Game.graphics, 22, 43 + i * 82, 195, 76, Integer.MAX_VALUE);
            }
            int textColor;
            int shadowColor;
            if (saveSlotCursor == i) {
                Game.graphics.setColor(16777215);
                textColor = 0;
                shadowColor = 12369084;
            } else {
                Game.graphics.setColor(0);
                textColor = 15597476;
                shadowColor = 7553536;
            }
            Game.graphics.drawRect(22, 43 + i * 82, 195, 76);
            if (GameState.saveExists[i]) {
                Display2.drawText(Game.graphics, new StringBuffer("\u5173\u5361\uff1a").append(GameText.regionNames[GameState.savedRegions[i]]).toString(),
                        24, 45 + i * 82, textColor, shadowColor, 20);
                // Minutes below 10 get a leading zero, so 7 is shown as 07.
                Display2.drawText(Game.graphics,
                        new StringBuffer("\u65f6\u95f4\uff1a").append(GameState.savedMonths[i]).append("\u6708").append(GameState.savedDays[i])
                                .append("\u65e5 ").append(GameState.savedHours[i]).append(":").append(GameState.savedMinutes[i] < 10 ? "0" : "")
                                .append(GameState.savedMinutes[i]).toString(),
                        24, 45 + UiMetrics.lineHeight + i * 82, textColor, shadowColor, 20);
            } else {
                Display2.drawText(Game.graphics, "\u65e0\u5b58\u6863\u8bb0\u5f55", -1, 43 + ((76 - UiMetrics.lineHeight) >> 1) + i * 82,
                        textColor, shadowColor, 20);
            }
        }
        Display2.drawSoftKeys(Game.graphics, "\u786e\u5b9a", "\u8fd4\u56de");
        // Sub-states: 0 browse, 1 save-or-load choice, 2 load confirm, 3 delete confirm, 4
        // overwrite confirm, 5 load-or-delete choice, 6 new game confirm, 7 save confirm.
        switch (saveMenuState) {
            case 0:
                // Confirm picks the dialog from two facts: whether the slot holds a save and
                // whether the menu was opened to load. A save in load mode gives 5, a save
                // otherwise gives 1, an empty slot in load mode gives 6, and an empty slot
                // otherwise gives 7.
                if (checkInput(49184)) {
                    if (GameState.saveExists[saveSlotCursor]) {
                        Display2.setTextReady(false);
                        if (loadPending) {
                            saveMenuState = 5;
                        } else {
                            saveMenuState = 1;
                        }
                    } else if (loadPending) {
                        saveMenuState = 6;
                    } else {
                        saveMenuState = 7;
                    }
                } else if (checkInput(65536)) {
                    state = Game.previousState;
                    loadPending = false;
                }
                // The cursor wraps over the three slots.
                if (checkInput(5140)) {
                    saveSlotCursor--;
                    if (saveSlotCursor < 0) {
                        saveSlotCursor = 2;
                    }
                    break;
                }
                if (checkInput(10560)) {
                    saveSlotCursor++;
                    if (saveSlotCursor > 2) {
                        saveSlotCursor = 0;
                    }
                }
                break;

            case 1: {
                // In this choice, answer 2 leads to the load confirm (2) and answer 1 to the
                // overwrite confirm (4).
                int answer = hud.showYesNoDialog("\u5b58\u50a8", "\u8bfb\u53d6");
                if (answer == 2) {
                    Display2.setTextReady(false);
                    saveMenuState = 2;
                } else if (answer == 1) {
                    Display2.setTextReady(false);
                    saveMenuState = 4;
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            case 2: {
                int answer = hud.showConfirmDialog("\u8bfb\u53d6\u6b64\u5b58\u6863\u8bb0\u5f55\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                if (answer == 1) {
                    // Loading from the HUD menu also resets its page. The game state is reset
                    // before the save is read over it, and the stage is then loaded through state
                    // 2.
                    if (Game.previousState == 17) {
                        Game.hudPage = 0;
                    }
                    resetGameState(true);
                    GameState.loadGame(saveSlotCursor);
                    Display2.setTextReady(false);
                    state = 2;
                    saveMenuState = 0;
                    loadPending = false;
                } else if (answer == 2) {
                    saveMenuState = 0;
                    Display2.setTextReady(false);
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            case 3: {
                int answer = hud.showConfirmDialog("\u5220\u9664\u6b64\u5b58\u6863\u8bb0\u5f55\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                if (answer == 1) {
                    try {
                        // The record store name is saveName followed by the slot index, so slot 1
                        // uses saveName plus 1. A failed delete is ignored, and the slot is still
                        // marked empty.
                        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(GameState.saveName)).append(saveSlotCursor).toString());
                    } catch (RecordStoreException exception) {
                    }
                    GameState.saveExists[saveSlotCursor] = false;
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                } else if (answer == 2) {
                    saveMenuState = 0;
                    Display2.setTextReady(false);
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            case 4: {
                int answer = hud.showConfirmDialog("\u8986\u76d6\u6b64\u5b58\u6863\u8bb0\u5f55\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                if (answer == 1) {
                    Display2.setTextReady(false);
                    GameState.saveGame(saveSlotCursor);
                    saveMenuState = 0;
                } else if (answer == 2) {
                    saveMenuState = 0;
                    Display2.setTextReady(false);
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            case 5: {
                int answer = hud.showYesNoDialog("\u8bfb\u53d6", "\u5220\u9664");
                if (answer == 1) {
                    Display2.setTextReady(false);
                    saveMenuState = 2;
                } else if (answer == 2) {
                    Display2.setTextReady(false);
                    saveMenuState = 3;
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            case 6: {
                // A new game uses the defaults that resetGameState sets, starting from map 101.
                int answer = hud.showConfirmDialog("\u5f00\u59cb\u65b0\u7684\u6e38\u620f\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                if (answer == 1) {
                    if (Game.previousState == 17) {
                        Game.hudPage = 0;
                    }
                    resetGameState(true);
                    Display2.setTextReady(false);
                    state = 2;
                    saveMenuState = 0;
                    loadPending = false;
                } else if (answer == 2) {
                    saveMenuState = 0;
                    Display2.setTextReady(false);
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            case 7: {
                int answer = hud.showConfirmDialog("\u4fdd\u5b58\u6e38\u620f\u8bb0\u5f55\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                if (answer == 1) {
                    Display2.setTextReady(false);
                    GameState.saveGame(saveSlotCursor);
                    saveMenuState = 0;
                } else if (answer == 2) {
                    saveMenuState = 0;
                    Display2.setTextReady(false);
                }
                if (checkInput(65536)) {
                    Display2.setTextReady(false);
                    saveMenuState = 0;
                }
                break;
            }

            default:
                break;
        }
    }

    public static void openPauseMenu() {
        // Opens the pause menu (state 9) at its first item with music stopped and TileMap.active
        // set.
        state = 9;
        Game.selection = 0;
        music.stop();
        TileMap.active = true;
    }

    public static void showGameOver() {
        // State 9 with gameOver set shows the game-over screen instead of the pause menu.
        gameOver = true;
        state = 9;
    }

    /**
     * Draws the backdrop, a percent label and a bar on the bottom row, then loads one group of
     * resources chosen by the percent. Because loadProgress starts at 0 and rises by 10 each
     * frame, the first frame loads nothing and the run takes eleven frames, ending at 100 with the
     * title.
     */
    private void runStartupLoading() {
        drawBackdrop();
        Display2.drawText(Game.graphics, new StringBuffer("\u88c5\u8f7d\u4e2d").append(loadProgress).append("%").toString(), -1, 270, 15597476,
                6362880, 20);
        // At 30 percent the bar is 72 pixels long.
        int barWidth = 240 * loadProgress / 100;
        Game.graphics.setColor(16711680);
        Game.graphics.drawLine(0, 319, 240, 319);
        Game.graphics.setColor(16777215);
        Game.graphics.drawLine(0, 319, barWidth, 319);
        switch (loadProgress) {
            case 10:
                loadAnimations();
                loadAnim(-1, Game.musterAnim);
                break;
            case 20:
                titleImage = unnamed.ImageLoader.load("/UI/title.png");
                dialogImage = unnamed.ImageLoader.load("/UI/dalog.png");
                keyImage = unnamed.ImageLoader.load("/UI/key.png");
                listIcon = unnamed.ImageLoader.load("/UI/listIcon.png");
                moneyNumImage = unnamed.ImageLoader.load("/UI/moneynum.png");
                break;
            case 30:
                if (splashImages[2] == null) {
                    splashImages[2] = unnamed.ImageLoader.load("/UI/splash2.png");
                }
                if (pointImage == null) {
                    pointImage = unnamed.ImageLoader.load("/UI/point.png");
                }
                Game.musterAnim.image = unnamed.ImageLoader.load("/UI/muster.png");
                break;
            case 40:
                speedKeyImage = unnamed.ImageLoader.load("/UI/speedkey.png");
                hitFrameImage = unnamed.ImageLoader.load("/UI/hitkuang.png");
                coolImage = unnamed.ImageLoader.load("/UI/cool.png");
                powerImage = unnamed.ImageLoader.load("/UI/power.png");
                break;
            case 50:
                lineImages[0] = unnamed.ImageLoader.load("/UI/line1.png");
                lineImages[1] = unnamed.ImageLoader.load("/UI/line2.png");
                lineImages[2] = unnamed.ImageLoader.load("/UI/line3.png");
                break;
            case 60:
                actor5Image = unnamed.ImageLoader.load("/m_s_image/Actor5.png");
                for (int i = 0; i < hitNumImages.length; i++) {
                    hitNumImages[i] = unnamed.ImageLoader.load("/UI/hitnum" + (i + 1) + ".png");
                }
                break;
            case 70:
                hud.loadFlowerImages();
                hud.loadSoulImages();
                break;
            case 80:
                // Actors 0 to 9 except 4, which loadStageImages loads for the current element.
                for (int i = 0; i < 10; i++) {
                    if (i != 4) {
                        actorImages[i] = unnamed.ImageLoader.load("/m_s_image/Actor" + i + ".png");
                    }
                }
                break;
            case 90:
                TileMap.init();
                break;
            case 100:
                // Reset so that a later run would start from 0 again.
                loadProgress = 0;
                resetToTitle();
                return;
            default:
                break;
        }
        loadProgress += 10;
    }

    /**
     * Runs every frame while introRequested is set. It frees stage resources, reloads splash
     * images 1 to 4, starts the title track, clears the script and records the title (5) as the
     * previous state. It changes neither state nor introRequested.
     */
    private void runTitleScene() {
        releaseResources(true);
        for (int i = 1; i <= 4; i++) {
            splashImages[i] = unnamed.ImageLoader.load("/UI/splash" + i + ".png");
        }
        playMusic(0);
        StoryScript.setScript(null);
        Game.previousState = 5;
    }

    /**
     * Title menu with selection 1 to 5: the strip row for the selection is drawn between two
     * arrows that move out by 0 to 2 pixels, while particles play behind it.
     */
    private void runTitleMenu() {
        drawBackdrop();
        hud.drawParticles();
        Painter.fillAlphaRect(Game.graphics, 0, 270, 240, 21, 2130706432);
        int width = splashImages[3].getWidth();
        int x = (240 - width) >> 1;
        // The strip holds 20-pixel rows, one per item, so selection 3 reads the row at offset 40.
        Painter.drawImageRegion(Game.graphics, splashImages[3], x, 270, width, 20, 0, (Game.selection - 1) * 20);
        // titleAnimFrame/3%3 gives 0,0,0,1,1,1,2,2,2,0,0,0 over the twelve frames.
        Painter.drawImage(Game.graphics, splashImages[4], x - 18 - titleAnimFrame / 3 % 3, 271);
        Painter.drawImageRegionFlipped(Game.graphics, splashImages[4], x + width + titleAnimFrame / 3 % 3, 271, 18, 19, 0, 0);
        titleAnimFrame++;
        titleAnimFrame %= 12;
        hud.updateParticles(1);
        if (checkInput(49184)) {
            switch (Game.selection) {
                case 1:
                    // Start reads every slot header first, so the save list shows current data,
                    // and opens it in load mode.
                    for (int i = 0; i < GameState.saveExists.length; i++) {
                        GameState.readSaveHeader(i);
                    }
                    loadPending = true;
                    openSaveMenu();
                    break;
                case 2:
                case 3:
                case 4:
                    selectedMenu = (byte) Game.selection;
                    state = 11;
                    break;
                case 5:
                    // State 0 ends gameLoop, which stops the music and destroys the application.
                    state = 0;
                    break;
                default:
                    break;
            }
            saveMenuState = 0;
        }
        // Up or left and down or right move the selection and wrap within 1 to 5.
        if (checkInput(5140)) {
            if (--Game.selection < 1) {
                Game.selection = titleMenuItems.length;
            }
        } else if (checkInput(10560) && ++Game.selection > titleMenuItems.length) {
            Game.selection = 1;
        }
    }

    /**
     * Frees stage resources, reloads the splash images, the menu animation and the leaf CG that
     * releaseResources dropped, resets the title selection to 1, plays the title track and shows
     * the title menu (state 5).
     */
    void resetToTitle() {
        releaseResources(true);
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = unnamed.ImageLoader.load("/UI/splash" + i + ".png");
        }
        menuAnim.image = unnamed.ImageLoader.load("/UI/menu.png");
        cgImages[0] = unnamed.ImageLoader.load("/CG/yezi.png");
        Game.selection = 1;
        gameStarted = false;
        playMusic(0);
        state = 5;
    }

    /**
     * Fills the screen with a solid colour and draws the title backdrop over it.
     */
    private static void drawBackdrop() {
        Painter.fillScreen(Game.graphics, 19091);
        Painter.drawImage(Game.graphics, splashImages[0], 0, 0);
    }

    /**
     * Draws the panel, one row per item spaced 139/items.length pixels apart (34 for four items,
     * 69 for two), with the selected row using its own tile and colour, then both arrows.
     */
    private void drawMenuList(String[] items, int selected, boolean left, boolean right) {
        Painter.drawImage(Game.graphics, splashImages[2], 32, 56);
        int step = 139 / items.length;
        for (int i = 0; i < items.length; i++) {
            if (selected == i) {
                hud.drawTile(39, 40 + i * step, 33);
                Display2.drawText(Game.graphics, items[i], -1, 96 + i * step + ((22 - UiMetrics.lineHeight) >> 1), 1778207, 16769321, 20);
            } else {
                hud.drawTile(39, 40 + i * step, 34);
                Display2.drawText(Game.graphics, items[i], -1, 96 + i * step + ((22 - UiMetrics.lineHeight) >> 1), 1778207, 13092027, 20);
            }
        }
        drawArrows(true, false);
        drawArrows(false, true);
    }

    /**
     * Clears dialogs, queued messages, scripts, pending story and input blocks, resets GameState,
     * opens region 0 and sets the starting map to 101 through portal 1.
     */
    private static void resetGameState(boolean flag) {
        Game.introRequested = false;
        Game.dialogOpen = false;
        hud.messageQueued = false;
        Game.entryPortal = 1;
        StoryScript.setScript(null);
        Game.blockInput = false;
        story.hasPending = false;
        story.pendingStory = 0;
        GameState.reset();
        GameState.regionStates[0] = 0;
        Game.mapId = 101;
        stageFlag = false;
    }

    public static void startDialog(int sceneId, int type) {
        if (!Game.dialogOpen) {
            dialogType = type;
            dialogLine = 0;
            pendingScene = sceneId;
            Game.dialogOpen = true;
            Display2.setTextReady(false);
            switch (dialogType % 10) {
                case 0:
                    dialogLines = GameText.dialogs[pendingScene];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the current line in the layout chosen by the tens digit of dialogType, with a speaker
     * portrait when the name is known. Confirm advances the line once the page is done. After the
     * last line it closes the dialog and runs the follow-up for pendingScene.
     */
    private void runDialog() {
        if (!Game.dialogOpen) {
            return;
        }
        int textColor = 16777215;
        int height = dialogImage.getHeight();
        int textWidth = dialogImage.getWidth() - 8;
        if (dialogType / 10 == 0) {
            if (!headLoaded) {
                // The speaker name runs up to the full-width colon.
                String speaker = "";
                // For a line such as "AB：hi", the loop collects "AB：", the speaker name including
                // the colon. A line without the colon yields the whole line.
                int i = 0;
                do {
                    speaker = new StringBuffer(String.valueOf(speaker)).append(dialogLines[dialogLine].charAt(i)).toString();
                } while (dialogLines[dialogLine].charAt(i++) != '\uff1a' && i < dialogLines[dialogLine].length());
                String headFile = "";
                headLoaded = true;
                headOnLeft = false;
                // Only the first of the four known speakers is drawn at the left edge; any other
                // speaker gets no portrait.
                if (speaker.equals("\u516b\u516d\u864e\uff1a")) {
                    headFile = "head1.png";
                    headOnLeft = true;
                } else if (speaker.equals("\u864e\u59b9\uff1a")) {
                    headFile = "head2.png";
                    headOnLeft = false;
                } else if (speaker.equals("\u6811\u7075\uff1a")) {
                    headFile = "head3.png";
                    headOnLeft = false;
                } else if (speaker.equals("\u67ef\u91cc\u6602\uff1a")) {
                    headFile = "head4.png";
                    headOnLeft = false;
                } else {
                    headLoaded = false;
                }
                try {
                    if (headLoaded) {
                        headImage = unnamed.ImageLoader.load(new StringBuffer("/h_image/").append(headFile).toString());
                    }
                } catch (Exception exception) {
                }
            }
            if (headLoaded) {
                if (headOnLeft) {
                    Painter.drawImage(Game.graphics, headImage, 0, 320 - headImage.getHeight());
                } else {
                    Painter.drawImage(Game.graphics, headImage, 240 - headImage.getWidth(), 320 - headImage.getHeight());
                }
            }
            Painter.drawImage(Game.graphics, dialogImage, 0, 320 - height);
            // The text box is two lines high and centred in the dialog image, 22 pixels lower than
            // centre, with 4 pixels of margin at each side.
            Display2.drawWrappedText(Game.graphics, dialogLines[dialogLine], textColor, (240 - textWidth) >> 1,
                    ((height - (UiMetrics.lineHeight << 1)) >> 1) + 320 - height + 22, textWidth, UiMetrics.lineHeight << 1);
        } else if (dialogType / 10 == 1) {
            int top = (320 - height) >> 1;
            Painter.fillScreen(Game.graphics, 0);
            Display2.drawWrappedText(Game.graphics, dialogLines[dialogLine], 16777215, (240 - textWidth) >> 1,
                    ((height - (UiMetrics.lineHeight << 1)) >> 1) + top, textWidth, UiMetrics.lineHeight << 1);
        }
        // Each advance drops the portrait and requests gc, so the next line loads its own.
        if (checkInput(49184) && Display2.isPageDone()) {
            Display2.setTextReady(false);
            dialogLine++;
            headImage = null;
            headLoaded = false;
            System.gc();
            if (dialogLine >= dialogLines.length) {
                dialogLine = 0;
                Game.dialogOpen = false;
                dialogLines = null;
                switch (dialogType % 10) {
                    case 0:
                        switch (pendingScene) {
                            // For scene 24 every equipped piece goes back to the inventory and its
                            // slot is marked -1, so it is never given twice.
                            case 24:
                                // After the equipment returns to the inventory, one item 0 is
                                // removed and item 0 is inserted at the front of list 0.
                                for (int i = 0; i < GameState.equipped[0].length; i++) {
                                    if (GameState.equipped[0][i] >= 0) {
                                        GameState.addOwned(GameState.equipped[0][i], 1);
                                        GameState.equipped[0][i] = -1;
                                    }
                                }
                                GameState.removeOwned(0, 1, -1);
                                GameState.insertItemFront(0, 0);
                                return;
                            case 53:
                                // Scene 53 queues a hint, and opens prop shop page 3 when the game
                                // is not activated.
                                hud.queueMessage("\u63d0\u793a\uff1a\u901a\u8fc7\u201c\u7cfb\u7edf\u201d\u83dc\u5355\u8fdb\u5165\u201c\u6e38\u620f\u5546\u57ce\u201d\u53ef\u5f97\u5230\u7a00\u6709\u7269\u54c1\u3002");
                                if (!GameState.activated) {
                                    propShop.openPage(3);
                                    return;
                                }
                                break;
                            case 62:
                                // Scene 62 loads story 33 when it closes.
                                StoryScript.loadStory(33);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
