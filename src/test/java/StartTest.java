/*
 * Drives the shared Phone emulator through the MIDlet's start and exit: the first test boots it
 * and checks the splash, the loader and the main menu, and the second reuses that booted phone to
 * change a setting and exit. Name-ascending order runs job01 before job11, so the exit never runs
 * before the boot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 1, the start, and job 11, the exit, which ends the MIDlet and so comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void job01LoadingShowsTheSplashThenAKeyOpensTheMainMenu() {
        Phone.boot();
        PuzzleCanvas canvas = Phone.canvas;
        assertEquals(240, canvas.screenWidth);
        // Waiting instead of asserting lets the display switch to the canvas after boot returns.
        Phone.waitFor(() -> Phone.current() == canvas);
        assertEquals(7, canvas.state);
        assertFalse(canvas.loaded);
        // Calling startApp again must keep the same canvas rather than build a new one.
        Phone.midlet.startApp();
        assertSame(canvas, Phone.midlet.canvas);

        // an interruption restarts the loader
        Thread loader = canvas.loaderThread;
        // Hiding then showing the canvas must start a new loader thread, so the old reference is
        // compared by identity.
        canvas.hideNotify();
        canvas.showNotify();
        assertNotSame(loader, canvas.loaderThread);

        Phone.waitFor(() -> canvas.loaded);
        // This key leaves the canvas current; only the next key opens the main menu.
        Phone.press(49);
        assertSame(canvas, Phone.current());
        Phone.press(-5);
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
        assertEquals("Menu", canvas.mainMenu.getTitle());
        assertArrayEquals(new String[] {"Start", "Help", "Settings", "High scores", "Version", "Exit"}, Phone.entries(canvas.mainMenu));
    }

    @Test
    public void job11ExitSavesTheOptionsAndEndsTheMidlet() {
        Phone.toMenu();
        Phone.open("Settings");
        Phone.select("Sound");
        Phone.back();
        Phone.select("Exit");
        // A null context shows the MIDlet has been destroyed.
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
        // The setting is read back after the exit, so it must have been stored before the MIDlet
        // ended.
        assertEquals("0", Phone.midlet.readSetting("cfg"));
    }
}
