package arkanoid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends OnHost {

    @Test
    public void soundIsSwitchedFromBothMenusAndKept() throws Exception {
        // a first start finds no record in store "suono" and keeps quiet
        assertFalse(host.between(() -> prg.cx.soundOn));
        Player music = prg.players[prg.musicPlayer];

        host.press(Host.DOWN, () -> prg.menuSel == 2);
        host.press(Host.FIRE, () -> prg.cx.soundOn);
        // The music's state is waited for frame by frame rather than read once after the switch.
        host.until(() -> music.getState() == Player.STARTED);
        host.press(Host.FIRE, () -> !prg.cx.soundOn);
        host.until(() -> music.getState() != Player.STARTED);

        host.startGame(0);
        host.press(Host.POUND, () -> prg.exitConfirming);
        host.press(Host.DOWN, () -> prg.confirmSel == 1);
        host.press(Host.FIRE, () -> prg.cx.soundOn);
        assertTrue(host.between(() -> host.stored("suono").equals("si") && prg.loadSoundOpt()));
        host.press(Host.FIRE, () -> !prg.cx.soundOn);
        assertTrue(host.between(() -> host.stored("suono").equals("no") && !prg.loadSoundOpt()));
    }
}
