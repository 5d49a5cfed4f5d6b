import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements
  Runnable, CommandListener, GameListener {

  PagedGrid overlayPanel;
  int pageIndex = 1;
  PagedGrid popupPanel;
  PagedGrid bagMenu2;
  PagedGrid buyTypeMenu;
  PagedGrid buyMenu;
  PagedGrid panelMain;
  public static short[] boxItemCodes;
  public static byte[] itemSlots;
  public static byte[] itemLevels;
  public static int[] boxCosts;
  static final String[] classNames = {"通用", "战士", "射手", "术士"};
  static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
  static byte state;
  static ResourcePack cachedResources;
  static ResourcePack resourceLoader;
  static Image splashImage;
  static Image menuBackground;
  public static Image digitImage;
  public static Image goldImg;
  int menuCursor;
  int displayMode;
  public static byte[] flagBytes = new byte[4];
  public ParticleEmitter cityData;
  static boolean dialogOneVisible = false;
  static boolean busy = false;
  static Vector sprites = new Vector();
  int offsetX; // 可游戏区域在画布上的偏移量
  int offsetY;
  int tileWidth; // 游戏地图的图块大小
  int tileHeight;
  int mapIndex;
  int animationTick;
  int frameCounter = 0;
  int stepCount;
  PagedGrid mainMenu;
  PagedGrid pausedMenu;
  PagedGrid exitGameMenu;
  PagedGrid narrationPanel;
  PagedGrid createCharMenu;
  PagedGrid smsPanel;
  PagedGrid achievePanel;
  PagedGrid commonMenu;
  PagedGrid introPanel;
  PagedGrid gameInfoMenu;
  private static int loadProgress;
  public int cacheCount;
  static SkillEffect player;
  int cityCount;
  static Image imgLarge;
  Image cityImage2;
  Image foregroundImage;
  Image iconImage;
  int scoreBase;
  public static boolean effectsEnabled = true;
  int scaleCount;
  int loadStep;
  int animc;
  int columnWidth;
  int mapOffsetX = 0;
  int mapOffsetY = 0;
  Image[] chengImages;
  Image[] cityTiles;
  public short[] tableA = {0, 37, 57, 42, 1, 98, 114, 104, 49, 61, 125, 161, 112, 48, 185, 0, 138, 190};
  public short[] layoutTable = {58, 18, 36, 67, 108, 20, 50, 73, 96, 156, 9, 0, 162, 202, 179, 219, 0, 0};
  int cursorPosX = 50;
  int cursorPosY = 50;
  Image[] cur1Images;
  Image[] cur2Images;
  boolean flag;
  int focusCity;
  public short[] cityX = {15, 40, 60, 80, 80, 30, 62, 120, 130, 160, 115, 140, 68, 140, 103, 145, 176, 63, 143, 190, 104,
          83};
  public short[] cityY = {100, 70, 27, 50, 80, 135, 153, 36, 65, 55, 84, 105, 114, 150, 172, 20, 14, 224, 190, 190, 133,
          194};
  /**
   * Per-city status from 0 to 4, which selects the map icon. Victory writes 2, or 1 when the score
   * is insufficient.
   */
  public byte[] achieveBytes = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4};
  /**
   * Attack cost shown for each focused city, indexed like cityX.
   */
  public short[] attackCosts = {0, 0, 10, 10, 20, 20, 40, 40, 80, 120, 160, 240, 320, 480, 640, 960, 1280, 1800, 2560, 3000, 0,
          0};
  public String[] cityMessages = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
  public int cityId;
  public int[] cityScoreGoal = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public int score;
  PagedGrid noticePanel;
  public int elapsedTicks;
  public boolean hintShown = false;
  public long lastTickTime = 0L;
  public long currentTime = 0L;
  PagedGrid bagMenu;
  PagedGrid equipMenu;
  PagedGrid activeMenu;
  PagedGrid sortMenu;
  PagedGrid boothMenu;
  PagedGrid shopWindow;
  PagedGrid goldPanel;
  PagedGrid itemActionMenu;
  public static final int ITEM_HEIGHT = 36;
  public static short[] armIds;
  public static byte[] armLevels;
  public static byte[] armTypes;
  public static short[] buttonIconIds;
  public static byte[] buttonIconPalette;
  public static byte[] equipItemTypes;
  static final short[] buttonTops = {57, 57, 57, 57};
  static final short[] buttonOffsets = {44, 63, 82, 101};
  String[] itemNames;
  int inputAmount;
  byte inputDigits;
  int speakerSide;
  int lineOffset;
  Image portrait;
  String speakerName;
  String[] dialogLines;
  int linesPerPage;
  int gold = 100;
  Image detailFrame;
  Image slotFrame;
  Image victoryImage;
  Image victoryTitleImage;
  Image loseImage;
  Image loseTitleImage;
  int currentOffsetY;
  Image battleBackground;
  Image flashImage;
  Image fightSpriteA;
  Image fightSpriteB;
  Image[] effectFrames;
  Image battleBanner;
  Image[] heroFrames;
  Image[] attackFrames;
  int xmap;
  int ymap;
  Image walkHighlight;
  Image walkPanel;
  int walkReveal;
  boolean dirty;
  GameController gameController;
  PagedGrid popupMenu;
  PagedGrid cityMenu;
  PagedGrid cityDialog;
  static Image levelUpIconA;
  static Image frameImage;
  static Image cursorImage;
  static Image levelUpIconD;
  int messageScrollX;
  PagedGrid cooperationPanel;
  String[] shoutLines;
  PagedGrid footer;
  byte tutorialStep;
  int heroFrame;
  byte subMode;
  PagedGrid confirmMenu;
  boolean belowOwnerScore = false;
  int psCount;
  int shoutIndex;
  Image bannerImage;
  ParticleEmitter levelUpEffect;
  ParticleEmitter activeBattle;
  ParticleEmitter bottomDialog;
  int bannerY;
  /**
   * Forty particle slots. effectX, effectY and activeFlags are indexed together.
   */
  static int[] effectX = new int[40];
  static int[] effectY = new int[40];
  static boolean[] activeFlags = new boolean[40];
  Image[] effectSprites;

  /**
   * Draws one frame for the current state. Some states load their images lazily on the first
   * frame, and some call repaint() to keep animating.
   */
  public void paint(Graphics g) {
      long cou = System.currentTimeMillis();
      if (GameCanvas.screenLevel == 1) {
          g.setFont(GameCanvas.fontSmall);
      } else {
          g.setFont(GameCanvas.fontLarge);
      }

      switch (state) {
        // 游戏场景(含运行、胜利、失败)
        case 11:
        case 42:
        case 43:
        case 49:
        case 58:
        case 59:
        case 60:
          g.setColor(0);
          g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
          // The offset is clamped at 0 before the HUD and the timer read it.
          if (player.baseOffsetY < 0) {
              player.baseOffsetY = 0;
          }
          try {
            if (tileWidth != 0 && tileHeight != 0 && state != 13) {
              drawMap(g);

              // render in Y order
              int count = sprites.size();
              int[] arrayY = new int[count];
              int[] order = new int[count];
              // The first inner pass also fills arrayY and order for every index above 0. Later
              // passes must reuse those values rather than re-read the sprites, or the swaps
              // already made would be lost.
              boolean buildLidt = true;

              // Element 0 is read before the loop, so the vector needs at least one sprite. On an
              // empty vector this throws, the catch at the end of the case takes it, and the rest
              // of the frame is skipped.
              Sprite sprite = (Sprite)sprites.elementAt(0);
              arrayY[0] = sprite.posY + sprite.heightPx;
              order[0] = 0;

              // The last index needs no inner pass, because by then it already holds the largest
              // bottom edge.
              for (int i = 0; i <= count - 1; i++) {
                  if (i < count - 1) {
                      int idx = i;
                      int yMin = arrayY[idx];
                      int minIdx = order[idx];
                      for (int j = i + 1; j < count; j++) {
                          if (buildLidt) {
                              Sprite s = (Sprite)sprites.elementAt(j);
                              arrayY[j] = s.posY + s.heightPx;
                              order[j] = j;
                          }

                          if (arrayY[j] < yMin) {
                              yMin = arrayY[j];
                              minIdx = order[j];
                              idx = j;
                          }
                      }

                      buildLidt = false;

                      arrayY[idx] = arrayY[i];
                      arrayY[i] = yMin;
                      order[idx] = order[i];
                      order[i] = minIdx;
                  }

                  Sprite s = (Sprite)sprites.elementAt(order[i]);
                  if (s.visible && isOnScreen(s)) {
                      s.render(g, offsetX, offsetY);
                  }
              }
            }

            // The clip is restored to the full 176x208 screen before the overlays, because sprite
            // and map drawing may have narrowed it.
            g.setClip(0, 0, 176, 208);

            if (effectsEnabled) {
                if (dialogOneVisible) {
                    cityData.drawParticles(g, 1);
                }

                if (busy) {
                    cityData.drawParticles(g, 2);
                }

                // An 11x19 grid of 16 px cells is 176x304, which covers the whole screen.
                if (cityCount == 3) {
                    for (int x = 0; x < 11; x++) {
                        for (int y = 0; y < 19; y++) {
                             drawImage2(g, imgLarge, 0 + x * 16, 0 + y * 16);
                        }
                    }
                }
            }

            paintHud(g);
            // While the timer runs, one tick is counted every 1200 ms of paint calls. These ticks
            // lower the victory time bonus, and baseOffsetY climbs by 1 per tick until it reaches
            // baseOffsetX.
            if (hintShown) {
                currentTime = System.currentTimeMillis();
                if ((currentTime - lastTickTime) > 1200L) {
                    lastTickTime = currentTime;
                    elapsedTicks++;
                    if (player.baseOffsetY < player.baseOffsetX && elapsedTicks % 1 == 0) {
                        player.baseOffsetY++;
                    }
                }
            }
            // Victory is triggered once one sprite or fewer remains. The timer stops at that
            // point, so the tick count used for the score is frozen.
            if (sprites.size() <= 1) {
                state = 60;
                hintShown = false;
            }

            // Each one-shot effect drops its reference once finished, so it is drawn no more and
            // can be collected.
            if (levelUpEffect != null) {
                levelUpEffect.draw(g, offsetX, offsetY, 0);
                if (levelUpEffect.finished) {
                    levelUpEffect = null;
                }
            }

            if (activeBattle != null) {
                activeBattle.drawRotated(g, offsetX, offsetY, 0);
                if (activeBattle.finished) {
                    activeBattle = null;
                }
            }

            if (bottomDialog != null) {
                bottomDialog.drawRotated(g, offsetX, offsetY, 0);
                if (bottomDialog.finished) {
                    bottomDialog = null;
                }
            }

            // Level-up banner: a black band from y 50 to 105 with 2 px white edges. The icon
            // slides in 31 px per frame (frame 0 at x 176, frame 5 at x 21) and then stays at x
            // 20, and the other parts appear after frames 8, 10 and 14.
            if (player.effectKind == 14 && player.subState == 0) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 50, 176, 55);
                g.setColor(255, 255, 255);
                g.fillRect(0, 50, 176, 2);
                g.fillRect(0, 105, 176, 2);

                if (player.frameIndex < 6) {
                    drawImage2(g, levelUpIconA, 176 - 31 * player.frameIndex, 65);
                } else {
                    drawImage2(g, levelUpIconA, 20, 65);
                }
                if (player.frameIndex > 8) {
                    drawImage2(g, frameImage, 73, 34);
                }
                if (player.frameIndex > 10) {
                    drawImage2(g, cursorImage, 64, 78);
                }
                if (player.frameIndex > 14) {
                    drawImage2(g, levelUpIconD, 106, 60);
                }
            }

            if (player.effectKind == 14) {
                if (player.subState == 1) {
                    // The banner rises 25 px per frame and stops once it is at or above y -10.
                    drawImage2(g, bannerImage, player.posX, bannerY);
                    if (bannerY > -10) {
                        bannerY -= 25;
                    }
                } else if (player.subState == 2) {
                    g.setClip(0, 0, 176, 208);
                    // All 40 slots fall 20 px per frame and wrap to the top at screen height,
                    // including slots whose flag is off.
                    for (int i = 0; i < 40; ++i) {
                        if (activeFlags[i]) {
                            drawImage2(g, effectSprites[0], effectX[i], effectY[i]);
                        }
                        if (effectY[i] < GameCanvas.SCRN_HEIGHT) {
                            effectY[i] += 20;
                        } else {
                            effectY[i] = 0;
                        }
                    }
                }
            }

            // 滚动喊话
            if (shoutLines != null) {
                // Each shout line stays for 31 frames: the reset frame plus 30 countdown frames.
                // The index wraps to 0 after the last line.
                if (psCount <= 0) {
                    psCount = 30;
                    if (shoutIndex >= shoutLines.length - 1) {
                        shoutIndex = 0;
                    } else {
                        ++shoutIndex;
                    }
                } else {
                    --psCount;
                }
                drawOutlinedString(g, shoutLines[shoutIndex], 0, 184, 0, 16777215);
            }

            // 失败
            if (state == 59) {
                // A null image marks the first frame of this state. Loading here also resets the
                // wipe counter and the slide start.
                if (loseImage == null) {
                    loseImage = resourceLoader.loadImage("/lose.png");
                    loseTitleImage = resourceLoader.loadImage("/lose1.png");
                    scaleCount = 0;
                    currentOffsetY = -28;
                }

                ++scaleCount;

                // Closing wipe over frames 1 to 10. Side bars grow 9 px and top/bottom bars 11 px
                // per frame, so at frame 10 they measure 90 and 110 px and cover all of 176x208.
                if (scaleCount <= 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, scaleCount * 9, 208);
                    g.fillRect(176 - scaleCount * 9, 0, scaleCount * 9, 208);
                    g.fillRect(0, 0, 176, scaleCount * 11);
                    g.fillRect(0, 208 - scaleCount * 11, 176, scaleCount * 11);
                }

                // Frames 11 to 29 slide the result image down 7 px each, 19 steps in all, taking
                // it from -28 to 105.
                if (scaleCount > 10 && scaleCount < 30) {
                    currentOffsetY += 7;
                }

                if (scaleCount > 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawRotatedImage(g, loseTitleImage, (GameCanvas.SCRN_WIDTH - loseTitleImage.getWidth()) / 2, currentOffsetY - 32 - 23, 0);
                    drawRotatedImage(g, loseImage, (GameCanvas.SCRN_WIDTH - loseImage.getWidth()) / 2, currentOffsetY, 0);
                }
                // After 50 frames the images are dropped, flagBytes[3] is set, and the game is
                // saved before resources are released.
                if (scaleCount > 50) {
                    loseImage = null;
                    loseTitleImage = null;
                    flagBytes[3] = 1;
                    saveGame();
                    releaseResources();
                }
            }

            // 胜利
            if (state == 60) {
                if (victoryImage == null) {
                    victoryImage = resourceLoader.loadImage("/vic.png");
                    victoryTitleImage = resourceLoader.loadImage("/vic1.png");
                    scaleCount = 0;
                    currentOffsetY = -28;
                    // Score is 20 points per scoreBase unit plus a time bonus of 400 minus the 1.2
                    // s ticks counted below. Example: scoreBase 5 after 120 ticks gives 100 + 280
                    // = 380. It is floored at 0 when the ticks exceed the bonus.
                    score = scoreBase * 20 + (400 - elapsedTicks);
                    if (score < 0) {
                        score = 0;
                    }
                    // cityId indexes cityScoreGoal, which has 20 entries, so only cities 0 to 19
                    // can reach this point without going out of bounds.
                    if (score < cityScoreGoal[cityId]) {
                        this.belowOwnerScore = true;
                    }
                }

                // Here the counter is raised after drawing rather than before, so the first
                // victory frame draws zero-size bars.
                if (scaleCount <= 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, scaleCount * 9, 208);
                    g.fillRect(176 - scaleCount * 9, 0, scaleCount * 9, 208);
                    g.fillRect(0, 0, 176, scaleCount * 11);
                    g.fillRect(0, 208 - scaleCount * 11, 176, scaleCount * 11);
                }

                if (scaleCount > 10 && scaleCount < 30) {
                    currentOffsetY += 7;
                }

                if (scaleCount > 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawRotatedImage(g, victoryTitleImage, (GameCanvas.SCRN_WIDTH - victoryTitleImage.getWidth()) / 2, currentOffsetY - 75, 0);
                    drawRotatedImage(g, victoryImage, (GameCanvas.SCRN_WIDTH - victoryImage.getWidth()) / 2, currentOffsetY, 0);

                    if (this.belowOwnerScore) {
                        // The shortfall shown is the goal minus the score. It appears only when
                        // the score was below the goal when the screen was first set up.
                        drawOutlinedString(g, "距城主还有" + (cityScoreGoal[cityId] - score) + "分",
                                (GameCanvas.SCRN_WIDTH - victoryImage.getWidth()) / 2 + 5, currentOffsetY + victoryImage.getHeight() + 2, 16777215, 0);
                    }
                }
                ++scaleCount;

                if (scaleCount > 50) {
                    victoryImage = null;
                    victoryTitleImage = null;
                    System.out.println("cityid " + cityId);
                    // Cities 0 and 1 are always marked 2 and saved locally. Any other city needs a
                    // score strictly above its goal to be published. A score equal to the goal
                    // shows no shortfall text but still takes the final branch and is marked 1.
                    if (cityId <= 1) {
                        achieveBytes[cityId] = 2;
                        flagBytes[3] = 1;
                        saveGame();
                        releaseResources();
                    } else if (score > cityScoreGoal[cityId]) {
                        achieveBytes[cityId] = 2;
                        System.out.println(">");
                        showPublishMessage();
                        releaseResources();
                    } else {
                        System.out.println("<");
                        achieveBytes[cityId] = 1;
                        showMessageNoDelay("得分不足,不可上传", 1000, false);
                        releaseResources();
                    }
                }
            }

            // When set, this blanks everything drawn so far in the scene.
            if (dirty) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
            }
            // The fade is drawn last so it covers the whole scene, including the HUD.
            if (state == 58) {
                drawFade(g);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

      // 加载进度
      case 13: {
        if (foregroundImage == null) {
          resourceLoader = null;
          resourceLoader = new ResourcePack("/co.pak", true);
          foregroundImage = resourceLoader.loadImage("/load1.png");
          iconImage = resourceLoader.loadImage("/load2.png");
        }
        // With no items to cache this returns before drawing or calling repaint. It also keeps the
        // percentage below from dividing by zero.
        if (cacheCount <= 0) return;

          // Progress as a percent capped at 100. Example: 3 of 12 loaded gives 25.
          int value = 100 * loadProgress / cacheCount;

          if (value >= 100) {
            value = 100;
          }
          int val = 30 * loadProgress / cacheCount;

          if ( val > 30) {
              val = 30;
          }

          int py = 5;

          if ( cacheCount > 5) {
              py = 1;
          }

          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 176, 208);

          g.setColor(7296315);
          if (foregroundImage != null) {
              g.fillRect((GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2, foregroundImage.getWidth(), foregroundImage.getHeight());
          }

          g.setColor(13369344);
          if (foregroundImage != null) {
              // The red fill rises from the bottom of the frame image. With a height of 40 and a
              // value of 25, it starts 30 px down and is 10 px tall.
              g.fillRect((GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2 + ((100 - value) * foregroundImage.getHeight() / 100), foregroundImage.getWidth(), value * foregroundImage.getHeight() / 100);
          }

          if (foregroundImage != null) {
              drawImage2(g, foregroundImage, (GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2);
          }
          if (iconImage != null) {
              // The icon is placed 2 px below the foreground frame, using the frame's height
              // rather than the icon's own.
              drawImage2(g, iconImage, (GameCanvas.SCRN_WIDTH - iconImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2 + foregroundImage.getHeight() + 2);
          }

          // Requesting another frame keeps the loading screen animating without outside input.
          repaint();

        break;
      }

      // 旁白对话框
      case 14:
        if (narrationPanel != null) {
            narrationPanel.paint(g);
        }
        break;

      case 18:
      case 19:
      case 48:
        if (pausedMenu != null) {
            pausedMenu.paint(g);
        }
        if (exitGameMenu != null) {
            exitGameMenu.paint(g);
        }
        if (commonMenu != null) {
            commonMenu.paint(g);
        }
        if (popupPanel != null) {
            popupPanel.paint(g);
        }
        break;

      case 36:
      case 41:
      case 47:
      case 50:
      case 104:
        // Anchor 20 is TOP|LEFT, so the background fills from the screen origin.
        g.drawImage(menuBackground, 0, 0, 20);
        g.setFont(GameCanvas.fontSmall);
        drawOutlinedString(g, "V 1.1.0", 2, 2, 16777215, 0);
        g.setFont(GameCanvas.fontLarge);
        if (state == 104) {
            if (walkReveal < 20) {
                walkReveal++;
            }
            // The highlight column moves 22 px per cursor step and is revealed 4 px per frame, up
            // to 80 px after 20 frames. The clip is restored right after so the panel is not cut
            // off.
            g.setClip(40 + menuCursor * 22, 115, 30, walkReveal * 4);
            drawImage2(g, walkHighlight, 40 + menuCursor * 22, 115);
            g.setClip(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
            drawImage2(g, walkPanel, 44, 120);
        }
        if (introPanel != null) {
            introPanel.paint(g);
        }
        if (createCharMenu != null) {
            createCharMenu.paint(g);
        }
        if (commonMenu != null) {
            commonMenu.paint(g);
        }
        if (mainMenu != null) {
            mainMenu.paint(g);
        }
        if (gameInfoMenu != null) {
            gameInfoMenu.paint(g);
        }
        if (popupPanel != null) {
            popupPanel.paint(g);
        }
        if (noticePanel != null) {
            noticePanel.paint(g);
        }
        repaint();
        break;

      // 城池地图及其上的各类面板
      case 37:
      case 52:
      case 53:
      case 54:
      case 57:
      case 61:
      case 70: {
        g.setColor(6981371);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        g.setColor(7296312);
        // The map area is 140x220 and follows mapOffsetX/Y. Tiles and cities are placed relative
        // to it.
        g.fillRect(mapOffsetX, mapOffsetY, 140, 220);
        g.setColor(255, 0, 0);
        // tableA and layoutTable both hold 18 entries, the x and y offsets of each map tile.
        for (int i = 0; i < 18; i++) {
          drawRotatedImage(g, cityTiles[i], mapOffsetX + tableA[i], mapOffsetY + layoutTable[i], 0);
        }
        // 描绘各个城池的图标
        for ( int i = 0; i < cityX.length;  i++){
            if (achieveBytes[i] ==0) {
                drawRotatedImage(g, chengImages[0], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveBytes[i] ==1) {
                drawRotatedImage(g, chengImages[1], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveBytes[i] ==2) {
                drawRotatedImage(g, chengImages[2], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveBytes[i] ==3) {
                drawRotatedImage(g, chengImages[3], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            } else if (achieveBytes[i] ==4) {
                drawRotatedImage(g, chengImages[4], mapOffsetX + cityX[i],  mapOffsetY + cityY[i], 0);
            }
        }

        // Without a focused city a free cursor blinks every 2 ticks. With one, a marker blinks
        // every 3 ticks with its bottom edge on the city's y.
        if (!flag) {
          if (animationTick % 4 < 2) {
            drawRotatedImage(g, cur1Images[0], cursorPosX, cursorPosY, 0);
          } else {
            drawRotatedImage(g, cur1Images[1], cursorPosX, cursorPosY, 0);
          }
        } else {
          if (animationTick % 6 < 3) {
            drawRotatedImage(g, cur2Images[0], mapOffsetX + cityX[focusCity] - 2, mapOffsetY + cityY[focusCity] - cur2Images[0].getHeight(), 0);
          } else {
            drawRotatedImage(g, cur2Images[1], mapOffsetX + cityX[focusCity] - 2, mapOffsetY + cityY[focusCity] - cur2Images[1].getHeight(), 0);
          }
          drawOutlinedString(g, cityNames[focusCity], 5, 3, 0, 16777215);
          // cityMessages has only 20 entries, so cities 20 and 21 show just their name.
          if ( focusCity < 20 && cityMessages[focusCity] != null)    {
              drawOutlinedString(g, "攻城费：" + attackCosts[focusCity], 5, 20, 0, 16777215);
              String msg = "城主留言:" + cityMessages[focusCity];
              drawOutlinedString(g, msg, messageScrollX, 184, 0, 16777215);
              // The message scrolls left 2 px per frame and restarts at the right edge, x 176,
              // once its full width has left the screen.
              if (messageScrollX < -stringWidth(msg, GameCanvas.fontSmall)) {
                  messageScrollX = 176;
              } else {
                  messageScrollX -= 2;
              }
          }
        }

        if ( footer != null) {
            footer.paint(g);
        }

        if (popupMenu != null) {
            popupMenu.paint(g);
            if ( popupMenu.getSelectedIndex() == 0) {
                drawOutlinedString(g,"属性", 45, 82, 0, -1);
            } else if ( popupMenu.getSelectedIndex() == 1) {
                drawOutlinedString(g,"物品", 63, 82, 0, -1);
            } else if ( popupMenu.getSelectedIndex() == 2) {
                drawOutlinedString(g,"技能", 88, 82, 0, -1);
            } else if ( popupMenu.getSelectedIndex() == 3) {
                drawOutlinedString(g,"短信", 105, 82, 0, -1);
            }
        }

        // Moving tutorialStep from 0 to 1 makes the registration hint show only once, after cities
        // 0 and 1 are both taken.
        if (achieveBytes[0] == 2 && achieveBytes[1] == 2 && this.tutorialStep == 0) {
            showMessageNoDelay("继续游戏，请在系统菜单中进行网络注册，网络部分只有少量流量费，不另收费",6000, false);
            this.tutorialStep = 1;
        }

        if (state == 61) {
            if (shopWindow != null) {
                shopWindow.paint(g);
            }
            if (buyTypeMenu != null) {
                buyTypeMenu.paint(g);
            }
            if (buyMenu != null) {
                buyMenu.paint(g);
            }
            if (cooperationPanel != null) {
                cooperationPanel.paint(g);
            }
        }

        if (state == 54) {
            if ( cityMenu != null){
                cityMenu.paint(g);
            }
            if (cityDialog != null) {
                cityDialog.paint(g);
            }
        }

        if (state == 52 && bagMenu2 != null) {
            drawPanel(g, 45, 35, 80, 95, false);
            drawOutlinedString(g, "第" + pageIndex + "页", 65, 30, 0, 16777215);
            bagMenu2.paint(g);
            drawPanel(g, 25, 160, 128, 30, false);
            g.setColor(255, 255, 255);
            g.drawString("" + gold, 70, 165, 0);
            drawImage2(g, goldImg, 40, 170);

            // A negative item code marks an empty slot, and no detail line is shown for it.
            if (boxItemCodes[bagMenu2.getSelectedIndex()] >= 0) {
              int rank = 0;
              // Slot types 1, 4, 7, 10 map to rank 1; types 2, 5, 8, 11 to rank 2; and types 3, 6,
              // 9, 12 to rank 3. Type 0 takes its rank from the item's stat 2.
              if (itemSlots[bagMenu2.getSelectedIndex()] == 1 || itemSlots[bagMenu2.getSelectedIndex()] == 4 || itemSlots[bagMenu2.getSelectedIndex()] == 7 || itemSlots[bagMenu2.getSelectedIndex()] == 10) {
                rank = 1;
              } else if (itemSlots[bagMenu2.getSelectedIndex()] == 2 || itemSlots[bagMenu2.getSelectedIndex()] == 5 || itemSlots[bagMenu2.getSelectedIndex()] == 8 || itemSlots[bagMenu2.getSelectedIndex()] == 11) {
                rank = 2;
              } else if (itemSlots[bagMenu2.getSelectedIndex()] == 3 || itemSlots[bagMenu2.getSelectedIndex()] == 6 || itemSlots[bagMenu2.getSelectedIndex()] == 9 || itemSlots[bagMenu2.getSelectedIndex()] == 12) {
                rank = 3;
              } else if (itemSlots[bagMenu2.getSelectedIndex()] == 0) {
                rank = (byte)getStat(boxItemCodes[bagMenu2.getSelectedIndex()], 2, 0);
              }
              String msg = itemLevels[bagMenu2.getSelectedIndex()] + "级" + itemNames[boxItemCodes[bagMenu2.getSelectedIndex()]] + " " + boxCosts[bagMenu2.getSelectedIndex()];
              drawPanel(g, 25, 130, 128, 30, false);
              g.setColor(255, 255, 255);
              g.drawString(msg, 35, 135, 0);
            }
        }

        if (state == 53) {
          if (panelMain != null) {
              drawPanel(g, 45, 35, 80, 95, false);
              panelMain.paint(g);
              if (armIds[panelMain.getSelectedIndex()] >= 0) {
                  byte rank = 0;
                  if (armTypes[panelMain.getSelectedIndex()] == 1 || armTypes[panelMain.getSelectedIndex()] == 4 || armTypes[panelMain.getSelectedIndex()] == 7 || armTypes[panelMain.getSelectedIndex()] == 10) {
                    rank = 1;
                  } else if (armTypes[panelMain.getSelectedIndex()] == 2 || armTypes[panelMain.getSelectedIndex()] == 5 || armTypes[panelMain.getSelectedIndex()] == 8 || armTypes[panelMain.getSelectedIndex()] == 11) {
                    rank = 2;
                  } else if (armTypes[panelMain.getSelectedIndex()] == 3 || armTypes[panelMain.getSelectedIndex()] == 6 || armTypes[panelMain.getSelectedIndex()] == 9 || armTypes[panelMain.getSelectedIndex()] == 12) {
                    rank = 3;
                  } else if (armTypes[panelMain.getSelectedIndex()] == 0) {
                      rank = (byte)getStat(armIds[panelMain.getSelectedIndex()], 2, 0);
                  }
                  // rank indexes classNames, so it has to stay between 0 and 3, including the
                  // value getStat returns.
                  String msg = armLevels[panelMain.getSelectedIndex()] + "级" + itemNames[armIds[panelMain.getSelectedIndex()]] + " " + classNames[rank];
                  drawPanel(g, 25, 130, 128, 30, false);
                  g.setColor(255, 255, 255);
                  g.drawString(msg, 35, 135, 0);
              }
          }
          if (goldPanel != null) {
              // 金币
              goldPanel.paint(g);
              g.setColor(255, 255, 255);
              g.fillRect(80, 66, 78, 16);
              g.drawImage(goldImg, 158, 70, 0);
              if (inputAmount != 0) {
                // The amount is right-aligned in a 9-digit field of 8 px digits. Example: 3 digits
                // start at 82 + 6*8 = 130, and the field ends at 154, before the gold icon at 158.
                drawDigits(g, digitImage, "" + inputAmount, 82 + (9 - inputDigits) * 8, 69, 8, 0);
              }
          }
        }

        if (state == 57) {
            if (activeMenu != null) {
              drawPanel(g, 45, 35, 80, 95, false);
              activeMenu.paint(g);
              drawPanel(g, 25, 160, 128, 30, false);
              g.setColor(255, 255, 255);
              g.drawString("" + gold, 70, 165, 0);
              drawImage2(g, goldImg, 40, 170);
              // Here -1 is the empty-slot marker.
              if (armIds[activeMenu.getSelectedIndex()] != -1) {
                  byte rank = 0;
                  if (armTypes[activeMenu.getSelectedIndex()] == 1 || armTypes[activeMenu.getSelectedIndex()] == 4 || armTypes[activeMenu.getSelectedIndex()] == 7 || armTypes[activeMenu.getSelectedIndex()] == 10) {
                    rank = 1;
                  } else if (armTypes[activeMenu.getSelectedIndex()] == 2 || armTypes[activeMenu.getSelectedIndex()] == 5 || armTypes[activeMenu.getSelectedIndex()] == 8 || armTypes[activeMenu.getSelectedIndex()] == 11) {
                    rank = 2;
                  } else if (armTypes[activeMenu.getSelectedIndex()] == 3 || armTypes[activeMenu.getSelectedIndex()] == 6 || armTypes[activeMenu.getSelectedIndex()] == 9 || armTypes[activeMenu.getSelectedIndex()] == 12) {
                    rank = 3;
                  } else if (armTypes[activeMenu.getSelectedIndex()] == 0) {
                      rank = (byte)getStat(armIds[activeMenu.getSelectedIndex()], 2, 0);
                  }
                  String msg = armLevels[activeMenu.getSelectedIndex()] + "级" + itemNames[armIds[activeMenu.getSelectedIndex()]] + " " + classNames[rank];
                  drawPanel(g, 25, 130, 128, 30, false);
                  g.setColor(255, 255, 255);
                  g.drawString(msg, 35, 135, 0);
              }
            }
            if (boothMenu != null) {
                boothMenu.paint(g);
            }
        }

        if (overlayPanel != null) {
            overlayPanel.paint(g);
        }
        break;
      }

      // 人物对话
      case 55:
        if (state == 55) {
            drawPanel(g, 2, 144, 172, 55, false);
            // Speaker side 0 puts the portrait left at x 7 with text at x 50. Any other side puts
            // it right-aligned at 169 with text at x 12. The portrait's bottom edge is always at
            // 189.
            if (speakerSide == 0) {
                drawOutlinedString(g, speakerName, 50, 150, 16777215, 0);
                int portraitX = 7;
                int portraitY = 204 - portrait.getHeight() - 15;
                g.drawImage(portrait, portraitX, portraitY, 0);
                int shown = 0;
                // At most linesPerPage lines are shown from lineOffset, 14 px apart, starting at y
                // 170.
                for (int line = this.lineOffset; line < dialogLines.length; line++) {
                    drawOutlinedString(g, dialogLines[line], 50, 170 + (line - this.lineOffset) * 14, 0, 16777215);
                    shown++;
                    if (shown >= linesPerPage) {
                        break;
                    }
                }
                break;
            }
            drawOutlinedString(g, speakerName, 12, 150, 16777215, 0);
            int portraitX = 169 - portrait.getWidth();
            int portraitY = 204 - portrait.getHeight() - 15;
            g.drawImage(portrait, portraitX, portraitY, 0);
            int shown = 0;
            for (int line = this.lineOffset; line < dialogLines.length; line++) {
                drawOutlinedString(g, dialogLines[line], 12, 170 + (line - this.lineOffset) * 14, 0, 16777215);
                shown++;
                if (shown >= linesPerPage) {
                    break;
                }
            }
        }
        break;

      // 背包与装备
      case 56:
            drawOutlinedString(g, "#键整理物品", 80, 184, -1, 0);
            // The cached pack is dropped on entering the bag so its memory can be reclaimed.
            if ( cachedResources != null) {
                cachedResources = null;
                System.gc();
            }
            if (cityImage2 != null) {
                paintHud(g);
            }
            if (bagMenu != null) {
              // 物品
              if (equipMenu != null) {
                  drawPanel(g, 84, 35, 64, 100, false);
              } else {
                  drawPanel(g, 45, 35, 80, 95, false);
              }
              bagMenu.paint(g);
            }

            if (equipMenu != null) {
              drawPanel(g, 20, 35, 64, 100, false);
              drawRotatedImage(g, detailFrame, 24, 44, 0);
              // The four slot frames sit in one column at x 57, 19 px apart, from y 44 to 101.
              for (int i = 0; i < 4; ++i) {
                drawRotatedImage(g, slotFrame, buttonTops[i], buttonOffsets[i], 0);
              }

              equipMenu.paint(g);
              // 装备
              if (buttonIconIds[equipMenu.getSelectedIndex()] != -1) {
                int rank = 0;
                if (equipItemTypes[equipMenu.getSelectedIndex()] == 1 || equipItemTypes[equipMenu.getSelectedIndex()] == 4 || equipItemTypes[equipMenu.getSelectedIndex()] == 7 || equipItemTypes[equipMenu.getSelectedIndex()] == 10) {
                  rank = 1;
                } else if (equipItemTypes[equipMenu.getSelectedIndex()] == 2 || equipItemTypes[equipMenu.getSelectedIndex()] == 5 || equipItemTypes[equipMenu.getSelectedIndex()] == 8 || equipItemTypes[equipMenu.getSelectedIndex()] == 11) {
                  rank = 2;
                } else if (equipItemTypes[equipMenu.getSelectedIndex()] == 3 || equipItemTypes[equipMenu.getSelectedIndex()] == 6 || equipItemTypes[equipMenu.getSelectedIndex()] == 9 || equipItemTypes[equipMenu.getSelectedIndex()] == 12) {
                  rank = 3;
                }
                String msg = buttonIconPalette[equipMenu.getSelectedIndex()] + "级" + itemNames[buttonIconIds[equipMenu.getSelectedIndex()]] + " " + classNames[rank];

                int s;
                drawPanel(g, 20, 135, 128, 60, false);
                g.setClip(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
                g.setColor(255, 255, 255);
                g.drawString(msg, 30, 140, 0);
                // Ids 0 to 3 each add one stat. Ids 5 to 34 add attack, 35 to 64 max life, 65 to
                // 94 defense, and 95 to 124 agility. Id 4 and ids above 124 show no stat line.
                if (buttonIconIds[equipMenu.getSelectedIndex()] == 0) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 4, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("生命加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] == 1) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 5, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("怒气加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] == 2) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 6, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("气力加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] == 3) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 7, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("法力加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 5 && buttonIconIds[equipMenu.getSelectedIndex()] <= 34) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 9, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("攻击加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 35 && buttonIconIds[equipMenu.getSelectedIndex()] <= 64) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 8, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("最大生命加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 65 && buttonIconIds[equipMenu.getSelectedIndex()] <= 94) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 10, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("防御加" + s, 30, 170, 0);
                } else if (buttonIconIds[equipMenu.getSelectedIndex()] >= 95 && buttonIconIds[equipMenu.getSelectedIndex()] <= 124) {
                  s = getStat(buttonIconIds[equipMenu.getSelectedIndex()], 11, buttonIconPalette[equipMenu.getSelectedIndex()]);
                  g.drawString("敏捷加" + s, 30, 170, 0);
                }
              } else {
                drawPanel(g, 20, 135, 128, 60, false);
              }
            }
            if (bagMenu.isActive()) {
              if (armIds[bagMenu.getSelectedIndex()] != -1) {
                byte rank = 0;
                if (armTypes[bagMenu.getSelectedIndex()] == 1 || armTypes[bagMenu.getSelectedIndex()] == 4 || armTypes[bagMenu.getSelectedIndex()] == 7 || armTypes[bagMenu.getSelectedIndex()] == 10) {
                  rank = 1;
                } else if (armTypes[bagMenu.getSelectedIndex()] == 2 || armTypes[bagMenu.getSelectedIndex()] == 5 || armTypes[bagMenu.getSelectedIndex()] == 8 || armTypes[bagMenu.getSelectedIndex()] == 11) {
                  rank = 2;
                } else if (armTypes[bagMenu.getSelectedIndex()] == 3 || armTypes[bagMenu.getSelectedIndex()] == 6 || armTypes[bagMenu.getSelectedIndex()] == 9 || armTypes[bagMenu.getSelectedIndex()] == 12) {
                  rank = 3;
                } else if (armTypes[bagMenu.getSelectedIndex()] == 0) {
                      rank = (byte)getStat(armIds[bagMenu.getSelectedIndex()], 2, 0);
                }
                String msg = armLevels[bagMenu.getSelectedIndex()] + "级" + itemNames[armIds[bagMenu.getSelectedIndex()]] + " " + classNames[rank];

                int s;
                drawPanel(g, 20, 135, 128, 60, false);
                g.setClip(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
                g.setColor(255, 255, 255);
                g.drawString(msg, 30, 140, 0);
                if (armIds[bagMenu.getSelectedIndex()] == 0) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 4, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("生命加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] == 1) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 5, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("怒气加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] == 2) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 6, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("气力加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] == 3) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 7, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("法力加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 5 && armIds[bagMenu.getSelectedIndex()] <= 34) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 9, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("攻击加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 35 && armIds[bagMenu.getSelectedIndex()] <= 64) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 8, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("最大生命加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 65 && armIds[bagMenu.getSelectedIndex()] <= 94) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 10, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("防御加" + s, 30, 170, 0);
                } else if (armIds[bagMenu.getSelectedIndex()] >= 95 && armIds[bagMenu.getSelectedIndex()] <= 124) {
                  s = getStat(armIds[bagMenu.getSelectedIndex()], 11, armLevels[bagMenu.getSelectedIndex()]);
                  g.drawString("敏捷加" + s, 30, 170, 0);
                }
              } else {
                drawPanel(g, 20, 135, 128, 60, false);
              }
            }
            if (itemActionMenu != null) {
                itemActionMenu.paint(g);
            }
            if (sortMenu != null) {
                sortMenu.paint(g);
            }
            if ( confirmMenu != null) {
                confirmMenu.paint(g);
            }
            break;

      // 加载厂商LOGO
      case 71: {
          if (foregroundImage == null) {
              resourceLoader = new ResourcePack("/co.pak", true);
              foregroundImage = resourceLoader.loadImage("/load1.png");
              iconImage = resourceLoader.loadImage("/load2.png");
              // The pack is released once both images are held, since nothing else in this state
              // reads from it.
              resourceLoader = null;
          }
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 176, 208);

          g.setColor(7296315);
          g.fillRect((GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2, foregroundImage.getWidth(), foregroundImage.getHeight());

          g.setColor(13369344);
          // The same bottom-up fill as the loading screen, counted in sevenths by columnWidth.
          // Example: columnWidth 3 with a height of 42 gives a 24 px offset and an 18 px fill.
          g.fillRect((GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2 + ((7 - columnWidth) * foregroundImage.getHeight() / 7), foregroundImage.getWidth(), (columnWidth) * foregroundImage.getHeight() / 7);

          drawImage2(g, foregroundImage, (GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2);
          drawImage2(g, iconImage, (GameCanvas.SCRN_WIDTH - iconImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2 + foregroundImage.getHeight() + 2);
      break;
      }

      case 77: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        g.setColor(0);
        // Anchor 33 is HCENTER|BOTTOM. Lines are centred and stacked 18 px apart.
        g.drawString("按数字键发送短信", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 76, 33);
        g.drawString("按1键购买3个金创药", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 58, 33);
        g.drawString("按2键购买3个聚气丹", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 40, 33);
        g.drawString("按3键换取1000游戏币", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 22, 33);
        g.drawString("按4键换取兑换券", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 4, 33);
        g.drawString("按5键向其他玩家", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 14, 33);
        g.drawString("发布一条公告信息", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 32, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 50, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 68, 33);
      }
      break;

      case 78: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        g.setColor(0);
        g.drawString("按*键可注册您的账户", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 40, 33);
        g.drawString("否则无法进入特定关卡", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 22, 33);
        g.drawString("哦.打下特定关卡且积分", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 4, 33);
        g.drawString("最高的玩家,可成为城主", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 14, 33);
        g.drawString("受到其他玩家的拥戴哦", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 32, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 50, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 68, 33);
      }
      break;

      case 79: {
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        g.setColor(0);
        g.drawString("按*键可发送短信", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 40, 33);
        g.drawString("来复活您的英雄.", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 20, 33);
        g.drawString("否则会损失当前级", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2, 33);
        g.drawString("别的经验和背包中", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 20, 33);
        g.drawString("的一件物品哦>.<", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 40, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 60, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 80, 33);
      }
      break;

      case 80: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        g.setColor(0);
        g.drawString("按*键可发送短信", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 40, 33);
        g.drawString("让其他玩家获得您", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 20, 33);
        g.drawString("的本次拍卖信息", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 20, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 40, 33);
      }
      break;

      case 81: {
        g.setFont(GameCanvas.fontSmall);
        g.setColor(7912152);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        g.setColor(0);
        g.drawString("当您的金钱大于2000", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 40, 33);
        g.drawString("需发送短信取回您", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 - 20, 33);
        g.drawString("的金钱", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2, 33);
        g.drawString("按*键可发送短信", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 20, 33);
        g.drawString("资费:1元人民币/条.", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 40, 33);
        g.drawString("按#键取消返回游戏", GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2 + 60, 33);
      }
      break;

      // 空白
      case 100:
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
        if (splashImage != null) {
            // Anchor 1|2 centres the splash on the screen.
            g.drawImage(splashImage, GameCanvas.SCRN_WIDTH / 2, GameCanvas.SCRN_HEIGHT / 2, 1 | 2);
        }
        break;

      case 102:
        // The panel is drawn only in display modes 0 and 2, but repaint is requested in every
        // mode.
        if (displayMode == 0 || displayMode == 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
            smsPanel.paint(g);
        }
        repaint();
        break;

      case 103:
        if (displayMode == 0 || displayMode == 2) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.SCRN_WIDTH, GameCanvas.SCRN_HEIGHT);
            achievePanel.paint(g);
        }
        repaint();
        break;

      case 110: {
            if (foregroundImage == null) {
                resourceLoader = new ResourcePack("/co.pak", true);
                foregroundImage = resourceLoader.loadImage("/load1.png");
                iconImage = resourceLoader.loadImage("/load2.png");
                resourceLoader = null;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);

            g.setColor(7296315);
            g.fillRect((GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2, foregroundImage.getWidth(), foregroundImage.getHeight());

            g.setColor(13369344);
            // The same fill counted in quarters of loadStep, so loadStep 4 fills the frame
            // completely.
            g.fillRect((GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2 + ((4 - loadStep) * foregroundImage.getHeight() / 4), foregroundImage.getWidth(), (loadStep) * foregroundImage.getHeight() / 4);

            drawImage2(g, foregroundImage, (GameCanvas.SCRN_WIDTH - foregroundImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2);
            drawImage2(g, iconImage, (GameCanvas.SCRN_WIDTH - iconImage.getWidth()) / 2, (GameCanvas.SCRN_HEIGHT - foregroundImage.getHeight()) / 2 + foregroundImage.getHeight() + 2);
            break;
      }

      // 对战过场动画
      case 111: {
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 176, 208);
          drawImage2(g, battleBackground, 0, 0);
          // Frames 30 to 43 narrow the clip by 6 px per side each frame; at 43 it is 20 px wide at
          // x 78. From 44 to 49 a zero-size clip hides everything drawn below.
          if (animc >= 30 && animc < 50) {
               g.setColor(255, 0, 0);
               if (animc <= 43) {
                   g.setClip(0 + (animc - 30) * 6,  65, 176 - (animc - 30) * 12, 142);
               } else {
                  g.setClip(0, 0, 0, 0);
               }
          }
          if (animc > 0 && animc < 50) {
            drawImage2(g, battleBanner, 0, 66);
            g.setColor(255, 255, 255);
            g.fillRect(0, 65, 176, 2);
            g.fillRect(0, 140, 176, 2);
          }

          // Frames 0 to 10 open black bars that shrink 4 px per frame from a 38 px band above and
          // below the banner centre.
          if(animc>=0&&animc<=10){
       	    g.setColor(0);
       	    g.fillRect(0, 66, 176, 38 - animc * 4);
       	    g.fillRect(0, 103 + animc * 4, 176, 38 - animc * 4);
          }
          if (animc > 10 && animc < 30) {
            int idx1 = 0;

            // The attack frame advances every 2 ticks through four images, repeating every 8
            // ticks.
            if (animc % 8 < 2) {
              idx1 = 0;
            } else if (animc % 8 < 4 && animc % 8 > 1) {
              idx1 = 1;
            } else if (animc % 8 < 6 && animc % 8 > 3) {
              idx1 = 2;
            } else if (animc % 8 < 8 && animc % 8 > 5) {
              idx1 = 3;
            }

            // The hero animation steps one frame on even ticks until it holds at frame 2. Only
            // then is the projectile drawn, moving 3 px per tick.
            if( heroFrame < 2){
            	if(animc%2==0)
                  heroFrame++;
            }else{
            	heroFrame=2;
            }
            drawImage2(g,heroFrames[heroFrame], 10, 75);
            if(heroFrame ==2)
             drawRotatedImage(g,effectFrames[0], 20 + (animc - 10) * 3, 88,270);
            for (int j = 0; j < 3; j++) {
              for (int k = 0; k < 3; k++) {
            	if(j%2==0){
                   // The 3x3 group enters from x 180 at 6 px per tick. Odd columns sit 5 px lower
                   // to stagger the formation.
                   drawImage2(g, attackFrames[idx1], 180 + j * 15 - (animc - 10) * 6, 70 + k * 15);
            	}else{
            	 drawImage2(g, attackFrames[idx1], 180 + j * 15 - (animc - 10) * 6, 70 + k * 15 + 5);
            	}
              }
            }

          }

          if (animc >= 30 && animc < 50) {
            int idx1 = 0;
            drawImage2(g,heroFrames[2], 10, 75);
            drawRotatedImage(g,effectFrames[0], 80, 88,270);
            for (int j = 0; j < 3; j++) {
               for (int k = 0; k < 3; k++) {
            	if(j%2==0){
              	   drawImage2(g, attackFrames[idx1], 60 + j * 15, 70 + k * 15);
            	}else{
             	   drawImage2(g, attackFrames[idx1], 60 + j * 15, 70 + k * 15 + 5);
            	}
               }
             }
           }

          // Frames 51 to 130 wipe in four sprites, each 20 ticks after the previous, revealing 4
          // px per tick.
          if (animc > 50 && animc <= 130) {
            if (animc < 70) {
              g.setClip(50, 70, (animc - 50) * 4, 29);
            }
            drawImage2(g, fightSpriteA, 50, 70);
          }
          if (animc > 70 && animc <= 130) {
            if (animc < 90) {
              g.setClip(55, 65, 52, (animc - 70) * 4);
            }
            drawImage2(g, fightSpriteB, 55, 65);
          }
          if (animc > 90 && animc <= 130) {
            if (animc < 110) {
              g.setClip(55, 100, (animc - 90) * 4, 29);
            }
            drawImage2(g, fightSpriteA, 55, 100);
          }
          if (animc > 110 && animc <= 130) {
            if (animc <= 130) {
              g.setClip(58, 96, 52, (animc - 110) * 4);
            }
            drawImage2(g, fightSpriteB, 58, 96);
            // The group position is reset every frame up to 130, so the move below always starts
            // from (50, 70).
            xmap=50;
            ymap = 70;
          }
          // Frames 130 to 139 move the group 3 px right and 3 px up per frame, and it is held
          // there from 140 on.
          if (animc >= 130 && animc < 140) {
            drawImage2(g, fightSpriteA, xmap, ymap);
            drawImage2(g, fightSpriteB, xmap + 5, ymap - 5);
            drawImage2(g, fightSpriteA, xmap + 5, ymap + 30);
            drawImage2(g, fightSpriteB, xmap + 8, ymap + 26);
            xmap = xmap + 3;
            ymap = ymap - 3;
          }

          if (animc >= 140) {
            if(animc > 155){
              drawImage2(g, flashImage, 17, 8);
            }
            drawImage2(g, fightSpriteA, xmap, ymap);
            drawImage2(g, fightSpriteB, xmap + 5, ymap - 5);
            drawImage2(g, fightSpriteA, xmap + 5, ymap + 30);
            drawImage2(g, fightSpriteB, xmap + 8, ymap + 26);
          }

          g.setClip(0, 0, 176, 208);
          g.setColor(255, 255, 255);

          // After frame 165 the cutscene ends, the menu state is reset, and its images are
          // released.
          if (animc > 165) {
            resetForMenu();
            releaseImages();
          }
          break;
      }

      default:
        break;
      }
      long ee = System.currentTimeMillis() - cou;
  }
}
