package arkanoid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest extends OnHost {

    /** Empties the wall, as the last brick hit would, and waits for the stage after it. */
    void clearStage(int next) throws Exception {
        host.run(() -> prg.brickCounts[0] = 0);
        host.until(() -> prg.up[0].turn == next && !host.inside("change"));
        assertEquals(Host.breakable(next, prg.brickRows), (int) host.between(() -> prg.brickCounts[0]));
    }

    @Test
    public void clearedWallsLeadThroughTheStages() throws Exception {
        host.startGame(0);

        clearStage(2);
        assertEquals(2, prg.patternIndex);
        assertEquals(2, prg.up[0].moves);
        assertEquals(3, prg.up[0].score);

        host.run(() -> prg.up[0].turn = 9);
        clearStage(10);
        assertEquals(3, prg.up[0].score);
        clearStage(11);
        assertEquals(4, prg.up[0].score);
        clearStage(12);
        assertEquals(4, prg.up[0].score);

        host.run(() -> prg.up[0].turn = 30);
        clearStage(1);
    }
}
