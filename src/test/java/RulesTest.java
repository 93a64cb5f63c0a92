import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, frame by frame: the game is driven by updateGame on the test's
 * thread while the canvas sits behind the menu, so no render thread runs.
 */
public class RulesTest {
    PuzzleCanvas canvas;
    AppMidlet midlet;

    @Before
    public void freshGame() {
        Phone.toMenu();
        this.canvas = Phone.canvas;
        this.midlet = Phone.midlet;
        this.canvas.resetGame();
        this.canvas.state = 2;
        this.canvas.lockDelay = 0;
        this.canvas.clearDelay = 0;
        this.canvas.comboCount = 0;
        this.canvas.dropTimer = 1000000;
        this.canvas.pieceOffsetY = 0;
        for (byte[] row : this.canvas.board) {
            Arrays.fill(row, (byte) 0);
        }
    }

    /** One frame of about 10 ms. */
    private void frame() {
        this.canvas.lastTick = System.currentTimeMillis() - 10;
        this.canvas.updateGame(10);
    }

    private void put(int row, int col, int... tiles) {
        for (int i = 0; i < tiles.length; ++i) {
            this.canvas.board[row][col + i] = (byte) tiles[i];
        }
    }

    private void piece(int col, int row, boolean horizontal, int... tiles) {
        this.canvas.pieceX = col * 24;
        this.canvas.pieceY = row * 24;
        this.canvas.pieceOffsetY = 0;
        this.canvas.horizontal = horizontal;
        for (int i = 0; i < 3; ++i) {
            this.canvas.currentPiece[i] = (byte) tiles[i];
        }
    }

    @Test
    public void matchesClearLinesOfThreeAndScoreByChainStep() {
        // a row, a column and both diagonals, each ending on the floor
        int[][][] lines = {{{13, 0}, {13, 1}, {13, 2}}, {{11, 4}, {12, 4}, {13, 4}}, {{11, 0}, {12, 1}, {13, 2}}, {{11, 5}, {12, 4}, {13, 3}}};
        for (int[][] line : lines) {
            for (int[] cell : line) {
                this.put(cell[0], cell[1], 3);
            }
            this.put(13, 5, 2);
            this.canvas.score = 0;
            this.canvas.comboCount = 0;
            assertTrue(this.canvas.clearMatches());
            assertEquals(5 + 10 + 15, this.canvas.score);
            for (int[] cell : line) {
                assertEquals(0, this.canvas.board[cell[0]][cell[1]]);
            }
            assertEquals(2, this.canvas.board[13][5]);
            assertEquals(1, this.canvas.comboCount);
            assertEquals(1000, this.canvas.lockDelay);
        }
        // the bonus tile matches both neighbours only when they match each other
        this.put(13, 0, 3, 6, 4);
        assertFalse(this.canvas.clearMatches());
        this.put(13, 0, 3, 6, 3);
        // the second step of a chain scores twice
        this.canvas.score = 0;
        assertTrue(this.canvas.clearMatches());
        assertEquals(2 * (5 + 10 + 15), this.canvas.score);
        assertEquals(2, this.canvas.comboCount);
    }

    @Test
    public void blocksFallLandAndABlockedTopEndsTheGame() {
        this.put(5, 0, 1);
        this.put(9, 0, 2);
        this.put(13, 0, 3);
        this.put(3, 1, 4);
        this.canvas.dropBlocks();
        assertArrayEquals(new byte[] {0, 0, 1, 2, 3}, new byte[] {this.canvas.board[5][0], this.canvas.board[9][0], this.canvas.board[11][0], this.canvas.board[12][0], this.canvas.board[13][0]});
        assertEquals(4, this.canvas.board[3][1]);
        assertEquals(500, this.canvas.clearDelay);
        this.canvas.board[3][1] = 0;

        // a vertical piece on the floor, a vertical one on a block, a horizontal one on a block
        this.canvas.clearDelay = 0;
        this.piece(1, 11, false, 1, 2, 1);
        this.frame();
        assertArrayEquals(new byte[] {1, 2, 1}, new byte[] {this.canvas.board[11][1], this.canvas.board[12][1], this.canvas.board[13][1]});
        assertEquals(1, this.canvas.lockDelay);
        assertEquals(0, this.canvas.pieceY);
        this.canvas.lockDelay = 0;
        this.piece(1, 8, false, 3, 4, 3);
        this.frame();
        assertEquals(3, this.canvas.board[8][1]);
        this.canvas.lockDelay = 0;
        this.piece(0, 6, true, 2, 4, 2);
        this.frame();
        assertEquals(2, this.canvas.piecesDropped);
        this.piece(0, 7, true, 2, 4, 2);
        this.frame();
        assertArrayEquals(new byte[] {2, 4, 2}, Arrays.copyOf(this.canvas.board[7], 3));
        assertEquals(3, this.canvas.piecesDropped);

        // a block in the hidden row blocks the top at the next spawn; a key then ends the game
        this.canvas.lockDelay = 0;
        this.put(3, 5, 1);
        this.piece(3, 11, false, 1, 2, 1);
        this.frame();
        assertTrue(this.canvas.topBlocked);
        this.canvas.lockDelay = 0;
        this.frame();
        assertTrue(this.canvas.gameOverSent);
        Phone.press(53);
        assertTrue(this.canvas.gameOver);
        this.canvas.score = 20;
        this.frame();
        assertTrue(PuzzleCanvas.exitRequested);
        assertEquals(0, this.canvas.board[13][1]);
        // with no score it goes straight to the menu
        this.canvas.score = 0;
        this.frame();
        assertFalse(PuzzleCanvas.exitRequested);
        assertEquals(1, this.canvas.state);
    }

    @Test
    public void movesStopAtWallsAndBlocksCycleTurnAndDrop() {
        this.piece(0, 3, false, 1, 2, 3);
        Phone.press(52);
        this.frame();
        assertEquals(0, this.canvas.pieceX);
        Phone.press(-4);
        for (int i = 0; i < 4; ++i) {
            this.frame();
        }
        assertEquals(24, this.canvas.pieceX);
        // a block beside the lower blocks stops the move
        this.put(5, 2, 5);
        Phone.press(54);
        this.frame();
        assertEquals(24, this.canvas.pieceX);
        this.piece(5, 3, false, 1, 2, 3);
        this.frame();
        assertEquals(120, this.canvas.pieceX);
        this.piece(3, 4, true, 1, 2, 3);
        this.frame();
        assertEquals(72, this.canvas.pieceX);
        this.canvas.pendingMove = -1;

        Phone.press(50);
        this.frame();
        assertArrayEquals(new byte[] {2, 3, 1}, this.canvas.currentPiece);
        // turning: horizontal back to vertical on the middle column, and on again
        Phone.press(-5);
        this.frame();
        assertFalse(this.canvas.horizontal);
        assertEquals(96, this.canvas.pieceX);
        assertEquals(72, this.canvas.pieceY);
        Phone.press(53);
        this.frame();
        assertTrue(this.canvas.horizontal);
        assertEquals(72, this.canvas.pieceX);
        assertEquals(96, this.canvas.pieceY);
        // no turn against a wall or a block, and the key is used up
        this.piece(0, 3, false, 1, 2, 3);
        Phone.press(53);
        this.frame();
        assertFalse(this.canvas.horizontal);
        this.piece(3, 3, false, 1, 2, 3);
        this.put(4, 4, 5);
        Phone.press(53);
        this.frame();
        assertFalse(this.canvas.horizontal);
        assertEquals(-1, this.canvas.pendingMove);

        // the soft drop adds a cell of travel each aligned frame while the key is held
        this.canvas.keyPressed(56);
        for (int i = 0; i < 3; ++i) {
            this.frame();
        }
        assertEquals(96, this.canvas.pieceY);
        assertEquals(24, this.canvas.pieceOffsetY);
        assertEquals(6, this.canvas.pendingMove);
        this.canvas.keyReleased(56);
        this.frame();
        this.frame();
        assertEquals(-1, this.canvas.pendingMove);
    }

    @Test
    public void everyEighthPieceRaisesTheLevelAndTheSpeed() {
        this.canvas.piecesDropped = 7;
        this.canvas.clearDelay = 1;
        this.frame();
        assertEquals(1, this.canvas.level);
        this.canvas.piecesDropped = 8;
        this.canvas.clearDelay = 1;
        this.frame();
        assertEquals(2, this.canvas.level);
        assertEquals(0, this.canvas.piecesDropped);
        // 2700 - 32 * level - 16 * sine table[level * 4], with round(127 sin(2 pi 8 / 256)) = 25
        assertEquals(2700 - 64 - 16 * 25, this.canvas.dropInterval);
        this.canvas.level = 17;
        this.canvas.piecesDropped = 8;
        this.canvas.clearDelay = 1;
        this.frame();
        assertEquals(130, this.canvas.dropInterval);

        // four colours until level 3, five from there on
        for (int level = 2; level <= 3; ++level) {
            this.canvas.level = level;
            int highest = 0;
            for (int i = 0; i < 300; ++i) {
                this.canvas.spawnPiece();
                for (byte tile : this.canvas.nextPiece) {
                    highest = Math.max(highest, tile);
                }
            }
            assertEquals(level + 2, highest);
        }
    }

    @Test
    public void keysMapToGameFlagsAfterSetup() {
        assertEquals(16 | 65536, this.canvas.keyToMask(52));
        assertEquals(64 | 131072, this.canvas.keyToMask(54));
        assertEquals(4 | 262144, this.canvas.keyToMask(50));
        assertEquals(32 | 1048576, this.canvas.keyToMask(53));
        assertEquals(256 | 524288, this.canvas.keyToMask(56));
        assertEquals(0, this.canvas.keyToMask(49));
        assertEquals(65536, this.canvas.keyToMask(-3));
        assertEquals(131072, this.canvas.keyToMask(-4));
        assertEquals(262144, this.canvas.keyToMask(-1));
        assertEquals(524288, this.canvas.keyToMask(-2));
        assertEquals(1048576, this.canvas.keyToMask(-5));
        assertEquals(16384, this.canvas.keyToMask(-7));
        assertEquals(32768, this.canvas.keyToMask(-6));
    }

    @Test
    public void optionsComeFromTheCfgRecordAndSoundOffIsSilent() {
        assertNull(this.midlet.readSetting("cfg"));
        assertTrue(this.midlet.sfxOn);
        this.midlet.writeSetting("cfg", "0", true);
        this.canvas.loadOptions();
        assertFalse(this.midlet.sfxOn);
        short[] uses = this.canvas.playerUseCounts.clone();
        this.canvas.playSound(-1, 160);
        assertArrayEquals(uses, this.canvas.playerUseCounts);
        this.midlet.writeSetting("cfg", "1", true);
        this.canvas.loadOptions();
        assertTrue(this.midlet.sfxOn);
    }

    @Test
    public void highScoreTableKeepsTheBestFiveInOrder() {
        this.midlet.scoreCount = 0;
        for (int score : new int[] {100, 300, 200, 50, 400}) {
            assertEquals(3, this.midlet.rankForScore(score));
        }
        assertEquals(1, this.midlet.rankForScore(50));
        assertEquals(3, this.midlet.rankForScore(250));
        assertEquals(5, this.midlet.scoreCount);
        assertArrayEquals(new int[] {400, 300, 250, 200, 100}, this.midlet.scoreValues);
        assertEquals("Player", this.midlet.scoreNames[4]);
        this.midlet.scoreCount = 0;
        this.midlet.loadScores();
        assertEquals(5, this.midlet.scoreCount);
        assertArrayEquals(new int[] {400, 300, 250, 200, 100}, this.midlet.scoreValues);
    }

    @Test
    public void playerPoolReusesSlotsEvictsTheLeastUsedAndReleases() throws Exception {
        for (int slot = this.canvas.playerCount - 1; slot >= 0; --slot) {
            this.canvas.releasePlayer(this.canvas.playerIds[slot]);
        }
        assertEquals(0, this.canvas.playerCount);
        // The emulator's stop() reports even a player that never started as prefetched, so the
        // game's count of prefetched players drifts over the earlier sounds: count afresh.
        this.canvas.preloadedCount = 0;
        this.canvas.maxPlayers = 2;
        this.canvas.playSound(-1, 160);
        this.canvas.silence();
        assertEquals(1, this.canvas.openPlayer(161));
        // two are prefetched: the third evicts the less used one, 161, keeping its player
        assertEquals(2, this.canvas.openPlayer(162));
        assertEquals(300, this.canvas.players[0].getState());
        assertEquals(200, this.canvas.players[1].getState());
        assertEquals(300, this.canvas.players[2].getState());
        assertEquals(0, this.canvas.openPlayer(160));
        assertEquals(3, this.canvas.playerCount);
        // a released slot is reused; the count shrinks only from the end
        this.canvas.releasePlayer(160);
        assertNull(this.canvas.players[0]);
        assertEquals(3, this.canvas.playerCount);
        assertEquals(0, this.canvas.openPlayer(163));
        this.canvas.releasePlayer(162);
        assertEquals(2, this.canvas.playerCount);
        this.canvas.maxPlayers = 1;
    }
}
