/*
 * Full-screen canvas that forwards painting, showing, hiding and key presses and releases to
 * static MainGame methods, giving the frame drawer a fixed 128 by 160 area.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameView extends Canvas {
    GameView() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        MainGame.drawFrame(g, 128, 160);
    }

    protected final void showNotify() {
        MainGame.resumeIfNeeded();
    }

    protected final void hideNotify() {
        MainGame.pauseIfNeeded();
    }

    protected final void keyPressed(int keyCode) {
        MainGame.onKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        MainGame.onKeyRelease(keyCode);
    }
}
