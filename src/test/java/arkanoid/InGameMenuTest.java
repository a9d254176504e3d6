/*
 * Checks the in-game menu that the pound key opens. While it shows, ball 0 keeps its place;
 * leaving with the right soft key resumes play and replaces the music player; the quit line needs
 * a second fire before the game returns to the main menu.
 */
package arkanoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class InGameMenuTest extends OnHost {

    @Test
    public void poundStopsPlayAndQuitAsksTwice() throws Exception {
        host.startGame(0);
        // Fire launches the ball from the bar, and a negative dy means it is rising.
        host.press(Host.FIRE, () -> prg.ball[0].dy < 0);

        host.press(Host.POUND, () -> prg.exitConfirming);
        int[] stopped = host.between(() -> new int[] {prg.ball[0].x, prg.ball[0].y});
        // 300 ms of frames would move a ball in play, so an equal position shows that play has
        // stopped.
        Thread.sleep(300);
        assertArrayEquals(stopped, host.between(() -> new int[] {prg.ball[0].x, prg.ball[0].y}));
        Player music = prg.players[prg.musicPlayer];
        host.press(Host.RIGHT_SOFT, () -> !prg.exitConfirming);
        host.until(() -> prg.ball[0].y != stopped[1]);
        // resuming loads the sounds anew and closes the players they replace
        assertEquals(Player.CLOSED, music.getState());

        host.press(Host.POUND, () -> prg.exitConfirming);
        host.press(Host.UP, () -> prg.confirmSel == 2);
        long asked = host.between(() -> prg.lastInputTime);
        // A changed lastInputTime shows that the first fire on the quit line was taken, yet the
        // menu must still show after it.
        host.press(Host.FIRE, () -> prg.lastInputTime != asked);
        Thread.sleep(300);
        assertTrue(host.between(() -> prg.exitConfirming && !prg.inMenu));
        host.press(Host.FIRE, () -> prg.inMenu && host.inside("HandleMenu"));
    }
}
