import javax.microedition.lcdui.CommandListener;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, GameListener {
    static final String labelSend = "发送";
    static final String[] menuItems = new String[]{"买物品", "卖物品", "取钱", "取消"};

    byte lastState;
    static byte state;

    public static boolean attackDown;
    public static boolean isDefending;
    public static boolean useSkill;
    public static boolean moveLeft;
    public static boolean openInventory;
    public static boolean isPressed;
    public static boolean isBusy;
    public int pressCount = 0;

    static ResourcePack cachedResources;
    public static byte[] flagBytes = new byte[4];
    static Player player;

    int animCount;
    int animStep;
    public int cityId;

    PagedGrid activeMenu;
    PagedGrid shopMenu;
    SoundPlayer hud;

    public void loadStage() {
        this.cityId = this.animCount;
        // Pick the resource pack that holds this stage's graphics
        if (animCount != 19 && animCount != 4 && animCount != 6 && animCount != 11 && animCount != 12) {
            if (animCount != 17 && animCount != 14) {
                if (animCount != 2 && animCount != 18 && animCount != 10) {
                    if (animCount != 3 && animCount != 16 && animCount != 9) {
                        if (animCount != 7 && animCount != 15 && animCount != 13) {
                            // Ids outside these lists (such as 0, 1 or above 19) leave animStep as
                            // the previous stage set it.
                            if (animCount == 5 || animCount == 8) {
                                this.animStep = 6;
                            }
                        } else {
                            this.animStep = 5;
                        }
                    } else {
                        this.animStep = 4;
                    }
                } else {
                    this.animStep = 3;
                }
            } else {
                this.animStep = 2;
            }
        } else {
            this.animStep = 1;
        }
        this.loadImages();
        System.out.println("/" + (this.animCount + 1) + ".s");
        if (GameScreen.flagBytes[0] == 1) {
            this.hud.stopPlayback();
        }
        // The pack number comes from the groups above, while the text file is animCount + 1. For
        // example, animCount 4 loads "/1.pak" then "/5.s".
        this.enterStage("/" + this.animStep + ".pak");
        this.loadText(cachedResources, "/" + (this.animCount + 1) + ".s");
    }


    //keyReleased() — Handles key release events.
    protected void keyReleased(int keyCode) {
        int action = GameCanvas.mapKey(keyCode);
        // Every held flag and pressCount reset on any release, so letting go of one key also ends
        // moves held through another.
        isPressed = false;
        moveLeft = false;
        useSkill = false;
        isDefending = false;
        attackDown = false;
        openInventory = false;
        isBusy = false;
        pressCount = 0;
        switch (action) {
            case -4:
            case 54:
                moveLeft = false;
                return;
            case -3:
            case 52:
                useSkill = false;
                return;
            case -2:
            case 56:
                isDefending = false;
                return;
            case -1:
            case 50:
                attackDown = false;
                return;
            case 35:
                isPressed = false;
                return;
            case 42:
                openInventory = false;
                return;
            case 49:
                attackDown = false;
                useSkill = false;
                return;
            case 51:
                attackDown = false;
                moveLeft = false;
                return;
            case 55:
                isDefending = false;
                useSkill = false;
                return;
            case 57:
                isDefending = false;
                moveLeft = false;
                return;
            default:
                return;
        }
    }

    public void createShopMenu() {
        this.shopMenu = new PagedGrid(null, menuItems, 30, 30, menuItems.length, 1, 80);
        this.shopMenu.activate();
        this.shopMenu.align = 1;
        // The previous state is saved before switching so closing the menu can return to it.
        lastState = state;
        state = 61;
    }

    public void openMenu() {
        this.activeMenu = createBagPanel(1);
        this.activeMenu.activate();
        lastState = state;
        state = 57;
    }

    private int applyRandomVariance(int base, int percent, int range) {
        // Subtracting a remainder that can be negative gives a factor in (percent - range, percent
        // + range). For example, base 200, percent 100 and range 10 give 182..218. A range of 0
        // throws ArithmeticException, and the abs keeps a negative base from flipping the sign.
        return Math.abs((base * (percent + (GameCanvas.random.nextInt() % range))) / 100);
    }

    public void clampHealth() {
        // Only negative health is clamped and moves to state 79; health of exactly 0 leaves state
        // unchanged.
        if (player.health < 0) {
            player.health = 0;
            System.out.println("uuuuu");
            state = 79;
        }
    }

    public String[] getStatusLines() {
        return new String[]{"等级：" + player.level, "生命：" + player.health + "/" + player.maxHealth, "气力：" + player.baseOffsetY + "/" + player.baseOffsetX, "攻击：" + player.attack, "防御：" + player.defense, "敏捷：" + player.agility};
    }
}
