/*
 * Draws the in-game HUD and pause pages for a 240 by 320 screen and runs their input. This covers
 * scrolling item lists, pop-up menus, confirm and notice dialogs, a queued message box, key-prompt
 * badges, a minimap, soul pickups and ambient particles. Most methods both paint and poll
 * GameScreen.checkInput, so one call is one frame of that widget. Cursor fields such as
 * selectedRow, scrollTop, menuIndex and buttonFocus carry the selection from frame to frame, and
 * every list or dialog that reads them shares them. Game.hudPage selects the active page;
 * sub-states are entered by multiplying it by 10 and left by dividing. Fixed pools of soul and
 * particle slots are updated and drawn in separate calls, and reset empties them when the map
 * changes.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Display2;
import unnamed.ImageLoader;
import unnamed.Painter;
import unnamed.Random2;
import unnamed.UiMetrics;
import unnamed.TileMap;

final class HudScreen {
    /**
     * The owning GameScreen is used here only for its drawArrows calls; everything else is read
     * from or written to static state on Game, GameState, GameScreen and Display2.
     */
    private GameScreen panel;
    /**
     * selectedRow is the highlighted row inside the visible window (0 up to rows-1, so at most 2),
     * and scrollTop is the entry shown in the first row. Their sum is the absolute selection that
     * getScrollPosition returns, and all three list drawers read and change this one pair.
     */
    private int selectedRow = 0;
    private int scrollTop = 0;
    /**
     * These flags are set by requestScrollUp and requestScrollDown and only consumed at the end of
     * the next list draw. A press therefore changes the selection after that frame has been
     * painted, and the change shows on the following frame.
     */
    private boolean scrollUpRequested = false;
    private boolean scrollDownRequested = false;
    /**
     * Highlight row for drawMenu. It is clamped at both ends rather than wrapped, and picking an
     * option does not reset it, so a menu reopens on the row chosen last time.
     */
    private int menuIndex = 0;
    /**
     * Button focus for showConfirmDialog and showYesNoDialog: 0 for the left button, 1 for the
     * right. Both dialogs set it back to 0 whenever they return a decision, so the next dialog
     * opens on the left button.
     */
    int buttonFocus = 0;
    private boolean cursorBlink = false;
    /**
     * Marquee state for drawScrollingText: 0 waits at the start, 1 scrolls forward, 2 waits at the
     * end and 3 scrolls back. scrollPixel is the current shift in pixels, and one pair serves
     * every caller.
     */
    int scrollState = 0;
    int scrollPixel = 0;
    /**
     * Raised by queueMessage. showQueuedMessage clears it only on a call that finds every slot
     * empty; drawMinimap and the key prompt in drawKeyHints stay off while it is true.
     */
    boolean messageQueued = false;
    /**
     * Ten message slots, with null marking a free one. queueMessage fills the lowest free slot and
     * showQueuedMessage shows the lowest filled one.
     */
    String[] messageQueue = new String[10];
    /**
     * Set by openDetail and cleared by drawDetailView on confirm; drawMinimap draws nothing while
     * it is true.
     */
    boolean detailOpen = false;
    /**
     * Picks which half of the detail box, title or body, sits on the filled band. Up or down
     * toggles it, and the story loaded on confirm for detail 0 depends on it.
     */
    private boolean alternateLayout = false;
    /**
     * Selects the pair of strings that drawDetailView reads: entries 2*detailIndex and
     * 2*detailIndex+1 of GameText.replyLines.
     */
    private int detailIndex;
    /**
     * Current step of drawEffect. 0 means no effect is running, and only then does startEffect
     * accept a new start.
     */
    private int effectTimer = 0;
    /**
     * Flash frames left. flashScreen picks the colour from its parity and counts it down to 0.
     */
    private byte flashCount = 0;
    // x offset, y offset and frame for each UI tile
    private final int[] tileData = new int[]{
            17, 119, 14, 17, 119, 16, 17, 119, 15, 17, 119, 10,
            40, 153, 17, 18, 17, 30, 20, 20, 31, 22, 22, 32,
            22, 22, 33, 24, 20, 34, 24, 20, 35, 20, 20, 36,
            40, 153, 37, 40, 153, 38, 40, 153, 39, 40, 153, 40,
            40, 153, 41, 15, 30, 42, 15, 30, 43, 15, 30, 44,
            15, 30, 45, 15, 30, 46, 15, 0, 47, 15, 30, 48,
            15, 30, 49, 15, 30, 50, 15, 30, 51, 15, 30, 52,
            15, 30, 57, 0, 0, 53, 0, 0, 54, 0, 0, 55,
            0, 0, 56, 0, 0, 17, 0, 0, 18, 15, 30, 58,
            15, 30, 59, 117, 193, 63, 171, 141, 64, 114, 116, 65,
            41, 87, 66, 114, 36, 67, 185, 39, 68, 0, 0, 60,
            0, 0, 61, 0, 0, 71, 0, 0, 72, 0, 0, 73,
            0, 0, 74, 0, 0, 75, 0, 0, 76, 0, 0, 77,
            0, 0, 78, 0, 0, 79, 0, 0, 80, 0, 0, 69,
            0, 0, 70, 0, 0, 0, 15, 30, 46, 15, 30, 81,
            15, 30, 82, 15, 30, 83, 123, 0, 85, 123, 0, 84,
            123, 0, 86, 92, 134, 88, 92, 134, 87, 92, 134, 89,
            37, 37, 90, 37, 37, 91, 37, 37, 92, 37, 37, 93,
            155, 247, 0, 155, 247, 1, 155, 247, 2, 155, 247, 3,
            155, 247, 4, 155, 247, 5, 155, 247, 6, 155, 247, 7,
            47, 187, 23, 44, 184, 24};
    /**
     * Each of the 400 rows holds type, x, y and an animation value. drawFlowers draws type 2 in
     * its back pass and type 1 in its front pass, skips other types, and uses half the animation
     * value as the 30 px source cell.
     */
    short[][] flowerSlots = new short[400][4];
    /**
     * Indexed by flower type minus 1 and filled by loadFlowerImages.
     */
    private Image[] flowerImages = new Image[2];
    int tick = 0;
    /**
     * Counts drawKeyHints calls while badges show. Its value mod 6 switches each badge between two
     * art rows every three calls.
     */
    private int frameCounter = 0;
    /**
     * Row of Game.storyCommands whose key prompt drawKeyHints is waiting on, or -1 when none.
     * drawKeyHints puts it back to -1 once the right key is pressed.
     */
    int activeTask = -1;
    /**
     * True while badges are shown. showKeyHints ignores new values until a call with a negative
     * value clears it.
     */
    boolean keyHintsActive = false;
    /**
     * Decimal digits of the last value given to showKeyHints, ones digit first. Only digits above
     * 0 get a badge.
     */
    private int[] digitBuffer = new int[4];
    /**
     * Index into Game.actors that the badges follow. Actor 0 gets a layout keyed by digit value;
     * any other actor gets all its badges at one point.
     */
    private int digitTarget = 0;
    /**
     * When false, drawMinimap draws nothing.
     */
    boolean minimapEnabled = true;
    int iconImageId = 0;
    /**
     * The four images /UI/soul1.png to /UI/soul4.png, indexed by soul kind.
     */
    private Image[] soulImages = new Image[4];
    /**
     * Per slot: state (0 free, 1 scattering, 2 homing), kind (image and reward), world x, world y,
     * scatter direction, scatter countdown, homing speed and target actor index.
     */
    private int[][] soulParticles = new int[32][8];
    /**
     * registerHit sets this from System.currentTimeMillis. comboCount counts hits until reset
     * zeroes it, and comboIdleFrames goes back to 0 with every hit.
     */
    long lastHitTime;
    int comboCount;
    int comboIdleFrames = 0;
    /**
     * Main menu cursor, 0 to 4, wrapping at both ends.
     */
    private int menuCursor = 0;
    /**
     * Selected inlay slot, 0 to 3, set directly by the four direction masks on the inlay page.
     */
    int slotCursor = 0;
    /**
     * One row per chapter, starting at chapter 2, holding x,y pairs for the location marker that
     * drawMainMenu places. Pair n belongs to location n.
     */
    private short[][] locationTable = new short[][]{{25, 67, 54, 67, 83, 67, 112, 67, 141, 67, 141, 41}, {27, 61, 56, 61, 83, 87, 107, 61, 107, 35, 136, 35, 136, 61, 83, 87}, {115, 87, 85, 87, 85, 61, 57, 61, 57, 35, 27, 35, 57, 87, 85, 61}, {124, 97, 95, 97, 66, 97, 66, 71, 46, 45, 73, 45, 102, 45, 115, 71}, {46, 95, 74, 95, 103, 95, 103, 69, 74, 69, 74, 43, 103, 43, 132, 43, 132, 95}, {27, 99, 55, 99, 55, 73, 115, 73, 143, 47, 115, 47, 85, 47, 85, 21, 85, 99, 115, 73}};
    /**
     * Tab of the use page: 0 for the type-0 list, 1 for resources, 2 for stuff.
     */
    int tabIndex = 0;
    /**
     * Skill row on the skill page, 0 or 1.
     */
    private int optionCursor = 0;
    /**
     * Per slot: type (0 free), x, animation frame, calls spent in that frame, dx, dy and y, all in
     * screen pixels.
     */
    int[][] particles = new int[30][7];
    /**
     * Counts updateParticles calls. When it reaches 10 one particle spawns and the count restarts.
     */
    private int spawnTimer = 0;

    HudScreen(GameScreen panel) {
        this.panel = panel;
    }

    /**
     * Draws up to three rows of itemType entries starting at scrollTop, then a scroll bar at the
     * right edge of a 145 px list, then applies any pending scroll request. Type 0 names are
     * centred in 130 px; higher types are left-aligned, with an "x" quantity right-aligned beside
     * them. A count of 0 or less draws nothing and leaves pending scroll flags in place.
     */
    private void drawItemList(Graphics graphics, int itemType, int count, int x, int y, int width, int height) {
        if (count <= 0) {
            return;
        }
        // Centres text vertically in a 25 px row; with lineHeight 16 the offset is (25-16)>>1 = 4.
        int textOffset = ((25 - UiMetrics.lineHeight) >> 1);
        // The window never shows more rows than there are entries, so with count 2 only rows 0 and
        // 1 exist and selectedRow stays within them.
        int rows = 3;
        if (count < 3) {
            rows = count;
        }
        // drawTile adds the 56 px panel origin, and tile 22 stores a y offset of 0. Subtracting 56
        // therefore puts the highlight bar exactly at y + selectedRow*25, and its x comes out as
        // 32 + 15 = 47.
        this.drawTile(0, y - 56 + this.selectedRow * 25, 22);

        for (int row = 0; row < rows; ++row) {
            if (itemType >= 1) {
                Display2.drawText(graphics, GameState.getResName(GameState.getItemId(itemType, row + this.scrollTop)), x + 5, y + textOffset + row * 25, 16769321, 201759, 20);
                String quantity = new StringBuffer("x").append(GameState.getItemQuantity(itemType, row + this.scrollTop)).toString();
                // The quantity ends 20 px left of the list's right edge at x+145, which leaves
                // room for the scroll bar.
                Display2.drawText(graphics, quantity, x + 145 - 20 - UiMetrics.font.stringWidth(quantity), y + textOffset + row * 25, 16769321, 201759, 20);
            } else {
                Display2.drawText(graphics, GameState.getResName(GameState.getItemId(itemType, row + this.scrollTop)), x + 5 + ((130 - UiMetrics.font.stringWidth(GameState.getResName(GameState.getItemId(itemType, row + this.scrollTop)))) >> 1), y + textOffset + row * 25, 16769321, 201759, 20);
            }
        }

        // The top and bottom caps of the scroll bar are the two 7 px rows of listIcon, placed at
        // either end of the track.
        Painter.drawImageRegion(Game.graphics, GameScreen.listIcon, x + 145 - 12, y + 2, 11, 7, 0, 0);
        Painter.drawImageRegion(Game.graphics, GameScreen.listIcon, x + 145 - 12, y + 2 + 8 + rows * 25 - 15, 11, 7, 0, 7);
        // Track height is rows*25-16, which is 59 px for three rows.
        Painter.fillGradient(graphics, x + 145 - 11, y + 2 + 8, 10, rows * 25 - 16, new int[]{12628887, 12101515});
        // The thumb sits pos*track/count down the track and is track/count tall. With five entries
        // and selection 4, that is 4*59/5 = 47 px down and 59/5 = 11 px tall.
        Painter.fillGradient(graphics, x + 145 - 11, y + 2 + 8 + (this.scrollTop + this.selectedRow) * (rows * 25 - 16) / count, 10, (rows * 25 - 16) / count, new int[]{8286808, 6966071});
        // Up first walks the highlight toward row 0 and only scrolls once it is already there.
        if (this.scrollUpRequested) {
            if (this.selectedRow > 0) {
                --this.selectedRow;
            } else if (this.selectedRow == 0 && this.scrollTop > 0) {
                --this.scrollTop;
            }

            this.scrollUpRequested = false;
        }

        // Down first moves the highlight to the last visible row, then scrolls while the selection
        // is below count-1. With count 5 and the highlight on row 2, scrollTop goes from 0 to 1 to
        // 2 and stops, because 2+2 = 4 is the last entry.
        if (this.scrollDownRequested) {
            if (this.selectedRow < rows - 1) {
                ++this.selectedRow;
            } else if (this.selectedRow == rows - 1 && this.scrollTop + this.selectedRow < count - 1) {
                ++this.scrollTop;
            }

            this.scrollDownRequested = false;
        }
    }

    /**
     * With handleInput false it paints the menu centred on the screen and returns -1; with true it
     * only reads input. A page makes both calls separately, and the two share menuIndex. In input
     * mode it returns menuIndex on the 0x8000|0x4020 mask, -2 on 65536, and -1 otherwise,
     * including on frames where the highlight moves.
     */
    private int drawMenu(Graphics graphics, String[] options, int width, int y, boolean handleInput) {
        if (!handleInput) {
            // Box height is 24 px per option plus 8, so four options give 104 px; a width of 176
            // gives x = (240-176)>>1 = 32.
            Painter.fillGradient(graphics, (240 - width) >> 1, y, width, options.length * 24 + 8, new int[]{9486266, 4826003});

            for (int option = 0; option < options.length; ++option) {
                if (this.menuIndex == option) {
                    // The highlight band is inset 3 px on each side and moves 24 px per row.
                    Painter.fillGradient(graphics, ((240 - width + 6) >> 1), y + 4 + this.menuIndex * 24, width - 6, 24, new int[]{3217276, 14416364});
                    Display2.drawText(graphics, options[option], -1, y + 6 + option * 24 + ((22 - UiMetrics.lineHeight) >> 1), 8932878, 14416364, 20);
                } else {
                    Display2.drawText(graphics, options[option], -1, y + 6 + option * 24 + ((22 - UiMetrics.lineHeight) >> 1), 3217276, 4826003, 20);
                }
            }

            return -1;
        } else {
            int choice = -1;
            // Both decisions clear Display2's text-ready flag before returning.
            if (GameScreen.checkInput(0x8000 | 0x4020)) {
                Display2.setTextReady(false);
                choice = this.menuIndex;
            } else if (GameScreen.checkInput(65536)) {
                Display2.setTextReady(false);
                choice = -2;
            } else if (GameScreen.checkInput(1028)) {
                // Masks 1028 and 2304 step the highlight up and down, stopping at the first and
                // last option.
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                }
            } else if (GameScreen.checkInput(2304)) {
                if (this.menuIndex < options.length - 1) {
                    ++this.menuIndex;
                }
            }

            return choice;
        }
    }

    /**
     * Same layout, scroll bar and scrolling as drawItemList, but each row shows the result of
     * recipe scrollTop+row, centred in five character widths. The selected row also gets a colour
     * pair of its own on top of the highlight tile.
     */
    final void drawPagedItems(Graphics graphics, int count, int x, int y, int width, int height) {
        if (count <= 0) {
            return;
        }
        int textOffset = ((25 - UiMetrics.lineHeight) >> 1);
        int rows = 3;
        if (count < 3) {
            rows = count;
        }
        this.drawTile(0, y - 56 + this.selectedRow * 25, 22);

        for (int row = 0; row < rows; ++row) {
            if (row == this.selectedRow) {
                // The centring width is UiMetrics.charWidth*5, so a name wider than five
                // characters gets a negative offset and starts left of x+5.
                Display2.drawText(graphics, GameState.getResName(GameState.getRecipeResult(row + this.scrollTop)), x + 5 + ((UiMetrics.charWidth * 5 - UiMetrics.font.stringWidth(GameState.getResName(GameState.getRecipeResult(row + this.scrollTop)))) >> 1), y + textOffset + row * 25, 1778207, 16769321, 20);
            } else {
                Display2.drawText(graphics, GameState.getResName(GameState.getRecipeResult(row + this.scrollTop)), x + 5 + ((UiMetrics.charWidth * 5 - UiMetrics.font.stringWidth(GameState.getResName(GameState.getRecipeResult(row + this.scrollTop)))) >> 1), y + textOffset + row * 25, 16777215, 5767212, 20);
            }
        }

        Painter.drawImageRegion(Game.graphics, GameScreen.listIcon, x + 145 - 12, y + 2, 11, 7, 0, 0);
        Painter.drawImageRegion(Game.graphics, GameScreen.listIcon, x + 145 - 12, y + 2 + 8 + rows * 25 - 15, 11, 7, 0, 7);
        Painter.fillGradient(graphics, x + 145 - 11, y + 2 + 8, 10, rows * 25 - 16, new int[]{12628887, 12101515});
        // As in the other lists, the thumb places the absolute selection over count.
        Painter.fillGradient(graphics, x + 145 - 11, y + 2 + 8 + (this.scrollTop + this.selectedRow) * (rows * 25 - 16) / count, 10, (rows * 25 - 16) / count, new int[]{8286808, 6966071});
        if (this.scrollUpRequested) {
            if (this.selectedRow > 0) {
                --this.selectedRow;
            } else if (this.selectedRow == 0 && this.scrollTop > 0) {
                --this.scrollTop;
            }

            this.scrollUpRequested = false;
        }

        if (this.scrollDownRequested) {
            if (this.selectedRow < rows - 1) {
                ++this.selectedRow;
            } else if (this.selectedRow == rows - 1 && this.scrollTop + this.selectedRow < count - 1) {
                ++this.scrollTop;
            }

            this.scrollDownRequested = false;
        }
    }

    /**
     * Lists the resource ids in records with the same scroll window and bar as the other list
     * drawers, optionally adding a right-aligned price. A null array draws nothing. Row i shows
     * records[scrollTop+i]; the scroll-down rule keeps scrollTop+selectedRow at most
     * records.length-1 while the array keeps its length.
     */
    final void drawPagedRecords(Graphics graphics, short[] records, int x, int y, int width, int height, boolean showPrice) {
        if (records == null) {
            return;
        }
        int textOffset = ((25 - UiMetrics.lineHeight) >> 1);
        int rows = 3;
        if (records.length < 3) {
            rows = records.length;
        }
        this.drawTile(0, y - 56 + this.selectedRow * 25, 22);

        for (int row = 0; row < rows; ++row) {
            if (row == this.selectedRow) {
                Display2.drawText(graphics, GameState.getResName(records[row + this.scrollTop]), x + 5, y + textOffset + row * 25, 1778207, 16769321, 20);
            } else {
                Display2.drawText(graphics, GameState.getResName(records[row + this.scrollTop]), x + 5, y + textOffset + row * 25, 16777215, 5767212, 20);
            }

            if (showPrice) {
                // The price string is built twice, once to draw and once to measure, so that its
                // right edge ends 20 px inside the list.
                Display2.drawText(graphics, String.valueOf(GameState.getPrice(records[row + this.scrollTop])), x + 145 - 20 - UiMetrics.font.stringWidth(String.valueOf(GameState.getPrice(records[row + this.scrollTop]))), y + textOffset + row * 25, 16777215, 5767212, 20);
            }
        }

        Painter.drawImageRegion(Game.graphics, GameScreen.listIcon, x + 145 - 12, y + 2, 11, 7, 0, 0);
        Painter.drawImageRegion(Game.graphics, GameScreen.listIcon, x + 145 - 12, y + 2 + 8 + rows * 25 - 15, 11, 7, 0, 7);
        Painter.fillGradient(graphics, x + 145 - 11, y + 2 + 8, 10, rows * 25 - 16, new int[]{12628887, 12101515});
        Painter.fillGradient(graphics, x + 145 - 11, y + 2 + 8 + (this.scrollTop + this.selectedRow) * (rows * 25 - 16) / records.length, 10, (rows * 25 - 16) / records.length, new int[]{8286808, 6966071});
        if (this.scrollUpRequested) {
            if (this.selectedRow > 0) {
                --this.selectedRow;
            } else if (this.selectedRow == 0 && this.scrollTop > 0) {
                --this.scrollTop;
            }

            this.scrollUpRequested = false;
        }

        if (this.scrollDownRequested) {
            if (this.selectedRow < rows - 1) {
                ++this.selectedRow;
            } else if (this.selectedRow == rows - 1 && this.scrollTop + this.selectedRow < records.length - 1) {
                ++this.scrollTop;
            }

            this.scrollDownRequested = false;
        }
    }

    /**
     * Queues one step up for the next list draw. It is a flag, so several calls before that draw
     * still move one step.
     */
    final void requestScrollUp() {
        this.scrollUpRequested = true;
    }

    /**
     * Queues one step down for the next list draw; repeated calls before that draw also count
     * once.
     */
    final void requestScrollDown() {
        this.scrollDownRequested = true;
    }

    /**
     * Returns the selection to the first entry. The use page calls it when, after an item is used,
     * the selection lies past the end of the shortened resource list.
     */
    final void resetScroll() {
        this.selectedRow = 0;
        this.scrollTop = 0;
    }

    /**
     * Absolute index of the highlighted entry; for example, scrollTop 2 with selectedRow 1 gives
     * 3. The item and use pages look up their selected entry with it.
     */
    final int getScrollPosition() {
        return this.scrollTop + this.selectedRow;
    }

    /**
     * Draws a two-button box with a wrapped message. It returns 0 while undecided, 1 when the
     * confirm mask is read with focus on the left button, and 2 for confirm on the right button or
     * for 65536. Masks 4112 and 8256 jump the focus straight to button 0 or button 1. Every
     * decision and every focus input sets GameScreen's frame wait to 0.
     */
    final int showConfirmDialog(String message, String yesLabel, String noLabel) {
        // Three nested fills: the frame at 32,129, a panel inset 3 px, and the message band at y
        // 134.
        Painter.fillGradient(Game.graphics, 32, 129, 176, 62, new int[]{1778207, 14416364});
        Painter.fillGradient(Game.graphics, 35, 132, 170, 56, new int[]{14416364, 10542272});
        Painter.fillGradient(Game.graphics, -1, 134, 166, 24, new int[]{10542272, 7581604});
        // Text starts at x (240-(174-charWidth)+4)>>1 and wraps at 176-charWidth. With charWidth
        // 12 that is x = (240-162+4)>>1 = 41 and a 164 px wrap width.
        Display2.drawWrappedText(Game.graphics, message, 4600143, (240 - (174 - UiMetrics.charWidth) + 4) >> 1, 134 + ((24 - UiMetrics.lineHeight) >> 1), 176 - UiMetrics.charWidth, UiMetrics.lineHeight);
        if (this.buttonFocus == 0) {
            Painter.fillGradient(Game.graphics, 40, 159, 54, 25, new int[]{4600143, 4826003});
        } else if (this.buttonFocus == 1) {
            Painter.fillGradient(Game.graphics, 147, 159, 54, 25, new int[]{4600143, 4826003});
        }

        Display2.drawTextShadow(Game.graphics, yesLabel, 40 + ((54 - UiMetrics.font.stringWidth(yesLabel)) >> 1), 159 + ((25 - UiMetrics.lineHeight) >> 1), 16776967, 4600143, 20);
        Display2.drawTextShadow(Game.graphics, noLabel, 147 + ((54 - UiMetrics.font.stringWidth(noLabel)) >> 1), 159 + ((25 - UiMetrics.lineHeight) >> 1), 16776967, 4600143, 20);
        // A message longer than the band is paged. On frames where Random2.chance(10) is true the
        // next page is shown, so long text cycles by itself while the dialog waits.
        if (Display2.isPageShown() && Random2.chance(10)) {
            Display2.nextPage();
        }

        if (GameScreen.checkInput(0x8000 | 0x4020)) {
            GameScreen.setFrameWait(0);
            Display2.setTextReady(false);
            // Focus is set back to 0 here so the next dialog starts on the left button.
            if (this.buttonFocus == 0) {
                this.buttonFocus = 0;
                return 1;
            } else {
                this.buttonFocus = 0;
                return 2;
            }
        } else if (GameScreen.checkInput(65536)) {
            GameScreen.setFrameWait(0);
            Display2.setTextReady(false);
            this.buttonFocus = 0;
            return 2;
        } else {
            if (GameScreen.checkInput(4112)) {
                GameScreen.setFrameWait(0);
                this.buttonFocus = 0;
            } else if (GameScreen.checkInput(8256)) {
                GameScreen.setFrameWait(0);
                this.buttonFocus = 1;
            }

            return 0;
        }
    }

    /**
     * Works like showConfirmDialog without a message and returns 0, 1 or 2 in the same way. The
     * differences: 65536 is not handled, the focus moves one step per press and is clamped to
     * 0..1, and the frame wait is left alone.
     */
    final int showYesNoDialog(String yesLabel, String noLabel) {
        Painter.fillGradient(Game.graphics, 38, 139, 164, 42, new int[]{1778207, 14416364});
        Painter.fillGradient(Game.graphics, 41, 142, 158, 36, new int[]{14416364, 7581604});
        if (this.buttonFocus == 0) {
            Painter.fillGradient(Game.graphics, 46, 149, 46, 25, new int[]{0, 12630930});
        } else if (this.buttonFocus == 1) {
            Painter.fillGradient(Game.graphics, 138, 149, 46, 25, new int[]{0, 12630930});
        }

        Display2.drawTextShadow(Game.graphics, yesLabel, 46 + ((46 - UiMetrics.font.stringWidth(yesLabel)) >> 1), 149 + ((25 - UiMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
        Display2.drawTextShadow(Game.graphics, noLabel, 138 + ((46 - UiMetrics.font.stringWidth(noLabel)) >> 1), 149 + ((25 - UiMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
        // A decision needs the confirm mask. buttonFocus is 0 or 1 here, so one of the two returns
        // fires.
        if (GameScreen.checkInput(0x8000 | 0x4020)) {
            Display2.setTextReady(false);
            if (this.buttonFocus == 0) {
                this.buttonFocus = 0;
                return 1;
            }

            if (this.buttonFocus == 1) {
                this.buttonFocus = 0;
                return 2;
            }
        } else if (GameScreen.checkInput(4112)) {
            if (this.buttonFocus > 0) {
                --this.buttonFocus;
            }
        } else if (GameScreen.checkInput(8256) && this.buttonFocus < 1) {
            ++this.buttonFocus;
        }

        return 0;
    }

    /**
     * Draws wrapped text in a 122 by 136 box at x,y with a blinking key image in its bottom-right
     * corner. Input 1 drives the text: when the last page is passed, it clears Display2's
     * text-ready flag and the frame wait.
     */
    private void drawMessageWithButton(String text, int width, int height, int x, int y) {
        Painter.setClip(Game.graphics, 0, 0, 240, 320);
        Display2.drawWrappedText(Game.graphics, text, 16777215, x, y, 122, 136);
        // cursorBlink picks one of the two 13 px frames that sit side by side in keyImage.
        if (this.cursorBlink) {
            Painter.drawImageRegion(Game.graphics, GameScreen.keyImage, x + 122 - 13, y + 136 - 10, 13, 15, 0, 0);
        } else {
            Painter.drawImageRegion(Game.graphics, GameScreen.keyImage, x + 122 - 13, y + 136 - 10, 13, 15, 13, 0);
        }

        // The blink flips on frames where Random2.chance(3) is true, so its rate is random rather
        // than fixed.
        if (Random2.chance(3)) {
            this.cursorBlink = !this.cursorBlink;
        }

        // When Display2.isPageShown is false the press goes to Display2.advance. When it is true
        // the press pages, and a nextPage that returns false ends the text.
        if (GameScreen.checkInput(1)) {
            if (Display2.isPageShown()) {
                if (!Display2.nextPage()) {
                    Display2.setTextReady(false);
                    GameScreen.setFrameWait(0);
                    return;
                }
            } else {
                Display2.advance();
            }
        }

    }

    /**
     * Centred box showing GameScreen.noticeText. Its height grows by one line pitch for each
     * wrapped line after the first. It returns true only on the frame the text is dismissed, and
     * it clears Game.dialogOpen at that point.
     */
    static boolean drawNoticeBox(int unused) {
        // Each wrapped line after the first adds lineHeight+1 to a 30 px base. With three lines
        // and lineHeight 16 the box is 30 + 17*2 = 64 px tall and starts at (320-64)>>1 = 128.
        int boxHeight = 30 + (UiMetrics.lineHeight + 1) * (Display2.wrapText(GameScreen.noticeText, UiMetrics.font, 176 - UiMetrics.charWidth).length - 1);
        Painter.fillGradient(Game.graphics, 32, (320 - boxHeight) >> 1, 176, boxHeight, new int[]{1778207, 14416364});
        // The inner panel is 1 px inside the frame on each side.
        Painter.fillGradient(Game.graphics, 33, (320 - (boxHeight - 2)) >> 1, 174, boxHeight - 2, new int[]{10542272, 7581604});
        Display2.drawWrappedText(Game.graphics, GameScreen.noticeText, 4600143, (240 - (174 - UiMetrics.charWidth) + 4) >> 1, (320 - (boxHeight - 8) + 4) >> 1, 176 - UiMetrics.charWidth, boxHeight - 8);
        // Besides the confirm mask, this box also accepts 0x10000, the value that the two-button
        // dialogs answer with 2.
        if (GameScreen.checkInput(0x4020 | 0x8000 | 0x10000)) {
            if (Display2.isPageShown()) {
                if (!Display2.nextPage()) {
                    Display2.setTextReady(false);
                    Game.dialogOpen = false;
                    GameScreen.setFrameWait(0);
                    return true;
                }
            } else {
                Display2.advance();
            }
        }

        return false;
    }

    /**
     * Opens the box that drawNoticeBox draws. Callers then check Game.dialogOpen to keep
     * drawing it.
     */
    static void showNotice(String text) {
        Display2.setTextReady(false);
        Game.dialogOpen = true;
        GameScreen.noticeText = text;
    }

    /**
     * Draws wrapped text centred in a box that is width px wide and starts at y, using only as
     * many whole lines as fit in height-6. For example, height 44 with lineHeight 16 gives
     * (44-6)/16 = 2 lines, a 32 px text area and a top margin of (44-32)>>1 = 6. Paged text moves
     * on frames where Random2.chance(16) is true; this method reads no input.
     */
    static void drawStatusText(String text, int width, int height, int y) {
        Painter.setClip(Game.graphics, 0, 0, 240, 320);
        // The width of one "进" glyph is taken off the wrap width, leaving a margin inside the box.
        Display2.drawWrappedText(Game.graphics, text, 4600143, (240 - (width - 2 - UiMetrics.font.stringWidth("进")) + 4) >> 1, y + ((height - UiMetrics.lineHeight * ((height - 6) / UiMetrics.lineHeight)) >> 1), width - UiMetrics.font.stringWidth("进"), UiMetrics.lineHeight * ((height - 6) / UiMetrics.lineHeight));
        if (Display2.isPageShown() && Random2.chance(16)) {
            Display2.nextPage();
        }

    }

    /**
     * Draws one line of text clipped to 136 by 24 px at x,y. Text wider than 136 px slides left
     * and back as a marquee driven by scrollState and scrollPixel; text that fits is drawn still.
     */
    final void drawScrollingText(String text, int x, int y, int width, int height, int color) {
        Painter.setClip(Game.graphics, x, y, 136, 24);
        int textY = y + ((24 - UiMetrics.lineHeight) >> 1);
        int textWidth = UiMetrics.font.stringWidth(text);
        int overflow = textWidth - 136;
        // Example: a 150 px string gives an overflow of 14. State 1 then takes 7 frames of 2 px to
        // reach a 14 px shift, state 2 waits, and state 3 takes 7 frames back to 0.
        if (overflow > 0) {
            // The shift is applied before this frame's state update, so each frame draws with the
            // previous frame's offset. The clip was set at the unshifted x, so the text slides
            // under a fixed window.
            x -= this.scrollPixel;
            switch (this.scrollState) {
                case 0:
                case 2:
                    // The pauses in states 0 and 2 end on a frame where Random2.chance(10) is
                    // true, so the wait at each end has a random length.
                    if (Random2.chance(10)) {
                        ++this.scrollState;
                    }
                    break;
                case 1:
                    this.scrollPixel += 2;
                    if (this.scrollPixel >= overflow) {
                        this.scrollPixel = overflow;
                        this.scrollState = 2;
                    }
                    break;
                case 3:
                    this.scrollPixel -= 2;
                    if (this.scrollPixel <= 0) {
                        this.scrollPixel = 0;
                        this.scrollState = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        Display2.drawTextClipped(Game.graphics, text, color, x, textY, 20);
    }

    /**
     * Stores the message in the lowest free slot and raises messageQueued. With all ten slots
     * taken, the message is dropped without notice.
     */
    final void queueMessage(String message) {
        for (int slot = 0; slot < this.messageQueue.length; ++slot) {
            if (this.messageQueue[slot] == null) {
                this.messageQueue[slot] = message;
                this.messageQueued = true;
                return;
            }
        }

    }

    /**
     * Shows only the lowest-indexed filled slot and returns; when the confirm mask is read, that
     * slot is emptied and the frame wait set to 1. Because freed low slots are reused, a message
     * queued after slot 0 is dismissed jumps ahead of one already waiting in slot 1.
     */
    final void showQueuedMessage() {
        for (int slot = 0; slot < this.messageQueue.length; ++slot) {
            if (this.messageQueue[slot] != null) {
                // Same height rule as drawNoticeBox, but the text wraps to the full 240 px width
                // less one character.
                int boxHeight = 30 + (UiMetrics.lineHeight + 1) * (Display2.wrapText(this.messageQueue[slot], UiMetrics.font, 240 - UiMetrics.charWidth).length - 1);
                int top = (320 - boxHeight) >> 1;
                Painter.fillGradient(Game.graphics, 0, top, 240, boxHeight, new int[]{1778207, 14416364});
                Painter.fillGradient(Game.graphics, 3, top + 3, 234, boxHeight - 6, new int[]{14416364, 7581604});
                // The text goes through drawWrappedTextUnbounded, which takes no height limit; the
                // box height comes from the wrap count above.
                Display2.drawWrappedTextUnbounded(Game.graphics, this.messageQueue[slot], 4600143, (240 - (238 - UiMetrics.charWidth) + 4) >> 1, top + 5 + ((20 - UiMetrics.lineHeight) >> 1), 240 - UiMetrics.charWidth);
                if (GameScreen.checkInput(0x4020 | 0x8000)) {
                    Display2.setTextReady(false);
                    this.messageQueue[slot] = null;
                    GameScreen.setFrameWait(1);
                }

                return;
            }
        }

        this.messageQueued = false;
    }

    /**
     * Drops every queued message, the one on screen included.
     */
    final void closeMessage() {
        for (int slot = 0; slot < this.messageQueue.length; ++slot) {
            this.messageQueue[slot] = null;
        }

        this.messageQueued = false;
    }

    /**
     * Opens the detail box for reply pair index, starting with the band on the title.
     */
    final void openDetail(int index) {
        this.alternateLayout = false;
        this.detailIndex = index;
        this.detailOpen = true;
    }

    /**
     * Draws a two-part box with a title and a body from GameText.replyLines, one of them on a
     * filled band. Masks 1028|2304 swap the band and return before confirm is checked. Confirm
     * closes the box; for detail 0 it first loads story 33 with the title band or 34 with the body
     * band, and other indices just close.
     */
    final void drawDetailView() {
        String[] titleLines = Display2.wrapText(GameText.replyLines[this.detailIndex << 1], UiMetrics.font, 232);
        String[] bodyLines = Display2.wrapText(GameText.replyLines[(this.detailIndex << 1) + 1], UiMetrics.font, 232);
        // Lines are lineHeight+1 apart, and the title gets one extra pixel. One title line and
        // three body lines with lineHeight 16 give 18 + 51 + 6 = 75 px, with the top at
        // (320-75)>>1 = 122.
        int titleHeight = titleLines.length * (UiMetrics.lineHeight + 1) + 1;
        int bodyHeight = bodyLines.length * (UiMetrics.lineHeight + 1);
        int boxHeight = titleHeight + bodyHeight + 6;
        int top = (320 - boxHeight) >> 1;
        Painter.fillGradient(Game.graphics, 0, top, 240, boxHeight, new int[]{1778207, 14416364});
        Painter.fillGradient(Game.graphics, 3, top + 3, 234, boxHeight - 6, new int[]{14416364, 10542272});
        Game.graphics.setColor(4826003);
        int line;
        if (!this.alternateLayout) {
            // The band covers the title block, 2 px short of its height; the body below is drawn
            // as plain text.
            Game.graphics.fillRect(5, top + 5, 230, titleHeight - 2);

            for (line = 0; line < titleLines.length; ++line) {
                Display2.drawText(Game.graphics, titleLines[line], 6, top + 6 + line * (UiMetrics.lineHeight + 1), 16776967, 4600143, 20);
            }

            Game.graphics.setColor(4600143);

            for (line = 0; line < bodyLines.length; ++line) {
                Game.graphics.setFont(UiMetrics.font);
                Game.graphics.drawString(bodyLines[line], 6, top + 2 + titleHeight + line * (UiMetrics.lineHeight + 1), 20);
            }
        } else {
            // Here the band sits under the body and the title becomes the plain text.
            Game.graphics.fillRect(5, top + 1 + titleHeight, 230, bodyHeight);
            Game.graphics.setColor(4600143);

            for (line = 0; line < titleLines.length; ++line) {
                Game.graphics.setFont(UiMetrics.font);
                Game.graphics.drawString(titleLines[line], 6, top + 5 + line * (UiMetrics.lineHeight + 1), 20);
            }

            for (line = 0; line < bodyLines.length; ++line) {
                Display2.drawText(Game.graphics, bodyLines[line], 6, top + 2 + titleHeight + line * (UiMetrics.lineHeight + 1), 16776967, 4600143, 20);
            }
        }

        if (GameScreen.checkInput(1028 | 2304)) {
            this.alternateLayout = !this.alternateLayout;
            return;
        }

        if (GameScreen.checkInput(0x4020 | 0x8000)) {
            switch (this.detailIndex) {
                case 0:
                    if (!this.alternateLayout) {
                        StoryScript.loadStory(33);
                    } else {
                        StoryScript.loadStory(34);
                    }
                    break;
                default:
                    break;
            }
            this.detailOpen = false;
        }

    }

    /**
     * Starts the effect at step start only when none is running; a running effect is never
     * restarted.
     */
    final void startEffect(int start) {
        if (this.effectTimer == 0) {
            this.effectTimer = start;
        }

    }

    /**
     * Each call draws one step and advances the timer. Steps 1 to 3 draw lineImages[0] and steps 4
     * to 6 draw lineImages[1]. Steps 10 to 21 show copies of lineImages[2] at changing positions
     * in four groups of three. Steps 7 to 9 and anything past 21 reach the reset to 0, so a start
     * of 1, which registerHit uses, plays six steps and ends.
     */
    final void drawEffect() {
        if (this.effectTimer != 0) {
            if (this.effectTimer <= 3) {
                Painter.drawImage(Game.graphics, GameScreen.lineImages[0], 0, 0);
                ++this.effectTimer;
                return;
            }
            if (this.effectTimer <= 6) {
                Painter.drawImage(Game.graphics, GameScreen.lineImages[1], 0, 0);
                ++this.effectTimer;
                return;
            }
            if (this.effectTimer >= 10 && this.effectTimer <= 12) {
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 0, 118);
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 57, 208);
                ++this.effectTimer;
                return;
            }
            if (this.effectTimer >= 13 && this.effectTimer <= 15) {
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 90, 118);
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 157, 208);
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], -100, 208);
                ++this.effectTimer;
                return;
            }
            if (this.effectTimer >= 16 && this.effectTimer <= 18) {
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 57, 118);
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 0, 208);
                ++this.effectTimer;
                return;
            }
            if (this.effectTimer >= 19 && this.effectTimer <= 21) {
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], -100, 118);
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 157, 118);
                Painter.drawImage(Game.graphics, GameScreen.lineImages[2], 30, 208);
                ++this.effectTimer;
                return;
            }
            this.effectTimer = 0;
        }
    }

    /**
     * Returns false when no flash is pending. Otherwise it sets the colour for this step and
     * counts down, so a count of 2 gives two flash frames: the even-count colour, then the
     * odd-count colour.
     */
    final boolean flashScreen() {
        if (this.flashCount == 0) {
            return false;
        } else {
            if (this.flashCount % 2 == 0) {
                Game.graphics.setColor(16711680);
            } else if (this.flashCount % 2 == 1) {
                Game.graphics.setColor(16777215);
            }

            --this.flashCount;
            return true;
        }
    }

    final void startFlash() {
        // Two frames; see flashScreen for the colour order.
        this.flashCount = 2;
    }

    /**
     * On a flash frame the screen is filled with the flash colour and true is returned, so the
     * caller draws the actors over it instead of the map and skips the script for that frame.
     */
    final boolean drawFlashFrame() {
        Painter.setClip(Game.graphics, 0, 0, 240, 320);
        if (!this.flashScreen()) {
            return false;
        }
        Game.graphics.fillRect(0, 0, 240, 320);
        return true;
    }

    /**
     * Starts a screen shake of amplitude px for duration frames. Only the parity of the two shake
     * offsets is kept. For example, a shakeX of 5 with an amplitude of 3 becomes 1 + 6 = 7.
     */
    static void startShake(int amplitude, int duration) {
        Game.shakeX %= 2;
        Game.shakeY %= 2;
        int offset = amplitude << 1;
        Game.shakeX += offset;
        Game.shakeY += offset;
        Game.shakeFrames = duration;
    }

    /**
     * Draws UI frame tileData[3*index+2] at (x, y) plus that tile's stored offset. The fixed 32,56
     * shift is the panel origin. This method does nothing until the animator's image is loaded.
     */
    final void drawTile(int x, int y, int index) {
        if (Game.musterAnim.image == null) {
            return;
        }
        Game.musterAnim.paintFrame(x + 32 + tileData[index * 3], y + 56 + tileData[index * 3 + 1], false, false, tileData[index * 3 + 2]);
    }

    /**
     * Same as drawTile, but at x,y plus the tile's own offset, without the panel origin.
     */
    final void drawTileAt(int x, int y, int index) {
        if (Game.musterAnim.image == null) {
            return;
        }
        Game.musterAnim.paintFrame(x + 0 + tileData[index * 3], y + 0 + tileData[index * 3 + 1], false, false, tileData[index * 3 + 2]);
    }

    /**
     * drawFlowers indexes these by type, so they need loading before flowers of type 1 or 2 are
     * drawn.
     */
    final void loadFlowerImages() {
        this.flowerImages[0] = ImageLoader.load("/UI/flower1.png");
        this.flowerImages[1] = ImageLoader.load("/UI/flower2.png");
    }

    /**
     * front false draws type-2 flowers and true draws type-1, so the two passes can be drawn at
     * different layers. The source cell is half the animation value; for example, a value of 5
     * picks cell 5/2 = 2, at source x 60.
     */
    final void drawFlowers(boolean front) {
        int slot;
        if (!front) {
            for (slot = 0; slot < this.flowerSlots.length; ++slot) {
                if (this.flowerSlots[slot][0] == 2 && isOnScreen(this.flowerSlots[slot][1], this.flowerSlots[slot][2])) {
                    Painter.drawImageRegion(Game.graphics, this.flowerImages[this.flowerSlots[slot][0] - 1], this.flowerSlots[slot][1], this.flowerSlots[slot][2], 30, 30, this.flowerSlots[slot][3] / 2 * 30, 0);
                }
            }
        } else {
            for (slot = 0; slot < this.flowerSlots.length; ++slot) {
                if (this.flowerSlots[slot][0] == 1 && isOnScreen(this.flowerSlots[slot][1], this.flowerSlots[slot][2])) {
                    Painter.drawImageRegion(Game.graphics, this.flowerImages[this.flowerSlots[slot][0] - 1], this.flowerSlots[slot][1], this.flowerSlots[slot][2], 30, 30, this.flowerSlots[slot][3] / 2 * 30, 0);
                }
            }
        }

    }

    /**
     * True when a 30 by 30 sprite at x,y overlaps the 240 by 320 screen, edges included, so x =
     * -30 still counts.
     */
    private static boolean isOnScreen(int x, int y) {
        return x + 30 >= 0 && x <= 240 && y + 30 >= 0 && y <= 320;
    }

    /**
     * A negative value clears the badges: each digit is set to that value, which drawKeyHints
     * skips because it draws only digits above 0. While badges are active, other calls are
     * ignored. A negative target falls back to actor 0. Example: value 4213 gives digitBuffer {3,
     * 1, 2, 4}.
     */
    final void showKeyHints(int value, int target) {
        if (value < 0) {
            this.digitBuffer[0] = value;
            this.digitBuffer[1] = value;
            this.digitBuffer[2] = value;
            this.digitBuffer[3] = value;
            this.keyHintsActive = false;
            return;
        }
        if (this.keyHintsActive) {
            return;
        }
        if (target < 0) {
            this.digitTarget = 0;
        } else {
            this.digitTarget = target;
        }

        this.digitBuffer[0] = value % 10;
        this.digitBuffer[1] = value / 10 % 10;
        this.digitBuffer[2] = value / 100 % 10;
        // The thousands digit is not reduced mod 10, so 12345 stores 12 here.
        this.digitBuffer[3] = value / 1000;
        this.keyHintsActive = true;
    }

    /**
     * Draws one 18 px badge for each non-zero digit, with the glyph for digit value-1 taken from a
     * row of 12 px cells in speedKeyImage. While a task is active, it also waits for the key that
     * row 2 of that task names.
     */
    final void drawKeyHints() {
        if (!this.keyHintsActive) {
            return;
        }
        // posX and posY are shifted right by 8 to get pixels, then moved to screen space by
        // subtracting the view origin. The -9 and -18 are half and all of the 18 px badge size.
        int baseX = (Game.actors[this.digitTarget].posX >> 8) - Game.viewX - 9;
        int baseY = (Game.actors[this.digitTarget].posY >> 8) - Game.viewY - 18;
        for (int digit = 0; digit < this.digitBuffer.length; ++digit) {
            if (this.digitBuffer[digit] > 0) {
                int drawX;
                int drawY;
                // For actor 0, the badge position depends on the digit value: 1 goes 66 px above
                // the base, 2 goes 18 px left, 4 goes 18 px right, and other values go 48 px
                // above. Two digits with the same value share a spot.
                if (this.digitTarget == 0) {
                    switch (this.digitBuffer[digit]) {
                        case 1:
                            drawX = baseX;
                            drawY = baseY - 18 - 48;
                            break;
                        case 2:
                            drawX = baseX - 18;
                            drawY = baseY - 14;
                            break;
                        case 4:
                            drawX = baseX + 18;
                            drawY = baseY - 14;
                            break;
                        default:
                            drawX = baseX;
                            drawY = baseY - 48;
                            break;
                    }
                } else {
                    drawX = baseX;
                    // For other actors every badge sits at the same point, offset by hitbox[1].
                    drawY = baseY + Game.actors[this.digitTarget].hitbox[1];
                }

                Game.graphics.setClip(drawX, drawY, 18, 18);
                // Three calls use one art row and the next three use the other: the background
                // drawn at x offset 0 or -18, and the glyph at row 0 or 12. The 12 px glyph for
                // value-1 is chosen by shifting the image left by frame*12 under a 12 px clip.
                if (this.frameCounter % 6 < 3) {
                    Game.graphics.drawImage(GameScreen.speedKeyImage, drawX, drawY - 24, 20);
                    int frame = this.digitBuffer[digit] - 1;
                    int iconY = drawY + 3;
                    int iconX = drawX + 3;
                    Game.graphics.setClip(iconX, iconY, 12, 12);
                    Game.graphics.drawImage(GameScreen.speedKeyImage, iconX - frame * 12, iconY, 20);
                } else {
                    Game.graphics.drawImage(GameScreen.speedKeyImage, drawX - 18, drawY - 24, 20);
                    int frame = this.digitBuffer[digit] - 1;
                    int iconY = drawY + 3;
                    int iconX = drawX + 3;
                    Game.graphics.setClip(iconX, iconY, 12, 12);
                    Game.graphics.drawImage(GameScreen.speedKeyImage, iconX - frame * 12, iconY - 12, 20);
                }
            }
        }

        ++this.frameCounter;
        // The key prompt runs only during a story, with a task set and no message queued. The
        // wrong-key message it queues therefore stops the check until that message is dismissed.
        if (Game.storyRunning && this.activeTask != -1 && !this.messageQueued) {
            String key = "";
            // Column 2 of the task row picks the expected key. On that key, column 7 becomes 99,
            // the badges clear and the task ends, and the method returns before the wrong-key
            // check.
            switch (Game.storyCommands[this.activeTask][2]) {
                case 1:
                    if (GameScreen.checkUp(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "上";
                    break;
                case 2:
                    if (GameScreen.checkLeft(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "左";
                    break;
                case 3:
                    if (GameScreen.checkDown(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "下";
                    break;
                case 4:
                    if (GameScreen.checkRight(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "右";
                    break;
                case 5:
                    if (GameScreen.checkFire(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "5";
                    break;
                case 6:
                    if (GameScreen.checkKey7(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "7";
                    break;
                case 7:
                    if (GameScreen.checkKey9(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "9";
                    break;
                case 8:
                    if (GameScreen.checkKey0(true)) {
                        Game.storyCommands[this.activeTask][7] = 99;
                        this.showKeyHints(-1, -1);
                        this.activeTask = -1;
                        return;
                    }

                    key = "0";
                    break;
                default:
                    break;
            }

            // Any other key press on this frame queues a message naming the expected key. For
            // codes outside 1 to 8, key stays empty and the message names no key.
            if (Game.keysPressed != 0) {
                this.queueMessage(new StringBuffer("操作错误，请按<").append(key).append(">键").toString());
                GameScreen.setFrameWait(0);
            }
        }
    }

    /**
     * Draws a 1:8 overview of the map in the top-right corner, at most 80 by 60 px. It shows the
     * view rectangle, markers for actors and map-script entries, and the player on top. Nothing is
     * drawn when the minimap is disabled, or during a story, a dialog, a queued message or the
     * detail view.
     */
    final void drawMinimap() {
        if (this.minimapEnabled && !Game.storyRunning && !Game.dialogOpen && !this.messageQueued && !this.detailOpen) {
            int mapWidth = 80;
            int mapHeight = 60;
            if (mapWidth > TileMap.width() / 8) {
                mapWidth = TileMap.width() / 8;
            }

            if (mapHeight > TileMap.height() / 8) {
                mapHeight = TileMap.height() / 8;
            }

            // The window starts 25 cells left of and 10 cells above the view origin, clamped to
            // the map. Example: a 1600 px wide map is 200 cells; viewX 1500 gives 187-25 = 162,
            // but 162+80 exceeds 200, so left becomes 120.
            int left = Game.viewX / 8 - 25;
            int top = Game.viewY / 8 - 10;
            if (left < 0) {
                left = 0;
            }

            if (top < 0) {
                top = 0;
            }

            if (left + mapWidth > TileMap.width() / 8) {
                left = TileMap.width() / 8 - mapWidth;
            }

            if (top + mapHeight > TileMap.height() / 8) {
                top = TileMap.height() / 8 - mapHeight;
            }

            // Moves the origin so the map's right edge is 5 px from the screen edge; with mapWidth
            // 80 that is x 155.
            Game.graphics.translate(240 - mapWidth - 5, 5);
            TileMap.draw(Game.graphics, left, top, mapWidth, mapHeight);
            // 30 by 40 cells is the 240 by 320 screen at 1:8.
            Painter.fillAlphaRect(Game.graphics, Game.viewX / 8 - left, Game.viewY / 8 - top, 30, 40, 587202559);
            Painter.setClip(Game.graphics, 0, 0, mapWidth, mapHeight);

            // A live actor is shown when flags[3] is set, it is not dead and its kind is not 10,
            // 11, 21 or 22. Allies get one colour, and hurt non-allies get another. Empty actor
            // slots fall back to the Game.mapScript record at the same index, which holds kind at
            // 0, flags at 2 and x,y at 7 and 8.
            for (int index = 0; index < Game.actorCount; ++index) {
                Actor actor;
                if ((actor = Game.actors[index]) != null) {
                    if (actor.flags[3] && !actor.dead && actor.kind != 10 && actor.kind != 11 && actor.kind != 21 && actor.kind != 22) {
                        if (actor.ally) {
                            Game.graphics.setColor(65280);
                            Game.graphics.fillRect((actor.posX >> 8) / 8 - left - 2, (actor.posY >> 8) / 8 - top - 4, 4, 5);
                        } else if (actor.hurt) {
                            Game.graphics.setColor(16711680);
                            Game.graphics.fillRect((actor.posX >> 8) / 8 - left - 2, (actor.posY >> 8) / 8 - top - 4, 4, 5);
                        }
                    }
                } else {
                    short kind = Game.mapScript[index * Game.recordLength];
                    if ((Game.mapScript[index * Game.recordLength + 2] & 8) != 0 && kind != 10 && kind != 11 && kind != 21 && kind != 22) {
                        // A record is marked when flag bits 0x20 and 0x80 are both set, or when
                        // 0x40 is set; both paths use the same colour.
                        if ((Game.mapScript[index * Game.recordLength + 2] & 0x20) != 0 && (Game.mapScript[index * Game.recordLength + 2] & 0x80) != 0) {
                            Game.graphics.setColor(16711680);
                            Game.graphics.fillRect(Game.mapScript[index * Game.recordLength + 7] / 8 - left - 2, Game.mapScript[index * Game.recordLength + 8] / 8 - top - 4, 4, 5);
                        } else if ((Game.mapScript[index * Game.recordLength + 2] & 0x40) != 0) {
                            Game.graphics.setColor(16711680);
                            Game.graphics.fillRect(Game.mapScript[index * Game.recordLength + 7] / 8 - left - 2, Game.mapScript[index * Game.recordLength + 8] / 8 - top - 4, 4, 5);
                        }
                    }
                }
            }

            Game.graphics.setColor(65280);
            // The player is drawn after the loop in the allies' colour, so its marker, 1 px taller
            // than the others, sits on top.
            Game.graphics.fillRect((Game.actors[0].posX >> 8) / 8 - left - 2, (Game.actors[0].posY >> 8) / 8 - top - 5, 4, 6);
            // Subtracting the current translation brings the origin back to 0,0 for whatever is
            // drawn next.
            Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
        }

    }

    /**
     * Draws each live soul's image for its kind at its world position less the view origin,
     * passing anchor 3 to Painter.drawAnchored.
     */
    final void drawSoulIcons() {
        for (int slot = 0; slot < this.soulParticles.length; ++slot) {
            if (this.soulParticles[slot][0] != 0) {
                int imageIndex = this.soulParticles[slot][1];
                int screenX = this.soulParticles[slot][2] - Game.viewX;
                int screenY = this.soulParticles[slot][3] - Game.viewY;
                Painter.drawAnchored(Game.graphics, this.soulImages[imageIndex], screenX, screenY, 3);
            }
        }

    }

    /**
     * Loads soul1 to soul4 into indices 0 to 3, the index matching soul kind.
     */
    final void loadSoulImages() {
        for (int index = 0; index < this.soulImages.length; ++index) {
            this.soulImages[index] = ImageLoader.load(new StringBuffer("/UI/soul").append(index + 1).append(".png").toString());
        }

    }

    /**
     * Fills free slots with up to count souls of kind at x,y, each heading for targetActor. Every
     * soul gets a sequence number from 1 that picks its scatter direction, and a single soul
     * starts homing at once. With fewer free slots than count, fewer souls spawn.
     */
    final void spawnSoul(int kind, int x, int y, int count, int targetActor) {
        int spawned = 0;

        for (int slot = 0; slot < this.soulParticles.length; ++slot) {
            if (this.soulParticles[slot][0] == 0) {
                ++spawned;
                this.soulParticles[slot][0] = count == 1 ? 2 : 1;
                this.soulParticles[slot][1] = kind;
                this.soulParticles[slot][2] = x;
                this.soulParticles[slot][3] = y;
                this.soulParticles[slot][4] = spawned;
                // The scatter countdown starts at 4 and the homing speed at 8.
                this.soulParticles[slot][5] = 4;
                this.soulParticles[slot][6] = 8;
                this.soulParticles[slot][7] = targetActor;
                if (spawned == count) {
                    return;
                }
            }
        }

    }

    /**
     * Zeros all 32 slots, which frees every soul.
     */
    final void clearSouls() {
        for (int slot = 0; slot < this.soulParticles.length; ++slot) {
            GameState.fillInts(this.soulParticles[slot], 0);
        }

    }

    /**
     * Clears what belongs to the map being left before the next one loads: souls, particles, the
     * hit count and the screen effects. Queued messages stay and show on the new map.
     */
    final void reset() {
        this.clearSouls();
        for (int slot = 0; slot < this.particles.length; ++slot) {
            this.particles[slot][0] = 0;
        }

        this.comboCount = 0;
        this.effectTimer = 0;
        this.flashCount = 0;
    }

    /**
     * Moves each live soul, then tests it against its target's bounds and collects it on contact.
     * State 1 moves 4 frames in its direction (8 px straight or 6 px diagonal), waits 3 frames
     * while the countdown goes from 0 to -3, and turns to state 2 on the eighth frame. Directions
     * above 8 only count down. State 2 steers toward the target with Random2.steer, and its speed
     * grows by 2 from 8 up to 30.
     */
    final void updateSouls() {
        for (int slot = 0; slot < this.soulParticles.length; ++slot) {
            if (this.soulParticles[slot][0] != 0) {
                switch (this.soulParticles[slot][0]) {
                    case 1:
                        if (this.soulParticles[slot][5] <= -3) {
                            this.soulParticles[slot][0] = 2;
                        } else if (this.soulParticles[slot][5] <= 0) {
                            --this.soulParticles[slot][5];
                        } else {
                            // scatter outwards in one of eight directions before homing in
                            switch (this.soulParticles[slot][4]) {
                                case 1:
                                    this.soulParticles[slot][3] -= 8;
                                    break;
                                case 2:
                                    this.soulParticles[slot][3] += 8;
                                    break;
                                case 3:
                                    this.soulParticles[slot][2] -= 8;
                                    break;
                                case 4:
                                    this.soulParticles[slot][2] += 8;
                                    break;
                                case 5:
                                    this.soulParticles[slot][3] += 6;
                                    this.soulParticles[slot][2] -= 6;
                                    break;
                                case 6:
                                    this.soulParticles[slot][3] += 6;
                                    this.soulParticles[slot][2] += 6;
                                    break;
                                case 7:
                                    this.soulParticles[slot][3] -= 6;
                                    this.soulParticles[slot][2] += 6;
                                    break;
                                case 8:
                                    this.soulParticles[slot][3] -= 6;
                                    this.soulParticles[slot][2] -= 6;
                                    break;
                                default:
                                    break;
                            }

                            --this.soulParticles[slot][5];
                        }
                        break;
                    case 2:
                        // The aim point is the target's posX and posY in pixels, with half of
                        // bounds[1] added to y.
                        int[] step = Random2.steer(Game.actors[this.soulParticles[slot][7]].posX >> 8, (Game.actors[this.soulParticles[slot][7]].posY >> 8) + Game.actors[this.soulParticles[slot][7]].getBounds(false)[1] / 2, this.soulParticles[slot][2], this.soulParticles[slot][3], this.soulParticles[slot][6]);
                        this.soulParticles[slot][2] += step[0];
                        this.soulParticles[slot][3] += step[1];
                        if (this.soulParticles[slot][6] < 30) {
                            this.soulParticles[slot][6] += 2;
                        }
                        break;
                    default:
                        break;
                }

                int actorX = Game.actors[this.soulParticles[slot][7]].posX >> 8;
                int actorY = Game.actors[this.soulParticles[slot][7]].posY >> 8;
                // The soul is inside when x lies between actorX+bounds[0] and actorX+bounds[2] and
                // y between actorY+bounds[1] and actorY+bounds[3], edges included. The test runs
                // in both states, so a soul that spawns inside its target is taken on the first
                // update.
                int hit = this.soulParticles[slot][3] > actorY + Game.actors[this.soulParticles[slot][7]].getBounds(false)[3] ? 0 : (this.soulParticles[slot][3] < actorY + Game.actors[this.soulParticles[slot][7]].getBounds(false)[1] ? 0 : (this.soulParticles[slot][2] > actorX + Game.actors[this.soulParticles[slot][7]].getBounds(false)[2] ? 0 : (this.soulParticles[slot][2] < actorX + Game.actors[this.soulParticles[slot][7]].getBounds(false)[0] ? 0 : 1)));
                if (hit != 0) {
                    this.soulParticles[slot][0] = 0;
                    // Kind 0 adds 1 spirit, kind 1 adds 1 energy to slot 0 and kind 2 adds 1 fury.
                    // Kind 3 puts the target into action 3 and marks it stunned.
                    switch (this.soulParticles[slot][1]) {
                        case 0:
                            GameState.addSpirit(1);
                            break;
                        case 1:
                            GameState.addEnergy(0, 1);
                            break;
                        case 2:
                            GameState.addFury(1);
                            break;
                        case 3:
                            Game.actors[this.soulParticles[slot][7]].setAction(3, true);
                            Game.actors[this.soulParticles[slot][7]].stunned = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Records the hit time and counts the combo. GameState.bestCombo keeps the best combo, unless
     * it is negative. From 100 hits on, the player animation replays on every call unless shielded, and
     * the screen effect is started whenever none is running.
     */
    final void registerHit() {
        this.lastHitTime = System.currentTimeMillis();
        ++this.comboCount;
        this.comboIdleFrames = 0;
        if (GameState.bestCombo >= 0 && this.comboCount > GameState.bestCombo) {
            GameState.bestCombo = this.comboCount;
        }

        if (this.comboCount >= 100 && !GameState.isShielded()) {
            Game.actors[0].spawnTimedEffect(0, 4, 29, 2);
        }

        // startEffect only takes effect when no effect is running, so rapid hits do not restart a
        // running effect.
        this.startEffect(1);
    }

    /**
     * The cursor covers five entries and wraps at both ends. Confirm enters hudPage cursor+1.
     * Cancel leaves for scene 7. Key 0 opens the save slots.
     */
    final void handleMenuInput() {
        if (GameScreen.checkInput(65536)) {
            this.menuCursor = 0;
            this.slotCursor = 0;
            Display2.setTextReady(false);
            GameScreen.loadStageImages();
            TileMap.active = false;
            Game.state = 7;
        } else if (GameScreen.checkInput(0x4020 | 0x8000)) {
            // Cursor 0 gives hudPage 1, up to hudPage 5 for cursor 4.
            Game.hudPage = this.menuCursor + 1;
            GameScreen.setFrameWait(0);
        } else if (GameScreen.checkInput(1)) {
            GameScreen.openSaveMenu();
        } else if (GameScreen.checkInput(5140)) {
            --this.menuCursor;
            if (this.menuCursor < 0) {
                this.menuCursor = 4;
            }
        } else if (GameScreen.checkInput(10560)) {
            ++this.menuCursor;
            if (this.menuCursor > 4) {
                this.menuCursor = 0;
            }
        }

    }

    /**
     * Draws the main pause page: the background, a chapter tile, a location marker and the
     * five-entry menu. Tiles 1 and 3 move 28 px right per cursor step, and tile 12+menuCursor is
     * drawn for the current entry.
     */
    final void drawMainMenu(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        this.panel.drawArrows(true, true);
        Painter.fillGradient(Game.graphics, 47, 70, 145, 103, new int[]{4278645, 14416364, 10542272});
        // mapId encodes chapter*100 + location, with locations counted from 1. For example, 302
        // is chapter 3, location index 1, which reads row 1 entries 2 and 3 of locationTable.
        int chapter = Game.mapId / 100;
        int location = Game.mapId % 100 - 1;
        // The chapter tile index is chapter+4, so chapter 3 uses tile 7.
        this.drawTile(0, 0, chapter + 5 - 1);
        // Chapter 1 has no row in locationTable, so no marker is drawn for it.
        if (chapter - 2 >= 0) {
            this.drawTile(this.locationTable[chapter - 2][location << 1], this.locationTable[chapter - 2][(location << 1) + 1], 57);
        }

        this.drawTile(0, 0, 0);
        this.drawTile(this.menuCursor * 28, 0, 1);
        this.drawTile(0, 0, 2);
        this.drawTile(this.menuCursor * 28, 0, 3);
        this.drawTile(0, 0, 4);
        this.drawTile(0, 0, 12 + this.menuCursor);
    }

    /**
     * Stats page: level, gold, attack, defence, spell power and crit for party slot 0, then exp,
     * hp, energy and fury as current/max pairs with bars. A glyph cut from x 70 of moneyNumImage
     * sits between the numbers of each pair.
     */
    final void drawStatsPanel(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        Game.graphics.setColor(6852712);
        Game.graphics.fillRect(48, 132, 142, 51);
        Game.graphics.setColor(8239796);
        Game.graphics.fillRect(111, 105, 79, 26);
        this.panel.drawArrows(false, true);
        this.drawTile(0, 0, 17);
        Painter.setClip(Game.graphics, 0, 0, 240, 320);
        Game.graphics.setColor(7904823);
        Game.graphics.fillRect(78, 196, 36, 4);
        Game.graphics.fillRect(144, 216, 36, 4);
        Game.graphics.fillRect(78, 216, 36, 4);
        Game.graphics.fillRect(144, 196, 36, 4);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getLevel(0), 162, 93, 7, 7, 2);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.gold, 124, 248, 7, 7, 2);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getAttack(0), 95, 191, 7, 7, 2);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getDefense(0), 95, 211, 7, 7, 2);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSpellPower(0), 161, 191, 7, 7, 2);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getCritRate(0), 161, 211, 7, 7, 2);
        Painter.drawImageRegion(Game.graphics, GameScreen.moneyNumImage, 147, 123, 7, 7, 70, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getExp(0), 146, 123, 7, 7, 1);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getExpToNext(0), 155, 123, 7, 7, 0);
        // Each bar is drawn as its empty part, growing leftward from the bar's right end. Example:
        // hp 30 of 120 gives 98 - 2940/120 = 98 - 24 = 74, so the fill covers x 102 to 176 and 24
        // px stay uncovered.
        int expGap = 48 - 48 * GameState.getExp(0) / GameState.getExpToNext(0);
        Painter.fillGradient(Game.graphics, 187 - expGap, 111, expGap, 7, new int[]{2566144, 1199214});
        Painter.drawImageRegion(Game.graphics, GameScreen.moneyNumImage, 127, 141, 7, 7, 70, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getHp(0), 126, 141, 7, 7, 1);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getMaxHp(0), 135, 141, 7, 7, 0);
        int hpGap = 98 - 98 * GameState.getHp(0) / GameState.getMaxHp(0);
        Painter.fillGradient(Game.graphics, 176 - hpGap, 133, hpGap, 7, new int[]{2566144, 1199214});
        Painter.drawImageRegion(Game.graphics, GameScreen.moneyNumImage, 127, 157, 7, 7, 70, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getEnergy(0), 126, 157, 7, 7, 1);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getMaxEnergy(0), 135, 157, 7, 7, 0);
        int energyGap = 98 - 98 * GameState.getEnergy(0) / GameState.getMaxEnergy(0);
        Painter.fillGradient(Game.graphics, 176 - energyGap, 149, energyGap, 7, new int[]{2566144, 1199214});
        Painter.drawImageRegion(Game.graphics, GameScreen.moneyNumImage, 127, 173, 7, 7, 70, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getFury(), 126, 173, 7, 7, 1);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, 50, 135, 173, 7, 7, 0);
        // The fury maximum here is a fixed 50, which is also the number drawn as the maximum.
        int furyGap = 98 - 98 * GameState.getFury() / 50;
        Painter.fillGradient(Game.graphics, 176 - furyGap, 165, furyGap, 7, new int[]{2566144, 1199214});
    }

    /**
     * hudPage 20 is the slot action menu. Multiplying by 10 enters a sub-state and dividing by 10
     * goes back. Up, down, left and right select slots 0-3 directly.
     */
    final void handleInlayInput() {
        if (Game.hudPage == 20) {
            // The same four labels are painted by drawInlayPanel while hudPage is 20; that call
            // and this one share menuIndex.
            int choice = this.drawMenu(Game.graphics, new String[]{"镶嵌宝石", "卸下", "全部卸下", "返回"}, 0, 0, true);
            switch (choice) {
                case -2:
                    Game.hudPage /= 10;
                    return;
                case 0:
                    // 20 times 10 gives 200, the same page that confirming an empty slot reaches
                    // from page 2 through *100.
                    Game.hudPage *= 10;
                    return;
                case 1:
                    // Returns the slot's item to the owned items, empties the slot and recomputes
                    // the element. Cases 1 to 3 all end at /=10, back to page 2, while -1 (no
                    // decision yet) returns and keeps the menu open.
                    GameState.addOwned(GameState.equipped[0][this.slotCursor], 1);
                    GameState.equipped[0][this.slotCursor] = -1;
                    pickDominantElement();
                    break;
                case 2:
                    for (int slot = 0; slot < GameState.equipped[0].length; ++slot) {
                        if (GameState.equipped[0][slot] >= 0) {
                            GameState.addOwned(GameState.equipped[0][slot], 1);
                            GameState.equipped[0][slot] = -1;
                        }
                    }

                    pickDominantElement();
                    break;
                case 3:
                    break;
                default:
                    return;
            }
            Game.hudPage /= 10;
        } else if (GameScreen.checkInput(65536)) {
            Display2.setTextReady(false);
            Game.hudPage = 0;
        } else if (GameScreen.checkInput(0x8000 | 0x4020)) {
            // On page 2, confirm opens the action menu (2*10 = 20) for a filled slot, or goes
            // straight to 200 for an empty one.
            if (GameState.equipped[0][this.slotCursor] >= 0) {
                Game.hudPage *= 10;
            } else {
                Game.hudPage *= 100;
                Display2.setTextReady(false);
            }
        } else if (GameScreen.checkInput(1028)) {
            Display2.setTextReady(false);
            this.slotCursor = 0;
        } else if (GameScreen.checkInput(2304)) {
            Display2.setTextReady(false);
            this.slotCursor = 1;
        } else if (GameScreen.checkInput(4112)) {
            Display2.setTextReady(false);
            this.slotCursor = 2;
        } else if (GameScreen.checkInput(8256)) {
            Display2.setTextReady(false);
            this.slotCursor = 3;
        }

    }

    /**
     * Draws the inlay page: the highlight tile for the selected slot, the description of its item
     * or an empty-slot hint, element icons on filled slots, and the action menu over them while
     * hudPage is 20.
     */
    final void drawInlayPanel(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        this.panel.drawArrows(true, true);
        this.drawTile(0, 0, 23);
        this.drawTile(0, 0, 24 + this.slotCursor);
        if (GameState.equipped[0][this.slotCursor] >= 0) {
            drawStatusText(GameState.describeItem(GameState.equipped[0][this.slotCursor], 0, false, true), 126, 44, 174);
        } else {
            drawStatusText("未镶嵌物品。镶嵌物品可增强属性。", 126, 44, 174);
        }

        for (int slot = 0; slot < GameState.equipped[0].length; ++slot) {
            if (GameState.equipped[0][slot] >= 0) {
                // Icon positions for slots 0 to 3. Flag bits 128, 256, 512 and 1024 pick tiles 29
                // to 32, checked in that order, so the lowest set bit wins.
                int[] iconX = new int[]{66, 66, 31, 102};
                int[] iconY = new int[]{43, 78, 61, 61};
                int flags;
                if (((flags = GameState.getFlags(GameState.equipped[0][slot])) & 128) != 0) {
                    this.drawTile(iconX[slot], iconY[slot], 29);
                } else if ((flags & 256) != 0) {
                    this.drawTile(iconX[slot], iconY[slot], 30);
                } else if ((flags & 512) != 0) {
                    this.drawTile(iconX[slot], iconY[slot], 31);
                } else if ((flags & 1024) != 0) {
                    this.drawTile(iconX[slot], iconY[slot], 32);
                }
            }
        }

        if (Game.hudPage == 20) {
            this.drawMenu(Game.graphics, new String[]{"镶嵌宝石", "卸下", "全部卸下", "返回"}, 176, 56 + 62, false);
        }

    }

    /**
     * Item page: the element icon of the selected type-0 entry, the list at 47,153, and the
     * entry's description as a marquee in the 136 px band at 51,128. Arrows show only when there
     * is at least one item type.
     */
    final void drawItemPanel(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        if (GameState.getItemTypeCount() > 0) {
            this.panel.drawArrows(true, true);
        } else {
            this.panel.drawArrows(false, true);
        }

        Painter.fillGradient(Game.graphics, 49, 128, 140, 24, new int[]{4278645, 8239796});
        this.drawTile(0, 0, 28);
        int flags;
        if (((flags = GameState.getFlags(GameState.getItemId(0, this.getScrollPosition()))) & 128) != 0) {
            this.drawTile(66, 42, 29);
        } else if ((flags & 256) != 0) {
            this.drawTile(66, 42, 30);
        } else if ((flags & 512) != 0) {
            this.drawTile(66, 42, 31);
        } else if ((flags & 1024) != 0) {
            this.drawTile(66, 42, 32);
        }

        this.drawItemList(Game.graphics, 0, GameState.getItemTypeCount(), 47, 153, 145, 78);
        this.drawScrollingText(GameState.describeItem(GameState.getItemId(0, this.getScrollPosition()), 0, false, false), 51, 128, 136, 24, 4600143);
    }

    /**
     * Sums the prices of the four equipped items by element bit, sets GameState.element from the
     * largest group, and then sets actor 5's animation to 54+element. Bits map as 128 to 2, 256 to
     * 0, 512 to 1 and 1024 to 3, and a zero total gives 4. Flags with none or several of those
     * bits add nothing. Example: totals 100, 100, 0, 0 give two matches, so the element becomes 3.
     */
    static void pickDominantElement() {
        int firstTotal = 0;
        int secondTotal = 0;
        int thirdTotal = 0;
        int fourthTotal = 0;

        for (int slot = 0; slot < 4; ++slot) {
            switch (GameState.getFlags(GameState.equipped[0][slot]) & 0x780) {
                case 128:
                    firstTotal += GameState.getPrice(GameState.equipped[0][slot]);
                    break;
                case 256:
                    secondTotal += GameState.getPrice(GameState.equipped[0][slot]);
                    break;
                case 512:
                    thirdTotal += GameState.getPrice(GameState.equipped[0][slot]);
                    break;
                case 1024:
                    fourthTotal += GameState.getPrice(GameState.equipped[0][slot]);
                    break;
                default:
                    break;
            }
        }

        if (firstTotal + secondTotal + thirdTotal + fourthTotal == 0) {
            GameState.element = 4;
            Game.actors[5].setAnim(54 + GameState.element, 0);
        } else {
            int max = Math.max(Math.max(firstTotal, secondTotal), Math.max(thirdTotal, fourthTotal));
            int matches = 0;
            if (firstTotal == max) {
                GameState.element = 2;
                ++matches;
            }

            if (secondTotal == max) {
                GameState.element = 0;
                ++matches;
            }

            if (thirdTotal == max) {
                GameState.element = 1;
                ++matches;
            }

            if (fourthTotal == max) {
                GameState.element = 3;
                ++matches;
            }

            if (matches > 1) {
                GameState.element = 3;
            }

            Game.actors[5].setAnim(54 + GameState.element, 0);
        }
    }

    /**
     * Use page: the tab tile 58+tabIndex, the gold count and the list for the current tab. Over it
     * come a notice when Game.dialogOpen is set, or the use confirmation at hudPage 30, or else
     * the description of the selected entry or the tab's empty text.
     */
    final void drawUsePanel(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        this.drawTile(0, 0, 58 + this.tabIndex);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.gold, 124, 248, 7, 7, 2);
        int tab = this.tabIndex;
        switch (tab) {
            case 0:
                this.drawItemList(Game.graphics, tab, GameState.getItemTypeCount(), 47, 149, 145, 78);
                break;
            case 1:
                this.drawItemList(Game.graphics, tab, GameState.getResourceTypeCount(), 47, 149, 145, 78);
                break;
            case 2:
                this.drawItemList(Game.graphics, tab, GameState.getStuffTypeCount(), 47, 149, 145, 78);
                break;
            default:
                break;
        }

        if (Game.dialogOpen) {
            drawNoticeBox(176);
        } else if (Game.hudPage == 30) {
            int answer;
            // Confirming uses the selected resource (the tab 1 list) on party slot 0, goes back
            // from 30 to 3 and opens a notice. Declining also goes back to 3.
            if ((answer = this.showConfirmDialog(new StringBuffer("是否使用").append(GameState.getResName(GameState.getItemId(1, this.getScrollPosition()))).append("？").toString(), "是", "否")) == 1) {
                GameState.useItem(0, GameState.getItemId(1, this.getScrollPosition()));
                // Resets the list when the selection falls past the last resource after use.
                if (this.getScrollPosition() >= GameState.getResourceTypeCount()) {
                    this.resetScroll();
                }

                Game.hudPage /= 10;
                showNotice("使用成功。");
                Display2.setTextReady(false);
            } else if (answer == 2) {
                Game.hudPage /= 10;
                Display2.setTextReady(false);
            }
        } else if (GameState.getItemId(tab, this.getScrollPosition()) < 0) {
            String[] emptyTexts = new String[]{"无元素物品信息", "无道具物品信息", "无材料物品信息"};
            drawStatusText(emptyTexts[tab], 122, 48, 89);
            this.panel.drawArrows(false, true);
        } else {
            this.panel.drawArrows(true, true);
            drawStatusText(GameState.describeItem(GameState.getItemId(tab, this.getScrollPosition()), 0, true, true), 122, 48, 89);
        }

    }

    /**
     * The cursor is clamped to 0..1 without wrapping. Fire or the left soft key spends one spirit
     * to train the selected skill, and only while spirit remains.
     */
    final void handleSkillInput() {
        if (GameScreen.checkInput(65536)) {
            Display2.setTextReady(false);
            Game.hudPage = 0;
        } else if (GameScreen.checkInput(5140)) {
            --this.optionCursor;
            if (this.optionCursor < 0) {
                this.optionCursor = 0;
            }

            Display2.setTextReady(false);
        } else if (GameScreen.checkInput(10560)) {
            ++this.optionCursor;
            if (this.optionCursor > 1) {
                this.optionCursor = 1;
            }

            Display2.setTextReady(false);
        } else {
            if ((GameScreen.checkFire(false) || GameScreen.isSoftLeftHeld(false)) && GameState.hasSpirit(1)) {
                GameState.useSpirit(1);
                GameState.tickSkill(0, this.optionCursor, 1);
            }

        }
    }

    /**
     * Skill page: a band under the selected row (42 px per row), the spirit count, and for each
     * skill its level, progress over max and a 98 px bar ending at x 168, built the same way as
     * the stats bars. The selected skill's description is shown below.
     */
    final void drawSkillPanel(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        Game.graphics.setColor(6852712);
        Game.graphics.fillRect(48, 95, 142, 88);
        Painter.fillGradient(Game.graphics, 49, 96 + 42 * this.optionCursor, 140, 44, new int[]{1199214, 8239796});
        if (GameState.hasSpirit(1)) {
            this.panel.drawArrows(true, true);
        } else {
            this.panel.drawArrows(false, true);
        }

        this.drawTile(0, 0, 18 + this.optionCursor);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSpirit(), 92, 85, 7, 7, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSkillLevel(0, 0), 125, 102, 7, 7, 2);
        Painter.drawImageRegion(Game.graphics, GameScreen.moneyNumImage, 116, 126, 7, 7, 70, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSkillProgress(0, 0), 115, 126, 7, 7, 1);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSkillMaxProgress(0, 0), 124, 126, 7, 7, 0);
        int firstGap = 98 - 98 * GameState.getSkillProgress(0, 0) / GameState.getSkillMaxProgress(0, 0);
        Painter.fillGradient(Game.graphics, 168 - firstGap, 118, firstGap, 7, new int[]{2566144, 1199214});
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSkillLevel(0, 1), 125, 145, 7, 7, 2);
        Painter.drawImageRegion(Game.graphics, GameScreen.moneyNumImage, 116, 168, 7, 7, 70, 0);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSkillProgress(0, 1), 115, 168, 7, 7, 1);
        Painter.drawNumber(Game.graphics, GameScreen.moneyNumImage, GameState.getSkillMaxProgress(0, 1), 124, 168, 7, 7, 0);
        int secondGap = 98 - 98 * GameState.getSkillProgress(0, 1) / GameState.getSkillMaxProgress(0, 1);
        Painter.fillGradient(Game.graphics, 168 - secondGap, 160, secondGap, 7, new int[]{2566144, 1199214});
        drawStatusText(GameState.describeSkill(0, this.optionCursor), 142, 42, 184);
    }

    /**
     * Quest page: shows the current quest name, or the no-quest text, in the paged message box,
     * where input 1 pages through it.
     */
    final void drawQuestPanel(int x, int y) {
        Painter.drawImage(Game.graphics, GameScreen.splashImages[2], 32, 56);
        this.panel.drawArrows(false, true);
        this.drawTile(0, 0, 20);
        if (GameState.questIndex >= 0) {
            this.drawMessageWithButton(new StringBuffer("任务内容：").append(GameState.getQuestName(GameState.questIndex)).toString(), 122, 136, 58, 93);
        } else {
            this.drawMessageWithButton("无任务", 122, 136, 58, 93);
        }

    }

    /**
     * Each call counts toward a spawn and moves every live particle. On the tenth call one
     * particle of type starts in the first free slot at y 320 and x = Random2.nextInt(5)*48; with
     * no free slot nothing spawns. Type 1 starts 120 px further right and moves -6,-4 per call,
     * and type 2 moves -4,-8. Types 3 and 4 add a random x jitter and a signed random dx, and rise
     * 4 px.
     */
    final void updateParticles(int type) {
        ++this.spawnTimer;
        if (this.spawnTimer == 10) {
            int startX = Random2.nextInt(5) * 48;

            for (int slot = 0; slot < this.particles.length; ++slot) {
                if (this.particles[slot][0] == 0) {
                    this.particles[slot][0] = type;
                    this.particles[slot][1] = startX;
                    this.particles[slot][2] = 0;
                    this.particles[slot][3] = 0;
                    switch (type) {
                        case 1:
                            this.particles[slot][1] += 120;
                            this.particles[slot][4] = -6;
                            this.particles[slot][5] = -4;
                            break;
                        case 2:
                            this.particles[slot][4] = -4;
                            this.particles[slot][5] = -8;
                            break;
                        case 3:
                        case 4:
                            this.particles[slot][1] += Random2.nextInt(48);
                            this.particles[slot][4] = Random2.signedRandom(2);
                            this.particles[slot][5] = -4;
                            break;
                        default:
                            break;
                    }

                    this.particles[slot][6] = 320;
                    break;
                }
            }

            this.spawnTimer = 0;
        }

        for (int slot = 0; slot < this.particles.length; ++slot) {
            if (this.particles[slot][0] > 0) {
                // Rising particles (dy below 0) are removed once they are fully past the left or
                // top edge, judged by the current frame's width and height; other particles are
                // removed once x passes 240 or y passes 320.
                if (this.particles[slot][5] < 0) {
                    if (this.particles[slot][1] < -getParticleParam(this.particles[slot][0], this.particles[slot][2], 0) || this.particles[slot][6] < -getParticleParam(this.particles[slot][0], this.particles[slot][2], 1)) {
                        this.particles[slot][0] = 0;
                        continue;
                    }
                } else if (this.particles[slot][1] > 240 || this.particles[slot][6] > 320) {
                    this.particles[slot][0] = 0;
                    continue;
                }

                this.particles[slot][1] += this.particles[slot][4];
                this.particles[slot][6] += this.particles[slot][5];
                int lastFrame = getParticleParam(this.particles[slot][0], this.particles[slot][2], 4);
                int frameDelay = getParticleParam(this.particles[slot][0], this.particles[slot][2], 5);
                int nextType = getParticleParam(this.particles[slot][0], this.particles[slot][2], 6);
                // A frame lasts delay+1 calls, because the tick must exceed the delay. Type 1
                // (delay 3, last frame 5) steps every 4 calls and turns into type 2 after frame 5.
                // The frame resets to 0 before the type changes, which keeps the index inside the
                // new type's table. Types 2, 3 and 4 loop back to themselves.
                ++this.particles[slot][3];
                if (this.particles[slot][3] > frameDelay) {
                    ++this.particles[slot][2];
                    this.particles[slot][3] = 0;
                    if (this.particles[slot][2] > lastFrame) {
                        this.particles[slot][2] = 0;
                        this.particles[slot][0] = nextType;
                    }
                }
            }
        }

    }

    // per frame: width, height, source x, source y, last frame, frame delay, next type, image index
    private static int getParticleParam(int type, int frame, int param) {
        // The tables are rebuilt on every call, and an unknown type gives 0 for every parameter.
        // frame must be below the type's frame count: 6, 4, 1 and 1 for types 1 to 4.
        switch (type) {
            case 1: {
                int[][] frames = new int[][]{new int[8], new int[8], new int[8], new int[8], new int[8], new int[8]};

                frames[0][0] = 30;
                frames[0][1] = 9;
                frames[0][2] = 0;
                frames[0][3] = 0;
                frames[0][4] = 5;
                frames[0][5] = 3;
                frames[0][6] = 2;
                frames[0][7] = 0;

                frames[1][0] = 26;
                frames[1][1] = 19;
                frames[1][2] = 30;
                frames[1][3] = 0;
                frames[1][4] = 5;
                frames[1][5] = 3;
                frames[1][6] = 2;
                frames[1][7] = 0;

                frames[2][0] = 12;
                frames[2][1] = 28;
                frames[2][2] = 56;
                frames[2][3] = 0;
                frames[2][4] = 5;
                frames[2][5] = 3;
                frames[2][6] = 2;
                frames[2][7] = 0;

                frames[3][0] = 31;
                frames[3][1] = 15;
                frames[3][2] = 68;
                frames[3][3] = 0;
                frames[3][4] = 5;
                frames[3][5] = 3;
                frames[3][6] = 2;
                frames[3][7] = 0;

                frames[4][0] = 29;
                frames[4][1] = 7;
                frames[4][2] = 99;
                frames[4][3] = 0;
                frames[4][4] = 5;
                frames[4][5] = 3;
                frames[4][6] = 2;
                frames[4][7] = 0;

                frames[5][0] = 24;
                frames[5][1] = 23;
                frames[5][2] = 128;
                frames[5][3] = 0;
                frames[5][4] = 5;
                frames[5][5] = 3;
                frames[5][6] = 2;
                frames[5][7] = 0;
                return frames[frame][param];
            }
            case 2: {
                int[][] frames = new int[][]{new int[8], new int[8], new int[8], new int[8]};

                frames[0][0] = 10;
                frames[0][1] = 6;
                frames[0][2] = 0;
                frames[0][3] = 22;
                frames[0][4] = 3;
                frames[0][5] = 4;
                frames[0][6] = 2;
                frames[0][7] = 0;

                frames[1][0] = 14;
                frames[1][1] = 6;
                frames[1][2] = 10;
                frames[1][3] = 22;
                frames[1][4] = 3;
                frames[1][5] = 4;
                frames[1][6] = 2;
                frames[1][7] = 0;

                frames[2][0] = 10;
                frames[2][1] = 5;
                frames[2][2] = 24;
                frames[2][3] = 22;
                frames[2][4] = 3;
                frames[2][5] = 4;
                frames[2][6] = 2;
                frames[2][7] = 0;

                frames[3][0] = 5;
                frames[3][1] = 2;
                frames[3][2] = 36;
                frames[3][3] = 22;
                frames[3][4] = 3;
                frames[3][5] = 4;
                frames[3][6] = 2;
                frames[3][7] = 0;
                return frames[frame][param];
            }
            case 3: {
                int[][] frames = new int[][]{new int[8]};

                frames[0][0] = 15;
                frames[0][1] = 15;
                frames[0][2] = 0;
                frames[0][3] = 0;
                frames[0][4] = 0;
                frames[0][5] = 0;
                frames[0][6] = 3;
                frames[0][7] = 1;
                return frames[frame][param];
            }
            case 4: {
                int[][] frames = new int[][]{new int[8]};

                frames[0][0] = 15;
                frames[0][1] = 15;
                frames[0][2] = 15;
                frames[0][3] = 0;
                frames[0][4] = 0;
                frames[0][5] = 0;
                frames[0][6] = 4;
                frames[0][7] = 1;
                return frames[frame][param];
            }
            default:
                return 0;
        }
    }

    /**
     * Draws each live particle's current frame, a region of GameScreen.cgImages, at its screen
     * position; unlike souls, no view offset is subtracted.
     */
    final void drawParticles() {
        for (int slot = 0; slot < this.particles.length; ++slot) {
            if (this.particles[slot][0] != 0) {
                int x = this.particles[slot][1];
                int y = this.particles[slot][6];
                int width = getParticleParam(this.particles[slot][0], this.particles[slot][2], 0);
                int height = getParticleParam(this.particles[slot][0], this.particles[slot][2], 1);
                int sourceX = getParticleParam(this.particles[slot][0], this.particles[slot][2], 2);
                int sourceY = getParticleParam(this.particles[slot][0], this.particles[slot][2], 3);
                int imageIndex = getParticleParam(this.particles[slot][0], this.particles[slot][2], 7);
                Painter.drawImageRegion(Game.graphics, GameScreen.cgImages[imageIndex], x, y, width, height, sourceX, sourceY);
            }
        }

    }

}
