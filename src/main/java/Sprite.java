/*
 * Holds the state of one game object: map and screen position, hit box, facing and velocity,
 * animation frame and state, stats and timers. Its reader methods pull a record field by field
 * from GameScreen.saveBytes, each advancing the shared readPos cursor, so fields must be read in
 * record order. step and moveWithinBounds move the object by stepPx in one of four directions,
 * setDirection and setDirectionPair set the dx and dy velocity, moveOffset moves the shot
 * coordinates, and containsPoint, overlapsRect and hitsCenter test hits against different boxes.
 * update and render do nothing here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public static final byte STATE_STAND = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_FALL = 3;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_DIE = 5;
    public static final byte STATE_ATTACK = 6;
    int spriteType;
    String label;
    int expLevel;
    int expPoints;
    int rowCount;
    int hitPoints;
    int maxHitPoints;
    int hitCount = 0;
    int healthMax = 50;
    int maxAgility = 100;
    int moveLimit = 100;
    int spawnX;
    int defenseStat;
    int agilityStat = 70;
    int gravity;
    int jumpPower;
    int fallDelay;
    int sizeUnit;
    int pivotX;
    int pivotY;
    int scaleFactor;
    int slotIndex;
    public int points;
    String caption;
    int lapCount;
    boolean active;
    boolean visible;
    int mode;
    int rankValue;
    int colorIndex;
    String[] menuItems;
    boolean canMove = true;
    boolean paused = false;
    boolean canJump = true;
    boolean wasHit = false;
    int hitDamage = 0;
    boolean dirty = false;
    int shotX = 0;
    int shotY = 0;
    int shotDirection = 0;
    int moveSpeed = 6;
    int hurtTimer = 0;
    int deathTimer = 0;
    int frameTick = 0;
    int animIndex = 0;
    boolean flipped = false;
    int stunTimer = 0;
    boolean alive = true;
    boolean invincible = false;
    public static final byte KIND_PLAYER = 1;
    public static final byte EVENT_ERROR = 101;
    public static final byte EVENT_RETRY = 102;
    int widthPx;
    int heightPx;
    int centerX;
    int centerY;
    int stepPx;
    int targetIndex;
    public boolean selected;
    int monsterKind;
    /**
     * Written by setDirectionPair for diagonal codes 5 to 8 only; cardinal codes leave the
     * previous pair.
     */
    byte[] dirPair = new byte[ 2];
    int level;
    String soundName;
    String titleText;
    String iconName;
    String hintText;
    int screenPosX;
    int screenPosY;
    public int posX;
    public int posY;
    public int animFrame;
    /** Current animation row (animRow) and frame within that row (frameInRow). */
    int frameInRow;
    int animRow;
    int attack;
    /** Emitter settings read by ParticleEmitter: 4 fan, 5 eight-way, 15 single shot. */
    int type;
    int ringFlag;
    int shotFlag;
    byte direction;
    Image image;
    Image[] frames;
    static Image[] sharedFrames;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    
    long tickCount;
    int xpAmount;
    int goldAmount;
    /**
     * Distinct from cooldown below: resetCooldown zeroes cooldown, which starts at 2000, and
     * leaves coolDown untouched.
     */
    int coolDown = 0;
    int retryCount = 0;
    int spacing = 0;
    int cursorRow;
    int waitTime;
    int cooldown = 2000;

    /**
     * dy and dx are the per-move velocity set by setDirection, ranging from -4 to 4.
     */
    byte dy;

    byte dx;
    /**
     * Cursor into GameScreen.saveBytes shared by readByte, readShort and readName, which advance
     * it by 1, 2 and 8; it must point at the field to read, and reading past the array's end
     * throws ArrayIndexOutOfBoundsException.
     */
    int readPos;

    /**
     * Copies only mode, position, hit box, stepPx and direction; every other field takes its
     * declared default, so visible is false and containsPoint and overlapsRect return false until
     * it is set.
     */
    public Sprite(Sprite o) {
        mode = o.mode;
        posX = o.posX;
        posY = o.posY;
        hitOffsetX = o.hitOffsetX;
        hitOffsetY = o.hitOffsetY;
        hitWidth = o.hitWidth;
        hitHeight = o.hitHeight;
        stepPx = o.stepPx;
        direction = o.direction;
    }

    public Sprite() {
    }
    ResourcePack owner;
    public byte animState = STATE_STAND;
    int timer;
    int[] speedTable = {0, 400, 800, 800, 9999999, 800, 5000, 1000};
    int idleTime = 0;
    int lockTimer = 0;
    int blinkTimer = 0;

    int fadeAlpha;

    int shakeCount;

    int shakeOffset;

    int anchorX;

    int anchorY;

    int offsetX;

    int offsetY;

    public int viewX;

    public int viewY;

    /**
     * Returns the byte signed, so 0xFF reads as -1.
     */
    public byte readByte() {
        byte v = GameScreen.saveBytes[readPos];
        readPos++;
        return v;
    }

    /**
     * Reads a big-endian unsigned 16-bit value; masking stops sign extension, so bytes 0x01 0xF4
     * give 500 and 0xFF 0xFF give 65535, not -1.
     */
    public int readShort() {
        int hi = GameScreen.saveBytes[readPos];
        readPos++;
        int lo = GameScreen.saveBytes[readPos];
        readPos++;
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    /**
     * Always consumes 8 bytes, decoded with the platform's default encoding; trim drops padding at
     * both ends, including zero bytes. A remaining name gets a leading slash to form a resource
     * path such as /abc, while an all-padding field gives null.
     */
    public String readName() {
        String v = new String(GameScreen.saveBytes, readPos, 8);
        readPos += 8;
        String name = v.trim();
        if (name.length() > 0) {
            return "/" + name;
        }
        return null;

    }
    
    /**
     * Puts the sprite at the origin on map and screen, facing direction 1, and makes it visible
     * and active; other fields are kept.
     */
    public void reset() {
        screenPosY = 0;
        screenPosX = 0;
        posX = posY = 0;
        direction = 1;
        
        visible = active = true;
    }

    public void resetCooldown() {
        this.cooldown = 0;
    }

    public void update() {

    }
    /**
     * Static, so shared by every sprite.
     */
    public static int stageCount;

    public static int stageIndex;

    public void render(Graphics g, int p, int p2) {

    }

    public void resetState() {
        timer = 9999;
        this.animState = STATE_STAND;
    }

    public void moveWithinBounds(int direct, int leftLimit, int topLimit, int rightLimit, int bottomLimit) {
        // A move happens only while the origin stays inside the margin from the given limit, and
        // step() runs with the same direction only then. When level is above 4, the screenPosY moves
        // use half of stepPx while the screenPosX moves use the full value.
        int verticalStep = stepPx;

        if (level > 4) {
            verticalStep /= 2;
        }
        switch (direct) {
            case 1:
                // Margins are 10 px at the top and left, 32 at the right and 45 at the bottom:
                // with topLimit 0, stepPx 4 and screenPosY 12, a move up gives 8, and the next
                // call makes no move because 8 is not above 10.
                if (screenPosY > topLimit + 10) {
                    screenPosY -= verticalStep;
                    step(direct);
                }
                break;
            case 2:
                if (screenPosX < rightLimit - 32) {
                    screenPosX += stepPx;
                    step(direct);
                }
                break;
            case 3:
                if (screenPosY < bottomLimit - 45) {
                    screenPosY += verticalStep;
                    step(direct);
                }
                break;
            case 4:
                if (screenPosX > leftLimit + 10) {
                    screenPosX -= stepPx;
                    step(direct);
                }
                break;
            default:
                break;
        }
    }

    public void step(int direct) {
        // In standing state the frame alternates between 0 and 1, advancing only when tickCount is
        // even.
        if (this.animState == STATE_STAND) {
            if (tickCount % 2 == 0) {
                animFrame++;
            }
            if (animFrame >= 2) {
                animFrame = 0;
            }

        }
        // verticalStep is stepPx, halved above level 4: with stepPx 7 and level 5, directions 1 and 3 move posY by 3, while 2
        // and 4 move posX by the full 7.
        int verticalStep = this.stepPx;
        if (level > 4) {
            verticalStep /= 2;
        }

        // Codes match moveWithinBounds: 1 up, 2 right, 3 down, 4 left, with y growing downward;
        // any other code leaves the position unchanged.
        switch (direct) {
            case 1:
                posY -= verticalStep;
                break;
            case 2:
                posX += this.stepPx;
                break;
            case 3:
                posY += verticalStep;
                break;
            case 4:
                posX -= this.stepPx;
                break;
            default:
                break;
        }
    }

    /**
     * Both edges are inclusive, so the box spans hitWidth + 1 pixels: with posX 10, hitOffsetX 2
     * and hitWidth 20, x from 12 to 32 hits.
     */
    public boolean containsPoint(int px, int py) {
        if (visible && px >= posX + hitOffsetX
                && py >= posY + hitOffsetY
                && px <= (posX + hitOffsetX)
                + hitWidth
                && py <= (posY + hitOffsetY)
                + hitHeight) {
            return true;
        }

        return false;
    }

    /**
     * Uses the box from posX to posX + widthPx and posY to posY + heightPx, not the hit box. A
     * start point inside returns true; otherwise the segment to (x2, y2) counts when it starts
     * beyond one edge and ends past it, with both points within 10 px of the box across that edge.
     * With the box at 0,0 sized 20 by 20, (-5, 5) to (3, 5) returns true.
     */
    public boolean overlapsRect(int x1, int y1, int x2, int y2) {
        if (visible) {
            int borderMargin = 10;
            final int borderLeft = posX;
            final int borderTop = posY;
            // 在内部?
            if (x1 < borderLeft || y1 < borderTop || x1 > (borderLeft + widthPx) || y1 > (borderTop + heightPx)) {
                // 2、x1在左,不穿过
                if (x1 < borderLeft && y1 > (borderTop - borderMargin) && y1 < (borderTop + heightPx + borderMargin) && x2 > borderLeft && y2 > (borderTop - borderMargin) && y2 < (borderTop + heightPx + borderMargin)) {
                    return true;
                }

                //3、x1在右,不穿过
                if (x1 > (borderLeft + widthPx) && y1 > (borderTop - borderMargin) && y1 < (borderTop + heightPx + borderMargin) && x2 < (borderLeft + widthPx) && y2 > (borderTop - borderMargin) && y2 < (borderTop + heightPx + borderMargin)) {
                    return true;
                }


                // 4、y1在上,不穿过
                if (y1 < borderTop && x1 > (borderLeft - borderMargin) && x1 < (borderLeft + widthPx + borderMargin) && y2 > borderTop && x2 > (borderLeft - borderMargin) && x2 < (borderLeft + widthPx + borderMargin)) {
                    return true;
                }

                // 5、y1在下,不穿过
                if (y1 > (borderTop + heightPx) && x1 > (borderLeft - borderMargin) && x1 < (borderLeft + widthPx + borderMargin) && y2 < (borderTop + heightPx) && x2 > (borderLeft - borderMargin) && x2 < (borderLeft + widthPx + borderMargin)) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests against a box centered on anchorX and anchorY, widthPx wide and 30 px tall, edges
     * included.
     */
    public boolean hitsCenter(int x1, int y1) {
        if (visible
                && x1 >= anchorX - widthPx / 2
                && y1 >= anchorY - 15
                && x1 <= (anchorX + widthPx / 2)
                && y1 <= (anchorY + 15)) {
            return true;
        }

        return false;
    }

    /**
     * Codes differ from step: 1 sets dx positive, 2 dy negative, 3 dx negative and 4 dy positive,
     * at speed 2 when mode is 1 and 4 otherwise; the diagonals 5 to 8 use 2 on each axis in any
     * mode. An unknown code leaves dx and dy zero and direction unchanged.
     */
    public void setDirection(int direct) {
        this.dx = 0;
        this.dy = 0;
        switch (direct) {
            case 1:
                this.direction = 1;
                if (mode == 1) {
                    dx = 2;
                } else {
                    dx = 4;
                }
                break;
            case 2:
                this.direction = 2;
                if (mode == 1) {
                    dy = -2;
                } else {
                    dy = -4;
                }
                break;
            case 3:
                this.direction = 3;
                if (mode == 1) {
                    dx = -2;
                } else {
                    dx = -4;
                }
                break;
            case 4:
                this.direction = 4;
                if (mode == 1) {
                    dy = 2;
                } else {
                    dy = 4;
                }
                break;
            case 5:
                this.direction = 5;
                dy = -2;
                dx = -2;
                break;
            case 6:
                this.direction = 6;
                dy = 2;
                dx = -2;
                break;
            case 7:
                this.direction = 7;
                dy = -2;
                dx = 2;
                break;
            case 8:
                this.direction = 8;
                dy = 2;
                dx = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Maps each code to a different setDirection code, and for diagonals also records two cardinal
     * codes in dirPair: with mode 0, code 5 calls setDirection(8), giving dx 2, dy 2, direction 8
     * and dirPair {1, 4}. Unknown codes change nothing.
     */
    public void setDirectionPair(int direct) {
        switch (direct) {
            case 1:
                setDirection(3);
                break;
            case 2:
                setDirection(4);
                break;
            case 3:
                setDirection(1);
                break;
            case 4:
                setDirection(2);
                break;
            case 5:
                setDirection(8);
                dirPair[0] = 1;
                dirPair[1] = 4;
                break;
            case 6:
                setDirection(7);
                dirPair[0] = 1;
                dirPair[1] = 2;
                break;
            case 7:
                setDirection(6);
                dirPair[0] = 3;
                dirPair[1] = 4;
                break;
            case 8:
                setDirection(5);
                dirPair[0] = 3;
                dirPair[1] = 2;
                break;
            default:
                break;
        }
    }
    
    /**
     * Moves shotX and shotY: codes 1 and 3 change shotY and 2 and 4 change shotX by moveSpeed,
     * while diagonals change both by moveSpeed - 2. With the default of 6, code 6 adds 4 to shotX
     * and subtracts 4 from shotY. Other codes do nothing.
     */
    public void moveOffset(int direct) {
        int diagonalStep = moveSpeed - 2;
        
        switch (direct) {
            case 1:
                this.shotY += moveSpeed;//X轴，右移
                break;
            case 2:
                this.shotX -= moveSpeed;//Y轴，上移
                break;
            case 3:
                this.shotY -= moveSpeed;//X轴，左移
                break;
            case 4:
                this.shotX += moveSpeed;//Y轴，下移
                break;
            case 5:
                this.shotX -= diagonalStep;
                this.shotY -= diagonalStep;
                break;
            case 6:
                this.shotX += diagonalStep;
                this.shotY -= diagonalStep;
                break;
            case 7:
                this.shotX -= diagonalStep;
                this.shotY += diagonalStep;
                break;
            case 8:
                this.shotX += diagonalStep;
                this.shotY += diagonalStep;
                break;
        }
    }
}
