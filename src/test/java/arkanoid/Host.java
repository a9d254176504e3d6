package arkanoid;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless mode, as the host does, and drives it with key
 * presses. Checks and changes of game state run while the game thread waits in present() for its
 * frame to be painted, so they never overlap a frame.
 */
final class Host {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, POUND = 35;
    static final long TIMEOUT = 20000L;

    final MainPRG prg;

    Host() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "arkanoid.MainPRG"});
        prg = (MainPRG) MIDletBridge.getCurrentMIDlet();
        until(() -> prg.loopRunning && prg.inMenu);
    }

    /** Runs the check between two frames and returns its result. */
    <T> T between(Callable<T> check) {
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(prg).callSerially(() -> {
            try {
                long end = System.currentTimeMillis() + TIMEOUT;
                while (!waitsForPaint() && prg.gameThread.isAlive()) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("the game thread never finished a frame");
                    }
                    Thread.yield();
                }
                result.set(check.call());
            } catch (Throwable e) {
                result.set(e);
            }
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (result.get() instanceof Throwable) {
            Throwable e = (Throwable) result.get();
            throw e instanceof AssertionError ? (AssertionError) e : new AssertionError(e);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get();
        return value;
    }

    void run(Runnable change) {
        between(() -> {
            change.run();
            return null;
        });
    }

    /** True while the game thread runs the named method; call it between frames. */
    boolean inside(String method) {
        for (StackTraceElement frame : prg.gameThread.getStackTrace()) {
            if (frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    private boolean waitsForPaint() {
        return prg.gameThread.getState() == Thread.State.WAITING && inside("serviceRepaints");
    }

    /** Lets frames run until the condition holds between two of them. */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!between(condition)) {
            if (System.currentTimeMillis() > end || !prg.gameThread.isAlive()) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Holds a key down until the condition holds, then lets it go. The key is pressed again
     * while the condition fails, since the game clears the keys when a loop starts.
     */
    void press(int key, Callable<Boolean> condition) throws Exception {
        until(() -> {
            boolean done = condition.call();
            if (done) {
                prg.cx.keyReleased(key);
            } else {
                prg.cx.keyPressed(key);
            }
            return done;
        });
    }

    /** Reads record 1 of a record store, as the MIDlet does; call it between frames. */
    String stored(String store) {
        prg.openStore(store);
        String value = prg.readRecord(1);
        prg.closeStore();
        return value;
    }

    /** Picks a main menu line, 0 or 1, and answers the player message. */
    void startGame(int line) throws Exception {
        if (between(() -> prg.menuSel != line)) {
            press(DOWN, () -> prg.menuSel == line);
        }
        press(FIRE, () -> !prg.inMenu);
        until(() -> inside("HandleMex"));
        press(FIRE, () -> !prg.playerIntro[prg.currentPlayer]);
    }

    /** Starts a new life as a stage change does, without the message that waits for a key. */
    void newLife() {
        run(() -> {
            prg.stageChanging = true;
            prg.startLife();
            prg.stageChanging = false;
        });
    }

    /** Puts ball 0 below the bar, falling; the next frame takes it out of play. */
    void loseBall() {
        run(() -> {
            prg.ball[0].y = (prg.cx.clipHeight + 10) << 7;
            prg.ball[0].dx = 128;
            prg.ball[0].dy = 512;
        });
    }

    /** Counts the bricks of a stage file, in the rows that fit the screen, that a ball can break. */
    static int breakable(int stage, int rows) {
        String[] lines = text("/stages/" + stage + ".st").split("\r\n");
        int count = 0;
        for (int row = 0; row < rows; row++) {
            count += lines[row].replaceAll("[09]", "").length();
        }
        return count;
    }

    static String text(String path) {
        InputStream in = MainPRG.class.getResourceAsStream(path);
        return new Scanner(in, "US-ASCII").useDelimiter("\\A").next();
    }
}
