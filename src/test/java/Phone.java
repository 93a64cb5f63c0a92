import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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
}
