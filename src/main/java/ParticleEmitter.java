/*
 * Creates, moves and draws small groups of particles for one game effect: a single projectile, a
 * ring or fan of shots, a burst of sparks, or drifting weather particles that keep respawning. One
 * constructor fills the particle array from a Sprite's position, direction, type and flags. One
 * per-frame method then moves the particles by their velocities, and a matching draw method
 * renders them. The finished flag is set once every slot is spent or a projectile leaves the view,
 * and it stops the life-based update methods from running again. Hit tests in updateParticles read
 * and change monsters in GameScreen.sprites and the shared GameScreen.player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleEmitter {
    public static final byte MODE_NONE = 0;
    public static final byte MODE_SPREAD = 1;
    int counter;
    /**
     * Direction codes handed to createParticle in slot order. A ring uses all 16 and a type 5
     * burst uses the first 8, which are the four axes and four diagonals.
     */
    byte[] directionIndexes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966};
    int[] sinTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256};
    static int[] radii = {15, 18, 20, 21, 26, 30};
    static int[] altRadii = {15, 18, 35, 22, 26, 30};
    boolean finished;
    byte kind;
    Sprite config;
    GameScreen canvas;
    /**
     * Counts the frames in which update, advance or updateParticles ran. drawRotated uses its
     * parity to switch between two images.
     */
    int frame;
    static int lastId;
    Particle[] particles;
    Image[] images;
    /**
     * Copied from config.direction, so values 1 to 4 give the travel direction. That value picks
     * the draw rotation and the fan pattern for type 4.
     */
    byte mode;
    /**
     * Copied from config.lapCount. The value -1 makes initParticles build the spark burst instead
     * of directional shots.
     */
    int emitType;

    /**
     * Weather-style emitter that is driven by resetParticles and drawParticles. It has no Sprite,
     * so calling a method that reads config on it would fail.
     */
    public ParticleEmitter(int count) {
        this.particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            this.particles[i] = new Particle();
            // nextInt() can be negative, so abs(r % 10) is 0..9 and each starting life is 11..20.
            // For example r = -37 gives 20 - 7 = 13.
            this.particles[i].life = 20 - Math.abs(GameCanvas.random.nextInt() % 10);
        }
    }

    /**
     * Single-projectile emitter: one particle starting at (x, y) and moving in config.direction.
     */
    public ParticleEmitter(Sprite sprite, GameScreen gameScreen, int x, int y, int reserved) {
        this.config = sprite;
        this.canvas = gameScreen;
        this.finished = false;
        this.counter = 0;
        initSingle(x, y);
    }

    /**
     * Draws the single projectile image and marks the emitter finished once the projectile leaves
     * the view. Direction 1 (down) maps to 180 degrees, 2 to 90, 3 to 0 and 4 to 270, and any
     * other mode keeps 0.
     */
    public void draw(Graphics graphics, int offsetX, int offsetY, int reserved) {
        int rotation = 0;
        switch (this.mode) {
            case 1:
                rotation = 180;
                break;
            case 2:
                rotation = 90;
                break;
            case 3:
                rotation = 0;
                break;
            case 4:
                rotation = 270;
                break;
        }
        // Only particles[0] is read, so this suits emitters built by initSingle or type 15. The
        // image is skipped when it has not been loaded.
        if (GameMidlet.gameEngine.jianImage != null) {
            GameScreen.drawRotatedImage(graphics, GameMidlet.gameEngine.jianImage, this.particles[0].x + offsetX, this.particles[0].y + offsetY, rotation);
        }
        // Done once the projectile leaves the visible area
        if (this.particles[0].y + offsetY < -10 || this.particles[0].y + offsetY > 230 || this.particles[0].x + offsetX < -10 || this.particles[0].x + offsetX > 180) {
            this.finished = true;
        }
    }

    public void update() {
        if (this.finished) {
            return;
        }
        this.frame++;
        int doneCount = 0;
        if (this.particles == null || this.particles.length <= 0) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null) {
                if (this.particles[i].life > 0) {
                    this.particles[i].x += this.particles[i].velocityX;
                    this.particles[i].y += this.particles[i].velocityY;
                    this.particles[i].life--;
                    System.out.println(new StringBuffer().append("par[i].x=").append(this.particles[i].x).toString());
                    System.out.println(new StringBuffer().append("par[i].y=").append(this.particles[i].y).toString());
                    // The shared sprite update runs once for each live particle, so an emitter
                    // with n live particles triggers it n times in a frame.
                    GameMidlet.gameEngine.updateSprites();
                } else {
                    doneCount++;
                }
            }
        }
        // Null slots are neither moved nor counted. The emitter therefore finishes here only when
        // every slot is non-null and has life 0 or less.
        if (doneCount >= this.particles.length) {
            this.finished = true;
        }
    }

    /**
     * Same rotation mapping as draw, but the image alternates between canvas.bingjianFrames[0] and
     * [1] on even and odd frames. Nothing is drawn unless that array holds exactly two images.
     */
    public void drawRotated(Graphics graphics, int offsetX, int offsetY, int reserved) {
        int rotation = 0;
        switch (this.mode) {
            case 1:
                rotation = 180;
                break;
            case 2:
                rotation = 90;
                break;
            case 3:
                rotation = 0;
                break;
            case 4:
                rotation = 270;
                break;
        }
        if (this.canvas.bingjianFrames.length == 2) {
            GameScreen.drawRotatedImage(graphics, this.canvas.bingjianFrames[this.frame % 2], this.particles[0].x + offsetX, this.particles[0].y + offsetY, rotation);
        }
    }

    /**
     * Same stepping and finish rule as update, without printing coordinates.
     */
    public void advance() {
        if (this.finished) {
            return;
        }
        this.frame++;
        int doneCount = 0;
        if (this.particles == null || this.particles.length <= 0) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null) {
                if (this.particles[i].life > 0) {
                    this.particles[i].x += this.particles[i].velocityX;
                    this.particles[i].y += this.particles[i].velocityY;
                    this.particles[i].life--;
                    GameMidlet.gameEngine.updateSprites();
                } else {
                    doneCount++;
                }
            }
        }
        if (doneCount >= this.particles.length) {
            this.finished = true;
        }
    }

    /**
     * Builds a one-slot array. Its velocity comes from createParticle, so direction 3 with speed 8
     * gives (0, -16) per frame for 20 frames.
     */
    private void initSingle(int x, int y) {
        this.mode = this.config.direction;
        this.particles = new Particle[1];
        this.particles[0] = createParticle(this.mode, x, y);
    }

    /**
     * Multi-particle emitter whose layout initParticles chooses from emitType and config. The kind
     * argument is only stored.
     */
    public ParticleEmitter(byte kind, Sprite sprite, GameScreen gameScreen, int x, int y) {
        this.kind = kind;
        this.config = sprite;
        this.canvas = gameScreen;
        this.finished = false;
        // Must be set before initParticles, because the -1 check there runs before any config flag
        // is examined.
        this.emitType = this.config.lapCount;
        initParticles(x, y);
    }

    /**
     * Starts at the sprite's position. velocityX is r % 3, which lies in -2..2, and velocityY is
     * abs(r) % 6, which lies in 0..5, so the particle drifts sideways while moving down.
     */
    public Particle spawnAtOrigin() {
        Particle particle = new Particle();
        particle.x = this.config.posX;
        particle.y = this.config.posY;
        particle.velocityX = GameCanvas.random.nextInt() % 3;
        particle.velocityY = Math.abs(GameCanvas.random.nextInt()) % 6;
        particle.accel = 1;
        particle.life = 20;
        particle.size = 0;
        return particle;
    }

    /**
     * Starts within 39 pixels of the sprite horizontally and vertically, with y taken relative to
     * posY minus shakeOffset. It falls a steady 6 pixels per frame with a sideways drift of -1..1
     * for 36 frames.
     */
    public Particle spawnScattered() {
        Particle particle = new Particle();
        particle.x = this.config.posX + (GameCanvas.random.nextInt() % 40);
        particle.y = (this.config.posY - this.config.shakeOffset) + (GameCanvas.random.nextInt() % 40);
        particle.velocityX = GameCanvas.random.nextInt() % 2;
        particle.velocityY = 6;
        particle.accel = 0;
        particle.life = 36;
        particle.size = 0;
        return particle;
    }

    public Particle spawnBurst() {
        Particle particle = new Particle();
        // x lands in posX-29..posX+69 and y in posY-shakeOffset-59..posY-shakeOffset+19. Every
        // such particle then moves 1 pixel left and 10 down per frame.
        particle.x = this.config.posX + (GameCanvas.random.nextInt() % 50) + 20;
        particle.y = (this.config.posY - this.config.shakeOffset) + (GameCanvas.random.nextInt() % 40) - 20;
        particle.velocityX = -1;
        particle.velocityY = 10;
        particle.accel = 0;
        particle.life = 20;
        particle.size = 0;
        return particle;
    }

    // Direction components are scaled by 1000
    public Particle spawnAt(int dirX, int dirY) {
        Particle particle = new Particle();
        // Starts 30 pixels out along the direction. For dirX = 707 this is 30*707/1000 = 21. The
        // velocity is dir/1000 truncated, so 707 gives 0 and only components of magnitude 1000 or
        // more give a nonzero speed.
        particle.x = this.config.posX + (30 * dirX) / 1000;
        particle.y = this.config.posY + (30 * dirY) / 1000;
        particle.velocityX = dirX / 1000;
        particle.velocityY = dirY / 1000;
        particle.accel = 1;
        particle.life = 20;
        particle.size = 0;
        return particle;
    }

    /**
     * Motionless marker at the sprite's position that lasts 72 frames.
     */
    public Particle spawnStill() {
        Particle particle = new Particle();
        particle.x = this.config.posX;
        particle.y = this.config.posY;
        particle.velocityX = 0;
        particle.velocityY = 0;
        particle.accel = 0;
        particle.life = 72;
        particle.size = 0;
        return particle;
    }

    // Directions 1-4 are axis-aligned, 5-16 are diagonal variants
    public Particle createParticle(int direction, int x, int y) {
        // Velocity is built from a base speed of 8 using integer division, which truncates toward
        // zero. Axis directions move at 16 per frame. For diagonals 5 to 8 the example is -8*7/5 =
        // -56/5 = -11, giving (-11, -11). For 9 to 16 the parts are 4/5 and 9/5 of the speed, so
        // direction 9 gives (-32/5, 72/5) = (-6, 14). Directions 1, 2, 3 and 4 point down, left,
        // up and right on screen.
        int speedX = 0;
        int speedY = 0;
        Particle particle = new Particle();
        int speed = 8;
        if (this.config.shotFlag == 1) {
            speed = 8;
        } else if (this.config.type == 15 || this.config.type == 4 || this.config.type == 5) {
        }
        switch (direction) {
            case 1:
                speedX = 0;
                speedY = speed * 2;
                break;
            case 2:
                speedX = (-speed) * 2;
                speedY = 0;
                break;
            case 3:
                speedX = 0;
                speedY = (-speed) * 2;
                break;
            case 4:
                speedX = speed * 2;
                speedY = 0;
                break;
            case 5:
                speedX = ((-speed) * 7) / 5;
                speedY = ((-speed) * 7) / 5;
                break;
            case 6:
                speedX = (speed * 7) / 5;
                speedY = ((-speed) * 7) / 5;
                break;
            case 7:
                speedX = ((-speed) * 7) / 5;
                speedY = (speed * 7) / 5;
                break;
            case 8:
                speedX = (speed * 7) / 5;
                speedY = (speed * 7) / 5;
                break;
            case 9:
                speedX = ((-speed) * 4) / 5;
                speedY = (speed * 9) / 5;
                break;
            case 10:
                speedX = ((-speed) * 9) / 5;
                speedY = ((-speed) * 4) / 5;
                break;
            case 11:
                speedX = (speed * 4) / 5;
                speedY = ((-speed) * 9) / 5;
                break;
            case 12:
                speedX = (speed * 9) / 5;
                speedY = (speed * 4) / 5;
                break;
            case 13:
                speedX = ((-speed) * 9) / 5;
                speedY = (speed * 4) / 5;
                break;
            case 14:
                speedX = ((-speed) * 4) / 5;
                speedY = ((-speed) * 9) / 5;
                break;
            case 15:
                speedX = (speed * 9) / 5;
                speedY = ((-speed) * 4) / 5;
                break;
            case 16:
                speedX = (speed * 4) / 5;
                speedY = (speed * 9) / 5;
                break;
            // A direction outside 1..16 leaves both speeds 0, so the particle stays still for its
            // 20 frames.
            default:
                break;
        }
        particle.x = x;
        particle.y = y;
        particle.velocityX = speedX;
        particle.velocityY = speedY;
        particle.accel = 0;
        particle.life = 20;
        particle.size = 0;
        return particle;
    }

    /**
     * Checks run in a fixed order: emitType -1 first, then ringFlag, then type 15, 4 and 5, and
     * the first match wins. If none matches, particles stays an 8-slot array of nulls that the
     * update loops skip.
     */
    private void initParticles(int x, int y) {
        this.mode = this.config.direction;
        this.particles = new Particle[8];
        if (this.emitType == -1) {
            for (int i = 0; i < this.particles.length; i++) {
                this.particles[i] = new Particle();
                // Spark burst: each spark starts within 4 pixels of (x, y). Its velocities are
                // k*200+1 with k in -9..9, for example -1799 or 1801, which applyPhysics scales
                // down. Size is 1 or 2 pixels.
                this.particles[i].x = (GameCanvas.random.nextInt() % 5) + x;
                this.particles[i].y = (GameCanvas.random.nextInt() % 5) + y;
                this.particles[i].velocityX = ((GameCanvas.random.nextInt() % 10) * 200) + 1;
                this.particles[i].velocityY = ((GameCanvas.random.nextInt() % 10) * 200) + 1;
                this.particles[i].accel = 100;
                this.particles[i].life = 10;
                this.particles[i].size = (Math.abs(GameCanvas.random.nextInt()) % 2) + 1;
            }
            return;
        }
        // A ring has 16 particles, one for each direction code. updateParticles tests these
        // against monsters, not the player.
        if (this.config.ringFlag == 1) {
            this.particles = new Particle[16];
            for (int i = 0; i < 16; i++) {
                this.particles[i] = createParticle(this.directionIndexes[i], x, y);
            }
            return;
        }
        // Type 15 is a single shot along mode, and it hits the player with three sample points.
        if (this.config.type == 15) {
            this.particles = new Particle[1];
            this.particles[0] = createParticle(this.mode, x, y);
            return;
        }
        if (this.config.type == 4) {
            this.particles = new Particle[3];
            int[] directions = new int[3];
            // A three-way fan around the facing direction. For example, mode 1 (down) uses 9, 1
            // and 16, which gives velocities (-6, 14), (0, 16) and (6, 14). A mode outside 1..4
            // leaves all three codes 0, so the particles do not move.
            switch (this.mode) {
                case 1:
                    directions = new int[]{9, 1, 16};
                    break;
                case 2:
                    directions = new int[]{10, 2, 13};
                    break;
                case 3:
                    directions = new int[]{14, 3, 11};
                    break;
                case 4:
                    directions = new int[]{15, 4, 12};
                    break;
            }
            for (int i = 0; i < 3; i++) {
                this.particles[i] = createParticle(directions[i], x, y);
            }
            return;
        }
        // Type 5 uses directions 1..8 from directionIndexes, one shot along each axis and
        // diagonal.
        if (this.config.type == 5) {
            this.particles = new Particle[8];
            for (int i = 0; i < 8; i++) {
                this.particles[i] = createParticle(this.directionIndexes[i], x, y);
            }
        }
    }

    /**
     * Moves each live particle one step and runs a collision check chosen by config. Ring and shot
     * emitters damage monsters. Types 15, 4 and 5 damage the player and end the particle that hit.
     */
    public void updateParticles() {
        if (this.finished) {
            return;
        }
        this.frame++;
        int doneCount = 0;
        if (this.particles == null || this.particles.length <= 0) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null) {
                if (this.particles[i].life > 0) {
                    this.particles[i].x += this.particles[i].velocityX;
                    this.particles[i].y += this.particles[i].velocityY;
                    this.particles[i].life--;
                    if (this.config.ringFlag == 1) {
                        // Index 0 of the sprite list is skipped
                        for (int m = 1; m < GameScreen.sprites.size(); m++) {
                            // The cast requires every entry from index 1 on to be a Monster.
                            Monster monster = (Monster) GameScreen.sprites.elementAt(m);
                            if (this.canvas.isOnScreen(monster)) {
                                // A hit registers only in GameScreen.state 11 and only for
                                // monsters on screen. It queues 40 in hitDamage.
                                if (GameScreen.state == GameScreen.STATE_BATTLE && monster.hitsCenter(this.particles[i].x - 7, this.particles[i].y - 16)) {
                                    monster.wasHit = true;
                                    monster.hitDamage = 40;
                                }
                            }
                            // This runs for every monster, on screen or not, so any pending
                            // wasHit is consumed here and hitDamage is subtracted from
                            // hitPoints once. At 0 or below the monster moves to state 2. The
                            // check repeats for each live particle, so several particles can hit
                            // one monster in the same frame.
                            if (monster.wasHit) {
                                monster.wasHit = false;
                                monster.hitPoints -= monster.hitDamage;
                                if (monster.hitPoints <= 0) {
                                    monster.setState((byte) 2);
                                }
                            }
                        }
                    } else if (this.config.shotFlag == 1) {
                        // Same monster hit and damage handling as the ring branch, keyed on
                        // shotFlag instead.
                        for (int m = 1; m < GameScreen.sprites.size(); m++) {
                            Monster monster = (Monster) GameScreen.sprites.elementAt(m);
                            if (this.canvas.isOnScreen(monster)) {
                                if (GameScreen.state == GameScreen.STATE_BATTLE && monster.hitsCenter(this.particles[i].x - 7, this.particles[i].y - 16)) {
                                    monster.wasHit = true;
                                    monster.hitDamage = 40;
                                }
                            }
                            if (monster.wasHit) {
                                monster.wasHit = false;
                                monster.hitPoints -= monster.hitDamage;
                                if (monster.hitPoints <= 0) {
                                    monster.setState((byte) 2);
                                }
                            }
                        }
                    } else {
                        // Because of the branch order, a type 15, 4 or 5 emitter that also has
                        // ringFlag or shotFlag set damages monsters, not the player.
                        if (this.config.type == 15) {
                            // Three hit points spread across the projectile
                            int[] hitXs = new int[3];
                            int[] hitYs = new int[3];
                            // Modes 1 and 3 move vertically, so the three points run across the x
                            // axis at x-14, x and x+14. Modes 2 and 4 spread them along y instead.
                            // In any other mode all three points stay at (0, 0).
                            switch (this.mode) {
                                case 1:
                                case 3:
                                    hitXs[0] = this.particles[0].x - 14;
                                    hitYs[0] = this.particles[0].y;
                                    hitXs[1] = this.particles[0].x;
                                    hitYs[1] = this.particles[0].y;
                                    hitXs[2] = this.particles[0].x + 14;
                                    hitYs[2] = this.particles[0].y;
                                    break;
                                case 2:
                                case 4:
                                    hitXs[0] = this.particles[0].x;
                                    hitYs[0] = this.particles[0].y - 14;
                                    hitXs[1] = this.particles[0].x;
                                    hitYs[1] = this.particles[0].y;
                                    hitXs[2] = this.particles[0].x;
                                    hitYs[2] = this.particles[0].y + 14;
                                    break;
                            }
                            // Only the first point that hits counts, so the player loses 10 once,
                            // and setting life to 0 ends the shot on the next update.
                            for (int k = 0; k < 3; k++) {
                                if (GameScreen.player.hitsCenter(hitXs[k], hitYs[k])) {
                                    GameScreen.player.hitPoints -= 10;
                                    this.particles[0].life = 0;
                                    break;
                                }
                            }
                        } else if (this.config.type == 4) {
                            if (GameScreen.player.hitsCenter(this.particles[i].x, this.particles[i].y)) {
                                // Damage grows with the player's maximum health. For example,
                                // healthMax 500 gives 5 + 10 = 15, and the particle ends after one
                                // hit.
                                GameScreen.player.hitPoints -= 5 + (GameScreen.player.healthMax / 50);
                                this.particles[i].life = 0;
                            }
                        } else if (this.config.type == 5) {
                            if (GameScreen.player.hitsCenter(this.particles[i].x, this.particles[i].y)) {
                                GameScreen.player.hitPoints -= 5 + (GameScreen.player.healthMax / 50);
                                this.particles[i].life = 0;
                            }
                        }
                    }
                } else {
                    doneCount++;
                }
            }
        }
        // Particles ended by a hit are counted here on the following frame, because this frame's
        // count was taken before their life was zeroed.
        if (doneCount >= this.particles.length) {
            this.finished = true;
        }
    }

    // Inactive particles respawn at the top edge; active ones drift down and left
    public void resetParticles() {
        // Expects every slot to hold a Particle, as the count-based constructor ensures. The first
        // call on a particle whose active flag is clear places it.
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i].active) {
                this.particles[i].x += this.particles[i].velocityX;
                // Particles that leave the left edge wrap to the right edge so they keep moving
                // across the screen.
                if (this.particles[i].x < 0) {
                    this.particles[i].x = GameCanvas.screenWidth;
                }
                this.particles[i].y += this.particles[i].velocityY;
                this.particles[i].life--;
                // Leaving the bottom or running out of life deactivates the particle and gives it
                // a fresh life of 11..20. It respawns at the top on the next call.
                if (this.particles[i].y > GameCanvas.screenHeight || this.particles[i].life <= 0) {
                    this.particles[i].active = false;
                    this.particles[i].life = 20 - Math.abs(GameCanvas.random.nextInt() % 10);
                }
            } else {
                // Respawn values: x in 0..screenWidth-1, diameter 1..5, velocityX -3..-5 and
                // velocityY 5..10, so particles fall steeply down and to the left.
                this.particles[i].x = Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth);
                this.particles[i].y = 0;
                this.particles[i].diameter = Math.abs(GameCanvas.random.nextInt() % 5) + 1;
                this.particles[i].velocityX = -(Math.abs(GameCanvas.random.nextInt() % 3) + 3);
                this.particles[i].velocityY = Math.abs(GameCanvas.random.nextInt() % 6) + 5;
                this.particles[i].active = true;
            }
        }
    }

    /**
     * Style 1 draws each particle as a filled white circle of its diameter. Style 2 draws a rain
     * image, plus the hit image during its last frame of life. Other styles draw nothing.
     */
    public void drawParticles(Graphics graphics, int style) {
        // One frame index is chosen per call, so all rain particles show the same image in a given
        // frame.
        int frameIndex = Math.abs(GameCanvas.random.nextInt() % 2);
        for (int i = 0; i < this.particles.length; i++) {
            if (style == 1) {
                graphics.setColor(16777215);
                graphics.fillArc(this.particles[i].x, this.particles[i].y, this.particles[i].diameter, this.particles[i].diameter, 0, 360);
            }
            if (style == 2) {
                // Only slot 0 is checked before drawing, so both rainFrames entries need to be
                // loaded for frameIndex 1 to work.
                if (GameScreen.rainFrames[0] != null) {
                    graphics.drawImage(GameScreen.rainFrames[frameIndex], this.particles[i].x, this.particles[i].y, 20);
                }
                if (this.particles[i].life < 2 && GameScreen.hitImage != null) {
                    graphics.drawImage(GameScreen.hitImage, this.particles[i].x, this.particles[i].y, 20);
                }
            }
        }
    }

    /**
     * Draws the given image at each live particle with anchor 20 (TOP | LEFT), so the particle
     * position is the image's top-left corner.
     */
    public void drawImageParticles(Graphics graphics, Image image) {
        if (this.particles == null) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null && this.particles[i].life > 0) {
                graphics.drawImage(image, this.particles[i].x, this.particles[i].y, 20);
            }
        }
    }

    /**
     * Motion for the spark burst: x changes by velocityX/200 and y by velocityY/100. For example,
     * a velocity of 1801 moves x by 9 and y by 18 per frame.
     */
    public void applyPhysics() {
        if (this.particles == null || this.particles.length <= 0) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null && this.particles[i].life > 0) {
                this.particles[i].x += this.particles[i].velocityX / 200;
                this.particles[i].y += this.particles[i].velocityY / 100;
                // 5 * (1..4) % 20 yields 5, 10, 15 or 0, and 0 is replaced with 1. With accel 100
                // the downward velocity therefore grows by 20, 10, 6 or 100 in a frame.
                int divisor = (5 * (Math.abs(GameCanvas.random.nextInt() % 4) + 1)) % 20;
                if (divisor == 0) {
                    divisor = 1;
                }
                this.particles[i].velocityY += this.particles[i].accel / divisor;
                // With sizes below 100 this subtracts nothing, so reaching or crossing a screen
                // edge in the checks below is what ends these particles.
                this.particles[i].life -= this.particles[i].size / 100;
                if (this.particles[i].x <= 0 || this.particles[i].x >= GameCanvas.screenWidth) {
                    this.particles[i].life = 0;
                }
                if (this.particles[i].y <= 0 || this.particles[i].y >= GameCanvas.screenHeight) {
                    this.particles[i].life = 0;
                }
            }
        }
    }

    /**
     * Renders the burst and ring emitters with the camera offset, and draws nothing once finished.
     * Any exception during drawing is printed, and the remaining particles are skipped for that
     * frame.
     */
    public void drawEffects(Graphics graphics, int offsetX, int offsetY) {
        if (this.particles != null && !this.finished) {
            try {
                for (int i = 0; i < this.particles.length; i++) {
                    if (this.particles[i] != null && this.particles[i].life > 0) {
                        // Sparks are drawn as filled squares of their size in a fixed color. Ring
                        // particles use imgSelected with anchor 3 (HCENTER | VCENTER), so the
                        // image is centred on the particle.
                        if (this.emitType == -1) {
                            graphics.setColor(16711680);
                            graphics.fillRect(this.particles[i].x + offsetX, this.particles[i].y + offsetY, this.particles[i].size, this.particles[i].size);
                        } else if (this.config.shotFlag != 1 && this.config.type != 15 && this.config.type != 4 && this.config.type != 5 && this.config.ringFlag == 1) {
                            graphics.drawImage(GameScreen.imgSelected, this.particles[i].x + offsetX, this.particles[i].y + offsetY, 3);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
