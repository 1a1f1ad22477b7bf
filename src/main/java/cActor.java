import javax.microedition.lcdui.Graphics;

/**
 * One class for every actor of a level. The statics are the player's lasting stats (saved by
 * GameCanvas) and the per-level counters; instances are built from one entity record:
 *
 *  f[0] type, f[1] f[2] x and y (feet; regions ignore them), f[3] id, f[4] layer, f[5] 1 = facing
 *  left, f[6..9] box x0 y0 x1 y1 (regions and the boss: absolute world box; others: relative to
 *  x, y), f[10] p0, f[11] p1, f[12] sprite variant, f[13] p2, f[14] bit0 visibleInPlatform,
 *  bit1 alwaysActive, f[15] health.
 *
 * p0..p2 by type: 1 regionMode; 3 kind (0 dialog, 1 tutorial, 2 script), first entry, count;
 * 4 kills, countdown seconds, reward; enemies and boss damage, money dropped; 16 (a thrown
 * projectile, spawned in play) damage.
 */
final class cActor {
    static int hp;
    static int mp;
    static int maxHp;
    static int maxMp;
    static byte attackLevel;
    static byte defenseLevel;
    static byte skill1Level;
    static byte skill2Level;
    static byte skill3Level;
    static byte hpBars;
    static byte mpBars;
    static byte hpUpgrades;
    static byte mpUpgrades;
    static int money;
    static int killCount;
    static int hitsTaken;
    static int penaltyCount;
    static int playTime;
    static int comboCount;
    static int lifetimeMoney;
    static int lifetimeKills;
    static int lifetimeCombos;
    // Per-level counters that GameCanvas resets; play does not count them.
    static int stageTimer;
    static int stageHits;
    static int stageDamage;
    static int stageBonus;
    static int cutsceneStep;
    static boolean bonusFlag;
    static boolean hasKey;
    static boolean isInvincible;
    static boolean canAttack;
    static boolean isFrozen;
    static boolean canMove;
    static boolean cutsceneActive;
    static cActor focusActor;
    static Graphics graphics;
    // Sizes fix the save layout.
    static byte[] levelFlags = new byte[1];
    static byte[] achievements = new byte[2];
    static byte[] skillFlags = new byte[1];
    static byte[] relicFlags = new byte[1];
    static byte[] levelRanks = new byte[6];
    // frames left before an idle combo ends
    private static int comboTimer;
    private static short[] scratch = new short[4];

    int id;
    int type;
    int posX;
    int posY;
    int spawnX;
    int spawnY;
    int velocityX;
    int velocityY;
    boolean facingLeft;
    int anchorX;
    // One array under both names: the canvas culls some types by bounds and others by hitBox.
    short[] hitBox;
    short[] bounds;
    int layer;
    boolean dormant;
    boolean alwaysActive;
    int state;
    int counter;
    boolean triggered;
    boolean respawned;
    boolean removeOnRetry;
    int regionType;
    int regionMode;
    boolean visibleInPlatform;
    int health;
    int shownHealth;
    int maxHealth;
    SpriteAnim sprite;
    // A carried actor is updated and drawn right after its carrier, and removeEntity unlinks an
    // owned one. No actor of these levels carries another, so they stay empty.
    cActor attached;
    cActor owner;
    boolean hasOwner;

    // record box: relative to posX/posY, or the original absolute box of a region
    private short[] rel;
    private boolean region;
    private int p0;
    private int p1;
    private int p2;
    private int action;
    private int step;
    private boolean loop;
    // frames the current action still holds (attack, skill, hurt, dash, death)
    private int lock;
    private int cooldown;
    private int invuln;
    // frames left in which the next attack is the second of the combo
    private int chain;
    private boolean charging;
    private boolean onGround;
    private int anchorY;
    private int shownDamage;
    private int numberTimer;

    cActor(short[] f) {
        type = f[0];
        posX = spawnX = f[1];
        posY = spawnY = f[2];
        id = f[3];
        layer = f[4];
        facingLeft = f[5] == 1;
        rel = new short[]{f[6], f[7], f[8], f[9]};
        p0 = f[10];
        p1 = f[11];
        p2 = f[13];
        visibleInPlatform = (f[14] & 1) != 0;
        alwaysActive = (f[14] & 2) != 0;
        health = shownHealth = maxHealth = f[15];
        // region kind = type; setFocusEntity and the camera test regionType 1
        regionType = type;
        regionMode = p0;
        region = type >= 1 && type <= 5;
        if (type == 60) {
            for (int i = 0; i < 4; ++i) {
                rel[i] -= (i & 1) == 0 ? posX : posY;
            }
        }

        dormant = isEnemy();
        sprite = GameCanvas.getSprite(GameData.entitySpriteMap[type]);
        // The loader prepares backdrop action 1 on level 3 and 0 elsewhere.
        if ((type == 40 || type == 43) && GameCanvas.currentLevel == 3) {
            action = 1;
        }

        loop = true;
        hitBox = bounds = new short[4];
        resetState();
    }

    private boolean isEnemy() {
        return type >= 10 && type <= 13 || type >= 20 && type <= 23;
    }

    private boolean isFoe() {
        return isEnemy() || type == 60;
    }

    // Input and foes wait while any of these runs.
    private static boolean halted() {
        return PlatformState.active || cutsceneActive || DialogState.active || GameCanvas.levelIntro
                || GameCanvas.panelOpen;
    }

    private static int tileAt(int x, int y) {
        // divisions round towards 0, so negative coordinates are sent off the map explicitly
        return GameCanvas.getTile(x < 0 ? -1 : x / 20, y < 0 ? -1 : y / 20);
    }

    private static short[] area(int x0, int y0, int x1, int y1) {
        scratch[0] = (short) x0;
        scratch[1] = (short) y0;
        scratch[2] = (short) x1;
        scratch[3] = (short) y1;
        return scratch;
    }

    static void resetLevelState() {
        refreshStats();
        hp = maxHp;
        mp = maxMp;
        comboCount = 0;
        comboTimer = 0;
        focusActor = null;
        // startLevel sets these again only on levels 0-5; the opening level needs them too
        canAttack = true;
        canMove = true;
        isFrozen = false;
        // Levels 6 and 7 take no retry snapshot (startLevel), so the player cannot be beaten there.
        isInvincible = GameCanvas.currentLevel > 5;
    }

    static void refreshStats() {
        maxHp = hpBars * 40;
        maxMp = mpBars * 20;
        if (hp > maxHp) {
            hp = maxHp;
        }

        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    static void addHp(int amount, boolean flash) {
        hp += amount;
        if (hp < 0) {
            hp = 0;
        } else if (hp > maxHp) {
            hp = maxHp;
        }

        if (flash) {
            GameCanvas.flashTimer = 6;
        }
    }

    static void addMp(int amount, boolean flash) {
        setMp(mp + amount);
        if (flash) {
            GameCanvas.flashTimer = 6;
        }
    }

    private static int mana(int k) {
        return k == 1 ? TextTable.skill1Mana[skill1Level]
                : k == 2 ? TextTable.skill2Mana[skill2Level] : TextTable.skill3Mana[skill3Level];
    }

    /**
     * Clamps mp and starts a skill banner's animation when its cost just became affordable
     * (state 2) or just stopped being affordable (state 3); the HUD settles them at 0 and 1.
     */
    private static void setMp(int value) {
        int old = mp;
        mp = value < 0 ? 0 : value > maxMp ? maxMp : value;
        for (int k = 1; k <= 3; ++k) {
            int cost = mana(k);
            int s = old < cost && mp >= cost ? 2 : old >= cost && mp < cost ? 3 : 0;
            if (s == 0) {
                continue;
            }

            if (k == 1) {
                GameCanvas.banner1State = s;
                GameCanvas.banner1Frame = 0;
            } else if (k == 2) {
                GameCanvas.banner2State = s;
                GameCanvas.banner2Frame = 0;
            } else {
                GameCanvas.banner3State = s;
                GameCanvas.banner3Frame = 0;
            }
        }
    }

    // Marks a move (GameData.skillDefs index) learned on its first use.
    private static void learn(int move) {
        if (!ResourceUtil.isFlagSet(skillFlags, move)) {
            ResourceUtil.setFlag(skillFlags, move, true);
            short[][] t = GameCanvas.textSets[0].texts;
            GameCanvas.addPopup(TextRenderer.concat(t[176], t[GameData.skillDefs[move][1]]));
            GameCanvas.saveAchievement(-1);
        }
    }

    private static void grant(int achievement, boolean reached) {
        if (reached && !ResourceUtil.isFlagSet(achievements, achievement)) {
            GameCanvas.saveAchievement(achievement);
        }
    }

    // A combo of 5 or more counts in lifetimeCombos when it ends.
    private static void endCombo() {
        if (comboCount >= 5) {
            ++lifetimeCombos;
        }

        comboCount = 0;
        comboTimer = 0;
    }

    /**
     * restart: play the action from its first step even if it is already playing.
     * loop: wrap at the end instead of holding the last step.
     */
    void setAction(int newAction, boolean restart, boolean loop) {
        if (newAction != action || restart) {
            action = newAction;
            step = 0;
        }

        this.loop = loop;
    }

    void updateAnimation() {
        if (sprite != null && ++step >= sprite.frameCount(action)) {
            step = loop ? 0 : step - 1;
        }
    }

    private void box() {
        for (int i = 0; i < 4; ++i) {
            hitBox[i] = (short) (region ? rel[i] : rel[i] + ((i & 1) == 0 ? posX : posY));
        }
    }

    /**
     * Gravity and tiles for the player and foes (any tile lands from above, walls (20) also block
     * sideways and from below); everything else just moves by its velocity. Then the box follows.
     */
    void updateMotion() {
        if (type == 0 || isFoe()) {
            if (velocityX != 0) {
                int nx = posX + velocityX;
                int edge = nx + (velocityX > 0 ? rel[2] : rel[0]);
                boolean blocked = false;
                for (int y = posY + rel[1]; ; y += 20) {
                    if (y > posY - 1) {
                        y = posY - 1;
                    }

                    if (tileAt(edge, y) == 20) {
                        blocked = true;
                        break;
                    }

                    if (y == posY - 1) {
                        break;
                    }
                }

                if (!blocked) {
                    posX = nx;
                }
            }

            if (velocityY < 16) {
                velocityY += 2;
            }

            int ny = posY + velocityY;
            onGround = false;
            if (velocityY >= 0) {
                // at most 16 px a frame, so only the next tile edge below the feet can be crossed
                int edge = (posY + 19) / 20 * 20;
                if (edge <= ny && tileAt(posX, edge) != 0) {
                    if (type == 0 && velocityY >= 16) {
                        EffectsManager.startSmoke(posX, edge);
                    }

                    ny = edge;
                    velocityY = 0;
                    onGround = true;
                }
            } else if (tileAt(posX, ny + rel[1]) == 20) {
                ny = posY;
                velocityY = 0;
            }

            posY = ny;
            // Below the map reads as wall, so a fall stops exactly there.
            if (posY >= GameCanvas.mapPixelHeight) {
                fell();
            } else if (onGround && type == 0 && tileAt(posX + rel[0], posY) != 0
                    && tileAt(posX + rel[2], posY) != 0) {
                // only where the whole body stands on tiles, so a fall does not return over the pit
                anchorX = posX;
                anchorY = posY;
            }
        } else {
            posX += velocityX;
            posY += velocityY;
        }

        box();
    }

    private void fell() {
        velocityX = velocityY = lock = 0;
        if (type != 0) {
            health = 0;
            return;
        }

        ++penaltyCount;
        posX = anchorX;
        posY = anchorY;
        if (!isInvincible) {
            lose(maxHp / 10);
        }
    }

    void update() {
        updateAnimation();
        if (type == 0) {
            updatePlayer();
        } else if (isFoe()) {
            updateFoe();
        } else if (type == 16) {
            updateShot();
        } else if (type == 71) {
            // a retry that restored levelFlags from before the chest was opened closes it again
            if (state != 0 && !ResourceUtil.isFlagSet(levelFlags, GameCanvas.currentLevel)) {
                reset(false);
            }

            if (ResourceUtil.intersects(GameCanvas.player.hitBox, hitBox)) {
                openChest();
            }
        } else if (region) {
            updateRegion();
        }
    }

    private void updatePlayer() {
        grant(6, lifetimeKills >= 100);
        grant(7, lifetimeKills >= 500);
        grant(8, comboCount >= 20);
        grant(9, lifetimeMoney >= 10000);
        grant(10, (relicFlags[0] & 255) == 255);
        grant(13, (skillFlags[0] & 255) == 255);
        grant(14, attackLevel >= 8);
        grant(15, lifetimeCombos >= 100);
        if (comboTimer > 0 && --comboTimer == 0) {
            endCombo();
        }

        if (invuln > 0) {
            --invuln;
        }

        if (chain > 0) {
            --chain;
        }

        if (hp <= 0) {
            velocityX = 0;
            setAction(10, false, false);
            updateMotion();
            if (--lock <= 0) {
                GameCanvas.setScene(24);
            }
            return;
        }

        if (lock > 0) {
            --lock;
        } else {
            velocityX = 0;

            if (!halted() && canMove && !isFrozen) {
                input();
            }

            // the level script shows its own walk and stand actions
            if (lock == 0 && !PlatformState.active) {
                int a = !onGround ? 2 : velocityX != 0 ? 1 : 0;
                setAction(a, false, a != 2);
            }
        }

        updateMotion();
    }

    private void input() {
        boolean left = GameCanvas.isKeyTapped(4112);
        if (left || GameCanvas.isKeyTapped(8256)) {
            facingLeft = left;
            velocityX = left ? -14 : 14;
            lock = 6;
            setAction(9, true, false);
            EffectsManager.startTrail(this, 6);
            EffectsManager.startSmoke(posX, posY);
            learn(2);
            return;
        }

        if (GameCanvas.isKeyHeld(4112)) {
            velocityX = -6;
            facingLeft = true;
        } else if (GameCanvas.isKeyHeld(8256)) {
            velocityX = 6;
            facingLeft = false;
        }

        if (GameCanvas.isKeyPressed(16388) && onGround) {
            velocityY = -18;
            learn(1);
        }

        if (!canAttack) {
            return;
        }

        if (GameCanvas.isKeyPressed(65568)) {
            int a = 3;
            if (!onGround) {
                a = 11;
                learn(3);
            } else if (chain > 0) {
                a = 4;
                chain = 0;
                learn(0);
            } else {
                chain = 14;
            }

            setAction(a, true, false);
            lock = 6;
            if (onGround) {
                velocityX = 0;
            }

            int damage = TextTable.attackValues[attackLevel];
            boolean crit = ResourceUtil.random(0, 99) < TextTable.critValues[attackLevel];
            strike(facingLeft ? posX - 45 : posX, posY - 50, facingLeft ? posX : posX + 45, posY,
                    crit ? damage * 2 : damage, crit);
        } else if (GameCanvas.isKeyPressed(2)) {
            skill(1);
        } else if (GameCanvas.isKeyPressed(8)) {
            skill(2);
        } else if (GameCanvas.isKeyPressed(128)) {
            skill(3);
        }
    }

    private void skill(int k) {
        int cost = mana(k);
        if (mp < cost) {
            return;
        }

        setMp(mp - cost);
        learn(3 + k);
        setAction(4 + k, true, false);
        lock = 10;
        velocityX = 0;
        GameCanvas.shakeScreen(2 + 2 * k);
        if (k == 1) {
            EffectsManager.startLayerEffect(true, 1, 10);
            // the canvas blurs only with effects on, and only its drawing counts the blur down
            if (GameCanvas.effectsEnabled) {
                EffectsManager.startBlur(2, 10);
            }
            strike(facingLeft ? posX - 100 : posX, posY - 60, facingLeft ? posX : posX + 100, posY,
                    TextTable.skill1Power[skill1Level], true);
        } else if (k == 2) {
            EffectsManager.startFlash(4);
            EffectsManager.startLayerEffect(false, 2, 12);
            strike(posX - 90, posY - 60, posX + 90, posY, TextTable.skill2Power[skill2Level], true);
        } else {
            EffectsManager.startOverlay(16);
            EffectsManager.startLightning(facingLeft ? posX - 60 : posX + 60);
            int cx = GameCanvas.cameraX;
            int cy = GameCanvas.cameraY;
            strike(cx, cy, cx + 240, cy + 320, TextTable.skill3Power[skill3Level], true);
        }
    }

    // the player's blow against every foe (and the chest) its box meets
    private void strike(int x0, int y0, int x1, int y1, int damage, boolean heavy) {
        short[] a = area(x0, y0, x1, y1);
        for (int i = 0; i < GameCanvas.entityCount; ++i) {
            cActor e = GameCanvas.entities[i];
            if (e != null && ResourceUtil.intersects(a, e.hitBox)) {
                if (e.type == 71) {
                    e.openChest();
                } else if (e.isFoe() && e.health > 0) {
                    e.hurt(damage, heavy);
                }
            }
        }
    }

    private void hurt(int damage, boolean heavy) {
        wake();
        health -= damage;
        if (health < 0) {
            health = 0;
        }

        shownDamage = damage;
        numberTimer = 12;
        EffectsManager.startSparks(posX, hitBox[1] + 15);
        if (++comboCount == 10) {
            learn(7);
        }

        comboTimer = 30;
        GameCanvas.cutFlag = 2;
        addMp(1, false);
        if (heavy) {
            GameCanvas.shakeScreen(4);
        }

        state = 0;
        charging = false;
        if (health == 0) {
            setAction(4, true, false);
            lock = 10;
            velocityX = 0;
            ++killCount;
            ++lifetimeKills;
            money += p1;
            lifetimeMoney += p1;
            EffectsManager.startExplosion(posX, posY - 20);
            addMp(4, true);
        } else if (type != 60 || heavy) {
            // the boss only staggers under heavy blows
            setAction(3, true, false);
            lock = 5;
            velocityX = GameCanvas.player.posX < posX ? 5 : -5;
        }
    }

    private void hitPlayer(int damage, cActor from) {
        if (invuln > 0 || isInvincible || hp <= 0) {
            return;
        }

        damage -= TextTable.defenseValues[defenseLevel];
        if (damage < 1) {
            damage = 1;
        }

        ++hitsTaken;
        endCombo();
        shownDamage = damage;
        numberTimer = 12;
        invuln = 20;
        if (damage * 5 > maxHp) {
            GameCanvas.shakeScreen(4);
        }

        lose(damage);
        if (hp > 0) {
            setAction(8, true, false);
            lock = 5;
            velocityX = from.posX > posX ? -6 : 6;
        }
    }

    // hp loss of the player; at 0 the die action plays for lock frames before the retry screen
    private void lose(int amount) {
        addHp(-amount, true);
        if (hp == 0) {
            lock = 20;
            velocityX = 0;
        }
    }

    private void wake() {
        if (respawned) {
            reset(true);
        }

        dormant = false;
        alwaysActive = true;
    }

    private void updateFoe() {
        cActor p = GameCanvas.player;
        if (type == 60) {
            if (shownHealth > health) {
                shownHealth = shownHealth - 3 < health ? health : shownHealth - 3;
            }

            // Only a retry clears the bar of a living boss: it waits at its spawn to be met again.
            if (triggered && health > 0 && GameCanvas.bossEntity == null && !cutsceneActive) {
                reset(true);
                alwaysActive = false;
                return;
            }

            if (!triggered) {
                triggered = true;
                alwaysActive = true;
                cutsceneActive = true;
                cutsceneStep = 0;
                focusActor = this;
                GameCanvas.shakeScreen(8);
            }

            if (cutsceneActive) {
                if (focusActor == this && ++cutsceneStep >= 30) {
                    cutsceneActive = false;
                    focusActor = null;
                    GameCanvas.bossEntity = this;
                }
                return;
            }
        }

        if (dormant) {
            return;
        }

        if (health <= 0) {
            // the body falls and shows its die action for lock frames, then is no longer drawn
            velocityX = 0;
            if (lock > 0) {
                --lock;
                updateMotion();
            }
            return;
        }

        int dx = p.posX - posX;
        int reach = (rel[2] - rel[0]) / 2 + 20;
        if (lock > 0) {
            --lock;
            if (state == 1 && lock == 4 && Math.abs(p.posY - posY) < 40 && ResourceUtil.intersects(p.hitBox,
                    area(facingLeft ? posX - reach : posX, posY - 40, facingLeft ? posX : posX + reach, posY))) {
                p.hitPlayer(p0, this);
            }

            if (charging && ResourceUtil.intersects(hitBox, p.hitBox)) {
                p.hitPlayer(p0, this);
            }
        } else {
            state = 0;
            charging = false;
            velocityX = 0;
            if (cooldown > 0) {
                --cooldown;
            }

            int adx = Math.abs(dx);
            if (!halted() && hp > 0) {
                facingLeft = dx < 0;
                if (adx < reach && Math.abs(p.posY - posY) < 40) {
                    if (cooldown == 0) {
                        state = 1;
                        lock = 8;
                        cooldown = 20;
                        setAction(2, true, false);
                    }
                } else if (type == 60 && cooldown == 0 && adx > 70 && ResourceUtil.random(0, 15) == 0) {
                    charging = true;
                    lock = 12;
                    cooldown = 40;
                    velocityX = facingLeft ? -10 : 10;
                    setAction(1, true, true);
                } else if (type >= 20 && type <= 23 && cooldown == 0 && adx < 200
                        && ResourceUtil.random(0, 20) == 0) {
                    throwShot();
                    cooldown = 30;
                    lock = 6;
                    setAction(2, true, false);
                } else {
                    velocityX = facingLeft ? -2 - (type & 1) : 2 + (type & 1);
                }
            }

            if (lock == 0 && !PlatformState.active) {
                setAction(velocityX != 0 ? 1 : 0, false, true);
            }
        }

        // foes stop at ledges instead of walking into pits
        if (velocityX != 0 && onGround
                && tileAt(posX + velocityX + (velocityX > 0 ? rel[2] : rel[0]), posY) == 0) {
            velocityX = 0;
        }

        updateMotion();
    }

    private void throwShot() {
        short[] f = new short[16];
        f[0] = 16;
        f[1] = (short) posX;
        f[2] = (short) (posY - 24);
        f[4] = (short) layer;
        f[5] = (short) (facingLeft ? 1 : 0);
        f[6] = f[7] = -6;
        f[8] = f[9] = 6;
        f[10] = (short) p0;
        cActor shot = new cActor(f);
        shot.sprite = GameCanvas.getSprite(16);
        shot.velocityX = facingLeft ? -8 : 8;
        shot.removeOnRetry = true;
        GameCanvas.addEntity(shot);
    }

    private void updateShot() {
        if (halted()) {
            return;
        }

        updateMotion();
        cActor p = GameCanvas.player;
        if (ResourceUtil.intersects(hitBox, p.hitBox)) {
            p.hitPlayer(p0, this);
            GameCanvas.removeEntity(this);
        } else if (!ResourceUtil.intersects(hitBox, GameCanvas.viewRect) || tileAt(posX, posY) == 20) {
            GameCanvas.removeEntity(this);
        }
    }

    private void openChest() {
        if (state != 0) {
            return;
        }

        state = 1;
        setAction(1, true, false);
        int relic = GameCanvas.currentLevel;
        ResourceUtil.setFlag(relicFlags, relic, true);
        bonusFlag = true;
        ResourceUtil.setFlag(levelFlags, relic, true);
        GameCanvas.panelOpen = true;
        GameCanvas.panelTextId = UnitCatalog.relicDefs[relic][1];
        GameCanvas.panelHeight = 0;
        short[][] t = GameCanvas.textSets[0].texts;
        GameCanvas.addPopup(TextRenderer.concat(t[119], t[UnitCatalog.relicDefs[relic][0]]));
        // keeps the relic even if the level is left without finishing it
        GameCanvas.saveAchievement(-1);
    }

    // Counts the foes spawned inside the region box that are alive or will be on waking.
    private int scan(boolean wake) {
        int n = 0;
        for (int i = 0; i < GameCanvas.entityCount; ++i) {
            cActor e = GameCanvas.entities[i];
            if (e != null && e.isFoe() && e.spawnX >= rel[0] && e.spawnX <= rel[2] && e.spawnY >= rel[1]
                    && e.spawnY <= rel[3]) {
                if (wake) {
                    e.wake();
                }

                if (e.health > 0 || e.respawned) {
                    ++n;
                }
            }
        }

        return n;
    }

    private void release() {
        // After a retry startLevel has already dropped lockedEntity while the walls stayed.
        GameCanvas.lockedEntity = this;
        GameCanvas.clearFocusEntity();
        reset(false);
    }

    private void endChallenge(int text) {
        state = 2;
        alwaysActive = false;
        GameCanvas.targetKills = 0;
        GameCanvas.countdownTimer = 0;
        GameCanvas.addPopup(GameCanvas.textSets[0].texts[text]);
    }

    private void updateRegion() {
        short[] pb = GameCanvas.player.hitBox;
        boolean in = ResourceUtil.intersects(pb, bounds);
        switch (type) {
            case 1:
                if (state == 0) {
                    // The player must be clear of the wall columns setFocusEntity puts on the
                    // box's edges, or it would be stuck inside them.
                    if (in && pb[0] >= (rel[0] / 20 + 1) * 20 && pb[2] < rel[2] / 20 * 20
                            && GameCanvas.lockedEntity == null && scan(false) > 0) {
                        scan(true);
                        GameCanvas.setFocusEntity(this);
                        state = 1;
                    }
                } else if (!in || scan(false) == 0) {
                    // Won, or the player is outside after a retry: either way the fight can
                    // start again once its foes are back.
                    release();
                }
                break;
            case 2:
                if (in) {
                    scan(true);
                    dormant = true;
                }
                break;
            case 3:
                if (state == 0) {
                    if (in && !GameCanvas.levelIntro) {
                        state = 1;
                        // a hint still waiting would take the keys a dialog or the script needs
                        TutorialState.step = 0;
                        if (p0 == 0) {
                            DialogState.open(p1, p2);
                        } else if (p0 == 1) {
                            TutorialState.start();
                        } else {
                            PlatformState.start();
                        }
                    }
                } else if (state == 1 && (p0 == 0 ? !DialogState.poll()
                        : p0 == 1 ? TutorialState.step == 0 : !PlatformState.active)) {
                    state = 2;
                }
                break;
            case 4:
                if (!triggered) {
                    if (in && !GameCanvas.levelIntro) {
                        triggered = true;
                        // keeps counting after the player walks away
                        alwaysActive = true;
                        state = 1;
                        GameCanvas.targetKills = p0;
                        GameCanvas.killsAtChallengeStart = lifetimeKills;
                        GameCanvas.countdownTimer = p1;
                    }
                } else if (state == 1) {
                    counter = lifetimeKills - GameCanvas.killsAtChallengeStart;
                    if (counter >= p0) {
                        endChallenge(177);
                        money += p2;
                        lifetimeMoney += p2;
                    } else if (p1 > 0 && GameCanvas.countdownTimer == 0) {
                        endChallenge(178);
                    }
                }
                break;
            case 5:
                if (in && GameCanvas.lockedEntity == null && hp > 0) {
                    GameCanvas.setScene(23);
                }
                break;
            default:
                break;
        }
    }

    void draw() {
        if (sprite == null || isFoe() && health <= 0 && lock <= 0 || type == 0 && (invuln & 2) != 0) {
            return;
        }

        sprite.drawAction(graphics, action, step, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY,
                facingLeft ? 1 : 0, 0, 0);
    }

    // the damage last taken, rising above the box
    void drawEffects() {
        if (numberTimer > 0) {
            GameCanvas.drawNumber(graphics, shownDamage, posX - GameCanvas.cameraX,
                    hitBox[1] - GameCanvas.cameraY - 24 + numberTimer * 2, 33, 1);
            --numberTimer;
        }
    }

    void dispose() {
        sprite = null;
        attached = null;
        owner = null;
    }

    /**
     * Back to idle; respawn also returns to the spawn point with full health (a foe brought back
     * by a retry, or the boss).
     */
    void reset(boolean respawn) {
        if (respawn) {
            posX = spawnX;
            posY = spawnY;
            health = shownHealth = maxHealth;
            respawned = false;
        }

        state = 0;
        counter = 0;
        triggered = false;
        dormant = false;
        setAction(0, true, true);
        resetState();
    }

    // Clears motion and timers, e.g. for the player put back by a retry.
    void resetState() {
        velocityX = velocityY = lock = cooldown = invuln = chain = numberTimer = 0;
        charging = false;
        anchorX = posX;
        anchorY = posY;
        box();
        if (type == 0) {
            // Foes a retry sent back to their spawn are not updated until woken; their boxes must
            // follow now or the canvas culls them by the old place.
            for (int i = 0; i < GameCanvas.entityCount; ++i) {
                if (GameCanvas.entities[i] != null && GameCanvas.entities[i].respawned) {
                    GameCanvas.entities[i].box();
                }
            }
        }
    }
}
