import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppMidlet extends MIDlet {
    private static final Random random = new Random();
    /**
     * Texts by index. Menu entries are matched by reference, so every menu text is its own string.
     * labels[0] is the name a new high score is entered under.
     */
    public String[] labels = new String[41];
    public boolean sfxOn;
    public boolean musicOn;
    public boolean hintsOn;
    public boolean showGrid;
    /**
     * The high-score table, best first, at most five entries, kept in the record store "scores".
     */
    public int scoreCount;
    public String[] scoreNames = new String[5];
    public int[] scoreValues = new int[5];
    PuzzleCanvas canvas;

    public AppMidlet() {
        this.labels[0] = "Player";
        this.labels[1] = "Continue";
        this.labels[2] = "High scores";
        this.labels[3] = "Help";
        this.labels[4] = "Sound";
        this.labels[5] = "Music";
        this.labels[6] = "Hints";
        this.labels[7] = "Grid";
        this.labels[10] = "Exit";
        this.labels[11] = "Version";
        this.labels[13] = "Back";
        this.labels[14] = "Resume";
        this.labels[20] = "Settings";
        this.labels[28] = "Start";
        this.labels[32] = "OK";
        this.labels[34] = "New game";
        this.labels[35] = "Start a new game? The current game is lost.";
        this.labels[36] = "Version ";
        this.labels[39] = "A piece of three blocks falls into the well.\n"
                + "4 or left, 6 or right: move it\n2 or up: cycle its colours\n5 or fire: turn it\n8 or down: drop it faster\n"
                + "Three equal colours in a row, a column or a diagonal clear; the bonus block matches every colour. "
                + "Blocks above fall down, and each further clear of the chain scores more. "
                + "Every eighth piece raises the level and the speed. The game ends when a column reaches the top.\n"
                + "The right soft key leaves the game; Continue returns to it.";
        this.labels[40] = "Menu";
    }

    public void startApp() {
        if (this.canvas == null) {
            try {
                this.canvas = new PuzzleCanvas(this);
            } catch (IOException ex) {
                this.showError(ex.toString());
                return;
            }
            this.loadScores();
            this.canvas.loadOptions();
            this.canvas.changeState(7);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.saveOptions();
        }
        this.notifyDestroyed();
    }

    public void showError(String message) {
        Form form = new Form(null);
        form.append(message);
        Display.getDisplay(this).setCurrent(form);
    }

    void loadScores() {
        String saved = this.readSetting("scores");
        int start = 0;
        int end;
        this.scoreCount = 0;
        // one line for the name, one for the score
        while (saved != null && this.scoreCount < 5 && (end = saved.indexOf('\n', start)) != -1) {
            this.scoreNames[this.scoreCount] = saved.substring(start, end);
            start = saved.indexOf('\n', end + 1) + 1;
            this.scoreValues[this.scoreCount++] = Integer.parseInt(saved.substring(end + 1, start - 1));
        }
    }

    /**
     * Enters the score under labels[0] when it beats an entry or the table has room, and returns
     * the state to show next: 3 (scores) when it entered, 1 (menu) when not.
     */
    public int rankForScore(int score) {
        int rank = this.scoreCount;
        while (rank > 0 && this.scoreValues[rank - 1] < score) {
            --rank;
        }
        if (rank == 5) {
            return 1;
        }

        for (int i = Math.min(this.scoreCount, 4); i > rank; --i) {
            this.scoreNames[i] = this.scoreNames[i - 1];
            this.scoreValues[i] = this.scoreValues[i - 1];
        }
        this.scoreNames[rank] = this.labels[0];
        this.scoreValues[rank] = score;
        this.scoreCount = Math.min(this.scoreCount + 1, 5);
        String saved = "";
        for (int i = 0; i < this.scoreCount; ++i) {
            saved = saved + this.scoreNames[i] + '\n' + this.scoreValues[i] + '\n';
        }
        this.writeSetting("scores", saved, true);
        return 3;
    }

    /**
     * A setting is the one record of the record store of its name; null when there is none.
     */
    public String readSetting(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    public void writeSetting(String name, String value, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            byte[] data = value.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static byte[] readFileBytes(String path) {
        try {
            InputStream in = AppMidlet.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The raw resource "/_" + upper-case hex id, with no extension.
     */
    public static byte[] readResource(int id) {
        return readFileBytes("/_" + Integer.toHexString(id).toUpperCase());
    }

    /**
     * 3 + the index in PuzzleCanvas.mimeTypes of the raw sound data; this build's sounds are MIDI.
     */
    public int getBudgetTier() {
        return 3;
    }
}
