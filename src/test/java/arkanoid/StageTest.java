/*
 * Clears walls by setting the brick count to 0 and checks the stage that follows. It checks that
 * stage's breakable brick count and background pattern, a life added on reaching stage 11 but not
 * 10 or 12, and a wrap from stage 30 back to 1.
 */
package arkanoid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest extends OnHost {

    /** Empties the wall, as the last brick hit would, and waits for the stage after it. */
    void clearStage(int next) throws Exception {
        host.run(() -> prg.brickCounts[0] = 0);
        host.until(() -> prg.board[0].stage == next && !host.inside("change"));
        assertEquals(Host.breakable(next, prg.brickRows), (int) host.between(() -> prg.brickCounts[0]));
    }

    @Test
    public void clearedWallsLeadThroughTheStages() throws Exception {
        host.startGame(0);

        clearStage(2);
        assertEquals(2, prg.patternIndex);
        assertEquals(2, prg.board[0].pattern);
        assertEquals(3, prg.board[0].lives);

        // Setting stage 9 by hand makes the next clear lead to stage 10.
        host.run(() -> prg.board[0].stage = 9);
        clearStage(10);
        assertEquals(3, prg.board[0].lives);
        clearStage(11);
        assertEquals(4, prg.board[0].lives);
        clearStage(12);
        assertEquals(4, prg.board[0].lives);

        host.run(() -> prg.board[0].stage = 30);
        clearStage(1);
    }
}
