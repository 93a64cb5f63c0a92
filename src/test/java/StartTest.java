import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingShowsTheSplashThenAKeyOpensTheMainMenu() {
        Phone.boot();
        PuzzleCanvas canvas = Phone.canvas;
        assertEquals(240, canvas.screenWidth);
        Phone.waitFor(() -> Phone.current() == canvas);
        assertEquals(7, canvas.state);
        assertFalse(canvas.loaded);
        Phone.midlet.startApp();
        assertSame(canvas, Phone.midlet.canvas);

        // an interruption restarts the loader
        Thread loader = canvas.loaderThread;
        canvas.hideNotify();
        canvas.showNotify();
        assertNotSame(loader, canvas.loaderThread);

        Phone.waitFor(() -> canvas.loaded);
        Phone.press(49);
        assertSame(canvas, Phone.current());
        Phone.press(-5);
        Phone.waitFor(() -> Phone.current() == canvas.mainMenu);
        assertEquals("Menu", canvas.mainMenu.getTitle());
        assertArrayEquals(new String[] {"Start", "Help", "Settings", "High scores", "Version", "Exit"}, Phone.entries(canvas.mainMenu));
    }
}
