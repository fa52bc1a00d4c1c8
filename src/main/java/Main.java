import javax.microedition.midlet.MIDlet;

/**
 * Owns the single Engine, created once when the MIDlet is constructed.
 */
public class Main extends MIDlet {
    private Engine engine;
    public Main() {
        this.engine = new Engine(this);
    }
    /**
     * Started again after a pause: the game runs on, on the "press a key" screen, as hiding brings it up.
     */
    protected void startApp() {
        if(Engine.paused) {
            Engine.interruptRequested = true;
            Engine.paused = false;
        }
    }
    protected void pauseApp() {
        // Only sets the shared pause flag once an engine exists.
        if(this.engine != null) {
            Engine.paused = true;
        }
    }
    /**
     * Stops the engine before clearing the running flag, so shutdown still sees the engine as
     * running.
     */
    protected void destroyApp(boolean unconditional) {
        Engine.shutdown(0, null);
        Engine.running = false;
    }
}
