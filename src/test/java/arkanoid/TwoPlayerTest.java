/*
 * Plays a two-player game in which each lost ball passes the turn and each player keeps a wall of
 * its own. The wall is saved in that player's Board cells and restored on that player's turn. Once
 * player 2 has no lives, player 1 plays on alone, and a later one-player game starts with player
 * 1.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest extends OnHost {

    @Test
    public void aLostLifeKeepsTheWallAndPassesTheTurn() throws Exception {
        host.startGame(1);
        assertTrue(host.between(() -> prg.twoPlayers && secondPanelLineDrawn(prg)));

        host.run(() -> {
            // Player 1's brick at column 0, row 1 is removed before the turn passes.
            prg.brick[0][1].visible = false;
            prg.CreateBrickOffscreen();
        });
        host.loseBall();
        host.until(() -> prg.currentPlayer == 1 && host.inside("HandleMex"));
        // Player 2 sees its own wall with that brick, while player 1's copy in its Board keeps it
        // gone.
        assertTrue(host.between(() -> prg.brick[0][1].visible));
        assertFalse(prg.board[0].cells[0][1].visible);
        assertEquals(2, prg.board[0].lives);
        assertEquals(3, prg.board[1].lives);

        host.press(Host.FIRE, () -> !host.inside("HandleMex"));
        host.loseBall();
        host.until(() -> prg.currentPlayer == 0 && host.inside("HandleMex"));
        assertFalse(host.between(() -> prg.brick[0][1].visible));
        assertEquals(2, prg.board[1].lives);

        // with player 2 out, player 1 plays on alone, on its own wall and a ball at rest
        host.press(Host.FIRE, () -> !host.inside("HandleMex"));
        host.run(() -> prg.board[1].lives = 0);
        host.loseBall();
        host.until(() -> prg.currentPlayer == 0 && prg.board[0].lives == 1 && host.inside("HandleMex"));
        host.press(Host.FIRE, () -> !host.inside("HandleMex"));
        // Player 1's wall comes back without the brick, and the new ball waits at rest with dy 0.
        assertTrue(host.between(() -> prg.currentPlayer == 0 && !prg.brick[0][1].visible && prg.ball[0].dy == 0));

        // a one-player game after one that ended on player 2's turn is player 1's
        host.loseBall();
        // The game ends on player 2's turn, so currentPlayer is still 1 when the next game is
        // started.
        host.until(() -> host.inside("GameOver") && prg.currentPlayer == 1);
        host.press(Host.FIRE, () -> !host.inside("GameOver"));
        host.startGame(0);
        assertEquals(0, (int) host.between(() -> prg.currentPlayer));
    }

    /** The panel's second line, player 2's, is drawn in white glyphs. */
    static boolean secondPanelLineDrawn(MainPRG prg) {
        int width = prg.cx.clipWidth;
        // Reads a 7 px high strip of the back buffer, starting 12 px below the top of the clip,
        // where the second panel line is drawn.
        int[] pixels = new int[width * 7];
        prg.cx.backBuffer.getRGB(pixels, 0, width, prg.cx.clipX, prg.cx.clipY + 12, width, 7);
        for (int pixel : pixels) {
            // Only the low 24 colour bits are compared, so alpha is ignored.
            if ((pixel & 0xffffff) == 0xffffff) {
                return true;
            }
        }
        return false;
    }
}
