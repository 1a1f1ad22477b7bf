/*
 * Drives the game on one full-screen 240 × 320 canvas. run loops until sceneId becomes 18, asking
 * for a repaint and then waiting out the rest of a 66 ms frame. paint switches on sceneId to draw
 * and update the current screen: startup loading, title and pause menus, level loading and
 * gameplay, result and retry screens, the stats, shop and upgrade pages, and the SMS and network
 * payment flows. Scenes change mostly through setScene, which runs entry work, resets sceneFrame,
 * records prevScene and clears input. Key and pointer callbacks fill bit masks that paint
 * publishes at the end of each frame. All fields are static and shared with cActor,
 * EffectsManager, DialogState and the other helpers, and progress lives in saveBuffer, which is
 * written to the "/guiqi.sav" record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import payment.net.PaymentTask;

final class GameCanvas extends Canvas implements TextTable, UnitCatalog, Runnable,
        CommandListener, PositionTable, GameData {
    /**
     * The Graphics that scene code draws into. It is set from paint's argument each frame, swapped
     * to sceneGraphics while gameplay draws off-screen, and set to null when the frame ends, so
     * the static draw helpers only work inside paint.
     */
    private static Graphics screenGraphics;
    /**
     * Holds the screen's Graphics while screenGraphics points at sceneGraphics during the gameplay
     * world draw, so it can be put back before the HUD is drawn.
     */
    private static Graphics backBuffer;
    /**
     * Wrapper for whichever Graphics is current. It is rebuilt every time screenGraphics is
     * swapped so the two never disagree.
     */
    public static DirectGraphics directGraphics;
    private static Image splashImage;
    private static Image mapImage;
    public static Image lineImage;
    private static Image loadBackground;
    private static SpriteAnim introSprite;
    private static SpriteAnim loadingSprite;
    public static SpriteAnim hudSprite;
    private static SpriteAnim uiSprite;
    private static SpriteAnim storySprite;
    private static SpriteAnim selectorSprite;
    /**
     * Sprites indexed by id 0..50. The array is created in scene 0, loadFinished fills the entries
     * a level needs, and clearLevel drops every entry except those listed in
     * GameData.sharedSprites.
     */
    public static SpriteAnim[] spriteCache;
    /**
     * Index 1 is loaded from text set 1 with colour set 3. Index 0 holds the texts used by the
     * menus, HUD and dialogs and draws with a glyph sprite taken from pack /11.
     */
    public static TextRenderer[] textSets = new TextRenderer[2];
    /**
     * Cursor shared by every menu-like scene. setScene resets it when entering most of them, so a
     * scene never inherits a stale row from the previous one.
     */
    private static int menuIndex;
    private static boolean paused;
    /**
     * Frames since the last setScene. paint increments it after each frame, and scenes use it as
     * an animation clock, a blink timer or, in scene 21, the staged-loading step.
     */
    public static int sceneFrame;
    private static long frameStartMillis;
    private static long frameElapsed;
    /**
     * Scene number that paint dispatches on; the value 18 ends run's loop. It is written directly
     * in a few places that deliberately skip setScene's resets.
     */
    private static int sceneId;
    public static int prevScene;
    /**
     * Text ids of the title menu entries in display order. The id, not the position, selects the
     * action taken in scene 10.
     */
    private static int[] menuItems;
    private static int[] captionAlphas;
    private static int[] captionScales;
    private static int captionStep;
    private static Image captionBuffer;
    private static Graphics captionGraphics;
    /**
     * Text ids of the pause menu (scene 11) in display order. drawMainMenu acts on the id: 7
     * returns to gameplay, 59 opens scene 36, 8 asks to return to the title, 3 opens sound
     * settings, 4 opens help, 6 asks to quit.
     */
    private static int[] menuSubItems;
    /**
     * Chooses the question and the action of confirm scene 13: 0 returns to the title, 1 quits
     * through the exit scene, 2 starts a new game that overwrites the save.
     */
    private static int confirmMode;
    private static int creditsOffset;
    /**
     * While false, playSound returns at once. It is chosen on the sound prompt (scene 2) and
     * follows the volume setting: volume step 0 turns it off, any higher step turns it on.
     */
    private static boolean soundEnabled;
    public static boolean effectsEnabled;
    private static int storyOffset;
    private static int[] mapNameIds;
    private static int[] mapDescIds;
    private static int mapSelected;
    /**
     * Action of uiSprite drawn at the selected map node: 0 is the idle loop and 1 is the confirm
     * animation, whose last frame starts the level.
     */
    private static int mapAnimFrame;
    /**
     * Set by a failed purchase in the shop or upgrade page; while set, a prompt is drawn and the
     * next key or tap only dismisses it.
     */
    private static boolean insufficientFunds;
    /**
     * Pixel offsets of the achievement and relic lists. Each is 0 or a negative multiple of 18
     * (one row), and both are reset when any in-game menu scene is entered.
     */
    private static int achievementScroll;
    private static int inventoryScroll;
    private static int tipTextId;
    /**
     * panelWidth through rankIndex animate the level result panel and are all reset by
     * setScene(23). playedSeconds, progressPercent, shownKills and shownHits count up towards the
     * real values, and rewardScore doubles as the marker that scoring has been done.
     */
    private static int panelWidth;
    private static int panelAlpha;
    private static int panelAnim;
    private static int rankFrame;
    public static int playedSeconds;
    private static int progressPercent;
    public static int shownKills;
    private static int shownHits;
    private static int rewardScore;
    private static int rankIndex;
    /**
     * Queue of up to five texts shown one at a time at the bottom of the screen. popupCount
     * entries are valid, and drawPopup always shows index 0 and shifts the rest down when it
     * expires.
     */
    private static short[][] popupQueue;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static int popupCount;
    /**
     * Combo counter highlight. At 2 the count is drawn in font 3 for one frame and at 1 in font 4
     * for one frame, each one pixel right of the normal place; at 0 it is drawn in font 2.
     */
    public static int cutFlag;
    public static boolean cameraReset;
    /**
     * panelOpen, panelTextId and panelHeight drive the centred info panel in gameplay; the panel
     * grows from panelHeight towards its text height and closes on key '0' or a tap on its hint.
     */
    public static boolean panelOpen;
    public static int panelTextId;
    private static int panelTop;
    public static int panelHeight;
    public static int levelTitleId;
    /**
     * Counts down once every 16 frames while positive and is drawn under a label at the top right
     * of the gameplay HUD.
     */
    public static int countdownTimer;
    public static int killsAtChallengeStart;
    public static int targetKills;
    /**
     * Actor whose health bar is drawn at the bottom of the HUD. It is cleared once its shownHealth
     * falls to 0, which hides the bar.
     */
    public static cActor bossEntity;
    /**
     * Per-skill icon states for the three skill slots. States 0 and 1 draw static modules; states
     * 2 and 3 play an action once, counting the matching frame field up, and then settle at 0 and
     * 1 respectively.
     */
    public static int banner1State;
    public static int banner2State;
    public static int banner3State;
    public static int banner1Frame;
    public static int banner2Frame;
    public static int banner3Frame;
    public static int flashTimer;
    /**
     * Results of drawText's last measuring pass. drawText returns textWidthMax even when it skips
     * measuring, so the value can come from an earlier call.
     */
    private static int textWidthMax;
    private static int textHeight;
    /**
     * Level being played or loaded. 0..5 are the map nodes; 6 and 7 are also loaded through scene
     * 21 and are routed specially by newGame and advanceLevel.
     */
    public static int currentLevel;
    /**
     * levelIntro is true while updateCamera runs the scripted intro pan instead of following the
     * player; input to the pause and stats menus is ignored until it ends.
     */
    public static boolean levelIntro;
    private static boolean introActive;
    /**
     * Vertical scroll of the level title drawn during the intro; it wraps back to 10 each time the
     * title has risen 10 px.
     */
    private static int introY;
    private static int retryFrame;
    /**
     * Snapshot taken by startLevel for levels 0..5 and restored by drawRetryScreen, so a retry
     * restarts the level with the position, upgrades, money and bars the player had on entry.
     */
    public static int savedLevelTitleId;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static byte savedAttackLevel;
    public static byte savedDefenseLevel;
    public static byte savedSkill1Level;
    public static byte savedSkill2Level;
    public static byte savedSkill3Level;
    public static int savedMoney;
    public static byte savedHpBars;
    public static byte savedMpBars;
    public static byte savedHpUpgrades;
    public static byte savedMpUpgrades;
    public static byte[] savedFlags;
    /**
     * Step counter of the startup loader in scene 1, one step per frame. setScene resets it for
     * scenes 0..4.
     */
    private static byte loadStep;
    /**
     * One flag per sprite id, set while loadFinished scans the entity records, marking sprites the
     * level's entities use.
     */
    private static int[] neededSprites;
    /**
     * Flags for which actions of sprites 15, 13, 14 and 12 the entities use, taken from record
     * field 12. Only the flagged actions are prepared when those sprites load.
     */
    public static int[] sprite15Variants;
    public static int[] sprite13Variants;
    public static int[] sprite14Variants;
    public static int[] sprite12Variants;
    /**
     * Raw entity records of the current level, read in loading stage 3, scanned in stage 4 and
     * turned into actors in stage 57.
     */
    private static byte[] entityRecords;
    /**
     * 4 × 3 × 50 table read as big-endian shorts from pack /12 by loadArmorTables.
     */
    public static short[][][] levelTables;
    public static short[][] tableValues;
    /**
     * Map size in 20 px tiles; mapPixelWidth and mapPixelHeight hold the same size in pixels and
     * bound the camera.
     */
    private static int mapWidth;
    private static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * One byte per tile, row-major, so tile (tx, ty) is at tx + ty * mapWidth. Value 20 is what
     * getTile returns outside the map and what setTile writes.
     */
    private static byte[] tileMap;
    /**
     * Off-screen 240 × 320 image that gameplay draws into. The in-game menus reuse it as a frozen
     * backdrop, and clearLevel drops it.
     */
    private static Image sceneBuffer;
    private static Graphics sceneGraphics;
    /**
     * Stack of tile changes pushed by setTile as (old value, index) pairs. undoTop is the index of
     * the top element and -1 when empty; the 500 ints hold 250 changes.
     */
    private static int[] undoStack;
    private static int undoTop;
    /**
     * Horizontal offset of the repeating type-40 backdrop, kept in -260..0 by
     * drawEntitiesBackdrop.
     */
    private static int bgScrollX;
    private static int maxEntities;
    public static cActor player;
    /**
     * Entity slots 0..entityCount-1. removeEntity leaves null holes and records their indices in
     * freeSlotIds, where freeSlots counts the valid entries, so addEntity can fill the holes
     * before growing entityCount.
     */
    public static int entityCount;
    public static cActor[] entities;
    public static int drawCount;
    /**
     * Per-frame list of actors to draw, rebuilt by drawEntities and kept sorted by insertEntity;
     * drawCount entries are valid.
     */
    public static cActor[] drawList;
    private static int freeSlots;
    private static int[] freeSlotIds;
    private static int freeSlotCount;
    /**
     * Bit tested against updateCamera's argument. startLevel passes the mask to snap the camera
     * onto the player, while paint passes 0 for smooth following.
     */
    public static int cameraResetMask;
    /**
     * cameraTarget is the actor the camera follows, and lockedEntity, when set, supplies bounds
     * that the follow target is clamped to.
     */
    public static cActor cameraTarget;
    public static cActor lockedEntity;
    /**
     * cameraX and cameraY are the top-left of the view in world pixels; cameraTargetX and
     * cameraTargetY are where the follow logic is heading; prevCameraX is the previous frame's x,
     * used for the backdrop's parallax.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int prevCameraX;
    private static int cameraDX;
    private static int cameraDY;
    private static int cameraLagX;
    private static int cameraLagY;
    /**
     * Extra scroll limits in world pixels, where 0 disables each one. updateCamera zeroes all four
     * when it snaps the camera.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Visible world rectangle {left, top, right, bottom}, rebuilt at the end of updateCamera and
     * used to cull updates and draws.
     */
    public static short[] viewRect;
    /**
     * While true, updateCamera leaves the position alone apart from the map clamps, the limits and
     * shaking.
     */
    public static boolean cameraFrozen;
    /**
     * Remaining shake frames; the sign of each frame's offset alternates. shakeHorizontal picks
     * the axis and is set by shakeScreen.
     */
    private static int shakeAmount;
    private static boolean shakeHorizontal;
    /**
     * Maximum camera step per frame passed to clampStep: 28 when snapping, 14 when the target's
     * anchor is still, and ramping up by 1 a frame while it moves.
     */
    private static int followSpeed;
    private static int lastAnchorX;
    /**
     * Requests a fast catch-up at speed 28; updateCamera clears it after one moving step, or when
     * the anchor jumps outside the view.
     */
    public static boolean cameraSnap;
    /**
     * Byte offsets into saveBuffer computed in the static block. Bytes 0..13 hold the unlocked
     * level, the five upgrade levels, money and the bar counts; the fields here locate the
     * variable-length blocks after them.
     */
    private static int saveOffsetAchievements;
    private static int saveOffsetMoney;
    private static int saveOffsetKills;
    private static int saveOffsetCombos;
    private static int saveOffsetSkills;
    private static int saveOffsetRanks;
    private static int saveOffsetActors;
    private static int saveOffsetSms0;
    private static int saveOffsetSms1;
    private static int saveOffsetSms2;
    private static int saveOffsetSms3;
    private static int saveOffsetSms4;
    private static int saveOffsetSms5;
    private static int saveOffsetSms6;
    private static int saveOffsetBonus;
    private static int saveSize;
    /**
     * Whole save record. It is read once in scene 1, written piecewise by saveProgress,
     * saveAchievement and saveSms, and each of those stores the full array.
     */
    private static byte[] saveBuffer;
    /**
     * When true, the first two title entries start a new game directly, and saveProgress may lower
     * the unlocked level. newGame clears it after saving.
     */
    public static boolean newGameFlag;
    /**
     * Position of the pending pointer press, or -1 when there is none. isTouchInRect consumes it;
     * the release callback also clears it.
     */
    private static int pendingTouchX;
    private static int pendingTouchY;
    /**
     * Set to -1 while a press is pending and to the release point after release. pointerPressed
     * takes a new press only when either value is ≥ 0, so a second press before a release is
     * ignored.
     */
    private static int touchConsumedX;
    private static int touchConsumedY;
    /**
     * keysPressedBuffer collects presses from the callbacks; paint moves it into keysPressedNow at
     * the end of a frame, so isKeyPressed sees each press for one whole frame.
     */
    private static int keysPressedNow;
    private static int keysPressedBuffer;
    private static int keysHeldLive;
    private static int keysHeld;
    /**
     * Frames the same set of keys has stayed held, restarted when the held set changes.
     */
    private static int heldFrames;
    private static int keysReleasedMask;
    /**
     * The last non-empty press mask and the frames since it was published; isKeyTapped uses them
     * to spot the same keys pressed twice in quick succession.
     */
    private static int lastKeys;
    private static int lastKeyFrames;
    /**
     * Volume percentages indexed by volumeIndex 0..5 and passed to VolumeControl, whose levels run
     * 0..100.
     */
    private static int[] volumeLevels;
    private static int volumeIndex;
    private static Player midiPlayer;
    private static Player wavPlayer;
    /**
     * currentTrack is the last started track or -1. pendingTrack is a track to restart after
     * hiding or pausing; delayFrames counts frames before run replays it.
     */
    private static int currentTrack;
    private static int pendingTrack;
    private static int delayFrames;
    /**
     * Sound data from pack /13 wrapped as streams. They are reset and reused every time a track is
     * played.
     */
    private static InputStream[] soundStreams;
    /**
     * URL passed to platformRequest after run's loop ends; null means just exit.
     */
    private static String platformUrl;
    /**
     * Counter raised by SMS offers 1 and 5, shown under offer 0 on the subscription screen and
     * saved in the bonus byte.
     */
    private static int bonusCount;
    private static boolean hasPurchasedA;
    /**
     * Offer being bought, 0..6, taken from the third field of the selected shop offer.
     * smsSentCounts counts messages sent per offer and is saved in the seven sms bytes.
     */
    private static int smsIndex;
    private static int[] smsSentCounts;
    /**
     * Form shown in scene 80 with its three commands, created once on the first visit and reused
     * after that.
     */
    private static Form infoForm;
    private static Command acceptCommand;
    private static Command nextCommand;
    private static Command backCommand;
    public static boolean menuLocked;
    /**
     * True while the info form should show the SMS text with accept and back, rather than the
     * first page with next and back.
     */
    private static boolean formPending;
    /**
     * Scene 81 shows sending for 0, success for 1 and failure for 2. commandAction resets it to 0
     * before starting a send.
     */
    public static int smsResult;
    private static int smsWaitFrames;
    /**
     * Step of the network payment scene 100. setScene(100) resets it to 0.
     */
    private static int payStep;
    private static PaymentTask paymentTask;
    private static String activationMessage;
    private static String paymentFlag;

    static {
        int[] fullMenuItems = {0, 1, 4, 3, 5, 6};
        int[] shortMenuItems = {0, 1, 4, 5, 6};
        // Title menu ids as scene 10 interprets them: 0 new game, 1 continue, 2 platform link and
        // exit, 4 help, 3 sound settings, 5 credits, 6 quit.
        menuItems = new int[]{0, 1, 2, 4, 3, 5, 6};
        captionAlphas = new int[]{192, 160, 144, 96, 48};
        captionScales = new int[]{256, 307, 460, 614, 768};
        menuSubItems = new int[]{7, 8, 4, 3, 6};
        int[] shortPauseItems = {7, 8, 4, 6};
        int[] shopPauseItems = {7, 59, 8, 4, 3, 6};
        // Text ids of each map node's name and description, indexed by mapSelected 0..5.
        mapNameIds = new int[]{301, 302, 303, 304, 305, 306};
        mapDescIds = new int[]{307, 308, 309, 310, 311, 312};
        popupQueue = new short[5][];
        cameraReset = true;
        retryFrame = 0;
        savedFlags = new byte[1];
        neededSprites = new int[51];
        sprite15Variants = new int[4];
        sprite13Variants = new int[3];
        sprite14Variants = new int[2];
        sprite12Variants = new int[4];
        levelTables = new short[4][3][50];
        tableValues = new short[6][10];
        // undoTop starts at -1 because setTile pre-increments before each write.
        undoStack = new int[500];
        undoTop = -1;
        // Entity capacity; entities, drawList and freeSlotIds are all sized by it, so a freed slot
        // index always fits.
        maxEntities = 600;
        entities = new cActor[600];
        drawList = new cActor[maxEntities];
        freeSlots = 0;
        freeSlotIds = new int[maxEntities];
        freeSlotCount = 0;
        cameraResetMask = 1;
        viewRect = new short[4];
        cameraSnap = false;
        // layout of the save record
        saveOffsetAchievements = 14 + cActor.levelFlags.length;
        // Each block starts where the previous one ends. For example, with one levelFlags byte,
        // achievements start at byte 15, then come three lifetime ints of 4 bytes each, the skill
        // flags, the level ranks, the relic flags, seven sms counters and one bonus byte; saveSize
        // ends just past the bonus byte.
        saveOffsetMoney = saveOffsetAchievements + cActor.achievements.length;
        saveOffsetKills = saveOffsetMoney + 4;
        saveOffsetCombos = saveOffsetKills + 4;
        saveOffsetSkills = saveOffsetCombos + 4;
        saveOffsetRanks = saveOffsetSkills + cActor.skillFlags.length;
        saveOffsetActors = saveOffsetRanks + cActor.levelRanks.length;
        saveOffsetSms0 = saveOffsetActors + cActor.relicFlags.length;
        saveOffsetSms1 = saveOffsetSms0 + 1;
        saveOffsetSms2 = saveOffsetSms1 + 1;
        saveOffsetSms3 = saveOffsetSms2 + 1;
        saveOffsetSms4 = saveOffsetSms3 + 1;
        saveOffsetSms5 = saveOffsetSms4 + 1;
        saveOffsetSms6 = saveOffsetSms5 + 1;
        saveOffsetBonus = saveOffsetSms6 + 1;
        saveSize = saveOffsetBonus + 1;
        saveBuffer = new byte[saveSize];
        newGameFlag = false;
        int[] effectParams512 = {4, 1, 1, 512};
        int[] rightBox = {190, 0, 50, 50};
        int[] effectParams256 = {4, 1, 1, 256};
        int[] scaleParams = {128, 128, 1, 1};
        int[] effectParams8 = {4, 1, 1, 8};
        int[] leftBox = {0, 0, 50, 50};
        int[] halfEffectParams = {2, 1, 1, 512};
        int[] cornerBox = {0, 0, 60, 80};
        // Step 3 (60) is the level the sound prompt sets when sound is turned on.
        volumeLevels = new int[]{0, 20, 40, 60, 80, 100};
        pendingTrack = -1;
        soundStreams = new InputStream[6];
        String[] channelKeys = {"channelID=", "channelInfo=", "msg=", "num=", "price=", "p1_des=", "p1_price=",
                "p2_des=", "p2_price=", "p3_des=", "p3_price=", "p4_des=", "p4_price=", "p5_des=", "p5_price=",
                "p6_des=", "p6_price=", "p7_des=", "p7_price=", "des_pre=", "des_back=", "url=", "about=", "pre="};
        smsSentCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
        menuLocked = false;
        payStep = 0;
    }

    GameCanvas(cMidlet midlet) {
        // Starts on scene 0, so the first paint sets up fonts, the sprite cache and sounds before
        // the staged loader runs.
        paused = false;
        sceneId = 0;
        prevScene = -1;
        sceneFrame = 0;

        setFullScreenMode(true);
    }

    /**
     * A playing MIDI track is remembered in pendingTrack so showNotify can restart it.
     */
    protected final void hideNotify() {
        if (currentTrack >= 0 && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            pendingTrack = currentTrack;
            stopAllSounds();
        }

        // paused makes run skip repaints until showNotify or resume clears it.
        paused = true;
    }

    protected final void showNotify() {
        paused = false;
        // Scenes 1, 21, 23, 4 and 82 keep sceneFrame because they use it as a loading step or an
        // animation frame; every other scene restarts its timing at 0 after being hidden.
        if (sceneId != 1 && sceneId != 21 && sceneId != 23 && sceneId != 4 && sceneId != 82) {
            sceneFrame = 0;
        }

        // Coming back to gameplay with no platform script running lands on the pause menu instead
        // of resuming play at once.
        if (sceneId == 20 && !PlatformState.active) {
            setScene(11);
        }

        // A track remembered by hideNotify is restarted by run after 3 frames, except when the
        // pause menu is showing.
        if (pendingTrack >= 0 && sceneId != 11) {
            delayFrames = 3;
        }

        // A key held while the canvas was hidden would never see its release, so all input is
        // wiped.
        clearInput();
    }

    /**
     * Clears paused and reapplies full-screen mode; does nothing when the canvas is not paused.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            setFullScreenMode(true);
        }
    }

    /**
     * Does the same work as hideNotify, but as a static method that needs no canvas instance.
     */
    public static void pauseGame() {
        if (currentTrack >= 0 && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            pendingTrack = currentTrack;
            stopAllSounds();
        }

        paused = true;
    }

    /**
     * Each pass repaints unless paused and then yields until 66 ms have passed since the pass
     * began, about 15 frames a second. Scene 18 ends the loop, after which a stored platformUrl is
     * requested and the MIDlet is destroyed.
     */
    public final void run() {
        while (sceneId != 18) {
            frameStartMillis = System.currentTimeMillis();
            if (!paused) {
                if (delayFrames > 0) {
                    // The body runs at most once: delayFrames falls by one per unpaused frame and
                    // the track plays on the frame it reaches 0, after which it sits at -1. With
                    // delayFrames 3, the third unpaused frame replays pendingTrack.
                    while (--delayFrames == 0) {
                        playSound(0, pendingTrack, -1, false);
                    }
                }

                // repaint only queues a paint; the 10 ms sleep gives the UI thread time to run it
                // before timing continues.
                repaint();

                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {
                }
            }

            // Waits by yielding until 66 ms have elapsed. The loop also ends when the clock shows
            // 0 or negative elapsed time.
            while ((frameElapsed = System.currentTimeMillis() - frameStartMillis) > 0L && frameElapsed < 66L) {
                Thread.yield();
            }
        }

        if (platformUrl != null) {
            try {
                cMidlet.instance.platformRequest(platformUrl);
            } catch (Exception ignored) {
            }
        }

        // Reached only after scene 18; both the exit scene and the title's link entry set sceneId
        // to 18 directly.
        cMidlet.instance.destroyApp(true);
    }

    /**
     * Draws and updates one frame of the current scene, then publishes input for the next frame.
     * Any exception is printed and ends the frame early, which also skips the input swap and the
     * sceneFrame increment for that frame.
     */
    public final void paint(Graphics graphics) {
        try {
            // The static helpers and cActor read these globals, so they are set before any scene
            // code runs.
            screenGraphics = graphics;
            cActor.graphics = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
            switch (sceneId) {
                case 0:
                    // First frame only: creates the sprite cache, sets the small system font and
                    // its glyph width and line height, and loads the sound data, then hands over
                    // to the staged loader in scene 1.
                    spriteCache = new SpriteAnim[51];
                    TextRenderer.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    screenGraphics.setFont(TextRenderer.font);
                    TextRenderer.glyphWidth = TextRenderer.font.charWidth('\u6676');
                    TextRenderer.lineHeight = TextRenderer.font.getHeight();
                    loadSounds();
                    setScene(1);
                    break;
                case 1:
                {
                    // One loadStep (1..5) runs per frame while the loading screen is drawn. On the
                    // sixth frame no step matches, loaded stays true, and the scene moves on to
                    // the sound prompt.
                    boolean loaded = true;
                    if (++loadStep == 1) {
                        loaded = false;
                        // Sprites 2 and 1 come from pack /2. The null checks let a second visit to
                        // this scene skip them.
                        if (loadingSprite == null) {
                            ResourceUtil.openPack("/2");
                            loadingSprite = loadSprite(2);
                            loadingSprite.prepareAction(0, 0, -1);
                            loadingSprite.build();
                            ResourceUtil.closePack();
                        }

                        if (introSprite == null) {
                            ResourceUtil.openPack("/2");
                            introSprite = loadSprite(1);
                            introSprite.prepareAction(0, 0, -1);
                            introSprite.build();
                            ResourceUtil.closePack();
                        }
                    } else if (loadStep == 2) {
                        loaded = false;
                        // Reads the save record into saveBuffer; the false argument reads, and
                        // every writer passes true.
                        ResourceUtil.accessRecord("/guiqi.sav", saveBuffer, false);
                    } else if (loadStep == 3) {
                        loaded = false;
                        textSets[1] = new TextRenderer();
                        textSets[1].load(1);
                        textSets[1].setColorSet(3);
                        textSets[0] = new TextRenderer();
                        textSets[0].load(0);
                        TextRenderer renderer = textSets[0];
                        // The glyph sprite for text set 0 is entry 2 of pack /11 with palette 3;
                        // useSprite switches that renderer to it.
                        ResourceUtil.openPack("/11");
                        renderer.glyphSprite = loadSprite(2);
                        renderer.glyphSprite.selectPalette(3);
                        SpriteAnim.configure(3, 100);
                        ResourceUtil.closePack();
                        renderer.useSprite = true;
                    } else if (loadStep == 4) {
                        loaded = false;
                        loadImages();
                    } else if (loadStep == 5) {
                        loaded = false;
                        loadArmorTables();
                    }

                    DrawUtil.clearScreen(screenGraphics);
                    loadingSprite.drawAction(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                    if (loaded) {
                        introSprite = null;
                        setScene(2);
                    }
                    break;
                }
                case 2:
                    DrawUtil.clearScreen(screenGraphics);
                    loadingSprite.drawAction(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
                    // Right soft (mask 131072, key -7) or the right soft-key corner goes on with
                    // sound off. Left soft, fire or '5' (mask 327712) turns sound on at volume
                    // step 3. Both go to scene 82, which, coming from here, plays the loading
                    // sprite's closing animation before the splash.
                    if (isKeyPressed(131072) || isRightSoftKey()) {
                        soundEnabled = false;
                        setScene(82);
                    } else if (isKeyPressed(327712) || isLeftSoftKey()) {
                        soundEnabled = true;
                        volumeIndex = 3;
                        setScene(82);
                        playSound(0, -1, 1, false);
                    }
                    break;
                case 3:
                    DrawUtil.clearScreen(screenGraphics);
                    if (loadBackground != null) {
                        DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
                        DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
                    }

                    TextRenderer.drawStringWrapped(screenGraphics,
                            "Cho d\u00f9 \u0111\u1ec3 m\u1edf hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t ti\u00ean ti\u1ebfn, t\u1eaft c\u00e1c hi\u1ec7u \u1ee9ng \u0111\u1eb7c bi\u1ec7t ti\u00ean ti\u1ebfn c\u00f3 th\u1ec3 l\u00e0m cho tr\u00f2 ch\u01a1i ch\u1ea5t l\u1ecfng v\u00e0o c\u00e1c tr\u00f2 ch\u01a1i, thay \u0111\u1ed5i t\u00f9y ch\u1ecdn",
                            120, 160, 3, 200, 20, 15658666);
                    setSoftKeys(2, 3);
                    // Left turns effects on (effectsEnabled true) and right turns them off; both go
                    // on to the splash.
                    if (isKeyPressed(327712) || isLeftSoftKey()) {
                        effectsEnabled = true;
                        setScene(4);
                    } else if (isKeyPressed(131072) || isRightSoftKey()) {
                        effectsEnabled = false;
                        setScene(4);
                    }
                    break;
                case 4:
                    // Centres the splash by halving the spare space; since - binds tighter than
                    // >>, this is (240 - width) >> 1. A 200 px wide image lands at x 20.
                    DrawUtil.drawImage(screenGraphics, splashImage, 240 - splashImage.getWidth() >> 1,
                            320 - splashImage.getHeight() >> 1, 0);
                    // The text shows on frames whose sceneFrame % 10 is 6..9, so it blinks four
                    // frames on and six off.
                    if (sceneFrame % 10 > 5) {
                        TextRenderer.drawString(screenGraphics,
                                "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 290, 3,
                                15393194);
                    }

                    if (anyKeyPressed()) {
                        setScene(10);
                    }
                    break;
                case 10:
                {
                    DrawUtil.clearScreen(screenGraphics);
                    int[] items = menuItems;
                    DrawUtil.drawImage(screenGraphics, splashImage, 240 - splashImage.getWidth() >> 1,
                            320 - splashImage.getHeight() >> 1, 0);
                    DrawUtil.fillTranslucentRect(screenGraphics, 0, 275, 240, 20, 3223857, 200);
                    // Without effects, captionStep is parked at its last index, so the zoom never
                    // runs and the arrow keys act at once.
                    if (!effectsEnabled) {
                        textSets[0].drawText(screenGraphics, textSets[0].texts[items[menuIndex]], 120, 285, 3);
                        captionStep = captionScales.length - 1;
                    } else {
                        textSets[0].drawText(screenGraphics, textSets[0].texts[items[menuIndex]], 120, 285, 3);
                        // With effects on, the caption is redrawn into a 120 × 20 buffer every
                        // frame and shown scaled by the captionScales/captionAlphas pair at captionStep, one
                        // step per frame. Changing the item sets captionStep back to 0.
                        if (captionStep < captionScales.length - 1) {
                            if (captionBuffer == null) {
                                captionBuffer = Image.createImage(120, 20);
                                captionGraphics = captionBuffer.getGraphics();
                            }

                            // The caption buffer is filled with 16711935 before each redraw so the
                            // previous caption's pixels do not remain.
                            captionGraphics.setColor(16711935);
                            captionGraphics.fillRect(0, 0, 120, 20);
                            textSets[0].drawText(captionGraphics, textSets[0].texts[items[menuIndex]], 60, 10, 3);
                            DrawUtil.drawImage(screenGraphics,
                                    EffectsManager.scaleImage(captionBuffer, captionScales[captionStep],
                                            captionAlphas[captionStep]), 120, 285, 3);
                            ++captionStep;
                        }
                    }

                    // Two selector arrows at x 10 and 231 move out one pixel every other frame,
                    // ((sceneFrame >> 1) & 1); the right one is drawn with flag 1.
                    int frameCount = selectorSprite.frameCount(0);
                    int phase = sceneFrame % frameCount;
                    selectorSprite.drawAction(screenGraphics, 0, phase, 10 - (sceneFrame >> 1 & 1), 292, 0, 0, 0);
                    selectorSprite.drawAction(screenGraphics, 0, phase, 235 + (sceneFrame >> 1 & 1) - 4, 292, 1, 0,
                            0);
                    // 20500 = 16384 + 4096 + 16 + 4 (key codes -1, -3, '4', '2') steps left. 41280
                    // = 32768 + 8192 + 256 + 64 (-2, -4, '8', '6') steps right. While the zoom is
                    // still running (captionStep below its last index), both count as not pressed,
                    // but confirm is still checked.
                    if (!isKeyPressed(20500) && !isTouchInRect(0, 275, 45, 20)
                            || captionStep < captionScales.length - 1) {
                        if (!isKeyPressed(41280) && !isTouchInRect(195, 275, 45, 20)
                                || captionStep < captionScales.length - 1) {
                            // Confirm is fire, left soft or '5', or a tap on the caption. loadGame
                            // runs first so every branch sees the saved level and stats. Entries 0
                            // and 1 start a fresh game directly only when newGameFlag is set;
                            // otherwise entry 0 asks for confirmation (mode 2) and entry 1
                            // continues on the map screen.
                            if (isKeyPressed(327712) || isTouchInRect(80, 270, 80, 30)) {
                                stopAllSounds();
                                loadGame();
                                if (items[menuIndex] == 0) {
                                    if (newGameFlag) {
                                        newGame();
                                    } else {
                                        confirmMode = 2;
                                        setScene(13);
                                    }
                                } else if (items[menuIndex] == 1) {
                                    if (newGameFlag) {
                                        newGame();
                                    } else {
                                        loadGame();
                                        setScene(12);
                                    }
                                } else if (items[menuIndex] == 2) {
                                    platformUrl = "http://wap.game.example";
                                    // Writing sceneId directly skips setScene; run's loop sees 18
                                    // and ends.
                                    sceneId = 18;
                                } else if (items[menuIndex] == 4) {
                                    setScene(15);
                                } else if (items[menuIndex] == 3) {
                                    setScene(14);
                                } else if (items[menuIndex] == 5) {
                                    setScene(17);
                                } else if (items[menuIndex] == 6) {
                                    confirmMode = 1;
                                    setScene(13);
                                }
                            }
                        } else {
                            captionStep = 0;
                            if (++menuIndex >= items.length) {
                                menuIndex = 0;
                            }
                        }
                    } else {
                        captionStep = 0;
                        if (--menuIndex < 0) {
                            menuIndex = items.length - 1;
                        }
                    }
                    break;
                }
                case 11:
                    drawMainMenu();
                    break;
                case 12:
                    drawMapSelect();
                    break;
                case 13:
                    DrawUtil.clearScreen(screenGraphics);
                    if (loadBackground != null) {
                        DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
                        DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
                    }

                    // Confirm scene 13 is entered from both the title and the pause menu, so "no"
                    // returns to prevScene, whichever screen that was.
                    if (confirmMode == 1) {
                        TextRenderer.drawStringWrapped(screenGraphics,
                                "OK \u0111\u1ec3 tho\u00e1t kh\u1ecfi c\u00e1c tr\u00f2 ch\u01a1i?", 120, 160, 3,
                                200, 2, 15658666);
                    } else if (confirmMode == 0) {
                        TextRenderer.drawStringWrapped(screenGraphics,
                                "OK \u0111\u1ec3 tr\u1edf v\u1ec1 menu ch\u00ednh?", 120, 160, 3, 200, 2, 15658666);
                    } else if (confirmMode == 2) {
                        TextRenderer.drawStringWrapped(screenGraphics,
                                "B\u1eaft \u0111\u1ea7u m\u1ed9t tr\u00f2 ch\u01a1i m\u1edbi s\u1ebd x\u00f3a t\u1ea5t c\u1ea3 c\u00e1c kho l\u01b0u tr\u1eef OK \u0111\u1ec3 ti\u1ebfp t\u1ee5c?",
                                120, 160, 3, 200, 3, 15658666);
                    }
                    setSoftKeys(2, 3);
                    // Yes: mode 1 goes to the exit scene, mode 0 tears the level down and returns
                    // to the title, and mode 2 sets newGameFlag so that newGame's saveProgress
                    // resets the unlocked level.
                    if (isKeyPressed(327712) || isLeftSoftKey()) {
                        if (confirmMode == 1) {
                            setScene(82);
                        } else if (confirmMode == 0) {
                            clearLevel();
                            setScene(10);
                        } else if (confirmMode == 2) {
                            newGameFlag = true;
                            newGame();
                        }
                    } else if (isKeyPressed(131072) || isRightSoftKey()) {
                        setScene(prevScene);
                    }
                    break;
                case 14:
                    drawSoundSettings();
                    break;
                case 15:
                    drawHelpScreen();
                    break;
                case 17:
                    drawCredits();
                    break;
                case 19:
                    drawStory();
                    break;
                case 20:
                {
                    // Gameplay order per frame: platform script, player, entities, camera; then
                    // the world is drawn into sceneBuffer, the image effect runs, the buffer is
                    // copied to the screen, and the HUD, dialog, tutorial and input handling
                    // follow.
                    if (PlatformState.active) {
                        PlatformState.update();
                    }

                    player.update();
                    if (player.attached != null) {
                        player.attached.update();
                    }

                    // alwaysActive entities update every frame. Others need layer ≥ 100 and must
                    // not be dormant; the listed types update only when their bounds meet the view
                    // or the player's bounds, and every other type only while its x is within 240
                    // px of the view centre (cameraX + 120). An update can remove the entity, so
                    // the slot is checked for null again before its attached actor updates.
                    for (int idx = 0; idx < entityCount; ++idx) {
                        if (entities[idx] != null) {
                            if (entities[idx].alwaysActive) {
                                entities[idx].update();
                                if (entities[idx] != null && entities[idx].attached != null) {
                                    entities[idx].attached.update();
                                }
                            } else if (entities[idx].layer >= 100 && !entities[idx].dormant
                                    && (entities[idx].type == 1 || entities[idx].type == 2 || entities[idx].type == 3
                                    || entities[idx].type == 4 || entities[idx].type == 5 || entities[idx].type == 30
                                    || entities[idx].type == 31 || entities[idx].type == 32
                                    || entities[idx].type == 34 || entities[idx].type == 70
                                    || entities[idx].type == 60
                                    ? ResourceUtil.intersects(viewRect, entities[idx].bounds)
                                    || ResourceUtil.intersects(player.bounds, entities[idx].bounds)
                                    : ResourceUtil.abs(entities[idx].posX - (cameraX + 120)) <= 240)) {
                                entities[idx].update();

                                if (entities[idx] != null && entities[idx].attached != null) {
                                    entities[idx].attached.update();
                                }
                            }
                        }
                    }

                    // Mode 0 never matches cameraResetMask, so the camera follows smoothly instead
                    // of snapping.
                    updateCamera(0);

                    // The real screen is cleared, then all world drawing goes to sceneGraphics so
                    // the image effect can work on the whole frame; every global that points at a
                    // Graphics is switched together.
                    DrawUtil.clearScreen(screenGraphics);
                    backBuffer = screenGraphics;
                    screenGraphics = sceneGraphics;
                    cActor.graphics = sceneGraphics;
                    directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                    DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    // Backdrop entities (layer < 100) are drawn first, then the overlay and back
                    // effect, then the sorted entities with layer ≥ 100, then the front effect and
                    // flash.
                    drawEntitiesBackdrop();

                    if (EffectsManager.overlayMode != 0) {
                        EffectsManager.drawOverlay(screenGraphics);
                    }

                    if (EffectsManager.backEffect != 0) {
                        EffectsManager.drawLayerEffect(screenGraphics, EffectsManager.backEffect);
                    }

                    drawEntities();

                    if (EffectsManager.frontEffect != 0) {
                        EffectsManager.drawLayerEffect(screenGraphics, EffectsManager.frontEffect);
                    }

                    if (EffectsManager.flashMode != 0) {
                        EffectsManager.drawFlash(screenGraphics);
                    }

                    if (effectsEnabled) {
                        // effectsEnabled gates the full-buffer image effect.
                        if (EffectsManager.blurEnabled) {
                            EffectsManager.applyImageEffect(sceneBuffer, 0, 0, sceneBuffer.getWidth(),
                                    sceneBuffer.getHeight(), EffectsManager.blurLevel);
                        }

                        if (EffectsManager.waveEnabled) {
                            sceneBuffer.getWidth();
                            sceneBuffer.getHeight();
                        }
                    }

                    // The screen Graphics is restored before the finished frame is copied, so the
                    // HUD and any cActor drawing after this go to the screen.
                    screenGraphics = backBuffer;
                    cActor.graphics = screenGraphics;
                    directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                    DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
                    DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    // The HUD is hidden while a platform script, dialog, tutorial, cutscene or
                    // fade is running.
                    if (!PlatformState.active && !DialogState.active && TutorialState.step == 0
                            && !cActor.cutsceneActive && !EffectsManager.fadeActive) {
                        // hp is split into bars of 40 and mp into bars of 20. With hp 95 there are
                        // 2 full bars and a remainder of 15, drawn clipped to 15 * 12 / 40 = 4 px
                        // of the 12 px fill in the third bar.
                        int fullHp = cActor.hp / 40;
                        int partialHp = cActor.hp % 40;
                        int fullMp = cActor.mp / 20;
                        int partialMp = cActor.mp % 20;
                        getSprite(29).drawModule(screenGraphics, 0, 0, 0, 0, 0, 0);
                        int barX = 42;

                        // The last bar uses end module 2 and the others module 1. Bars are 16 px
                        // apart, starting at x 42 for hp and x 39 for mp.
                        for (int i6 = 0; i6 < cActor.hpBars; ++i6) {
                            if (i6 == cActor.hpBars - 1) {
                                getSprite(29).drawModule(screenGraphics, 2, barX, 17, 0, 0, 0);
                            } else {
                                getSprite(29).drawModule(screenGraphics, 1, barX, 17, 0, 0, 0);
                            }

                            if (i6 < fullHp) {
                                getSprite(29).drawModule(screenGraphics, 3, barX, 18, 0, 0, 0);
                            } else if (i6 == fullHp && partialHp > 0) {
                                DrawUtil.setClip(screenGraphics, barX, 17, partialHp * 12 / 40, 6);
                                getSprite(29).drawModule(screenGraphics, 3, barX, 18, 0, 0, 0);
                                DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
                            }

                            barX += 16;
                        }

                        barX = 39;

                        for (int i7 = 0; i7 < cActor.mpBars; ++i7) {
                            if (i7 == cActor.mpBars - 1) {
                                getSprite(29).drawModule(screenGraphics, 2, barX, 26, 0, 0, 0);
                            } else {
                                getSprite(29).drawModule(screenGraphics, 1, barX, 26, 0, 0, 0);
                            }

                            if (i7 < fullMp) {
                                getSprite(29).drawModule(screenGraphics, 4, barX, 27, 0, 0, 0);
                            } else if (i7 == fullMp && partialMp > 0) {
                                DrawUtil.setClip(screenGraphics, barX, 26, partialMp * 12 / 20, 6);
                                getSprite(29).drawModule(screenGraphics, 4, barX, 27, 0, 0, 0);
                                DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
                            }

                            barX += 16;
                        }

                        // While flashTimer is positive, action 0 of sprite 29 plays in place of
                        // static module 5, and the timer drops by one per frame.
                        if (flashTimer > 0) {
                            getSprite(29).drawAction(screenGraphics, 0, sceneFrame % getSprite(29).frameCount(0), 0,
                                    0, 0, 0, 0);
                            --flashTimer;
                        } else {
                            getSprite(29).drawModule(screenGraphics, 5, 0, 0, 0, 0, 0);
                        }

                        drawNumber(screenGraphics, cActor.money, 55, 40, 20, 0);
                        // Each skill icon is a small state machine. States 0 and 1 draw static
                        // modules; 2 plays an action once and returns to 0; 3 plays another once
                        // and settles at 1. The shop sets state 3 when an upgraded skill costs
                        // more mana than the player has, and startLevel picks 0 or 1 by the same
                        // mana test.
                        if (banner1State == 0) {
                            getSprite(29).drawModule(screenGraphics, 8, 0, 320, 0, 0, 0);
                        } else if (banner1State == 1) {
                            getSprite(29).drawModule(screenGraphics, 9, 0, 320, 0, 0, 0);
                        } else if (banner1State == 2) {
                            getSprite(29).drawAction(screenGraphics, 4, banner1Frame++, 0, 320, 0, 0, 0);
                            if (banner1Frame >= getSprite(29).frameCount(4)) {
                                banner1State = 0;
                            }
                        } else if (banner1State == 3) {
                            getSprite(29).drawAction(screenGraphics, 1, banner1Frame++, 0, 320, 0, 0, 0);
                            if (banner1Frame >= getSprite(29).frameCount(1)) {
                                banner1State = 1;
                            }
                        }

                        if (banner2State == 0) {
                            getSprite(29).drawModule(screenGraphics, 12, 0, 320, 0, 0, 0);
                        } else if (banner2State == 1) {
                            getSprite(29).drawModule(screenGraphics, 13, 0, 320, 0, 0, 0);
                        } else if (banner2State == 2) {
                            getSprite(29).drawAction(screenGraphics, 5, banner2Frame++, 0, 320, 0, 0, 0);
                            if (banner2Frame >= getSprite(29).frameCount(5)) {
                                banner2State = 0;
                            }
                        } else if (banner2State == 3) {
                            getSprite(29).drawAction(screenGraphics, 2, banner2Frame++, 0, 320, 0, 0, 0);
                            if (banner2Frame >= getSprite(29).frameCount(2)) {
                                banner2State = 1;
                            }
                        }

                        if (banner3State == 0) {
                            getSprite(29).drawModule(screenGraphics, 16, 0, 320, 0, 0, 0);
                        } else if (banner3State == 1) {
                            getSprite(29).drawModule(screenGraphics, 17, 0, 320, 0, 0, 0);
                        } else if (banner3State == 2) {
                            getSprite(29).drawAction(screenGraphics, 6, banner3Frame++, 0, 320, 0, 0, 0);
                            if (banner3Frame >= getSprite(29).frameCount(6)) {
                                banner3State = 0;
                            }
                        } else if (banner3State == 3) {
                            getSprite(29).drawAction(screenGraphics, 3, banner3Frame++, 0, 320, 0, 0, 0);
                            if (banner3Frame >= getSprite(29).frameCount(3)) {
                                banner3State = 1;
                            }
                        }

                        // bossMax is read inside the condition so a zero maximum skips the bar
                        // instead of dividing by it. Over an 84 px track, shownHealth is filled
                        // first and health on top, so any gap between them shows in the first
                        // colour. With maxHealth 200 and health 100 the top bar is 42 px.
                        int bossMax;
                        if (bossEntity != null && (bossMax = bossEntity.maxHealth) != 0) {
                            getSprite(33).drawModule(screenGraphics, 0, 135, 267, 0, 0, 0);
                            DrawUtil.setColor(screenGraphics, 6691584);
                            DrawUtil.fillRect(screenGraphics, 137, 268, bossEntity.shownHealth * 84 / bossMax, 5);
                            DrawUtil.setColor(screenGraphics, 13123864);
                            DrawUtil.fillRect(screenGraphics, 137, 268, bossEntity.health * 84 / bossMax, 5);
                            if (bossEntity.shownHealth <= 0) {
                                bossEntity = null;
                            }
                        }

                        // Anchor 10 is RIGHT | VCENTER, so the level title ends at x 235.
                        textSets[0].drawText(screenGraphics, textSets[0].texts[levelTitleId], 235, 290, 10);
                        // The panel grows 20 px a frame towards the wrapped text's height at width
                        // 153 plus 41 px of frame, staying centred on y 160. With 60 px of text
                        // the target is 101, reached after 6 frames with the top at 110. The text
                        // and close hint appear only at full size, and key '0' (mask 1) or a tap
                        // on the hint closes the panel.
                        if (panelOpen) {
                            int panelTarget = textSets[0].measureHeight(textSets[0].texts[panelTextId], 153) + 41;
                            if (panelHeight < panelTarget) {
                                panelHeight += 20;
                                if (panelHeight > panelTarget) {
                                    panelHeight = panelTarget;
                                }
                            } else if (panelHeight > panelTarget) {
                                panelHeight = panelTarget;
                            }

                            panelTop = 160 - (panelHeight >> 1);
                            drawFrame(screenGraphics, 24, panelTop, 192, panelHeight, 1118464, true);
                            if (panelHeight == panelTarget) {
                                textSets[0].drawWrapped(screenGraphics, textSets[0].texts[panelTextId], 120,
                                        panelTop + 10, 17, 153);
                                textSets[0].drawText(screenGraphics, textSets[0].texts[75], 120,
                                        panelTop + panelHeight - 3, 33);
                                if ((isKeyPressed(1) ||
                                        isTouchInRect(70, panelTop + panelHeight - 23, 100, 40)) &&
                                        panelOpen) {
                                    panelOpen = false;
                                }
                            }
                        }

                        // The suffix is appended to the combo count; cutFlag gives the two
                        // highlight frames before the normal drawing at x 230 resumes.
                        if (cActor.comboCount > 1 && sceneId == 20) {
                            if (cutFlag == 2) {
                                drawText(cActor.comboCount + "C\u1eaft", 231, 75, 24, 3);
                                cutFlag = 1;
                            } else if (cutFlag == 1) {
                                drawText(cActor.comboCount + "C\u1eaft", 231, 75, 24, 4);
                                cutFlag = 0;
                            } else {
                                drawText(cActor.comboCount + "C\u1eaft", 230, 75, 24, 2);
                            }
                        }

                        // Ticks once every 16 frames, about once a second at 66 ms per frame. The
                        // label is drawn four times in black, offset by one pixel each way, and
                        // then in white on top, which outlines it.
                        if (countdownTimer > 0) {
                            if ((sceneFrame & 15) == 0) {
                                --countdownTimer;
                            }

                            TextRenderer.drawString(screenGraphics, "\u0110\u1ebfm ng\u01b0\u1ee3c", 189, 33, 24, 0);
                            TextRenderer.drawString(screenGraphics, "\u0110\u1ebfm ng\u01b0\u1ee3c", 191, 33, 24, 0);
                            TextRenderer.drawString(screenGraphics, "\u0110\u1ebfm ng\u01b0\u1ee3c", 190, 32, 24, 0);
                            TextRenderer.drawString(screenGraphics, "\u0110\u1ebfm ng\u01b0\u1ee3c", 190, 34, 24, 0);
                            TextRenderer.drawString(screenGraphics, "\u0110\u1ebfm ng\u01b0\u1ee3c", 190, 33, 24,
                                    16777215);
                            TextRenderer.drawString(screenGraphics, "" + countdownTimer, 240, 33, 24, 16776960);
                        }

                        // Shows lifetimeKills minus killsAtChallengeStart against targetKills.
                        if (targetKills > 0) {
                            TextRenderer.drawString(screenGraphics, "Gi\u1ebft ch\u1ebft", 189, 51, 24, 0);
                            TextRenderer.drawString(screenGraphics, "Gi\u1ebft ch\u1ebft", 191, 51, 24, 0);
                            TextRenderer.drawString(screenGraphics, "Gi\u1ebft ch\u1ebft", 190, 50, 24, 0);
                            TextRenderer.drawString(screenGraphics, "Gi\u1ebft ch\u1ebft", 190, 52, 24, 0);
                            TextRenderer.drawString(screenGraphics, "Gi\u1ebft ch\u1ebft", 190, 51, 24, 16777215);
                            TextRenderer.drawString(screenGraphics,
                                    cActor.lifetimeKills - killsAtChallengeStart + "/" + targetKills, 240, 51, 24, 16776960);
                        }

                        drawPopup();
                    }

                    // Fade, particles and trail are drawn after the HUD, so they cover it as well
                    // as the world.
                    if (EffectsManager.fadeActive) {
                        EffectsManager.drawFade(screenGraphics);
                    }

                    if (EffectsManager.lightningActive || EffectsManager.explosionActive
                            || EffectsManager.sparkActive || EffectsManager.smokeActive) {
                        EffectsManager.drawParticles(screenGraphics);
                    }

                    if (EffectsManager.trailActive) {
                        EffectsManager.drawTrail(screenGraphics);
                    }

                    // The clip limits the intro title to the top 71 px, so it scrolls out of view
                    // above the line drawn at y 70.
                    DrawUtil.setClip(screenGraphics, 0, 0, 240, 71);
                    // level title scrolls during the intro camera pan
                    if (introActive && cameraY > -80) {
                        DrawUtil.drawLineColor(screenGraphics, 60, 70, 180, 70, 16777215);
                        textSets[0].drawText(screenGraphics,
                                textSets[0].texts[GameData.introCamera[currentLevel][3]], 120, 70 - introY, 3);
                        ++introY;
                        if (70 - introY < 60) {
                            introY = 10;
                        }
                    }

                    DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    // While the box is fully open and the current entry's first element is
                    // negative, that value picks a portrait. -255..-249 map in order to sprites
                    // 21..27, with 21 on the left and the rest on the right; -248..-242 map to
                    // 21..27 with the sides swapped. portraitOffset slides a portrait in 30 px a
                    // frame from -110: -80, -50, -20, then 0.
                    if (DialogState.active) {
                        Graphics g = screenGraphics;
                        if (DialogState.pages != null) {
                            if (DialogState.panelHeight == 60) {
                                if (DialogState.pages != null && DialogState.pages[DialogState.entryIndex] != null
                                        && DialogState.pages[DialogState.entryIndex][0] != null
                                        && DialogState.pages[DialogState.entryIndex][0][0] < 0) {
                                    if (DialogState.portraitOffset < 0) {
                                        DialogState.portraitOffset += 30;
                                        if (DialogState.portraitOffset > 0) {
                                            DialogState.portraitOffset = 0;
                                        }
                                    } else if (DialogState.portraitOffset > 0) {
                                        DialogState.portraitOffset = 0;
                                    }

                                    switch (DialogState.portraitId) {
                                        case -255:
                                            if (getSprite(21) != null) {
                                                getSprite(21).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        case -254:
                                            if (getSprite(22) != null) {
                                                getSprite(22).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -253:
                                            if (getSprite(23) != null) {
                                                getSprite(23).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -252:
                                            if (getSprite(24) != null) {
                                                getSprite(24).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -251:
                                            if (getSprite(25) != null) {
                                                getSprite(25).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -250:
                                            if (getSprite(26) != null) {
                                                getSprite(26).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -249:
                                            if (getSprite(27) != null) {
                                                getSprite(27).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -248:
                                            if (getSprite(21) != null) {
                                                getSprite(21).drawModule(g, 0, 240 - DialogState.portraitOffset, 250,
                                                        0, 0, 0);
                                            }
                                            break;
                                        case -247:
                                            if (getSprite(22) != null) {
                                                getSprite(22).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        case -246:
                                            if (getSprite(23) != null) {
                                                getSprite(23).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        case -245:
                                            if (getSprite(24) != null) {
                                                getSprite(24).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        case -244:
                                            if (getSprite(25) != null) {
                                                getSprite(25).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        case -243:
                                            if (getSprite(26) != null) {
                                                getSprite(26).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        case -242:
                                            if (getSprite(27) != null) {
                                                getSprite(27).drawModule(g, 0, DialogState.portraitOffset, 250, 1, 0,
                                                        0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // The box grows 20 px a frame to 60 px, filling from y 308 -
                            // panelHeight down to y 308; text is drawn only at full height.
                            if (DialogState.panelHeight < 60) {
                                DialogState.panelHeight += 20;
                                if (DialogState.panelHeight > 60) {
                                    DialogState.panelHeight = 60;
                                }
                            } else if (DialogState.panelHeight > 60) {
                                DialogState.panelHeight = 60;
                            }

                            DrawUtil.setColor(g, 1118464);
                            DrawUtil.fillRect(g, 0, 308 - DialogState.panelHeight, 240,
                                    DialogState.panelHeight);
                            if (lineImage != null) {
                                DrawUtil.drawImage(g, lineImage, 0, 308 - DialogState.panelHeight, 0);
                                DrawUtil.drawImage(g, lineImage, 0, 308, 0);
                            }

                            if (DialogState.panelHeight == 60) {
                                int textLine = DialogState.pageIndex * DialogState.linesPerPage;
                                DialogState.renderer.drawLines(g, DialogState.pages[DialogState.entryIndex],
                                        5, 253, 20, textLine, textLine + DialogState.linesPerPage - 1);
                                hudSprite.drawModule(g, 40, 200, 308, 0, 0, 0);
                            }
                        }
                    }

                    if (TutorialState.step != 0) {
                        TutorialState.draw(screenGraphics);
                    }

                    // Soft-key labels are drawn only when the keys they name are live, which is
                    // checked by the same conditions below.
                    if (!PlatformState.active && !levelIntro && !DialogState.active && TutorialState.step == 0) {
                        setSoftKeys(0, 1);
                    }

                    // playTime counts 16-frame ticks, about one per second; the result screen
                    // formats it as minutes and seconds.
                    if ((sceneFrame & 15) == 0) {
                        ++cActor.playTime;
                    }

                    // Input priority is tutorial, then dialog, then the menu keys. In a dialog,
                    // '#' (mask 1024) or a tap at the bottom right closes it; confirm or a tap on
                    // the box turns the page, then moves to the next entry, then closes after the
                    // last. Outside dialogs, scripts and the intro, right soft opens the pause
                    // menu (11) and left soft the stats page (30).
                    if (TutorialState.step != 0) {
                        TutorialState.update();
                    } else if (DialogState.active) {
                        if (DialogState.panelHeight == 60 && (isKeyPressed(1024) || isTouchInRect(195, 300, 45, 20))) {
                            DialogState.close();
                        } else if (DialogState.panelHeight == 60
                                && (isKeyPressed(327712) || isTouchInRect(0, 248, 240, 60))) {
                            if (DialogState.pageIndex < DialogState.pageCounts[DialogState.entryIndex] - 1) {
                                DialogState.pageIndex += 1;
                            } else if (DialogState.entryIndex < DialogState.entryCount - 1) {
                                DialogState.pageIndex = 0;
                                DialogState.entryIndex += 1;
                                // A new speaker restarts the portrait slide from -110.
                                if (DialogState.portraitId != DialogState.pages[DialogState.entryIndex][0][0]) {
                                    DialogState.portraitOffset = -110;
                                    DialogState.portraitId = DialogState.pages[DialogState.entryIndex][0][0];
                                }
                            } else {
                                DialogState.close();
                            }
                        }
                    } else if (!PlatformState.active && !levelIntro) {
                        if (isKeyPressed(131072) || isRightSoftKey()) {
                            setScene(11);
                        } else if (isKeyPressed(262144) || isLeftSoftKey()) {
                            setScene(30);
                        }
                    }
                    break;
                }
                case 21:
                    DrawUtil.clearScreen(screenGraphics);
                    if (loadBackground != null) {
                        DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
                        DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
                    }

                    storySprite.drawAction(screenGraphics, 0, sceneFrame % storySprite.frameCount(0), 0, 0, 0, 0, 0);
                    storySprite.drawModule(screenGraphics, 8, 0, 0, 0, 0, 0);
                    // The progress strip grows to sceneFrame * 240 / 58 px, so it is half full at
                    // frame 29 and full at frame 58.
                    if (sceneFrame > 0) {
                        DrawUtil.setClip(screenGraphics, 0, 270, sceneFrame * 240 / 58, 20);
                        storySprite.drawModule(screenGraphics, 9, 0, 0, 0, 0, 0);
                        DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    }

                    // The tip is chosen once, at frame 1, so it stays fixed while the level loads.
                    if (sceneFrame == 1) {
                        tipTextId = ResourceUtil.random(29, 36);
                    }

                    textSets[0].drawWrapped(screenGraphics, textSets[0].texts[tipTextId], 120, 120, 17, 180);
                    // loadFinished runs one stage per frame and reports done only after stage 57.
                    // Requiring sceneFrame > 58 as well means the switch happens at frame 59, once
                    // the strip is also full. Level 6 goes on to the story (scene 19), all others
                    // straight to gameplay.
                    if (loadFinished(sceneFrame) && sceneFrame > 58) {
                        startLevel(true);
                        if (currentLevel == 6) {
                            setScene(19);
                        } else {
                            setScene(20);
                        }
                    }
                    break;
                case 23:
                    // For levels 0..5, frame 1 only records the achievement with the same number
                    // as the level; every other frame draws the frozen game frame under the result
                    // panel, and a key or tap once drawLevelResult returns true moves on. Other
                    // levels darken the last frame with ten translucent fills and then advance.
                    if (currentLevel >= 0 && currentLevel <= 5) {
                        if (sceneFrame == 1) {
                            if (!ResourceUtil.isFlagSet(cActor.achievements, currentLevel)) {
                                saveAchievement(currentLevel);
                            }
                        } else {
                            DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
                            if (drawLevelResult() && (anyKeyPressed() || isScreenTapped())) {
                                advanceLevel();
                            }

                            drawPopup();
                        }
                    } else {
                        if (sceneFrame < 10) {
                            DrawUtil.fillTranslucentRect(screenGraphics, 0, 0, 240, 320, 0, 45);
                        } else {
                            advanceLevel();
                        }
                    }
                    break;
                case 24:
                    drawRetryScreen();
                    break;
                case 25:
                    DrawUtil.clearScreen(screenGraphics);
                    DrawUtil.fillRect(screenGraphics, 0, 0, 240, 320);
                    textSets[0].drawWrapped(screenGraphics, textSets[0].texts[159], 120, 160, 3, 200);
                    DrawUtil.setColor(screenGraphics, 3223857);
                    DrawUtil.fillRect(screenGraphics, 0, 280, 240, 20);
                    if (sceneFrame % 10 > 5) {
                        TextRenderer.drawString(screenGraphics,
                                "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 290, 3,
                                15393194);
                    }

                    // Saves progress, tears the level down and returns to the title on any key or
                    // tap.
                    if (anyKeyPressed() || isScreenTapped()) {
                        saveProgress();
                        clearLevel();
                        setScene(10);
                    }
                    break;
                case 30:
                    drawStatsScreen();
                    break;
                case 31:
                    drawShopScreen();
                    break;
                case 32:
                    drawUpgradeScreen();
                    break;
                case 33:
                    drawInventory();
                    break;
                case 34:
                    drawSkillScreen();
                    break;
                case 35:
                    drawAchievementScreen();
                    break;
                case 36:
                    drawSubscriptionScreen();
                    break;
                case 80:
                    // The form and its commands are built once; each visit resets the commands and
                    // contents according to formPending. Once the form is current the canvas is
                    // hidden, so the flow continues in commandAction.
                    if (infoForm == null) {
                        infoForm = new Form("");
                        backCommand = new Command("Quay tr\u1edf l\u1ea1i", 2, 1);
                        nextCommand = new Command("Ti\u1ebfp theo", 4, 1);
                        acceptCommand = new Command("X\u00e1c nh\u1eadn", 4, 1);
                        infoForm.setCommandListener(cMidlet.canvas);
                    }

                    infoForm.removeCommand(acceptCommand);
                    infoForm.removeCommand(nextCommand);
                    infoForm.removeCommand(backCommand);
                    if (formPending) {
                        infoForm.addCommand(acceptCommand);
                        infoForm.addCommand(backCommand);
                        infoForm.deleteAll();
                        infoForm.append(buildSmsText());
                    } else {
                        infoForm.addCommand(nextCommand);
                        infoForm.addCommand(backCommand);
                        infoForm.deleteAll();
                        String infoText = new StringBuffer().append((String) null).append((String) null).append("\n")
                                .append("                                                              *").toString();
                        infoForm.append(infoText);
                    }

                    cMidlet.display.setCurrent(infoForm);
                    break;
                case 81:
                    DrawUtil.setColor(screenGraphics, 0);
                    DrawUtil.fillRect(screenGraphics, 0, 0, 240, 320);
                    switch (smsResult) {
                        case 0:
                            TextRenderer.drawString(screenGraphics, "G\u1eedi tin nh\u1eafn SMS ...", 120, 160, 17,
                                    16777215);
                            break;
                        case 1:
                            TextRenderer.drawString(screenGraphics,
                                    "Tin nh\u1eafn SMS \u0111\u01b0\u1ee3c g\u1eedi th\u00e0nh c\u00f4ng ...", 120,
                                    160, 17, 16777215);
                            ++smsWaitFrames;
                            // Success is acknowledged by a key or after 11 frames. The message is
                            // counted; if the offer's count is reached its reward applies (0 back
                            // to gameplay, 1 two bonus, 2 one attack level, 3 hasPurchasedA, 4
                            // 30000 money, 5 two bonus and 20000 money, 6 the title). Otherwise
                            // the form opens again for the next message. The counters are saved
                            // either way.
                            if (anyKeyPressed() || smsWaitFrames > 10) {
                                ++smsSentCounts[smsIndex];
                                if (hasEnoughSms(smsIndex)) {
                                    switch (smsIndex) {
                                        case 0:
                                            setScene(20);
                                            break;
                                        case 1:
                                            // Repeatable offers reset their counter after paying
                                            // out; offer 2 does so only while attack is below the
                                            // cap of 8.
                                            smsSentCounts[smsIndex] = 0;
                                            setScene(36);
                                            bonusCount += 2;
                                            break;
                                        case 2:
                                            ++cActor.attackLevel;
                                            setScene(36);
                                            if (cActor.attackLevel < 8) {
                                                smsSentCounts[smsIndex] = 0;
                                            }
                                            break;
                                        case 3:
                                            hasPurchasedA = true;
                                            setScene(36);
                                            break;
                                        case 4:
                                            cActor.money += 30000;
                                            setScene(36);
                                            smsSentCounts[smsIndex] = 0;
                                            break;
                                        case 5:
                                            bonusCount += 2;
                                            cActor.money += 20000;
                                            setScene(36);
                                            smsSentCounts[smsIndex] = 0;
                                            break;
                                        case 6:
                                            setScene(10);
                                            break;
                                        default:
                                            break;
                                    }
                                    formPending = false;
                                } else {
                                    // Written directly rather than through setScene, so
                                    // sceneFrame, prevScene and input are left as they are.
                                    sceneId = 80;
                                    formPending = true;
                                }
                                saveSms();
                                saveProgress();
                            }
                            break;
                        case 2:
                            TextRenderer.drawString(screenGraphics, "SMS g\u1eedi th\u1ea5t b\u1ea1i ...", 120, 160,
                                    17, 16777215);
                            if (sceneFrame % 5 > 2) {
                                TextRenderer.drawString(screenGraphics,
                                        "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c ...",
                                        120, 240, 17, 13421772);
                            }

                            if (anyKeyPressed()) {
                                // Case 0 tears the level down and falls through to case 6; every
                                // offer returns to the form, with formPending cleared so it shows
                                // its first page.
                                switch (smsIndex) {
                                    case 0:
                                        clearLevel();
                                    case 6:
                                        setScene(80);
                                        break;
                                    case 1:
                                        setScene(80);
                                        break;
                                    case 2:
                                        setScene(80);
                                        break;
                                    case 3:
                                        setScene(80);
                                        break;
                                    case 4:
                                        setScene(80);
                                        break;
                                    case 5:
                                        setScene(80);
                                        break;
                                    default:
                                        break;
                                }
                                formPending = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 82:
                    DrawUtil.clearScreen(screenGraphics);
                    // After the startup prompts (prevScene 1 or 2) this scene plays action 2 of
                    // the loading sprite once and then opens the splash with track 0. Otherwise it
                    // is the exit screen: left soft or confirm quits with the platform URL set,
                    // right soft quits without it.
                    if (prevScene != 2 && prevScene != 1) {
                        // loadingSprite was released after startup, so the first exit frame tears
                        // down any level and reloads it; later frames draw its action 3.
                        if (loadingSprite == null) {
                            try {
                                clearLevel();
                                ResourceUtil.openPack("/2");
                                loadingSprite = loadSprite(2);
                                loadingSprite.prepareAction(0, 0, -1);
                                loadingSprite.build();
                                ResourceUtil.closePack();
                            } catch (Exception ignored) {
                            }
                        } else {
                            loadingSprite.drawAction(screenGraphics, 3, 0, 0, 0, 0, 0, 0);
                        }

                        if (isKeyPressed(327712) || isLeftSoftKey()) {
                            platformUrl = "http://wap.game.example";
                            sceneId = 18;
                        } else if (isKeyPressed(131072) || isRightSoftKey()) {
                            platformUrl = null;
                            sceneId = 18;
                        }
                    } else {
                        // sceneFrame is the frame index here, and showNotify keeps it for this
                        // scene, so hiding the app does not restart the animation.
                        loadingSprite.drawAction(screenGraphics, 2, sceneFrame, 0, 0, 0, 0, 0);
                        if (sceneFrame >= loadingSprite.frameCount(2) - 1) {
                            loadingSprite = null;
                            setScene(4);
                            playSound(0, 0, 1, true);
                        }
                    }
                    break;
                case 85:
                    SplashScreen.draw(graphics);
                    break;
                case 100:
                    DrawUtil.clearScreen(screenGraphics);
                    // Step 0 asks to continue (left soft, key -6, goes on; right soft returns to
                    // the title); step 1 creates a PaymentTask; step 2 shows the activation text,
                    // or a retry prompt when there is no task; step 3 starts the task; step 4
                    // reports success; step 5 reports failure and retries from step 1.
                    switch (payStep) {
                        case 0:
                            TextRenderer.drawString(screenGraphics, "B\u1ea5m OK", 120, 140, 17, 16777215);
                            TextRenderer.drawString(screenGraphics, "C\u1ea7n v\u00e0o m\u1ea1ng", 120, 160, 17,
                                    16777215);
                            TextRenderer.drawString(screenGraphics,
                                    "Xin vui l\u00f2ng ch\u1edd \u0111\u1ee3i m\u1ed9t kho\u1ea3ng th\u1eddi gian",
                                    120, 180, 17, 16777215);
                            setSoftKeys(2, 4);
                            if (isKeyPressed(262144)) {
                                payStep = 1;
                            } else if (isKeyPressed(131072) || isRightSoftKey()) {
                                setScene(10);
                            }
                            break;
                        case 1:
                            paymentTask = new PaymentTask();
                            activationMessage =
                                    "X\u00e1c nh\u1eadn k\u00edch ho\u1ea1t, m\u00e0 l\u00e0 \u0111\u1ec3 b\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i, \u0111\u1ec3 \u0111i\u1ec7n tho\u1ea1i c\u1ee7a b\u1ea1n l\u00e0 \u0111\u1ea7y c\u00e1 t\u00ednh, kh\u00e1c nhau, hai nh\u00e2n d\u00e2n t\u1ec7, d\u1ecbch v\u1ee5 kh\u00e1ch h\u00e0ng \u0110i\u1ec7n tho\u1ea1i: 12345678900";
                            payStep = 2;
                            break;
                        case 2:
                            if (paymentTask == null) {
                                screenGraphics.setColor(16777215);
                                TextRenderer.drawStringWrapped(screenGraphics,
                                        "M\u1ea1ng l\u00e0 kh\u00f4ng th\u00e0nh c\u00f4ng, nh\u1ea5n OK \u0111\u1ec3 th\u1eed l\u1ea1i m\u1ea1ng",
                                        120, 10, 17, 240, 10, 16777215);
                                setSoftKeys(2, 4);
                                if (isKeyPressed(262144)) {
                                    payStep = 1;
                                } else if (isKeyPressed(131072)) {
                                    setScene(10);
                                }
                            } else {
                                TextRenderer.drawStringWrapped(screenGraphics, activationMessage, 120, 10, 17, 240, 10,
                                        16777215);
                                setSoftKeys(2, 4);
                                if (isKeyPressed(262144)) {
                                    payStep = 3;
                                } else if (isKeyPressed(131072)) {
                                    payStep = 0;
                                }
                            }
                            break;
                        case 3:
                            paymentTask.start();
                            paymentFlag = "1";
                            if (paymentFlag == "1") {
                                smsSentCounts[6] += ((int[]) null)[6] / 0;
                                saveSms();
                                saveProgress();
                                payStep = 4;
                            } else {
                                payStep = 5;
                            }
                            break;
                        case 4:
                            if (hasEnoughSms(6)) {
                                TextRenderer.drawString(screenGraphics, "Mua \u0111\u00e3 th\u00e0nh c\u00f4ng", 120,
                                        160, 17, 16777215);
                            } else {
                                TextRenderer.drawString(screenGraphics, "Thanh to\u00e1n th\u00e0nh c\u00f4ng", 120,
                                        160, 17, 16777215);
                            }

                            setSoftKeys(2, -1);
                            if (isKeyPressed(262144)) {
                                if (hasEnoughSms(6)) {
                                    setScene(10);
                                } else {
                                    payStep = 2;
                                }
                            }
                            break;
                        case 5:
                            TextRenderer.drawString(screenGraphics, "Thanh to\u00e1n th\u1ea5t b\u1ea1i", 120, 160, 17,
                                    16777215);
                            setSoftKeys(2, -1);
                            if (isKeyPressed(262144)) {
                                payStep = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 101:
                    drawPaymentScreen();
                    break;
                default:
                    break;
            }

            // screenGraphics is null between frames, so the draw helpers only work inside paint.
            screenGraphics = null;
            // isKeyTapped is true when the same mask is published again within 4 frames of the
            // previous press: lastKeyFrames is 1 after the frame a press was seen and grows by one
            // per frame.
            if (keysPressedNow != 0) {
                lastKeys = keysPressedNow;
                lastKeyFrames = 0;
            }

            ++lastKeyFrames;
            // Compares the old held set with the live one: a change restarts heldFrames at -1, and
            // the increment below makes it 0 on the first frame of the new set.
            if (keysHeld != keysHeldLive) {
                heldFrames = -1;
            }

            if (keysHeld != 0) {
                ++heldFrames;
            }

            // keysHeldLive is the live mask kept by the key callbacks; keysHeld is the copy scene
            // code sees during the next frame. The press buffers are swapped after that, and this
            // must come after the scene code so each press is visible to isKeyPressed for exactly
            // one frame.
            keysHeld = keysHeldLive;
            keysPressedNow = keysPressedBuffer;
            keysPressedBuffer = 0;
            keysReleasedMask = 0;
            ++sceneFrame;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs entry work for the new id, then resets sceneFrame, records the current scene as
     * prevScene, clears input and collects garbage. The switch runs before sceneId changes, so
     * entry code can test the scene being left, as cases 10 and 20 do.
     */
    public static void setScene(int id) {
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                loadStep = 0;
                break;
            case 10:
                // Entering the title reloads any images released for a level. The cursor starts on
                // entry 0 (new game) when newGameFlag is set and on entry 1 (continue) otherwise.
                loadImages();
                captionStep = 0;
                if (newGameFlag) {
                    menuIndex = 0;
                } else {
                    menuIndex = 1;
                }

                // Coming from the splash, track 0 is already playing from scene 82, so only other
                // routes restart it.
                if (sceneId != 4) {
                    playSound(0, 0, -1, true);
                }
                break;
            case 11:
                try {
                    if (loadBackground == null) {
                        loadBackground = Image.createImage("/ui_loadbg.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (currentTrack >= 0 && currentTrack < 0) {
                    pendingTrack = currentTrack;
                }

                // The pause menu silences everything; returning to gameplay restarts the level
                // music through setScene(20).
                stopAllSounds();
                menuIndex = 0;
                break;
            case 12:
                try {
                    if (mapImage == null) {
                        mapImage = Image.createImage("/ui_map.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The map opens on the level last played or loaded.
                mapSelected = currentLevel;
                mapAnimFrame = 0;
                break;
            case 14:
                menuIndex = 0;
                break;
            case 17:
                creditsOffset = 80;
                break;
            case 19:
                storyOffset = 280;
                playSound(0, 3, -1, true);
                break;
            case 20:
                // Level music starts when gameplay is entered from the loader, the story or the
                // pause menu; from the in-game menu pages it is left alone.
                if (sceneId == 21 || sceneId == 19 || sceneId == 11) {
                    playLevelMusic();
                }
                break;
            case 21:
                // The title and map images are released before a level loads, to free memory; the
                // loading background and the line image are kept for the loader and the HUD.
                splashImage = null;
                mapImage = null;
                try {
                    if (loadBackground == null) {
                        loadBackground = Image.createImage("/ui_loadbg.png");
                    }

                    if (lineImage == null) {
                        lineImage = Image.createImage("/ui_line.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                stopAllSounds();
                break;
            case 23:
                // Zeroing rewardScore here is what makes drawLevelResult compute the score on the
                // first result frame.
                panelWidth = 0;
                panelAlpha = 0;
                panelAnim = 0;
                rankFrame = 0;
                playedSeconds = 0;
                progressPercent = 0;
                shownKills = 0;
                shownHits = 0;
                rewardScore = 0;
                rankIndex = 0;
                break;
            case 24:
                retryFrame = 0;
                // The retry screen plays track 1 once.
                stopAllSounds();
                playSound(0, 1, -1, true);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                menuIndex = 0;
                achievementScroll = 0;
                inventoryScroll = 0;
                break;
            case 80:
                menuIndex = 0;
                break;
            case 100:
                payStep = 0;
                break;
            case 101:
                PaymentState.state = 0;
                PaymentState.dotCounter = 0;
                PaymentState.message = null;
                PaymentState.thread = null;
                break;
            default:
                break;
        }

        // Applies only when entering gameplay from the pause menu. A successful start clears
        // pendingTrack, so this does nothing once the level music above has started.
        if (id == 20 && pendingTrack >= 0 && sceneId == 11) {
            playSound(0, pendingTrack, -1, false);
        }

        sceneFrame = 0;
        prevScene = sceneId;
        sceneId = id;
        // Clearing input stops the key that caused the switch from also acting in the new scene.
        clearInput();
        ResourceUtil.collectGarbage();
    }

    /**
     * Pause menu. Action 0 of sprite 32 plays once as an intro; after it, action 1 loops as a
     * cursor on the row at y 100 + 26 × menuIndex over the intro's last frame, and only then is
     * input read. A tap on the highlighted row confirms, and a tap on another row just moves the
     * cursor there.
     */
    private static void drawMainMenu() {
        boolean updateMenu = false;
        int[] subItems = menuSubItems;
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        if (sceneFrame < getSprite(32).frameCount(0) - 1) {
            getSprite(32).drawAction(screenGraphics, 0, sceneFrame, 0, 0, 0, 0, 0);
        } else {
            getSprite(32).drawAction(screenGraphics, 1, sceneFrame % getSprite(32).frameCount(1), 0,
                    100 + menuIndex * 26, 0, 0, 0);
            getSprite(32).drawAction(screenGraphics, 0, getSprite(32).frameCount(0) - 1, 0, 0, 0, 0, 0);
            updateMenu = true;
        }

        if (updateMenu) {
            setSoftKeys(2, -1);
            if (isKeyPressed(20500)) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = subItems.length - 1;
                }
            } else if (isKeyPressed(41280)) {
                ++menuIndex;
                if (menuIndex >= subItems.length) {
                    menuIndex = 0;
                }
            } else if (!isKeyPressed(327712) && !isLeftSoftKey()
                    && !isTouchInRect(70, 100 + 26 * menuIndex, 100, 26)) {
                for (int i2 = 0; i2 < subItems.length; ++i2) {
                    if (isTouchInRect(70, 100 + i2 * 26, 100, 26)) {
                        menuIndex = i2;
                    }
                }
            } else {
                // Sound stops on any choice; choosing id 7 restarts the level music through
                // setScene(20) from scene 11.
                stopAllSounds();
                if (subItems[menuIndex] == 7) {
                    setScene(20);
                } else if (subItems[menuIndex] == 59) {
                    setScene(36);
                } else if (subItems[menuIndex] == 8) {
                    confirmMode = 0;
                    setScene(13);
                } else if (subItems[menuIndex] == 3) {
                    setScene(14);
                } else if (subItems[menuIndex] == 4) {
                    setScene(15);
                } else if (subItems[menuIndex] == 6) {
                    confirmMode = 1;
                    setScene(13);
                }
            }
        }

    }

    /**
     * Static help page: title text 4 and texts 18..28 spaced 18 px from y 70. Right soft returns
     * to whichever scene opened it.
     */
    private static void drawHelpScreen() {
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        textSets[0].drawText(screenGraphics, textSets[0].texts[4], 120, 40, 17);

        for (int i = 18; i <= 28; ++i) {
            textSets[0].drawText(screenGraphics, textSets[0].texts[i], 120, 70 + 18 * (i - 18), 17);
        }

        setSoftKeys(-1, 4);
        if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(prevScene);
        }

    }

    /**
     * Credits roll texts 38..58 up one pixel a frame inside a 192 px window from y 80. The 21
     * lines span 378 px, so once the offset passes -280 it restarts at 272, just below the window.
     */
    private static void drawCredits() {
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        textSets[0].drawText(screenGraphics, textSets[0].texts[5], 120, 40, 17);
        DrawUtil.setClip(screenGraphics, 0, 80, 240, 192);

        for (int i2 = 38; i2 <= 58; ++i2) {
            textSets[0].drawText(screenGraphics, textSets[0].texts[i2], 120, creditsOffset + 18 * (i2 - 38), 17);
        }

        --creditsOffset;
        if (creditsOffset < -280) {
            creditsOffset = 272;
        }

        DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
        setSoftKeys(-1, 4);
        if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(prevScene);
        }

    }

    /**
     * Two rows: volume (menuIndex 0) and effects on or off (row 1). Mask 49412 (keys -2, -1, '8',
     * '2') swaps rows, and a tap on a label selects it.
     */
    private static void drawSoundSettings() {
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        textSets[0].drawText(screenGraphics, textSets[0].texts[3], 120, 40, 17);
        // The arrows move out by one pixel every other frame and mark the current row at y 130 or
        // 170.
        int arrowShift = (sceneFrame >> 1 & 1) == 0 ? 0 : 1;
        int rowY = menuIndex == 0 ? 130 : 170;
        DrawUtil.drawArrow(screenGraphics, 16711680, 2, 10 - arrowShift, rowY);
        DrawUtil.drawArrow(screenGraphics, 16711680, 3, arrowShift + 225, rowY);
        TextRenderer.drawString(screenGraphics, "\u00c2m thanh:", 75, 120, 20, 16777215);

        // Five volume bars, each 7 px right of the last and 2 px taller: bar 0 is 5 px high at y
        // 129, bar 4 is 13 px high at y 121. Bars below volumeIndex are filled.
        for (int i4 = 0; i4 < 5; ++i4) {
            if (screenGraphics != null) {
                DrawUtil.setColor(screenGraphics, 7893088);
                screenGraphics.drawRect(120 + i4 * 7, 129 - (i4 << 1), 4, 5 + (i4 << 1));
            }

            if (volumeIndex > i4) {
                DrawUtil.fillRectColor(screenGraphics, 120 + i4 * 7, 129 - (i4 << 1), 4, 5 + (i4 << 1), 7893088);
            }
        }

        TextRenderer.drawString(screenGraphics, "T\u00e1c d\u1ee5ng:", 75, 160, 20, 16777215);
        TextRenderer.drawString(screenGraphics, effectsEnabled ? "M\u01a1\u0309" : "\u0110\u00f3ng", 120, 160, 20,
                7893088);
        setSoftKeys(-1, 4);
        if (isKeyPressed(49412)) {
            menuIndex = 1 - menuIndex;
        } else if (isTouchInRect(65, 120, 50, 20)) {
            menuIndex = 0;
        } else if (isTouchInRect(65, 160, 50, 20)) {
            menuIndex = 1;
        }

        // Left (4112: keys -3, '4') lowers volumeIndex and right (8256: keys -4, '6') raises it,
        // clamped to 0..5. Step 0 turns sound off and any higher step turns it on. While sound is
        // on, track 5 plays as a sample at the new level.
        if (menuIndex == 0) {
            if (!isKeyPressed(4112) && !isTouchInRect(0, 120, 40, 20)) {
                if (isKeyPressed(8256) || isTouchInRect(200, 120, 40, 20)) {
                    ++volumeIndex;
                    if (volumeIndex > 5) {
                        volumeIndex = 5;
                    }

                    if (volumeIndex > 0) {
                        soundEnabled = true;
                    }

                    if (!soundEnabled) {
                        stopAllSounds();
                    } else {
                        playSound(1, 5, 1, true);
                    }
                }
            } else {
                --volumeIndex;
                if (volumeIndex < 0) {
                    volumeIndex = 0;
                }

                if (volumeIndex == 0) {
                    soundEnabled = false;
                }

                if (!soundEnabled) {
                    stopAllSounds();
                } else {
                    playSound(1, 5, 1, true);
                }
            }
        } else if (menuIndex == 1 && (isKeyPressed(12368) || isTouchInRect(0, 160, 40, 20)
                || isTouchInRect(200, 160, 40, 20))) {
            // 12368 = 8192 + 4096 + 64 + 16 (key codes -4, -3, '6', '4'), or a touch on either
            // arrow, flips effectsEnabled. That flag gates the gameplay image effect and the zooming
            // caption on the title menu.
            effectsEnabled = !effectsEnabled;
        }

        if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(prevScene);
        }

    }

    /**
     * Story crawl. Each text is drawn wrapped from storyOffset, followed by 15 px, inside a 240 px
     * clip from y 40; the offset drops one pixel a frame. Keys -2 and '8' (33024) or -1 and '2'
     * (16388), pressed or held, jump 20 px, and right soft skips to gameplay.
     */
    private static void drawStory() {
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        screenGraphics.setClip(0, 40, 240, 240);
        int storyY = storyOffset;

        for (int i1 = 0; i1 < GameData.storyTexts.length; ++i1) {
            storyY += TextRenderer.drawStringWrapped(screenGraphics, GameData.storyTexts[i1], 30, storyY, 20, 180, 10,
                    15658666);
            storyY += 15;
        }

        // Once the bottom of the last text has risen above the clip at y 40, the crawl restarts at
        // 280; scrolling back is capped at the same value.
        if (storyY < 40) {
            storyOffset = 280;
        } else if (storyOffset > 280) {
            storyOffset = 280;
        }

        --storyOffset;
        screenGraphics.setClip(0, 0, 240, 320);
        setSoftKeys(-1, 4);
        if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(20);
        } else if (isKeyPressed(33024) || isKeyHeld(33024)) {
            storyOffset -= 20;
        } else if (isKeyPressed(16388) || isKeyHeld(16388)) {
            storyOffset += 20;
        }

    }

    /**
     * Map selection over six nodes. Byte 0 of saveBuffer is the furthest unlocked level, and node
     * modules 6 onward are drawn up to it. Confirm on an unlocked node plays action 1 of uiSprite
     * once and then loads that level; confirm on a locked node only restarts the animation timer.
     */
    private static void drawMapSelect() {
        DrawUtil.clearScreen(screenGraphics);
        boolean updateMap = true;
        if (mapImage != null) {
            DrawUtil.drawImage(screenGraphics, mapImage, 120, 160, 3);
        }

        for (int i1 = 0; i1 <= ResourceUtil.readByte(saveBuffer, 0); ++i1) {
            uiSprite.drawModule(screenGraphics, i1 + 6, 0, 0, 0, 0, 0);
        }

        int frameLen = uiSprite.frameCount(mapAnimFrame);
        int animPhase = sceneFrame % frameLen;
        uiSprite.drawAction(screenGraphics, mapAnimFrame, animPhase, PositionTable.mapXs[mapSelected],
                PositionTable.mapYs[mapSelected], 0, 0, 0);
        screenGraphics.setColor(16777215);
        textSets[0].drawText(screenGraphics, textSets[0].texts[mapNameIds[mapSelected]], 120, 250, 17);
        // Completed levels show their best rank as text 78 + (4 - rank): rank 4 uses text 78 and
        // rank 0 text 82.
        if (ResourceUtil.isFlagSet(cActor.achievements, mapSelected)) {
            textSets[0].drawText(screenGraphics, textSets[0].texts[78 + (4 - cActor.levelRanks[mapSelected])], 190,
                    250, 24);
        }

        textSets[0].drawWrapped(screenGraphics, textSets[0].texts[mapDescIds[mapSelected]], 120, 265, 17, 160);
        // While the confirm animation plays, input is ignored; its last phase starts the loader.
        if (mapAnimFrame == 1) {
            updateMap = false;
            if (animPhase == frameLen - 1) {
                currentLevel = mapSelected;
                setScene(21);
                mapAnimFrame = 0;
            }
        }

        if (updateMap) {
            setSoftKeys(2, 4);
            if (isKeyPressed(16388)) {
                mapSelected = mapSelected + 1 > 5 ? 0 : mapSelected + 1;
            } else if (isKeyPressed(33024)) {
                mapSelected = mapSelected - 1 < 0 ? 5 : mapSelected - 1;
            } else if (!isKeyPressed(4112) && !isKeyPressed(8256)) {
                // sceneFrame is reset so the confirm animation starts at phase 0 and runs its full
                // length before the check above fires.
                if (isKeyPressed(327712) || isLeftSoftKey()) {
                    if (mapSelected <= ResourceUtil.readByte(saveBuffer, 0)) {
                        mapAnimFrame = 1;
                    }

                    sceneFrame = 0;
                } else if (isKeyPressed(131072) || isRightSoftKey()) {
                    setScene(10);
                } else {
                    for (int i5 = 0; i5 <= 5; ++i5) {
                        if (isTouchInRect(PositionTable.mapXs[i5] - 20, PositionTable.mapYs[i5] - 20, 25, 25)) {
                            mapSelected = i5;
                        }
                    }
                }
            }
        }

    }

    private static void drawPrompt() {
        drawFrame(screenGraphics, 75, 135, 90, 50, 11154176, false);
        textSets[0].drawText(screenGraphics, textSets[0].texts[65], 120, 160, 3);
    }

    /**
     * Stats page. The in-game pages form a ring stepped by keys -3 and '4' (4112) or -4 and '6'
     * (8256), or by the tabs at the top corners: stats 30, shop 31, upgrades 32, achievements 35,
     * then back to 30.
     */
    private static void drawStatsScreen() {
        // The last gameplay frame in sceneBuffer is the backdrop; without one, the world is drawn
        // again straight to the screen.
        if (sceneBuffer != null) {
            DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
        } else {
            drawEntitiesBackdrop();
            drawEntities();
        }

        DrawUtil.fillRectColor(screenGraphics, 33, 60, 174, 204, 1118464);
        // Same bar split as the HUD but 14 px wide. With hp 50 there is one full bar and a
        // remainder of 10, clipped to 10 * 14 / 40 = 3 px.
        int fullHp = cActor.hp / 40;
        int partialHp = cActor.hp % 40;
        int fullMp = cActor.mp / 20;
        int partialMp = cActor.mp % 20;
        int barX = 53;

        int i6;
        for (i6 = 0; i6 < cActor.hpBars; ++i6) {
            hudSprite.drawModule(screenGraphics, 10, barX, 56, 0, 0, 0);
            if (i6 < fullHp) {
                hudSprite.drawModule(screenGraphics, 15, barX, 56, 0, 0, 0);
            } else if (i6 == fullHp && partialHp > 0) {
                DrawUtil.setClip(screenGraphics, barX, 0, partialHp * 14 / 40, 320);
                hudSprite.drawModule(screenGraphics, 15, barX, 56, 0, 0, 0);
                DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
            }

            barX += 14;
        }

        // End caps go half a bar left of the next free position, closing each row.
        hudSprite.drawModule(screenGraphics, 11, barX - 7, 56, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 9, 50, 56, 0, 0, 0);
        barX = 53;

        for (i6 = 0; i6 < cActor.mpBars; ++i6) {
            hudSprite.drawModule(screenGraphics, 13, barX, 56, 0, 0, 0);
            if (i6 < fullMp) {
                hudSprite.drawModule(screenGraphics, 16, barX, 56, 0, 0, 0);
            } else if (i6 == fullMp && partialMp > 0) {
                DrawUtil.setClip(screenGraphics, barX, 0, partialMp * 14 / 20, 320);
                hudSprite.drawModule(screenGraphics, 16, barX, 56, 0, 0, 0);
                DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
            }

            barX += 14;
        }

        hudSprite.drawModule(screenGraphics, 14, barX - 7, 56, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 12, 50, 56, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 8, 32, 56, 0, 0, 0);
        drawText(cActor.hp + "/" + cActor.maxHp, 122, 97, 20, 1);
        drawText(cActor.mp + "/" + cActor.maxMp, 130, 125, 20, 1);
        // Attack and crit are both looked up by attackLevel, so one shop upgrade raises both.
        drawNumber(screenGraphics, TextTable.attackValues[cActor.attackLevel], 87, 172, 20, 1);
        drawNumber(screenGraphics, TextTable.defenseValues[cActor.defenseLevel], 152, 172, 20, 1);
        drawNumber(screenGraphics, cActor.killCount, 87, 191, 20, 1);
        drawNumber(screenGraphics, TextTable.critValues[cActor.attackLevel], 152, 191, 20, 1);
        hudSprite.drawAction(screenGraphics, 0, sceneFrame % hudSprite.frameCount(0), 32, 56, 0, 0, 0);
        setSoftKeys(-1, 4);
        if (isKeyPressed(4112) || isTouchInRect(32, 56, 40, 30)) {
            setScene(35);
        } else if (isKeyPressed(8256) || isTouchInRect(168, 56, 40, 30)) {
            setScene(31);
        } else if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(20);
        }

    }

    /**
     * Shop for attack, defence and three skills. Each row shows its level as level + 1 and, below
     * the cap of 8, the cost of the next level. The selected row's change is shown as old value -
     * new value.
     */
    private static void drawShopScreen() {
        if (sceneBuffer != null) {
            DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
        } else {
            drawEntitiesBackdrop();
            drawEntities();
        }

        DrawUtil.fillRectColor(screenGraphics, 33, 60, 174, 204, 1118464);
        hudSprite.drawModule(screenGraphics, 18, 32, 56, 0, 0, 0);
        DrawUtil.fillRectColor(screenGraphics, 33, 111 + 18 * menuIndex, 174, 15, 4801850);
        hudSprite.drawModule(screenGraphics, 17, 32, 56, 0, 0, 0);
        hudSprite.drawAction(screenGraphics, 0, sceneFrame % hudSprite.frameCount(0), 32, 56, 0, 0, 0);
        // Money is right-aligned at x 193; the coin module goes 15 px left of the measured width.
        int moneyWidth = drawNumber(screenGraphics, cActor.money, 193, 96, 24, 1);
        hudSprite.drawModule(screenGraphics, 29, 193 - moneyWidth - 15, 96, 0, 0, 0);
        if (cActor.attackLevel < 8) {
            drawNumber(screenGraphics, cActor.attackLevel + 1, 117, 112, 20, 1);
            drawNumber(screenGraphics, TextTable.attackCosts[cActor.attackLevel + 1], 193, 112, 24, 1);
        } else {
            drawNumber(screenGraphics, cActor.attackLevel + 1, 117, 112, 20, 1);
        }

        if (cActor.defenseLevel < 8) {
            drawNumber(screenGraphics, cActor.defenseLevel + 1, 117, 130, 20, 1);
            drawNumber(screenGraphics, TextTable.defenseCosts[cActor.defenseLevel + 1], 193, 130, 24, 1);
        } else {
            drawNumber(screenGraphics, cActor.defenseLevel + 1, 117, 130, 20, 1);
        }

        if (cActor.skill1Level < 8) {
            drawNumber(screenGraphics, cActor.skill1Level + 1, 117, 148, 20, 1);
            drawNumber(screenGraphics, TextTable.skill1Costs[cActor.skill1Level + 1], 193, 148, 24, 1);
        } else {
            drawNumber(screenGraphics, cActor.skill1Level + 1, 117, 148, 20, 1);
        }

        if (cActor.skill2Level < 8) {
            drawNumber(screenGraphics, cActor.skill2Level + 1, 117, 166, 20, 1);
            drawNumber(screenGraphics, TextTable.skill2Costs[cActor.skill2Level + 1], 193, 166, 24, 1);
        } else {
            drawNumber(screenGraphics, cActor.skill2Level + 1, 117, 166, 20, 1);
        }

        if (cActor.skill3Level < 8) {
            drawNumber(screenGraphics, cActor.skill3Level + 1, 117, 184, 20, 1);
            drawNumber(screenGraphics, TextTable.skill3Costs[cActor.skill3Level + 1], 193, 184, 24, 1);
        } else {
            drawNumber(screenGraphics, cActor.skill3Level + 1, 117, 184, 20, 1);
        }

        int width;
        switch (menuIndex) {
            case 0:
                if (cActor.attackLevel < 8) {
                    // drawText's return value is used as the x where the value that follows is
                    // drawn.
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[13], 44, 209, 20);
                    drawText(TextTable.attackValues[cActor.attackLevel] + "-"
                            + TextTable.attackValues[cActor.attackLevel + 1], width, 209, 20, 5);
                    int width1 = textSets[0].drawText(screenGraphics, textSets[0].texts[14], 44, 227, 20);
                    drawText(TextTable.critValues[cActor.attackLevel] + "%-"
                            + TextTable.critValues[cActor.attackLevel + 1] + "%", width1, 227, 20, 5);
                } else {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[76], 120, 223, 3);
                }
                break;
            case 1:
                if (cActor.defenseLevel < 8) {
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[15], 44, 209, 20);
                    drawText(TextTable.defenseValues[cActor.defenseLevel] + "-"
                            + TextTable.defenseValues[cActor.defenseLevel + 1], width, 209, 20, 5);
                } else {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[76], 120, 223, 3);
                }
                break;
            case 2:
                if (cActor.skill1Level < 8) {
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[16], 44, 209, 20);
                    drawText(TextTable.skill1Power[cActor.skill1Level] + "-"
                            + TextTable.skill1Power[cActor.skill1Level + 1], width, 209, 20, 5);
                    int width2 = textSets[0].drawText(screenGraphics, textSets[0].texts[17], 44, 227, 20);
                    drawText(TextTable.skill1Mana[cActor.skill1Level] + "-"
                            + TextTable.skill1Mana[cActor.skill1Level + 1], width2, 227, 20, 5);
                } else {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[76], 120, 223, 3);
                }
                break;
            case 3:
                if (cActor.skill2Level < 8) {
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[13], 44, 209, 20);
                    drawText(TextTable.skill2Power[cActor.skill2Level] + "-"
                            + TextTable.skill2Power[cActor.skill2Level + 1], width, 209, 20, 5);
                    int width3 = textSets[0].drawText(screenGraphics, textSets[0].texts[17], 44, 227, 20);
                    drawText(TextTable.skill2Mana[cActor.skill2Level] + "-"
                            + TextTable.skill2Mana[cActor.skill2Level + 1], width3, 227, 20, 5);
                } else {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[76], 120, 223, 3);
                }
                break;
            case 4:
                if (cActor.skill3Level < 8) {
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[13], 44, 209, 20);
                    drawText(TextTable.skill3Power[cActor.skill3Level] + "-"
                            + TextTable.skill3Power[cActor.skill3Level + 1], width, 209, 20, 5);
                    int width4 = textSets[0].drawText(screenGraphics, textSets[0].texts[17], 44, 227, 20);
                    drawText(TextTable.skill3Mana[cActor.skill3Level] + "-"
                            + TextTable.skill3Mana[cActor.skill3Level + 1], width4, 227, 20, 5);
                } else {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[76], 120, 223, 3);
                }
                break;
            default:
                break;
        }

        // While the prompt is showing, the next key or tap only dismisses it and is not handled as
        // a menu action.
        if (insufficientFunds) {
            drawPrompt();
        }

        setSoftKeys(2, 4);
        if (insufficientFunds && (anyKeyPressed() || isScreenTapped())) {
            insufficientFunds = false;
        } else if (isKeyPressed(16388)) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 4;
            }
        } else if (isKeyPressed(33024)) {
            ++menuIndex;
            if (menuIndex > 4) {
                menuIndex = 0;
            }
        } else if (isKeyPressed(327712) || isLeftSoftKey()) {
            // A purchase needs money ≥ the cost of level + 1, deducts it and raises the level. If
            // the new skill level needs more mana than the player has, that skill's icon plays its
            // animation into state 1.
            switch (menuIndex) {
                case 0:
                    if (cActor.attackLevel < 8) {
                        if (cActor.money >= TextTable.attackCosts[cActor.attackLevel + 1]) {
                            cActor.money -= TextTable.attackCosts[cActor.attackLevel + 1];
                            ++cActor.attackLevel;
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                case 1:
                    if (cActor.defenseLevel < 8) {
                        if (cActor.money >= TextTable.defenseCosts[cActor.defenseLevel + 1]) {
                            cActor.money -= TextTable.defenseCosts[cActor.defenseLevel + 1];
                            ++cActor.defenseLevel;
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                case 2:
                    if (cActor.skill1Level < 8) {
                        if (cActor.money >= TextTable.skill1Costs[cActor.skill1Level + 1]) {
                            cActor.money -= TextTable.skill1Costs[cActor.skill1Level + 1];
                            ++cActor.skill1Level;
                            if (cActor.mp < TextTable.skill1Mana[cActor.skill1Level]) {
                                banner1Frame = 0;
                                banner1State = 3;
                            }
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                case 3:
                    if (cActor.skill2Level < 8) {
                        if (cActor.money >= TextTable.skill2Costs[cActor.skill2Level + 1]) {
                            cActor.money -= TextTable.skill2Costs[cActor.skill2Level + 1];
                            ++cActor.skill2Level;
                            if (cActor.mp < TextTable.skill2Mana[cActor.skill2Level]) {
                                banner2Frame = 0;
                                banner2State = 3;
                            }
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                case 4:
                    if (cActor.skill3Level < 8) {
                        if (cActor.money >= TextTable.skill3Costs[cActor.skill3Level + 1]) {
                            cActor.money -= TextTable.skill3Costs[cActor.skill3Level + 1];
                            ++cActor.skill3Level;
                            if (cActor.mp < TextTable.skill3Mana[cActor.skill3Level]) {
                                banner3Frame = 0;
                                banner3State = 3;
                            }
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (isKeyPressed(4112) || isTouchInRect(32, 56, 40, 30)) {
            setScene(30);
        } else if (isKeyPressed(8256) || isTouchInRect(168, 56, 40, 30)) {
            setScene(32);
        } else if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(20);
        } else {
            // A tap on a row (18 px apart from y 111) selects it without buying.
            for (int i6 = 0; i6 < 5; ++i6) {
                if (isTouchInRect(32, 111 + i6 * 18, 176, 15)) {
                    menuIndex = i6;
                }
            }
        }

    }

    /**
     * Upgrade page. It counts owned relics and skills from their flag bits for the owned/total
     * lines, sells extra HP bars (up to 10) and MP bars (up to 7) from the cost tables, which also
     * cap the number of purchases, and opens the relic list (33) or skill list (34) from rows 0
     * and 1. Rows here are 19 px apart.
     */
    private static void drawUpgradeScreen() {
        int ownedRelics = 0;
        int ownedSkills = 0;

        int i3;
        for (i3 = 0; i3 < UnitCatalog.relicDefs.length; ++i3) {
            if (ResourceUtil.isFlagSet(cActor.relicFlags, i3)) {
                ++ownedRelics;
            }
        }

        for (i3 = 0; i3 < GameData.skillDefs.length; ++i3) {
            if (ResourceUtil.isFlagSet(cActor.skillFlags, i3)) {
                ++ownedSkills;
            }
        }

        if (sceneBuffer != null) {
            DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
        } else {
            drawEntitiesBackdrop();
            drawEntities();
        }

        DrawUtil.fillRectColor(screenGraphics, 33, 60, 174, 204, 1118464);
        hudSprite.drawModule(screenGraphics, 20, 32, 56, 0, 0, 0);
        DrawUtil.fillRectColor(screenGraphics, 33, 111 + 19 * menuIndex, 174, 15, 4801850);
        hudSprite.drawModule(screenGraphics, 19, 32, 56, 0, 0, 0);
        hudSprite.drawAction(screenGraphics, 0, sceneFrame % hudSprite.frameCount(0), 32, 56, 0, 0, 0);
        int moneyWidth = drawNumber(screenGraphics, cActor.money, 193, 96, 24, 1);
        hudSprite.drawModule(screenGraphics, 29, 193 - moneyWidth - 15, 96, 0, 0, 0);
        drawText(ownedRelics + "/" + UnitCatalog.relicDefs.length, 112, 112, 20, 1);
        drawText(ownedSkills + "/" + GameData.skillDefs.length, 112, 131, 20, 1);
        drawText(cActor.hpBars + "/" + 10, 112, 150, 20, 1);
        if (cActor.hpBars < 10 && cActor.hpUpgrades < UnitCatalog.hpCosts.length) {
            drawNumber(screenGraphics, UnitCatalog.hpCosts[cActor.hpUpgrades], 193, 150, 24, 1);
        }

        drawText(cActor.mpBars + "/" + 7, 112, 169, 20, 1);
        if (cActor.mpBars < 7 && cActor.mpUpgrades < UnitCatalog.mpCosts.length) {
            drawNumber(screenGraphics, UnitCatalog.mpCosts[cActor.mpUpgrades], 193, 169, 24, 1);
        }

        int width;
        switch (menuIndex) {
            case 0:
                textSets[0].drawWrapped(screenGraphics, textSets[0].texts[71], 52, 204, 20, 136);
                break;
            case 1:
                textSets[0].drawWrapped(screenGraphics, textSets[0].texts[72], 52, 204, 20, 136);
                break;
            case 2:
                if (cActor.hpBars >= 10) {
                    textSets[0].drawWrapped(screenGraphics, textSets[0].texts[77], 52, 204, 20, 136);
                } else if (cActor.hpUpgrades < UnitCatalog.hpCosts.length) {
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[9], 52, 204, 20);
                    drawText("40", width, 204, 20, 5);
                } else {
                    textSets[0].drawWrapped(screenGraphics, textSets[0].texts[67], 52, 204, 20, 136);
                }
                break;
            case 3:
                if (cActor.mpBars >= 7) {
                    textSets[0].drawWrapped(screenGraphics, textSets[0].texts[77], 52, 204, 20, 136);
                } else if (cActor.mpUpgrades < UnitCatalog.mpCosts.length) {
                    width = textSets[0].drawText(screenGraphics, textSets[0].texts[10], 52, 204, 20);
                    drawText("20", width, 204, 20, 5);
                } else {
                    textSets[0].drawWrapped(screenGraphics, textSets[0].texts[67], 52, 204, 20, 136);
                }
                break;
            default:
                break;
        }

        if (insufficientFunds) {
            drawPrompt();
        }

        setSoftKeys(2, 4);
        if (insufficientFunds && (anyKeyPressed() || isScreenTapped())) {
            insufficientFunds = false;
        } else if (isKeyPressed(16388)) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (isKeyPressed(33024)) {
            ++menuIndex;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (isKeyPressed(327712) || isLeftSoftKey()) {
            switch (menuIndex) {
                case 0:
                    setScene(33);
                    break;
                case 1:
                    setScene(34);
                    break;
                case 2:
                    if (cActor.hpBars < 10 && cActor.hpUpgrades < UnitCatalog.hpCosts.length) {
                        if (cActor.money >= UnitCatalog.hpCosts[cActor.hpUpgrades]) {
                            cActor.money -= UnitCatalog.hpCosts[cActor.hpUpgrades];
                            ++cActor.hpBars;
                            ++cActor.hpUpgrades;
                            // Assigning the result of += raises the maximum by one 40-point bar
                            // and refills hp to the new maximum.
                            cActor.hp = cActor.maxHp += 40;
                            cActor.addHp(40, false);
                            cActor.refreshStats();
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                case 3:
                    if (cActor.mpBars < 7 && cActor.mpUpgrades < UnitCatalog.mpCosts.length) {
                        if (cActor.money >= UnitCatalog.mpCosts[cActor.mpUpgrades]) {
                            cActor.money -= UnitCatalog.mpCosts[cActor.mpUpgrades];
                            ++cActor.mpBars;
                            ++cActor.mpUpgrades;
                            // The MP purchase likewise raises the maximum by 20 and then sets mp
                            // to the new maximum.
                            cActor.maxMp += 20;
                            cActor.addMp(20, false);
                            cActor.mp = cActor.maxMp;
                            cActor.refreshStats();
                        } else {
                            insufficientFunds = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (isKeyPressed(4112) || isTouchInRect(32, 56, 40, 30)) {
            setScene(31);
        } else if (isKeyPressed(8256) || isTouchInRect(168, 56, 40, 30)) {
            setScene(35);
        } else if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(20);
        } else {
            for (i3 = 0; i3 < 4; ++i3) {
                if (isTouchInRect(32, 111 + i3 * 19, 176, 15)) {
                    menuIndex = i3;
                }
            }
        }

    }

    /**
     * Relic list. Only the panel area is filled and no backdrop is drawn. Four 18 px rows are
     * visible in a 72 px clip from y 105, and unowned relics show text 118. Confirm or either soft
     * key returns to the upgrade page.
     */
    private static void drawInventory() {
        DrawUtil.fillRectColor(screenGraphics, 47, 84, 146, 156, 1118464);
        // Rows are drawn at 105 + 18 × index + inventoryScroll, so the highlight follows the
        // scrolled list.
        int selectionY = 105 + menuIndex * 18 + inventoryScroll;
        DrawUtil.fillRectColor(screenGraphics, 46, selectionY, 148, 18, 4801850);
        hudSprite.drawModule(screenGraphics, 21, 46, 80, 0, 0, 0);
        DrawUtil.setClip(screenGraphics, 0, 105, 240, 72);
        int listY = 105 + inventoryScroll;

        int i4;
        for (i4 = 0; i4 < UnitCatalog.relicDefs.length; ++i4) {
            if (ResourceUtil.isFlagSet(cActor.relicFlags, i4)) {
                textSets[0].drawText(screenGraphics, textSets[0].texts[UnitCatalog.relicDefs[i4][0]], 86, listY + 3,
                        20);
            } else {
                textSets[0].drawText(screenGraphics, textSets[0].texts[118], 86, listY + 3, 20);
            }

            listY += 18;
        }

        DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
        int slotY = 105;

        for (i4 = 0; i4 < 4; ++i4) {
            hudSprite.drawModule(screenGraphics, 22, 66, slotY, 0, 0, 0);
            slotY += 18;
        }

        DrawUtil.fillRectColor(screenGraphics, 176, 105, 1, 72, 9536768);
        // The scroll thumb sits at 105 - (70 × scroll / 18 / n) + 1 and is 280 / n + 1 px tall.
        // With 8 relics and scroll -36, it is at 123 and 36 px tall.
        DrawUtil.fillRectColor(screenGraphics, 175, 105 - 70 * inventoryScroll / 18 / UnitCatalog.relicDefs.length + 1,
                3, 280 / UnitCatalog.relicDefs.length + 1, 16042771);
        if (ResourceUtil.isFlagSet(cActor.relicFlags, menuIndex)) {
            textSets[0].drawWrapped(screenGraphics, textSets[0].texts[UnitCatalog.relicDefs[menuIndex][1]], 53, 210, 6,
                    138);
        } else {
            textSets[0].drawText(screenGraphics, textSets[0].texts[68], 53, 210, 20);
        }

        // Moving keeps menuIndex × 18 + inventoryScroll within 0..54; stepping past either edge
        // shifts the list by one row.
        if (isKeyPressed(16388)) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 0;
            }

            if (menuIndex * 18 + inventoryScroll < 0) {
                inventoryScroll += 18;
            }
        } else if (isKeyPressed(33024)) {
            ++menuIndex;
            if (menuIndex > UnitCatalog.relicDefs.length - 1) {
                menuIndex = UnitCatalog.relicDefs.length - 1;
            }

            if (menuIndex * 18 + inventoryScroll > 54) {
                inventoryScroll -= 18;
            }
        } else if (!isKeyPressed(327712) && !isKeyPressed(131072) && !isLeftSoftKey() && !isRightSoftKey()) {
            // The down arrow at (168, 157) works until the last four rows are in view, and the up
            // arrow at (168, 105) while the list is scrolled. A tap on a visible row maps back to
            // its index through -inventoryScroll / 18.
            if (inventoryScroll > -(UnitCatalog.relicDefs.length - 4) * 18 && isTouchInRect(168, 157, 20, 20)) {
                ++menuIndex;
                if (menuIndex > UnitCatalog.relicDefs.length - 1) {
                    menuIndex = UnitCatalog.relicDefs.length - 1;
                }

                inventoryScroll -= 18;
            } else if (inventoryScroll < 0 && isTouchInRect(168, 105, 20, 20)) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 0;
                }

                inventoryScroll += 18;
            } else {
                for (i4 = 0; i4 < 4; ++i4) {
                    if (isTouchInRect(46, 105 + i4 * 18, 110, 18)) {
                        menuIndex = -inventoryScroll / 18 + i4;
                    }
                }
            }
        } else {
            setScene(32);
        }

    }

    /**
     * Skills in a two-column grid: even indices on the left (x 76), odd on the right (x 141), row
     * = index >> 1 at 18 px. Index 5 is row 2, right column, at y 141.
     */
    private static void drawSkillScreen() {
        DrawUtil.fillRectColor(screenGraphics, 47, 84, 146, 156, 1118464);
        int columnX = (menuIndex & 1) == 0 ? 56 : 121;
        int rowY = 105 + (menuIndex >> 1) * 18;
        DrawUtil.fillRectColor(screenGraphics, columnX, rowY, 65, 18, 4801850);
        hudSprite.drawModule(screenGraphics, 23, 46, 80, 0, 0, 0);

        int i3;
        for (i3 = 0; i3 < GameData.skillDefs.length; ++i3) {
            int itemX = (i3 & 1) == 0 ? 76 : 141;
            int itemY = 105 + (i3 >> 1) * 18;
            if (ResourceUtil.isFlagSet(cActor.skillFlags, i3)) {
                textSets[0].drawText(screenGraphics, textSets[0].texts[GameData.skillDefs[i3][1]], itemX, itemY, 20);
            } else {
                textSets[0].drawText(screenGraphics, textSets[0].texts[118], itemX, itemY + 3, 20);
            }

            hudSprite.drawModule(screenGraphics, 24, itemX - 20, itemY, 0, 0, 0);
        }

        if (ResourceUtil.isFlagSet(cActor.skillFlags, menuIndex)) {
            textSets[0].drawWrapped(screenGraphics, textSets[0].texts[GameData.skillDefs[menuIndex][2]], 53, 210, 6,
                    138);
        } else {
            textSets[0].drawText(screenGraphics, textSets[0].texts[69], 53, 210, 6);
        }

        // Up and down move by 2 within the same column; left and right move by 1 only inside the
        // row, with a right move needing an odd neighbour to exist.
        if (isKeyPressed(16388)) {
            if (menuIndex - 2 >= 0) {
                menuIndex -= 2;
            }
        } else if (isKeyPressed(33024)) {
            if (menuIndex + 2 < GameData.skillDefs.length) {
                menuIndex += 2;
            }
        } else if (isKeyPressed(4112)) {
            if ((menuIndex & 1) != 0) {
                --menuIndex;
            }
        } else if (isKeyPressed(8256)) {
            if ((menuIndex & 1) == 0 && menuIndex + 1 < GameData.skillDefs.length) {
                ++menuIndex;
            }
        } else if (!isKeyPressed(327712) && !isKeyPressed(131072) && !isLeftSoftKey() && !isRightSoftKey()) {
            for (i3 = 0; i3 < GameData.skillDefs.length; ++i3) {
                if (isTouchInRect((i3 & 1) == 0 ? 76 : 141, 105 + (i3 >> 1) * 18, 65, 18)) {
                    menuIndex = i3;
                }
            }
        } else {
            setScene(32);
        }

    }

    /**
     * Five 18 px rows are visible (clip 93–183). achievementScroll is 0 or a negative multiple of 18,
     * and menuIndex * 18 + achievementScroll stays within 0..72. The thumb math matches drawInventory
     * with a 90 px track: 440 = 5 × 88.
     */
    private static void drawAchievementScreen() {
        if (sceneBuffer != null) {
            DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
        } else {
            drawEntitiesBackdrop();
            drawEntities();
        }

        DrawUtil.fillRectColor(screenGraphics, 33, 60, 174, 204, 1118464);
        hudSprite.drawModule(screenGraphics, 27, 32, 56, 0, 0, 0);
        // The highlight is placed with the same scroll as the rows, 3 px above their text
        // baseline.
        DrawUtil.fillRectColor(screenGraphics, 33, 93 + 18 * menuIndex + achievementScroll, 174, 15, 4801850);
        hudSprite.drawModule(screenGraphics, 25, 32, 56, 0, 0, 0);
        hudSprite.drawAction(screenGraphics, 0, sceneFrame % hudSprite.frameCount(0), 32, 56, 0, 0, 0);
        DrawUtil.setClip(screenGraphics, 0, 93, 240, 90);
        int rowY = 0;

        int i2;
        for (i2 = 0; i2 < GameData.achievementDefs.length; ++i2) {
            if (ResourceUtil.isFlagSet(cActor.achievements, i2)) {
                textSets[0].drawText(screenGraphics, textSets[0].texts[GameData.achievementDefs[i2][0]], 120,
                        rowY + 96 + achievementScroll, 17);
            } else {
                textSets[0].drawText(screenGraphics, textSets[0].texts[118], 120, rowY + 96 + achievementScroll, 17);
            }

            rowY += 18;
        }

        DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
        int slotY = 92;

        for (i2 = 0; i2 < 5; ++i2) {
            hudSprite.drawModule(screenGraphics, 26, 55, slotY, 0, 0, 0);
            slotY += 18;
        }

        DrawUtil.fillRectColor(screenGraphics, 185, 93, 1, 90, 9536768);
        DrawUtil.fillRectColor(screenGraphics, 184, 93 - 88 * achievementScroll / 18 / GameData.achievementDefs.length + 1,
                3, 440 / GameData.achievementDefs.length + 1, 16042771);
        if (ResourceUtil.isFlagSet(cActor.achievements, menuIndex)) {
            textSets[0].drawWrapped(screenGraphics, textSets[0].texts[GameData.achievementDefs[menuIndex][1]], 120,
                    223, 3, 146);
        } else {
            textSets[0].drawText(screenGraphics, textSets[0].texts[70], 120, 223, 3);
        }

        setSoftKeys(-1, 4);
        if (isKeyPressed(16388)) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 0;
            }

            if (menuIndex * 18 + achievementScroll < 0) {
                achievementScroll += 18;
            }
        } else if (isKeyPressed(33024)) {
            ++menuIndex;
            if (menuIndex > GameData.achievementDefs.length - 1) {
                menuIndex = GameData.achievementDefs.length - 1;
            }

            if (menuIndex * 18 + achievementScroll > 72) {
                achievementScroll -= 18;
            }
        } else if (isKeyPressed(4112) || isTouchInRect(32, 56, 40, 30)) {
            setScene(32);
        } else if (isKeyPressed(8256) || isTouchInRect(168, 56, 40, 30)) {
            setScene(30);
        } else if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(20);
        } else if (achievementScroll > -(GameData.achievementDefs.length - 5) * 18 && isTouchInRect(177, 163, 20, 20)) {
            ++menuIndex;
            if (menuIndex > GameData.achievementDefs.length - 1) {
                menuIndex = GameData.achievementDefs.length - 1;
            }

            achievementScroll -= 18;
        } else if (achievementScroll < 0 && isTouchInRect(177, 93, 20, 20)) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 0;
            }

            achievementScroll += 18;
        } else {
            // A tap on a visible row maps back to its index through -achievementScroll / 18.
            for (i2 = 0; i2 < 5; ++i2) {
                if (isTouchInRect(32, 93 + i2 * 18, 133, 15)) {
                    menuIndex = -achievementScroll / 18 + i2;
                }
            }
        }

    }

    /**
     * Subscription offers. Each GameData.shopOffers row holds a text id, a description id and the
     * sms offer index. Confirm stores that index in smsIndex and opens the info form unless the
     * offer's message count is already reached.
     */
    private static void drawSubscriptionScreen() {
        if (sceneBuffer != null) {
            DrawUtil.drawImage(screenGraphics, sceneBuffer, 0, 0, 0);
        } else {
            drawEntitiesBackdrop();
            drawEntities();
        }

        DrawUtil.fillRectColor(screenGraphics, 33, 60, 174, 204, 1118464);
        DrawUtil.fillRectColor(screenGraphics, 33, 93 + 18 * menuIndex, 174, 15, 4801850);
        hudSprite.drawModule(screenGraphics, 28, 32, 56, 0, 0, 0);
        int rowY = 96;

        for (int i2 = 0; i2 < GameData.shopOffers.length; ++i2) {
            textSets[0].drawText(screenGraphics, textSets[0].texts[GameData.shopOffers[i2][0]], 87, rowY, 17);
            // The price is hidden for the attack offer (index 2) once attack is capped at 8, and
            // for offer 3 once it has been bought.
            if ((cActor.attackLevel < 8 || GameData.shopOffers[i2][2] != 2)
                    && (GameData.shopOffers[i2][2] != 3 || !hasPurchasedA)) {
                drawNumber(screenGraphics, ((int[]) null)[GameData.shopOffers[i2][2]], 158, rowY, 24, 5);
                textSets[0].drawText(screenGraphics, textSets[0].texts[284], 178, rowY, 24);
            }

            rowY += 18;
        }

        textSets[0].drawWrapped(screenGraphics, textSets[0].texts[GameData.shopOffers[menuIndex][1]], 120, 220, 3,
                156);
        if (menuIndex == 0) {
            drawText(new StringBuffer().append("S\u1ed1 l\u01b0\u1ee3ng c\u00f2n l\u1ea1i c\u1ee7a").append(bonusCount)
                    .toString(), 120, 249, 33, 5);
        }

        setSoftKeys(2, 4);
        if (isKeyPressed(327712) || isLeftSoftKey()) {
            smsIndex = GameData.shopOffers[menuIndex][2];
            if (!hasEnoughSms(smsIndex)) {
                setScene(80);
                return;
            }
        } else if (isKeyPressed(16388)) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = GameData.shopOffers.length - 1;
            }
        } else if (isKeyPressed(33024)) {
            ++menuIndex;
            if (menuIndex >= GameData.shopOffers.length) {
                menuIndex = 0;
            }
        } else if (isKeyPressed(131072) || isRightSoftKey()) {
            setScene(20);
        }

    }

    /**
     * Scores the level once, then animates the result panel; returns true only when the rank
     * animation has finished.
     */
    private static boolean drawLevelResult() {
        int i1;
        // Scoring runs while rewardScore is still 0, as setScene(23) leaves it. Each table awards
        // only its first matching tier, and the loop breaks on the match. If playTime is within
        // the level's second time limit, timeScores[6][1] is added.
        if (rewardScore == 0) {
            for (i1 = 0; i1 < GameData.timeScores[0].length; ++i1) {
                if (cActor.playTime <= GameData.timeScores[currentLevel][i1]) {
                    rewardScore += GameData.timeScores[6][i1];
                    break;
                }
            }

            // hpScores holds (percent, points) pairs. With maxHp 200 and a first pair of (80,
            // points), hp 160 or more earns that pair's points.
            for (i1 = 0; i1 < GameData.hpScores.length; i1 += 2) {
                if (cActor.hp >= cActor.maxHp * GameData.hpScores[i1] / 100) {
                    rewardScore += GameData.hpScores[i1 + 1];
                    break;
                }
            }

            for (i1 = 0; i1 < GameData.killScores.length; i1 += 2) {
                if (cActor.killCount >= GameData.killScores[i1]) {
                    rewardScore += GameData.killScores[i1 + 1];
                    break;
                }
            }

            for (i1 = 0; i1 < GameData.hitScores.length; i1 += 2) {
                if (cActor.hitsTaken <= GameData.hitScores[i1]) {
                    rewardScore += GameData.hitScores[i1 + 1];
                    break;
                }
            }

            if (cActor.penaltyCount == 0) {
                rewardScore += GameData.bonusScores[3];
            }

            if (cActor.bonusFlag) {
                rewardScore += GameData.bonusScores[0];
            }

            if (cActor.killCount >= 200) {
                rewardScore += GameData.bonusScores[2];
            } else if (cActor.killCount >= 100) {
                rewardScore += GameData.bonusScores[1];
            }

            // Thresholds run upward, so the highest one reached gives rankIndex 1..4; below the
            // first one gives 0.
            if (rewardScore >= GameData.rankThresholds[3]) {
                rankIndex = 4;
            } else if (rewardScore >= GameData.rankThresholds[2]) {
                rankIndex = 3;
            } else if (rewardScore >= GameData.rankThresholds[1]) {
                rankIndex = 2;
            } else if (rewardScore >= GameData.rankThresholds[0]) {
                rankIndex = 1;
            } else {
                rankIndex = 0;
            }

            // Only a better rank replaces the stored one, and saveAchievement(-1) then saves ranks
            // and statistics without adding an achievement.
            if (cActor.levelRanks[currentLevel] < rankIndex) {
                cActor.levelRanks[currentLevel] = (byte) rankIndex;
            }

            saveAchievement(-1);
            boolean allRank3 = true;
            boolean allRank4 = true;

            // Achievement 11 needs rank ≥ 3 on all six levels and 12 needs rank 4 on all six; each
            // is awarded only once.
            for (int i3 = 0; i3 < 6; ++i3) {
                if (cActor.levelRanks[i3] < 4) {
                    allRank4 = false;
                }

                if (cActor.levelRanks[i3] < 3) {
                    allRank3 = false;
                }
            }

            if (!ResourceUtil.isFlagSet(cActor.achievements, 12) && allRank4) {
                saveAchievement(12);
            }

            if (!ResourceUtil.isFlagSet(cActor.achievements, 11) && allRank3) {
                saveAchievement(11);
            }
        }

        DrawUtil.fillTranslucentRect(screenGraphics, 0, 60, panelWidth, 180, 0, panelAlpha);
        if (lineImage != null) {
            DrawUtil.setColor(screenGraphics, 11184810);
            DrawUtil.drawLine(screenGraphics, 0, 60, panelWidth, 60);
            DrawUtil.drawLine(screenGraphics, 0, 240, panelWidth, 240);
            DrawUtil.drawImage(screenGraphics, lineImage, panelWidth - 240, 60, 0);
            DrawUtil.drawImage(screenGraphics, lineImage, panelWidth - 240, 240, 0);
        }

        // The panel slides in 60 px per frame to 240 while panelAlpha rises by 40
        // to 180.
        if (panelWidth < 240) {
            panelWidth += 60;
        } else if (panelWidth > 240) {
            panelWidth = 240;
        }

        if (panelAlpha < 180) {
            panelAlpha += 40;
        } else if (panelAlpha > 180) {
            panelAlpha = 180;
        }

        // Once the panel is fully open, action 0 of sprite 30 plays, and after it the counters run
        // in order: time, hp percentage, kills, hits. Each counter adds (target >> 4) + 1 per
        // frame, so it needs at most about 17 frames; with playTime 150 it steps by 10 and
        // finishes in 15.
        if (panelWidth == 240 && panelAlpha == 180) {
            getSprite(30).drawAction(screenGraphics, 0, panelAnim, 10, 65, 0, 0, 0);
            if (panelAnim < getSprite(30).frameCount(0) - 1) {
                ++panelAnim;
            } else {
                // Formats seconds as mm:ss with leading zeros: 75 gives "01:15".
                String timeStr = (playedSeconds / 60 < 10 ? "0" + (playedSeconds / 60) : "" + playedSeconds / 60)
                        + ":" + (playedSeconds % 60 < 10 ? "0" + (playedSeconds % 60) : "" + playedSeconds % 60);
                drawText(timeStr, 95, 108, 20, 1);
                playedSeconds += (cActor.playTime >> 4) + 1;
                if (playedSeconds >= cActor.playTime) {
                    playedSeconds = cActor.playTime;
                }

                if (playedSeconds == cActor.playTime) {
                    drawText(progressPercent + "%", 95, 124, 20, 1);
                    progressPercent += (cActor.hp >> 4) + 1;
                    if (progressPercent >= cActor.hp * 100 / cActor.maxHp) {
                        progressPercent = cActor.hp * 100 / cActor.maxHp;
                    }
                }

                if (playedSeconds == cActor.playTime && progressPercent == cActor.hp * 100 / cActor.maxHp) {
                    if (shownKills <= 999) {
                        drawNumber(screenGraphics, shownKills, 95, 139, 20, 1);
                    } else {
                        drawNumber(screenGraphics, 999, 95, 139, 20, 1);
                    }

                    shownKills += (cActor.killCount >> 4) + 1;
                    if (shownKills >= cActor.killCount) {
                        shownKills = cActor.killCount;
                    }
                }

                if (playedSeconds == cActor.playTime && progressPercent == cActor.hp * 100 / cActor.maxHp
                        && shownKills == cActor.killCount) {
                    drawNumber(screenGraphics, cActor.hitsTaken, 95, 154, 20, 1);
                    shownHits += (cActor.hitsTaken >> 4) + 1;
                    if (shownHits >= cActor.hitsTaken) {
                        shownHits = cActor.hitsTaken;
                    }
                }

                // Bonus lines stack 16 px apart from y 174, so the third one shown lands at y 206.
                int rowY = 174;
                if (cActor.bonusFlag) {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[313], 95, 174, 6);
                    rowY += 16;
                }

                if (cActor.killCount >= 200) {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[315], 95, rowY, 6);
                    rowY += 16;
                } else if (cActor.killCount >= 100 && cActor.killCount < 200) {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[314], 95, rowY, 6);
                    rowY += 16;
                }

                if (cActor.penaltyCount == 0) {
                    textSets[0].drawText(screenGraphics, textSets[0].texts[316], 95, rowY, 6);
                }

                // Once every counter has reached its target, the rank action 1 + rankIndex plays;
                // after its last frame the blinking prompt shows and the method reports that the
                // panel is done.
                if (playedSeconds == cActor.playTime && progressPercent == cActor.hp * 100 / cActor.maxHp
                        && shownKills == cActor.killCount && shownHits == cActor.hitsTaken) {
                    int rankAction = 1 + rankIndex;
                    getSprite(30).drawAction(screenGraphics, rankAction, rankFrame, 150, 125, 0, 0, 0);
                    if (rankFrame >= getSprite(30).frameCount(rankAction) - 1) {
                        if (sceneFrame % 10 > 5) {
                            TextRenderer.drawString(screenGraphics,
                                    "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 230,
                                    3, 15393194);
                        }

                        return true;
                    }

                    ++rankFrame;
                }
            }
        }

        return false;
    }

    /**
     * Queues a popup; it is dropped when five are already waiting.
     */
    public static void addPopup(short[] popupData) {
        if (popupCount < 5) {
            popupQueue[popupCount] = popupData;
            ++popupCount;
        }

    }

    /**
     * Shows the head of the queue for 100 frames. A new head starts with popupTimer 0, so the
     * first call arms it at x -50, y -240. The line images slide in 60 px a frame (four frames),
     * then the text scrolls right, 10 px a frame until x 40 and 2 px after. When the timer
     * expires, the queue shifts by one.
     */
    private static void drawPopup() {
        if (popupCount > 0) {
            if (popupTimer > 0) {
                if (popupY < 0) {
                    popupY += 60;
                    if (popupY > 0) {
                        popupY = 0;
                    }
                } else if (popupY > 0) {
                    popupY = 0;
                } else if (popupY == 0) {
                    DrawUtil.fillTranslucentRect(screenGraphics, 0, 260, 240, 20, 2953737, 200);
                    textSets[0].drawText(screenGraphics, popupQueue[0], popupX, 270, 6);
                    if (popupX < 40) {
                        popupX += 10;
                    } else {
                        popupX += 2;
                    }
                }

                if (lineImage != null) {
                    DrawUtil.drawImage(screenGraphics, lineImage, popupY, 260, 0);
                    DrawUtil.drawImage(screenGraphics, lineImage, popupY, 280, 0);
                }

                --popupTimer;
                if (popupTimer <= 0) {
                    for (int i1 = 0; i1 < popupCount - 1; ++i1) {
                        popupQueue[i1] = popupQueue[i1 + 1];
                    }

                    --popupCount;
                }
            } else {
                popupX = -50;
                popupY = -240;
                popupTimer = 100;
            }
        }

    }

    /**
     * Draws HUD modules as soft-key labels at the bottom corners; -1 leaves a side empty. Only
     * drawing happens here, and each scene tests the keys itself.
     */
    public static void setSoftKeys(int leftId, int rightId) {
        if (leftId != -1) {
            hudSprite.drawModule(screenGraphics, leftId, 0, 305, 0, 0, 0);
        }

        if (rightId != -1) {
            hudSprite.drawModule(screenGraphics, rightId, 222, 305, 0, 0, 0);
        }

    }

    /**
     * Fills the inside 2 px in from each edge, then draws edge and corner modules of the HUD
     * sprite clipped to the frame. The optional tab is drawn centred on the top edge after the
     * clip is reset, so it can stick out of the frame.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h, int color, boolean withTab) {
        DrawUtil.setClip(graphics, x, y, w, h);
        DrawUtil.fillRectColor(screenGraphics, x + 2, y + 2, w - 4, h - 4, color);
        hudSprite.drawModule(screenGraphics, 31, x, y, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 34, x, y + h, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 37, x, y, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 38, x + w, y, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 32, x, y, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 33, x + w, y, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 35, x, y + h, 0, 0, 0);
        hudSprite.drawModule(screenGraphics, 36, x + w, y + h, 0, 0, 0);
        DrawUtil.setClip(screenGraphics, 0, 0, 240, 320);
        if (withTab) {
            hudSprite.drawModule(screenGraphics, 39, x + (w >> 1), y, 0, 0, 0);
        }

    }

    /**
     * Converts value with ordinary int-to-string formatting and returns drawText's width, which
     * the shop uses to place the coin icon left of a right-aligned amount.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int anchor, int fontSize) {
        return drawText(value + "", x, y, anchor, fontSize);
    }

    // draws digits and a few symbols from the glyph sprite, other characters with the system font
    private static int drawText(String text, int x, int y, int anchor, int fontSize) {
        // For each fontSize, metrics holds the module index of glyph '0' in sprite 28, the line
        // height used for vertical anchoring, and extra spacing after each glyph (0 for every size
        // here). fontSize 1 draws '7' as module 17 and fontSize 5 as 61; any other size leaves all
        // three at 0.
        int[] metrics = new int[3];
        switch (fontSize) {
            case 0:
                metrics[0] = 0;
                metrics[1] = 10;
                metrics[2] = 0;
                break;
            case 1:
                metrics[0] = 10;
                metrics[1] = 10;
                metrics[2] = 0;
                break;
            case 2:
                metrics[0] = 43;
                metrics[1] = 20;
                metrics[2] = 0;
                break;
            case 3:
                metrics[0] = 23;
                metrics[1] = 20;
                metrics[2] = 0;
                break;
            case 4:
                metrics[0] = 33;
                metrics[1] = 20;
                metrics[2] = 0;
                break;
            case 5:
                metrics[0] = 54;
                metrics[1] = 10;
                metrics[2] = 0;
                break;
            default:
                break;
        }

        // The BOTTOM, RIGHT, VCENTER and HCENTER anchor bits are the
        // only ones that need the text measured. Other anchors skip measuring, and the method then
        // returns the width left by the previous call.
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            textWidthMax = 0;
            textHeight = metrics[1];
            int lineWidth = 0;

            for (int i7 = 0; i7 < text.length(); ++i7) {
                char charAt = text.charAt(i7);
                // Only '0'..'9' give a digit in 0..9. fontSize 1 also has glyphs for '/', ':' and
                // '%', sizes 2..4 for one further character, and size 5 for '-' and '%'. All other
                // characters are measured and drawn with the system font.
                int digit = charAt - 48;
                int glyph;
                if (digit >= 0 && digit <= 9) {
                    glyph = digit + metrics[0];
                } else if (fontSize == 1) {
                    if (charAt == '/') {
                        glyph = 20;
                    } else if (charAt == ':') {
                        glyph = 21;
                    } else {
                        if (charAt != '%') {
                            lineWidth += TextRenderer.font.charWidth(charAt);
                            continue;
                        }

                        glyph = 22;
                    }
                } else if (fontSize == 2 || fontSize == 3 || fontSize == 4) {
                    if (charAt == '\u65a9') {
                        glyph = 53;
                    } else {
                        lineWidth += TextRenderer.font.charWidth(charAt);
                        continue;
                    }
                } else if (fontSize == 5) {
                    if (charAt == '-') {
                        glyph = 64;
                    } else {
                        if (charAt != '%') {
                            lineWidth += TextRenderer.font.charWidth(charAt);
                            continue;
                        }

                        glyph = 65;
                    }
                } else {
                    lineWidth += TextRenderer.font.charWidth(charAt);
                    continue;
                }

                // Glyph width is the module's width byte read unsigned. fontSize 1 glyphs are
                // packed one pixel tighter, both here and while drawing, so measuring and drawing
                // agree.
                int module = getSprite(28).moduleIndex(glyph, 0);
                lineWidth += (getSprite(28).moduleWidths[module] & 255) + metrics[2];
                if (fontSize == 1) {
                    --lineWidth;
                }
            }

            if (lineWidth > textWidthMax) {
                textWidthMax = lineWidth;
            }

            // For RIGHT | TOP (anchor 24) at x 193 with a 30 px number, drawing starts at x 163.
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= textWidthMax;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= textWidthMax >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= textHeight >> 1;
            }
        }

        int penX = x;
        int penY = y;

        // The drawing pass walks the same cases as the measuring pass; system-font characters are
        // drawn white, anchored top-left, at the pen position.
        for (int i7 = 0; i7 < text.length(); ++i7) {
            char charAt = text.charAt(i7);
            int digit = charAt - 48;
            int glyph;
            if (digit >= 0 && digit <= 9) {
                glyph = digit + metrics[0];
            } else if (fontSize == 1) {
                if (charAt == '/') {
                    glyph = 20;
                } else if (charAt == ':') {
                    glyph = 21;
                } else {
                    if (charAt != '%') {
                        TextRenderer.drawString(screenGraphics, "" + charAt, penX, penY, 0, 16777215);
                        penX += TextRenderer.font.charWidth(charAt);
                        continue;
                    }

                    glyph = 22;
                }
            } else if (fontSize == 2 || fontSize == 3 || fontSize == 4) {
                if (charAt == '\u65a9') {
                    glyph = 53;
                } else {
                    TextRenderer.drawString(screenGraphics, "" + charAt, penX, penY, 0, 16777215);
                    penX += TextRenderer.font.charWidth(charAt);
                    continue;
                }
            } else if (fontSize == 5) {
                if (charAt == '-') {
                    glyph = 64;
                } else {
                    if (charAt != '%') {
                        TextRenderer.drawString(screenGraphics, "" + charAt, penX, penY, 0, 16777215);
                        penX += TextRenderer.font.charWidth(charAt);
                        continue;
                    }

                    glyph = 65;
                }
            } else {
                TextRenderer.drawString(screenGraphics, "" + charAt, penX, penY, 0, 16777215);
                penX += TextRenderer.font.charWidth(charAt);
                continue;
            }

            getSprite(28).drawModule(screenGraphics, glyph, penX, penY, 0, 0, 0);
            penX += (getSprite(28).moduleWidths[getSprite(28).moduleIndex(glyph, 0)] & 255) + metrics[2];
            if (fontSize == 1) {
                --penX;
            }
        }

        return textWidthMax;
    }

    /**
     * Retry screen. Fireworks spawn every 8 frames at random points in x 60..200 and y 145..175
     * and update every 4 frames. Once no explosion is active, action 0 of sprite 31 plays and then
     * holds its last frame while a blinking prompt waits for a key or tap.
     */
    private static void drawRetryScreen() {
        boolean animationDone = false;
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        if ((sceneFrame & 7) == 0) {
            EffectsManager.spawnFirework(ResourceUtil.random(60, 200), ResourceUtil.random(145, 175));
        }

        EffectsManager.drawFireworks(screenGraphics);
        if ((sceneFrame & 3) == 0) {
            EffectsManager.updateFireworks();
        }

        if (!EffectsManager.explosionActive) {
            if (retryFrame < getSprite(31).frameCount(0) - 1) {
                ++retryFrame;
                getSprite(31).drawAction(screenGraphics, 0, retryFrame, 0, 0, 0, 0, 0);
            } else {
                getSprite(31).drawAction(screenGraphics, 0, getSprite(31).frameCount(0) - 1, 0, 0, 0, 0, 0);
                if ((sceneFrame & 7) > 4) {
                    TextRenderer.drawString(screenGraphics,
                            "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 220, 3,
                            15393194);
                }

                animationDone = true;
            }
        }

        if (animationDone && (anyKeyPressed() || isScreenTapped())) {
            int i2;
            for (i2 = 0; i2 < entityCount; ++i2) {
                if (entities[i2] != null) {
                    // Resets the level's entities: removeOnRetry ones are removed; type 3 resets
                    // when in state 2 and otherwise wakes; type 2 wakes; type 4 clears its counter
                    // and trigger; the listed types that are active go back to their spawn point,
                    // dormant and marked respawned.
                    if (entities[i2].removeOnRetry) {
                        removeEntity(entities[i2]);
                    } else if (entities[i2].type == 3) {
                        if (entities[i2].state == 2) {
                            entities[i2].reset(false);
                        } else {
                            entities[i2].dormant = false;
                        }
                    } else if (entities[i2].type == 2) {
                        entities[i2].dormant = false;
                    } else if (entities[i2].type == 4) {
                        entities[i2].counter = 0;
                        entities[i2].triggered = false;
                    } else if ((entities[i2].type == 10 || entities[i2].type == 12 || entities[i2].type == 11
                            || entities[i2].type == 13 || entities[i2].type == 20 || entities[i2].type == 21
                            || entities[i2].type == 22 || entities[i2].type == 23) && !entities[i2].dormant) {
                        entities[i2].respawned = true;
                        entities[i2].dormant = true;
                        entities[i2].alwaysActive = false;
                        entities[i2].posX = entities[i2].spawnX;
                        entities[i2].posY = entities[i2].spawnY;
                    }
                }
            }

            // Restores the snapshot startLevel took on entry. savedPlayerX and savedPlayerY hold the
            // player's posX and posY; the other fields hold the upgrade levels, money and bar
            // counts.
            levelTitleId = savedLevelTitleId;
            player.posX = savedPlayerX;
            player.posY = savedPlayerY;
            cActor.attackLevel = savedAttackLevel;
            cActor.defenseLevel = savedDefenseLevel;
            cActor.skill1Level = savedSkill1Level;
            cActor.skill2Level = savedSkill2Level;
            cActor.skill3Level = savedSkill3Level;
            cActor.money = savedMoney;
            cActor.hpBars = savedHpBars;
            cActor.mpBars = savedMpBars;
            cActor.hpUpgrades = savedHpUpgrades;
            cActor.mpUpgrades = savedMpUpgrades;

            for (i2 = 0; i2 <= 0; ++i2) {
                cActor.levelFlags[i2] = savedFlags[i2];
            }

            // startLevel(false) skips the intro and keeps playTime, kills and hits from the failed
            // attempt, then takes a new snapshot from the restored values.
            player.resetState();
            player.setAction(0, false, false);
            startLevel(false);
            playLevelMusic();
            setScene(20);
        }

    }

    /**
     * Level order: 0 saves 1 as unlocked and then loads level 7; 7 returns to the map at level 1;
     * 1..4 move to the next level on the map; 5 returns to the title with level 0 current; 6 opens
     * the map at level 0. saveProgress only raises the unlocked level, so setting level 0 after
     * finishing level 5 keeps what was unlocked.
     */
    private static void advanceLevel() {
        clearLevel();
        if (currentLevel == 6) {
            currentLevel = 0;
            saveProgress();
            setScene(12);
        } else if (currentLevel == 0) {
            currentLevel = 1;
            saveProgress();
            currentLevel = 7;
            setScene(21);
        } else if (currentLevel == 7) {
            currentLevel = 1;
            saveProgress();
            setScene(12);
        } else if (currentLevel == 5) {
            currentLevel = 0;
            saveProgress();
            setScene(10);
        } else {
            ++currentLevel;
            saveProgress();
            setScene(12);
        }

    }

    /**
     * Resets the camera, effects, HUD, dialog and tutorial state for a level start. A fresh start
     * also sets up the intro pan and the fade-in and zeroes the per-level counters used for
     * scoring.
     */
    private static void startLevel(boolean fresh) {
        prevCameraX = cameraX;
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraDY = 0;
        cameraDX = 0;
        cameraFrozen = false;
        followSpeed = 0;
        // levelIntro is still false here on a first load, so this snaps the camera to the player;
        // the fresh branch then moves it to the intro's start at x introCamera[level][0], y -100.
        updateCamera(cameraResetMask);
        cActor.resetLevelState();
        EffectsManager.explosionActive = false;
        EffectsManager.sparkActive = false;
        EffectsManager.flashMode = 0;
        EffectsManager.overlayMode = 0;
        EffectsManager.frontEffect = 0;
        EffectsManager.backEffect = 0;
        EffectsManager.blurEnabled = false;
        EffectsManager.waveEnabled = false;
        // Default fade for retries: from 0 towards 160 in steps of 20. A fresh start overrides it
        // to begin at 100 in steps of 10.
        EffectsManager.fadeMax = 160;
        EffectsManager.fadeLevel = 0;
        EffectsManager.fadeSpeed = 20;
        EffectsManager.fadeActive = true;
        cActor.cutsceneActive = false;
        cActor.cutsceneStep = 0;
        cameraReset = true;
        panelOpen = false;
        bossEntity = null;
        // Each skill icon starts in state 1 when the player's mana is below that skill's cost and
        // in state 0 otherwise.
        if (cActor.mp < TextTable.skill1Mana[cActor.skill1Level]) {
            banner1State = 1;
        } else {
            banner1State = 0;
        }

        if (cActor.mp < TextTable.skill2Mana[cActor.skill2Level]) {
            banner2State = 1;
        } else {
            banner2State = 0;
        }

        if (cActor.mp < TextTable.skill3Mana[cActor.skill3Level]) {
            banner3State = 1;
        } else {
            banner3State = 0;
        }

        banner1Frame = 0;
        banner2Frame = 0;
        banner3Frame = 0;
        flashTimer = 0;
        popupCount = 0;
        countdownTimer = 0;
        killsAtChallengeStart = 0;
        targetKills = 0;
        DialogState.active = false;
        DialogState.pending = false;
        TutorialState.step = 0;
        TutorialState.waiting = false;
        if (fresh) {
            levelTitleId = GameData.levelTitleIds[currentLevel];
            EffectsManager.fadeMax = 100;
            EffectsManager.fadeLevel = 100;
            EffectsManager.fadeSpeed = 10;
            EffectsManager.fadeActive = true;
            cameraX = GameData.introCamera[currentLevel][0];
            cameraY = -100;
            levelIntro = true;
            introActive = true;
            introY = 0;
            cActor.hitsTaken = 0;
            cActor.killCount = 0;
            cActor.playTime = 0;
            cActor.penaltyCount = 0;
            cActor.bonusFlag = false;
        }

        if (currentLevel >= 0 && currentLevel <= 5) {
            // snapshot restored when the level is retried
            savedLevelTitleId = levelTitleId;
            savedPlayerX = player.posX;
            savedPlayerY = player.posY;
            savedAttackLevel = cActor.attackLevel;
            savedDefenseLevel = cActor.defenseLevel;
            savedSkill1Level = cActor.skill1Level;
            savedSkill2Level = cActor.skill2Level;
            savedSkill3Level = cActor.skill3Level;
            savedMoney = cActor.money;
            savedHpBars = cActor.hpBars;
            savedMpBars = cActor.mpBars;
            savedHpUpgrades = cActor.hpUpgrades;
            savedMpUpgrades = cActor.mpUpgrades;

            for (int i1 = 0; i1 <= 0; i1++) {
                savedFlags[0] = cActor.levelFlags[0];
            }

            // Per-stage counters and player flags start clean for levels 0..5 only; levels 6 and 7
            // keep whatever state they had.
            cActor.stageTimer = 0;
            cActor.stageHits = 0;
            cActor.stageDamage = 0;
            cActor.stageBonus = 0;
            cActor.hasKey = false;
            cActor.isInvincible = false;
            cActor.canAttack = true;
            cActor.isFrozen = false;
            cActor.canMove = true;
        }

    }

    /**
     * Tears a level down: HUD, dialog and tutorial state, every entity (disposed), the tile
     * changes, the draw list, the camera target, the level's sprites except shared ones, and the
     * scene buffer.
     */
    private static void clearLevel() {
        cameraReset = true;
        panelOpen = false;
        bossEntity = null;
        banner1State = 0;
        banner2State = 0;
        banner3State = 0;
        banner1Frame = 0;
        banner2Frame = 0;
        banner3Frame = 0;
        flashTimer = 0;
        popupCount = 0;
        countdownTimer = 0;
        killsAtChallengeStart = 0;
        targetKills = 0;
        DialogState.active = false;
        DialogState.pending = false;
        TutorialState.step = 0;
        TutorialState.waiting = false;

        int i1;
        for (i1 = 0; i1 < entityCount; ++i1) {
            if (entities[i1] != null) {
                entities[i1].dispose();
                entities[i1] = null;
            }
        }

        entityCount = 0;
        freeSlots = 0;
        player = null;
        lockedEntity = null;
        // restoreTiles runs before tileMap is dropped, because it writes the old values back into
        // it.
        restoreTiles();
        entityRecords = null;
        player = null;
        cActor.focusActor = null;
        PlatformState.reset();
        tileMap = null;
        ResourceUtil.collectGarbage();

        // shared sprites stay cached between levels
        for (i1 = 0; i1 < 51; ++i1) {
            boolean shared = false;
            for (int i3 = 0; i3 < GameData.sharedSprites.length; ++i3) {
                if (i1 == GameData.sharedSprites[i3][0]) {
                    shared = true;
                    break;
                }
            }

            if (spriteCache[i1] != null && !shared) {
                spriteCache[i1] = null;
            }
        }

        // drawList entries also have their sprite reference cleared before the slot is emptied.
        for (i1 = 0; i1 < maxEntities; ++i1) {
            if (drawList[i1] != null) {
                drawList[i1].sprite = null;
                drawList[i1] = null;
            }
        }

        if (cameraTarget != null) {
            cameraTarget.sprite = null;
        }

        cameraTarget = null;
        sceneBuffer = null;
        sceneGraphics = null;
        ResourceUtil.collectGarbage();
    }

    /**
     * Loads the title PNGs and four UI sprites from pack /1 when they are missing, so repeat calls
     * on every title entry are cheap. An exception is printed and leaves the items after it
     * unloaded.
     */
    private static void loadImages() {
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/splash.png");
            }

            if (mapImage == null) {
                mapImage = Image.createImage("/ui_map.png");
            }

            if (loadBackground == null) {
                loadBackground = Image.createImage("/ui_loadbg.png");
            }

            if (lineImage == null) {
                lineImage = Image.createImage("/ui_line.png");
            }

            // Only hudSprite has an action prepared and built here; the other three are used as
            // loaded.
            ResourceUtil.openPack("/1");
            if (hudSprite == null) {
                hudSprite = loadSprite(0);
                hudSprite.prepareAction(0, 0, -1);
                hudSprite.build();
            }

            if (uiSprite == null) {
                uiSprite = loadSprite(1);
            }

            if (selectorSprite == null) {
                selectorSprite = loadSprite(3);
            }

            if (storySprite == null) {
                storySprite = loadSprite(2);
            }

            ResourceUtil.closePack();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // loads one step of the level per frame; returns true once every step is done
    private static boolean loadFinished(int stage) {
        try {
            // Stages: 1 creates the scene buffer; 2 reads the tile map; 3 reads the entity records
            // and platform script; 4 scans the records for needed sprites; 5..55 load one sprite
            // id each (stage - 5 gives 0..50); 56 closes pack /2; 57 creates the actors; anything
            // above 57 reports done.
            if (stage == 1) {
                if (sceneBuffer == null) {
                    sceneBuffer = Image.createImage(240, 320);
                }

                if (sceneGraphics == null) {
                    sceneGraphics = sceneBuffer.getGraphics();
                }
            } else if (stage == 2) {
                // The map's size sits as two shorts in entry 2 and its tiles in entry 1. A map 120
                // × 16 tiles is 2400 × 320 px.
                ResourceUtil.openPack(GameData.levelPacks[currentLevel]);
                byte[] mapBytes = ResourceUtil.readEntry(1);
                ResourceUtil.seekEntry(2);
                mapWidth = ResourceUtil.readShort();
                mapHeight = ResourceUtil.readShort();
                tileMap = mapBytes;
                mapPixelWidth = mapWidth * 20;
                mapPixelHeight = mapHeight * 20;
                ResourceUtil.closePack();

                // Tile bytes of -1 are stored as 0.
                for (int i4 = 0; i4 < tileMap.length; ++i4) {
                    if (tileMap[i4] == -1) {
                        tileMap[i4] = 0;
                    }
                }

                // The undo stack restarts empty, since the old indices refer to the previous map.
                undoTop = -1;
            } else if (stage == 3) {
                ResourceUtil.openPack(GameData.levelPacks[currentLevel]);
                byte[] recordBytes = ResourceUtil.readEntry(0);
                byte[] scriptBytes = ResourceUtil.readEntry(3);
                ResourceUtil.closePack();
                entityRecords = recordBytes;
                PlatformState.load(scriptBytes);
            } else if (stage == 4) {
                // Pack /2 stays open from this stage until stage 56, so every loadSprite call in
                // stages 5..55 reads from it.
                ResourceUtil.openPack("/2");
                short[] record = new short[20];

                int i1;
                for (i1 = 0; i1 < neededSprites.length; ++i1) {
                    neededSprites[i1] = 0;
                }

                for (i1 = 0; i1 < sprite15Variants.length; ++i1) {
                    sprite15Variants[i1] = 0;
                }

                for (i1 = 0; i1 < sprite14Variants.length; ++i1) {
                    sprite14Variants[i1] = 0;
                }

                for (i1 = 0; i1 < sprite12Variants.length; ++i1) {
                    sprite12Variants[i1] = 0;
                }

                for (i1 = 0; i1 < sprite13Variants.length; ++i1) {
                    sprite13Variants[i1] = 0;
                }

                i1 = 0;

                // Each record is a count byte followed by that many little-endian shorts, low byte
                // first and high byte signed. Bytes 03 05 00 2C 01 FF FF give fields 5, 300 and
                // -1. The record array is reused, so fields past the count keep values from the
                // previous record.
                while (i1 < entityRecords.length) {
                    byte count = entityRecords[i1++];

                    for (int field = 0; field < count; ++field) {
                        record[field] = (short) ((entityRecords[i1++] & 255) + (entityRecords[i1++] << 8));
                    }

                    // Field 0 is looked up in entitySpriteMap, where -1 means no sprite; field 12
                    // picks which action of sprites 12..15 the entity needs.
                    if (record[0] < GameData.entitySpriteMap.length
                            && GameData.entitySpriteMap[record[0]] != -1) {
                        int spriteId = GameData.entitySpriteMap[record[0]];
                        short variant = record[12];
                        neededSprites[spriteId] = 1;
                        if (spriteId == 15) {
                            sprite15Variants[variant] = 1;
                        } else if (spriteId == 13) {
                            sprite13Variants[variant] = 1;
                        } else if (spriteId == 12) {
                            sprite12Variants[variant] = 1;
                        } else if (spriteId == 14) {
                            sprite14Variants[variant] = 1;
                        }
                    }
                }
            } else if (stage < 56) {
                // A sprite that is not already cached loads when it is shared (with its variants
                // and, for sprite 35, actions 1 and 2 as well), listed for this level, or used by
                // an entity. Shared sprites that survived clearLevel are skipped.
                int spriteId = stage - 5;
                int i7;
                if (spriteId != -1 && spriteCache[spriteId] == null) {
                    for (i7 = 0; i7 < GameData.sharedSprites.length; ++i7) {
                        if (spriteId == GameData.sharedSprites[i7][0]) {
                            if (GameData.sharedSprites[i7][0] != -1
                                    && spriteCache[GameData.sharedSprites[i7][0]] == null) {
                                spriteCache[spriteId] = loadSprite(GameData.sharedSprites[i7][0]);
                                if (GameData.sharedSprites[i7][1] != -1) {
                                    spriteCache[spriteId].setPrimaryVariant(0, GameData.sharedSprites[i7][1]);
                                }

                                if (GameData.sharedSprites[i7][2] != -1) {
                                    spriteCache[spriteId].setSecondaryVariant(0, GameData.sharedSprites[i7][2]);
                                }

                                if (GameData.sharedSprites[i7][0] == 35) {
                                    spriteCache[spriteId].prepareAction(1, 0, -1);
                                    spriteCache[spriteId].prepareAction(2, 0, -1);
                                }

                                spriteCache[spriteId].prepareAction(0, 0, -1);
                                spriteCache[spriteId].build();
                            }
                            break;
                        }
                    }

                    if (spriteCache[spriteId] == null) {
                        for (i7 = 0; i7 < GameData.levelSprites[currentLevel].length; ++i7) {
                            if (spriteId == GameData.levelSprites[currentLevel][i7]) {
                                spriteCache[spriteId] = loadSprite(spriteId);
                                spriteCache[spriteId].prepareAction(0, 0, -1);
                                spriteCache[spriteId].build();
                                break;
                            }
                        }
                    }

                    // Sprites found only through the entity scan prepare just the actions flagged
                    // for 12..15; sprite 0 prepares action 0 with 70 in place of -1; sprites 41
                    // and 42 prepare action 1 on level 3 and action 0 elsewhere.
                    if (spriteCache[spriteId] == null && neededSprites[spriteId] == 1) {
                        spriteCache[spriteId] = loadSprite(spriteId);
                        if (spriteId != 41 && spriteId != 42) {
                            if (spriteId == 12) {
                                for (i7 = 0; i7 < sprite12Variants.length; ++i7) {
                                    if (sprite12Variants[i7] == 1) {
                                        spriteCache[spriteId].prepareAction(i7, 0, -1);
                                    }
                                }
                            } else if (spriteId == 15) {
                                for (i7 = 0; i7 < sprite15Variants.length; ++i7) {
                                    if (sprite15Variants[i7] == 1) {
                                        spriteCache[spriteId].prepareAction(i7, 0, -1);
                                    }
                                }
                            } else if (spriteId == 14) {
                                for (i7 = 0; i7 < sprite14Variants.length; ++i7) {
                                    if (sprite14Variants[i7] == 1) {
                                        spriteCache[spriteId].prepareAction(i7, 0, -1);
                                    }
                                }
                            } else if (spriteId == 13) {
                                for (i7 = 0; i7 < sprite13Variants.length; ++i7) {
                                    if (sprite13Variants[i7] == 1) {
                                        spriteCache[spriteId].prepareAction(i7, 0, -1);
                                    }
                                }
                            } else if (spriteId == 0) {
                                spriteCache[spriteId].prepareAction(0, 0, 70);
                            } else {
                                spriteCache[spriteId].prepareAction(0, 0, -1);
                            }
                        } else if (currentLevel == 3) {
                            spriteCache[spriteId].prepareAction(1, 0, -1);
                        } else {
                            spriteCache[spriteId].prepareAction(0, 0, -1);
                        }

                        spriteCache[spriteId].build();
                    }
                }
            } else if (stage == 56) {
                ResourceUtil.closePack();
            } else if (stage == 57) {
                // Actors are created in record order. The first type-0 record becomes the player
                // and any later one is dropped; everything else goes through addEntity.
                short[] record = new short[20];
                int offset = 0;

                while (offset < entityRecords.length) {
                    byte count = entityRecords[offset++];

                    for (int field = 0; field < count; ++field) {
                        record[field] = (short) ((entityRecords[offset++] & 255) + (entityRecords[offset++] << 8));
                    }

                    cActor actor = new cActor(record);
                    if (actor.type == 0) {
                        if (player == null) {
                            player = actor;
                        }
                    } else {
                        addEntity(actor);
                    }
                }
            } else if (stage > 57) {
                return true;
            }

            ResourceUtil.collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads pack /12. Entry 0 holds levelTables as 4 × 3 × 50 big-endian shorts (1200 bytes) and
     * entry 1 holds tableValues as 6 × 10 shorts (120 bytes). Bytes 01 2C read as 300, high byte
     * first, unlike the little-endian entity records.
     */
    private static void loadArmorTables() {
        ResourceUtil.openPack("/12");
        int offset = 0;
        byte[] tableBytes = ResourceUtil.readEntry(0);

        for (int i1 = 0; i1 < levelTables.length; ++i1) {
            for (int i5 = 0; i5 < 3; ++i5) {
                for (int i3 = 0; i3 < 50; ++i3) {
                    levelTables[i1][i5][i3] = (short) (((tableBytes[offset] & 255) << 8)
                            + (tableBytes[offset + 1] & 255));
                    offset += 2;
                }
            }
        }

        int valueOffset = 0;
        byte[] valueBytes = ResourceUtil.readEntry(1);

        for (int i5 = 0; i5 < tableValues.length; ++i5) {
            for (int i3 = 0; i3 < tableValues[i5].length; ++i3) {
                tableValues[i5][i3] = (short) (((valueBytes[valueOffset] & 255) << 8)
                        + (valueBytes[valueOffset + 1] & 255));
                valueOffset += 2;
            }
        }

        ResourceUtil.closePack();
    }

    /**
     * Reads the entry from whichever pack is open, so callers bracket it with openPack and
     * closePack.
     */
    public static SpriteAnim loadSprite(int spriteId) {
        if (spriteId == -1) {
            return null;
        } else {
            SpriteAnim sprite = new SpriteAnim();
            sprite.load(ResourceUtil.readEntry(spriteId), 0);
            return sprite;
        }
    }

    /**
     * Returns null for -1 and also for any id not loaded yet, which callers such as the dialog
     * portraits check.
     */
    public static SpriteAnim getSprite(int spriteId) {
        return spriteId != -1 ? spriteCache[spriteId] : null;
    }

    /**
     * Backdrop layer (< 100). Entities within 1920 px behind the view and up to its right edge
     * animate and move, and those overlapping the view are drawn.
     */
    private static void drawEntitiesBackdrop() {
        for (int i1 = 0; i1 < entityCount; ++i1) {
            if (entities[i1] != null && entities[i1].layer < 100) {
                // Types 40 and 43 follow the camera at four fifths of its motion, so they scroll
                // at one fifth of the speed: with spawnX 0 and cameraX 500, posX is 400 and the
                // entity shows at -100.
                if ((entities[i1].type == 40 || entities[i1].type == 43) && cameraX + 240 > entities[i1].spawnX) {
                    entities[i1].posX = entities[i1].spawnX + (cameraX - entities[i1].spawnX << 2) / 5;
                }

                if (entities[i1].posX <= cameraX + 240 && cameraX - entities[i1].posX <= 1920) {
                    entities[i1].updateAnimation();
                    entities[i1].updateMotion();
                    if (ResourceUtil.intersects(viewRect, entities[i1].hitBox)) {
                        if (entities[i1].type == 40) {
                            // Type 40 is tiled twice, 260 px apart, from bgScrollX. It drifts 1 px
                            // a frame plus a fifth of the camera's movement and wraps back to 0
                            // when it leaves -260..0. On level 3 it is drawn with mirror 1.
                            if (bgScrollX < -260 || bgScrollX > 0) {
                                bgScrollX = 0;
                            }

                            if (currentLevel == 3) {
                                entities[i1].sprite.mirror = 1;
                                entities[i1].sprite.drawAction(screenGraphics, 2, 0, bgScrollX, -cameraY, 0, 0, 0);
                                entities[i1].sprite.drawAction(screenGraphics, 2, 0, bgScrollX + 260, -cameraY, 0, 0,
                                        0);
                                entities[i1].sprite.mirror = 0;
                            } else {
                                entities[i1].sprite.drawAction(screenGraphics, 2, 0, bgScrollX, -cameraY, 0, 0, 0);
                                entities[i1].sprite.drawAction(screenGraphics, 2, 0, bgScrollX + 260, -cameraY, 0, 0,
                                        0);
                            }

                            --bgScrollX;
                            bgScrollX -= (cameraX - prevCameraX) / 5;
                        }

                        entities[i1].draw();
                    }
                }
            }
        }

    }

    /**
     * Anything outside the map, on any side, reads as 20, the value setTile writes. With mapWidth
     * 100, tile (3, 2) is tileMap[203].
     */
    public static int getTile(int tx, int ty) {
        return tx >= 0 && tx < mapWidth && ty < mapHeight ? (ty < 0 ? 20 : tileMap[tx + ty * mapWidth]) : 20;
    }

    // marks a tile solid and remembers its old value for restoreTiles
    private static void setTile(int tx, int ty, int tileValue) {
        int tileIndex = tx + ty * mapWidth;
        // Only the upper end of the array is checked; an index past the end changes nothing and
        // pushes nothing.
        if (tileIndex < tileMap.length) {
            undoStack[++undoTop] = tileMap[tileIndex];
            undoStack[++undoTop] = tileIndex;
            tileMap[tileIndex] = 20;
        }

    }

    /**
     * Pops (index, old value) pairs newest first, so repeated changes to one tile unwind to its
     * original value: setting tile 5 twice pushes (v, 5) then (20, 5), and popping writes 20 and
     * then v. The loop leaves undoTop at -1.
     */
    private static void restoreTiles() {
        while (undoTop > 0) {
            int tileIndex = undoStack[undoTop--];
            tileMap[tileIndex] = (byte) undoStack[undoTop--];
        }

    }

    /**
     * Collects visible entities into drawList. During a platform script, entities flagged
     * visibleInPlatform qualify. Otherwise an entity needs layer ≥ 100 (below 200 only when no
     * overlay is active), must not be one of the listed types, and must overlap the view: type 60
     * by its bounds, every other type by being within 240 px of the view centre and by its hitBox.
     */
    private static void drawEntities() {
        drawCount = 0;

        int i1;
        for (i1 = 0; i1 < entityCount; ++i1) {
            if (entities[i1] != null && (PlatformState.active && entities[i1].visibleInPlatform
                    || entities[i1].layer >= 100 && (entities[i1].layer >= 200 || EffectsManager.overlayMode == 0)
                    && (entities[i1].type != 1 && entities[i1].type != 2 && entities[i1].type != 3
                    && entities[i1].type != 4 && entities[i1].type != 5 && entities[i1].type != 30
                    && entities[i1].type != 31 && entities[i1].type != 32 && entities[i1].type != 34
                    && entities[i1].type != 70)
                    && (entities[i1].type == 60
                    ? ResourceUtil.intersects(viewRect, entities[i1].bounds)
                    : ResourceUtil.abs(cameraX + 120 - entities[i1].posX) <= 240
                    && ResourceUtil.intersects(viewRect, entities[i1].hitBox)))) {
                insertEntity(entities[i1]);
            }
        }

        // The player is added every frame; each drawn actor then draws its attached actor and its
        // effects.
        insertEntity(player);

        for (i1 = 0; i1 < drawCount; ++i1) {
            drawList[i1].draw();
            if (drawList[i1].attached != null) {
                drawList[i1].attached.draw();
            }

            drawList[i1].drawEffects();
        }

    }

    // keeps drawList sorted by layer, then by y
    private static void insertEntity(cActor actor) {
        // With layers [100, 100, 200] and y values [50, 80, 10], an actor of layer 100 at y 60
        // goes to index 1. An actor with equal layer and y goes before the existing ones.
        int index;
        for (index = 0; index < drawCount && drawList[index].layer < actor.layer; ++index) {
        }

        while (index < drawCount && drawList[index].layer == actor.layer && drawList[index].posY < actor.posY) {
            ++index;
        }

        for (int slot = drawCount; slot > index; --slot) {
            drawList[slot] = drawList[slot - 1];
        }

        drawList[index] = actor;
        ++drawCount;
    }

    public static void addEntity(cActor actor) {
        // Type 71 is skipped once the current level's flag bit is set.
        if (ResourceUtil.isFlagSet(cActor.levelFlags, currentLevel) && actor.type == 71) {
            return;
        }

        // Freed slots are reused first, the most recently freed first. Beyond maxEntities, new
        // actors are dropped without notice.
        if (freeSlots > 0) {
            entities[freeSlotIds[--freeSlots]] = actor;
            return;
        }

        if (entityCount >= maxEntities) {
            return;
        }

        entities[entityCount++] = actor;
    }

    public static void removeEntity(cActor actor) {
        if (actor == null) {
            return;
        }

        // An actor that has an owner first disposes and clears whatever the owner holds as
        // attached.
        if (actor.hasOwner) {
            actor.owner.attached.dispose();
            actor.owner.attached = null;
        }

        // Linear search. The slot is nulled and its index pushed for reuse; slots from entityCount
        // on are never searched.
        for (int i1 = 0; i1 < entityCount; ++i1) {
            if (entities[i1] == actor) {
                entities[i1].dispose();
                entities[i1] = null;
                freeSlotIds[freeSlots++] = i1;
                return;
            }
        }

    }

    /**
     * Checks the player first, then the entity slots in order, and returns the first actor with
     * that id or null.
     */
    public static cActor findEntity(int targetId) {
        if (player != null && player.id == targetId) {
            return player;
        } else {
            for (int i2 = 0; i2 < entityCount; ++i2) {
                if (entities[i2] != null && entities[i2].id == targetId) {
                    return entities[i2];
                }
            }

            return null;
        }
    }

    /**
     * Updates the camera for one frame and rebuilds viewRect. During the intro it runs the
     * scripted pan; otherwise it follows cameraTarget and applies the map clamps, the lock region,
     * the extra limits and the shake.
     */
    public static void updateCamera(int cameraMode) {
        prevCameraX = cameraX;
        if (levelIntro) {
            // intro pan towards the level start
            if (cameraX != GameData.introCamera[currentLevel][2]) {
                cameraX += 4;
                if (cameraX > GameData.introCamera[currentLevel][2]) {
                    cameraX = GameData.introCamera[currentLevel][2];
                }
            } else if (cameraX > GameData.introCamera[currentLevel][2]) {
                cameraX = GameData.introCamera[currentLevel][2];
            }

            // The intro pans right 4 px and down 2 px a frame until x reaches
            // introCamera[level][2] and the view reaches the bottom of the map (mapPixelHeight -
            // 320).
            if (cameraY + 320 < mapPixelHeight) {
                cameraY += 2;
                if (cameraY + 320 > mapPixelHeight) {
                    cameraY = mapPixelHeight - 320;
                }
            } else if (cameraY + 320 > mapPixelHeight) {
                cameraY = mapPixelHeight - 320;
            }

            // The title and fade end when the pan is at the bottom and past introCamera[level][1],
            // checked on even frames only; the intro itself ends once both targets are reached.
            if (cameraY == mapPixelHeight - 320 && cameraX >= GameData.introCamera[currentLevel][1]
                    && sceneFrame % 2 == 0) {
                EffectsManager.fadeLevel = 35;
                EffectsManager.fadeSpeed = 5;
                introActive = false;
            }

            if (cameraX >= GameData.introCamera[currentLevel][2] && cameraY == mapPixelHeight - 320) {
                levelIntro = false;
            }

            viewRect[0] = (short) cameraX;
            viewRect[1] = (short) cameraY;
            viewRect[2] = (short) (cameraX + 240);
            viewRect[3] = (short) (cameraY + 320);
            return;
        }

        // A reset makes the player the target and drops any locked region.
        if ((cameraMode & cameraResetMask) != 0) {
            cameraTarget = player;
            lockedEntity = null;
            cameraLagY = 0;
            cameraLagX = 0;
        }

        if ((cameraMode & cameraResetMask) != 0) {
            cameraTarget = player;
            lockedEntity = null;
            cameraLagY = 0;
            cameraLagX = 0;
        }

        if (!cameraFrozen) {
            // The target keeps the actor 60 px from the left edge when facing right, or 180 px
            // from it (60 from the right edge) when facing left. Vertically the target moves only
            // when the hitBox leaves a 40 px margin: a hitBox top at y 100 with the target at 80
            // moves the target to 60.
            cameraTargetX = cameraTarget.facingLeft ? cameraTarget.posX - 180 : cameraTarget.posX - 60;
            if (cameraTarget.hitBox[1] < cameraTargetY + 40) {
                cameraTargetY = cameraTarget.hitBox[1] - 40;
            } else if (cameraTarget.hitBox[3] > cameraTargetY + 320 - 40) {
                cameraTargetY = cameraTarget.hitBox[3] + 40 - 320;
            }

            // A locked region of type 1 clamps the target inside its horizontal bounds and the
            // map's height. A 240 px wide region leaves exactly one position.
            if (lockedEntity != null && lockedEntity.bounds != null && lockedEntity.regionType == 1) {
                short leftBound = lockedEntity.bounds[0];
                short rightBound = lockedEntity.bounds[2];
                if (cameraTargetX < leftBound) {
                    cameraTargetX = leftBound;
                } else if (cameraTargetX + 240 > rightBound) {
                    cameraTargetX = rightBound - 240;
                }

                if (cameraTargetY < 0) {
                    cameraTargetY = 0;
                } else if (cameraTargetY + 320 > mapPixelHeight) {
                    cameraTargetY = mapPixelHeight - 320;
                }
            }

            // A snap is cancelled when the anchor jumps somewhere outside the current view.
            if (cameraSnap && lastAnchorX != cameraTarget.anchorX && (cameraTarget.anchorX < cameraX
                    || cameraTarget.anchorX > cameraX + 240)) {
                cameraSnap = false;
            }

            // The follow speed is 28 when snapping, rises by 1 a frame up to 28 while the target's
            // anchor moves, and falls back to 14 when it is still.
            if (cameraSnap) {
                followSpeed = 28;
            } else if (lastAnchorX != cameraTarget.anchorX) {
                if (followSpeed < 28) {
                    ++followSpeed;
                }
            } else {
                followSpeed = 14;
            }

            lastAnchorX = cameraTarget.anchorX;
            // A reset jumps straight to the target and drops the extra limits.
            if ((cameraMode & cameraResetMask) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraDX = 0;
                cameraDY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal movement happens only while the target moves or a snap is pending;
                // the first such step also ends the snap.
                if (cameraTarget.velocityX == 0 && !cameraSnap) {
                    cameraDX = 0;
                } else {
                    cameraDX = clampStep(cameraTargetX - cameraX, followSpeed);
                    cameraSnap = false;
                }

                if (cameraTarget.velocityY != 0) {
                    cameraDY = clampStep(cameraTargetY - cameraY, followSpeed);
                } else {
                    cameraDY = 0;
                }

                cameraX += cameraDX;
                cameraY += cameraDY;
            }
        }

        // Clamps to the map, then to the optional limits: a limit counts only when above 0, and a
        // maximum only when larger than the view.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapPixelWidth - 240) {
            cameraX = mapPixelWidth - 240;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapPixelHeight - 320) {
            cameraY = mapPixelHeight - 320;
        }

        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraMaxX > 240 && cameraX > cameraMaxX - 240) {
            cameraX = cameraMaxX - 240;
        }

        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraMaxY > 320 && cameraY > cameraMaxY - 320) {
            cameraY = cameraMaxY - 320;
        }

        // On maps taller than 320 px the view is held on their bottom 320 px, overriding the
        // vertical follow and limits above.
        if (320 < mapPixelHeight) {
            cameraY = mapPixelHeight - 320;
        }

        // A shake of n frames adds n, n-1, ... with alternating sign: 4 gives +4, -3, +2, -1. A
        // positive amount given to shakeScreen moves cameraY and a negative one moves cameraX.
        if (shakeAmount > 0) {
            int shake = shakeAmount;
            if ((shakeAmount & 1) != 0) {
                shake = -shake;
            }

            if (shakeHorizontal) {
                cameraY += shake;
            } else {
                cameraX += shake;
            }

            --shakeAmount;
        }

        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 320);
    }

    /**
     * Returns half the distance, capped at ±limit, so the camera eases in: 100 px at speed 14
     * gives steps of 14 until the gap is under 28, then halves.
     */
    private static int clampStep(int delta, int limit) {
        int step = delta / 2;
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }

        return step;
    }

    /**
     * Ignored while a shake is running; the sign of amount picks the axis.
     */
    public static void shakeScreen(int amount) {
        if (shakeAmount == 0) {
            if (amount > 0) {
                shakeAmount = amount;
                shakeHorizontal = true;
            } else {
                shakeAmount = -amount;
                shakeHorizontal = false;
            }
        }

    }

    /**
     * Locks the camera to target.bounds; regionMode 1 first replaces the bounds with the current
     * view. The region is then walled in by making two tile columns on each side solid, from the
     * top row to one below the bottom row.
     */
    public static void setFocusEntity(cActor target) {
        lockedEntity = target;
        if (target.regionType == 1) {
            if (target.regionMode == 1) {
                lockedEntity.bounds[0] = (short) cameraX;
                lockedEntity.bounds[1] = (short) cameraY;
                lockedEntity.bounds[2] = (short) (cameraX + 240);
                lockedEntity.bounds[3] = (short) (cameraY + 320);
            }

            // Bounds at x 400..640 wall columns 20 and 19 on the left and 32 and 33 on the right.
            // In regionMode 1 the left wall starts one column further left, and a result below 0
            // becomes column 1.
            int tileX0 = lockedEntity.bounds[0] / 20;
            int tileY0 = lockedEntity.bounds[1] / 20;
            int tileX1 = lockedEntity.bounds[2] / 20;
            int tileY1 = lockedEntity.bounds[3] / 20 + 1;
            if (target.regionMode == 1) {
                --tileX0;
                if (tileX0 < 0) {
                    tileX0 = 1;
                }
            }

            // walls on both sides of the locked area
            if (tileX0 != 0 && tileX1 != 0) {
                for (int tileY = tileY0; tileY <= tileY1; ++tileY) {
                    setTile(tileX0, tileY, 20);
                    setTile(tileX0 - 1, tileY, 20);
                    setTile(tileX1, tileY, 20);
                    setTile(tileX1 + 1, tileY, 20);
                }
            }
        }

    }

    /**
     * restoreTiles undoes every tile change still on the stack, not just those of this lock.
     */
    public static void clearFocusEntity() {
        if (lockedEntity.regionType == 1) {
            restoreTiles();
        }

        lockedEntity = null;
    }

    /**
     * Reads the fixed fields at bytes 0..13, then each variable block at the offsets computed in
     * the static block.
     */
    private static void loadGame() {
        currentLevel = ResourceUtil.readByte(saveBuffer, 0);
        cActor.defenseLevel = ResourceUtil.readByte(saveBuffer, 1);
        cActor.attackLevel = ResourceUtil.readByte(saveBuffer, 2);
        cActor.skill1Level = ResourceUtil.readByte(saveBuffer, 3);
        cActor.skill2Level = ResourceUtil.readByte(saveBuffer, 4);
        cActor.skill3Level = ResourceUtil.readByte(saveBuffer, 5);
        cActor.money = ResourceUtil.readInt(saveBuffer, 6);
        cActor.hpBars = ResourceUtil.readByte(saveBuffer, 10);
        cActor.mpBars = ResourceUtil.readByte(saveBuffer, 11);
        cActor.hpUpgrades = ResourceUtil.readByte(saveBuffer, 12);
        cActor.mpUpgrades = ResourceUtil.readByte(saveBuffer, 13);

        int i1;
        for (i1 = 0; i1 < cActor.levelFlags.length; ++i1) {
            cActor.levelFlags[i1] = ResourceUtil.readByte(saveBuffer, 14);
        }

        for (i1 = 0; i1 < cActor.achievements.length; ++i1) {
            cActor.achievements[i1] = ResourceUtil.readByte(saveBuffer, saveOffsetAchievements + i1);
        }

        cActor.lifetimeMoney = ResourceUtil.readInt(saveBuffer, saveOffsetMoney);
        cActor.lifetimeKills = ResourceUtil.readInt(saveBuffer, saveOffsetKills);
        cActor.lifetimeCombos = ResourceUtil.readInt(saveBuffer, saveOffsetCombos);

        for (i1 = 0; i1 < cActor.skillFlags.length; ++i1) {
            cActor.skillFlags[i1] = ResourceUtil.readByte(saveBuffer, saveOffsetSkills + i1);
        }

        for (i1 = 0; i1 < cActor.levelRanks.length; ++i1) {
            cActor.levelRanks[i1] = ResourceUtil.readByte(saveBuffer, saveOffsetRanks + i1);
        }

        for (i1 = 0; i1 < cActor.relicFlags.length; ++i1) {
            cActor.relicFlags[i1] = ResourceUtil.readByte(saveBuffer, saveOffsetActors + i1);
        }

    }

    /**
     * Byte 0 holds the unlocked level and is only raised, unless newGameFlag allows lowering it.
     * With 3 stored, saving at level 1 keeps 3.
     */
    public static void saveProgress() {
        ResourceUtil.log(new StringBuffer().append("Saving Game Data: level ").append(currentLevel).toString());
        if (newGameFlag || ResourceUtil.readByte(saveBuffer, 0) <= currentLevel) {
            ResourceUtil.writeByte(saveBuffer, 0, currentLevel);
        }

        ResourceUtil.writeByte(saveBuffer, 1, cActor.defenseLevel);
        ResourceUtil.writeByte(saveBuffer, 2, cActor.attackLevel);
        ResourceUtil.writeByte(saveBuffer, 3, cActor.skill1Level);
        ResourceUtil.writeByte(saveBuffer, 4, cActor.skill2Level);
        ResourceUtil.writeByte(saveBuffer, 5, cActor.skill3Level);
        ResourceUtil.writeInt(saveBuffer, 6, cActor.money);
        ResourceUtil.writeByte(saveBuffer, 10, cActor.hpBars);
        ResourceUtil.writeByte(saveBuffer, 11, cActor.mpBars);
        ResourceUtil.writeByte(saveBuffer, 12, cActor.hpUpgrades);
        ResourceUtil.writeByte(saveBuffer, 13, cActor.mpUpgrades);

        // Every element goes to byte 14. levelFlags is treated as a single byte here, in loadGame,
        // and in the startLevel/drawRetryScreen snapshot loops that stop at index 0.
        for (int i1 = 0; i1 < cActor.levelFlags.length; ++i1) {
            ResourceUtil.writeByte(saveBuffer, 14, cActor.levelFlags[i1]);
        }

        ResourceUtil.accessRecord("/guiqi.sav", saveBuffer, true);
    }

    /**
     * A non-negative id shows a popup, sets the achievement's bit and saves; -1 saves the
     * achievement, lifetime, skill, rank and relic blocks without adding anything.
     */
    public static void saveAchievement(int achievement) {
        ResourceUtil.log(new StringBuffer().append("Saving Game Data: achieve ").append(achievement).toString());
        if (achievement >= 0) {
            addPopup(TextRenderer.concat(textSets[0].texts[83],
                    textSets[0].texts[GameData.achievementDefs[achievement][0]]));
            ResourceUtil.setFlag(cActor.achievements, achievement, true);
        }

        int i2;
        for (i2 = 0; i2 < cActor.achievements.length; ++i2) {
            ResourceUtil.writeByte(saveBuffer, saveOffsetAchievements + i2, cActor.achievements[i2]);
        }

        ResourceUtil.writeInt(saveBuffer, saveOffsetMoney, cActor.lifetimeMoney);
        ResourceUtil.writeInt(saveBuffer, saveOffsetKills, cActor.lifetimeKills);
        ResourceUtil.writeInt(saveBuffer, saveOffsetCombos, cActor.lifetimeCombos);

        for (i2 = 0; i2 < cActor.skillFlags.length; ++i2) {
            ResourceUtil.writeByte(saveBuffer, saveOffsetSkills + i2, cActor.skillFlags[i2]);
        }

        for (i2 = 0; i2 < cActor.levelRanks.length; ++i2) {
            ResourceUtil.writeByte(saveBuffer, saveOffsetRanks + i2, cActor.levelRanks[i2]);
        }

        for (i2 = 0; i2 < cActor.relicFlags.length; ++i2) {
            ResourceUtil.writeByte(saveBuffer, saveOffsetActors + i2, cActor.relicFlags[i2]);
        }

        ResourceUtil.accessRecord("/guiqi.sav", saveBuffer, true);
    }

    /**
     * Writes the seven per-offer counters and the bonus count, refreshes hasPurchasedA from offer
     * 3's count, and stores the whole record.
     */
    private static void saveSms() {
        ResourceUtil.log("Saving Game Data: freewap");
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms0, smsSentCounts[0]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms1, smsSentCounts[1]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms2, smsSentCounts[2]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms3, smsSentCounts[3]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms4, smsSentCounts[4]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms5, smsSentCounts[5]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetSms6, smsSentCounts[6]);
        ResourceUtil.writeByte(saveBuffer, saveOffsetBonus, bonusCount);
        hasPurchasedA = hasEnoughSms(3);
        ResourceUtil.accessRecord("/guiqi.sav", saveBuffer, true);
    }

    /**
     * Resets progress to a new player with 3 HP bars and 2 MP bars and saves both blocks.
     * newGameFlag is still true during saveProgress, so the unlocked level goes back to 0.
     * currentLevel 6 then makes the loader run level 6, which scene 21 follows with the story.
     */
    private static void newGame() {
        currentLevel = 0;
        cActor.defenseLevel = 0;
        cActor.attackLevel = 0;
        cActor.skill1Level = 0;
        cActor.skill2Level = 0;
        cActor.skill3Level = 0;
        cActor.money = 0;
        cActor.hpBars = 3;
        cActor.mpBars = 2;
        cActor.hpUpgrades = 0;
        cActor.mpUpgrades = 0;

        int i1;
        for (i1 = 0; i1 < cActor.levelFlags.length; ++i1) {
            cActor.levelFlags[i1] = 0;
        }

        for (i1 = 0; i1 < cActor.achievements.length; ++i1) {
            cActor.achievements[i1] = 0;
        }

        cActor.lifetimeMoney = 0;
        cActor.lifetimeKills = 0;
        cActor.lifetimeCombos = 0;

        for (i1 = 0; i1 < cActor.skillFlags.length; ++i1) {
            cActor.skillFlags[i1] = 0;
        }

        for (i1 = 0; i1 < cActor.levelRanks.length; ++i1) {
            cActor.levelRanks[i1] = 0;
        }

        for (i1 = 0; i1 < cActor.relicFlags.length; ++i1) {
            cActor.relicFlags[i1] = 0;
        }

        saveProgress();
        saveAchievement(-1);
        newGameFlag = false;
        currentLevel = 6;
        setScene(21);
    }

    /**
     * Maps each key code to one bit: soft keys -7 and -6 to 131072 and 262144, -5 to 65536, -4..-1
     * to 8192, 4096, 32768, 16384, '#' 1024, '*' 2048, and '0'..'9' to 1..512. Masks such as
     * 327712 combine several of these; unknown keys give 0.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    public static boolean isKeyHeld(int flag) {
        return (keysHeld & flag) != 0;
    }

    public static boolean isKeyPressed(int flag) {
        return (keysPressedNow & flag) != 0;
    }

    /**
     * True when the same mask as the previous press arrives within 4 frames of it, as a double
     * press does.
     */
    public static boolean isKeyTapped(int flag) {
        return (keysPressedNow & flag) != 0 && keysPressedNow == lastKeys && lastKeyFrames < 5;
    }

    private static boolean anyKeyPressed() {
        return keysPressedNow != 0;
    }

    /**
     * A match consumes the touch, so a later check in the same frame fails; a touch at x 0 or y 0,
     * or off the screen, never matches.
     */
    public static boolean isTouchInRect(int x, int y, int w, int h) {
        if (pendingTouchX > 0 && pendingTouchY > 0 && pendingTouchX < 240 && pendingTouchY < 320
                && ResourceUtil.pointInRect(pendingTouchX, pendingTouchY, x, y, w, h)) {
            pendingTouchX = -1;
            pendingTouchY = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike isTouchInRect, this leaves the pending touch in place, so the same tap can still
     * match later checks this frame.
     */
    private static boolean isRightSoftKey() {
        if (ResourceUtil.pointInRect(pendingTouchX, pendingTouchY, 210, 290, 30, 30)) {
            touchConsumedX = -1;
            touchConsumedY = -1;
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLeftSoftKey() {
        if (ResourceUtil.pointInRect(pendingTouchX, pendingTouchY, 0, 290, 30, 30)) {
            touchConsumedX = -1;
            touchConsumedY = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for any pending touch on the screen; it does not consume it.
     */
    private static boolean isScreenTapped() {
        return ResourceUtil.pointInRect(pendingTouchX, pendingTouchY, 0, 0, 240, 320);
    }

    public static void clearInput() {
        pendingTouchX = -1;
        pendingTouchY = -1;
        touchConsumedX = 0;
        touchConsumedY = 0;
        keysHeldLive = 0;
        keysHeld = 0;
        keysPressedNow = 0;
        keysPressedBuffer = 0;
        keysReleasedMask = 0;
    }

    /**
     * During gameplay with a blocking platform script, any press set other than right soft alone
     * wipes input. Otherwise the bits also go into both held masks at once.
     */
    protected final void keyPressed(int keyCode) {
        keysPressedBuffer |= keyToFlag(keyCode);
        if (PlatformState.isBlocking() && keysPressedBuffer != 131072 && sceneId == 20) {
            clearInput();
        } else {
            keysHeld |= keysPressedBuffer;
            keysHeldLive |= keysPressedBuffer;
        }

    }

    /**
     * Releases collect in keysReleasedMask and are removed from the live mask at once. keysHeld
     * keeps the bit until paint copies keysHeldLive into it at the end of the frame.
     */
    protected final void keyReleased(int keyCode) {
        keysReleasedMask |= keyToFlag(keyCode);
        keysHeldLive &= ~keysReleasedMask;
    }

    /**
     * Takes a press only after a release (or clearInput) has set the consumed markers to
     * non-negative values.
     */
    protected final void pointerPressed(int touchX, int touchY) {
        if (touchConsumedX >= 0 || touchConsumedY >= 0) {
            pendingTouchX = touchX;
            pendingTouchY = touchY;
            touchConsumedX = -1;
            touchConsumedY = -1;
        }

    }

    protected final void pointerReleased(int touchX, int touchY) {
        pendingTouchX = -1;
        pendingTouchY = -1;
        touchConsumedX = touchX;
        touchConsumedY = touchY;
    }

    /**
     * Wraps entries 0..5 of pack /13 as streams for playSound; a missing entry leaves its slot
     * null.
     */
    private static void loadSounds() {
        try {
            ResourceUtil.openPack("/13");

            for (int i1 = 0; i1 < 6; ++i1) {
                byte[] soundBytes = ResourceUtil.readEntry(i1);
                if (soundBytes != null) {
                    soundStreams[i1] = new ByteArrayInputStream(soundBytes);
                }
            }

            ResourceUtil.closePack();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tracks 0..4 use the MIDI player and 5 the WAV player. Without force, a track already playing
     * on that player keeps playing. Otherwise the old player is stopped and closed, a new one is
     * created from the reset stream, volume and loop count are set (-1 repeats forever), and it
     * starts.
     */
    private static void playSound(int channel, int trackIndex, int loopCount, boolean force) {
        if (trackIndex != -1 && soundEnabled) {
            Player player;
            if (trackIndex < 5) {
                player = midiPlayer;
            } else {
                player = wavPlayer;
            }

            if (!force && player != null && player.getState() == Player.STARTED) {
                return;
            }

            if (player != null) {
                stopPlayer(channel);
                player.close();
                currentTrack = -1;
            }

            currentTrack = trackIndex;

            try {
                InputStream stream = soundStreams[trackIndex];
                // ByteArrayInputStream.reset with no mark returns to position 0, and its close has
                // no effect, so the same stream can be replayed every time.
                stream.reset();
                if (trackIndex < 5) {
                    midiPlayer = Manager.createPlayer(stream, "audio/midi");
                    midiPlayer.realize();
                } else {
                    wavPlayer = Manager.createPlayer(stream, "audio/x-wav");
                    wavPlayer.realize();
                }

                stream.close();
            } catch (Exception ignored) {
            }

            if (trackIndex < 5) {
                player = midiPlayer;
            } else {
                player = wavPlayer;
            }

            try {
                int volume = volumeLevels[volumeIndex];
                Controllable controllable = player;

                try {
                    if (controllable != null) {
                        ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(volume);
                    }
                } catch (Exception ignored) {
                }

                player.setLoopCount(loopCount);
                player.start();
                // pendingTrack is cleared only after a successful start, so a failed start leaves
                // the remembered track to be tried again.
                pendingTrack = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private static void playLevelMusic() {
        playSound(0, GameData.levelMusic[currentLevel], -1, true);
    }

    private static void stopAllSounds() {
        stopPlayer(0);
        stopPlayer(1);
    }

    /**
     * Stops a started player and deallocates a prefetched one to release its resources; the player
     * is not closed, and any error is ignored.
     */
    private static void stopPlayer(int which) {
        try {
            Player player;
            if (which == 0) {
                player = midiPlayer;
            } else {
                player = wavPlayer;
            }

            if (player == null) {
                return;
            }

            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Handles the info form. Next shows the SMS text with accept; accept switches to result scene
     * 81, starts the send and returns to the canvas; back returns to the canvas and routes by
     * offer.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == infoForm) {
            if (command == nextCommand) {
                infoForm.removeCommand(nextCommand);
                infoForm.addCommand(acceptCommand);
                infoForm.deleteAll();
                infoForm.append(buildSmsText());
                return;
            }

            if (command == acceptCommand) {
                sceneId = 81;
                smsWaitFrames = 0;
                smsResult = 0;
                SmsSender.send();
                cMidlet.display.setCurrent(cMidlet.canvas);
                return;
            }

            if (command == backCommand) {
                cMidlet.display.setCurrent(cMidlet.canvas);
                formPending = false;
                // Offer 0 tears the level down and falls through to 6, the title. Offer 1 goes to
                // the subscription page while hp or bonus remain and otherwise to the retry
                // screen. The rest return to the subscription page.
                switch (smsIndex) {
                    case 0:
                        clearLevel();
                    case 6:
                        setScene(10);
                        break;
                    case 1:
                        if (cActor.hp > 0 || bonusCount > 0) {
                            setScene(36);
                            break;
                        }

                        setScene(24);
                        break;
                    case 2:
                        setScene(36);
                        break;
                    case 3:
                        setScene(36);
                        break;
                    case 4:
                        setScene(36);
                        break;
                    case 5:
                        setScene(36);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private static String buildSmsText() {
        String smsText = new StringBuffer().append("T\u1ed5ng s\u1ed1").append(((int[]) null)[smsIndex])
                .append("Nh\u00e2n d\u00e2n t\u1ec7,").append(0).append("/,").append("T\u1ed5ng c\u1ed9ng g\u1eedi")
                .append(((int[]) null)[smsIndex] / 0)
                .append(", Kh\u00f4ng bao g\u1ed3m th\u00f4ng tin li\u00ean l\u1ea1c")
                .append("(\u0110\u00e3 \u0111\u01b0\u1ee3c g\u1eedi").append(smsSentCounts[smsIndex])
                .append("\u0110i\u1ec1u)").append((String) null).append("\n")
                .append("                                                              *").toString();
        return smsText;
    }

    private static boolean hasEnoughSms(int index) {
        return smsSentCounts[index] >= ((int[]) null)[index] / 0;
    }

    /**
     * Network payment screen driven by PaymentState.state: 0 starts the task thread once; 1 waits
     * for left soft to accept or right soft to decline; 3 and 4 record the purchase once and start
     * a new game on any key; 5 shows a retry, where left soft goes back to state 0 and right soft
     * to the title.
     */
    private static void drawPaymentScreen() {
        DrawUtil.clearScreen(screenGraphics);
        if (loadBackground != null) {
            DrawUtil.drawImage(screenGraphics, loadBackground, 120, 160, 10);
            DrawUtil.drawImageTransformed(screenGraphics, loadBackground, 120, 160, 2, 10);
        }

        if (3 == PaymentState.state) {
            PaymentState.thread = null;
            // String literals are interned, so comparing against the same literal with != works as
            // a marker that the purchase has already been recorded; the message is set right
            // after.
            if (PaymentState.message
                    != "B\u1ea1n \u0111\u00e3 thanh to\u00e1n chi ph\u00ed, kh\u00f4ng c\u1ea7n ph\u1ea3i tr\u1ea3 ti\u1ec1n") {
                smsSentCounts[6] += ((int[]) null)[6] / 0;
                saveSms();
                saveProgress();
                PaymentState.message =
                        "B\u1ea1n \u0111\u00e3 thanh to\u00e1n chi ph\u00ed, kh\u00f4ng c\u1ea7n ph\u1ea3i tr\u1ea3 ti\u1ec1n";
            }

            if (anyKeyPressed()) {
                newGame();
            }
        } else if (4 == PaymentState.state) {
            PaymentState.thread = null;
            if (PaymentState.message != "Thanh to\u00e1n th\u00e0nh c\u00f4ng") {
                smsSentCounts[6] += ((int[]) null)[6] / 0;
                saveSms();
                saveProgress();
                PaymentState.message = "Thanh to\u00e1n th\u00e0nh c\u00f4ng";
            }

            if (anyKeyPressed()) {
                newGame();
            }
        } else if (5 == PaymentState.state) {
            PaymentState.thread = null;
            PaymentState.message = "K\u1ebft n\u1ed1i kh\u00f4ng th\u00e0nh c\u00f4ng, Retry";
            setSoftKeys(2, 3);
            if (isKeyPressed(262144)) {
                PaymentState.state = 0;
            } else if (isKeyPressed(131072)) {
                setScene(10);
            }
        } else if (PaymentState.state == 0) {
            // Synchronised on the canvas so a new task thread is started only once while the state
            // stays 0.
            synchronized (cMidlet.canvas) {
                if (PaymentState.thread == null) {
                    PaymentState.thread = new Thread(PaymentState.task);
                    PaymentState.thread.start();
                    PaymentState.dotCounter = 0;
                    PaymentState.message = "L\u1ea5y th\u00f4ng tin tr\u00f2 ch\u01a1i";
                }
            }
        } else if (1 == PaymentState.state) {
            // Both answers set the task's answered flag under the canvas lock; accepting also
            // switches the message and state to 2.
            setSoftKeys(2, 3);
            if (isKeyPressed(262144)) {
                synchronized (cMidlet.canvas) {
                    PaymentState.dotCounter = 0;
                    PaymentState.message = "\u0110\u01b0\u1ee3c thanh to\u00e1n";
                    PaymentState.state = 2;
                    PaymentState.task.accepted = true;
                    PaymentState.task.answered = true;
                    PaymentState.thread.notify();
                }
            } else if (isKeyPressed(131072)) {
                synchronized (cMidlet.canvas) {
                    PaymentState.task.accepted = false;
                    PaymentState.task.answered = true;
                    PaymentState.thread.notify();
                }
            }
        }

        if (PaymentState.message != null) {
            TextRenderer.drawStringWrapped(screenGraphics, PaymentState.message, 120, 160, 3, 100, 5, 15658666);
            // The waiting messages get an animated "please wait" line; the success messages get a
            // prompt to press a key.
            if (PaymentState.message != "L\u1ea5y th\u00f4ng tin tr\u00f2 ch\u01a1i"
                    && PaymentState.message != "\u0110\u01b0\u1ee3c thanh to\u00e1n") {
                if (PaymentState.message == "Thanh to\u00e1n th\u00e0nh c\u00f4ng" || PaymentState.message
                        == "B\u1ea1n \u0111\u00e3 thanh to\u00e1n chi ph\u00ed, kh\u00f4ng c\u1ea7n ph\u1ea3i tr\u1ea3 ti\u1ec1n") {
                    TextRenderer.drawString(screenGraphics,
                            "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 v\u00e0o tr\u00f2 ch\u01a1i", 120, 280,
                            17, 15658666);
                }
            } else {
                TextRenderer.drawString(screenGraphics, "Xin vui l\u00f2ng ch\u1edd", 120, 280, 17, 15658666);
                // The dots start just past the right end of the centred text: 1, 2 and 3 dots for
                // 10 frames each, then none for 10, repeating every 40 frames.
                int dotX = 120 + (TextRenderer.font.stringWidth("Xin vui l\u00f2ng ch\u1edd") >> 1);
                if (PaymentState.dotCounter < 10) {
                    TextRenderer.drawString(screenGraphics, ".", dotX, 280, 20, 15658666);
                } else if (PaymentState.dotCounter < 20) {
                    TextRenderer.drawString(screenGraphics, "..", dotX, 280, 20, 15658666);
                } else if (PaymentState.dotCounter < 30) {
                    TextRenderer.drawString(screenGraphics, "...", dotX, 280, 20, 15658666);
                }

                ++PaymentState.dotCounter;
                if (PaymentState.dotCounter == 40) {
                    PaymentState.dotCounter = 0;
                }
            }
        }

    }

}
