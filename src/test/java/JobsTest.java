/*
 * Drives the booted game through the headless phone as a user would: keys are pressed, menu
 * entries selected, and the shown screens, canvas fields and record stores read back. One phone
 * and game serve every test, and NAME_ASCENDING runs them in the order of their zero-padded
 * numbers. So whatever one job leaves behind, such as a started game, a changed score table or a
 * sound setting, is where the next one starts, and each job must end on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** One test a job, jobs 2 to 10, 12, 13 and 15, each from the main menu back to it (1 and 11: StartTest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    PuzzleCanvas canvas;
    AppMidlet midlet;

    @Before
    public void toMenu() {
        Phone.toMenu();
        this.canvas = Phone.canvas;
        this.midlet = Phone.midlet;
    }

    /**
     * Key -7 is the right soft key, which the help text names as leaving the game; the wait
     * ensures the menu is shown before the next step.
     */
    private void leaveGame() {
        Phone.press(-7);
        Phone.waitFor(() -> Phone.current() == this.canvas.mainMenu);
    }

    @Test
    public void job02MenuOfAStartedGameOpensEachScreen() {
        Phone.newGame();
        this.leaveGame();
        // Once a game has started, the menu leads with Continue and offers New game where Start
        // stood.
        assertArrayEquals(new String[] {"Continue", "New game", "Help", "Settings", "High scores", "Version", "Exit"}, Phone.entries(this.canvas.mainMenu));
        for (String entry : new String[] {"Help", "Settings", "High scores", "Version"}) {
            Phone.open(entry);
            Phone.back();
        }
    }

    @Test
    public void job03KeysMoveCycleTurnAndDropThePiece() {
        // MIDP refuses to draw an image onto its own graphics; this emulator lets it pass
        MutableImage buffer = (MutableImage) this.canvas.backBuffer;
        Graphics2D awt = (Graphics2D) ((J2SEMutableImage) buffer).getImage().getGraphics();
        awt.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        // The wrapper reproduces that refusal by throwing when the back buffer is drawn onto its
        // own graphics, so the game cannot rely on it passing here.
        this.canvas.backGraphics = new J2SEDisplayGraphics(awt, buffer) {
            public void drawImage(Image image, int x, int y, int anchor) {
                if (image == buffer) {
                    throw new IllegalArgumentException();
                }
                super.drawImage(image, x, y, anchor);
            }
        };
        Phone.newGame();
        // pieceX is in pixels, 24 a cell: key 4 moves the piece from column 2 to column 1, and
        // right (-4) brings it back to column 2.
        Phone.play(52, () -> this.canvas.pieceX == 24);
        Phone.play(-4, () -> this.canvas.pieceX == 48);
        byte[] piece = this.canvas.currentPiece.clone();
        Phone.play(-1, () -> true);
        assertArrayEquals(new byte[] {piece[1], piece[2], piece[0]}, this.canvas.currentPiece);
        Phone.play(53, () -> this.canvas.horizontal);
        Phone.play(-5, () -> !this.canvas.horizontal);
        byte[] next = this.canvas.nextPiece.clone();
        // Key 8 is held rather than pressed and released, so the piece keeps dropping until it
        // lands in column 2 and the next piece takes over.
        this.canvas.keyPressed(56);
        Phone.waitFor(() -> this.canvas.board[11][2] != 0 && Arrays.equals(next, this.canvas.currentPiece));
        this.canvas.keyReleased(56);
        // After the cycle the top tile of the vertical piece is piece[1], and a piece landing on
        // the empty floor fills rows 11 to 13, so row 11 holds it.
        assertEquals(piece[1], this.canvas.board[11][2]);
        this.leaveGame();
    }

    @Test
    public void job04RightSoftKeyLeavesAndContinueResumes() {
        Phone.newGame();
        Phone.play(54, () -> this.canvas.pieceX == 72);
        this.canvas.score = 45;
        byte[] piece = this.canvas.currentPiece.clone();
        this.leaveGame();
        Phone.select("Continue");
        // Continue must resume the same game rather than restart it: position, score and piece all
        // survive the trip to the menu.
        Phone.waitFor(() -> this.canvas.state == 2 && Phone.current() == this.canvas);
        assertEquals(72, this.canvas.pieceX);
        assertEquals(45, this.canvas.score);
        assertArrayEquals(piece, this.canvas.currentPiece);
        this.leaveGame();
    }

    @Test
    public void job05NewGameAsksFirst() {
        Phone.newGame();
        this.canvas.score = 45;
        this.leaveGame();
        Phone.select("New game");
        Phone.waitFor(() -> Phone.current() == this.canvas.newGameForm);
        assertEquals("New game", this.canvas.newGameForm.getTitle());
        assertEquals(this.midlet.labels[35], Phone.text(this.canvas.newGameForm));
        // Cancelling the question must leave the game untouched, shown by the score still being
        // 45.
        this.canvas.commandAction(this.canvas.cancelCommand, this.canvas.newGameForm);
        Phone.waitFor(() -> Phone.current() == this.canvas.mainMenu);
        assertEquals(45, this.canvas.score);
        Phone.newGame();
        assertEquals(0, this.canvas.score);
        this.leaveGame();
    }

    @Test
    public void job06GameOverEntersTheScore() {
        Phone.newGame();
        this.canvas.score = 90000;
        // A block in hidden row 3 above the well blocks the top once the next piece spawns.
        this.canvas.board[3][5] = 1;
        this.canvas.keyPressed(56);
        Phone.waitFor(() -> this.canvas.topBlocked);
        // Any key after the blocked top ends the game; 90000 beats the kept entries, so it takes
        // rank 1 on the High scores form.
        Phone.press(48);
        Phone.waitFor(() -> Phone.current() instanceof Form && Phone.current().getTitle().equals("High scores"));
        assertTrue(Phone.text(Phone.current()).startsWith("1. Player 90000\n"));
        Phone.waitFor(() -> this.canvas.savedState == 1);
        Phone.back();
        assertEquals("Start", this.canvas.mainMenu.getString(0));
    }

    @Test
    public void job07HighScoresListTheKeptTable() {
        // Clearing the count empties the table in memory, and rankForScore rewrites the whole
        // record store, so the later loadScores proves both entries were stored.
        this.midlet.scoreCount = 0;
        assertEquals(3, this.midlet.rankForScore(300));
        assertEquals(3, this.midlet.rankForScore(500));
        assertEquals("1. Player 500\n2. Player 300\n", Phone.text(Phone.open("High scores")));
        Phone.back();
        this.midlet.scoreCount = 0;
        this.midlet.loadScores();
        assertEquals(2, this.midlet.scoreCount);
        assertEquals(500, this.midlet.scoreValues[0]);
        assertEquals(300, this.midlet.scoreValues[1]);
    }

    @Test
    public void job08HelpTellsTheKeys() {
        String help = Phone.text(Phone.open("Help"));
        assertEquals(this.midlet.labels[39], help);
        for (String key : new String[] {"4 or left", "6 or right", "2 or up", "5 or fire", "8 or down"}) {
            assertTrue(key, help.contains(key));
        }
        Phone.back();
    }

    @Test
    public void job09SoundSettingTogglesAndIsKept() {
        List settings = (List) Phone.open("Settings");
        assertArrayEquals(new String[] {"Sound"}, Phone.entries(settings));
        // The icon is set asynchronously, so the test waits for it; menuIcons[6] marks sound on
        // and menuIcons[5] marks it off.
        Phone.waitFor(() -> settings.getImage(0) == this.canvas.menuIcons[6]);
        Phone.select("Sound");
        assertFalse(this.midlet.sfxOn);
        assertSame(this.canvas.menuIcons[5], settings.getImage(0));
        this.canvas.playSound(-1, 162);
        assertFalse(this.canvas.soundPlaying);
        this.canvas.saveOptions();
        assertEquals("0", this.midlet.readSetting("cfg"));
        Phone.select("Sound");
        assertTrue(this.midlet.sfxOn);
        this.canvas.loadOptions();
        assertFalse(this.midlet.sfxOn);
        Phone.back();
        // Sound is switched back on for the later jobs, which play sounds.
        this.canvas.setOption(0, true);
    }

    @Test
    public void job10VersionShowsTheJarVersion() {
        Displayable version = Phone.open("Version");
        assertEquals("Version " + this.midlet.getAppProperty("MIDlet-Version") + "\n(2004/12/21 16:19h)", Phone.text(version));
        Phone.back();
    }

    @Test
    public void job12SoundsPlayThroughThePool() {
        for (int round = 0; round < 2; ++round) {
            // Each slot's use count must rise by exactly one per round, which in the second round
            // shows the five sounds reuse their slots instead of opening new ones.
            short[] uses = this.canvas.playerUseCounts.clone();
            for (int id = 160; id <= 164; ++id) {
                this.canvas.playSound(-1, id);
            }
            assertEquals(5, this.canvas.playerCount);
            short[] ids = this.canvas.playerIds.clone();
            // Slots are not ordered by id, so the first five ids are sorted before comparing.
            Arrays.sort(ids, 0, 5);
            assertArrayEquals(new short[] {160, 161, 162, 163, 164}, Arrays.copyOf(ids, 5));
            for (int slot = 0; slot < 5; ++slot) {
                assertEquals(uses[slot] + 1, this.canvas.playerUseCounts[slot]);
            }
        }
    }

    @Test
    public void job13InterruptionReturnsTheGameToTheMenu() {
        Phone.newGame();
        this.canvas.hideNotify();
        // Hiding the canvas stops its render thread; showing it again returns to the main menu
        // with the game kept, so Continue leads.
        assertNull(this.canvas.renderThread);
        this.canvas.showNotify();
        Phone.waitFor(() -> Phone.current() == this.canvas.mainMenu);
        assertEquals("Continue", this.canvas.mainMenu.getString(0));
    }

    @Test
    public void job15PaintFailureIsShown() {
        // Painting with null graphics makes the frame painter throw, and the failure is shown on a
        // form; the new-game form is excluded since it is also a Form.
        this.canvas.paint(null);
        Phone.waitFor(() -> Phone.current() instanceof Form && Phone.current() != this.canvas.newGameForm);
        assertTrue(Phone.text(Phone.current()).startsWith("paintFrame: java.lang.NullPointerException"));
        this.canvas.changeState(8);
    }
}
