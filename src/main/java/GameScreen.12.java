import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, CommandListener,GameListener
{
    public static boolean isReadyFlag;

    public static boolean running = false;

    static ResourcePack cachedResources = null;
    static ResourcePack resourceLoader = null;

    static Vector sprites = new Vector();

    Image backImage;
    Image frontImage;

    int offsetX;
    int offsetY;

    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;

    int selectedIndex2;

    int frameCounter;

    int animCount;

    String text;
    String errorText = null;
    String cityName;

    int loadCount;
    int rectX;
    int rectY;
    int maxSlots = 5;
    /**
     * The arrays are sized from maxSlots at construction; changing maxSlots afterwards does not
     * resize them.
     */
    int[] slotValuesA = new int[maxSlots];
    int[] slotValuesB = new int[maxSlots];
    int queueLength;
    int imageWidth;
    int groundType;
    int counter = 0;
    boolean pending;
    boolean idle = true;
    int expBase = 0;
    private static int loadProgress;
    static byte state;
    public int cacheCount;
    private static Vector cacheList;
    public static Vector items;
    public static int phase;
    String currentFile;
    static SkillEffect player;

    static byte statsRowWidth = 12;
    static byte statsScale = 1;
    static byte[] armData;
    ResourcePack pack;
    boolean dirty;
    SoundPlayer hud;
    byte fleeFlag;
    /**
     * These bonuses are added to the player's attack in updateSprites for stage kinds 11 to 14.
     */
    static final int FIRE_SKILL_EXTRA_DAMAGE = 10;
    static final int ETHEREAL_SKILL_EXTRA_DAMAGE = 20;
    static final int EXTREME_SKILL_EXTRA_DAMAGE = 15;
    static final int ICE_SKILL_EXTRA_DAMAGE = 30;
    /**
     * The ice stage hits every on-screen monster once player.timer exceeds this value.
     */
    static final int ICE_SKILL_TIMER_THRESHOLD = 25;

    boolean paused = false;
    Image[] bingjianFrames;

    ParticleEmitter battle;
    ParticleEmitter activeBattle;
    ParticleEmitter bottomDialog;

    public void updateSprites() {
        // Stage kinds other than 11 to 14 add no bonus to the player's attack.
        int baseTime = player.attack;
        switch(player.stageKind) {
            case 11:
                baseTime += FIRE_SKILL_EXTRA_DAMAGE;
                break;
            case 12:
                baseTime += ETHEREAL_SKILL_EXTRA_DAMAGE;
                break;
            case 13:
                baseTime += EXTREME_SKILL_EXTRA_DAMAGE;
                break;
            case 14:
                baseTime += ICE_SKILL_EXTRA_DAMAGE;
                break;
        }
        try {
            // The scan starts at 1, so index 0 of sprites is never tested. An exception anywhere
            // in the pass is swallowed by the outer catch and skips every remaining sprite.
            for (int idx = 1; idx < sprites.size(); idx++) {
                Monster monster = (Monster)sprites.elementAt(idx);
                if (isOnScreen(monster) && monster.animState != 2) {
                    // canFire is cleared for each on-screen monster every pass and set again by
                    // any hit test below.
                    monster.canFire = false;
                    int dx = 0, dy = 0;
                    if (battle != null) {
                        // Three sample points near the first particle, chosen by mode; only
                        // particles[0] is tested. The y offsets here use 22, while the other two
                        // emitters use 27.
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot == 0) {
                                if (battle.mode == 3) {
                                    dx = 2;
                                    dy = 5;
                                } else if (battle.mode == 1) {
                                    dx = 2;
                                    dy = 0;
                                } else if (battle.mode == 2) {
                                    dx = 5;
                                    dy = 22;
                                } else if (battle.mode == 4) {
                                    dx = 0;
                                    dy = 22;
                                }
                            } else if (slot == 1) {
                                if (battle.mode == 3) {
                                    dx = 2;
                                    dy = 10;
                                } else if (battle.mode == 1) {
                                    dx = 2;
                                    dy = 10;
                                } else if (battle.mode == 2) {
                                    dx = 10;
                                    dy = 22;
                                } else if (battle.mode == 4) {
                                    dx = 10;
                                    dy = 22;
                                }
                            } else if (slot == 2) {
                                if (battle.mode == 3) {
                                    dx = 2;
                                    dy = 20;
                                } else if (battle.mode == 1) {
                                    dx = 2;
                                    dy = 15;
                                } else if (battle.mode == 2) {
                                    dx = 20;
                                    dy = 22;
                                } else if (battle.mode == 4) {
                                    dx = 15;
                                    dy = 22;
                                }
                            }
                            if (monster.hitsCenter(battle.particles[0].posX + offsetX + dx, battle.particles[0].posY + offsetY + dy)) {
                                monster.canFire = true;
                            }
                        }
                    } else if (player.stageKind == 13) {
                        // The beam is sampled at beamSegments * 3 points, 5 pixels apart along the
                        // facing, starting 20 pixels below startY. With a facing outside 1 to 4,
                        // dx and dy stay 0 and every sample is the same point.
                        for (int slot = 0; slot < player.beamSegments * 3; slot++) {
                            switch(player.facing) {
                                case 1:
                                    dx = 0;
                                    dy = 5;
                                    break;
                                case 2:
                                    dx = -5;
                                    dy = 0;
                                    break;
                                case 3:
                                    dx = 0;
                                    dy = -5;
                                    break;
                                case 4:
                                    dx = 5;
                                    dy = 0;
                                    break;
                            }
                            if (monster.hitsCenter(player.startX + slot * dx, player.startY + 20 + slot * dy)) {
                                monster.canFire = true;
                            }
                        }
                        // This reuses the dx and dy left by the last loop pass, so with
                        // beamSegments 0 it tests the bare target point.
                        if (monster.hitsCenter(player.beamTargetX + dx, player.beamTargetY + 20 + dy)) {
                            monster.canFire = true;
                        }
                    } else if (player.stageKind == 14 && player.timer > ICE_SKILL_TIMER_THRESHOLD) {
                        monster.canFire = true;
                    } else if (activeBattle != null) {
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot == 0) {
                                if (activeBattle.mode == 3) {
                                    dx = 2;
                                    dy = 5;
                                } else if (activeBattle.mode == 1) {
                                    dx = 2;
                                    dy = 0;
                                } else if (activeBattle.mode == 2) {
                                    dx = 5;
                                    dy = 27;
                                } else if (activeBattle.mode == 4) {
                                    dx = 0;
                                    dy = 27;
                                }
                            } else if (slot == 1) {
                                if (activeBattle.mode == 3) {
                                    dx = 2;
                                    dy = 10;
                                } else if (activeBattle.mode == 1) {
                                    dx = 2;
                                    dy = 10;
                                } else if (activeBattle.mode == 2) {
                                    dx = 10;
                                    dy = 27;
                                } else if (activeBattle.mode == 4) {
                                    dx = 10;
                                    dy = 27;
                                }
                            } else if (slot == 2) {
                                if (activeBattle.mode == 3) {
                                    dx = 2;
                                    dy = 20;
                                } else if (activeBattle.mode == 1) {
                                    dx = 2;
                                    dy = 15;
                                } else if (activeBattle.mode == 2) {
                                    dx = 20;
                                    dy = 27;
                                } else if (activeBattle.mode == 4) {
                                    dx = 15;
                                    dy = 27;
                                }
                            }
                            if (monster.hitsCenter(activeBattle.particles[0].posX + offsetX + dx, activeBattle.particles[0].posY + offsetY + dy)) {
                                monster.canFire = true;
                            }
                        }
                    } else if (bottomDialog != null) {
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot == 0) {
                                if (bottomDialog.mode == 3) {
                                    dx = 2;
                                    dy = 5;
                                } else if (bottomDialog.mode == 1) {
                                    dx = 2;
                                    dy = 0;
                                } else if (bottomDialog.mode == 2) {
                                    dx = 5;
                                    dy = 27;
                                } else if (bottomDialog.mode == 4) {
                                    dx = 0;
                                    dy = 27;
                                }
                            } else if (slot == 1) {
                                if (bottomDialog.mode == 3) {
                                    dx = 2;
                                    dy = 10;
                                } else if (bottomDialog.mode == 1) {
                                    dx = 2;
                                    dy = 10;
                                } else if (bottomDialog.mode == 2) {
                                    dx = 10;
                                    dy = 27;
                                } else if (bottomDialog.mode == 4) {
                                    dx = 10;
                                    dy = 27;
                                }
                            } else if (slot == 2) {
                                if (bottomDialog.mode == 3) {
                                    dx = 2;
                                    dy = 20;
                                } else if (bottomDialog.mode == 1) {
                                    dx = 2;
                                    dy = 15;
                                } else if (bottomDialog.mode == 2) {
                                    dx = 20;
                                    dy = 27;
                                } else if (bottomDialog.mode == 4) {
                                    dx = 15;
                                    dy = 27;
                                }
                            }
                            if (monster.hitsCenter(bottomDialog.particles[0].posX + offsetX + dx, bottomDialog.particles[0].posY + offsetY + dy)) {
                                monster.canFire = true;
                            }
                        }
                    }
                    // Knock the hit monster back along the player's facing when it has room to move
                    if (monster.canFire && monster.cursorIndex != 3) {
                        // The move is tested with a 10-pixel step in the facing direction. When it
                        // is allowed, stepPx is restored, the monster is turned to the listed
                        // direction and shifted 10 pixels. A monster with cursorIndex 3 is never
                        // pushed.
                        int slot = 0;
                        switch (player.facing) {
                            case 1:
                                monster.direction = 1;
                                int savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 3; monster.posY += 10; }
                                break;
                            case 2:
                                monster.direction = 2;
                                savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 4; monster.posX -= 10; }
                                break;
                            case 3:
                                monster.direction = 3;
                                savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 1; monster.posY -= 10; }
                                break;
                            case 4:
                                monster.direction = 4;
                                savedStep = monster.stepPx;
                                monster.stepPx = 10;
                                if (canMoveTo(monster)) { monster.stepPx = savedStep; monster.direction = 2; monster.posX += 10; }
                                break;
                        }
                    }
                    // Each projectile is nulled on its first hit, so it damages one monster per
                    // pass, and monsters later in the list are tested against the next source in
                    // the chain. Damage is baseTime minus spawnY, floored at 1: attack 40 at stage
                    // 12 gives 60, so spawnY 25 takes 35 and spawnY 70 takes 1.
                    if (monster.canFire) {
                        if (battle != null) {
                            battle = null;
                        } else if (activeBattle != null) {
                            activeBattle = null;
                            bingjianFrames = null;
                            monster.setState((byte)3);
                            monster.active = false;
                        } else if (bottomDialog != null) {
                            bottomDialog = null;
                            bingjianFrames = null;
                            monster.setState((byte)4);
                        } else if (player.stageKind == 14) {
                            monster.setState((byte)6);
                        } else if (player.stageKind == 13) {
                            monster.active = false;
                            monster.setState((byte)5);
                        }
                        monster.fireCounter = baseTime - monster.spawnY;
                        if (monster.fireCounter <= 0) monster.fireCounter = 1;
                        monster.frameCount -= monster.fireCounter;
                        // frameCount serves as remaining health; state 2 is set once it falls
                        // below 1.
                        if (monster.frameCount < 1) {
                            monster.setState((byte)2);
                        }
                    }
                }
            }
        } catch (Exception ex) {}
    }

    public int getStat(int unit, int field, int pct) {
        // Each unit has a row of statsRowWidth bytes, read 2 bytes in: unit 3, field 9 reads
        // armData[3 * 12 + 9 + 2] = armData[47].
        int index = unit * statsRowWidth * statsScale + field * statsScale + 2;
        byte value = armData[index];
        // pct 1 to 9 scales from 70% to 150% in 10% steps, truncating toward zero, so 25 at pct 1
        // gives 17. Any other pct returns the raw value. The byte is signed, so stored values
        // above 127 read negative.
        switch (pct) {
            case 1:
                return value * 70 / 100;
            case 2:
                return value * 80 / 100;
            case 3:
                return value * 90 / 100;
            case 4:
                return value * 100 / 100;
            case 5:
                return value * 110 / 100;
            case 6:
                return value * 120 / 100;
            case 7:
                return value * 130 / 100;
            case 8:
                return value * 140 / 100;
            case 9:
                return value * 150 / 100;
            default:
                return value;
        }
    }

    public void addStatGains(int unit, int amount, int pct) {
        int scale = pct;
        // Fields 8 to 11 feed energy, attack, defense and morale. Only morale is capped, at 100. A
        // negative amount lowers the stats.
        player.energy += amount * getStat(unit, 8, scale);
        player.attack += amount * getStat(unit, 9, scale);
        player.defense += amount * getStat(unit, 10, scale);
        player.morale += amount * getStat(unit, 11, scale);
        if (player.morale > 100) player.morale = 100;
    }

    public int nextRandom() {
        return Math.abs(random.nextInt());
    }

    public void dropLoot(Monster monster, int index) {
        if (player.progress < 100) {
            // Experience accrues only while progress is below 100: two thirds of the monster's
            // energy, truncated, so energy 30 gives 20.
            player.expAccum += (monster.energy * 2) / 3;
            if (player.expAccum >= expBase)
                levelUp();
        }
        // Slot 18 always drops an item; the other slot groups roll for a drop first.
        if (monster.slotIndex == 18) {
            // The amount is 0 to 9 with 0 raised to 1, so 1 is twice as likely as any other count.
            byte amount = (byte)(nextRandom() % 10);
            if (amount == 0) amount = 1;
            int element = nextRandom() % 8;
            // tier is 0 to 11. The code tier * 10 + element fits a byte, the largest being 11 * 10
            // + 13 = 123; tier 3 with element 6 gives 36.
            int tier = nextRandom() % 120 / 10;
            // Element 4 is folded into 0, so it never drops here.
            if (element == 4) element = 0;
            if (tier != 0) {
                // The second roll is independent of the first, so 5, 6 and 7 come up with odds of
                // 1/3, 2/9 and 4/9.
                if (nextRandom() % 3 == 0) element = 5;
                else if (nextRandom() % 3 == 1) element = 6;
                else element = 7;
            }
            addItem((byte)(tier * 10 + element), amount, true);
            return;
        } else if (monster.slotIndex <= 3 || monster.slotIndex == 7 || monster.slotIndex == 11) {
            // A 20% drop chance; half of the drops are a code 0 to 3 with a count of 1 to 9.
            if (nextRandom() % 100 < 20) {
                if (nextRandom() % 100 < 50) {
                    addItem((byte)(nextRandom() % 4), (byte)(nextRandom() % 9 + 1), true);
                } else {
                    byte amount = (byte)(nextRandom() % 10);
                    if (amount == 0) amount = 1;
                    int element = nextRandom() % 8;
                    int tier = nextRandom() % 120 / 10;
                    if (element == 4) element = 0;
                    if (tier != 0) {
                        if (nextRandom() % 3 == 0) element = 5;
                        else if (nextRandom() % 3 == 1) element = 6;
                        else element = 7;
                    }
                    byte code = (byte)(tier * 10 + element);
                    System.out.println("temp2=" + tier);
                    System.out.println("temp=" + element);
                    addItem(code, amount, true);
                }
            }
            return;
        } else if ((monster.slotIndex < 4 || monster.slotIndex >= 6) && monster.slotIndex != 8 && monster.slotIndex != 12) {
            if (monster.slotIndex != 6 && monster.slotIndex != 9 && monster.slotIndex != 10) {
                // Slots 13 to 17 drop with 90% odds, and a code 0 to 3 always comes with a count
                // of 8. Other slots reaching here drop nothing.
                if (monster.slotIndex >= 13 && monster.slotIndex <= 17 && nextRandom() % 100 < 90) {
                    if (nextRandom() % 100 < 50) {
                        addItem((byte)(nextRandom() % 4), (byte)8, true);
                    } else {
                        byte amount = (byte)(nextRandom() % 10);
                        if (amount == 0) amount = 1;
                        int element = 0;
                        int tier = nextRandom() % 120 / 10;
                        // The chained independent rolls give elements 11, 12 and 13 odds of 1/4,
                        // 3/16 and 9/64; the remaining 27/64 goes to element 10.
                        if (nextRandom() % 4 == 0) element = 11;
                        else if (nextRandom() % 4 == 1) element = 12;
                        else if (nextRandom() % 4 == 2) element = 13;
                        else element = 10;
                        addItem((byte)(tier * 10 + element), amount, true);
                    }
                }
                return;
            } else if (nextRandom() % 100 < 20) {
                if (Math.abs(random.nextInt()) % 100 < 50) {
                    addItem((byte)(nextRandom() % 4), (byte)(nextRandom() % 9 + 1), true);
                } else {
                    byte amount = (byte)(nextRandom() % 10);
                    if (amount == 0) amount = 1;
                    int element = 0;
                    int tier = nextRandom() % 120 / 10;
                    if (nextRandom() % 2 == 0) element = 10;
                    else element = 11;
                    addItem((byte)(tier * 10 + element), amount, true);
                }
            }
        } else if (nextRandom() % 100 < 20) {
            if (nextRandom() % 100 < 50) {
                addItem((byte)(nextRandom() % 4), (byte)(nextRandom() % 9 + 1), true);
            } else {
                byte amount = (byte)(nextRandom() % 10);
                if (amount == 0) amount = 1;
                int element = 0;
                int tier = nextRandom() % 120 / 10;
                if (nextRandom() % 3 == 0) element = 8;
                else if (nextRandom() % 3 == 1) element = 9;
                else element = 10;
                addItem((byte)(tier * 10 + element), amount, true);
            }
        }
    }

    public void spawnWave(int type, int count, int level) {
        // Entries are recorded only while queueLength + 1 < maxSlots, so at most 4 of the 5 slots
        // fill. The wave spawns whether it is recorded or not.
        if (queueLength + 1 < maxSlots) {
            slotValuesA[queueLength] = type;
            slotValuesB[queueLength] = count;
            queueLength++;
        }
        int dy = 0;
        int dx = 0;
        int found = 0;
        for (int n = 0; n < count; n++) {
            // The draw repeats until a tile equals groundType, both it and the tile below pass
            // isTileBlocked, and no sprite stands there. If no tile qualifies, the loop never
            // ends.
            while (found == 0) {
                // Columns are drawn from 2 to mapCols - 2 and rows likewise, so with mapCols 20
                // the column is 2 to 18. mapCols and mapRows must exceed 3, or the remainder
                // divides by zero.
                dx = Math.abs(random.nextInt() % (mapCols - 3)) + 2;
                dy = Math.abs(random.nextInt() % (mapRows - 3)) + 2;
                if (tileAt(dx, dy, 0) == groundType) {
                    if (isTileBlocked(dy * mapCols + dx)) {
                        if (isTileBlocked((dy + 1) * mapCols + dx)) {
                            if (!isOccupied(dx, dy))
                                found = 1;
                        }
                    }
                }
            }
            System.out.println("dx=" + dx);
            System.out.println("dy=" + dy);
            // The new sprite faces a random direction from 1 to 4.
            createSprite(type, Math.abs(random.nextInt() % 4) + 1, dx, dy, level);
            found = 0;
        }
    }

    private boolean isOccupied(int col, int row) {
        try {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite = (Sprite)sprites.elementAt(i);
                if (sprite.posX / tileWidth == col && sprite.posY / tileHeight == row) {
                    return true;
                }
                // The row below is checked as well, matching the two-tile column that spawnWave
                // tests.
                if (sprite.posX / tileWidth == col && sprite.posY / tileHeight == row + 1) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public Sprite createSprite(int type, int dir, int col, int row, int level) {
        if (pack == null) {
            pack = new ResourcePack("/ns.pak", true);
        }

        loadCount++;

        phase = 4;

        // loadCount is incremented before use, so each sprite gets a number one past the previous
        // one.
        Sprite sprite = new Monster(type,loadCount);

        // Levels 1 to 5 scale frameCount, energy, attack and spawnY by 110% to 150%, truncated:
        // energy 45 at level 3 becomes 58. Other levels, or a type of 0 or below, keep the base
        // stats and leave stateCode unchanged.
        if (type > 0) {
            switch(level) {
                case 1:
                    sprite.stateCode = level;
                    sprite.frameCount = sprite.frameCount * 11 / 10;
                    sprite.energy = sprite.energy * 11 / 10;
                    sprite.attack = sprite.attack * 11 / 10;
                    sprite.spawnY = sprite.spawnY * 11 / 10;
                    break;
                case 2:
                    sprite.stateCode = level;
                    sprite.frameCount = sprite.frameCount * 12 / 10;
                    sprite.energy = sprite.energy * 12 / 10;
                    sprite.attack = sprite.attack * 12 / 10;
                    sprite.spawnY = sprite.spawnY * 12 / 10;
                    break;
                case 3:
                    sprite.stateCode = level;
                    sprite.frameCount = sprite.frameCount * 13 / 10;
                    sprite.energy = sprite.energy * 13 / 10;
                    sprite.attack = sprite.attack * 13 / 10;
                    sprite.spawnY = sprite.spawnY * 13 / 10;
                    break;
                case 4:
                    sprite.stateCode = level;
                    sprite.frameCount = sprite.frameCount * 14 / 10;
                    sprite.energy = sprite.energy * 14 / 10;
                    sprite.attack = sprite.attack * 14 / 10;
                    sprite.spawnY = sprite.spawnY * 14 / 10;
                    break;
                case 5:
                    sprite.stateCode = level;
                    sprite.frameCount = sprite.frameCount * 15 / 10;
                    sprite.energy = sprite.energy * 15 / 10;
                    sprite.attack = sprite.attack * 15 / 10;
                    sprite.spawnY = sprite.spawnY * 15 / 10;
                    break;
                default:
                    break;
            }
        }
        sprite.setDirection(dir);

        System.out.println(col + "__" + row);

        sprite.posX = col * tileWidth + 12;
        sprite.posY = row * tileHeight + 12;
        // Move the new sprite off the player's area if it spawned overlapping it
        if (sprite.mode != 1) {
            // The player's area is tested at its four corners. The sprite is tried one tile down,
            // then one tile up from its spawn row, then one tile right and then one tile left of
            // its spawn column on the player's row. If every try fails, it stays at the last one.
            if (sprite.containsPoint(rectX + player.areaOffsetX,rectY + player.areaOffsetY) || sprite.containsPoint(rectX + player.areaOffsetX ,rectY + player.areaOffsetY + player.areaHeight) || sprite.containsPoint(rectX + player.areaOffsetX + player.areaWidth,rectY + player.areaOffsetY + player.areaHeight)|| sprite.containsPoint(rectX + player.areaOffsetX + player.areaWidth,rectY + player.areaOffsetY)) {
                sprite.posY += tileHeight;
                if (!canMoveTo(sprite)) sprite.posY -= tileHeight * 2;
                if (!canMoveTo(sprite)) {
                    sprite.posX += tileWidth;
                    sprite.posY = player.posY;
                }
                if (!canMoveTo(sprite)) {
                    sprite.posX -= tileWidth * 2;
                    sprite.posY = player.posY;
                }
            }
        }
        sprites.addElement(sprite);

        phase = 3;
        return sprite;
    }

    public void removeSprite(int index) {
        // selectedIndex2 is reset before removal, so a later removeSelected passes -1 until it is
        // set again. Lookup and removal errors are printed, not thrown.
        selectedIndex2 = -1;
        try {
            sprites.removeElementAt(indexOfSprite(index));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void removeSelected() {
        removeSprite(selectedIndex2);
    }


    public void setText(String text) {
        this.text = text;
        frameCounter = 0;
        state = 13;
        running = true;
        isReadyFlag = true;
        idle = false;
    }

    public void close2() {
        dirty = true;
        pending = false;
        // hp is clamped to 0 before resetState runs.
        if(player.hp < 0) player.hp = 0;
        player.resetState();
        pack = null;
        state = 11;
        // No refresh is requested while animCount is 0 or 1.
        if(animCount != 0 && animCount != 1) {
            requestRefresh();
        }
        idle = true;
        running = false;
        backImage = null;
        frontImage = null;
    }

    /**
     * This must run before loadText or addLine, because both use cacheList.
     */
    public void init()
    {

        items = new Vector();
        cacheList=new Vector();
        phase=3;
    }

    public void loop()
    {
        // The loop runs until phase reaches 5. loadTitle sets 5, but loadText moves it back to 3
        // whenever the title is not null.
        while (phase != 5)
        {
            advanceScript();
        }
    }

    private void addLine(String line)
    {
        cacheList.addElement(line);
    }

    boolean loadText(ResourcePack resources, String fileName)
    {
        cacheCount=0;
        // A null name returns false with cacheCount already reset, and leaves phase and the list
        // as they were.
        if (fileName == null)
            return false;
        // A name missing from the given pack is read from resourceLoader instead.
        if (resources.indexOf(fileName) < 0)
            resources = resourceLoader;
        phase = 4;
        currentFile = fileName;

        // The trailing '\r' flushes the last line. Lines split on '\r' only; the '\n' of a CRLF
        // pair lands at the start of the next piece and is removed by trim.
        String content = resources.readText(fileName) + '\r';

        int count = 0;
        int lineStart = 0;
        loadProgress = 0;
        cacheList.removeAllElements();
        // Split the text into non-empty trimmed lines; remember where the first '4' or 'I' line starts
        for (int i = 0; i < content.length();i++){
            if(content.charAt(i)=='\r'){
            String s=new String(content.substring(lineStart,i).trim());
            lineStart=i;
            if(s.trim().length()>0){
                // cacheCount becomes the index of the first line starting with '4' or 'I'. A match
                // at index 0 leaves it at 0, so a later match can still set it: lines A, B, I1, C
                // give 2.
                if((s.charAt(0)=='4'||s.charAt(0)=='I')&&cacheCount==0){
                    cacheCount=cacheList.size();
                }
                cacheList.addElement(s);
            }

            }
        }

        // When no such line is found past index 0, cacheCount covers every line.
        if(cacheCount==0) cacheCount=cacheList.size();
        System.gc();
        phase = 3;
        return true;
    }

    private void loadTitle(String title)
    {
        // cityName takes errorText before the load, and loadProgress ends at -1 after it.
        cityName = errorText;
        phase = 5;
        loadText(cachedResources, title);
        loadProgress = -1;
    }

}
