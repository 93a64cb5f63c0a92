/*
 * Runs a three-tile falling-column puzzle on a MIDP GameCanvas together with its shell: a splash
 * and progress screen, LCDUI menus and forms, a cache of javax.microedition.media players and two
 * palette-indexed software blitters into an int pixel buffer. The constructor runs a set-up chain
 * that ends in setup. After that, changeState moves between numbered screen states and starts the
 * loader or render thread; every worker enters run and is told apart by comparing the current
 * thread with the loaderThread, renderThread and commandThread fields. On the render thread each
 * frame calls updateGame, which advances the board and draws into backBuffer, and paint then
 * copies that image to the screen. Key events become bit masks in keysHeld and keysPressed;
 * onKeysDown turns them into pendingMove, which updateGame applies once the piece sits on a cell
 * boundary. Threads are stopped by clearing their fields, so each loop ends after its current
 * pass.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class PuzzleCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public AppMidlet midlet;
    /**
     * Viewport-sized ARGB target of blitIndexed4 and blitScaled, row-major with bufferWidth ints
     * per row; ensureBuffers allocates it with one row more than bufferHeight, and setViewport
     * discards it when the size changes.
     */
    public int[] pixelBuffer;
    public int[] lineBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public int originX;
    public int originY;
    /**
     * Set to true by each blit that gets past clipping into its pixel loop; a blit that clipping
     * rejects leaves it unchanged.
     */
    public boolean dirty;
    public boolean lineBufferEnabled = true;
    /**
     * bitValues[i] equals 1 << i for i from 0 to 24, one bit per entry of keyCodes, so keyToMask
     * turns a match at index i into bit i.
     */
    private static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread renderThread;
    private int frameDelay;
    /**
     * Static flag set by requestExit(true) when a game with a score ends; the render loop reads it
     * at the start of the next frame and leaves through changeState(rankOfScore()), and
     * changeState clears it.
     */
    public static boolean exitRequested;
    /**
     * Read only when the render loop restarts after the canvas was hidden during play: if false,
     * play is not resumed and menu state 8 is entered; renderLoop clears it after a resume.
     */
    public static boolean restoreRequested;
    /**
     * Signed bytes read from resource 5; the spark animation indexes it modulo 256, with a
     * 64-entry shift for the second axis, and the level speed formula reads entry level << 2.
     */
    public byte[] sineTable;
    Thread loaderThread;
    public Image splashImage;
    public Image progressImage;
    public Image markerImage;
    public int loadProgress;
    boolean loaded;
    /**
     * Screen state, one of the codes listed on changeState; it starts at 7, the loading screen,
     * and paintGame, handleStateKeys and onKeysDown branch on it.
     */
    int state = 7;
    /**
     * State to return to: back and cancel commands pass it to startAction, and changeState records
     * the state it leaves here.
     */
    int savedState = 7;
    boolean started;
    protected int progressColor;
    protected int progressX;
    protected int progressY;
    protected int progressWidth;
    protected int progressHeight;
    protected int backgroundColor;
    int markerX;
    int markerY;
    int markerWidth;
    int markerHeight;
    boolean blinkPhase;
    /**
     * Key codes by bit position: a key equal to entry i sets bit i. Some codes repeat (42, 48,
     * -5), so one key can set several bits. setup replaces entries 0, 1, 3, 7, 9, 13, 14, 15 and
     * 21.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    /**
     * Extra bits ORed in for matches at indices 0 to 11 only. They lie among bits 16 to 24 and
     * include the 65536, 131072, 262144, 524288 and 1048576 move bits that onKeysDown tests; for
     * example index 4 adds 65536, a left move.
     */
    private int[] keyFlags = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
    Command pauseCommand;
    Command quitCommand;
    /**
     * A value of -1 leaves the option out of the settings list and out of every branch of
     * setOption.
     */
    protected int sfxOptionIndex = -1;
    protected int musicOptionIndex = -1;
    protected int hintsOptionIndex = -1;
    protected int gridOptionIndex = -1;
    String[] extraOptions;
    boolean[] optionStates;
    private Vector pendingItems = new Vector();
    long elapsedTime;
    long lastFrameTime;
    boolean isCurrentCanvas;
    Displayable currentDisplayable;
    /**
     * Bits from keyToMask for keys currently down; keyReleased clears them, and spawnPiece,
     * dropBlocks, changeState and both notify callbacks reset the whole value to 0.
     */
    protected long keysHeld;
    /**
     * Bits for keys pressed since the last frame; renderLoop zeroes it after each updateGame, so
     * each press is seen for one frame.
     */
    protected long keysPressed;
    /**
     * State recorded by pauseThreads when the canvas is hidden and read by resumeThreads and
     * renderLoop on return; it is set to -1 once handled.
     */
    int pendingState;
    /**
     * extensions[i] and mimeTypes[i] describe the same format, and streamTypes holds that index i
     * for each player slot.
     */
    static final String[] extensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Parallel per-slot arrays of the sound cache, each of length playerCapacity and used up to
     * playerCount; a playerIds value of 0 marks a free slot that allocatePlayerSlot may reuse.
     */
    Player[] players;
    InputStream[] streams;
    int[] streamTypes;
    short[] playerIds;
    short[] playerUseCounts;
    /**
     * Set from the loop argument of playSoundAtVolume; when true, playerUpdate releases the slot
     * once the player stops or ends.
     */
    boolean[] playerLooping;
    int playerCapacity;
    int playerCount;
    /**
     * Limits for prefetchPlayer: at most maxPlayers players are prefetched at once, and
     * loadedBytes, the total size of loaded sound data, is kept within memoryLimit by closing
     * players.
     */
    public int maxPlayers;
    public int preloadedCount;
    public int memoryLimit;
    public int loadedBytes;
    boolean loopEnabled;
    boolean soundPlaying;
    String startLabel;
    String newGameLabel;
    String continueLabel;
    String helpLabel;
    String versionLabel;
    String scoresLabel;
    String settingsLabel;
    String exitLabel;
    public Command backCommand;
    public Command okCommand;
    public Command cancelCommand;
    public Command extraCommand;
    Form versionForm;
    Form helpForm;
    Form newGameForm;
    List settingsList;
    public List mainMenu;
    Image[] menuIcons;
    Thread commandThread;
    int pendingAction;
    AppMidlet midletRef;
    public final int lastColumn = 5;
    public final int columnCount = 6;
    /**
     * Indexed by tile value: an empty cell (0) has no bits, tiles 1 to 5 have one distinct bit
     * each, and the bonus tile 6 has all bits, so it matches any tile.
     */
    public final int[] tileMasks = new int[]{0, 1, 2, 4, 8, 16, -1};
    /**
     * Taken in the constructor from getWidth and getHeight, so screenHeight is always 320.
     */
    public final int screenWidth;
    public final int screenHeight;
    public final int gridWidth = 6;
    public final int visibleRows = 10;
    /**
     * Screen offset of visible board row 4, column 0; cells are 24 px square.
     */
    public int boardX;
    public int boardY;
    public int pieceCol;
    public int pieceRow;
    /**
     * Pixel position of the piece's top or left tile in board space, where pieceY / 24 is the
     * board row counting the four hidden rows 0 to 3, and pieceX / 24 the column.
     */
    public int pieceX;
    public int pieceY;
    /**
     * Pixels the piece still has to fall; updateGame moves 12 px of it per frame into pieceY while
     * no sideways slide is running.
     */
    public int pieceOffsetY;
    /**
     * -1 or 1 while the piece slides one column at 8 px per frame, 0 otherwise.
     */
    public int moveDirection;
    /**
     * Move requested by onKeysDown and applied at the next grid-aligned frame: 1 cycles the tiles,
     * 2 is left, 5 right, 6 drops one row and 8 turns the piece; -1 means none.
     */
    public int pendingMove;
    public int level;
    public int score;
    /**
     * Milliseconds between automatic one-row drops, and the countdown to the next drop.
     */
    public int dropInterval;
    public int dropTimer;
    /**
     * Millisecond countdowns of the landing cycle: a positive clearDelay ends in clearMatches, a
     * positive lockDelay ends in dropBlocks, and the piece moves only while both are 0 or less.
     */
    public int lockDelay;
    public int clearDelay;
    public int sparkCount;
    /**
     * Up to 30 sparks, each holding start x, start y, particle image index, angle and progress;
     * progress grows by 25 per frame as the spark moves toward the score.
     */
    public int[][] sparkData;
    /**
     * Number of successive clearMatches calls in the current chain that cleared cells, capped at
     * 5.
     */
    public int comboCount;
    public int piecesDropped;
    public int flashX;
    public int flashY;
    /**
     * Milliseconds since the current flash began; frames of flashImages show while it is under
     * 300, and a value of 1000 hides the flash.
     */
    public int flashTimer;
    /**
     * comboCount - 1 of the last finished chain, so -1 after a landing that cleared nothing;
     * spawnPiece uses it as the bonus-tile chance and then sets it to 0.
     */
    public int previousCombo;
    public int animTick;
    public int framesSinceLanding;
    public int highlightCount = 0;
    public long frameDelta;
    public long lastTick;
    public long nowTick;
    public Graphics backGraphics;
    public Image backBuffer;
    public Image[] blockImages;
    public Image[] flashImages;
    public Image[] particleImages;
    public Image previewFrame;
    public Image gameOverImage;
    public Image[] comboImages;
    public Image background;
    /**
     * Rows 0 to 3 lie above the visible area and rows 4 to 13 are drawn. A cell holds 0 when
     * empty, 1 to 5 for plain tiles and 6 for the bonus tile.
     */
    public byte[][] board = new byte[14][6];
    /**
     * Three tiles, listed top to bottom while vertical and left to right while horizontal.
     */
    public byte[] currentPiece = new byte[3];
    public byte[] nextPiece = new byte[3];
    public byte[] spareBytesA = new byte[1];
    public byte[] spareBytesB = new byte[1];
    public boolean gameOver;
    public boolean justLanded;
    public boolean needsRedraw;
    /**
     * Cells found in a line of three by clearMatches, rebuilt for rows 4 to 13 on each call.
     */
    public boolean[][] matchMarks = new boolean[14][6];
    /**
     * Set by spawnPiece when any cell of hidden row 3 is filled; after that updateGame stops the
     * game logic and shows gameOverImage.
     */
    public boolean topBlocked;
    public boolean horizontal;
    public boolean canInput;
    /**
     * While set, pendingMove 6 is not cleared after use, so the piece drops a row on every aligned
     * frame until a key is released.
     */
    public boolean fastDrop;
    /**
     * Makes the game-over sound play once per game.
     */
    public boolean gameOverSent;
    public FrameSprite scoreDigits;
    public FrameSprite bonusSprite;

    /**
     * Sets the viewport to the whole canvas, whose height getHeight fixes at 320.
     */
    public void bindMidlet(AppMidlet app) {
        this.midlet = app;
        this.setFullScreenMode(true);
        this.setViewport(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so a worker thread calling this
     * knows the frame has been painted when it returns.
     */
    public void flushFrame() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Exceptions from painting are reported through midlet.showError rather than passed back to
     * the caller of paint.
     */
    public void paint(Graphics graphics) {
        try {
            this.paintGame(graphics);
        } catch (Exception ex) {
            this.midlet.showError("paintFrame: " + ex);
        }
    }

    /**
     * Only a change of size drops the buffers, and ensureBuffers reallocates them at the next
     * blit; a move of the origin keeps them.
     */
    public void setViewport(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        if (width != this.bufferWidth || height != this.bufferHeight) {
            this.lineBuffer = null;
            this.pixelBuffer = null;
        }

        this.bufferWidth = width;
        this.bufferHeight = height;
    }

    /**
     * lineBuffer is created only together with a new pixelBuffer, so changing lineBufferEnabled
     * has no effect until the buffers are dropped.
     */
    protected void ensureBuffers() {
        if (this.pixelBuffer == null) {
            this.pixelBuffer = new int[this.bufferWidth * (this.bufferHeight + 1)];
            if (this.lineBufferEnabled) {
                this.lineBuffer = new int[this.bufferWidth];
            }
        }

    }

    /**
     * Copies a palette-indexed image into pixelBuffer at (dstX, dstY) plus the Graphics
     * translation, clipped to the given rectangle and to the buffer. Position and clip are in
     * screen space and made viewport-relative by subtracting originX and originY. A palette value
     * of 0 is transparent and leaves the pixel unchanged. Packed data holds two indices per byte,
     * high nibble first, in rows of (srcW + 1) / 2 bytes; unpacked data is one index per byte,
     * read as a signed byte, so its indices must be 0 to 127.
     */
    public void blitIndexed4(Graphics graphics, byte[] src, boolean packed, int srcW, int srcH, int[] palette, int dstX, int dstY, boolean flipX, boolean flipY, int clipX0, int clipY0, int clipX1, int clipY1) {
        int skipRows = 0;
        int skipCols = 0;
        int sw = srcW;
        int sh = srcH;
        int x = dstX + graphics.getTranslateX();
        int y = dstY + graphics.getTranslateY();
        int rx = x - this.originX;
        int ry = y - this.originY;
        int cx0 = clipX0 - this.originX;
        int cy0 = clipY0 - this.originY;
        int cx1 = clipX1 - this.originX;
        int cy1 = clipY1 - this.originY;
        if (cx0 < 0) cx0 = 0;
        if (cx1 > this.bufferWidth) cx1 = this.bufferWidth;
        if (cy0 < 0) cy0 = 0;
        if (cy1 > this.bufferHeight) cy1 = this.bufferHeight;
        // Clipping trims sh and sw and counts the skipped source rows and columns. For example,
        // with originX 0 and clipX0 0, dstX -3 reduces sw by 3 and gives skipCols 3 and rx 0; a
        // size that drops to 0 or below draws nothing.
        if (ry < cy0) {
            sh += ry - cy0;
            if (sh <= 0) return;
            skipRows = -(ry - cy0);
            ry = cy0;
        }
        if (ry + sh > cy1) {
            sh = cy1 - ry;
            if (sh <= 0) return;
        }
        if (rx < cx0) {
            sw += rx - cx0;
            if (sw <= 0) return;
            skipCols = -(rx - cx0);
            rx = cx0;
        }
        if (rx + sw > cx1) {
            sw = cx1 - rx;
            if (sw <= 0) return;
        }
        // idx walks pixelBuffer, and stride jumps from the end of one drawn row to the start of
        // the next.
        int idx = ry * this.bufferWidth + rx;
        int stride = this.bufferWidth - sw;
        this.ensureBuffers();
        // With a flip, each skip count becomes the index of the first source row or column to read
        // from the far end, and the loops then walk the source backwards.
        if (flipY) skipRows = srcH - 1 - skipRows;
        if (flipX) skipCols = srcW - 1 - skipCols;
        int pairs;
        if (packed) {
            // two palette indices per byte: high nibble first, low nibble second
            int leadNib = (skipCols & 1) == 1 ? 1 : 0;
            // leadNib marks a first pixel in the low nibble of its byte (odd start column) and
            // trailNib a last pixel in the high nibble (odd end column), each read from a byte of
            // its own. Example: skipCols 1 and sw 4 give leadNib 1, trailNib 1 and pairs (1 + 4 +
            // 1) >> 1 = 3, less 2, so one full byte covers columns 2 and 3.
            int trailNib = (skipCols + sw & 1) == 1 ? 1 : 0;
            int halfW = srcW + 1 >> 1;
            int rowStep;
            if (!flipX) {
                // rowStep moves srcIdx from just past the bytes read in one row to the first byte
                // of the next row, or of the previous row when flipY is set.
                pairs = (skipCols & 1) + sw + 1 >> 1;
                if (!flipY) {
                    rowStep = halfW - pairs;
                } else {
                    rowStep = -halfW - pairs;
                }
            } else {
                // Reading right to left swaps the roles of the nibbles. Example: srcW 6, sw 6 and
                // no clipping make skipCols 5 and pairs (1 - 1 + 6 + 1) >> 1 = 3 with no partial
                // bytes, so bytes 2, 1 and 0 give columns 5 down to 0; rowStep halfW + 3 then
                // moves srcIdx from -1 to byte 2 of the next row.
                pairs = 1 - (skipCols & 1) + sw + 1 >> 1;
                rowStep = (flipY ? -halfW : halfW) + pairs;
                leadNib = leadNib == 0 ? 1 : 0;
                trailNib = trailNib == 0 ? 1 : 0;
            }
            int srcIdx = skipRows * halfW + (skipCols >> 1);
            if (leadNib != 0) --pairs;
            if (trailNib != 0) --pairs;
            int row;
            int v;
            int hi;
            byte pair;
            if (!flipX) {
                for (row = sh; row > 0; --row) {
                    if (leadNib != 0) {
                        if ((v = palette[src[srcIdx++] & 15]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                    }
                    for (int count = pairs; count > 0; --count) {
                        pair = src[srcIdx++];
                        // The high nibble is used without shifting, so a packed palette must hold
                        // each high-nibble colour at 16 times its index and needs at least 241
                        // entries.
                        if ((hi = palette[pair & 240]) != 0) {
                            this.pixelBuffer[idx] = hi;
                        }
                        ++idx;
                        if ((hi = palette[pair & 15]) != 0) {
                            this.pixelBuffer[idx] = hi;
                        }
                        ++idx;
                    }
                    if (trailNib != 0) {
                        if ((v = palette[src[srcIdx++] & 240]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                    }
                    idx += stride;
                    srcIdx += rowStep;
                }
            } else {
                for (row = sh; row > 0; --row) {
                    if (leadNib != 0) {
                        if ((v = palette[src[srcIdx--] & 240]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                    }
                    for (int count = pairs; count > 0; --count) {
                        pair = src[srcIdx--];
                        if ((hi = palette[pair & 15]) != 0) {
                            this.pixelBuffer[idx] = hi;
                        }
                        ++idx;
                        if ((hi = palette[pair & 240]) != 0) {
                            this.pixelBuffer[idx] = hi;
                        }
                        ++idx;
                    }
                    if (trailNib != 0) {
                        if ((v = palette[src[srcIdx--] & 15]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                    }
                    idx += stride;
                    srcIdx += rowStep;
                }
            }
        } else {
            int rowStep;
            if (!flipX) {
                if (!flipY) {
                    rowStep = srcW - sw;
                } else {
                    rowStep = -srcW - sw;
                }
            } else {
                // Walking leftwards moves srcIdx back by sw per row, so rowStep adds sw back and
                // then moves one source row forward, or back when flipY is set.
                rowStep = (flipY ? -srcW : srcW) + sw;
            }
            int srcIdx = skipRows * srcW + skipCols;
            if (!flipX) {
                for (int row = sh; row > 0; --row) {
                    for (pairs = sw; pairs > 0; --pairs) {
                        int v;
                        if ((v = palette[src[srcIdx++]]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                    }
                    idx += stride;
                    srcIdx += rowStep;
                }
            } else {
                for (int row = sh; row > 0; --row) {
                    for (pairs = sw; pairs > 0; --pairs) {
                        int v;
                        if ((v = palette[src[srcIdx--]]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                    }
                    idx += stride;
                    srcIdx += rowStep;
                }
            }
        }
        this.dirty = true;
    }

    /**
     * Draws src stretched to dstW by dstH with nearest-neighbour sampling; clipping, transparency
     * of palette value 0 and the packed layout are as in blitIndexed4. A dstW or dstH of 0 draws
     * nothing.
     */
    public void blitScaled(Graphics graphics, byte[] src, boolean packed, int srcW, int srcH, int[] palette, int dstX, int dstY, int dstW, int dstH, boolean flipX, boolean flipY, int clipX0, int clipY0, int clipX1, int clipY1) {
        int fracX = 0;
        int fracY = 0;
        if (dstW != 0 && dstH != 0) {
            // 16.16 fixed-point source steps per destination pixel
            int stepY = srcH * 65536 / dstH;
            // Example: srcW 12 and dstW 24 give stepX 12 * 65536 / 24 = 32768, half a source pixel
            // per destination pixel, so each source column is used twice.
            int stepX = srcW * 65536 / dstW;
            int x = dstX + graphics.getTranslateX();
            int y = dstY + graphics.getTranslateY();
            int rx = x - this.originX;
            int ry = y - this.originY;
            int cx0 = clipX0 - this.originX;
            int cy0 = clipY0 - this.originY;
            int cx1 = clipX1 - this.originX;
            int cy1 = clipY1 - this.originY;
            if (cx0 < 0) cx0 = 0;
            if (cx1 > this.bufferWidth) cx1 = this.bufferWidth;
            if (cy0 < 0) cy0 = 0;
            if (cy1 > this.bufferHeight) cy1 = this.bufferHeight;
            if (ry < cy0) {
                dstH += ry - cy0;
                if (dstH <= 0) return;
                // Clipped destination rows are skipped by advancing the source position by their
                // count times the step; columns are handled the same way below.
                fracY += (cy0 - ry) * stepY;
                ry = cy0;
            }
            if (ry + dstH > cy1) {
                dstH = cy1 - ry;
                if (dstH <= 0) return;
            }
            if (rx < cx0) {
                dstW += rx - cx0;
                if (dstW <= 0) return;
                fracX += (cx0 - rx) * stepX;
                rx = cx0;
            }
            if (rx + dstW > cx1) {
                dstW = cx1 - rx;
                if (dstW <= 0) return;
            }
            int idx = ry * this.bufferWidth + rx;
            int stride = this.bufferWidth - dstW;
            if (flipX) {
                // A flip starts from the far edge: the integer part becomes srcW - 1 and the
                // fraction its maximum, the clipped offset is taken off, and the step then runs
                // backwards.
                fracX = (srcW - 1 << 16) + 65535 - fracX;
                stepX = -stepX;
            }
            if (flipY) {
                fracY = (srcH - 1 << 16) + 65535 - fracY;
                stepY = -stepY;
            }

            this.ensureBuffers();
            if (packed) {
                int halfW = srcW + 1 >> 1;
                for (int row = dstH; row > 0; --row) {
                    // fracY >> 16 is the source row. In packed data fx >> 16 is the column, bit 16
                    // of fx (its lowest bit) picks the nibble and fx >> 17 is the byte within the
                    // row.
                    int srcRow = (fracY >> 16) * halfW;
                    int fx = fracX;
                    for (int col = dstW; col > 0; --col) {
                        int v;
                        if ((fx & 0x10000) == 0) {
                            v = palette[src[srcRow + (fx >> 17)] & 240];
                        } else {
                            v = palette[src[srcRow + (fx >> 17)] & 15];
                        }
                        if (v != 0) {
                            this.pixelBuffer[idx] = v;
                        }

                        ++idx;
                        fx += stepX;
                    }
                    fracY += stepY;
                    idx += stride;
                }
            } else {
                for (int row = dstH; row > 0; --row) {
                    int srcRow = (fracY >> 16) * srcW;
                    int fx = fracX;
                    for (int col = dstW; col > 0; --col) {
                        int v;
                        if ((v = palette[src[srcRow + (fx >> 16)]]) != 0) {
                            this.pixelBuffer[idx] = v;
                        }
                        ++idx;
                        fx += stepX;
                    }
                    fracY += stepY;
                    idx += stride;
                }
            }
            this.dirty = true;
        }
    }

    public int getWidth() {
        return super.getWidth();
    }

    /**
     * Always 320, whatever the device reports; the layout in setup, screenHeight and the
     * full-canvas clips all use this value.
     */
    public int getHeight() {
        return 320;
    }

    /**
     * Empty hook; setOption calls it with index 0 when the grid option changes.
     */
    public void onToggle(int index, boolean on) {
    }

    /**
     * Lays out the loading screen: a progress bar across the middle third of the width at y 290, 6
     * px high, and a 10 by 7 marker in the bottom-right corner; a 240 px wide canvas gives a bar
     * at x 80, 80 px wide. It then rewrites several keyCodes entries, so the key table in effect
     * is the one after this call, and sizes optionStates.
     */
    public void setup(AppMidlet app) throws IOException {
        this.bindMidlet(app);
        this.sineTable = AppMidlet.readResource(5);
        this.progressX = this.getWidth() / 3;
        this.progressY = 290;
        this.progressWidth = this.getWidth() / 3;
        this.progressHeight = 6;
        this.progressColor = 89 << 16 | 92 << 8 | 242;
        this.backgroundColor = 0;
        this.markerWidth = 10;
        this.markerHeight = 7;
        this.markerX = this.getWidth() - this.markerWidth;
        this.markerY = this.getHeight() - this.markerHeight;
        this.keyCodes[0] = 47;
        this.keyCodes[1] = 47;
        this.keyCodes[3] = 47;
        this.keyCodes[7] = 47;
        this.keyCodes[9] = 47;
        this.keyCodes[13] = -11;
        this.keyCodes[14] = -7;
        this.keyCodes[15] = -6;
        this.keyCodes[21] = -8;
        this.countOptions();
    }

    /**
     * Only sfxOptionIndex is assigned here; the other three stay -1, and extraOptions follow from
     * index 1. optionStates is sized to match.
     */
    int countOptions() {
        int count = 0;
        this.sfxOptionIndex = count++;
        if (this.extraOptions != null) {
            count += this.extraOptions.length;
        }

        this.optionStates = new boolean[count];
        return count;
    }

    public boolean[] getOptionStates() {
        return this.optionStates;
    }

    /**
     * Each character of the stored "cfg" string sets one option, '1' meaning on; with nothing
     * stored, up to four options start on. Characters past the number of options are ignored, and
     * options past the end of the string keep their current value. applyOptions then sends every
     * state through setOption so the midlet flags match.
     */
    void loadOptions() {
        String saved = this.midlet.readSetting("cfg");
        if (saved == null) {
            saved = "1111";
        }

        for (int i = 0; i < Math.min(saved.length(), this.optionStates.length); ++i) {
            this.optionStates[i] = saved.charAt(i) == '1';
        }

        this.applyOptions(this.optionStates);
    }

    /**
     * Writes one '1' or '0' per option in index order, the format loadOptions reads back.
     */
    void saveOptions() {
        String saved = "";
        for (int i = 0; i < this.optionStates.length; ++i) {
            saved = saved + (this.optionStates[i] ? '1' : '0');
        }

        midlet.writeSetting("cfg", saved, true);
    }

    /**
     * Runs from the last index down, so index 0 is applied last.
     */
    public void applyOptions(boolean[] states) {
        for (int i = states.length - 1; i >= 0; --i) {
            this.updateOptionItem(i, states[i]);
        }

    }

    /**
     * Sound effects and music exclude each other: switching one on while the midlet flag of the
     * other is on switches the other off through updateOptionItem, which calls back into this
     * method for that index. Switching either off stops the players. Any index other than the four
     * named ones only stores its state.
     */
    public void setOption(int index, boolean on) {
        this.optionStates[index] = on;
        if (index == this.sfxOptionIndex) {
            this.midlet.sfxOn = on;
            if (on && this.musicOptionIndex != -1 && this.midlet.musicOn) {
                this.updateOptionItem(this.musicOptionIndex, false);
            }

            if (!on) {
                this.stopAllSounds(1);
            }
        } else if (index == this.musicOptionIndex) {
            this.midlet.musicOn = on;
            if (on && this.sfxOptionIndex != -1 && this.midlet.sfxOn) {
                this.updateOptionItem(this.sfxOptionIndex, false);
            }

            if (!on) {
                this.stopAllSounds(0);
            }
        } else if (index == this.hintsOptionIndex) {
            this.midlet.hintsOn = on;
        } else if (index == this.gridOptionIndex) {
            this.midlet.showGrid = on;
            this.onToggle(0, on);
        }
    }

    public boolean isOptionOn(int index) {
        return this.optionStates[index];
    }

    /**
     * Tries a PNG resource named from the uppercase hex id (id 26 gives "/_1A.png") and, on any
     * failure, decodes the bytes from AppMidlet.readResource(id). IOException is thrown only when
     * both sources fail.
     */
    public Image loadImage(int id) throws IOException {
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception ex) {
            byte[] bytes = AppMidlet.readResource(id);
            if (bytes != null) {
                return Image.createImage(bytes, 0, bytes.length);
            } else {
                throw new IOException();
            }
        }
    }

    /**
     * Called by run for every thread except the command thread, and acts according to which thread
     * field the caller matches; a thread that matches neither returns at once.
     */
    public void threadLoop() {
        Thread current = Thread.currentThread();
        if (current == this.loaderThread) {
            // Assets are loaded only on the first loader run. loaded stays false if loadGameAssets
            // throws, and the loading screen then ignores keys.
            if (!this.loaded) {
                this.loadSplashImages();

                try {
                    this.loadGameAssets();
                    this.loaded = true;
                } catch (Exception ex) {
                }

                if (this.quitCommand != null) {
                    this.addCommand(this.quitCommand);
                }
            }

            // Blinks the marker every 250 ms until changeState or pauseThreads replaces or clears
            // loaderThread.
            while (Thread.currentThread() == this.loaderThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                }
                this.blinkPhase = !this.blinkPhase;
                this.flushFrame();
            }
        } else if (current == this.renderThread) {
            // Done under the canvas lock because paintLoading, which is synchronized, reads these
            // images; it checks each for null, so later loading screens simply skip them.
            synchronized (this) {
                this.markerImage = null;
                this.progressImage = null;
                System.gc();
            }
            this.renderLoop();
        }
    }

    /**
     * Percent from 0 to 100; the repaint is synchronous, so the bar advances while loadGameAssets
     * runs on the loader thread.
     */
    public void setLoadProgress(int progress) {
        this.loadProgress = progress;
        this.flushFrame();
    }

    public void paintOverlay(Graphics graphics) {
    }

    private final void drawSplash(Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, 20);
        }
    }

    /**
     * The splash is drawn on the first paint after it is set and then released, so later paints
     * draw only the bar or the marker. The fill is (loadProgress - 1) * progressWidth / 100: with
     * progressWidth 80, progress 50 fills 39 px. Once loading is done, progressImage, cut from the
     * splash, is drawn over the bar.
     */
    public synchronized void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 7 || this.state == 9) {
            if (this.splashImage != null) {
                this.drawSplash(graphics);
                this.splashImage = null;
            }

            if (this.loaded) {
                if (this.progressImage != null) {
                    graphics.drawImage(this.progressImage, this.progressX, this.progressY, 20);
                }

                this.drawMarker(graphics);
            } else if (this.loadProgress > 0) {
                graphics.setColor(this.progressColor);
                graphics.fillRect(this.progressX, this.progressY, (this.loadProgress - 1) * this.progressWidth / 100, this.progressHeight);
                graphics.setColor(this.backgroundColor);
                graphics.drawRect(this.progressX, this.progressY, this.progressWidth - 1, this.progressHeight - 1);
            }
        } else {
            this.paintOverlay(graphics);
        }

    }

    /**
     * While blinkPhase is true, draws a five-line downward triangle with a 1 px shadow in the
     * background colour; otherwise markerImage restores the area.
     */
    public void drawMarker(Graphics graphics) {
        // Besides blinkPhase, the triangle needs pauseCommand to be null; once pauseCommand is
        // set, only markerImage is drawn.
        if (this.blinkPhase && this.pauseCommand == null) {
            for (int i = 0; i < 5; ++i) {
                graphics.setColor(this.backgroundColor);
                graphics.drawLine(this.markerX + i + 1, this.markerY + i + 1, this.markerX + 9 - i, this.markerY + i + 1);
                graphics.setColor(this.progressColor);
                graphics.drawLine(this.markerX + i, this.markerY + i, this.markerX + 8 - i, this.markerY + i);
            }
        } else if (this.markerImage != null) {
            graphics.drawImage(this.markerImage, this.markerX, this.markerY, 20);
        }

    }

    /**
     * Shows image 0 for 2 s, then image 2 as the splash. progressImage and markerImage are cut from
     * image 2 at their own screen positions, so drawing them later paints that part of the splash
     * back.
     */
    public void loadSplashImages() {
        // A missing image 0 skips the 2 s pause. A failure in the second block leaves in place
        // whatever images were made before it.
        try {
            this.splashImage = this.loadImage(0);
            this.flushFrame();
            Thread.sleep(2000L);
        } catch (Exception ex) {
        }

        try {
            this.splashImage = this.loadImage(2);
            this.progressImage = Image.createImage(this.progressWidth, this.progressHeight);
            Graphics graphics = this.progressImage.getGraphics();
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, this.progressWidth, this.progressHeight);
            graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.progressX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.progressY, 20);
            this.markerImage = Image.createImage(this.markerWidth, this.markerHeight);
            Graphics markerGraphics = this.markerImage.getGraphics();
            markerGraphics.setColor(this.backgroundColor);
            markerGraphics.fillRect(0, 0, this.markerWidth, this.markerHeight);
            markerGraphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.markerX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.markerY, 20);
            this.flushFrame();
        } catch (Exception ex) {
        }

    }

    /**
     * The midlet's rank for the current score; renderLoop passes it straight to changeState as the
     * next state.
     */
    public int rankOfScore() {
        return this.midlet.rankForScore(this.getScore());
    }

    /**
     * Runs on the render thread until renderThread no longer refers to the current thread.
     */
    public void renderLoop() {
        this.lastFrameTime = System.currentTimeMillis();
        // pendingState 2 means the canvas was hidden during play; unless restoreRequested is set,
        // the game is not resumed and menu state 8 is shown instead.
        if (this.pendingState == 2) {
            this.pendingState = -1;
            if (!restoreRequested) {
                this.changeState(8);
                return;
            }

            restoreRequested = false;
        }

        while (Thread.currentThread() == this.renderThread) {
            long now = System.currentTimeMillis();
            long delta = now - this.lastFrameTime;
            this.lastFrameTime = now;
            this.elapsedTime += delta;
            // Example: elapsedTime 600 gives 600 / 250 = 2, an even number, so blinkPhase is true;
            // it flips every 250 ms.
            this.blinkPhase = (this.elapsedTime / 250L & 1L) == 0L;
            // changeState sets savedState to the state it leaves, and it is overwritten with 1
            // afterwards, so back from the next screen leads to the main menu.
            if (exitRequested) {
                this.changeState(this.rankOfScore());
                this.savedState = 1;
                return;
            }

            try {
                this.updateGame(delta);
            } catch (Exception ex) {
                this.midlet.showError("updateGame: " + ex);
                return;
            }

            // Pressed bits last one frame: they are cleared once updateGame has seen them.
            this.keysPressed = 0L;
            this.flushFrame();

            try {
                // Sleeps for what is left of frameDelay, but at least 5 ms: with frameDelay 50, a
                // 20 ms frame sleeps 30 ms and a 48 ms frame sleeps 5 ms. Without a delay the
                // thread only yields.
                if (this.frameDelay > 0) {
                    Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }

    }

    public int getState() {
        return this.state;
    }

    /**
     * isCurrentCanvas records whether this canvas was the last thing shown; pauseThreads acts only
     * while it is true.
     */
    public void showDisplayable(Displayable next) {
        Display display = Display.getDisplay(this.midlet);
        this.currentDisplayable = next;
        this.isCurrentCanvas = next == this;
        if (display != null) {
            display.setCurrent(next);
        }

    }

    /**
     * States: 1 and 8 are the main menu (1 also swaps quitCommand for pauseCommand), 2 the game, 3
     * scores, 4 help, 5 version, 6 settings, 7 loading, and 9 loading with splash image -1. Case 1
     * falls through to 8, and case 9 to 7. savedState keeps the previous state for back commands.
     */
    public void changeState(int newState) {
        // savedState records the state being left, the target of later back commands, before any
        // case can change state.
        this.savedState = this.state;
        // Clearing the thread fields ends the loader and render loops after their current pass.
        this.stopThreads();
        this.keysPressed = 0L;
        this.keysHeld = 0L;
        exitRequested = false;
        switch (newState) {
            case 1:
                if (this.quitCommand != null) {
                    this.removeCommand(this.quitCommand);
                    this.addCommand(this.pauseCommand);
                }
            case 8:
                this.splashImage = null;
                this.buildMainMenu();
                this.leaveGame();
                break;
            case 2:
                // On the first entry after a reset or exit, hasSaveGame chooses between a fresh
                // board and the onEnter hook; later entries resume the current board.
                if (!this.started) {
                    if (!this.hasSaveGame()) {
                        this.resetGame();
                    } else {
                        this.onEnter();
                    }
                }

                // Back from the game leads to menu state 8.
                this.savedState = 8;
                this.showGame();
                this.started = true;
                this.startRenderThread();
                break;
            case 3:
                this.showScores();
                break;
            case 4:
                this.showHelp();
                break;
            case 5:
                this.showVersion();
                break;
            case 6:
                this.showSettings();
                break;
            case 9:
                try {
                    this.splashImage = this.loadImage(-1);
                } catch (Exception ex) {
                }

                // state is set early so the flushFrame below paints the new splash through
                // paintLoading, which draws it only in states 7 and 9.
                this.state = newState;
                this.flushFrame();
            case 7:
                this.showDisplayable(this);
                this.loaderThread = new Thread(this);
                this.loaderThread.start();
                break;
            default:
                break;
        }

        // Every case, including the default for unknown codes, ends by storing the new state.
        this.state = newState;
    }

    public void onEnter() {
    }

    public void handleKeys(long keys) {
        this.handleStateKeys(keys);
    }

    public void onKeysHeld(long keys) {
    }

    /**
     * On the loading screen, any mapped key moves on to menu state 1 once loading has finished.
     * During play, a mask with bit 13 or bit 14 leaves for the menu; handlePauseKey sends bit 14
     * for the pause and quit commands.
     */
    public void handleStateKeys(long keys) {
        if (this.state == 7 || this.state == 9) {
            if (this.loaded) {
                this.changeState(1);
            }
        } else if (this.state == 2 && ((keys & 16384L) > 0L || (keys & 8192L) > 0L)) {
            this.changeState(8);
        }
    }

    /**
     * Sets bit i for every keyCodes entry equal to keyCode, and for indices below 12 also ORs in
     * keyFlags[i]. Example: code -5 matches indices 20 and 21 and gives 1048576 | 2097152, whose
     * 1048576 bit makes onKeysDown request move 8; code -3 matches index 16 and gives 65536, a
     * left move. An unmatched code gives 0.
     */
    int keyToMask(int keyCode) {
        int mask = 0;

        int i;
        for (i = 0; i < this.keyCodes.length; ++i) {
            if (keyCode == this.keyCodes[i]) {
                mask |= bitValues[i];
            }
        }

        for (i = 0; i < this.keyFlags.length; ++i) {
            if (keyCode == this.keyCodes[i]) {
                mask |= this.keyFlags[i];
            }
        }

        return mask;
    }

    /**
     * Keys with no mapping give mask 0 and skip onKeysDown.
     */
    public void keyPressed(int keyCode) {
        int mask = this.keyToMask(keyCode);
        this.keysPressed |= mask;
        this.keysHeld |= mask;

        if (mask != 0) this.onKeysDown(mask);
    }

    /**
     * Clears only the held bits; bits already in keysPressed remain until the frame ends.
     */
    public void keyReleased(int keyCode) {
        int mask = this.keyToMask(keyCode);
        this.keysHeld &= ~mask;

        if (mask != 0) this.onKeysUp(mask);
    }

    public void keyRepeated(int keyCode) {
    }

    /**
     * The new thread enters run and then threadLoop, which recognises it as renderThread and runs
     * renderLoop.
     */
    void startRenderThread() {
        this.renderThread = new Thread(this);
        this.renderThread.setPriority(Thread.MIN_PRIORITY);
        this.renderThread.start();
    }

    public void resumeState() {
        this.changeState(this.savedState);
    }

    /**
     * No thread is interrupted: each loop compares the current thread with its field and ends once
     * the field no longer refers to it.
     */
    public void stopThreads() {
        this.renderThread = null;
        this.loaderThread = null;
    }

    public void exitApp() {
        this.midlet.destroyApp(true);
    }

    /**
     * Restarts what pauseThreads stopped: a loader thread for the loading states, or a render
     * thread for play, where renderLoop then decides between resuming and the menu.
     */
    public void resumeThreads() {
        if (this.pendingState != 7 && this.pendingState != 9) {
            if (this.pendingState == 2 && this.renderThread == null) {
                this.startRenderThread();
            }
        } else {
            this.loaderThread = new Thread(this);
            this.loaderThread.start();
            this.pendingState = -1;
        }

    }

    /**
     * pendingState is recorded only while the canvas is current, so a second hide does not
     * overwrite it.
     */
    public void pauseThreads() {
        if (this.isCurrentCanvas) {
            this.stopThreads();
            this.pendingState = this.state;
            this.isCurrentCanvas = false;
        }

    }

    /**
     * With enterScore the state change is left to the render loop's next frame; otherwise menu
     * state 1 is entered at once. Clearing started makes the next entry into play start a new
     * board.
     */
    public void requestExit(boolean enterScore) {
        this.started = false;
        if (enterScore) {
            exitRequested = true;
        } else {
            this.changeState(1);
        }

    }

    public void handlePauseKey(Command command, Displayable displayable) {
        if (command == this.pauseCommand || command == this.quitCommand) {
            this.handleStateKeys(16384L);
        }

    }

    /**
     * The sound cache starts with room for 5 slots, one prefetched player at a time and 32000
     * bytes of loaded sound data; loopEnabled makes evicted players deallocate rather than close.
     */
    public void startMidlet(AppMidlet app) throws IOException {
        this.setup(app);
        this.midlet = app;
        this.resizePlayers(5);
        this.maxPlayers = 1;
        this.loopEnabled = true;
        this.memoryLimit = 32000;
    }

    public void playSound(int group, int id) {
        this.playSoundLooped(group, id, 1, false);
    }

    public void playSoundLooped(int group, int id, int loops, boolean loop) {
        this.playSoundAtVolume(group, id, loops, loop, 100);
    }

    /**
     * Group 0 needs musicOn, groups 1 and up need sfxOn, and negative groups such as the game's -1
     * need either flag; for example group -1 with music off and effects on plays. All players are
     * stopped first, so one sound plays at a time, and any failure is swallowed.
     */
    public void playSoundAtVolume(int group, int id, int loops, boolean loop, int volume) {
        if ((group != 0 || this.midlet.musicOn) && (group < 1 || this.midlet.sfxOn) && (this.midlet.musicOn || this.midlet.sfxOn)) {
            try {
                this.silence();
                int slot = this.openPlayer(id);
                this.playerLooping[slot] = loop;
                this.players[slot].setLoopCount(loops);

                try {
                    ((VolumeControl) this.players[slot].getControl("VolumeControl")).setLevel(volume);
                } catch (Exception ex) {
                }

                try {
                    // Rewinds a cached player that has been played before.
                    this.players[slot].setMediaTime(0L);
                } catch (Exception ex) {
                }

                this.players[slot].start();
                // Use counts rank players for eviction in prefetchPlayer, where the least-used
                // goes first.
                ++this.playerUseCounts[slot];
                this.soundPlaying = true;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops every cached player, whatever the group value, and clears soundPlaying.
     */
    public void stopAllSounds(int group) {
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (MediaException ex) {
                }
            }
        }

        this.soundPlaying = false;
    }

    public void silence() {
        this.stopAllSounds(0);
    }

    /**
     * On end, stop, device loss or close, the slot of the reporting player is found by identity.
     * If that slot was marked through the loop flag it is released once; soundPlaying is cleared
     * in every case.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event.equals(PlayerListener.CLOSED)) {
            int i;
            for (i = 0; i < this.playerCount && this.players[i] != player; ++i) {
            }

            if (i < this.playerCount && this.playerLooping[i]) {
                this.playerLooping[i] = false;
                this.releasePlayer(this.playerIds[i]);
            }

            this.soundPlaying = false;
        }
    }

    /**
     * Returns the slot for sound id, reusing a slot that already holds the id or taking a new one
     * with a use count of 0. The bytes are loaded once per slot and kept as a ByteArrayInputStream
     * that is rewound before each use.
     */
    public int openPlayer(int id) throws MediaException, IOException {
        int slot = this.findPlayerIndex(id);
        if (slot == -1) {
            slot = this.allocatePlayerSlot();
            this.playerIds[slot] = (short) id;
            this.playerUseCounts[slot] = 0;
        }

        int type;
        byte[] bytes;
        if (this.streams[slot] == null) {
            // readResource is tried first. If it has nothing, files named "/_<hex id>.<ext>" are
            // tried in the order of extensions (id 160 first tries "/_A0.mid"), and the first hit
            // fixes the format. Data from readResource takes its format index from
            // midlet.getBudgetTier() - 3, which must fall in 0 to 5 to index mimeTypes.
            bytes = AppMidlet.readResource(id);
            if (bytes == null) {
                for (type = 0; type < extensions.length; ++type) {
                    bytes = AppMidlet.readFileBytes("/_" + Integer.toHexString(id).toUpperCase() + "." + extensions[type]);
                    if (bytes != null) {
                        break;
                    }
                }

                if (bytes == null) {
                    throw new IOException();
                }
            } else {
                type = this.midlet.getBudgetTier() - 3;
            }

            // loadedBytes counts every loaded stream toward memoryLimit.
            this.loadedBytes += bytes.length;
            this.streams[slot] = new ByteArrayInputStream(bytes);
            this.streamTypes[slot] = type;
        }

        this.streams[slot].reset();
        // A slot's Player is created once and kept; closePlayer may null it, in which case a new
        // one is made here on the next play.
        if (this.players[slot] == null) {
            this.players[slot] = Manager.createPlayer(this.streams[slot], mimeTypes[this.streamTypes[slot]]);
            this.players[slot].addPlayerListener(this);
        }

        this.prefetchPlayer(slot);
        return slot;
    }

    /**
     * Closes the player, drops its stream and frees the slot with id 0. playerCount shrinks only
     * when the freed slot is the last one; freed slots in the middle are reused by
     * allocatePlayerSlot.
     */
    public void releasePlayer(int id) {
        int slot = this.findPlayerIndex(id);
        if (slot != -1) {
            try {
                this.closePlayer(slot, false);
                this.streams[slot] = null;
                this.playerIds[slot] = 0;
                if (slot == this.playerCount - 1) {
                    --this.playerCount;
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Replaces all six parallel arrays with new ones of the given capacity and copies the first
     * playerCount entries; on the first call the arrays are null and nothing is copied.
     */
    private void resizePlayers(int capacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldLooping = this.playerLooping;
        short[] oldIds = this.playerIds;
        short[] oldUseCounts = this.playerUseCounts;
        InputStream[] oldStreams = this.streams;
        int[] oldTypes = this.streamTypes;
        this.players = new Player[capacity];
        this.playerIds = new short[capacity];
        this.playerLooping = new boolean[capacity];
        this.playerUseCounts = new short[capacity];
        this.streams = new InputStream[capacity];
        this.streamTypes = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldLooping, 0, this.playerLooping, 0, this.playerCount);
            System.arraycopy(oldIds, 0, this.playerIds, 0, this.playerCount);
            System.arraycopy(oldUseCounts, 0, this.playerUseCounts, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
            System.arraycopy(oldTypes, 0, this.streamTypes, 0, this.playerCount);
        }

        this.playerCapacity = capacity;
    }

    /**
     * Linear search of the used slots; returns -1 when the id is not cached.
     */
    private int findPlayerIndex(int id) {
        int i;
        for (i = 0; i < this.playerCount && this.playerIds[i] != id; ++i) {
        }

        if (i < this.playerCount) {
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Returns the first used slot whose id is 0 or less, or else appends a slot, growing capacity
     * by 5 when it is full. Example: with capacity 5 and five busy slots, the arrays grow to 10
     * and slot 5 is returned.
     */
    private int allocatePlayerSlot() {
        int i;
        for (i = 0; i < this.playerCount && this.playerIds[i] > 0; ++i) {
        }

        if (i == this.playerCount) {
            if (this.playerCount == this.playerCapacity) {
                this.resizePlayers(this.playerCapacity + 5);
            }

            ++this.playerCount;
        }

        return i;
    }

    /**
     * Before prefetching, other players are evicted least-used first until fewer than maxPlayers
     * are prefetched and loadedBytes fits memoryLimit. While over the memory limit, any player may
     * be evicted. If nothing can be evicted, the player is left unprefetched.
     */
    private void prefetchPlayer(int slot) {
        // Players already prefetched or started are left as they are. Example: with maxPlayers 1
        // and one other prefetched player whose use count is 3, that player is the only candidate;
        // closePlayer lowers preloadedCount to 0, the loop ends, and this player is prefetched,
        // raising the count back to 1.
        int playerState = this.players[slot].getState();
        if (playerState != Player.PREFETCHED && playerState != Player.STARTED) {
            // evict the least used players until there is room for another prefetched one
            while (this.preloadedCount >= this.maxPlayers || this.loadedBytes > this.memoryLimit) {
                int victim = -1;
                int bestUse = Integer.MAX_VALUE;

                for (int j = 0; j < this.playerCount; ++j) {
                    if (slot != j && this.players[j] != null) {
                        int otherState = this.players[j].getState();
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || this.loadedBytes > this.memoryLimit) && this.playerUseCounts[j] < bestUse) {
                            victim = j;
                            bestUse = this.playerUseCounts[j];
                        }
                    }
                }

                if (victim == -1) {
                    return;
                }

                this.closePlayer(victim, this.loopEnabled);
            }

            try {
                // A failed prefetch leaves preloadedCount unchanged.
                this.players[slot].prefetch();
                ++this.preloadedCount;
            } catch (Exception ex) {
            }

        }
    }

    /**
     * keepAlive stops and deallocates the player but keeps the object in its slot for reuse;
     * otherwise the player is closed and removed. While loadedBytes is over memoryLimit, the
     * player is always closed and its stream dropped, subtracting the full stream length: 35000
     * loaded bytes and a 4000-byte stream leave 31000.
     */
    private void closePlayer(int slot, boolean keepAlive) {
        int playerState = this.players[slot].getState();
        if (playerState == Player.PREFETCHED || playerState == Player.STARTED) {
            --this.preloadedCount;
        }

        if (this.loadedBytes > this.memoryLimit) {
            keepAlive = false;
        }

        if (keepAlive) {
            try {
                this.players[slot].stop();
                this.players[slot].deallocate();
            } catch (Exception ex) {
            }
        } else {
            this.players[slot].close();
            this.players[slot] = null;
        }

        if (this.loadedBytes > this.memoryLimit) {
            try {
                this.streams[slot].reset();
                this.loadedBytes -= this.streams[slot].available();
                this.streams[slot] = null;
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Runs startMidlet, which also runs setup, then builds the commands, labels, forms and the
     * seven menu icons from image ids 6 to 12; a missing icon stays null. Icons 5 and 6 serve as
     * the off and on marks in the settings list.
     */
    public void loadResources(AppMidlet app) throws IOException {
        this.startMidlet(app);
        this.buildCommands();
        this.continueLabel = app.labels[1];
        this.helpLabel = app.labels[3];
        this.scoresLabel = app.labels[2];
        this.exitLabel = app.labels[10];
        this.settingsLabel = app.labels[20];
        this.newGameLabel = app.labels[34];
        this.buildNewGameForm();
        this.menuIcons = new Image[7];

        int i;
        for (i = 0; i < this.menuIcons.length; ++i) {
            this.menuIcons[i] = this.loadImageOrNull(6 + i);
        }

        this.buildHelpForm(app.labels[39]);
        this.versionLabel = app.labels[11];
        this.versionForm = new Form(app.labels[11]);
        this.versionForm.append(app.labels[36] + app.getAppProperty("MIDlet-Version") + "\n(2004/12/21 16:19h)");
        this.versionForm.setCommandListener(this);
        this.versionForm.addCommand(this.backCommand);
    }

    public void buildNewGameForm() {
        this.newGameForm = new Form(this.midlet.labels[34]);
        this.newGameForm.append(this.midlet.labels[35]);
        this.newGameForm.addCommand(this.okCommand);
        this.newGameForm.addCommand(this.cancelCommand);
        this.newGameForm.setCommandListener(this);
    }

    public void buildCommands() {
        // Cancel and back share one label but are separate objects.
        this.okCommand = new Command(this.midlet.labels[32], Command.OK, 0);
        this.cancelCommand = new Command(this.midlet.labels[13], Command.BACK, 0);
        this.backCommand = new Command(this.midlet.labels[13], Command.BACK, 0);
    }

    /**
     * The menu is rebuilt on each visit because its entries depend on started and hasSaveGame. The
     * start entry uses labels[1], [14] or [28]. newGameLabel opens the confirmation form.
     */
    public void buildMainMenu() {
        boolean hasSave = this.hasSaveGame();
        int i;
        this.mainMenu = new List(this.midlet.labels[40], List.IMPLICIT);
        // commandAction matches menu entries by reference against startLabel, so the chosen label
        // object is kept in this field.
        this.startLabel = this.midlet.labels[this.started ? 1 : (hasSave ? 14 : 28)];
        this.mainMenu.append(this.startLabel, this.menuIcons[0]);
        if (hasSave || this.started) {
            this.mainMenu.append(this.newGameLabel, this.menuIcons[0]);
        }

        Vector extra = this.getExtraMenuItems();
        if (extra != null) {
            // entries come in triples: label, icon, visibility flags
            for (i = 0; i < extra.size() / 3; ++i) {
                // Flag bit 1 shows an entry before a game has started and bit 2 once one has; with
                // both bits the entry is always shown.
                int flags = (Integer) extra.elementAt(i * 3 + 2);
                if (!this.started && (flags & 1) == 1 || this.started && (flags & 2) == 2) {
                    this.mainMenu.append((String) extra.elementAt(i * 3), (Image) extra.elementAt(i * 3 + 1));
                }
            }
        }

        this.mainMenu.append(this.helpLabel, this.menuIcons[1]);
        this.mainMenu.append(this.settingsLabel, this.menuIcons[2]);
        this.mainMenu.append(this.scoresLabel, this.menuIcons[3]);
        // The version entry reuses menuIcons[1], the help icon.
        this.mainMenu.append(this.versionLabel, this.menuIcons[1]);

        this.mainMenu.append(this.exitLabel, this.menuIcons[4]);
        this.mainMenu.setCommandListener(this);
        if (this.extraCommand != null) {
            this.mainMenu.addCommand(this.extraCommand);
        }
    }

    /**
     * Hook; it returns null here, so no extra entries are added.
     */
    public Vector getExtraMenuItems() {
        return null;
    }

    /**
     * Any failure gives null, which List.append accepts as an entry without an icon.
     */
    Image loadImageOrNull(int id) {
        try {
            return this.loadImage(id);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Lists midlet.scoreCount entries as "rank. name value", one per line, in a form that is
     * rebuilt on each visit.
     */
    public void showScores() {
        Form form = new Form(this.midlet.labels[2]);
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < this.midlet.scoreCount; ++i) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(this.midlet.scoreNames[i]);
            buffer.append(" ");
            buffer.append(this.midlet.scoreValues[i]);
            buffer.append("\n");
        }

        form.append(buffer.toString());
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.showDisplayable(form);
    }

    public void buildHelpForm(String text) {
        this.helpForm = new Form(this.midlet.labels[3]);
        this.helpForm.append(text);
        this.helpForm.setCommandListener(this);
        this.helpForm.addCommand(this.backCommand);
    }

    public void showMainMenu() {
        this.showDisplayable(this.mainMenu);
    }

    public void showGame() {
        this.showDisplayable(this);
    }

    public void showHelp() {
        this.showDisplayable(this.helpForm);
    }

    public void showVersion() {
        this.showDisplayable(this.versionForm);
    }

    /**
     * Rows are appended in option-index order, so row i matches optionStates[i] as long as the
     * present options occupy the lowest indices. After a 100 ms pause the stored states are
     * applied again, which sets each row's on or off icon.
     */
    public void showSettings() {
        this.settingsList = new List(this.midlet.labels[20], List.IMPLICIT);
        if (this.sfxOptionIndex != -1) {
            this.settingsList.append(this.midlet.labels[4], null);
        }

        if (this.musicOptionIndex != -1) {
            this.settingsList.append(this.midlet.labels[5], null);
        }

        if (this.hintsOptionIndex != -1) {
            this.settingsList.append(this.midlet.labels[6], null);
        }

        if (this.gridOptionIndex != -1) {
            this.settingsList.append(this.midlet.labels[7], null);
        }

        if (this.extraOptions != null) {
            for (int i = 0; i < this.extraOptions.length; ++i) {
                this.settingsList.append(this.extraOptions[i], null);
            }
        }

        this.settingsList.setCommandListener(this);
        this.settingsList.addCommand(this.backCommand);
        this.showDisplayable(this.settingsList);

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
        }

        this.applyOptions(this.optionStates);
    }

    /**
     * Applies the option, then replaces row index of settingsList, when that list exists, with the
     * same text and icon 6 for on or icon 5 for off; the row index is taken to equal the option
     * index.
     */
    public void updateOptionItem(int index, boolean on) {
        this.setOption(index, on);
        if (this.settingsList != null) {
            String label = this.settingsList.getString(index);
            this.settingsList.set(index, label, on ? this.menuIcons[6] : this.menuIcons[5]);
        }

    }

    public void onExtraCommand(String label) {
    }

    /**
     * Back and cancel return to savedState. OK on the new-game form resets the board and starts
     * play, and OK anywhere else goes to menu state 1. State changes go through startAction, which
     * runs changeState on a separate thread.
     */
    public void commandAction(Command command, Displayable displayable) {
        this.handlePauseKey(command, displayable);
        if (command == this.backCommand || command == this.cancelCommand) {
            this.startAction(this.savedState);
        } else if (command == this.okCommand) {
            if (displayable == this.newGameForm) {
                this.resetGame();
                this.started = true;
                this.startAction(2);
            } else {
                this.changeState(1);
            }
        }

        // mainMenu and settingsList are IMPLICIT lists, so a selection arrives as
        // List.SELECT_COMMAND.
        if (displayable == this.settingsList && command == List.SELECT_COMMAND) {
            // Selecting a settings row flips the option with the same index.
            int selected = this.settingsList.getSelectedIndex();
            this.updateOptionItem(selected, !this.isOptionOn(selected));
        } else if (displayable == this.mainMenu) {
            String label = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
            // Entries are matched by reference against the stored label objects, in this order;
            // any other entry goes to onExtraCommand.
            if (label == this.startLabel) {
                this.startAction(2);
            } else if (label == this.newGameLabel) {
                // The new-game form is shown directly rather than through changeState, so
                // savedState is set here for its back and cancel.
                this.savedState = 1;
                this.showDisplayable(this.newGameForm);
            } else if (label == this.helpLabel) {
                this.startAction(4);
            } else if (label == this.scoresLabel) {
                this.startAction(3);
            } else if (label == this.versionLabel) {
                this.startAction(5);
            } else if (label == this.settingsLabel) {
                this.startAction(6);
            } else if (label == this.exitLabel) {
                this.exitApp();
            } else {
                this.onExtraCommand(label);
            }
        }

    }

    /**
     * Stores the target for run; the new thread enters run, which recognises it as commandThread
     * and calls changeState(pendingAction).
     */
    void startAction(int action) {
        this.pendingAction = action;
        this.commandThread = new Thread(this);
        this.commandThread.start();
    }

    /**
     * Entry point of every worker thread of this canvas: the command thread performs one state
     * change, and the loader and render threads go on to threadLoop.
     */
    public void run() {
        if (Thread.currentThread() == this.commandThread) {
            this.changeState(this.pendingAction);
        } else {
            this.threadLoop();
        }

    }

    public void loadMidlet(AppMidlet app) throws IOException {
        this.loadResources(app);
    }

    /**
     * Start of the set-up chain from the constructor: loadMidlet, loadResources, startMidlet,
     * setup and bindMidlet.
     */
    public void attachMidlet(AppMidlet app) throws IOException {
        this.loadMidlet(app);
        this.midletRef = app;
    }

    /**
     * Always false here, so the first entry into play resets the board.
     */
    public boolean hasSaveGame() {
        return false;
    }

    /**
     * Empties the whole board and calls spawnPiece twice: the first call fills nextPiece, and the
     * second moves it into currentPiece and draws a new next piece. flashTimer 1000 keeps the
     * flash hidden, and lastTick 10 ms in the past makes the first frameDelta about 10 ms.
     */
    public void resetGame() {
        this.flashTimer = 1000;
        this.gameOverSent = false;
        this.gameOver = false;
        this.topBlocked = false;
        this.pendingMove = -1;
        this.fastDrop = false;
        this.level = 1;
        this.score = 0;
        this.piecesDropped = 0;
        this.dropInterval = 1500;
        this.dropTimer = 1500;
        this.needsRedraw = true;

        for (int i = 0; i < 14; ++i) {
            for (int j = 0; j < 6; ++j) {
                this.board[i][j] = 0;
            }
        }

        this.spawnPiece();
        this.spawnPiece();
        this.canInput = true;
        this.lastTick = System.currentTimeMillis() - 10L;
        System.gc();
    }

    /**
     * Advances one frame of play and redraws backBuffer. The logic is a cycle: the piece moves
     * until it lands; lockDelay 1 calls dropBlocks on the next frame, which sets clearDelay 500;
     * clearMatches then either clears cells, setting lockDelay 1000 for another drop, or ends the
     * chain so the next piece moves. Time comes from its own clock, frameDelta, measured since
     * lastTick.
     */
    public void updateGame(long delta) {
        this.nowTick = System.currentTimeMillis();
        this.frameDelta = this.nowTick - this.lastTick;
        this.lastTick = this.nowTick;
        // Once 300 ms have passed since the last flash, each frame in which AppMidlet.randomInt(5)
        // returns 0 picks a random visible cell and, if it is filled, flashes near it. pieceCol
        // and pieceRow serve as scratch here; the moving branch recomputes them from pieceX and
        // pieceY before reading them.
        this.flashTimer = (int) (this.flashTimer + this.frameDelta);
        if (this.flashTimer > 300) {
            if (AppMidlet.randomInt(5) == 0) {
                this.pieceCol = AppMidlet.randomInt(6);
                this.pieceRow = AppMidlet.randomInt(10);
                if (this.board[4 + this.pieceRow][this.pieceCol] != 0) {
                    this.flashX = this.boardX + this.pieceCol * 24 + AppMidlet.randomInt(8) - 4;
                    this.flashY = this.boardY + this.pieceRow * 24 + AppMidlet.randomInt(8) - 4;
                    this.flashTimer = 0;
                }
            }
        }

        if (!this.topBlocked) {
            if (this.clearDelay > 0) {
                this.clearDelay = (int) (this.clearDelay - this.frameDelta);
                if (this.clearDelay <= 0) {
                    if (this.clearMatches()) {
                        this.needsRedraw = true;
                    } else {
                        // A chain that cleared n times leaves previousCombo at n - 1, which the
                        // spawn at the next landing uses as the bonus-tile chance.
                        this.previousCombo = this.comboCount - 1;
                        this.comboCount = 0;
                        // Every eighth landing raises the level at the end of its chain. Levels up
                        // to 17 take the interval from 2700 - (32 * level + 16 * sineTable[4 *
                        // level]); level 18 and above use 130 ms.
                        if (this.piecesDropped == 8) {
                            this.playSound(-1, 164);
                            this.piecesDropped = 0;
                            this.level = Math.min(this.level + 1, 99);
                            if (this.level < 18) {
                                this.dropInterval = 2700 - ((this.level << 5) + (this.sineTable[this.level << 2] << 4));
                            } else {
                                this.dropInterval = 130;
                            }

                            this.needsRedraw = true;
                        }
                    }
                }
            } else if (this.lockDelay > 0) {
                this.lockDelay = (int) (this.lockDelay - this.frameDelta);
                if (this.lockDelay <= 0) {
                    this.dropBlocks();
                    this.needsRedraw = true;
                }
            } else {
                // The timer runs only once pieceY reaches 72; a new piece starts at pieceY 0 with
                // 72 px to fall, which takes 6 frames at 12 px.
                if (this.pieceY >= 72) {
                    this.dropTimer = (int) (this.dropTimer - this.frameDelta);
                    if (this.dropTimer < 0) {
                        this.dropTimer = this.dropInterval;
                        this.pieceOffsetY += 24;
                    }
                }

                // Vertical motion pauses while a sideways slide runs; a slide covers one column in
                // 3 frames of 8 px.
                if (this.moveDirection == 0) {
                    if (this.pieceOffsetY > 0) {
                        this.pieceOffsetY -= 12;
                        this.pieceY += 12;
                    }
                } else if (this.moveDirection < 0) {
                    this.pieceX -= 8;
                } else if (this.moveDirection > 0) {
                    this.pieceX += 8;
                }

                this.pieceCol = this.pieceX / 24;
                this.pieceRow = this.pieceY / 24;
                // pending moves are only applied when the piece is aligned to the grid
                if (this.pieceX % 24 < 8 && this.pieceY % 24 < 12) {
                    if (this.pieceOffsetY < 0) {
                        this.pieceOffsetY = 0;
                    }

                    this.pieceX -= this.pieceX % 24;
                    this.pieceY -= this.pieceY % 24;
                    this.moveDirection = 0;
                    byte first;
                    // Move 1 cycles the tiles toward the top, so {1, 2, 3} becomes {2, 3, 1}.
                    if (this.pendingMove == 1) {
                        first = this.currentPiece[0];
                        this.currentPiece[0] = this.currentPiece[1];
                        this.currentPiece[1] = this.currentPiece[2];
                        this.currentPiece[2] = first;
                        this.pendingMove = -1;
                    } else if (this.pendingMove == 2 && this.pieceCol > 0 && this.board[this.pieceRow][this.pieceCol - 1] == 0) {
                        if (this.horizontal || this.board[this.pieceRow + 1][this.pieceCol - 1] == 0 && this.board[this.pieceRow + 2][this.pieceCol - 1] == 0) {
                            this.moveDirection = -1;
                            this.pendingMove = -1;
                        }
                    } else if (this.pendingMove == 5 && (!this.horizontal && this.pieceCol < 5 && this.board[this.pieceRow][this.pieceCol + 1] == 0 || this.horizontal && this.pieceCol < 3 && this.board[this.pieceRow][this.pieceCol + 3] == 0)) {
                        if (this.horizontal || this.board[this.pieceRow + 1][this.pieceCol + 1] == 0 && this.board[this.pieceRow + 2][this.pieceCol + 1] == 0) {
                            this.moveDirection = 1;
                            this.pendingMove = -1;
                        }
                    } else if (this.pendingMove == 6) {
                        // Move 6 adds one row of fall; with fastDrop it stays pending and repeats.
                        this.pieceOffsetY += 24;
                        if (!this.fastDrop) {
                            this.pendingMove = -1;
                        }
                    } else if (this.pendingMove == 8) {
                        // Move 8 turns the piece about its middle tile. Vertical to horizontal
                        // needs the three cells of the middle row free and the column away from
                        // both edges; horizontal to vertical needs the cells above and below the
                        // middle tile free and pieceRow below 13. The request is dropped even when
                        // the turn is blocked.
                        if (!this.horizontal && this.pieceCol > 0 && this.pieceCol < 5 && this.board[this.pieceRow + 1][this.pieceCol - 1] == 0 && this.board[this.pieceRow + 1][this.pieceCol] == 0 && this.board[this.pieceRow + 1][this.pieceCol + 1] == 0) {
                            this.pieceX -= 24;
                            this.pieceY += 24;
                            this.horizontal = true;
                            this.pieceCol = this.pieceX / 24;
                            this.pieceRow = this.pieceY / 24;
                        } else if (this.horizontal && this.pieceRow < 13 && this.board[this.pieceRow - 1][this.pieceCol + 1] == 0 && this.board[this.pieceRow][this.pieceCol + 1] == 0 && this.board[this.pieceRow + 1][this.pieceCol + 1] == 0) {
                            this.pieceX += 24;
                            this.pieceY -= 24;
                            this.horizontal = false;
                            this.pieceCol = this.pieceX / 24;
                            this.pieceRow = this.pieceY / 24;
                        }

                        this.pendingMove = -1;
                    }
                }

                // The piece lands when its lowest cells reach row 13 or rest on a filled cell; a
                // vertical piece spans rows pieceRow to pieceRow + 2, so it stops at pieceRow 11.
                if (!this.horizontal && (this.pieceRow == 11 || this.board[this.pieceRow + 3][this.pieceCol] != 0) || this.horizontal && (this.pieceRow == 13 || this.board[this.pieceRow + 1][this.pieceCol] != 0 || this.board[this.pieceRow + 1][this.pieceCol + 1] != 0 || this.board[this.pieceRow + 1][this.pieceCol + 2] != 0)) {
                    int i;
                    if (!this.horizontal) {
                        for (i = 0; i < 3; ++i) {
                            this.board[this.pieceRow + i][this.pieceCol] = this.currentPiece[i];
                        }
                    } else {
                        for (i = 0; i < 3; ++i) {
                            this.board[this.pieceRow][this.pieceCol + i] = this.currentPiece[i];
                        }
                    }

                    ++this.piecesDropped;
                    // lockDelay 1 makes the next frame call dropBlocks.
                    this.lockDelay = 1;
                    if (!this.justLanded) {
                        this.justLanded = true;
                    }

                    this.spawnPiece();
                    this.needsRedraw = true;
                }
            }
        } else if (!this.gameOverSent) {
            // Once the top is blocked, the game-over sound plays a single time; play ends when a
            // mapped key is pressed or released, which sets gameOver.
            this.playSound(-1, 163);
            this.gameOverSent = true;
            this.justLanded = false;
        }

        // framesSinceLanding counts frames after a landing; on the third all sounds are stopped.
        if (this.justLanded) {
            ++this.framesSinceLanding;
        }

        if (this.framesSinceLanding == 3) {
            this.justLanded = false;
            this.framesSinceLanding = 0;
            this.silence();
        }

        // backBuffer is built from the background on every frame; paintGame only copies it to the
        // screen.
        this.backGraphics.drawImage(this.background, 0, 0, 0);
        this.drawBoard(this.backGraphics);

        for (int i = 0; i < this.sparkCount; ++i) {
            // Each spark moves from its start toward (159, 252), where drawBoard draws the score,
            // and is close to it after ten frames, when progress reaches 250. Meanwhile it circles
            // at radius 10 + sineTable[progress] * 20 / 256, with x and y read from sineTable 64
            // entries apart.
            int radius = 10 + (this.sineTable[this.sparkData[i][4] & 255] * 20 >> 8);
            this.drawImageAt(this.backGraphics, this.particleImages[this.sparkData[i][2]], this.sparkData[i][0] + ((159 - this.sparkData[i][0]) * this.sparkData[i][4] >> 8) + (this.sineTable[this.sparkData[i][3] & 255] * radius >> 8), this.sparkData[i][1] + ((252 - this.sparkData[i][1]) * this.sparkData[i][4] >> 8) + (this.sineTable[64 + this.sparkData[i][3] & 255] * radius >> 8), 0);
            this.sparkData[i][3] += 22;
            this.sparkData[i][4] += 25;
        }

        if (this.flashTimer < 300) {
            // flashTimer / 100 picks frame 0, 1 or 2 over the first 300 ms.
            this.drawImageAt(this.backGraphics, this.flashImages[this.flashTimer / 100], this.flashX, this.flashY, 0);
        }

        if (!this.horizontal) {
            for (int i = 0; i < 3; ++i) {
                // The falling piece is drawn four rows up because pieceY counts the hidden rows 0
                // to 3; a horizontal piece uses the same offset, boardY - 96.
                this.drawBlock(this.backGraphics, this.currentPiece[i], this.boardX + this.pieceX, this.boardY + (i - 4) * 24 + this.pieceY);
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                this.drawBlock(this.backGraphics, this.currentPiece[i], this.boardX + this.pieceX + i * 24, this.boardY - 96 + this.pieceY);
            }
        }

        // Preview window of 72 px: while pieceY is below 36, the current piece scrolls out at
        // twice its fall speed; after that the next piece scrolls in. pieceY 36 draws it at 33 -
        // 72 = -39, outside the clip, and pieceY 72 draws it at 33, fully shown.
        this.backGraphics.setClip(199 + (24 - this.previewFrame.getWidth()) / 2, 32, this.previewFrame.getWidth(), 72);
        if (this.pieceY < 36) {
            for (int i = 0; i < 3; ++i) {
                this.drawBlock(this.backGraphics, this.currentPiece[i], 199 + (this.previewFrame.getWidth() - 24) / 2, 33 + i * 24 + this.pieceY * 2);
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                this.drawBlock(this.backGraphics, this.nextPiece[i], 199 + (this.previewFrame.getWidth() - 24) / 2, 33 - Math.max(0, 72 - this.pieceY) * 2 + i * 24);
            }
        }

        this.drawImageAt(this.backGraphics, this.previewFrame, 199, 32, 0);
        this.backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // The combo image shows for 4 frames out of every 8 and is centred over the 144 px board
        // width; comboCount 2 to 5 picks images 0 to 3.
        if (this.comboCount > 1 && (this.animTick & 7) < 4) {
            this.drawImageAt(this.backGraphics, this.comboImages[this.comboCount - 2], (144 - this.comboImages[this.comboCount - 2].getWidth() >> 1) + this.boardX, this.screenHeight - this.comboImages[this.comboCount - 2].getHeight() >> 1, 0);
        }

        if (this.topBlocked) {
            this.drawImageAt(this.backGraphics, this.gameOverImage, this.screenWidth - this.gameOverImage.getWidth() >> 1, this.screenHeight - this.gameOverImage.getHeight() >> 1, 0);
        }

        ++this.animTick;
        // gameOver is set by key events once the top is blocked. The board is wiped; a score of 0
        // goes straight to the menu, and any other score goes through the rank path on the next
        // frame.
        if (this.gameOver) {
            this.canInput = false;
            this.needsRedraw = true;

            for (int i = 0; i < 14; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.board[i][j] = 0;
                }
            }

            this.drawBoard(this.backGraphics);
            if (this.score == 0) {
                this.requestExit(false);
            } else {
                this.requestExit(true);
            }
        }

    }

    /**
     * Checks hidden row 3 first: if any cell there is filled, the game is over and currentPiece is
     * left as it was, though the position and flags are still reset.
     */
    public void spawnPiece() {
        int i;
        for (i = 0; i < 6; ++i) {
            if (this.board[3][i] > 0) {
                this.topBlocked = true;
            }
        }

        if (!this.topBlocked) {
            for (i = 0; i < 3; ++i) {
                this.currentPiece[i] = this.nextPiece[i];
            }

            do {
                for (i = 0; i < 3; ++i) {
                    // Tiles are drawn as randomInt(min(5, 4 + level / 3)) + 1, so the bound is 4
                    // at levels 1 and 2 and 5 from level 3 on. Three equal tiles are drawn again.
                    // The middle tile becomes the bonus tile 6 when randomInt(6) is below
                    // previousCombo: a chain of three clears sets previousCombo 2, so a draw of 0
                    // or 1 places it, and -1 after no clears never does.
                    this.nextPiece[i] = (byte) (AppMidlet.randomInt(Math.min(5, 4 + this.level / 3)) + 1);
                }
            } while (this.nextPiece[0] == this.nextPiece[1] && this.nextPiece[0] == this.nextPiece[2]);

            if (AppMidlet.randomInt(6) < this.previousCombo) {
                this.nextPiece[1] = 6;
            }
        }

        // A new piece starts vertical in column 2 (pieceX 48) at pieceY 0, with 72 px queued to
        // fall.
        this.pieceX = 48;
        this.pieceY = 0;
        this.pieceOffsetY = 72;
        this.previousCombo = 0;
        this.horizontal = false;
        this.fastDrop = false;
        this.keysPressed = 0L;
        this.keysHeld = 0L;
    }

    /**
     * Marks every cell that is the middle of a horizontal, vertical or diagonal line of three
     * whose tiles share a tileMasks bit, then removes all marked cells at once, so longer lines
     * and crossings clear through overlapping triples. Only rows 4 to 13 are scanned, but the
     * upper neighbour of row 4 is read from row 3.
     */
    public boolean clearMatches() {
        int points = 5;
        boolean cleared = false;

        int row;
        int col;
        for (row = 4; row < 14; ++row) {
            for (col = 0; col < 6; ++col) {
                this.matchMarks[row][col] = false;
            }
        }

        byte cell;
        for (row = 4; row < 14; ++row) {
            for (col = 0; col < 6; ++col) {
                if ((cell = this.board[row][col]) != 0) {
                    // The three masks are ANDed together: tiles 2, 6, 2 give 2 & -1 & 2 = 2, a
                    // match, and any empty cell gives 0.
                    if (col > 0 && col < 5 && (this.tileMasks[this.board[row][col - 1]] & this.tileMasks[cell] & this.tileMasks[this.board[row][col + 1]]) != 0) {
                        this.matchMarks[row][col + 1] = true;
                        this.matchMarks[row][col] = true;
                        this.matchMarks[row][col - 1] = true;
                    }

                    if (row < 13 && (this.tileMasks[this.board[row - 1][col]] & this.tileMasks[cell] & this.tileMasks[this.board[row + 1][col]]) != 0) {
                        this.matchMarks[row + 1][col] = true;
                        this.matchMarks[row][col] = true;
                        this.matchMarks[row - 1][col] = true;
                    }

                    if (col > 0 && col < 5 && row < 13 && (this.tileMasks[this.board[row - 1][col - 1]] & this.tileMasks[cell] & this.tileMasks[this.board[row + 1][col + 1]]) != 0) {
                        this.matchMarks[row + 1][col + 1] = true;
                        this.matchMarks[row][col] = true;
                        this.matchMarks[row - 1][col - 1] = true;
                    }

                    if (col > 0 && col < 5 && row < 13 && (this.tileMasks[this.board[row + 1][col - 1]] & this.tileMasks[cell] & this.tileMasks[this.board[row - 1][col + 1]]) != 0) {
                        this.matchMarks[row - 1][col + 1] = true;
                        this.matchMarks[row][col] = true;
                        this.matchMarks[row + 1][col - 1] = true;
                    }
                }
            }
        }

        this.sparkCount = 0;

        byte tile;
        for (row = 4; row < 14; ++row) {
            for (col = 0; col < 6; ++col) {
                if (this.matchMarks[row][col]) {
                    tile = this.board[row][col];

                    for (int spark = 0; spark < 3; ++spark) {
                        // Three sparks per cleared cell, up to the 30 rows of sparkData; the bonus
                        // tile uses a random particle image.
                        if (this.sparkCount < 30) {
                            this.sparkData[this.sparkCount][0] = this.boardX + col * 24 + AppMidlet.randomInt(24) - 8;
                            this.sparkData[this.sparkCount][1] = this.boardY + (row - 4) * 24 + AppMidlet.randomInt(24) - 8;
                            this.sparkData[this.sparkCount][2] = tile == 6 ? AppMidlet.randomInt(5) : tile - 1;
                            this.sparkData[this.sparkCount][3] = 64 + AppMidlet.randomInt(128);
                            this.sparkData[this.sparkCount][4] = 0;
                            ++this.sparkCount;
                        }
                    }

                    // Each cleared cell scores points times (comboCount + 1), with points rising
                    // by 5 per cell in scan order: three cells give 5 + 10 + 15 = 30 on the first
                    // clear of a chain and 60 on the second.
                    this.score += points * (this.comboCount + 1);
                    points += 5;
                    this.board[row][col] = 0;
                    cleared = true;
                }
            }
        }

        if (cleared) {
            this.flashTimer = 1000;
            this.playSound(-1, 162);
            this.comboCount = Math.min(this.comboCount + 1, 5);
            // lockDelay 1000 keeps the gaps visible for 1 s before dropBlocks closes them.
            this.lockDelay = 1000;
        }

        return cleared;
    }

    /**
     * Lets the tiles of each column in rows 4 to 13 fall to the bottom in their original order and
     * empties the cells above them; hidden rows 0 to 3 are not moved.
     */
    public void dropBlocks() {
        byte previous = 0;
        int dropped = 0;

        for (int col = 0; col < 6; ++col) {
            int writeRow = 13;

            for (int row = 13; row >= 4; --row) {
                if (this.board[row][col] != 0) {
                    this.board[writeRow--][col] = this.board[row][col];
                    // dropped is set when a tile is met right after an empty cell in the bottom-up
                    // scan; previous carries over from one column to the next.
                    if (previous == 0) {
                        dropped = 1;
                    }
                }

                previous = this.board[row][col];
            }

            while (writeRow >= 4) {
                this.board[writeRow--][col] = 0;
            }
        }

        // When a tile moved, sound 161 plays and queued input is dropped.
        if (dropped != 0) {
            this.playSound(-1, 161);
            this.pendingMove = -1;
            this.fastDrop = false;
            this.keysPressed = 0L;
            this.keysHeld = 0L;
        }

        this.sparkCount = 0;
        // clearMatches runs 500 ms later.
        this.clearDelay = 500;
    }

    /**
     * handleKeys runs first and may leave state 2, in which case the move bits are ignored. Each
     * tested bit overwrites pendingMove, so when several bits are set the last test wins, in the
     * order 2, 5, 1, 8, 6. Once the top is blocked, any mapped key during play ends the game on
     * the next frame.
     */
    public void onKeysDown(long keys) {
        this.handleKeys(keys);
        if (this.getState() == 2) {
            if (this.canInput) {
                if ((keys & 65536L) > 0L) {
                    this.pendingMove = 2;
                }

                if ((keys & 131072L) > 0L) {
                    this.pendingMove = 5;
                }

                if ((keys & 262144L) > 0L) {
                    this.pendingMove = 1;
                }

                if ((keys & 1048576L) > 0L) {
                    this.pendingMove = 8;
                }

                if ((keys & 524288L) > 0L) {
                    this.pendingMove = 6;
                    this.fastDrop = true;
                }

                if (this.topBlocked) {
                    this.gameOver = true;
                }
            }

        }
    }

    /**
     * Any mapped key release ends fastDrop, whichever key it was.
     */
    public void onKeysUp(long keys) {
        this.onKeysHeld(keys);
        this.fastDrop = false;
        if (this.topBlocked) {
            this.gameOver = true;
        }

    }

    public int getScore() {
        return this.score;
    }

    public void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * tile must be 1 to 6: the bonus tile cycles through 3 frames, changing every 4 frames of
     * animTick, and the others use blockImages[tile - 1].
     */
    public void drawBlock(Graphics graphics, int tile, int x, int y) {
        if (tile == 6) {
            this.bonusSprite.setFrame((this.animTick >> 2) % 3);
            this.bonusSprite.draw(graphics, x, y);
        } else {
            this.drawImageAt(graphics, this.blockImages[tile - 1], x, y, 0);
        }

    }

    /**
     * Level is shown as two digits and score as five, right-aligned with leading zeros: 1234 shows
     * as 01234, and larger scores show only their lowest five digits.
     */
    public void drawBoard(Graphics graphics) {
        graphics.drawImage(this.background, 0, 0, 0);

        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 6; ++col) {
                if (this.board[row + 4][col] > 0) {
                    this.drawBlock(graphics, this.board[row + 4][col], this.boardX + col * 24, this.boardY + row * 24);
                }
            }
        }

        this.scoreDigits.setFrame(this.level / 10);
        this.scoreDigits.draw(graphics, 75, 251);
        this.scoreDigits.setFrame(this.level % 10);
        this.scoreDigits.draw(graphics, 87, 251);
        int remaining = this.score;

        for (int col = 4; col >= 0; --col) {
            this.scoreDigits.setFrame(remaining % 10);
            this.scoreDigits.draw(graphics, 159 + col * 12, 252);
            remaining /= 10;
        }

    }

    public void leaveGame() {
        this.showMainMenu();
        this.silence();
    }

    /**
     * Stops the worker threads and forgets all key bits, so a key that was down when the canvas
     * was hidden is not seen as held on return.
     */
    public void hideNotify() {
        this.pauseThreads();
        this.fastDrop = false;
        this.keysPressed = 0L;
        this.keysHeld = 0L;
    }

    public void showNotify() {
        this.resumeThreads();
        this.fastDrop = false;
        this.keysPressed = 0L;
        this.keysHeld = 0L;
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The screen size is
     * captured in the final fields before attachMidlet runs the set-up chain.
     */
    public PuzzleCanvas(AppMidlet app) throws IOException {
        super(false);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.attachMidlet(app);
    }

    /**
     * Runs on the loader thread and reports progress in steps of 10. Any missing image throws,
     * which threadLoop catches, leaving loaded false. Only four of the five comboImages slots are
     * filled, matching comboCount values 2 to 5.
     */
    public void loadGameAssets() throws IOException {
        this.playSound(-1, 160);
        this.boardX = 37;
        this.boardY = 0;
        if (this.boardY > 32767) {
            this.boardY = -(this.boardY - 32768);
        }

        this.sparkData = new int[30][5];
        this.setLoadProgress(10);
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.setLoadProgress(20);
        this.background = this.loadImage(3);
        this.setLoadProgress(30);
        this.comboImages = new Image[5];

        int i;
        for (i = 0; i < 4; ++i) {
            this.comboImages[i] = this.loadImage(20 + i);
        }

        this.setLoadProgress(40);
        this.blockImages = new Image[5];
        this.particleImages = new Image[5];

        for (i = 0; i < 5; ++i) {
            this.blockImages[i] = this.loadImage(52 + i);
            this.particleImages[i] = this.loadImage(57 + i);
        }

        this.setLoadProgress(50);
        this.previewFrame = this.loadImage(14);
        this.flashImages = new Image[3];

        for (i = 0; i < 3; ++i) {
            this.flashImages[i] = this.loadImage(15 + i);
        }

        this.setLoadProgress(60);
        // Sprite strips with 24 by 24 and 9 by 11 frames: the bonus tile and the digits 0 to 9
        // used by drawBoard.
        this.bonusSprite = new FrameSprite(this.loadImage(24), 24, 24);
        this.setLoadProgress(70);
        this.scoreDigits = new FrameSprite(this.loadImage(33), 9, 11);
        this.setLoadProgress(80);
        this.gameOverImage = this.loadImage(43);
        this.setLoadProgress(90);
        System.gc();
        this.pendingMove = -1;
        this.canInput = true;
        this.setLoadProgress(100);
    }

    /**
     * During play the frame that updateGame built in backBuffer is copied; every other state
     * paints through paintLoading.
     */
    public void paintGame(Graphics graphics) {
        if (this.getState() != 2) {
            this.paintLoading(graphics);
        } else {
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }

    }
}
