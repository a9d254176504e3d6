/*
 * Drives the main menu's help and about lines through Host and checks that the text pane shows
 * each resource file in full, split into pieces that fit the screen. The help text must also
 * scroll from its top offset of 10 down to its lowest offset and back.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest extends OnHost {

    /** Opens a menu line's text, checks that it shows the file wrapped to fit, and returns. */
    void open(int line, String path) throws Exception {
        host.press(line == 5 ? Host.UP : Host.DOWN, () -> prg.menuSel == line);
        host.press(Host.FIRE, () -> prg.helpOpen);
        host.between(() -> {
            StringBuilder shown = new StringBuilder();
            for (int index = 0; index < prg.helpLines.size(); index++) {
                // loadHelp measures a piece without the dot that may end it
                String piece = (String) prg.helpLines.elementAt(index);
                String measured = piece.endsWith(".") ? piece.substring(0, piece.length() - 1) : piece;
                // A piece that ends in a dot is measured without it, so it may pass this width by
                // the dot alone.
                assertTrue(piece, prg.font.stringWidth(measured) < prg.cx.clipWidth - 60);
                shown.append(piece);
            }
            // Joined again, the pieces must equal the file with its CRLF breaks removed, so
            // wrapping may neither drop nor add a character.
            assertEquals(Host.text(path).replace("\r\n", ""), shown.toString());
            return null;
        });
    }

    void close() throws Exception {
        host.press(Host.FIRE, () -> !prg.helpOpen && host.inside("HandleMenu"));
    }

    @Test
    public void helpShowsTheKeysAndScrollsWithinItsText() throws Exception {
        open(5, "/textfiles/help_1.txt");
        // Each line takes the small system font's height plus 2 px, so 20 lines of a 10 px font
        // give 110 - 20 * 12 = -130.
        int lowest = 110 - prg.helpLines.size() * (Font.getFont(0, 0, 8).getHeight() + 2);
        assertTrue(lowest < 10);
        host.press(Host.DOWN, () -> prg.helpScroll == lowest);
        host.press(Host.UP, () -> prg.helpScroll == 10);
        close();
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        open(6, "/textfiles/about_1.txt");
        close();
    }
}
