package arkanoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends OnHost {

    @Test
    public void startShowsTheMainMenuWithEverythingLoaded() throws Exception {
        assertArrayEquals(Host.text("/textfiles/lang_1.txt").split("\r\n", -1), prg.texts);
        assertEquals(220, prg.cx.clipHeight);
        assertEquals(220 / 30 + 4, prg.brickRows);
        assertEquals(prg.brickRows, prg.brick[0].length);
        assertEquals(10, prg.brick.length);
        for (int slot : new int[] {0, 25, 26, 35, 36, 37, 101, 102, 103, 104, 111, 115, 118, 200, 237}) {
            assertNotNull("glyph " + slot, prg.cx.charImages[slot]);
        }
        for (int slot = 0; slot < prg.cx.bobImages.length; slot++) {
            // Exactly these image slots are filled, and every other slot must stay null.
            boolean filled = slot >= 10 && slot <= 19 || slot >= 51 && slot <= 61 || slot >= 81 && slot <= 85
                    || slot >= 100 && slot <= 106 || slot >= 121 && slot <= 138 && slot != 133
                    || slot == 141 || slot >= 143 && slot <= 146 || slot == 148;
            assertEquals("image slot " + slot, filled, prg.cx.bobImages[slot] != null);
        }
    }

    @Test
    public void upAndDownMoveTheMenuSelectionAndWrap() throws Exception {
        host.press(Host.DOWN, () -> prg.menuSel == 1);
        host.press(Host.UP, () -> prg.menuSel == 0);
        host.press(Host.UP, () -> prg.menuSel == 6);
        host.press(Host.DOWN, () -> prg.menuSel == 0);
    }
}
