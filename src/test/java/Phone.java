import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator's headless phone, once per JVM (each test class runs in its
 * own), and reads back what the phone shows.
 */
class Phone {
    static AppMidlet midlet;
    static PuzzleCanvas canvas;

    static void boot() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device/device240x320.xml", "AppMidlet"});
            midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
        }
    }

    /** Boots, lets the loader finish and presses a key to reach the main menu. */
    static void toMenu() {
        boot();
        waitFor(() -> canvas.loaded);
        if (canvas.state == 7) {
            press(53);
        }
        waitFor(() -> current() == canvas.mainMenu);
    }

    /** The menu's last action (changeState on its own thread) has finished. */
    static boolean idle() {
        return canvas.commandThread == null || !canvas.commandThread.isAlive();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
            }
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Presses a game key and waits until the game has taken its move and shows the effect. */
    static void play(int keyCode, BooleanSupplier effect) {
        press(keyCode);
        waitFor(() -> canvas.pendingMove == -1 && effect.getAsBoolean());
    }

    /** Selects the entry with this text in the list on the display, as the select key does. */
    static void select(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        Assert.fail("no entry " + label);
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; ++i) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /** From the main menu to a fresh game, by Start or by New game and OK; waits for the piece. */
    static void newGame() {
        if (canvas.started) {
            select("New game");
            waitFor(() -> current() == canvas.newGameForm);
            canvas.commandAction(canvas.okCommand, canvas.newGameForm);
        } else {
            select("Start");
        }
        waitFor(() -> canvas.state == 2 && canvas.pieceY >= 72);
    }

    /** Opens a menu entry and waits for its screen. */
    static Displayable open(String entry) {
        select(entry);
        waitFor(() -> idle() && current().getTitle().equals(entry));
        return current();
    }

    static void back() {
        canvas.commandAction(canvas.backCommand, current());
        waitFor(() -> idle() && current() == canvas.mainMenu);
    }

    static String text(Displayable form) {
        return ((StringItem) ((Form) form).get(0)).getText();
    }
}
