/*
 * Runs the game screen as a stack-driven state machine. Once the first paint has run, each update
 * pops one int state code: bits 16–23 pick a handler group and the low bits pick a step, and the
 * handler pushes the next code or codes. While a state runs it adds draw codes to a small queue
 * that drops duplicates. After dispatch the queue is sorted and drawScene draws it in ascending
 * order into a 240x320 off-screen image, which paint copies to the display. The same numbers mean
 * different things as state codes and as draw codes. Progress and options live in three records of
 * one RMS store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 游戏主场景：状态机调度、画面绘制与 RMS 存档。 */
public final class GameScreen
        extends GameScreen2 {

    /**
     * Images come first in the pack, so 77 images are decoded. The 180 strings that follow are
     * read with readUTF, and the MIDI sizes start at entry 78. RESOURCE_ENTRY_COUNT is the
     * loading-bar total: 77 + 180 + 16 = 273, one tick per item.
     */
    private static final int RESOURCE_FRAME_COUNT = 77;
    private static final int RESOURCE_STRING_COUNT = 180;
    private static final int RESOURCE_MIDI_BASE = 78;
    private static final int RESOURCE_MIDI_COUNT = 16;
    private static final int RESOURCE_ENTRY_COUNT = 273;

    private static volatile boolean pendingDraw;
    /**
     * Key bits seen by the previous readKeys call. readKeys reports only bits that are set now but
     * were clear here, so holding a key counts as one press.
     */
    private static volatile int lastKeys;
    /**
     * Soft-key frame numbers drawn in the bottom corners. 0 hides the key; n selects the 23 px
     * tall strip at y (n - 1) * 23 of image 76.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;

    /**
     * Match objects. board holds ball state and steps the shot. rules is SimpleMoveStrategy in
     * challenge play and HintMoveStrategy in versus play. pad turns keys into aim, spin and power.
     * computer picks the opponent's inputs in versus play.
     */
    private static BilliardsGame board;
    private static MoveHistory rules;
    private static PadController pad;
    private static SteeringController computer;

    /**
     * Rack count of a versus match: 1, 3 or 5. A side wins the match at roundLimit / 2 + 1 racks,
     * e.g. 2 of 3.
     */
    private static int roundLimit;
    /**
     * Overlay chosen by draw code 393224. 1 and 2 show images 31 and 32 after a foul or an empty
     * shot. 3 shows image 73, 20 px lower, while the computer plans. 0 shows nothing.
     */
    private static int mainStatus;
    /**
     * Banner chosen by draw code 393225: values 1..5 show images 34..38 over image 10.
     * resolveRound sets 1 for ball in hand and 2..4 for rack wins; state 524296 sets 5 when energy
     * runs out.
     */
    private static int subStatus;
    /**
     * Passed back into computer.step on every frame of state 720914. A low half of 0 marks the
     * first step, when a ball-in-hand position is chosen. A low half of 2 ends planning.
     */
    private static int lastResult;

    /**
     * Pause-menu labels, drawn by draw code 393315 in the same order as the four items added at
     * state 196610.
     */
    private String[] menuLabels = {
            "返回游戏",
            "设置",
            "帮助",
            "主菜单"
    };

    /**
     * Stays 0 until the first paint draws the empty loading bar and decrements it. While it is not
     * negative, update only sleeps and flushes.
     */
    private int loadProgress = 0;
    private Image logoImage = null;
    private Image exitImage = null;
    /**
     * Main-menu sub-mode. 0 is the normal menu, 1 the exit question with logoImage, and 2 the page
     * showing exitImage. Draw group 262144 picks its picture from this value.
     */
    private int logoState = 0;
    /**
     * True while the pause menu owns the settings and help pages. Settings then list only option
     * 0, and Back from either page returns to pause state 196610 instead of the main menu.
     */
    private boolean singleOption = false;
    /**
     * Set when the pause menu's main-menu item is chosen. State 196611 then waits for confirm
     * (save and leave) or Back, and draw code 393315 adds the question banner.
     */
    private boolean inDialog = false;
    private boolean resumed = false;
    /**
     * Tells loadOrCreateRecords to rewrite the three records with defaults on its next call. It is
     * set by confirming the reset in settings and cleared after the rewrite.
     */
    private boolean needsReset = false;
    /**
     * True while settings show the reset question. Confirm rewrites the save; Back dismisses the
     * question.
     */
    private boolean confirmReset = false;

    /**
     * Becomes true once drawLoading has drawn into frameImage. Until then paint leaves the display
     * untouched, so an empty off-screen image is never shown.
     */
    private boolean loadingShown = false;

    /**
     * Remembered focus index and selected code of the main or pause menu. While they are positive,
     * the menu keeps its item list and a confirm reuses the stored code. Any navigation key resets
     * both to -1. A remembered index of 0 counts as unset, because the tests use <= 0.
     */
    private int lastStateA = -1;
    private int lastStateB = -1;

    private static volatile boolean ready;
    /**
     * Set when a pause request arrives while balls are moving. The match keeps running until its
     * result state, then opens the pause menu; draw group 393216 shows a wait message meanwhile.
     * Cleared at state 196610.
     */
    static boolean busy;
    /**
     * Cleared by pauseGame and by the main-menu entry state. The next paint then fills the display
     * with white once and sets this flag again.
     */
    private static volatile boolean canDraw = true;

    /**
     * Counts completed update frames. It drives every blink and sprite animation and the boot
     * delay at state 7.
     */
    private static int frameCounter;

    /**
     * Two KeyNavigator menus. A serves the main, mode, pause and in-game prompts; B serves the
     * settings list. A list is rebuilt with setMode and addItem calls, then handleKey, getFocus
     * and getSelected read it.
     */
    private static KeyNavigator stateStackA = new KeyNavigator();
    private static KeyNavigator stateStackB = new KeyNavigator();

    private static final String RECORD_STORE = "SP_DATA";


    /**
     * Draw-code queue for the current frame, with 16 slots for distinct codes. resetActions zeroes
     * it at the start of each update, sortActions orders it, and drawScene drains it from the end.
     */
    private static int[] pendingActions = new int[16];
    private static int pendingCount;

    /**
     * Focused row of whichever menu is showing. That menu's draw code reads it to place the
     * highlight and the animated arrow.
     */
    private static int selectedIndex;

    /**
     * Height of largeFont capped at 15 px, used as text line spacing on every text page.
     */
    private static int lineHeight;
    private static Font largeFont;
    private static Font smallFont;
    /**
     * frameImage is the 240x320 off-screen screen that all draw code targets through
     * screenGraphics, and paint copies it to the display. boardImage is the 240x224 table layer
     * drawn through boardGraphics; draw code 393222 copies it to the screen at y = 96.
     */
    private static Image frameImage;
    private static Image boardImage;
    private static Painter screenGraphics;
    private static Painter boardGraphics;

    /**
     * Two option bytes kept in record 2. Option 0 is toggled in settings: 0 plays the menu music
     * and 1 stops it. Its label is string 11 + value.
     */
    public static int[] optionValues = new int[2];
    private static int[] counters = new int[2];

    /**
     * Code of the mode chosen at state 131073. 524288 runs the challenge states. 589824 is versus
     * against the computer. 655360 is versus with both sides human.
     */
    private static int gameMode;
    /**
     * Help page shown, 0..13, wrapping in both directions.
     */
    private static int stageIndex;

    /**
     * Scene id that setScene restores when settings close: 2 when opened from the main menu, 5
     * from the pause menu.
     */
    private static int returnState;
    /**
     * Calendar month 1..12, written to record 1 when the store is first created.
     */
    private static int savedMonth;

    /**
     * Items loaded so far out of loadTotal. drawLoading turns the ratio into the bar width.
     */
    private static int loadedCount;
    private static int loadTotal;

    /**
     * Absolute byte offset and byte size of each entry in /pck.res, built from the pack header at
     * boot state 5.
     */
    private static int[] resourceOffsets;
    private static int[] resourceSizes;

    /**
     * Challenge progress. roundIndex is the current stage, 1..4, and is 5 briefly after the last
     * stage is cleared; maxRound is the best stage saved. levelIndex, 0..19, is the versus
     * difficulty. maxLevelGroup = levelIndex / 5 + 1 is the highest unlocked opponent slot.
     */
    private static int maxRound;
    private static int roundIndex;
    private static int levelIndex;
    private static int maxLevelGroup;
    /**
     * Win tally per side. It grows only in versus play without the computer and is shown on the
     * records page.
     */
    private static int[] wins = new int[2];

    /**
     * True while the menu music is flagged on. Entering the menu starts track 0 only when it is
     * false, and choosing a mode stops the music and clears it.
     */
    private static boolean soundOn;

    /**
     * Index 0 or 1 of the side to shoot. It flips with ^ 1 after a foul or an empty shot in versus
     * play.
     */
    private static int currentPlayer;

    /**
     * Frame counter shared by the result, warning, settlement and animation states. Each state
     * sets it before use, counting down or up as it needs.
     */
    private static int timer;
    /**
     * Step 0..8 of the stage-clear settlement. valueA, valueB and valueC count up in steps of 100
     * toward bonusA, bonusB and totalScore. bonusExtra collects pocket payouts of 1000 or more.
     */
    private static int phase;
    private static int bonusA;
    private static int bonusB;
    private static int bonusExtra;
    private static int totalScore;
    private static int valueA;
    private static int valueB;
    private static int valueC;

    /**
     * Kind of each side: 0 human, 1 computer, -1 no second side in challenge play.
     */
    private static int[] playerType = new int[2];
    /**
     * Avatar slot 0..4 of each side on the selection screen, also used as the skin for
     * drawPlayerToken. -1 means not chosen.
     */
    private static int[] cursor = new int[2];
    /**
     * Racks won in the current versus match. Each value picks a 7 px digit cell in image 69 and
     * image 40 + n on the score pages.
     */
    private static int[] winCount = new int[2];
    /**
     * Challenge energy of side 0, kept within 0..16 by the clamps. It is drawn as energy / 2 full
     * segments plus a half segment when odd.
     */
    private static int[] energy = new int[2];
    /**
     * Token mark of each side for drawPlayerToken: 0 none, 1 the upper 32x32 mark, 2 the lower
     * one. It becomes 1 after a clean pot or a win and 2 after a foul, an empty shot or a loss.
     */
    private static int[] playerState = new int[2];

    /**
     * Shot flags. foul and potted come from the board once the balls stop. ballInHand lets the
     * shooter place the cue ball, step 2. breakShot is passed to the pad and the board for the
     * opening shot.
     */
    private static boolean foul;
    private static boolean potted;
    private static boolean ballInHand;
    private static boolean breakShot;
    /**
     * Copy of pad.isSurfaceMode. It picks the spin-marker layout, the spin image and the MIDI clip
     * played by endRound.
     */
    private static boolean surfaceFlag;
    /**
     * Asks the next input step to redraw the whole table and HUD instead of only the parts that
     * move; the step clears it after use.
     */
    private static boolean redrawFlag;

    // 帮助页各页首行在字符串表中的偏移（14 页）
    private static int[] stageRanges = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 133};

    /**
     * Set on the first update after GmodeBoot.paused turns true, so the pause setup runs once.
     * Cleared when key bit 0x40000 resumes play.
     */
    private boolean inputPrimed = false;
    /**
     * Set when a pause starts in a challenge or versus state. Those states then treat frames as a
     * Back press, which routes to the pause menu.
     */
    private boolean pendingReturn = false;

    /**
     * Last scene id passed to setScene. Its -1 start value makes the first call set the soft keys.
     */
    private int currentScene = -1;

    /**
     * Four-slot state stack. Handlers push a follow-up code before the code that must run first.
     * For example, pushState(65536) then pushState(196612) saves progress first and opens the main
     * menu after.
     */
    private static int stackTop;

    private static int[] stack;
    /**
     * Frame number after which boot state 7 moves on to the main menu, 10 frames after the pack is
     * read.
     */
    private static int loadEndFrame;

    /**
     * Draws text in a black box with a white border and red text near the bottom. 240 - width >> 1
     * parses as (240 - width) / 2, because subtraction binds before the shift; a 100 px string
     * gives a box at x 67, 106 px wide. largeFont is restored after.
     */
    private static void drawBanner(Painter g, String text) {
        g.setFont(smallFont);
        int width = smallFont.stringWidth(text);
        g.setColor(Painter.rgb(0, 0, 0));
        g.fillRect((240 - width >> 1) - 3, 260, width + 6, 28);
        g.setColor(Painter.rgb(255, 255, 255));
        g.drawRect((240 - width >> 1) - 3, 260, width + 6, 28);
        g.setColor(Painter.rgb(255, 0, 0));
        g.drawText(text, 240 - width >> 1, 288);
        g.setFont(largeFont);
    }

    /**
     * Stores at stackTop and advances it. The array has four slots, so a path must never leave
     * more than four codes pending.
     */
    private static void pushState(int state) {
        stack[stackTop++] = state;
    }

    /**
     * Returns the most recent code. update pops one per frame; the pause menu pops a second time
     * to reach the game state beneath it.
     */
    private static int popState() {
        return stack[--stackTop];
    }

    /**
     * Sets up all shared state and must run before update pops anything. It allocates the stack
     * and both off-screen images, creates the board, pad and computer controller, and pushes boot
     * state 0. largeFont gets the small monospace face and smallFont the medium one.
     */
    public final void tick() {
        stackTop = 0;
        stack = new int[4];
        gameMode = 0;
        selectedIndex = 0;
        roundIndex = 1;
        maxRound = 1;
        levelIndex = 0;
        maxLevelGroup = 0;
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = Math.min(largeFont.getHeight(), 0x0F);
        frameImage = Image.createImage(240, 320);
        boardImage = Image.createImage(240, 224);
        screenGraphics = new Painter(frameImage.getGraphics());
        boardGraphics = new Painter(boardImage.getGraphics());
        board = new BilliardsGame();
        pad = new PadController();
        computer = new SteeringController();
        rules = null;
        returnState = -1;
        soundOn = false;
        frameCounter = 0;
        ready = true;
        pushState(0);
    }

    /**
     * Runs one frame. It pops a state, lets that group's handler push the next state and queue
     * draw codes, then sorts and draws the queue, flushes and counts the frame. An exception ends
     * the frame silently without pushing the popped code back. Before the first paint it only
     * sleeps 100 ms and flushes.
     */
    public final void update() {
        if (loadProgress < 0) {
            try {
                int state = popState();
                // While the platform pause flag is set, the first frame stops the player. In a
                // challenge or versus group it also sets pendingReturn, so the match opens its
                // pause menu. Key 0x40000 clears the flag. The popped state still runs, but
                // drawScene shows the pause prompt instead of its picture.
                if (GmodeBoot.paused) {
                    if (!inputPrimed) {
                        inputPrimed = true;
                        int group;
                        if ((group = state & 0xFF0000) == 524288 || group == 720896) {
                            pendingReturn = true;
                        }
                        Assets.stopPlayer();
                    }
                    int keys = readKeys();
                    if ((keys & 0x40000) != 0) {
                        inputPrimed = false;
                        GmodeBoot.paused = false;
                    }
                }
                int code = state;
                int group = code & 0xFF0000;
                // Each frame starts with an empty draw queue, so only codes queued by this state
                // get drawn.
                resetActions();
                dispatch:
                switch (group) {
                    case 0: {
                        // 启动：读取资源包
                        Class cls = getClass();
                        switch (code) {
                            // Boot step 0 reads or creates the save records before the resource
                            // pack is touched.
                            case 0: {
                                loadOrCreateRecords();
                                InputStream str = cls.getResourceAsStream("/str.bin");
                                DataInputStream dis = new DataInputStream(str);
                                dis.close();
                                pushState(5);
                                break dispatch;
                            }
                            // Pack header: a short entry count, then one short size per entry;
                            // data begins right after, at 2 + count * 2. With 94 entries, for
                            // example, entry 0 starts at byte 190 and entry 1 at 190 + size 0.
                            case 5: {
                                InputStream pck = cls.getResourceAsStream("/pck.res");
                                DataInputStream dis = new DataInputStream(pck);
                                short assetCount = dis.readShort();
                                int offset = 2 + assetCount * 2;
                                resourceOffsets = new int[assetCount];
                                resourceSizes = new int[assetCount];
                                for (int i = 0; i < assetCount; i++) {
                                    resourceOffsets[i] = offset;
                                    resourceSizes[i] = dis.readShort();
                                    offset += resourceSizes[i];
                                }
                                dis.close();
                                loadedCount = 0;
                                loadTotal = RESOURCE_ENTRY_COUNT;
                                pushState(6);
                                break dispatch;
                            }
                            // Reads the pack in one pass from entry 0, and each item calls
                            // onLoadTick, which redraws the bar inside this frame. The case ends
                            // with break rather than break dispatch, so pushState(7) after the
                            // inner switch runs next.
                            case 6: {
                                int sizeIndex = 0;
                                InputStream pack = cls.getResourceAsStream("/pck.res");
                                DataInputStream dis = new DataInputStream(pack);
                                dis.skipBytes(resourceOffsets[0]);
                                for (int i = 0; i < RESOURCE_FRAME_COUNT; i++) {
                                    Assets.setImage(i, readImage(dis, resourceSizes[sizeIndex]));
                                    onLoadTick(196611);
                                    sizeIndex++;
                                }
                                System.gc();
                                for (int i = 0; i < RESOURCE_STRING_COUNT; i++) {
                                    Assets.setString(i, dis.readUTF());
                                    onLoadTick(196611);
                                }
                                System.gc();
                                // Size entry 77 is not read here, because the strings before the
                                // MIDI data carry their own readUTF length prefixes. MIDI sizes
                                // are then taken from entries 78..93.
                                int midiIndex = RESOURCE_MIDI_BASE;
                                Assets.initMidiSlots(RESOURCE_MIDI_COUNT);
                                for (int i = 0; i < RESOURCE_MIDI_COUNT; i++) {
                                    Assets.setMidiData(i, readBytes(dis, resourceSizes[midiIndex]));
                                    onLoadTick(196611);
                                    midiIndex++;
                                }
                                dis.close();
                                System.gc();
                                // Keeps the full loading bar on screen for ten more frames.
                                loadEndFrame = frameCounter + 10;
                                break;
                            }
                            // Repeats through the pushState(7) below until loadEndFrame is
                            // reached, then moves to the main menu.
                            case 7:
                                if (frameCounter >= loadEndFrame) {
                                    pushState(65536);
                                    break dispatch;
                                }
                                break;
                            default:
                                break dispatch;
                        }
                        pushState(7);
                        break;
                    }
                    case 65536:
                        showMainMenu(code);
                        break;
                    case 131072: {
                        // 游戏模式选择
                        int keys = readKeys();
                        switch (code) {
                            case 131072:
                                selectedIndex = 0;
                                stateStackA.setMode(0);
                                stateStackA.addItem(524288);
                                stateStackA.addItem(589824);
                                stateStackA.addItem(655360);
                                enqueueState(327680);
                                enqueueState(327681);
                                setScene(3);
                                pushState(131073);
                                break;
                            case 131073:
                                stateStackA.handleKey(keys);
                                selectedIndex = stateStackA.getFocus();
                                // Confirm stores the chosen mode, moves to match setup 196608 and
                                // stops the menu music. Navigation keys only redraw the page. Back
                                // returns to the main menu at 65538. The next code is held in code
                                // and pushed once at the end.
                                if ((keys & 0x50020) != 0) {
                                    gameMode = stateStackA.getSelected();
                                    code = 196608;
                                    if (soundOn) {
                                        Assets.stopMusic();
                                        soundOn = false;
                                    }
                                } else if ((keys & 0x9104) != 0) {
                                    enqueueState(327680);
                                } else if ((keys & 0x20000) != 0) {
                                    code = 65538;
                                }
                                enqueueState(327681);
                                pushState(code);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 196608: {
                        // 开局准备与暂停菜单
                        int keys = readKeys();
                        switch (code) {
                            // Clears all per-match state, then starts the challenge states when
                            // gameMode is 524288 and the versus states otherwise. engine.clearKeys
                            // drops key presses made on the menu.
                            case 196608:
                                currentPlayer = 0;
                                roundLimit = 0;
                                playerType[0] = 0;
                                playerType[1] = 0;
                                cursor[0] = 0;
                                cursor[1] = 0;
                                energy[0] = 0;
                                energy[1] = 0;
                                winCount[0] = 0;
                                winCount[1] = 0;
                                foul = false;
                                potted = false;
                                ballInHand = false;
                                breakShot = false;
                                redrawFlag = true;
                                if (gameMode == 524288) {
                                    pushState(524288);
                                } else {
                                    pushState(720896);
                                }
                                engine.clearKeys();
                                lastStateA = -1;
                                lastStateB = -1;
                                break;
                            // Opens the pause menu. Its items are resume (196609), settings
                            // (327680), help (393217) and main menu (196612). The list is rebuilt
                            // only when no earlier selection is remembered.
                            case 196610:
                                busy = false;
                                selectedIndex = 0;
                                if (lastStateA <= 0) {
                                    stateStackA.setMode(0);
                                    stateStackA.addItem(196609);
                                    stateStackA.addItem(327680);
                                    stateStackA.addItem(393217);
                                    stateStackA.addItem(196612);
                                }
                                setScene(3);
                                redrawFlag = true;
                                pushState(196611);
                                resumed = false;
                                singleOption = true;
                                break;
                            case 196612:
                                // 离开对局回到菜单时存档；暂停菜单的“主菜单”等确认后再存
                                if (!inDialog) {
                                    // levelIndex / 5 + 1 turns the versus level into its opponent
                                    // group, e.g. level 12 gives group 3. Only increases are kept.
                                    if (roundIndex > maxRound) {
                                        maxRound = roundIndex;
                                    }
                                    if (levelIndex / 5 + 1 > maxLevelGroup) {
                                        maxLevelGroup = levelIndex / 5 + 1;
                                    }
                                    saveProgress();
                                }
                                break;
                            // The game state lies under this code on the stack and is popped as
                            // target on confirm. Resume pushes only target. Settings and help push
                            // target beneath their own first state. Main menu pushes target, then
                            // 196611 and 196612, so the dialog runs above the match.
                            case 196611:
                                stateStackA.handleKey(keys);
                                if (!inDialog) {
                                    if (lastStateA <= 0) {
                                        selectedIndex = stateStackA.getFocus();
                                    } else {
                                        selectedIndex = lastStateA;
                                    }

                                    if ((keys & 0x50020) != 0) {
                                        if (lastStateB <= 0) {
                                            code = stateStackA.getSelected();
                                        } else {
                                            code = lastStateB;
                                        }

                                        lastStateB = code;
                                        lastStateA = selectedIndex;

                                        int target;
                                        if (!resumed) {
                                            target = popState();
                                        } else {
                                            target = 524291;
                                        }

                                        if (code == 196609) {
                                            singleOption = false;
                                            code = target;
                                            setScene(5);
                                        } else if (code == 327680) {
                                            returnState = 5;
                                            pushState(target);
                                        } else if (code == 196612) {
                                            pushState(target);
                                            inDialog = true;
                                            singleOption = false;
                                            setScene(8);
                                            pushState(196611);
                                        } else if (code == 393217) {
                                            pushState(target);
                                        }
                                    } else if ((keys & 0x20000) != 0) {
                                        singleOption = false;
                                        if (!resumed) {
                                            code = popState();
                                        } else {
                                            code = 524291;
                                        }

                                        lastStateB = -1;
                                        lastStateA = -1;
                                        setScene(5);
                                    } else if ((keys & 0x9104) != 0) {
                                        lastStateB = -1;
                                        lastStateA = -1;
                                    }

                                    pushState(code);
                                } else {
                                    if ((keys & 0x50020) != 0) {
                                        inDialog = false;
                                        if (roundIndex > maxRound) {
                                            maxRound = roundIndex;
                                        }
                                        if (levelIndex / 5 + 1 > maxLevelGroup) {
                                            maxLevelGroup = levelIndex / 5 + 1;
                                        }
                                        saveProgress();
                                        System.gc();
                                        System.gc();
                                        lastStateB = -1;
                                        lastStateA = -1;
                                        popState();
                                        pushState(65538);
                                        break;
                                    }
                                    if ((keys & 0x20000) != 0) {
                                        inDialog = false;
                                        singleOption = true;
                                        setScene(4);
                                        pushState(196611);
                                        break;
                                    }
                                    pushState(196611);
                                }
                                // Draw code 393315 repaints the pause menu on every frame it is
                                // open.
                                enqueueState(393315);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Records page. Its draw code 458753 falls in the title-menu draw group, which
                    // renders drawTitleMenu until Back.
                    case 262144: {
                        // 战绩页
                        int keys = readKeys();
                        switch (code) {
                            case 262144:
                                setScene(7);
                                pushState(262145);
                                break;
                            case 262145:
                                if ((keys & 0x20000) != 0) {
                                    pushState(262146);
                                } else {
                                    pushState(262145);
                                }
                                enqueueState(458753);
                                break;
                            case 262146:
                                pushState(65538);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 327680: {
                        // 设置页
                        int keys = readKeys();
                        switch (code) {
                            // Settings list. Option 0 is always present. The second row, which
                            // asks whether to reset the save, is added only outside the pause
                            // menu.
                            case 327680:
                                selectedIndex = 0;
                                stateStackB.setMode(0);
                                stateStackB.addItem(327681);
                                if (!singleOption) {
                                    stateStackB.addItem(327681);
                                    setScene(3);
                                } else {
                                    setScene(7);
                                }
                                pushState(327681);
                                break;
                            case 327681:
                                stateStackB.handleKey(keys);
                                if (!confirmReset) {
                                    selectedIndex = stateStackB.getFocus();
                                    // Any key in 0x56070 on row 0 flips option 0. The music plays
                                    // only when the value becomes 0 and stops when it becomes 1,
                                    // each only while soundOn is set.
                                    if ((keys & 0x56070) != 0 && selectedIndex == 0) {
                                        optionValues[selectedIndex] ^= 1;
                                        if (optionValues[selectedIndex] == 0 && soundOn) {
                                            Assets.playTrack(0);
                                        }
                                        if (optionValues[selectedIndex] == 1 && soundOn) {
                                            Assets.stopMusic();
                                        }
                                    }

                                    if ((keys & 0x50020) == 0) {
                                        if ((keys & 0x20000) != 0) {
                                            if (!singleOption) {
                                                pushState(327682);
                                            } else {
                                                pushState(196610);
                                            }
                                        } else {
                                            pushState(327681);
                                        }
                                    } else if (selectedIndex != 1) {
                                        pushState(327681);
                                    } else {
                                        Assets.stopMusic();
                                        confirmReset = true;
                                        setScene(8);
                                        pushState(327681);
                                    }
                                } else if ((keys & 0x50020) != 0) {
                                    needsReset = true;
                                    confirmReset = false;
                                    loadOrCreateRecords();
                                    Assets.playTrack(0);
                                    pushState(327682);
                                } else {
                                    if ((keys & 0x20000) != 0) {
                                        confirmReset = false;
                                        setScene(3);
                                    }
                                    pushState(327681);
                                }
                                enqueueState(524288);
                                break;
                            // Saves the options and restores the caller's soft keys. Nothing is
                            // pushed, so the state left beneath the settings page runs next.
                            case 327682:
                                saveOptions();
                                setScene(returnState);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 393216: {
                        // 帮助页
                        int keys = readKeys();
                        switch (code) {
                            // Help pages. Right and left step stageIndex through 14 pages with
                            // wraparound, e.g. going back from page 0 gives (0 - 1 + 14) % 14 =
                            // 13.
                            case 393217:
                                stageIndex = 0;
                                setScene(7);
                                pushState(393218);
                                break;
                            case 393218:
                                if ((keys & 0x4040) != 0) {
                                    stageIndex = (stageIndex + 1) % 14;
                                }
                                if ((keys & 0x2010) != 0) {
                                    stageIndex = (stageIndex - 1 + 14) % 14;
                                }
                                if ((keys & 0x20000) != 0) {
                                    if (!singleOption) {
                                        pushState(393219);
                                    } else {
                                        pushState(196610);
                                    }
                                } else {
                                    pushState(393218);
                                }
                                enqueueState(589825);
                                break;
                            case 393219:
                                pushState(65538);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 524288: {
                        // 闯关模式
                        int keys = readKeys();
                        int held = pollKeys();
                        switch (code) {
                            // Challenge setup: one human side with 10 energy and no opponent, then
                            // the intro state 524299.
                            case 524288:
                                lastStateA = -1;
                                lastStateB = -1;
                                rules = new SimpleMoveStrategy();
                                playerType[0] = 0;
                                playerType[1] = -1;
                                energy[0] = 10;
                                cursor[0] = 0;
                                cursor[1] = -1;
                                playerState[0] = 0;
                                playerState[1] = -1;
                                stateStackA.setMode(4);
                                stateStackA.addItem(524289);
                                setScene(4);
                                pushState(524299);
                                break;
                            // Starts a turn. It clears the statuses, aims the pad through
                            // beginTurn and lets the board pick a new bonus pocket. beginTurn's
                            // small step number is added to the group base, e.g. 3 gives 524291.
                            case 524289: {
                                playerState[currentPlayer] = 0;
                                mainStatus = 0;
                                subStatus = 0;
                                timer = 0;
                                int next = beginTurn() + 524288;
                                board.chooseBonusPocket();
                                pushState(next);
                                break;
                            }
                            // Aiming step. The placement step 2 is not reached in this mode,
                            // because resolveRound keeps ballInHand false here and beginTurn then
                            // returns 3.
                            case 524291: {
                                int next = handleSelectInput(held, keys) + 524288;
                                pushState(next);
                                break;
                            }
                            // Spin step. A frame whose only new key is 0x40000 is passed on as no
                            // key, so it cannot jump to the power step here. Any other key set
                            // goes to handleEndInput.
                            case 524292: {
                                if (keys != 262144) {
                                    int next = handleEndInput(keys) + 524288;
                                    surfaceFlag = pad.isSurfaceMode();
                                    pushState(next);
                                    break;
                                }
                                int next = handleEndInput(0) + 524288;
                                surfaceFlag = pad.isSurfaceMode();
                                pushState(next);
                                break;
                            }
                            case 524293: {
                                int next = handleFinishInput(keys) + 524288;
                                pushState(next);
                                break;
                            }
                            // Shoot step. endRound strikes the cue ball, and the following frames
                            // run resolveRound until all balls stop.
                            case 524294:
                                endRound();
                                pushState(524295);
                                break;
                            case 524295: {
                                int next = resolveRound() + 524288;
                                pushState(next);
                                break;
                            }
                            // Shows the shot result for up to 24 frames or until confirm. It then
                            // chooses the stage clear, game over when energy is used up, or the
                            // next turn.
                            case 524296:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) == 0 && timer > 0) {
                                    timer--;
                                    pushState(524296);
                                } else {
                                    stateStackA.setMode(4);
                                    if (rules.isRackWon(board)) {
                                        stateStackA.addItem(524300);
                                        phase = 0;
                                        timer = 0;
                                        valueA = 0;
                                        valueB = 0;
                                        valueC = 900;
                                        // totalScore starts as 900 plus both bonus rows. Pocket
                                        // payouts in bonusExtra are added during the settlement,
                                        // at phase 6.
                                        bonusA = rules.scoreFirstRow();
                                        bonusB = rules.scoreSecondRow();
                                        totalScore = 900 + bonusA + bonusB;
                                        pushState(524298);
                                    } else if (energy[0] <= 0) {
                                        subStatus = 5;
                                        stateStackA.addItem(524304);
                                        Assets.playTrack(4);
                                        pushState(524302);
                                    } else {
                                        stateStackA.addItem(524289);
                                        pushState(524297);
                                    }
                                }
                                scheduleRedraw();
                                enqueueState(393224);
                                enqueueState(393225);
                                enqueueState(393221);
                                break;
                            // If the cue ball is no longer active, finishTurn runs before the next
                            // turn starts.
                            case 524297:
                                setScene(1);
                                if (!board.isPuckActive(0)) {
                                    board.finishTurn();
                                }
                                pushState(524289);
                                scheduleRedraw();
                                enqueueState(393224);
                                enqueueState(393225);
                                enqueueState(393221);
                                break;
                            case 524298: {
                                // 过关结算：逐项累加分数后与本关门槛比较
                                int[] thresholds = {2000, 4000, 6000, 8000};
                                code = 524298;
                                // Each phase advances one step per frame. Phases 0 and 2 wait 72
                                // frames while a digit row is revealed. Phases 1 and 3 count a
                                // bonus up by 100. Phases 4 and 6 wait 20 frames. Phases 5 and 7
                                // count the total. Phase 8 waits for confirm.
                                switch (phase) {
                                    case 0:
                                        if (timer < 72) {
                                            timer++;
                                            break;
                                        }
                                        timer = 0;
                                        phase++;
                                        break;
                                    case 1:
                                        if (valueA < bonusA) {
                                            valueA += 100;
                                            break;
                                        }
                                        phase++;
                                        break;
                                    case 2:
                                        if (timer < 72) {
                                            timer++;
                                            break;
                                        }
                                        timer = 0;
                                        phase++;
                                        break;
                                    case 3:
                                        if (valueB < bonusB) {
                                            valueB += 100;
                                            break;
                                        }
                                        phase++;
                                        break;
                                    case 4:
                                        if (timer < 20) {
                                            timer++;
                                            break;
                                        }
                                        phase++;
                                        break;
                                    case 5:
                                        if (valueC < totalScore) {
                                            valueC += 100;
                                            break;
                                        }
                                        timer = 0;
                                        phase++;
                                        break;
                                    case 6:
                                        if (timer < 20) {
                                            timer++;
                                            break;
                                        }
                                        totalScore += bonusExtra;
                                        timer = 0;
                                        phase++;
                                        break;
                                    case 7:
                                        if (valueC < totalScore) {
                                            valueC += 100;
                                            break;
                                        }
                                        timer = 0;
                                        phase++;
                                        break;
                                    case 8:
                                        stateStackA.handleKey(keys);
                                        if ((keys & 0x50020) != 0) {
                                            // roundIndex is the stage just played, 1..4, so it
                                            // indexes thresholds. Passing moves to the next stage,
                                            // and passing stage 4 goes to the final screen 524303.
                                            if (totalScore >= thresholds[roundIndex - 1]) {
                                                if (++roundIndex > 4) {
                                                    stateStackA.setMode(4);
                                                    stateStackA.addItem(524304);
                                                    timer = 0;
                                                    playerState[0] = 1;
                                                    code = 524303;
                                                } else {
                                                    Assets.playTrack(6);
                                                    code = 524300;
                                                }
                                                // Energy reward after a pass: two per full 500
                                                // points above the cleared threshold, capped at 16.
                                                // After the increment, roundIndex - 2 indexes the
                                                // cleared stage. Example: stage 1 with 3100 points
                                                // gives (3100 - 2000) / 500 << 1 = 4.
                                                int bonus = (totalScore - thresholds[roundIndex - 2]) / 500 << 1;
                                                energy[0] += Math.max(bonus, 0);
                                                energy[0] = Math.min(energy[0], 16);
                                            } else {
                                                energy[0] = 10;
                                                timer = 60;
                                                playerState[0] = 0;
                                                code = 524301;
                                            }
                                            setScene(1);
                                            break;
                                        }
                                        code = 524298;
                                        break;
                                    default:
                                        break;
                                }
                                pushState(code);
                                enqueueState(393229);
                                break;
                            }
                            // Challenge intro. Confirm starts the stage-entry animation. Back
                            // saves progress and returns to mode select.
                            case 524299:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) != 0) {
                                    timer = 0;
                                    setScene(1);
                                    pushState(524300);
                                } else if ((keys & 0x20000) != 0) {
                                    pushState(131072);
                                    pushState(196612);
                                } else {
                                    pushState(524299);
                                }
                                enqueueState(393232);
                                break;
                            // The stage-entry animation runs 24 frames unless confirm cuts it
                            // short, then the 60-frame stage intro 524301 follows.
                            case 524300:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) == 0 && timer < 24) {
                                    timer++;
                                    pushState(524300);
                                    enqueueState(393234);
                                    break;
                                }
                                stateStackA.setMode(4);
                                stateStackA.addItem(524289);
                                playerState[0] = 0;
                                timer = 60;
                                pushState(524301);
                                enqueueState(393233);
                                break;
                            // Counts from 60 down to -1, then racks the balls with the challenge
                            // rules and starts the first turn as a break with a zero score.
                            case 524301:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) == 0 && timer >= 0) {
                                    timer--;
                                    pushState(524301);
                                } else {
                                    board.start(rules);
                                    currentPlayer = 0;
                                    foul = false;
                                    potted = false;
                                    ballInHand = false;
                                    breakShot = true;
                                    mainStatus = 0;
                                    subStatus = 0;
                                    playerState[0] = 0;
                                    playerState[1] = -1;
                                    totalScore = 0;
                                    bonusExtra = 0;
                                    engine.clearKeys();
                                    pushState(524289);
                                }
                                enqueueState(393233);
                                break;
                            case 524302:
                                stateStackA.handleKey(keys);
                                setScene(1);
                                if ((keys & 0x50020) != 0) {
                                    pushState(524304);
                                } else {
                                    pushState(524302);
                                }
                                scheduleRedraw();
                                enqueueState(393224);
                                enqueueState(393225);
                                enqueueState(393221);
                                break;
                            // Final screen after stage 4. roundIndex, which is 5 after the last
                            // pass, is set back to 4, so saved progress and threshold lookups stay
                            // within 1..4. timer stops at 8 and drives a flash frame.
                            case 524303:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) != 0) {
                                    roundIndex = 4;
                                    pushState(524304);
                                } else {
                                    if (timer < 8) {
                                        timer++;
                                    }
                                    pushState(524303);
                                }
                                enqueueState(393235);
                                break;
                            // Pushes the main menu first and the save step on top, so progress is
                            // saved before the menu opens.
                            case 524304:
                                pushState(65536);
                                pushState(196612);
                                break;
                            default:
                                break;
                        }
                        // While balls move, a pending pause only sets busy and keeps
                        // pendingReturn. The pause menu opens once the result state 524296 is
                        // reached.
                        if (code == 524295) {
                            if (pendingReturn) {
                                busy = true;
                            }
                            break;
                        }
                        if (busy && code == 524296) {
                            setScene(3);
                            pushState(196610);
                        } else {
                            // Otherwise Back, or a pending pause, pushes the pause menu above the
                            // state just pushed. Back works during states 524290..524292; a
                            // pending pause works in any state except the settlement.
                            if ((keys & 0x20000) == 0 && !pendingReturn) {
                                break;
                            }
                            if (code > 524289 && code < 524293 || pendingReturn && code != 524298) {
                                pushState(196610);
                            }
                        }
                        // Cleared even when no pause menu was opened, so a pending pause is used
                        // up by one frame.
                        pendingReturn = false;
                        break;
                    }
                    case 720896: {
                        // 对战模式（电脑或双人）
                        int keys = readKeys();
                        int held = pollKeys();
                        switch (code) {
                            // Versus setup. Against the computer, the opponent slot and difficulty
                            // come from levelIndex, e.g. level 7 gives cursor 7 / 5 + 1 = 2, and
                            // the match is best of 3. Otherwise both sides pick avatars (720907,
                            // 720908) and a match length (720909).
                            case 720896:
                                lastStateA = -1;
                                lastStateB = -1;
                                rules = new HintMoveStrategy();
                                if (gameMode == 589824) {
                                    playerType[0] = 0;
                                    playerType[1] = 1;
                                    cursor[0] = 0;
                                    cursor[1] = levelIndex / 5 + 1;
                                    playerState[0] = 0;
                                    playerState[1] = 0;
                                    stateStackA.setMode(4);
                                    stateStackA.addItem(720910);
                                    roundLimit = 3;
                                    computer.setDifficulty(levelIndex);
                                    setScene(4);
                                    pushState(720910);
                                    break;
                                }
                                playerType[0] = 0;
                                playerType[1] = 0;
                                cursor[0] = 0;
                                cursor[1] = -1;
                                playerState[0] = 0;
                                playerState[1] = 0;
                                stateStackA.setMode(3);
                                stateStackA.addItem(720908);
                                setScene(3);
                                pushState(720907);
                                break;
                            case 720897: {
                                int next = beginTurn() + 720896;
                                pushState(next);
                                break;
                            }
                            case 720898: {
                                int next = handleMoveInput(held, keys) + 720896;
                                pushState(next);
                                break;
                            }
                            case 720899: {
                                // When the computer shoots, its chosen direction replaces the held
                                // keys. -1 snaps the aim to its planned target. 65536 becomes a
                                // press whose 0x10000 bit moves on to the spin step.
                                if (playerType[currentPlayer] == 1) {
                                    int[] target = pad.getTarget();
                                    if ((held = computer.chooseDirection(target)) == -1) {
                                        int[] plannedTarget = computer.getTarget();
                                        pad.setPosition(plannedTarget[0], plannedTarget[1]);
                                        held = 0;
                                    } else if (held == 65536) {
                                        held = 0;
                                        keys = 65536;
                                    }
                                }
                                int next = handleSelectInput(held, keys) + 720896;
                                pushState(next);
                                break;
                            }
                            case 720900: {
                                // The computer's spin choice replaces the keys. -1 becomes 262144,
                                // which handleEndInput takes as the move to the power step.
                                if (playerType[currentPlayer] == 1) {
                                    int[] spin = pad.getSpin();
                                    if ((keys = computer.chooseFallbackDirection(spin)) == -1) {
                                        keys = 262144;
                                    }
                                    int next = handleEndInput(keys) + 720896;
                                    surfaceFlag = pad.isSurfaceMode();
                                    pushState(next);
                                    break;
                                }
                                if (keys != 262144) {
                                    int next = handleEndInput(keys) + 720896;
                                    surfaceFlag = pad.isSurfaceMode();
                                    pushState(next);
                                    break;
                                }
                                int next = handleEndInput(0) + 720896;
                                surfaceFlag = pad.isSurfaceMode();
                                pushState(next);
                                break;
                            }
                            case 720901: {
                                // For the computer, checkNear on the pad's power supplies the keys
                                // that handleFinishInput tests for the shot.
                                if (playerType[currentPlayer] == 1) {
                                    int[] power = pad.getPower();
                                    keys = computer.checkNear(power);
                                }
                                int next = handleFinishInput(keys) + 720896;
                                pushState(next);
                                break;
                            }
                            case 720902:
                                endRound();
                                pushState(720903);
                                break;
                            case 720903: {
                                int next = resolveRound() + 720896;
                                pushState(next);
                                break;
                            }
                            // After the result pause, a rack win adds a point and shows the score
                            // page 720906. Otherwise a foul or an empty shot passes the turn, and
                            // the new shooter's token shows mark 1 when they have ball in hand.
                            case 720904:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) == 0 && timer > 0) {
                                    enqueueState(393224);
                                    enqueueState(393225);
                                    timer--;
                                    pushState(720904);
                                } else {
                                    stateStackA.setMode(4);
                                    if (rules.isRackWon(board)) {
                                        winCount[currentPlayer]++;
                                        playerState[currentPlayer] = 1;
                                        playerState[currentPlayer ^ 1] = 2;
                                        stateStackA.addItem(720912);
                                        pushState(720906);
                                    } else {
                                        timer = 24;
                                        if (foul || !potted) {
                                            board.finishTurn();
                                            currentPlayer ^= 1;
                                            foul = false;
                                            potted = false;
                                        }
                                        if (ballInHand) {
                                            playerState[currentPlayer] = 1;
                                        } else {
                                            playerState[currentPlayer] = 0;
                                        }
                                        mainStatus = 0;
                                        subStatus = 0;
                                        stateStackA.addItem(720897);
                                        pushState(720905);
                                    }
                                }
                                scheduleRedraw();
                                enqueueState(393221);
                                break;
                            case 720905:
                                setScene(1);
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) == 0 && timer > 0) {
                                    timer--;
                                    pushState(720905);
                                } else {
                                    pushState(720897);
                                }
                                scheduleRedraw();
                                enqueueState(393221);
                                break;
                            // Score page after a rack. Reaching roundLimit / 2 + 1 wins ends the
                            // match, with track 6 for a human winner and track 4 for the computer.
                            // Otherwise currentPlayer, the rack winner, breaks the next rack with
                            // ball in hand.
                            case 720906:
                                setScene(1);
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) != 0) {
                                    if (roundLimit / 2 + 1 <= winCount[currentPlayer]) {
                                        playerState[currentPlayer] = 1;
                                        playerState[currentPlayer ^ 1] = 2;
                                        stateStackA.setMode(4);
                                        stateStackA.addItem(720912);
                                        if (playerType[currentPlayer] == 0) {
                                            Assets.playTrack(6);
                                        } else {
                                            Assets.playTrack(4);
                                        }
                                        pushState(720912);
                                        break;
                                    }
                                    playerState[currentPlayer] = 0;
                                    mainStatus = 0;
                                    subStatus = 0;
                                    ballInHand = true;
                                    breakShot = true;
                                    board.start(rules);
                                    pushState(720897);
                                    break;
                                }
                                enqueueState(393230);
                                pushState(720906);
                                break;
                            // Side 0 picks an avatar with moveCursor. On confirm, side 1's cursor
                            // starts on the top slot that side 0 did not take.
                            case 720907:
                                if (((keys = moveCursor(keys, 0)) & 0x50020) != 0) {
                                    if (cursor[0] != 0) {
                                        cursor[1] = 0;
                                    } else {
                                        cursor[1] = 1;
                                    }
                                    stateStackA.setMode(3);
                                    stateStackA.addItem(720908);
                                    pushState(720908);
                                } else if ((keys & 0x20000) != 0) {
                                    pushState(131072);
                                    pushState(196612);
                                } else {
                                    pushState(720907);
                                }
                                enqueueState(393226);
                                break;
                            // Side 1 picks with moveCursor, and confirm opens the three-row
                            // match-length menu.
                            case 720908:
                                if (((keys = moveCursor(keys, 1)) & 0x50020) != 0) {
                                    selectedIndex = 0;
                                    stateStackA.setMode(0);
                                    stateStackA.addItem(720910);
                                    stateStackA.addItem(720910);
                                    stateStackA.addItem(720910);
                                    pushState(720909);
                                } else if ((keys & 0x20000) != 0) {
                                    pushState(131072);
                                    pushState(196612);
                                } else {
                                    pushState(720908);
                                }
                                enqueueState(393226);
                                break;
                            case 720909:
                                stateStackA.handleKey(keys);
                                selectedIndex = stateStackA.getFocus();
                                if ((keys & 0x50020) != 0) {
                                    // Rows 0, 1 and 2 give 1, 3 and 5 racks.
                                    roundLimit = (selectedIndex << 1) + 1;
                                    stateStackA.setMode(4);
                                    stateStackA.addItem(720910);
                                    setScene(4);
                                    pushState(720910);
                                } else if ((keys & 0x20000) != 0) {
                                    pushState(131072);
                                    pushState(196612);
                                } else {
                                    pushState(720909);
                                }
                                enqueueState(393227);
                                break;
                            // Versus intro. Confirm racks the balls. Back or a pending pause saves
                            // progress and returns to mode select.
                            case 720910:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) != 0) {
                                    pushState(720911);
                                } else if ((keys & 0x20000) == 0 && !pendingReturn) {
                                    pushState(720910);
                                } else {
                                    pushState(131072);
                                    pushState(196612);
                                }
                                enqueueState(393228);
                                break;
                            // First rack of a versus match: side 0 breaks with ball in hand.
                            case 720911:
                                board.start(rules);
                                currentPlayer = 0;
                                foul = false;
                                potted = false;
                                ballInHand = true;
                                breakShot = true;
                                mainStatus = 0;
                                subStatus = 0;
                                playerState[0] = 0;
                                playerState[1] = 0;
                                engine.clearKeys();
                                setScene(5);
                                pushState(720897);
                                break;
                            case 720912:
                                setScene(1);
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) != 0) {
                                    pushState(720913);
                                } else {
                                    pushState(720912);
                                }
                                enqueueState(393231);
                                break;
                            // Against the computer, a win raises levelIndex up to 19 and a loss
                            // lowers it to no less than 0. In two-player play the winner's count
                            // in wins grows. Progress is then saved and the main menu opens.
                            case 720913:
                                if (gameMode == 589824) {
                                    if (currentPlayer == 0) {
                                        if (levelIndex + 1 < 20) {
                                            levelIndex++;
                                        }
                                    } else if (levelIndex - 1 >= 0) {
                                        levelIndex--;
                                    }
                                } else {
                                    wins[currentPlayer]++;
                                }
                                pushState(65536);
                                pushState(196612);
                                break;
                            case 720914:
                                // 电脑思考：逐步推演出手方案
                                board.setMuted(true);
                                // On the first planning step, when the low half of lastResult is
                                // 0, a side with ball in hand places the cue ball where
                                // computeTarget says. The board stays muted while the computer
                                // works.
                                if (ballInHand && (lastResult & 0xFFFF) == 0) {
                                    int[] target = computer.computeTarget(board, breakShot);
                                    board.placePuck(0, target[0], target[1], 0);
                                }
                                // A low half of 2 ends planning and hands over to the aiming
                                // state, which the computer then drives. Any other result repeats
                                // this state next frame.
                                if (((lastResult = computer.step(lastResult, breakShot, board)) & 0xFFFF) == 2) {
                                    board.setMuted(false);
                                    mainStatus = 0;
                                    redrawFlag = true;
                                    pad.setMode(0);
                                    setScene(0);
                                    pushState(720899);
                                } else {
                                    mainStatus = 3;
                                    pushState(720914);
                                }
                                enqueueState(393221);
                                enqueueState(393224);
                                scheduleRedraw();
                                break;
                            // Warning shown when the placed cue ball is within reach of another
                            // ball. The box is drawn once; after 24 frames or confirm, play
                            // returns to cue-ball placement.
                            case 720915:
                                stateStackA.handleKey(keys);
                                if ((keys & 0x50020) == 0 && timer > 0) {
                                    timer--;
                                    if (redrawFlag) {
                                        scheduleRedraw();
                                        enqueueState(393219);
                                        enqueueState(393236);
                                        redrawFlag = false;
                                    }
                                    pushState(720915);
                                    break;
                                }
                                redrawFlag = true;
                                setScene(5);
                                pushState(720898);
                                break;
                            default:
                                break;
                        }
                        // Same pause routing as the challenge group: deferred while balls move.
                        // Back works during states 720898..720900 only for a human shooter, and a
                        // pending pause also works there for the computer.
                        if (code == 720903) {
                            if (pendingReturn) {
                                busy = true;
                            }
                            break;
                        }
                        if (!busy || code != 720904) {
                            if ((keys & 0x20000) == 0 && !pendingReturn) {
                                break;
                            }
                            if (code > 720897 && code < 720901 && (playerType[currentPlayer] == 0 || pendingReturn)) {
                                pushState(196610);
                            }
                        } else {
                            pushState(196610);
                        }
                        pendingReturn = false;
                        break;
                    }
                    case 786432: {
                        // 关于页
                        int keys = readKeys();
                        switch (code) {
                            case 786432:
                                setScene(7);
                                pushState(786433);
                                break;
                            case 786433:
                                if ((keys & 0x20000) != 0) {
                                    pushState(786434);
                                } else {
                                    pushState(786433);
                                }
                                enqueueState(655361);
                                break;
                            case 786434:
                                pushState(65538);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 851968:
                        updateSplash(code);
                        break;
                    default:
                        break;
                }
                // Sorting leaves the queue in descending order, and drawScene takes from the end,
                // so lower codes draw first and higher codes overlay them. For example, the
                // table-layer codes 131072 and 131073 update boardImage before 393222 copies it to
                // the screen.
                sortActions();
                drawScene(screenGraphics);
                engine.flush();
                frameCounter++;
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
        engine.flush();
    }

    /**
     * Makes the next paint fill the display with white instead of copying the frame, then calls
     * engine.flush.
     */
    public final synchronized void pauseGame() {
        canDraw = false;
        engine.flush();
    }

    /** 退出联网确认页（事件码 851968 - 851970）。 */
    private void updateSplash(int state) {
        int keys = readKeys();
        switch (state) {
            // Loads the logo once, stops the player and shows the question through draw code
            // 720897.
            case 851968:
                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/logo/202.png");
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
                Assets.stopPlayer();
                enqueueState(720897);
                setScene(8);
                pushState(851969);
                return;
            case 851969:
                // Back restarts the menu music and returns to the main menu. Key 0x40000 starts a
                // LinkOpenerThread and asks GameEngine to exit.
                if ((keys & 0x20000) != 0) {
                    Assets.playTrack(0);
                    pushState(851970);
                } else if ((keys & 0x40000) != 0) {
                    new LinkOpenerThread(true).start();
                    GameEngine.requestExit(Integer.MIN_VALUE, false);
                } else {
                    pushState(851969);
                }
                enqueueState(720897);
                return;
            case 851970:
                logoImage = null;
                pushState(65538);
                break;
            default:
                break;
        }
    }

    /**
     * 首次运行则创建默认记录，否则读取存档；
     * 同时按 GameEngine.ready 设置选项值。
     */
    private boolean loadOrCreateRecords() {
        boolean firstRun = false;
        Calendar calendar = Calendar.getInstance();
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            int nextId = store.getNextRecordID();
            store.closeRecordStore();
            // A next record ID of 1 means the store is empty, so records 1..3 are added blank and
            // then filled. writeRecord only replaces records through setRecord, so these IDs must
            // exist before any save.
            if (nextId == 1) {
                store = RecordStore.openRecordStore(RECORD_STORE, false);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.closeRecordStore();
                savedMonth = calendar.get(Calendar.MONTH) + 1;
                counters[0] = 0;
                counters[1] = 0;
                maxRound = 1;
                levelIndex = 0;
                maxLevelGroup = 1;
                wins[0] = 0;
                wins[1] = 0;
                saveMonth();
                saveOptions();
                saveProgress();
                firstRun = true;
            } else if (needsReset) {
                // Reset: record 1 gets the short value 2, the options are zeroed and the default
                // progress is written, then all three records are read back.
                saveGameHeader();
                clearOptions();
                saveDefaults();
                loadRecords();
                needsReset = false;
            } else {
                loadRecords();
                firstRun = false;
            }
            // Whatever was loaded, both option values in memory end up 1 when GameEngine.ready is
            // set and 0 otherwise.
            if (GameEngine.ready) {
                optionValues[0] = 1;
                optionValues[1] = 1;
            } else {
                optionValues[0] = 0;
                optionValues[1] = 0;
            }
        } catch (Exception ignored) {
        }
        return firstRun;
    }

    /** 主菜单：事件码 65536 / 65538 / 65539 / 65540 */
    private void showMainMenu(int state) {
        int keys = readKeys();
        switch (state) {
            // Main-menu entry. It starts the menu music once, makes the next paint blank the
            // display, and forgets any remembered selection.
            case 65536:
                if (!soundOn) {
                    Assets.playTrack(0);
                    soundOn = true;
                }
                canDraw = false;
                lastStateA = -1;
                lastStateB = -1;
                pushState(65538);
                return;
            // Rebuilds the six-item list unless a remembered selection exists, then draws the menu
            // through codes 262144 and 262146.
            case 65538:
                selectedIndex = 0;
                if (lastStateA <= 0) {
                    stateStackA.setMode(1);
                    stateStackA.addItem(131072);
                    stateStackA.addItem(851968);
                    stateStackA.addItem(327680);
                    stateStackA.addItem(262144);
                    stateStackA.addItem(393217);
                    stateStackA.addItem(786432);
                }
                setScene(2);
                if (!soundOn) {
                    Assets.playTrack(0);
                    soundOn = true;
                }
                enqueueState(262144);
                enqueueState(262146);
                pushState(65539);
                return;
            case 65539:
                stateStackA.handleKey(keys);
                if (logoState == 0) {
                    if (lastStateA <= 0) {
                        selectedIndex = stateStackA.getFocus();
                    } else {
                        selectedIndex = lastStateA;
                    }
                    // Confirm pushes the chosen code, so its page runs next. Only settings also
                    // keeps 65539 beneath it, with returnState 2, because the settings page pushes
                    // nothing when it closes. The other pages come back through 65538.
                    if ((keys & 0x50020) != 0) {
                        if (lastStateB <= 0) {
                            state = stateStackA.getSelected();
                        } else {
                            state = lastStateB;
                        }
                        lastStateB = state;
                        lastStateA = selectedIndex;
                        if (state == 327680) {
                            returnState = 2;
                            pushState(65539);
                        }
                    } else if ((keys & 0x6050) != 0) {
                        lastStateB = -1;
                        lastStateA = -1;
                        enqueueState(262144);
                    } else if ((keys & 0x20000) != 0) {
                        Assets.stopPlayer();
                        logoState = 1;
                        setScene(9);
                    }
                } else if (logoState == 1) {
                    if (logoImage == null) {
                        try {
                            logoImage = Image.createImage("/logo/202.png");
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    if ((keys & 0x40000) != 0) {
                        logoImage = null;
                        logoState = 0;
                        state = 65538;
                        Assets.playTrack(0);
                    } else if ((keys & 0x20000) != 0) {
                        setScene(2);
                        logoState = 2;
                    }
                } else {
                    if (exitImage == null) {
                        try {
                            exitImage = Image.createImage("/logo/exit2wap.png");
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    if ((keys & 0x40000) != 0) {
                        new LinkOpenerThread(true).start();
                        // This break leaves the switch and reaches the requestExit call after it.
                        break;
                    }
                    if ((keys & 0x20000) != 0) {
                        state = 65540;
                    }
                }
                pushState(state);
                enqueueState(262146);
                return;
            case 65540:
                break;
            default:
                return;
        }
        GameEngine.requestExit(Integer.MIN_VALUE, false);
    }

    /** 请求重绘整张球台与 HUD */
    private void scheduleRedraw() {
        enqueueState(393216);
        enqueueState(393217);
        enqueueState(393222);
        enqueueState(393223);
        enqueueState(131072);
        enqueueState(131073);
    }

    /** 对战选人：在两行头像间移动指定玩家的光标，返回按键 */
    private static int moveCursor(int keys, int player) {
        // Slots 0 and 1 form the top row and 2..4 the bottom row, where only 2..maxLevelGroup are
        // unlocked. Left and right move within a row and skip the other side's slot. Down from
        // slot 0 jumps to the first free unlocked bottom slot, and from slot 1 to the last. Up
        // from slots 2 and 3 goes to slot 0, and from slot 4 to slot 1, or to the other top slot
        // if that one is taken.
        int pos = cursor[player];
        stateStackA.handleKey(keys);

        if ((keys & 0x6050) != 0) {
            int lo, hi;
            if (pos < 2) {
                lo = 0;
                hi = 2;
            } else {
                lo = 2;
                hi = maxLevelGroup + 1;
            }

            // Moving past the row's lower end leaves the cursor unchanged, and the rightward
            // search below returns early in the same way. Example: with maxLevelGroup 3 and the
            // other side on slot 2, down from slot 0 lands on slot 3.
            left:
            {
                if ((keys & 0x2010) != 0) {
                    do {
                        if (--pos < lo) {
                            break left;
                        }
                    } while (pos == cursor[player ^ 1]);
                    cursor[player] = pos;
                }
            }

            if ((keys & 0x4040) == 0) {
                return keys;
            }
            do {
                if (++pos >= hi) {
                    return keys;
                }
            } while (pos == cursor[player ^ 1]);
        } else {
            if ((keys & 0x9104) == 0) {
                return keys;
            }
            if ((keys & 0x8100) != 0 && pos < 2) {
                if (pos == 0) {
                    int target = maxLevelGroup + 1;
                    for (pos = 2; pos < target; pos++) {
                        if (pos != cursor[player ^ 1]) {
                            cursor[player] = pos;
                            break;
                        }
                    }
                } else {
                    for (pos = maxLevelGroup; pos >= 2; pos--) {
                        if (pos != cursor[player ^ 1]) {
                            cursor[player] = pos;
                            break;
                        }
                    }
                }
            }
            if ((keys & 0x1004) == 0 || pos < 2) {
                return keys;
            }
            if (pos < 4) {
                pos = 0;
            } else {
                pos = 1;
            }
            if (pos == cursor[player ^ 1]) {
                pos = (pos + 1) % 2;
            }
        }

        cursor[player] = pos;
        return keys;
    }

    /** 开始新的一杆：把摇杆对准当前目标球，返回下一个子状态 */
    private int beginTurn() {
        // Centres the aim on the target ball. Clearing the low 16 bits and adding 32768 puts the
        // point in the middle of that ball's whole unit, e.g. 0x0005C000 becomes 0x00058000.
        int side = board.getTargetPuck();
        int[] puck = board.getPuckState(side);
        int x = (puck[0] & ~0xFFFF) + 32768;
        int y = (puck[1] & ~0xFFFF) + 32768;
        pad.setPosition(x, y);
        pad.resetPower(0, 0);
        // Spin restarts at (0x20000, 0x20000), which drawCursorMarker shows at (2 * 7 + 20, 2 * 7
        // + 17) = (34, 31) inside the spin panel.
        pad.resetSpin(0x20000, 0x20000);
        surfaceFlag = false;
        pad.setSurfaceMode(surfaceFlag);
        int[] cueState = board.getPuckState(0);
        pad.setCuePosition(cueState[0], cueState[1]);
        int next;
        // A human side places the cue ball first when it has ball in hand (step 2) and aims
        // directly otherwise (step 3). The computer goes to planning step 18, which is state
        // 720914 in the versus group.
        if (playerType[currentPlayer] == 0) {
            if (ballInHand) {
                pad.setMode(3);
                enqueueState(131074);
                next = 2;
            } else {
                pad.setMode(0);
                enqueueState(131075);
                next = 3;
            }
            redrawFlag = true;
            enqueueState(393219);
            setScene(5);
        } else {
            lastResult = 0;
            next = 18;
            mainStatus = 3;
            enqueueState(393224);
            enqueueState(393221);
            setScene(0);
        }
        playerState[currentPlayer] = 0;
        scheduleRedraw();
        return next;
    }

    /** 摆放母球阶段的输入处理 */
    private int handleMoveInput(int held, int keys) {
        // The pad moves the cue ball and the board places ball 0 there every frame. Leaving this
        // step is refused while it is within reach of any of balls 1..9; that case returns warning
        // step 19 with a 24-frame timer.
        pad.update(held, breakShot);
        int[] aiming = pad.getCuePosition();
        board.placePuck(0, aiming[0], aiming[1], 0);
        int next;
        // Confirm moves to aiming. 0x40000 skips aiming and goes straight to the power step, and
        // the empty loop below holds this frame until pollKeys no longer reports 0x20000.
        if ((keys & 0x10020) != 0) {
            for (int s = 1; s < 10; s++) {
                if (board.isWithinReach(0, s)) {
                    timer = 24;
                    stateStackA.setMode(4);
                    stateStackA.addItem(65538);
                    redrawFlag = true;
                    setScene(1);
                    return 19;
                }
            }
            if (playerType[currentPlayer] == 0) {
                setScene(5);
            } else {
                setScene(0);
            }
            int[] cueState = board.getPuckState(0);
            pad.setCuePosition(cueState[0], cueState[1]);
            pad.setMode(0);
            redrawFlag = true;
            next = 3;
        } else if ((keys & 0x40000) != 0) {
            for (int s = 1; s < 10; s++) {
                if (board.isWithinReach(0, s)) {
                    timer = 24;
                    stateStackA.setMode(4);
                    stateStackA.addItem(65538);
                    redrawFlag = true;
                    setScene(1);
                    return 19;
                }
            }
            if (playerType[currentPlayer] == 0) {
                setScene(6);
            } else {
                setScene(0);
            }
            int[] cueState = board.getPuckState(0);
            pad.setCuePosition(cueState[0], cueState[1]);
            pad.setMode(1);
            while ((pollKeys() & 0x20000) != 0) {

            }
            enqueueState(131075);
            next = 5;
        } else {
            enqueueState(131074);
            next = 2;
        }
        // A step change asks for a full redraw. Otherwise only the table copy, the bonus pocket
        // and the table layer are queued.
        if (redrawFlag) {
            scheduleRedraw();
            enqueueState(393219);
            redrawFlag = false;
        } else {
            enqueueState(393222);
            enqueueState(393223);
            enqueueState(131072);
            enqueueState(131073);
        }
        return next;
    }

    /** 瞄准阶段的输入处理 */
    private int handleSelectInput(int held, int keys) {
        // Aiming. Confirm goes to spin (4), 0x40002 goes to power (5) after that key is released,
        // and anything else stays at 3 and redraws the aim line.
        pad.update(held, breakShot);
        int next;
        if ((keys & 0x10020) != 0) {
            pad.setMode(2);
            next = 4;
        } else if ((keys & 0x40002) != 0) {
            if (playerType[currentPlayer] == 0) {
                setScene(6);
            } else {
                setScene(0);
            }
            pad.setMode(1);
            while ((pollKeys() & 0x40000) != 0) {

            }
            enqueueState(131075);
            next = 5;
        } else {
            enqueueState(131075);
            next = 3;
        }
        if (redrawFlag) {
            scheduleRedraw();
            enqueueState(393219);
            redrawFlag = false;
        } else {
            enqueueState(393222);
            enqueueState(393223);
            enqueueState(131072);
            enqueueState(131073);
        }
        return next;
    }

    /** 选择击球点阶段的输入处理 */
    private int handleEndInput(int keys) {
        // Spin selection. Confirm goes back to placement or aiming, depending on ballInHand.
        // 0x40000 goes to power once it is released. Anything else stays and animates the spin
        // marker through draw code 393220.
        pad.update(keys, breakShot);
        surfaceFlag = pad.isSurfaceMode();
        int next;
        if ((keys & 0x10020) != 0) {
            if (ballInHand) {
                pad.setMode(3);
                next = 2;
            } else {
                pad.setMode(0);
                next = 3;
            }
            redrawFlag = true;
        } else if ((keys & 0x40000) != 0) {
            if (playerType[currentPlayer] == 0) {
                setScene(6);
            } else {
                setScene(0);
            }
            pad.setMode(1);
            while ((pollKeys() & 0x40000) != 0) {

            }
            enqueueState(131075);
            next = 5;
        } else {
            enqueueState(393220);
            next = 4;
        }
        if (redrawFlag) {
            scheduleRedraw();
            enqueueState(393220);
            enqueueState(393219);
            enqueueState(393223);
            redrawFlag = false;
        } else {
            enqueueState(393219);
            enqueueState(393223);
        }
        return next;
    }

    /** 蓄力阶段的输入处理 */
    private int handleFinishInput(int keys) {
        // Power. 0x40002 stops the player and moves on to the shot (6). Back or a pending pause
        // drops the power and returns to aiming. Otherwise the power bar keeps updating at step 5.
        pad.update(keys, breakShot);
        int next;
        if ((keys & 0x20000) == 0 && !pendingReturn) {
            if ((keys & 0x40002) != 0) {
                Assets.stopPlayer();
                setScene(0);
                next = 6;
            } else {
                next = 5;
            }
        } else {
            pad.resetPower(0, 0);
            pad.setMode(0);
            if (playerType[currentPlayer] == 0) {
                setScene(5);
            } else {
                setScene(0);
            }
            redrawFlag = true;
            next = 3;
        }
        enqueueState(393223);
        enqueueState(393218);
        return next;
    }

    /** 出杆 */
    private int endRound() {
        // Passes the pad's aim, spin and power to the board as one shot, and clears the per-shot
        // flags before the result is known. The clip played depends on surfaceFlag. It always
        // returns step 7.
        board.aimShot(breakShot, pad);
        foul = false;
        potted = false;
        ballInHand = false;
        breakShot = false;
        scheduleRedraw();
        enqueueState(393221);
        if (!surfaceFlag) {
            Assets.playMidiOnce(12);
        } else {
            Assets.playMidiOnce(11);
        }
        System.gc();
        return 7;
    }

    /** 推进球的运动；球停下后结算本杆 */
    private int resolveRound() {
        // Called once per frame while the shot plays out. It steps the board and refreshes foul
        // and potted. Ball in hand follows a foul only in versus play.
        board.step();
        foul = board.checkFoul();
        potted = board.getPottedCount() > 0;
        if (gameMode == 524288) {
            ballInHand = false;
        } else {
            ballInHand = foul;
        }
        int next;
        // Still moving: keep stepping, and show the shooter's foul or pot mark as soon as it
        // happens.
        if (board.hasMovingPuck()) {
            if (foul) {
                playerState[currentPlayer] = 2;
                mainStatus = 1;
            } else if (potted) {
                playerState[currentPlayer] = 1;
            }
            next = 7;
        } else if (board.getBonusState()[0] >= 2) {
            board.updateBonus();
            next = 7;
        } else {
            // Everything has stopped: settle the board, set the marks and banners, then open
            // result step 8 with a 24-frame timer.
            board.settle();
            if (!foul && potted) {
                playerState[currentPlayer] = 1;
            } else {
                if (foul) {
                    Assets.playMidiOnce(14);
                    mainStatus = 1;
                } else if (!potted) {
                    mainStatus = 2;
                }
                playerState[currentPlayer] = 2;
            }
            if (ballInHand) {
                subStatus = 1;
            }
            if (rules.isRackWon(board)) {
                if (gameMode == 524288) {
                    Assets.playTrack(2);
                    subStatus = 2;
                } else if (playerType[currentPlayer] == 0) {
                    Assets.playTrack(2);
                    subStatus = 3;
                } else {
                    Assets.playTrack(4);
                    subStatus = 4;
                }
            }
            // Every foul or empty shot costs one energy; only challenge play shows or checks
            // energy.
            if (foul || !potted) {
                energy[0]--;
            }
            int val;
            // Pocket payouts of 1000 or more go to the settlement's extra score. Smaller positive
            // values add twice their value in energy, capped at 16, e.g. 3 adds 6.
            if ((val = board.getBonusPayout()) >= 1000) {
                bonusExtra += val;
            } else if (val > 0) {
                energy[0] += val << 1;
                energy[0] = Math.min(energy[0], 16);
            }
            stateStackA.setMode(4);
            stateStackA.addItem(9);
            setScene(1);
            timer = 24;
            next = 8;
            System.gc();
        }
        enqueueState(393222);
        enqueueState(131072);
        enqueueState(131073);
        enqueueState(393223);
        return next;
    }

    /** 加载进度推进一格并立即重绘加载画面 */
    private void onLoadTick(int code) {
        // Runs inside the long loading frame, so it clears and refills the draw queue itself and
        // flushes at once. That is what moves the bar while the pack is read.
        loadedCount = Math.min(loadTotal, loadedCount + 1);
        resetActions();
        enqueueState(196611);
        sortActions();
        drawScene(screenGraphics);
        engine.flush();
    }

    private static void resetActions() {
        for (int i = 0; i < pendingActions.length; i++) {
            pendingActions[i] = 0;
        }
        pendingCount = 0;
    }

    /** 按事件码从大到小排序，绘制时从队尾（小码）开始 */
    private static void sortActions() {
        // Pairwise swap sort into descending order over the first pendingCount entries.
        for (int i = 0; i < pendingCount - 1; i++) {
            for (int j = i + 1; j < pendingCount; j++) {
                if (pendingActions[i] < pendingActions[j]) {
                    int tmp = pendingActions[i];
                    pendingActions[i] = pendingActions[j];
                    pendingActions[j] = tmp;
                }
            }
        }
    }

    private static void enqueueState(int action) {
        // Ignores a code already queued, so a code queued twice in a frame is drawn once. The scan
        // covers all 16 slots and cleared slots hold 0, so code 0 is never added.
        for (int i = 0; i < pendingActions.length; i++) {
            if (pendingActions[i] == action) {
                return;
            }
        }
        pendingActions[pendingCount++] = action;
    }

    public final void paint(Graphics graphics) {
        // With drawing allowed and the first frame done, copies frameImage centred on the display
        // once drawLoading has run. A 240x400 display, for example, gets a 40 px top offset.
        if (canDraw && loadProgress != 0) {
            if (loadingShown) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(frameImage,
                        (engine.getWidth() - 240) / 2,
                        (engine.getHeight() - 320) / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            pendingDraw = false;
            // Request from pauseGame or the main-menu entry: fill the display white once, then
            // allow normal frames again.
            if (!canDraw) {
                graphics.setColor(Painter.rgb(255, 255, 255));
                graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
                canDraw = true;
                return;
            }
            if (loadProgress == 0) {
                // 首帧：空的加载进度条
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0x428CAD);
                graphics.drawRect(19, 159, 201, 9);
                graphics.setColor(0x634242);
                graphics.fillRect(20, 160, 200, 8);
                graphics.setColor(0x6363FF);
                graphics.fillRect(20, 160, 0, 8);
                // This decrement is what lets update start running states.
                loadProgress--;
                return;
            }
        }
    }

    /**
     * Soft-key frames are set only when the scene changes; currentScene is updated every time.
     * Examples: scene 3 shows frames 3 and 2, scene 8 frames 7 and 8, scene 0 hides both keys.
     */
    private void setScene(int state) {
        if (currentScene != state) {
            switch (state) {
                case 0:
                    setSoftKeys(0, 0);
                    break;
                case 1:
                    setSoftKeys(1, 0);
                    break;
                case 2:
                    setSoftKeys(1, 6);
                    break;
                case 3:
                    setSoftKeys(3, 2);
                    break;
                case 4:
                    setSoftKeys(1, 2);
                    break;
                case 5:
                    setSoftKeys(4, 5);
                    break;
                case 6:
                    setSoftKeys(4, 2);
                    break;
                case 7:
                    setSoftKeys(0, 2);
                    break;
                case 8:
                    setSoftKeys(7, 8);
                    break;
                case 9:
                    setSoftKeys(8, 7);
                    break;
                default:
                    break;
            }
        }

        currentScene = state;
    }

    private static void setSoftKeys(int left, int right) {
        if (left == 0) {
            leftSoftKey = 0;
        } else {
            leftSoftKey = left;
        }
        if (right == 0) {
            rightSoftKey = 0;
            return;
        }
        rightSoftKey = right;
    }

    /** 按事件码分组绘制队列中的各个画面元素，最后绘制软键 */
    private void drawScene(Painter g) {
        // While paused, only the prompt and the left soft-key frame 1 are drawn. The queue is left
        // untouched and is cleared by the next update.
        if (GmodeBoot.paused) {
            screenGraphics.setColor(Painter.rgb(0, 0, 0));
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(Painter.rgb(255, 255, 255));
            screenGraphics.drawTextCentered("按确定键继续",
                    GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            screenGraphics.drawImageRegion(Assets.getImage(76), 5, 295, 0, 0, 42, 23);
            return;
        }
        // Drains the queue from the end, which after sortActions is ascending code order.
        for (; --pendingCount >= 0;) {
            int action = pendingActions[pendingCount];

            switch (action & 0xFF0000) {
                // Draws into boardImage, not into g; the result reaches the screen only through
                // draw code 393222.
                case 131072: {
                    // 球台图层
                    Painter bg = boardGraphics;
                    if (action == 131072) {
                        bg.setColor(Painter.rgb(0, 0, 0));
                        bg.fillRect(0, 0, 240, 224);
                        bg.drawImage(Assets.getImage(75), 0, 0);
                        bg.drawImage(Assets.getImage(18), 0, 30);
                    }
                    if (action == 131073) {
                        // Balls are visited 1..9 and then 0, so the cue ball is drawn last with
                        // image 51 and the others use numbered sprites.
                        for (int i = 0; i < 10; i++) {
                            int ball = (i + 1) % 10;
                            if (board.isPuckActive(ball)) {
                                int[] puck;
                                // Ball positions are rotated onto the table image. Ball y becomes
                                // image x and ball x is mirrored into image y, at two pixels per
                                // unit (>> 15), with a 30 px top margin; -4 centres the 9 px
                                // sprite. Example: a ball at x 20.0, y 10.0 lands at (16, 120).
                                int px = ((puck = board.getPuckState(ball))[1] >> 15) - 4;
                                int py = -(puck[0] >> 15) + 30 + 134 - 4;
                                if (ball == 0) {
                                    bg.drawImageRegion(Assets.getImage(51), px, py, 4, 4, 9, 9);
                                } else {
                                    drawDigit(bg, ball, px, py);
                                }
                            }
                        }
                    }
                    if (action == 131074) {
                        int[] puck;
                        int px = ((puck = board.getPuckState(board.getTargetPuck()))[1] >> 15) - 6;
                        int py = -(puck[0] >> 15) + 30 + 134 - 6;
                        // The target ring is visible for 6 of every 12 frames.
                        if (frameCounter % 12 / 6 == 0) {
                            bg.drawImage(Assets.getImage(57), px, py);
                        }
                        int[] cue = pad.getCuePosition();
                        // The cue-position marker doubles whole units (>> 16 << 1), the same two
                        // pixels per unit as the balls.
                        bg.drawImage(Assets.getImage(61), (cue[1] >> 16 << 1) - 3, (-(cue[0] >> 16) + 30 + 67 << 1) - 13 - 30);
                    }
                    if (action == 131075) {
                        // 瞄准点与瞄准虚线（碰边反弹）
                        int[] target = pad.getTarget();
                        bg.drawImage(Assets.getImage(56), (target[1] >> 15) - 3, -(target[0] >> 15) + 30 + 134 - 3);
                        int[] cue = board.getPuckState(0);
                        // The aim line uses long arithmetic. The direction is scaled so that each
                        // dot is 3 units apart, and 16 dots are plotted from the cue ball.
                        long dx = (long) target[0] - cue[0];
                        long dy = (long) target[1] - cue[1];
                        int dist;
                        if ((dist = BilliardsGame.sqrt(dx * dx + dy * dy >> 16)) > 0) {
                            long stepX = ((long) target[0] - cue[0] << 16) / dist * 3L;
                            long stepY = ((long) target[1] - cue[1] << 16) / dist * 3L;
                            bg.setColor(Painter.rgb(255, 255, 255));
                            long px = cue[0];
                            long py = cue[1];
                            for (int i = 0; i < 16; i++) {
                                px += stepX;
                                py += stepY;
                                // Dots reflect at 10.5 and 57.5 units on x and at 10.5 and 109.5
                                // units on y (688128, 3768320 and 7176192 over 65536). At a bounce
                                // i jumps to at least 12, so at most three more dots follow.
                                if (px < 688128L) {
                                    px = 688128L;
                                    stepX = -stepX;
                                    i = Math.max(i, 12);
                                }
                                if (px > 3768320L) {
                                    px = 3768320L;
                                    stepX = -stepX;
                                    i = Math.max(i, 12);
                                }
                                if (py < 688128L) {
                                    py = 688128L;
                                    stepY = -stepY;
                                    i = Math.max(i, 12);
                                }
                                if (py > 7176192L) {
                                    py = 7176192L;
                                    stepY = -stepY;
                                    i = Math.max(i, 12);
                                }
                                bg.fillRect((int) (py >> 15), -(int) (px >> 15) + 30 + 134, 1, 1);
                            }
                        }
                    }
                    break;
                }
                // Loading screen: codes 196609..196611 all draw the same bar.
                case 196608:
                    g.setFont(largeFont);
                    if (action == 196609) {
                        drawLoading(g);
                    }
                    if (action == 196610) {
                        drawLoading(g);
                    }
                    if (action == 196611) {
                        drawLoading(g);
                    }
                    break;
                // Main-menu backdrop. Code 262146 adds the selected label from image 3, one 28 px
                // row per index, flanked by two arrows.
                case 262144:
                    if (logoState == 0) {
                        pendingDraw = false;
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(Assets.getImage(1), 0, 0);
                        g.drawImage(Assets.getImage(0), 0, 66);
                        if (action == 262146) {
                            g.drawImageRegion(Assets.getImage(3), 240 - Assets.getImage(3).getWidth() >> 1, 250, 0, 28 * selectedIndex, 90, 28);
                            g.drawImageRegion(Assets.getImage(4), (240 - Assets.getImage(3).getWidth() >> 1) - 14, 257, 0, 0, 11, 14);
                            g.drawImageRegion(Assets.getImage(4), (240 - Assets.getImage(3).getWidth() >> 1) + 90, 257, 11, 0, 11, 14);
                        }
                    } else if (logoState == 1) {
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(Painter.rgb(255, 255, 255));
                        g.drawTextCentered("确认退出",
                                GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawImage(logoImage, 32, GameEngine.screenHeight - 32);
                    } else {
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(exitImage, 0, 0);
                    }
                    break;
                case 327680: {
                    // 游戏模式选择页
                    g.setFont(largeFont);
                    String[] labels = new String[3];
                    int[][] pos = new int[3][2];
                    for (int i = 0; i < 3; i++) {
                        labels[i] = Assets.getString(i + 6);
                        pos[i][0] = 240 - largeFont.stringWidth(labels[i]) >> 1;
                        pos[i][1] = 84 + i * 53;
                    }
                    g.setColor(Painter.rgb(0, 0, 0));
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(Assets.getImage(9), 0, 0);
                    g.setColor(Painter.rgb(255, 255, 255));
                    for (int i = 0; i < 3; i++) {
                        g.drawImage(Assets.getImage(2), 46, pos[i][1]);
                        g.drawText(labels[i], pos[i][0], pos[i][1] + (largeFont.getHeight() + 5));
                    }
                    // Arrow animation: frames 0..6 at 24 px steps during the first 13 frames of
                    // each 24-frame cycle, then frame 0. For example, frameCounter 10 gives x 120.
                    int frame;
                    if (frameCounter % 24 >= 13) {
                        frame = 0;
                    } else {
                        frame = frameCounter % 24 / 2 * 24;
                    }
                    g.drawImageRegion(Assets.getImage(6), 16, pos[selectedIndex][1] + 4, frame, 0, 24, 24);
                    break;
                }
                case 393216:
                    // While a deferred pause is pending, the match view is replaced by a wait
                    // message.
                    if (busy) {
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                        setScene(0);
                        g.setColor(Painter.rgb(255, 255, 255));
                        screenGraphics.drawTextCentered("请稍后...",
                                GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    if (action == 393216) {
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                    }
                    if (action == 393217) {
                        // 顶部 HUD：剩余球、体力或比分、力度条
                        g.drawImage(Assets.getImage(19), 0, 0);
                        int side;
                        // The target ball's marker sits above its slot in the row of remaining
                        // balls, 14 px apart; a value of 10 or more draws no marker.
                        if ((side = board.getTargetPuck()) < 10) {
                            g.drawImage(Assets.getImage(64), (side - 1) * 14 + 13, 33);
                        }

                        for (int i = 1; i < 10; i++) {
                            if (board.isPuckActive(i)) {
                                drawDigit(g, i, 15 + (i - 1) * 14, 47);
                            }
                        }

                        if (gameMode == 524288) {
                            g.drawImage(Assets.getImage(66), 0, 72);
                            if (energy[0] > 0) {
                                int i;
                                // Energy 7 draws three full segments and one half segment.
                                for (i = 0; i < Math.min(energy[0], 16) / 2; i++) {
                                    g.drawImageRegion(Assets.getImage(65), i * 15 + 16, 76, 0, 0, 16, 7);
                                }
                                if (Math.min(energy[0], 16) % 2 == 1) {
                                    g.drawImageRegion(Assets.getImage(65), i * 15 + 16, 76, 16, 0, 16, 7);
                                }
                            }
                        } else {
                            if (gameMode == 655360) {
                                g.drawImage(Assets.getImage(67), 0, 72);
                            } else {
                                g.drawImage(Assets.getImage(68), 0, 72);
                            }
                            g.drawImageRegion(Assets.getImage(69), 61, 77, winCount[0] * 7, 0, 7, 7);
                            g.drawImageRegion(Assets.getImage(69), 128, 77, winCount[1] * 7, 0, 7, 7);
                        }

                        // Power bar width is 12 px plus the whole power units.
                        int width = 12 + (pad.getPower()[0] >> 16);
                        g.drawImageRegion(Assets.getImage(55), 0, 0, 0, 0, width, 29);
                    }
                    if (action == 393218) {
                        g.drawImageRegion(Assets.getImage(19), 0, 0, 0, 0, 144, 29);
                        int width = 12 + (pad.getPower()[0] >> 16);
                        g.drawImageRegion(Assets.getImage(55), 0, 0, 0, 0, width, 29);
                    }
                    if (action == 393219) {
                        g.drawImage(Assets.getImage(20), 152, 14);
                        drawCursorMarker(g, pad.getSpin(), surfaceFlag, false);
                    }
                    if (action == 393220) {
                        if (!surfaceFlag) {
                            g.drawImage(Assets.getImage(58), 172, 31);
                        } else {
                            g.drawImage(Assets.getImage(59), 171, 19);
                        }
                        drawCursorMarker(g, pad.getSpin(), surfaceFlag, true);
                    }
                    if (action == 393221) {
                        drawPlayerToken(g, 152, 6, cursor[currentPlayer], playerState[currentPlayer]);
                    }
                    if (action == 393222) {
                        g.drawImage(boardImage, 0, 96);
                    }
                    // Bonus pocket. In state 1 it cycles three 16 px frames during 8 of every 16
                    // frames; state 2 blinks frame 48. State 3 raises the payout as bonusState[3]
                    // grows: under 1000 it is drawn as that many energy segments, otherwise as one
                    // digit then three zeros, e.g. 3000 draws 3, 0, 0, 0.
                    if (action == 393223) {
                        int[][] pos = {{7, 112}, {7, 6}, {112, 116}, {112, 3}, {217, 112}, {217, 6}};
                        int[] bonusState;
                        int slot = (bonusState = board.getBonusState())[1];
                        int amount = bonusState[2];
                        if (bonusState[0] == 1) {
                            int frame;
                            if (frameCounter % 16 < 8) {
                                frame = frameCounter % 16 / 2 << 4;
                            } else {
                                frame = 48;
                            }
                            g.drawImageRegion(Assets.getImage(63), pos[slot][0], pos[slot][1] + 126, frame, 0, 16, 16);
                        }
                        if (bonusState[0] == 2 && frameCounter % 8 < 4) {
                            g.drawImageRegion(Assets.getImage(63), pos[slot][0], pos[slot][1] + 126, 48, 0, 16, 16);
                        }
                        if (bonusState[0] == 3) {
                            if (amount < 1000) {
                                int x = pos[slot][0];
                                int y = pos[slot][1] + 96 - (4 - bonusState[3]);
                                for (int i = 0; i < amount; i++) {
                                    g.drawImageRegion(Assets.getImage(65), x, y, 0, 0, 16, 7);
                                    x += 16;
                                }
                            } else {
                                int sx = amount / 1000 * 7;
                                int x = pos[slot][0];
                                int y = pos[slot][1] + 96 - (4 - bonusState[3]);
                                for (int i = 0; i < 4; i++) {
                                    g.drawImageRegion(Assets.getImage(69), x, y, sx, 0, 7, 7);
                                    x += 7;
                                    sx = 0;
                                }
                            }
                        }
                    }
                    if (action == 393224 && mainStatus != 0) {
                        int num = -1;
                        int y = 52;
                        if (mainStatus == 1) {
                            num = 31;
                        }
                        if (mainStatus == 2) {
                            num = 32;
                        }
                        if (mainStatus == 3) {
                            num = 73;
                            y += 20;
                        }
                        g.drawImage(Assets.getImage(num), 176, y);
                    }
                    if (action == 393225 && subStatus != 0) {
                        int num = -1;
                        if (subStatus == 1) {
                            num = 34;
                        }
                        if (subStatus == 2) {
                            num = 35;
                        }
                        if (subStatus == 3) {
                            num = 36;
                        }
                        if (subStatus == 4) {
                            num = 37;
                        }
                        if (subStatus == 5) {
                            num = 38;
                        }
                        g.drawImage(Assets.getImage(10), 0, 178);
                        g.drawImage(Assets.getImage(num), 72, 178);
                    }
                    // Warning box around string 34, centred on screen with a one-pixel red frame.
                    if (action == 393236) {
                        String text = Assets.getString(34);
                        int boxW = largeFont.stringWidth(text) + 6;
                        int boxH = lineHeight + 12;
                        int boxX = (240 - boxW) / 2;
                        int boxY = (320 - boxH) / 2;
                        g.setColor(Painter.rgb(255, 0, 0));
                        g.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(boxX, boxY, boxW, boxH);
                        g.setColor(Painter.rgb(255, 255, 255));
                        drawText(g, largeFont, text, boxX + 3, boxY + 1);
                    }
                    if (action == 393226) {
                        // 对战选人
                        int[][] pos = {{40, 108}, {124, 108}, {4, 198}, {82, 198}, {160, 198}, new int[2]};
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(Assets.getImage(9), 0, 0);
                        g.drawImage(Assets.getImage(11), 18, 36);
                        g.drawImage(Assets.getImage(15), 58, 40);
                        g.drawImage(Assets.getImage(10), 0, 152);
                        g.drawImage(Assets.getImage(10), 0, 233);
                        // Slots above maxLevelGroup show the locked skin 5. Side 0's choice uses
                        // the left half of image 62 and side 1's the right half.
                        for (int i = 0; i < 5; i++) {
                            int skin;
                            if (i > maxLevelGroup) {
                                skin = 5;
                            } else {
                                skin = i;
                            }
                            drawPlayerToken(g, pos[i][0], pos[i][1], skin, 0);
                        }

                        if (cursor[0] != -1) {
                            int x = pos[cursor[0]][0];
                            int y = pos[cursor[0]][1];
                            g.drawImage(Assets.getImage(27), x + 2, y);
                            drawPlayerToken(g, x, y, cursor[0], 0);
                            g.drawImageRegion(Assets.getImage(62), x + 49, y + 49, 0, 0, 32, 32);
                        }

                        if (cursor[1] != -1) {
                            int x = pos[cursor[1]][0];
                            int y = pos[cursor[1]][1];
                            g.drawImage(Assets.getImage(27), x + 2, y);
                            drawPlayerToken(g, x, y, cursor[1], 0);
                            g.drawImageRegion(Assets.getImage(62), x + 49, y + 49, 32, 0, 32, 32);
                        }
                    }
                    // Match intro. String 27 + (roundLimit - 1) / 2 names the length, e.g. 3 racks
                    // gives string 28. Against the computer the second line shows the level
                    // number.
                    if (action == 393228) {
                        int header;
                        if (gameMode == 589824) {
                            header = 1;
                        } else {
                            header = 0;
                        }

                        drawHeader(g, header);
                        g.drawImage(Assets.getImage(27), 42, 98);
                        g.drawImage(Assets.getImage(27), 126, 98);
                        drawPlayerToken(g, 40, 98, cursor[0], playerState[0]);
                        drawPlayerToken(g, 124, 98, cursor[1], playerState[1]);
                        g.drawImageRegion(Assets.getImage(62), 89, 147, 0, 0, 32, 32);
                        g.drawImageRegion(Assets.getImage(62), 173, 147, 32, 0, 32, 32);
                        g.setColor(Painter.rgb(255, 255, 255));
                        g.drawImage(Assets.getImage(14), 6, 184);
                        int lh = lineHeight;
                        String text = Assets.getString(27 + (roundLimit - 1) / 2);
                        int x = (240 - largeFont.stringWidth(text)) / 2;
                        int y = 195 + (64 - (lh * 3 + 8)) / 2;
                        drawText(g, largeFont, text, x, y);
                        String modeText;
                        if (gameMode == 589824) {
                            modeText = new StringBuffer(String.valueOf(Assets.getString(19))).append(" ").append(levelIndex + 1).toString();
                        } else {
                            modeText = Assets.getString(8);
                        }
                        int x2 = (240 - largeFont.stringWidth(modeText)) / 2;
                        int y2 = 195 + (64 - (lh * 3 + 8)) / 2 + ((lh << 1) + 4);
                        drawText(g, largeFont, modeText, x2, y2);
                    }
                    // Match-length menu built from strings 27..29. Rows are one glyph width plus 4
                    // px apart, with a blinking arrow beside the focused row.
                    if (action == 393227) {
                        int header;
                        if (gameMode == 589824) {
                            header = 1;
                        } else {
                            header = 0;
                        }

                        drawHeader(g, header);
                        g.drawImage(Assets.getImage(27), 42, 98);
                        g.drawImage(Assets.getImage(27), 126, 98);
                        drawPlayerToken(g, 40, 98, cursor[0], playerState[0]);
                        drawPlayerToken(g, 124, 98, cursor[1], playerState[1]);
                        g.drawImageRegion(Assets.getImage(62), 89, 147, 0, 0, 32, 32);
                        g.drawImageRegion(Assets.getImage(62), 173, 147, 32, 0, 32, 32);
                        g.setColor(Painter.rgb(255, 255, 255));
                        int charWidth = largeFont.stringWidth("中");
                        for (int i = 0; i < 3; i++) {
                            String text = Assets.getString(i + 27);
                            int x = (240 - largeFont.stringWidth(text)) / 2;
                            int y = 190 + (charWidth + 4) * i;
                            drawText(g, largeFont, text, x, y);
                            if (selectedIndex == i) {
                                int frame = frameCounter % 12 / 6 << 4;
                                g.drawImageRegion(Assets.getImage(17), x - 18, y + 3, frame, 0, 16, 16);
                            }
                        }
                    }
                    if (action == 393229) {
                        // 过关结算面板
                        g.setColor(Painter.rgb(255, 255, 255));
                        g.fillRect(20, 50, 200, 220);
                        g.setColor(Painter.rgb(18, 45, 20));
                        g.fillRect(22, 52, 196, 216);
                        g.setColor(Painter.rgb(255, 255, 255));
                        int idx = 0;
                        int x = 27;
                        int[] digits = rules.getFirstRow();
                        int count;
                        int blink;
                        // In phase 0 the first row appears at one digit per 8 frames, up to 9.
                        // Later all nine draw and blink on alternate 6-frame halves. The first
                        // digit and a digit right after a -1 entry stay lit, and the -1 entry adds
                        // an 8 px gap.
                        if (phase == 0) {
                            count = Math.min(timer / 8, 9);
                            blink = -1;
                        } else {
                            count = 9;
                            blink = 0;
                        }
                        for (; count > 0; count--) {
                            if (blink >= 0) {
                                blink = frameCounter % 12 / 6;
                            }
                            if (digits[idx] == -1) {
                                x += 8;
                                blink = Math.min(0, blink);
                                idx++;
                            }
                            if (idx != 0 && blink > 0) {
                                idx++;
                            } else {
                                drawDigit(g, digits[idx++], x, 66);
                            }
                            x += 12;
                        }

                        int idx2 = 0;
                        int x2 = 27;
                        int[] digits2 = rules.getSecondRow();
                        int count2;
                        int blink2;
                        if (phase == 2) {
                            count2 = Math.min(timer / 8, 9);
                            blink2 = -1;
                        } else {
                            count2 = 9;
                            blink2 = 0;
                        }
                        if (phase >= 2) {
                            for (; count2 > 0; count2--) {
                                if (blink2 >= 0) {
                                    blink2 = frameCounter % 12 / 6;
                                }
                                if (digits2[idx2] == -1) {
                                    x2 += 8;
                                    blink2 = Math.min(0, blink2);
                                    idx2++;
                                }
                                if (idx2 != 0 && blink2 > 0) {
                                    idx2++;
                                } else {
                                    drawDigit(g, digits2[idx2++], x2, 110);
                                }
                                x2 += 12;
                            }
                        }

                        g.drawImage(Assets.getImage(70), 70, 82);
                        g.drawImage(Assets.getImage(71), 70, 126);
                        g.drawImage(Assets.getImage(72), 70, 170);
                        // Counters are right-aligned at x 200, 7 px per digit, least significant
                        // first; the do-while draws a single 0 for zero.
                        int numX = 200;
                        int value = valueA;
                        do {
                            g.drawImageRegion(Assets.getImage(69), numX, 85, value % 10 * 7, 0, 7, 7);
                            numX -= 7;
                        } while ((value /= 10) > 0);

                        numX = 200;
                        value = valueB;
                        do {
                            g.drawImageRegion(Assets.getImage(69), numX, 129, value % 10 * 7, 0, 7, 7);
                            numX -= 7;
                        } while ((value /= 10) > 0);

                        numX = 200;
                        value = valueC;
                        do {
                            g.drawImageRegion(Assets.getImage(69), numX, 173, value % 10 * 7, 0, 7, 7);
                            numX -= 7;
                        } while ((value /= 10) > 0);
                    }
                    // Rack score page: an arrow over the rack winner, then both win counts as
                    // images 40 + n on either side of image 39.
                    if (action == 393230) {
                        int header;
                        if (gameMode == 589824) {
                            header = 1;
                        } else {
                            header = 0;
                        }

                        drawHeader(g, header);
                        g.drawImage(Assets.getImage(27), 42, 98);
                        g.drawImage(Assets.getImage(27), 126, 98);
                        drawPlayerToken(g, 40, 98, cursor[0], playerState[0]);
                        drawPlayerToken(g, 124, 98, cursor[1], playerState[1]);
                        g.drawImage(Assets.getImage(14), 0, 210);
                        int winsA = winCount[0];
                        int winsB = winCount[1];
                        g.drawImage(Assets.getImage(33), currentPlayer * 84 + 46, 152);
                        g.drawImage(Assets.getImage(39), 112, 230);
                        g.drawImage(Assets.getImage(winsA + 40), 70, 230);
                        g.drawImage(Assets.getImage(winsB + 40), 154, 230);
                    }
                    // Match winner page: the winner's token with mark 1, the final counts, and
                    // banner 36 for a human winner or 37 for the computer.
                    if (action == 393231) {
                        int header;
                        if (gameMode == 589824) {
                            header = 1;
                        } else {
                            header = 0;
                        }

                        drawHeader(g, header);
                        drawPlayerToken(g, 89, 98, cursor[currentPlayer], 1);
                        g.drawImage(Assets.getImage(14), 0, 200);
                        int winsA = winCount[0];
                        int winsB = winCount[1];
                        g.drawImage(Assets.getImage(39), 112, 220);
                        g.drawImage(Assets.getImage(winsA + 40), 94, 220);
                        g.drawImage(Assets.getImage(winsB + 40), 130, 220);
                        int num;
                        if (playerType[currentPlayer] == 0) {
                            num = 36;
                        } else {
                            num = 37;
                        }

                        g.drawImage(Assets.getImage(num), 72, 262);
                    }
                    // Challenge intro. The four text lines, strings 39..42, appear only before
                    // stage 1.
                    if (action == 393232) {
                        drawHeader(g, 2);
                        drawPlayerToken(g, 89, 98, 0, 0);
                        if (roundIndex == 1) {
                            g.drawImage(Assets.getImage(14), 6, 184);
                            int x = (240 - largeFont.stringWidth(Assets.getString(40))) / 2 - 8;
                            int y = (80 - (lineHeight + 2 << 2)) / 2 + 190;
                            g.setColor(Painter.rgb(255, 255, 255));
                            for (int i = 0; i < 4; i++) {
                                drawText(g, largeFont, Assets.getString(i + 39), x, y);
                                y += lineHeight + 4;
                            }
                        }
                    }
                    // Final challenge screen; timer values 4 and 5 add the flash layer, image 29.
                    if (action == 393235) {
                        drawHeader(g, -1);
                        g.drawImage(Assets.getImage(30), 0, 0);
                        switch (timer / 2) {
                            case 2:
                                g.drawImage(Assets.getImage(29), 0, 0);
                                break;
                            default:
                                break;
                        }
                        g.drawImage(Assets.getImage(28), 0, 0);
                        drawPlayerToken(g, 89, 98, 0, 0);
                        g.drawImage(Assets.getImage(14), 6, 184);
                        int x = (240 - largeFont.stringWidth(Assets.getString(44))) / 2 - 8;
                        int y = (80 - (lineHeight + 2 << 2)) / 2 + 190;
                        g.setColor(Painter.rgb(255, 255, 255));
                        for (int i = 0; i < 4; i++) {
                            drawText(g, largeFont, Assets.getString(i + 43), x, y);
                            y += lineHeight + 4;
                        }
                    }
                    // Stage intro. The player marker sits on the row of stage roundIndex, 50 px
                    // higher per stage, next to the animated arrow.
                    if (action == 393233) {
                        drawStageIntro(g, roundIndex);
                        int level = roundIndex - 1;
                        g.drawImage(Assets.getImage(46), 54, 248 - level * 50 + 1);
                        int frame;
                        if (frameCounter % 24 >= 13) {
                            frame = 0;
                        } else {
                            frame = frameCounter % 24 / 2 * 24;
                        }

                        g.drawImageRegion(Assets.getImage(6), 124, 248 - level * 50 + 2, frame, 0, 24, 24);
                    }
                    if (action == 393234) {
                        // 进入下一关的动画：每两帧一行 {是否绘制, 人物 x, 关卡牌 x}
                        int[][] path = {
                                {0, -90, -16},
                                {1, 0, 0},
                                {0, -90, -16},
                                {1, 0, 0},
                                {0, -90, -16},
                                {1, 0, 0},
                                {0, -90, -16},
                                {0, -90, -8},
                                {0, -30, -4},
                                {0, 25, 0},
                                {0, 54, 0},
                                {0, 54, 0},
                                {0, 54, 0}};
                        drawStageIntro(g, roundIndex - 1);
                        // Rows are indexed by timer / 2. A first column of 0 draws the marker and
                        // badge, and 1 skips them, so the first seven rows blink before the slide.
                        if (path[timer / 2][0] == 0) {
                            int x = path[timer / 2][1];
                            int y = 248 - (roundIndex - 1) * 50;
                            g.drawImage(Assets.getImage(46), x, y + 1);
                            int frame;
                            if (frameCounter % 24 >= 13) {
                                frame = 0;
                            } else {
                                frame = frameCounter % 24 / 2 * 24;
                            }

                            g.drawImageRegion(Assets.getImage(6), x + 70, y + 2, frame, 0, 24, 24);
                            int badgeX = path[timer / 2][2];
                            g.drawImage(Assets.getImage(44), badgeX, y);
                            g.drawImage(Assets.getImage(47 + (roundIndex - 1)), badgeX, y + 3);
                        }
                    }
                    if (action == 393315) {
                        // 暂停菜单
                        g.setColor(Painter.rgb(0, 0, 0));
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(Assets.getImage(9), 0, 0);
                        g.setFont(largeFont);
                        int[][] pos = new int[4][2];
                        for (int i = 0; i < 4; i++) {
                            // Labels are right-aligned to x 200, 36 px apart from y 82.
                            pos[i][0] = 200 - largeFont.stringWidth(menuLabels[i]);
                            pos[i][1] = 82 + i * 36;
                        }

                        drawMenuItems(g, 4, selectedIndex, pos, menuLabels);
                        int frame;
                        if (frameCounter % 24 >= 13) {
                            frame = 0;
                        } else {
                            frame = frameCounter % 24 / 2 * 24;
                        }

                        g.drawImageRegion(Assets.getImage(6), 33, pos[selectedIndex][1] - 4, frame, 0, 24, 24);
                        if (inDialog) {
                            drawBanner(g, "是否返回主菜单?");
                        }
                    }
                    break;
                // Each of the remaining groups draws one whole page whatever the low bits are.
                case 458752:
                    drawTitleMenu(g);
                    break;
                case 524288:
                    drawSettingsMenu(g);
                    break;
                case 589824:
                    drawStageSelect(g);
                    break;
                case 655360:
                    drawCredits(g);
                    break;
                case 720896:
                    g.setColor(Painter.rgb(0, 0, 0));
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(Painter.rgb(255, 255, 255));
                    g.drawTextCentered("是否退出游戏联网？",
                            GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(logoImage, 32, GameEngine.screenHeight - 32);
                    break;
                default:
                    break;
            }
        }
        // Soft keys are drawn last, so they sit over every page.
        if (leftSoftKey != 0) {
            screenGraphics.drawImageRegion(Assets.getImage(76), 5, 295, 0, (leftSoftKey - 1) * 23, 42, 23);
        }

        if (rightSoftKey != 0) {
            screenGraphics.drawImageRegion(Assets.getImage(76), 193, 295, 0, (rightSoftKey - 1) * 23, 42, 23);
        }
    }


    /**
     * Draws eleven fixed lines, 20 px apart from y 8, on a green background.
     */
    private void drawCredits(Painter g) {
        g.setColor(Painter.rgb(18, 45, 20));
        g.fillRect(0, 0, 240, 320);
        g.setColor(Painter.rgb(255, 255, 255));
        String[] lines = {
                "游戏名称：《职业",
                "桌球酒吧巡回赛》",
                "",
                "公司名称：",
                "示例互动娱乐",
                "软件工作室",
                "",
                "客服电话：000-00000000",
                "",
                "客服邮箱：",
                "service@mail.example"
        };

        int y = 8;
        for (int i = 0; i < lines.length; i++) {
            drawText(g, largeFont, lines[i], 12, y);
            y += 20;
        }
    }

    /**
     * Records page. It shows the best challenge stage as string 15 + (maxRound - 1), the versus
     * level as levelIndex + 1, and the two-player win tally.
     */
    private void drawTitleMenu(Painter g) {
        int[][] items = new int[][]{
                new int[]{16, 102},
                new int[]{16, 166},
                new int[]{16, 214}
        };

        g.setColor(Painter.rgb(18, 45, 20));
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Assets.getImage(9), 0, 0);
        g.drawImage(Assets.getImage(11), 18, 36);
        g.drawImageRegion(Assets.getImage(13), 37, 38, 0, 145, 165, 29);
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            labels[i] = Assets.getString(i + 6);
        }

        drawMenuItems(g, 3, -1, items, labels);

        String text = new StringBuffer(String.valueOf(Assets.getString(13))).append(" ")
                .append(Assets.getString(15 + (maxRound - 1))).toString();
        drawText(g, largeFont, text, 108, 130);

        text = new StringBuffer(String.valueOf(Assets.getString(19))).append(" ")
                .append(levelIndex + 1).toString();
        drawText(g, largeFont, text, 164, 188);

        text = new StringBuffer().append(wins[0]).append(Assets.getString(20))
                .append(" ").append(wins[1]).append(Assets.getString(21)).toString();
        drawText(g, largeFont, text, 164, 236);
    }

    /**
     * Only option 0's value is drawn, centred within the width of string 12 to the right of x 150,
     * between two blinking arrows. The list has one row inside the pause menu and two otherwise.
     */
    private void drawSettingsMenu(Painter g) {
        g.setColor(Painter.rgb(18, 45, 20));
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Assets.getImage(9), 0, 0);
        g.drawImage(Assets.getImage(11), 18, 36);
        g.drawImageRegion(Assets.getImage(13), 37, 38, 0, 116, 165, 29);
        int[][] items;
        if (!singleOption) {
            String[] labels = new String[2];
            items = new int[2][2];
            for (int i = 0; i < 2; i++) {
                labels[i] = Assets.getString(i + 9);
                items[i][0] = 64;
                items[i][1] = 132 + i * 36;
            }

            drawMenuItems(g, 2, selectedIndex, items, labels);
        } else {
            String[] labels = new String[1];
            items = new int[1][2];
            for (int i = 0; i <= 0; i++) {
                labels[0] = Assets.getString(9);
                items[0][0] = 64;
                items[0][1] = 132;
            }
            drawMenuItems(g, 1, selectedIndex, items, labels);
        }

        int num;
        if (frameCounter % 24 >= 13) {
            num = 0;
        } else {
            num = frameCounter % 24 / 2 * 24;
        }

        g.drawImageRegion(Assets.getImage(6), 33, items[selectedIndex][1] - 4,
                num, 0, 24, 24);

        int num2 = largeFont.stringWidth(Assets.getString(12));
        for (int i = 0; i <= 0; i++) {
            String text = Assets.getString(11 + optionValues[i]);
            g.drawText(text, (num2 - largeFont.stringWidth(text)) / 2 + 150,
                    items[i][1] + (largeFont.getHeight() - 2));

            int arrow = frameCounter % 12 / 6 << 4;

            g.drawImageRegion(Assets.getImage(17), 132, items[i][1],
                    arrow + 32, 0, 16, 16);

            g.drawImageRegion(Assets.getImage(17), num2 + 152, items[i][1],
                    arrow, 0, 16, 16);
        }

        if (confirmReset) {
            drawBanner(g, "是否重设游戏?");
        }
    }

    /**
     * Draws help page stageIndex. The page holds strings 47 + stageRanges[p] up to, but not
     * including, 47 + stageRanges[p + 1], centred on the widest line; the last page shows strings
     * 177..179. An "n/14" page number between arrows follows.
     */
    private void drawStageSelect(Painter g) {
        g.setColor(Painter.rgb(18, 45, 20));
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Assets.getImage(9), 0, 0);
        g.drawImage(Assets.getImage(11), 18, 36);
        g.drawImageRegion(Assets.getImage(13), 37, 38, 0, 87, 165, 29);

        g.setColor(Painter.rgb(255, 255, 255));
        int widest = 0;
        for (int i = stageRanges[stageIndex]; i < stageRanges[stageIndex + 1]; i++) {
            if (largeFont.stringWidth(Assets.getString(i + 47)) > widest) {
                widest = largeFont.stringWidth(Assets.getString(i + 47));
            }
        }

        int x = (240 - widest) / 2;
        int y = 80;

        for (int i = stageRanges[stageIndex]; i < stageRanges[stageIndex + 1]; i++) {
            drawText(g, largeFont, Assets.getString(i + 47), x, y);
            y += lineHeight + 4;
        }

        String pageText = new StringBuffer().append(stageIndex + 1).append("/").append(14).toString();
        int pageWidth = largeFont.stringWidth(pageText);
        int pageX = (240 - pageWidth) / 2;
        y = 290 - lineHeight;
        drawText(g, largeFont, pageText, pageX, y - 2);

        int arrowFrame = frameCounter % 12 / 6 << 4;

        g.drawImageRegion(Assets.getImage(17), pageX - 16 - 2, y + 2, arrowFrame + 32, 0, 16, 16);
        g.drawImageRegion(Assets.getImage(17), pageX + pageWidth + 2, y + 2, arrowFrame, 0, 16, 16);
    }

    /**
     * Bar width is twice the percentage, 0..200 px; 137 of 273 items gives 50 % and 100 px.
     * Setting loadingShown lets paint start copying frames.
     */
    private void drawLoading(Painter g) {
        int percent = loadedCount * 100 / Math.max(1, loadTotal);

        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawText("载入中", 25, 160);

        g.setColor(0x428CAD);
        g.drawRect(19, 159, 201, 9);
        g.setColor(0x634242);
        g.fillRect(20, 160, 200, 8);
        g.setColor(0x6363FF);

        g.fillRect(20, 160, percent << 1, 8);
        loadingShown = true;
    }

    /**
     * Adds the font height to y before drawing, so callers pass the top of the line.
     */
    private static void drawText(Painter g, Font font, String text, int x, int y) {
        int h = font.getHeight();
        g.setFont(font);
        g.drawText(text, x, y + h);
    }

    /**
     * Normal rows use image 7 and the selected row image 8, placed 7 px higher; pass -1 to
     * highlight no row. A second label reading 更多游戏 is drawn in red.
     */
    private static void drawMenuItems(Painter g, int count, int selected,
                                      int[][] coords, String[] labels) {
        g.setFont(largeFont);
        for (int i = 0; i < count; i++) {
            if (i != selected) {
                g.drawImage(Assets.getImage(7), 0, coords[i][1]);
            } else {
                g.drawImage(Assets.getImage(8), 0, coords[i][1] - 7);
            }

            if (i == 1 && labels[i].equals("更多游戏")) {
                g.setColor(Painter.rgb(255, 0, 0));
            } else {
                g.setColor(Painter.rgb(255, 255, 255));
            }

            g.drawText(labels[i], coords[i][0],
                    coords[i][1] + (largeFont.getHeight() - 3));
        }
    }

    /**
     * offsets gives, per skin, where the 32x32 status mark sits on the portrait; skin 5 has offset
     * (0, 0). State 1 draws the upper mark and state 2 the lower one; any other state draws no
     * mark.
     */
    private static void drawPlayerToken(Painter g, int x, int y, int skin, int state) {
        int[][] offsets = new int[][]{
                new int[]{20, 20},
                new int[]{8, 24},
                new int[]{16, 24},
                new int[]{24, 22},
                new int[]{32, 24},
                new int[2]
        };

        // 头像图从第 21 张开始，左侧 76x76 为头像，右侧 32x32 为状态标记
        int rid = skin + 21;
        g.drawImageRegion(Assets.getImage(rid), x, y, 0, 0, 76, 76);

        if (state == 1) {
            g.drawImageRegion(Assets.getImage(rid), x + offsets[skin][0], y + offsets[skin][1], 76, 0, 32, 32);
            return;
        }
        if (state == 2) {
            g.drawImageRegion(Assets.getImage(rid), x + offsets[skin][0], y + offsets[skin][1], 76, 32, 32, 32);
        }
    }

    /**
     * Outside grid mode the spin maps to 7 px steps from (20, 17). In grid mode, column + 3 * row
     * picks one of nine fixed points. When animated it cycles frames 0, 8, 16, 8 every 4 frames;
     * otherwise it uses frame 16.
     */
    private static void drawCursorMarker(Painter g, int[] vec, boolean gridMode, boolean animate) {
        int[] frames = {0, 8, 16, 8};
        int[][] coords = {
                {26, 1}, {34, 1}, {42, 1},
                {24, 7}, {34, 7}, {44, 7},
                {22, 13}, {34, 13}, {46, 13}
        };
        int x, y;

        if (!gridMode) {
            x = (vec[0] >> 16) * 7 + 20;
            y = (vec[1] >> 16) * 7 + 17;
        } else {
            int cell = (vec[0] >> 16) + (vec[1] >> 16) * 3;
            x = coords[cell][0];
            y = coords[cell][1];
        }

        int fx;
        if (!animate) {
            fx = 16;
        } else {
            fx = frames[frameCounter / 4 % 4];
        }

        g.drawImageRegion(Assets.getImage(60), x + 152, y + 14, fx, 0, 8, 8);
    }

    /**
     * Stages before stage get the cleared plaque, image 44 plus the number image 47 + i; the rest
     * get the plain plaque, image 45. Rows rise 50 px per stage from y 248.
     */
    private void drawStageIntro(Painter g, int stage) {
        g.setColor(Painter.rgb(18, 45, 20));
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Assets.getImage(9), 0, 0);
        g.drawImage(Assets.getImage(11), 18, 36);
        g.drawImageRegion(Assets.getImage(13), 37, 38, 0, 58, 165, 29);
        g.drawImage(Assets.getImage(10), 0, 232);
        drawPlayerToken(g, 145, 188, cursor[0], playerState[0]);
        for (int i = 0; i < 4; i++) {
            if (i < stage) {
                g.drawImage(Assets.getImage(44), 0, 248 - i * 50);
                g.drawImage(Assets.getImage(i + 47), 0, 248 - i * 50 + 3);
            } else {
                g.drawImage(Assets.getImage(45), 0, 248 - i * 50);
            }
        }
    }

    /**
     * idx -1 skips the title strip; otherwise it draws title row idx of image 13, each row 29 px
     * tall.
     */
    private static void drawHeader(Painter g, int idx) {
        g.setColor(Painter.rgb(18, 45, 20));
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Assets.getImage(9), 0, 0);
        g.drawImage(Assets.getImage(10), 0, 142);
        if (idx != -1) {
            g.drawImage(Assets.getImage(11), 18, 36);
            g.drawImageRegion(Assets.getImage(13), 37, 38, 0, idx * 29, 165, 29);
        }
    }

    /**
     * Digit 1..9 selects a 9 px cell of image 52; digit 9 also gets the overlay image 53.
     */
    private static void drawDigit(Painter g, int digit, int x, int y) {
        g.drawImageRegion(Assets.getImage(52), x, y, (digit - 1) * 9, 0, 9, 9);
        if (digit == 9) {
            g.drawImage(Assets.getImage(53), x + 1, y + 1);
        }
    }

    /** 只返回本帧新按下的键 */
    private synchronized int readKeys() {
        int state;
        // Example: 0x20 held last frame and 0x30 now returns 0x10.
        int edge = (state = engine.takeKeyState()) & ~lastKeys;
        if (state != lastKeys) {
            lastKeys = state;
        }
        return edge;
    }

    /**
     * Returns the raw key state, held keys included; used for continuous aiming and for the loops
     * that wait for a key release.
     */
    private synchronized int pollKeys() {
        return engine.takeKeyState();
    }

    /** 读取各 RMS 记录（月份、选项、进度） */
    private void loadRecords() {
        // Each record is read in its own try block, so a missing or short record leaves its fields
        // unchanged while the others still load.
        try {
            DataInputStream dis = openRecord(1);
            savedMonth = dis.readShort();
            dis.close();
        } catch (Exception ignored) {
        }

        try {
            DataInputStream dis = openRecord(2);
            optionValues[0] = dis.readByte();
            optionValues[1] = dis.readByte();
            dis.close();
        } catch (Exception ignored) {
        }

        try {
            DataInputStream dis = openRecord(3);
            // Challenge play resumes at the best stage reached.
            maxRound = dis.readInt();
            roundIndex = maxRound;
            levelIndex = dis.readInt();
            maxLevelGroup = dis.readInt();
            wins[0] = dis.readInt();
            wins[1] = dis.readInt();
            dis.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Writes the short value 2 into record 1, the record that saveMonth also writes.
     */
    private void saveGameHeader() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(2);
            dos.flush();
            writeRecord(1, baos.toByteArray());
            dos.close();
        } catch (Exception ignored) {
        }
    }

    private void clearOptions() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(0);
            dos.writeByte(0);
            dos.flush();
            writeRecord(2, baos.toByteArray());
            dos.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Defaults are best stage 1, level 0, group 1 and no wins, in the same five-int layout that
     * saveProgress writes.
     */
    private void saveDefaults() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(1);
            dos.writeInt(0);
            dos.writeInt(1);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.flush();
            writeRecord(3, baos.toByteArray());
            dos.close();
        } catch (Exception ignored) {
        }

    }

    private void saveMonth() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(savedMonth);
            dos.flush();
            writeRecord(1, baos.toByteArray());
            dos.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Two bytes, in the order loadRecords reads them.
     */
    private void saveOptions() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(optionValues[0]);
            dos.writeByte(optionValues[1]);
            dos.flush();
            writeRecord(2, baos.toByteArray());
            dos.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Five ints, in the order loadRecords reads them: maxRound, levelIndex, maxLevelGroup,
     * wins[0], wins[1].
     */
    private void saveProgress() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(maxRound);
            dos.writeInt(levelIndex);
            dos.writeInt(maxLevelGroup);
            dos.writeInt(wins[0]);
            dos.writeInt(wins[1]);
            dos.flush();
            writeRecord(3, baos.toByteArray());
            dos.close();
        } catch (Exception ignored) {
        }

    }

    /**
     * Opens and closes the store for each read. It returns null when the store or record cannot be
     * read or the record holds no data; a read on that null then throws inside the caller's try
     * block.
     */
    private static DataInputStream openRecord(int recordId) {
        DataInputStream dis;
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            byte[] data = store.getRecord(recordId);
            store.closeRecordStore();
            if (data != null) {
                dis = new DataInputStream(new ByteArrayInputStream(data));
            } else {
                dis = null;
            }
        } catch (Exception e) {
            dis = null;
        }
        return dis;
    }

    /**
     * Replaces an existing record. Failures are ignored, so a failed save leaves the old data in
     * place.
     */
    private static void writeRecord(int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /** 读取图片数据并解码，失败时每 100ms 重试，超过 10 次提示错误 */
    private static Image readImage(DataInputStream dis, int size) {
        byte[] buf;
        try {
            buf = new byte[size];
            dis.readFully(buf);
        } catch (Exception e) {
            buf = null;
        }

        // The loop ends only by returning an image. After ten failures, every further attempt also
        // calls GameEngine.showError.
        int attempts = 0;
        while (true) {
            try {
                return Image.createImage(buf, 0, size);
            } catch (Exception e) {
                if (attempts >= 10) {
                    GameEngine.showError();
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }

                attempts++;
            }
        }
    }

    /**
     * Returns a buffer of the requested size even if the read fails; bytes not read stay zero.
     */
    private static byte[] readBytes(DataInputStream dis, int size) {
        byte[] buf = new byte[size];
        try {
            dis.readFully(buf);
        } catch (Exception ignored) {
        }

        return buf;
    }
}
