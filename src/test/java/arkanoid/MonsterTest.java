package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Ball;
import unnamed.Sprite;

public class MonsterTest extends OnHost {

    /** Moves a monster to a spot of the field, falling. */
    void place(int index, int x, int y) {
        Sprite monster = prg.monster[index];
        monster.originX = x;
        monster.originY = y;
        monster.dy = 1;
        monster.dx = 0;
        monster.exploding = false;
        monster.moving = true;
    }

    int moving() {
        for (int index = 0; index < prg.monster.length; index++) {
            if (prg.monster[index].moving) {
                return index;
            }
        }
        return -1;
    }

    @Test
    public void monstersComeThroughTheTrapdoorAndExplodeOnBallOrBar() throws Exception {
        host.startGame(0);

        host.until(() -> moving() >= 0);
        int index = host.between(() -> {
            assertTrue(prg.trapdoorOpening);
            int door = prg.monster[moving()].originX - prg.scrollX - prg.cx.clipX;
            assertEquals(40 + prg.trapdoorSide * 150, door);
            return moving();
        });
        host.until(() -> prg.monster[index].originY >= 0 && prg.trapdoorAnim > 0);

        // a ball flying through the monster
        int points = host.between(() -> {
            place(index, 100, 150);
            Ball ball = prg.ball[0];
            ball.x = 106 << 7;
            ball.y = 153 << 7;
            ball.dx = 128;
            ball.dy = 512;
            return prg.board[0].points;
        });
        host.until(() -> prg.monster[index].exploding);
        assertTrue(host.between(() -> prg.board[0].points >= points + 100 && prg.ball[0].dy < 0));
        // the hit and the finished blast score 100 each; the ball waits where it is
        host.run(() -> {
            prg.ball[0].dx = 0;
            prg.ball[0].dy = 0;
        });
        host.until(() -> !prg.monster[index].exploding);
        assertEquals(points + 200, (int) host.between(() -> prg.board[0].points));

        // the bar meeting a monster, with the ball at rest on the bar beside it
        host.newLife();
        host.until(() -> !prg.monster[index].exploding);
        host.run(() -> place(index, (prg.bar.x >> 7) + 2, prg.bar.z - 7));
        host.until(() -> prg.monster[index].exploding);
        assertFalse(prg.monster[index].moving);
    }
}
