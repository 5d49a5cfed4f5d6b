/*
 * Checks that Sprite.overlapsRect treats a segment from (60,30) to (60,60), ending inside a
 * visible 20-pixel box at (50,50), as overlapping.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    @Test
    public void aSegmentFromAboveThatEndsInsideTheBoxOverlapsIt() {
        Sprite box = new Sprite();
        box.visible = true;
        box.posX = 50;
        box.posY = 50;
        box.widthPx = 20;
        box.heightPx = 20;
        assertTrue(box.overlapsRect(60, 30, 60, 60));
    }
}
