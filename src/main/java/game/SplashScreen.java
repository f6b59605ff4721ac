/*
 * Full-screen splash canvas with its own thread, started from showNotify. The thread shows a logo,
 * may show a soft-key prompt, plays a three-frame animation and then starts the thread it was
 * given. Progress is kept in static flags: paint reads them to choose what to draw, and run clears
 * them to move on. Because the flags are static, they stay cleared for any later instance. After
 * the 2-second logo, both introShowing and askShowing are cleared, so the prompt appears only when
 * run begins with introShowing already false.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash screen shown before the game starts
public final class SplashScreen extends Canvas implements Runnable {
    private static boolean animShowing = true;
    private static boolean introShowing = true;
    private static boolean askShowing = true;
    private static int frameDelay = 2000;
    private static int frameIndex = 0;

    private int width;
    private int height;
    private Thread nextThread;
    private Image[] logoImages;
    private Image[] askImages;
    private Image[] aniImages;
    private int starCount;
    /**
     * Always false here, since only the constructor sets it. It swaps the corners of the prompt
     * images and the meaning of the soft keys.
     */
    private boolean leftHanded;
    private String logoPath;
    /**
     * When set, key -6 is not turned into the left soft key.
     */
    private boolean leftSoftIsDown;

    /**
     * A value of 0 makes the next animation pass record the time instead of waiting and advancing.
     */
    private long lastTime = 0L;
    /**
     * Non-null from the moment showNotify starts a thread until stopThread clears it.
     */
    private volatile Thread animThread;

    public SplashScreen(Thread nextThread, int width, int height, boolean unusedFlag, String logoPath, int unusedValue) {
        setFullScreenMode(true);

        this.nextThread = nextThread;

        this.leftHanded = false;
        // The width and height arguments are not read; the screen size is fixed at 128 by 160.
        this.width = 128;
        this.height = 160;

        this.logoPath = logoPath;
        this.starCount = 3;

        try {
            // getGameAction throws IllegalArgumentException for a key code the device does not
            // know; the catch then leaves leftSoftIsDown false.
            if (getGameAction(-6) == 6) // -6 reported as DOWN
            {
                leftSoftIsDown = true;
            }
        } catch (Exception ignored) {
        }
        loadImages();
    }

    public final void keyPressed(int key) {
        // Soft keys from several key-code schemes become 1024 for left and 1025 for right, and
        // other codes pass through unchanged. When leftSoftIsDown is set, -6 stays -6 and the
        // prompt ignores it.
        if (key == -6) // left soft key
        {
            key = leftSoftIsDown ? -6 : 1024;
        }
        else if (key == -21 || key == 21) // left soft key on other devices
        {
            key = 1024;
        }
        else if (key == -22) // right soft key
        {
            key = 1025;
        }
        else if (key == 22 || key == -7) // right soft key
        {
            key = 1025;
        }
        handleKey(key);
    }

    private void handleKey(int key) {
        if (askShowing)
        {
            // Both branches do the same thing, so either soft key leaves the prompt and starts the
            // animation with lastTime reset to 0.
            if (leftHanded && key == 1025 || !leftHanded && key == 1024) {
                animShowing = true;
                askShowing = false;
                lastTime = 0L;
            }
            else if (!leftHanded && key == 1025 || leftHanded && key == 1024) {
                animShowing = true;
                askShowing = false;
                lastTime = 0L;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (SplashScreen.introShowing) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            drawLogo(g);
        }
        else if (SplashScreen.askShowing) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            drawLogo(g);
            // The two soft-key labels swap corners with handedness, matching the key test in
            // handleKey.
            if (leftHanded) {
                g.drawImage(askImages[3], 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(askImages[2], width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else {
                g.drawImage(askImages[2], 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(askImages[3], width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // askImages[1] is tiled every 4 pixels along a strip 30 pixels above the bottom, and
            // askImages[0] is centred on top of that strip.
            for (int i = 0; i < width; i = i + 4) {
                g.drawImage(askImages[1], i, height - 30, 0);
            }
            g.drawImage(askImages[0], width >> 1, height - 33, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else if (SplashScreen.animShowing) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            // Frames 1 and 2 are drawn on white, and frame 0 on black.
            g.setColor((frameIndex == 1 || frameIndex == 2) ? 0xFFFFFF : 0x000000);
            g.fillRect(0, 0, width, height);
            g.drawImage(aniImages[frameIndex], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    private void drawLogo(final Graphics g) {
        g.drawImage(logoImages[0], width >> 1, height >> 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(logoImages[1], (width >> 1) - 50, height * 3 / 4, Graphics.VCENTER | Graphics.LEFT);
        Image image = null;
        // Five star slots sit 14 pixels apart, starting 18 pixels left of centre. With width 128
        // and starCount 3, logoImages[2] goes at x 46, 60 and 74, and logoImages[3] at 88 and 102.
        for (int i = 0; i < 5; ++i) {
            if (i < starCount) {
                image = logoImages[2];
            }
            else {
                image = logoImages[3];
            }
            g.drawImage(image, (width >> 1) - 18 + 14 * i, height * 3 / 4, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public final void run() {
        try {
            if (SplashScreen.introShowing) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000L);
                introShowing = false;
                askShowing = false;
            }
            while (askShowing) {
                repaint();
                serviceRepaints();
                Thread.sleep(200L);
            }
            while (animShowing) {
                repaint();
                serviceRepaints();
                // The first pass after a reset only records the time, so frame 0 stays up for a
                // full frameDelay before it advances.
                if (lastTime == 0L) {
                    lastTime = System.currentTimeMillis();
                }
                else {
                    long delay = 0L;
                    // Sleeps only the part of frameDelay not yet spent since the last step; if 300
                    // ms have passed, it sleeps 1700.
                    if ((delay = System.currentTimeMillis() - lastTime) < frameDelay) {
                        Thread.sleep(frameDelay - delay);
                    }
                    lastTime = System.currentTimeMillis();
                    // After the last frame the animation ends, and frameIndex stays on that frame
                    // for a repaint that comes in between.
                    if (frameIndex >= 2) {
                        animShowing = false;
                    } else {
                        frameIndex++;
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            // The finally block runs even when the splash ends by an exception, so the next thread
            // is still started.
            stopThread();
            releaseImages();
            nextThread.start();
        }
    }

    private void loadImages() {
        try {
            logoImages = new Image[4];
            logoImages[0] = Image.createImage(logoPath);

            // logoImages[1] to [3] are loaded from star0 to star2. drawLogo draws [1] left of the
            // stars and uses [2] and [3] for the filled and empty star slots.
            for (int i = 0; i < 3; i++) {
                logoImages[i + 1] = Image.createImage("/logo/star" + i + ".png");
            }

            askImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                askImages[i] = Image.createImage("/logo/ask" + i + ".png");
            }

            aniImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                aniImages[i] = Image.createImage("/logo/ani" + i + ".png");
            }
        } catch (Exception ex) {
            // One failed load stops loading at that image and leaves the later entries unset; the
            // error is only printed.
            System.out.println("there is a error when init");
            ex.printStackTrace();
        }
    }

    private synchronized void stopThread() {
        if (animThread != null) {
            // Clearing the reference lets a later showNotify start a new thread.
            animThread = null;
        }
    }

    private void releaseImages() {
        logoImages = null;
        askImages = null;
        aniImages = null;
        System.out.println(" play.deallocate();");
        try {
            System.gc();
            Thread.sleep(40L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public final void showNotify() {
        // This check stops a second thread from starting while one is running when the canvas is
        // shown again.
        if (animThread == null) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public final void pointerPressed(int x, int y) {
        // Only taps with y above 290 count. x under 70 acts as the left soft key, x over 170 acts
        // as the right one, and taps in the middle are ignored.
        if (y <= 290) {
            return;
        }
        if (x < 70) {
            handleKey(1024);
            return;
        }

        if (x > 170) {
            handleKey(1025);
        }
    }
}
