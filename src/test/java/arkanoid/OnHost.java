package arkanoid;

import org.junit.BeforeClass;

/** Each test class runs in a JVM of its own, on one MIDlet started in MicroEmulator. */
abstract class OnHost {

    static Host host;
    static MainPRG prg;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host();
        prg = host.prg;
    }
}
