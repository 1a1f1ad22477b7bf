/*
 * Checks the death, retry and boss rules of level 5 by moving the player, setting actor fields
 * directly, stepping frames and asserting on the state this leaves behind. The level is entered
 * once, and every test works on the same live level and the same global fields. Any test that
 * changes the boss (id 16) calls reset(true) on it and clears bossEntity first, so the result does
 * not depend on the order the tests run in.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 5: wake region 400-760 (foe id 6 at 580), pit 780-820, chest 900, lock 1320-1700 with the boss (id 16). */
public class RetryTest {
    /**
     * The player actor, read once after the level loads; tests move it by writing posX straight
     * rather than walking.
     */
    static cActor p;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toLevel(5);
        p = GameCanvas.player;
    }

    // The player is about to die: keys on the retry screen until it restarts the level.
    static void retry() throws Exception {
        // The boss tests leave invincibility on, and with it on, a one-hp player would never die
        // and the retry screen would not appear.
        cActor.isInvincible = false;
        assertTrue(GameDriver.until(24, 99));
        GameDriver.press(GameDriver.FIRE);
        // The first key does not leave the retry screen at once.
        assertEquals(24, GameDriver.scene());
        // The loop stops after 200 presses, so a screen that never leaves scene 24 fails the next
        // assert instead of hanging.
        for (int i = 0; i < 200 && GameDriver.scene() == 24; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(20, GameDriver.scene());
    }

    @Test
    public void dyingOpensRetryAndAKeyRestarts() throws Exception {
        // At 560 the player is inside the wake region and 20 px from foe 6 at 580, so with one hp
        // left the foe's hit kills it; the restart puts it back at 260, 280, the player record of
        // the level data.
        p.posX = 560;
        cActor.hp = 1;
        retry();
        assertEquals(260, p.posX);
        assertEquals(280, p.posY);
        assertEquals(cActor.maxHp, cActor.hp);
    }

    @Test
    public void retryRestoresTheLevelAsAtEntry() throws Exception {
        // Money is noted before it is raised by 77, so the check after the retry shows that money,
        // attackLevel and the chest's level flag all return to their values at entry.
        int money = cActor.money;
        cActor.money += 77;
        cActor.attackLevel = 3;
        p.posX = 600;
        GameDriver.frames(10);
        cActor e = GameCanvas.findEntity(6);
        assertFalse(e.dormant);
        e.health = 7;
        // Standing at 895 with the camera at 840 reaches the chest at 900, and opening it sets bit
        // 32 of levelFlags.
        p.posX = 895;
        GameCanvas.cameraX = 840;
        GameDriver.frame();
        assertEquals(32, cActor.levelFlags[0] & 32);
        cActor.hp = 1;
        p.posX = 760;
        GameDriver.frame();
        // At 800 the player is over the pit at 780 to 820, which is the second way to die.
        p.posX = 800;
        retry();
        assertEquals(money, cActor.money);
        assertEquals(0, cActor.attackLevel);
        assertEquals(0, cActor.levelFlags[0] & 32);
        // The relic bit is the one thing picked up here that the retry keeps.
        assertEquals(32, cActor.relicFlags[0] & 32);
        assertTrue(e.dormant);
        assertEquals(580, e.posX);
        // Waking foe 6 again shows that the retry also restored its health of 7 to full.
        p.posX = 600;
        GameDriver.frame();
        assertEquals(e.maxHealth, e.health);
        // The chest opens its panel a second time because the retry cleared its flag.
        p.posX = 895;
        GameCanvas.cameraX = 840;
        GameDriver.frames(2);
        assertTrue(GameCanvas.panelOpen);
    }

    // The lock of the boss's region holds while the boss lives, its other foes dead.
    @Test
    public void bossRegionLockHoldsUntilTheBossDies() throws Exception {
        cActor b = GameCanvas.findEntity(16);
        b.reset(true);
        GameCanvas.bossEntity = null;
        // Invincibility keeps the player alive through the fight.
        cActor.isInvincible = true;
        p.posX = 1400;
        GameCanvas.cameraX = 1340;
        GameDriver.frames(2);
        assertNotNull(GameCanvas.lockedEntity);
        for (cActor e : GameCanvas.entities) {
            // Only foes with health that spawn inside the lock are killed; scenery with no
            // maxHealth is left alone.
            if (e != null && e != b && e.maxHealth > 0 && e.spawnX > 1320) {
                e.health = 0;
            }
        }
        // Holding right for 120 frames leaves the game in scene 20 with the lock still in force.
        GameDriver.hold(GameDriver.RIGHT, 120);
        assertEquals(20, GameDriver.scene());
        assertNotNull(GameCanvas.lockedEntity);
        b.health = 0;
        GameDriver.frame();
        assertNull(GameCanvas.lockedEntity);
        // The boss is restored so the other boss test finds it alive.
        b.reset(true);
        GameCanvas.bossEntity = null;
    }

    @Test
    public void bossEntersThenItsBarTrailsHealthUntilDeath() {
        cActor b = GameCanvas.findEntity(16);
        cActor.isInvincible = true;
        p.posX = 1460;
        GameCanvas.cameraX = 1400;
        for (int i = 0; i < 40 && GameCanvas.bossEntity == null; i++) {
            GameDriver.frame();
        }
        assertSame(b, GameCanvas.bossEntity);
        // The shot is fired from 40 px left of the boss, facing it.
        p.posX = b.posX - 40;
        p.facingLeft = false;
        GameDriver.press(GameDriver.FIRE);
        int h = b.health;
        // Health drops on the hit, but shownHealth still shows the old value and reaches h only
        // over the next frames.
        assertTrue(h < b.maxHealth && b.shownHealth > h);
        GameDriver.frames(10);
        assertEquals(h, b.shownHealth);
        b.health = 0;
        // The loop waits up to 300 frames for the boss to leave after death.
        for (int i = 0; i < 300 && GameCanvas.bossEntity != null; i++) {
            GameDriver.frame();
        }
        assertNull(GameCanvas.bossEntity);
    }
}
