/*
 * Picks language 3 from the language menu and checks that its text file is loaded line by line and
 * that the lang store then holds "3" in place of "1".
 */
package arkanoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends OnHost {

    @Test
    public void aChosenLanguageIsLoadedAndStored() throws Exception {
        assertEquals("1", host.between(() -> host.stored("lang")));
        host.press(Host.DOWN, () -> prg.menuSel == 3);
        host.press(Host.FIRE, () -> prg.langMenuOpen);
        // keyMenuIndex counts from 0, so index 2 picks language 3.
        host.press(Host.DOWN, () -> prg.keyMenuIndex == 2);
        host.press(Host.FIRE, () -> !prg.langMenuOpen);
        assertEquals(3, prg.langId);
        assertArrayEquals(Host.text("/textfiles/lang_3.txt").split("\r\n", -1), prg.texts);
        assertEquals("3", host.between(() -> prg.loadLangOpt()));
    }
}
