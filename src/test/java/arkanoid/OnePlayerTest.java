/*
 * Plays one game from the main menu to game over: the stage 1 brick count, one brick hit scoring
 * 50, a lost ball costing a life, and game over leading back to the menu.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Ball;

public class OnePlayerTest extends OnHost {

    @Test
    public void aGameRunsFromTheMenuToGameOverAndBack() throws Exception {
        host.press(Host.FIRE, () -> !prg.inMenu);
        // The wall count must equal the breakable bricks of stage 1 in the rows that fit the
        // screen before the intro message is answered.
        host.until(() -> host.inside("HandleMex") && prg.brickCounts[0] == Host.breakable(1, prg.brickRows));
        host.press(Host.FIRE, () -> !prg.playerIntro[0]);
        host.press(Host.FIRE, () -> prg.ball[0].dy < 0);

        // Aimed up column 0, the ball meets the brick in row 3 of stage 1 first.
        host.run(() -> {
            Ball ball = prg.ball[0];
            ball.x = 19 << 7;
            ball.y = 100 << 7;
            ball.dx = -128;
            ball.dy = -512;
        });
        host.until(() -> !prg.brick[0][3].visible);
        assertEquals(50, (int) host.between(() -> prg.board[0].points));
        // The brick in row 1, further up the same column, stays, so the 50 points come from the
        // one broken brick.
        assertTrue(host.between(() -> prg.brick[0][1].visible));

        host.loseBall();
        host.until(() -> host.inside("HandleMex"));
        assertEquals(2, (int) host.between(() -> prg.board[0].lives));
        host.press(Host.FIRE, () -> !host.inside("HandleMex"));

        // With one life left, the next lost ball ends the game instead of showing the message.
        host.run(() -> prg.board[0].lives = 1);
        host.loseBall();
        host.until(() -> host.inside("GameOver"));
        assertEquals(0, (int) host.between(() -> prg.board[0].lives));
        host.press(Host.FIRE, () -> host.inside("HandleMenu"));
        assertFalse(host.between(() -> host.inside("GameOver")));
    }
}
