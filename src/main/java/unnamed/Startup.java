package unnamed;

/**
 * Created once by GameCanvas.initialize; it holds nothing.
 */
public final class Startup {
}
