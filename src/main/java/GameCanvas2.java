/*
 * Full-screen canvas that passes platform events to the midlet and CitizenSimulator. Key presses
 * and releases are posted as commands of type 0 and 1, hiding the canvas pauses the midlet,
 * showing it restarts the midlet, and paint draws under CitizenSimulator.lock. The drawing region
 * is copied only once, on the first paint, from slot 1 of the shared screen context.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas {

    public int    lastUpdateTime = 0;
    private Node  canvasNode;
    private short left;
    private short top;
    private short width;
    private short height;
    private boolean initialized;

    public GameCanvas2() {
        this.setFullScreenMode(true);
        // screenContext must already exist here; simcitysocieties.startApp creates it before it
        // starts the thread that builds this canvas.
        this.canvasNode = CitizenSimulator.screenContext;
    }

    @Override
    public final void hideNotify() {
        CitizenSimulator.cityMidlet.pauseApp();
        // The flag makes the midlet loop call startApp again once this canvas is shown during a
        // transition.
        CitizenSimulator.cityMidlet.resumePending = true;
    }

    @Override
    public final void showNotify() {
        CitizenSimulator.cityMidlet.startApp();
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    @Override
    public final int getHeight() {
        // Fixed size whatever the device reports: 0x95 is 149 and 0x80 is 128.
        return 0x95;
    }

    @Override
    public final int getWidth() {
        return 0x80;
    }

    @Override
    public final void sizeChanged(int width, int height) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    @Override
    public final void keyPressed(int keyCode) {
        CitizenSimulator.postCommand(keyCode, 0, CitizenSimulator.cityMidlet);
    }

    @Override
    public final void keyReleased(int keyCode) {
        CitizenSimulator.postCommand(keyCode, 1, CitizenSimulator.cityMidlet);
    }

    @Override
    public final void paint(Graphics g) {
        synchronized (CitizenSimulator.lock) {
            if (!this.initialized) {
                short[] region = (short[]) CitizenSimulator.screenContext.slots[1];
                this.left   = region[0];
                this.top    = region[1];
                this.width  = region[2];
                this.height = region[3];
                this.initialized = true;
            }
            CitizenSimulator.paintRegion(this.left, this.top,
                    this.width, this.height, this.canvasNode);
            this.canvasNode.slots[2] = g;
            CitizenSimulator.drawScreen(CitizenSimulator.screenContext,
                    CitizenSimulator.getCityRoot());
            CitizenSimulator.refreshScreen(false, CitizenSimulator.getCityRoot());
        }
        // Clearing enabled after each paint holds back the loop's next repaint until an update
        // sets it again, except right after a resume.
        CitizenSimulator.enabled = false;
        if (CitizenSimulator.cityMidlet.justResumed) {
            CitizenSimulator.enabled = true;
            CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
            CitizenSimulator.cityMidlet.justResumed = false;
        }
    }
}
