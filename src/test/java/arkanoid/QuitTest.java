/*
 * Switches sound on from the main menu, then picks quit and checks that the MIDlet ends. Store
 * suono still holds "no" after the switch and holds "si" only after the quit.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends OnHost {

    @Test
    public void quitSavesTheSoundSettingAndEndsTheMidlet() throws Exception {
        host.press(Host.DOWN, () -> prg.menuSel == 2);
        host.press(Host.FIRE, () -> prg.cx.soundOn);
        assertEquals("no", host.between(() -> host.stored("suono")));

        host.press(Host.DOWN, () -> prg.menuSel == 4);
        // The key is pressed directly rather than through press(), since no further frame may come
        // once the MIDlet ends.
        prg.cx.keyPressed(Host.FIRE);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (MIDletBridge.getCurrentMIDlet() == prg && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(prg.quitRequested);
        assertTrue(MIDletBridge.getCurrentMIDlet() != prg);
        assertEquals("si", host.stored("suono"));
    }
}
