/*
 * Drives the character screens through GameDriver, which presses keys, steps frames and reads
 * fields by name, starting from level 0. Each test reopens the screens from play with the left
 * soft key and sets cActor's fields directly. It then checks scene numbers, menu indexes, scroll
 * offsets and purchases, or whether a screen area changes between two GameDriver.shot() captures.
 * The tests share static game state, so each one sets every field it relies on instead of trusting
 * what an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The character screens reached from play (scenes 30-35). */
public class CharacterScreensTest {
    static final int L = GameDriver.LEFT, R = GameDriver.RIGHT, U = GameDriver.UP, D = GameDriver.DOWN,
            F = GameDriver.FIRE, BACK = GameDriver.RIGHT_SOFT;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toLevel(0);
    }

    /** From play: the left soft key (stats), then the keys; returns the scene reached. */
    private static int open(int... keys) throws Exception {
        // Forcing scene 20 and stepping a frame returns to play whatever screen the previous test
        // ended on, so the left soft key opens stats (30).
        GameCanvas.setScene(20);
        GameDriver.frame();
        GameDriver.press(GameDriver.LEFT_SOFT);
        keys(keys);
        return GameDriver.scene();
    }

    private static void keys(int... keys) {
        for (int k : keys) {
            GameDriver.press(k);
        }
    }

    private static void repeat(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameDriver.press(key);
        }
    }

    private static Object get(String name) throws Exception {
        return GameDriver.get(name);
    }
    @Test
    public void arrowsGoRoundTheScreensAndRightSoftKeyBackToPlay() throws Exception {
        open();
        // The screens form a ring 30, 31, 32, 35 in both directions. Fire on 32's top row opens
        // the inventory (33), and fire there returns. Down then fire opens the skill list (34).
        // The right soft key goes back one level: from 34 to 32, and from 30 to play.
        int[] keys = {R, R, R, R, L, L, F, F, D, F, BACK, L, L, BACK};
        int[] scenes = {31, 32, 35, 30, 35, 32, 33, 32, 32, 34, 32, 31, 30, 20};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
            assertEquals(scenes[i], GameDriver.scene());
        }
    }

    @Test
    public void statsShowTheCurrentValues() throws Exception {
        assertEquals(30, open());
        // Zeroing both levels before the first capture makes each later assignment a visible
        // change.
        cActor.attackLevel = cActor.defenseLevel = 0;
        int[] a = GameDriver.shot();
        cActor.hp -= 10;
        cActor.mp -= 10;
        cActor.attackLevel = 3;
        cActor.killCount += 7;
        int[] b = GameDriver.shot();
        cActor.defenseLevel = 3;
        int[] c = GameDriver.shot();
        // hp, mp, attack, kills and crit change with the first step, defence only with the second.
        int[][] values = {{122, 97}, {130, 125}, {87, 172}, {87, 191}, {152, 191}};
        for (int[] v : values) {
            // Each pair is the top-left corner of a 40 by 10 area; the message is its y, so a
            // failure points at the row.
            assertTrue(v[1] + "", GameDriver.differ(a, b, v[0], v[1], 40, 10));
        }
        // Defence's area is still in the first step and changes in the second, while attack's is
        // still in the second, so each figure is tied to its own field.
        assertFalse(GameDriver.differ(a, b, 152, 172, 40, 10));
        assertTrue(GameDriver.differ(b, c, 152, 172, 40, 10));
        assertFalse(GameDriver.differ(b, c, 87, 172, 40, 10));
    }

    @Test
    public void shopBuysNextLevels() throws Exception {
        assertEquals(31, open(R));
        cActor.money = 1000;
        cActor.attackLevel = cActor.defenseLevel = cActor.skill1Level = 0;
        cActor.mp = 10;
        int[] a = GameDriver.shot();
        keys(F);
        assertEquals(1, cActor.attackLevel);
        // Buying level 1 charges attackCosts[1], so the shop's price tables are indexed by the
        // level being bought.
        assertEquals(1000 - TextTable.attackCosts[1], cActor.money);
        // A purchase redraws the 100 by 10 area at (100, 112).
        assertTrue(GameDriver.differ(a, GameDriver.shot(), 100, 112, 100, 10));
        keys(D, F);
        assertEquals(1, cActor.defenseLevel);
        keys(D, F);
        assertEquals(1, cActor.skill1Level);
        assertEquals(1000 - TextTable.attackCosts[1] - TextTable.defenseCosts[1] - TextTable.skill1Costs[1],
                cActor.money);
        // Level 1 costs 11 mp, more than the 10 left: the banner plays its "out of mana" turn.
        assertEquals(3, GameCanvas.banner1State);
        cActor.money = 0;
        // Fire with no money raises the insufficientFunds prompt instead of buying.
        keys(F);
        assertEquals(Boolean.TRUE, get("insufficientFunds"));
        keys(U); // only closes the prompt
        assertEquals(Boolean.FALSE, get("insufficientFunds"));
        assertEquals(2, get("menuIndex"));
        assertEquals(1, cActor.skill1Level);
        keys(BACK);
        // Twenty frames back in play let the banner return to state 1.
        GameDriver.frames(20);
        assertEquals(1, GameCanvas.banner1State);
    }

    @Test
    public void buyingStopsAtLevel8BarCapsTableEndsAndWithoutMoney() throws Exception {
        // Up from row 0 wraps to row 4, the last of the shop's five rows, so row 4 is the skill3
        // row.
        open(R, U);
        assertEquals(4, get("menuIndex"));
        cActor.skill3Level = 8;
        cActor.money = 99999;
        // At level 8, fire buys nothing even with ample money.
        keys(F);
        assertEquals(8, cActor.skill3Level);
        // Right moves to the upgrades screen (32), where up twice from the top of its four rows
        // lands on row 2, the hp bar.
        keys(R, U, U);
        assertEquals(2, get("menuIndex"));
        cActor.hpBars = 10;
        cActor.hpUpgrades = 0;
        // Ten bars is the cap, so nothing is bought.
        keys(F);
        assertEquals(10, cActor.hpBars);
        cActor.hpBars = 5;
        cActor.hpUpgrades = (byte) UnitCatalog.hpCosts.length;
        // With the counter at the end of hpCosts there is no next price, so nothing is bought.
        // Down then moves to row 3, the mp bar.
        keys(F, D);
        assertEquals(5, cActor.hpBars);
        cActor.mpBars = 7;
        cActor.mpUpgrades = 0;
        keys(F);
        assertEquals(7, cActor.mpBars);
        cActor.mpBars = 3;
        cActor.mpUpgrades = (byte) UnitCatalog.mpCosts.length;
        keys(F);
        assertEquals(3, cActor.mpBars);
        // Refusals for caps and table ends leave money alone and raise no prompt; only lack of
        // money does.
        assertEquals(99999, cActor.money);
        assertEquals(Boolean.FALSE, get("insufficientFunds"));
        cActor.mpUpgrades = 0;
        cActor.money = 0;
        keys(F);
        assertEquals(Boolean.TRUE, get("insufficientFunds"));
        assertEquals(3, cActor.mpBars);
    }

    @Test
    public void upgradesBuyBarsAndCountRelicsAndMoves() throws Exception {
        assertEquals(32, open(R, R));
        cActor.money = 1000;
        cActor.hpBars = 3;
        cActor.mpBars = 2;
        cActor.hpUpgrades = cActor.mpUpgrades = 0;
        // refreshStats brings maxHp and maxMp in line with the bar counts set above before
        // anything is bought.
        cActor.refreshStats();
        keys(D, D, F);
        assertEquals(4, cActor.hpBars);
        // Four hp bars give 160 max hp; below, three mp bars give 60 max mp.
        assertEquals(160, cActor.maxHp);
        keys(D, F);
        assertEquals(3, cActor.mpBars);
        assertEquals(60, cActor.maxMp);
        // Both counters start at 0, so each first upgrade costs entry 0 of its table.
        assertEquals(1000 - UnitCatalog.hpCosts[0] - UnitCatalog.mpCosts[0], cActor.money);
        cActor.relicFlags[0] = cActor.skillFlags[0] = 0;
        int[] a = GameDriver.shot();
        cActor.relicFlags[0] = 1;
        cActor.skillFlags[0] = 3;
        int[] b = GameDriver.shot();
        // The relic and move counts are drawn at (112, 112) and (112, 131).
        assertTrue(GameDriver.differ(a, b, 112, 112, 40, 10));
        assertTrue(GameDriver.differ(a, b, 112, 131, 40, 10));
    }

    @Test
    public void inventoryNamesOwnedRelicsAndScrolls() throws Exception {
        assertEquals(33, open(R, R, F));
        cActor.relicFlags[0] = 0;
        int[] a = GameDriver.shot();
        cActor.relicFlags[0] = 1;
        int[] b = GameDriver.shot();
        // Owning the relic changes its row in the list and a larger area further down.
        assertTrue(GameDriver.differ(a, b, 86, 105, 80, 18));
        assertTrue(GameDriver.differ(a, b, 50, 195, 140, 30));
        // Rows 0 to 3 fit unscrolled, and each row past row 3 scrolls the list 18 px: row 4 gives
        // -18 and row 7 gives -72. Down stops at row 7 instead of wrapping, and eight ups return
        // to row 0 and scroll 0.
        repeat(D, 4);
        assertEquals(-18, get("inventoryScroll"));
        repeat(D, 9);
        assertEquals(7, get("menuIndex"));
        assertEquals(-72, get("inventoryScroll"));
        repeat(U, 8);
        assertEquals(0, get("inventoryScroll"));
    }

    @Test
    public void skillListShowsLearnedMovesInTwoColumns() throws Exception {
        assertEquals(34, open(R, R, D, F));
        cActor.skillFlags[0] = 0;
        int[] a = GameDriver.shot();
        cActor.skillFlags[0] = 1;
        int[] b = GameDriver.shot();
        assertTrue(GameDriver.differ(a, b, 76, 105, 45, 18));
        assertTrue(GameDriver.differ(a, b, 50, 195, 140, 30));
        // Index is row times two plus column over four rows. Left on column 0 and down on the last
        // row change nothing: 0 stays 0 and 6 stays 6.
        int[] keys = {R, D, L, U, L, D, D, D, D, R, D};
        int[] index = {1, 3, 2, 0, 0, 2, 4, 6, 6, 7, 7};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
            assertEquals(index[i], get("menuIndex"));
        }
    }

    @Test
    public void achievementsShowUnlockedOnesAndScroll() throws Exception {
        // Left from stats wraps round to the achievements screen.
        assertEquals(35, open(L));
        cActor.achievements[0] = 0;
        int[] a = GameDriver.shot();
        cActor.achievements[0] = 1;
        int[] b = GameDriver.shot();
        assertTrue(GameDriver.differ(a, b, 40, 96, 160, 14));
        assertTrue(GameDriver.differ(a, b, 40, 205, 160, 36));
        // Rows 0 to 4 fit unscrolled here: row 5 gives -18, and row 15, the last, gives -198,
        // which is 11 rows of 18 px. Fifteen ups return to the top.
        repeat(D, 5);
        assertEquals(-18, get("achievementScroll"));
        repeat(D, 20);
        assertEquals(15, get("menuIndex"));
        assertEquals(-198, get("achievementScroll"));
        repeat(U, 15);
        assertEquals(0, get("achievementScroll"));
    }
}
