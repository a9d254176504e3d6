/*
 * Checks that hideNotify pauses both the main menu, stopping its music until fire ends the pause,
 * and a game in play, which opens the quit confirmation.
 */
package arkanoid;

import javax.microedition.media.Player;

import org.junit.Test;

public class InterruptionTest extends OnHost {

    @Test
    public void hideNotifyPausesTheMenuAndThePlay() throws Exception {
        Player music = prg.players[prg.musicPlayer];
        host.press(Host.DOWN, () -> prg.menuSel == 2);
        host.press(Host.FIRE, () -> prg.cx.soundOn && music.getState() == Player.STARTED);

        host.run(() -> prg.cx.hideNotify());
        host.until(() -> host.inside("miniPause") && music.getState() != Player.STARTED);
        host.press(Host.FIRE, () -> !prg.miniPauseActive);
        host.until(() -> music.getState() == Player.STARTED);

        host.startGame(0);
        host.run(() -> prg.cx.hideNotify());
        host.until(() -> prg.exitConfirming && host.inside("ConfirmExit"));
        host.press(Host.RIGHT_SOFT, () -> !prg.exitConfirming);
    }
}
