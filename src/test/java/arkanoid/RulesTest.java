/*
 * Calls the game's rule methods directly between two main-menu frames, on stage 1. It covers brick
 * hits by ball and shot, the ball's speed limits, and the check that nudges a stalled ball or
 * takes a life for a lost one. Each case sets ball 0 or shot 0 by hand, so its result follows from
 * the numbers it picks.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Ball;
import unnamed.Cell;
import unnamed.Progress;

/** Runs the rules between two frames of the main menu, on stage 1 loaded by the test. */
public class RulesTest extends OnHost {

    @BeforeClass
    public static void startStage() throws Exception {
        host.run(() -> prg.loadStage(1));
    }

    /**
     * Turns the brick at column 0, row 3 into the given type through its image slot, unhit and
     * shown, and redraws the wall image. Type 1 is gray and type 9 unbreakable, as the case below
     * expects.
     */
    static Cell brick(int type) {
        Cell brick = prg.brick[0][3];
        brick.image = prg.brickImageBase + type;
        brick.hits = 0;
        brick.visible = true;
        prg.CreateBrickOffscreen();
        return brick;
    }

    /** Ball 0 rises 4 px and moves 1 px left from (19, 70), in the brick at column 0, row 3. */
    static boolean ballHits() {
        Ball ball = prg.ball[0];
        ball.prevX = 19 << 7;
        ball.prevY = 70 << 7;
        ball.dx = -128;
        ball.dy = -512;
        // From (19, 70) one step of (-1, -4) px puts the ball at (18, 66).
        ball.x = ball.prevX + ball.dx;
        ball.y = ball.prevY + ball.dy;
        prg.lastHit[2] = 0;
        boolean hit = prg.calcRect(0);
        prg.CreateBrickOffscreen();
        return hit;
    }

    static void shoot() {
        prg.bullet[0] = new Progress();
        prg.bullet[0].flying = true;
        // A shot at (19, 70) is inside the same brick, and checkBulletColl must stop it whether
        // the brick breaks or not.
        prg.bullet[0].x = 19;
        prg.bullet[0].y = 70;
        prg.checkBulletColl(0);
        assertFalse(prg.bullet[0].flying);
    }

    @Test
    public void grayBricksTakeTwoHitsAndUnbreakableOnesNone() {
        host.run(() -> {
            Cell gray = brick(1);
            int points = prg.board[0].points;
            assertTrue(ballHits());
            assertTrue(gray.visible);
            assertTrue(ballHits());
            assertFalse(gray.visible);
            // Two hits break a gray brick and add 100 points in all.
            assertEquals(points + 100, prg.board[0].points);

            Cell wall = brick(9);
            assertTrue(ballHits());
            assertTrue(wall.visible);

            gray = brick(1);
            shoot();
            assertTrue(gray.visible);
            shoot();
            assertFalse(gray.visible);

            wall = brick(9);
            shoot();
            assertTrue(wall.visible);
        });
    }

    /**
     * Puts ball 0 mid-field with the given velocity, runs one HandleBall step and expects the
     * limited velocity.
     */
    static void assertLimited(int dx, int dy, int limitedDx, int limitedDy) {
        Ball ball = prg.ball[0];
        ball.x = 100 << 7;
        ball.y = 150 << 7;
        ball.dx = dx;
        ball.dy = dy;
        prg.HandleBall(0);
        assertEquals(limitedDx, ball.dx);
        assertEquals(limitedDy, ball.dy);
    }

    @Test
    public void ballSpeedStaysWithinTheLimits() {
        host.run(() -> {
            prg.fastBall[0] = false;
            // Signs stay and sizes land on 128 or 512: 406, 534 becomes 128, 512 and -600, 300
            // becomes -512, 128.
            assertLimited(406, 534, 128, 512);
            assertLimited(-600, 300, -512, 128);
            assertLimited(128, -300, 128, -512);
            prg.fastBall[0] = true;
            // With fastBall the upper size is 384, so 406, 534 becomes 128, 384.
            assertLimited(406, 534, 128, 384);
            assertLimited(128, -200, 128, -384);
            prg.fastBall[0] = false;
        });
    }

    @Test
    public void problemNudgesAStalledBallAndTakesALifeForALostOne() {
        host.run(() -> {
            Ball ball = prg.ball[0];
            ball.active = true;
            ball.y = 150 << 7;
            ball.dx = 400;
            ball.dy = 300;
            prg.stalled = false;
            prg.prevBrickCount[0] = prg.brickCounts[0];
            // With stallCounter at 299 and the brick count unchanged since prevBrickCount, one
            // more problem() call marks the ball stalled.
            prg.stallCounter = 299;
            prg.problem();
            assertTrue(prg.stalled);
            // recalcV then gives the stalled ball a velocity of (-128, -256), 1 px left and 2 px
            // up per frame, and clears the flag.
            prg.recalcV(0, 3, 0);
            assertEquals(-128, ball.dx);
            assertEquals(-256, ball.dy);
            assertFalse(prg.stalled);

            // stageChanging keeps the new life from waiting for a key on this thread
            int lives = prg.board[0].lives;
            // y 360 px is below the field, so problem() counts ball 0 as lost.
            ball.y = 360 << 7;
            prg.stageChanging = true;
            prg.problem();
            prg.stageChanging = false;
            assertEquals(lives - 1, prg.board[0].lives);
        });
    }
}
