/*
 * Exercises play on level 1, which is loaded once for the class, through the shared player p. It
 * covers movement, skills, damage both ways, HUD pixels, a chest, draw order, camera lock, a kill
 * challenge, tiles and pits. Most tests begin with foe(), which keeps a single foe of the wake
 * region alive, and at(), which places an invincible player. record() reads expected numbers
 * straight from the level's data pack, so those numbers are not fixed in the test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1: wake region 420-800, ledge 600-680 (top y 200), pit 860-900, chest 960, kills 1000-1040, lock 1060-1360. */
public class PlayTest {
    static cActor p;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toLevel(1);
        p = GameCanvas.player;
    }

    // The player, invincible, stands at x facing right in view; combos and taps run out.
    static void at(int x) {
        p.posX = x;
        p.posY = 280;
        p.facingLeft = false;
        p.resetState();
        // Placing the camera 60 px left of the player keeps the player inside the view.
        GameCanvas.cameraX = x - 60;
        cActor.isInvincible = true;
        GameDriver.frames(31);
    }

    // Of the wake region's foes only the one spawned at x stays alive: awake, 1000 health.
    static cActor foe(int x) {
        cActor f = null;
        for (cActor e : GameCanvas.entities) {
            // Only actors with health to lose that spawned left of 1000 are touched; the rest are
            // left as they are.
            if (e != null && e.maxHealth > 0 && e.spawnX < 1000) {
                // Every other foe in the region gets 0 health and each one is woken, so only the
                // chosen foe fights; foe(0) is used only for this clearing.
                e.health = e.spawnX == x ? 1000 : 0;
                e.dormant = false;
                f = e.spawnX == x ? e : f;
            }
        }
        return f;
    }

    // Field n of the level's record of the actor spawned at x (entry 0: a count, then little-endian shorts).
    static int record(int x, int n) {
        ResourceUtil.openPack("/4");
        byte[] b = ResourceUtil.readEntry(0);
        ResourceUtil.closePack();
        int o = 0;
        // Field 1 of each record holds its spawn x. Each record spans a count byte and then that
        // many shorts, so a count of 12 moves o on by 25. An x that is absent runs off the array.
        while ((b[o + 3] & 255 | b[o + 4] << 8) != x) {
            o += 1 + 2 * b[o];
        }
        // The low byte is masked and the high byte kept signed, so fields read as signed 16-bit
        // values; for example, bytes 0x58 0x02 give 600.
        return b[o + 1 + 2 * n] & 255 | b[o + 2 + 2 * n] << 8;
    }

    @Test
    public void walkJumpAndDash() {
        at(200);
        // Six held frames plus the release frame move 7 × 6 = 42 px, from 200 to 242.
        GameDriver.hold(GameDriver.RIGHT, 6);
        assertEquals(242, p.posX);
        GameDriver.press(GameDriver.UP);
        assertTrue(p.posY < 280);
        // Twenty-five frames bring the jump back to the ground line at y 280.
        GameDriver.frames(25);
        assertEquals(280, p.posY);
        GameDriver.press(GameDriver.RIGHT);
        int x = p.posX;
        // A second tap right after the first dashes more than 70 px within the next frames.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(5);
        assertTrue(p.posX - x > 70);
    }

    // A call hides the game; shown again, it waits in the pause menu until resumed.
    @Test
    public void interruptionOpensPauseMenuAndResumeReturnsToPlay() throws Exception {
        at(300);
        cMidlet.canvas.hideNotify();
        cMidlet.canvas.showNotify();
        // stops the run loop's repaints again, so only the driver steps frames
        cMidlet.canvas.hideNotify();
        assertEquals(11, GameDriver.scene());
        // Ten frames let the pause menu's opening finish before FIRE resumes.
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.scene());
    }

    @Test
    public void eachSkillSpendsManaHitsAndMovesBanners() {
        cActor e = foe(680);
        at(650);
        int[][] t = {TextTable.skill1Mana, TextTable.skill1Power, TextTable.skill2Mana, TextTable.skill2Power,
                TextTable.skill3Mana, TextTable.skill3Power};
        for (int k = 0; k < 3; k++) {
            cActor.mp = 40;
            e.health = 1000;
            // The chars '1', '3' and '7' are passed as their key codes, one per skill; t[2k] and
            // t[2k+1] are that skill's mana-cost and power tables.
            GameDriver.press("137".charAt(k));
            GameDriver.frames(12);
            // Mana ends one above 40 minus the cost, so a cost of 15 leaves 26, and the foe loses
            // exactly the power.
            assertEquals(41 - t[2 * k][0], cActor.mp);
            assertEquals(1000 - t[2 * k + 1][0], e.health);
        }
        // banners 2 and 3 turned unaffordable and settled; too little mana does nothing
        assertEquals(1, GameCanvas.banner3State);
        cActor.mp = 5;
        // With 5 mana, skill 1 casts nothing: mana stays at 5 and the foe keeps only skill 3's
        // damage.
        GameDriver.press('1');
        assertEquals(5, cActor.mp);
        assertEquals(1000 - t[5][0], e.health);
        cActor.addMp(99, false);
        // addMp stops at maxMp however much is added.
        assertEquals(cActor.maxMp, cActor.mp);
        assertEquals(2, GameCanvas.banner1State);
    }

    @Test
    public void enemyHitsBackLessDefence() {
        foe(680);
        at(650);
        cActor.isInvincible = false;
        // Runs with defence 0 and then 8; each round starts at full hp and a combo of 3.
        for (int def = 0; def < 9; def += 8) {
            cActor.defenseLevel = (byte) def;
            cActor.hp = cActor.maxHp;
            cActor.comboCount = 3;
            int hits = cActor.hitsTaken;
            // Allows up to 80 frames for the foe's next hit.
            for (int i = 0; i < 80 && cActor.hitsTaken == hits; i++) {
                GameDriver.frame();
            }
            assertEquals(hits + 1, cActor.hitsTaken);
            // Damage is the foe's record field 10 minus the defence value, at least 1. For
            // example, 30 against 12 costs 18, and 5 against 12 costs 1. A hit also drops the
            // combo to 0.
            assertEquals(cActor.maxHp - Math.max(1, record(680, 10) - TextTable.defenseValues[def]), cActor.hp);
            assertEquals(0, cActor.comboCount);
        }
        // The field is static, so it is reset to keep later tests from taking less damage.
        cActor.defenseLevel = 0;
    }

    @Test
    public void hudShowsBarsMoneyComboAndChallenge() {
        at(300);
        cActor.hp = cActor.maxHp;
        cActor.mp = cActor.maxMp;
        cActor.money = cActor.comboCount = 0;
        // Shot a has full bars and zero money and combo; shot b has partial bars, money, a combo
        // and a running challenge.
        int[] a = GameDriver.shot();
        cActor.hp = 40;
        cActor.mp = 20;
        cActor.money = 98765;
        cActor.comboCount = 7;
        GameCanvas.targetKills = 3;
        GameCanvas.countdownTimer = 40;
        int[] b = GameDriver.shot();
        // Reset before asserting, so a failure leaves no challenge or combo running for other
        // tests.
        GameCanvas.targetKills = GameCanvas.countdownTimer = cActor.comboCount = 0;
        // hp bars 1 and 2 at y 19, mp bars 1 and 2 at y 28
        assertEquals(a[4603], a[4619]);
        assertNotEquals(b[4603], b[4619]);
        assertEquals(a[6760], a[6776]);
        assertNotEquals(b[6760], b[6776]);
        // Three regions must change once money, combo and the challenge are set.
        assertTrue(GameDriver.differ(a, b, 55, 40, 60, 16));
        assertTrue(GameDriver.differ(a, b, 150, 75, 90, 20));
        assertTrue(GameDriver.differ(a, b, 150, 30, 90, 40));
    }

    @Test
    public void chestOpensPanelAndZeroClosesIt() {
        foe(0);
        at(930);
        // From 930, walking right for five frames reaches the chest at 960, which opens the panel
        // and sets the relic flag.
        GameDriver.hold(GameDriver.RIGHT, 5);
        assertTrue(GameCanvas.panelOpen && cActor.bonusFlag);
        assertEquals(UnitCatalog.relicDefs[1][1], GameCanvas.panelTextId);
        // Bit 1 (value 2) must be set in both relicFlags[0] and levelFlags[0].
        assertEquals(2, cActor.relicFlags[0] & cActor.levelFlags[0] & 2);
        int x = p.posX;
        // '0' is pressed up to nine times to close the panel; walking left afterwards proves that
        // control is back.
        for (int i = 0; i < 9 && GameCanvas.panelOpen; i++) {
            GameDriver.press('0');
        }
        GameDriver.hold(GameDriver.LEFT, 5);
        assertTrue(p.posX < x);
    }

    // a foe (layer 150) in the air above the chest (layer 140) is still drawn after it
    @Test
    public void higherLayerIsDrawnOverLowerAtAnyHeight() {
        cActor e = foe(760);
        at(900);
        // At y 230 the foe is 50 px above the ground line and over the chest, yet the chest (type
        // 71) must still come earlier in drawList.
        e.posX = 950;
        e.posY = 230;
        GameDriver.frame();
        int chest = -1, foe = -1;
        for (int i = 0; i < GameCanvas.drawCount; i++) {
            chest = GameCanvas.drawList[i].type == 71 ? i : chest;
            foe = GameCanvas.drawList[i] == e ? i : foe;
        }
        assertTrue(chest >= 0 && chest < foe);
    }

    @Test
    public void cameraLocksInFightAndFreesAfter() {
        at(1100);
        // At 1100 the player is inside the lock region 1060-1360, so an entity locks the camera at
        // once.
        assertNotNull(GameCanvas.lockedEntity);
        GameDriver.hold(GameDriver.LEFT, 15);
        // Fifteen frames of walking left stop at x 1090, and the camera stays right of 1050.
        assertTrue(p.posX >= 1090 && GameCanvas.cameraX > 1050);
        for (cActor e : GameCanvas.entities) {
            // Killing every foe spawned beyond 1060 frees the lock on the next frame.
            if (e != null && e.maxHealth > 0 && e.spawnX > 1060) {
                e.health = 0;
            }
        }
        GameDriver.frame();
        assertNull(GameCanvas.lockedEntity);
        GameDriver.hold(GameDriver.LEFT, 10);
        assertTrue(p.posX < 1080 && GameCanvas.cameraX < 1040);
    }

    // the challenge (id 10) is won once, then lost on time
    @Test
    public void killChallengeCountsKillsAgainstCountdown() {
        cActor r = GameCanvas.findEntity(10);
        for (int won = 1; won >= 0; won--) {
            int money = cActor.money;
            // Clearing triggered lets at(1020) start the same challenge again.
            r.triggered = false;
            at(1020);
            assertEquals(3, GameCanvas.targetKills);
            int t = GameCanvas.countdownTimer;
            GameDriver.frames(32);
            // 32 frames take 2 off the countdown, one for every 16 frames.
            assertEquals(t - 2, GameCanvas.countdownTimer);
            // On the winning round, three kills meet the target of 3; on the losing round, two
            // fall short and the countdown is set to 1 so it runs out.
            cActor.lifetimeKills += 2 + won;
            if (won == 0) {
                GameCanvas.countdownTimer = 1;
            }
            GameDriver.frames(16);
            assertEquals(0, GameCanvas.targetKills + GameCanvas.countdownTimer);
            // Only the won round pays 50.
            assertEquals(money + 50 * won, cActor.money);
        }
    }

    @Test
    public void tilesBlockLandAndPitsCost() {
        foe(0);
        at(640);
        GameDriver.press(GameDriver.UP);
        int top = 280;
        // Tracks the highest point, the smallest y, over 20 frames.
        for (int i = 0; i < 20; i++) {
            top = Math.min(top, p.posY);
            GameDriver.frame();
        }
        // Under the ledge (top y 200) the jump peaks at 264, and a player dropped from 150 lands
        // on the ledge at 200.
        assertEquals(264, top);
        p.posY = 150;
        GameDriver.frames(15);
        assertEquals(200, p.posY);
        // walking into the pit (860-900) costs hp and puts the whole body back on ground before it
        at(820);
        cActor.isInvincible = false;
        int hp = cActor.hp, falls = cActor.penaltyCount;
        // RIGHT is held through raw key events so that the frame after release can be checked
        // separately.
        cMidlet.canvas.keyPressed(GameDriver.RIGHT);
        for (int i = 0; i < 30 && cActor.penaltyCount == falls; i++) {
            GameDriver.frame();
        }
        // the key is still seen on the frame after its release
        int right = p.hitBox[2], y = p.posY;
        cMidlet.canvas.keyReleased(GameDriver.RIGHT);
        GameDriver.frame();
        assertEquals(falls + 1, cActor.penaltyCount);
        // A fall costs a tenth of max hp (120 gives 12) and counts one penalty. It leaves the
        // player at y 280, with the hit box's right edge (hitBox[2]) left of the pit.
        assertEquals(hp - cActor.maxHp / 10, cActor.hp);
        assertEquals(280, y);
        assertTrue(right < 860);
    }

    @Test
    public void attackDamagesWithCritsChainsCombosAndKills() {
        cActor e = foe(680);
        at(650);
        cActor.attackLevel = 8;
        // At attack level 8, each hit takes attackValues[8], or double that on a crit.
        int d = TextTable.attackValues[8], combos = cActor.lifetimeCombos;
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 40; i++) {
            e.health = 1000;
            e.posX = 680;
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(5);
            int lost = 1000 - e.health;
            assertTrue(lost == d || lost == 2 * d);
            // lost / d is 1 or 2, so seen[1] records normal hits and seen[2] records crits.
            seen[lost / d] = true;
        }
        assertTrue(seen[1] && seen[2]);
        // Forty hits chain a combo of 40 and set bit 0 of achievements[1].
        assertEquals(40, cActor.comboCount);
        assertEquals(1, cActor.achievements[1] & 1);
        // 31 idle frames end the combo and add one to lifetimeCombos.
        GameDriver.frames(31);
        assertEquals(0, cActor.comboCount);
        assertEquals(combos + 1, cActor.lifetimeCombos);
        int kills = cActor.killCount, total = cActor.lifetimeKills, money = cActor.money;
        cActor.mp = 0;
        // A foe on 1 health dies to one press. The kill counts rise by one, money grows by the
        // foe's record field 11, and mana goes from 0 to 5.
        e.health = 1;
        GameDriver.press(GameDriver.FIRE);
        // Reset before the asserts, so a failure leaves no raised attack for other tests.
        cActor.attackLevel = 0;
        assertEquals(kills + 1, cActor.killCount);
        assertEquals(total + 1, cActor.lifetimeKills);
        assertEquals(money + record(680, 11), cActor.money);
        assertEquals(5, cActor.mp);
    }
}
