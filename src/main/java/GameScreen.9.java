import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Runnable, CommandListener, GameListener {
    public static Image background;
    Image mapImage;
    int offsetX;
    int offsetY;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int expBase;
    static SkillEffect player;
    Image cityImage2;
    Image[] barImages;
    int tileIndex;
    int mapImageCols;
    byte[][] mapTiles;
    public int gridX;
    public int gridY;

    // Number of decimal digits of a value below 10000
    public int digitCount(int value) {
        // Zero and negative values return 1, and values of 10000 or more still return 4.
        if (value / 1000 > 0) {
            return 4;
        } else if (value / 100 > 0) {
            return 3;
        } else if (value / 10 > 0) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * maxEnergy, baseOffsetX and expBase are divisors here, so a zero in any of them throws
     * ArithmeticException.
     */
    public void paintHud(Graphics graphics) {
        int offset = 1;
        graphics.setColor(0, 0, 0);
        drawImage2(graphics, this.barImages[0], 39, 5);
        // The bar image spans x 39 to 120, and black covers the missing share from the right end.
        // With maxEnergy 100 and energy 25, the fill is 60 wide and starts at x 60.
        graphics.fillRect(120 - 81 * (player.maxEnergy - player.energy) / player.maxEnergy, 5, 81 * (player.maxEnergy - player.energy) / player.maxEnergy, 7);
        drawImage2(graphics, this.barImages[1], 39, 13);
        graphics.fillRect(120 - 81 * (player.baseOffsetX - player.baseOffsetY) / player.baseOffsetX, 13, 81 * (player.baseOffsetX - player.baseOffsetY) / player.baseOffsetX, 7);
        drawImage2(graphics, this.barImages[2], 39, 21);
        graphics.fillRect(120 - 81 * (this.expBase - player.expCurrent) / this.expBase, 21, 81 * (this.expBase - player.expCurrent) / this.expBase, 7);
        drawImage2(graphics, this.cityImage2, 2, 2);
        int digits1 = this.digitCount(player.energy);
        // Numbers are right-aligned by shifting 4 pixels per missing digit, so energy 25 (2
        // digits) starts at x 68.
        this.drawDigits(graphics, background, "" + player.energy, 60 + (4 - digits1) * 4, 6, 4, 0);
        int digits2 = this.digitCount(player.maxEnergy);
        this.drawDigits(graphics, background, "" + player.maxEnergy, 90 + (4 - digits2) * 4, 6, 4, 0);
        int digits3 = this.digitCount(player.baseOffsetY);
        this.drawDigits(graphics, background, "" + player.baseOffsetY, 60 + (3 - digits3) * 3, 14, 4, 0);
        int digits4 = this.digitCount(player.baseOffsetX);
        this.drawDigits(graphics, background, "" + player.baseOffsetX, 90 + (3 - digits4) * 3, 14, 4, 0);
        // This is experience as a percentage of expBase, so 30 of 120 shows 25.
        int digits5 = this.digitCount(player.expCurrent * 100 / this.expBase);
        this.drawDigits(graphics, background, "" + (player.expCurrent * 100 / this.expBase), 70 + (2 - digits5) * 2, 22, 4, 0);
        int digits6 = this.digitCount(player.level);
        this.drawDigits(graphics, background, "" + player.level, 3 + (3 - digits6) * 3, 26, 4, 0);
    }

    // Draws the visible 7x8 block of 32-pixel tiles around the current scroll offset
    public void drawMap(Graphics graphics) {
        int tileOffset = 0;
        // The arithmetic shift rounds toward negative infinity, so offsetX -70 gives column 2 and
        // offsetX 10 gives column -1; the bounds checks below skip such off-map columns and rows.
        this.gridX = -this.offsetX >> 5;
        this.gridY = -this.offsetY >> 5;
        System.out.println("gx=" + this.gridX);
        System.out.println("gy=" + this.gridY);
        for (int row = this.gridY; row < this.gridY + 8; ++row) {
            int col = this.gridX;
            // mapTiles is indexed column first, then row, so both axes are checked against the map
            // before each access.
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                // Tile 0 is empty and is never drawn. Other values are 1-based indexes into the
                // tile sheet, read left to right in rows of mapImageCols tiles. With mapImageCols
                // 4, tile 6 is cut from (32, 32).
                if (this.tileIndex != 0) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the screen position is the
                    // tile's top-left corner, shifted by the scroll offset.
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 1;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 2;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 3;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 4;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 5;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
            col = this.gridX + 6;
            if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                this.tileIndex = this.mapTiles[col][row];
                if (this.tileIndex != 0) {
                    graphics.drawRegion(this.mapImage, (this.tileIndex - 1) % this.mapImageCols << 5, (this.tileIndex - 1) / this.mapImageCols << 5, this.tileWidth, this.tileHeight, 0, (col << 5) + this.offsetX + tileOffset, (row << 5) + this.offsetY + tileOffset, 20);
                }
            }
        }
    }
}
