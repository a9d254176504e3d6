/*
 * Catches each of the seven capsule kinds on the bar in player 1's game and checks its effect. The
 * game starts once for the class. Before each case the stage 1 wall is reloaded and a new life
 * begun, so a case does not depend on the order the cases run in. The letter a capsule gives
 * follows from its slot: 0 to 6 give e, c, d, s, l, p and b.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Ball;
import unnamed.Record;

public class PowerUpTest extends OnHost {

    @BeforeClass
    public static void startGame() throws Exception {
        host.startGame(0);
    }

    /** Each case starts on a fresh stage 1 with a new life. */
    @Before
    public void newLife() {
        // Reloading stage 1 and redrawing the wall image bring back bricks broken by an earlier
        // case.
        host.run(() -> {
            prg.loadStage(1);
            prg.CreateBrickOffscreen();
        });
        host.newLife();
    }

    /** Drops the capsule of a slot onto the bar and checks that it is caught and scores 50. */
    void catchCapsule(int slot) throws Exception {
        int points = host.between(() -> {
            Record capsule = prg.bonus[slot];
            // The bar's left edge is fixed point, so >> 7 gives pixels; the capsule sits 16 px
            // right of that edge and 10 px above the bar's top.
            capsule.x = (prg.bar.x >> 7) + 16;
            capsule.y = prg.bar.z - 10;
            capsule.valid = true;
            return prg.board[0].points;
        });
        // The capsule stops being valid once the bar takes it, and the catch must add exactly 50
        // points.
        host.until(() -> !prg.bonus[slot].valid);
        assertEquals(points + 50, (int) host.between(() -> prg.board[0].points));
    }

    @Test
    public void eWidensTheBar() throws Exception {
        catchCapsule(0);
        assertEquals("e", prg.powerMode);
        // The widening grows over frames until the bonus width reaches 10.
        host.until(() -> prg.barWidthBonus == 10);
    }

    @Test
    public void cHoldsTheBallOnTheBarUntilFire() throws Exception {
        catchCapsule(1);
        host.run(() -> {
            Ball ball = prg.ball[0];
            ball.x = prg.bar.x + (16 << 7);
            // The ball starts 30 px above the bar, falling 4 px (512 units) per frame.
            ball.y = prg.bar.z - 30 << 7;
            ball.dx = 128;
            ball.dy = 512;
        });
        // The caught ball stops at rest with its y 4 px above the bar's top.
        host.until(() -> prg.ball[0].dx == 0 && prg.ball[0].dy == 0 && prg.ball[0].y == prg.bar.z - 4 << 7);
        int barX = host.between(() -> prg.bar.x);
        int offset = host.between(() -> prg.ball[0].x) - barX;
        // bar.y is the x the bar eases toward. RIGHT is held until that target is more than 3000
        // units (about 23 px) to the right, and then the held ball must follow bar.x at its caught
        // offset.
        host.press(Host.RIGHT, () -> prg.bar.y > barX + 3000);
        host.until(() -> prg.bar.x > barX + 2000 && prg.ball[0].x == prg.bar.x + offset);
        assertEquals(prg.bar.z - 4 << 7, (int) host.between(() -> prg.ball[0].y));
        // Fire lets the held ball rise, and the mode letter stays c.
        host.press(Host.FIRE, () -> prg.ball[0].dy < 0);
        assertEquals("c", prg.powerMode);
    }

    @Test
    public void dSplitsTheBallInThree() throws Exception {
        catchCapsule(2);
        assertTrue(host.between(() -> prg.multiBall[0] && prg.ball[1].active && prg.ball[2].active));
    }

    @Test
    public void sSlowsTheBall() throws Exception {
        catchCapsule(3);
        assertEquals("s", prg.powerMode);
        // s sets fastBall, the flag under which RulesTest expects the lower limit of 384.
        assertTrue(prg.fastBall[0]);
    }

    @Test
    public void lShotsBreakTheBricksAboveTheBar() throws Exception {
        catchCapsule(4);
        assertEquals("l", prg.powerMode);
        // The ball runs flat along the bar, so fire only shoots. The shots rise in columns 3
        // and 4, whose lowest bricks on stage 1 are in rows 4 and 3.
        host.run(() -> {
            prg.ball[0].dx = 512;
            prg.ball[0].dy = 0;
        });
        host.press(Host.FIRE, () -> prg.bullet[0] != null && prg.bullet[1] != null);
        host.until(() -> !prg.brick[3][4].visible && !prg.brick[4][3].visible);
        // Bricks higher in the same columns remain, so each shot breaks only the first brick it
        // meets.
        assertTrue(host.between(() -> prg.brick[3][2].visible && prg.brick[4][1].visible));
    }

    @Test
    public void pGivesOneMoreLife() throws Exception {
        int lives = host.between(() -> prg.board[0].lives);
        catchCapsule(5);
        host.until(() -> prg.board[0].lives == lives + 1);
    }

    @Test
    public void bLetsTheBarLeaveRightForTheNextStage() throws Exception {
        catchCapsule(6);
        int points = host.between(() -> prg.board[0].points);
        // b lets the bar leave at the right edge. Holding RIGHT reaches stage 2, and 1000 points
        // are added once the stage change ends.
        host.press(Host.RIGHT, () -> prg.board[0].stage == 2);
        host.until(() -> !host.inside("change"));
        assertEquals(points + 1000, prg.board[0].points);
    }
}
