/*
 * Runs a brick-and-ball game as a MIDP MIDlet. The constructor starts a thread whose run() calls
 * MainLoop, which loads images, sounds and the stored language and sound choices, then repeats one
 * frame per pass until quitRequested is set. Each pass calls HandleMenu, which blocks in its own
 * loop while inMenu holds, then draws sfondo and the wall image, reads keys in CheckKey, and moves
 * and bounces the balls against bricks, bar and borders. It then runs bonuses, monsters, shots and
 * the bar, and ends with panel() and cx.present(). Nearly all state sits in public fields shared
 * by these methods; ball positions and steps, bar.x and bar.y are fixed point at 128 units per
 * pixel, while bricks, monsters, bonuses and shots use pixels. Menus, messages, help and the exit
 * prompt are blocking loops that call one another, and setup order matters: maxSize before
 * initBrick, initObj before create_image_pattern, and CreateBrickOffscreen after loadStage.
 */
package arkanoid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Ball;
import unnamed.Board;
import unnamed.Cell;
import unnamed.GameCanvas;
import unnamed.Progress;
import unnamed.Record;
import unnamed.Sprite;
import unnamed.Vector3;

public class MainPRG extends MIDlet implements Runnable
{
    /**
     * Slots 0 and 1 hold the WAV clips played on bar and brick hits, and slot musicPlayer (3)
     * holds the MIDI music; loadSounds fills only these three, so slot 2 stays null and PlaySound
     * skips it.
     */
    public Player[] players = new Player[4];
    /**
     * Parallel to players. An entry stays null when its player offers no VolumeControl or failed
     * to load, and PlaySound then skips the volume step.
     */
    public VolumeControl[] volumeControls = new VolumeControl[4];
    /**
     * Language number, set to keyMenuIndex + 1 in the language menu. It picks the lang_N, help_N
     * and about_N text files and is kept as record 1 of the "lang" store.
     */
    public int langId = 1;
    /**
     * Used only by loadHelp to measure wrap widths; HandleHelp draws the lines with a different
     * font, Font.getFont(0, 0, 8).
     */
    public Font font = Font.getFont(32, 2, 8);
    /**
     * When true, HandleHelp's exit keys return from it without clearing helpOpen.
     */
    public boolean helpDone = false;
    /**
     * Wrapped help or about lines, emptied and refilled on each HandleHelp call.
     */
    public Vector helpLines = new Vector();
    /**
     * Pixel offset of the first help line, moved 5 px per frame by CheckKeyH and clamped in
     * HandleHelp.
     */
    public int helpScroll;
    public int lang = 1;
    /**
     * Highlighted language row, 0 to 4; up and down wrap around in CheckKey.
     */
    public int keyMenuIndex = 0;
    /**
     * Horizontal pixel shift added to every playfield draw. calcScr sets it only when the canvas
     * is narrower than 240 px; otherwise it stays 0.
     */
    public int scrollX = 0;
    /**
     * Set by problem() after a long stretch without brick hits. On the next brick hit, recalcV
     * replaces ball 0's velocity instead of bouncing, and clears this flag.
     */
    public boolean stalled = false;
    /**
     * savedHeight and savedOffsetY hold cx.clipHeight and cx.clipY between a pre() and the
     * matching post().
     */
    public int savedHeight = 0;
    public int savedOffsetY = 0;
    /**
     * Size of the brick grid. maxSize replaces brickRows from the clip height before the brick
     * array is made.
     */
    public int brickCols = 10;
    public int brickRows = 7;
    /**
     * Demo mode starts player 0 at stage 4, ends play at stage 6, refuses two-player games, skips
     * the extra life every ten stages and gives slot 5 where BonusNumber would give 6.
     */
    public boolean demoVersion = false;
    /**
     * Frames in which the brick count did not change. problem() acts at 300, and bar hits,
     * loadStage and startLife reset it.
     */
    public int stallCounter = 0;
    /**
     * brickCounts value from before the latest recount, per player; problem() treats an equal
     * count as no progress.
     */
    public int[] prevBrickCount = new int[2];
    /**
     * While true for the current player, MainLoop shows the player banner through HandleMex, which
     * clears it.
     */
    public boolean[] playerIntro = new boolean[2];
    /**
     * True while change() loads a new stage, so startLife skips its banner.
     */
    public boolean stageChanging = false;
    /**
     * Indexed [player][stage / 10 - 1]; see change().
     */
    public boolean[][] extraLifeAwarded = new boolean[2][3];
    public boolean gameOver = false;
    public boolean langMenuOpen = false;
    /**
     * Lives given to both players by initPlayers; panel() shows lives - 1 spare icons.
     */
    public int initialLives = 3;
    /**
     * 0 or 1; it indexes board and every per-player array.
     */
    public int currentPlayer = 0;
    public boolean twoPlayers = false;
    /**
     * Holds either texts[19] or texts[20] and is appended to texts[2] on the sound line. menutext,
     * ConfirmExit and the menu toggle refresh it from cx.soundOn.
     */
    public String soundLabel = "";
    /**
     * Main menu row, 0 to 6. CheckKey wraps it and acts on it when fire or 7 is pressed.
     */
    public int menuSel = 0;
    /**
     * Lines of lang_N.txt, one per index in file order; menus, banners and soft keys read them at
     * fixed indexes.
     */
    public String[] texts = new String[26];
    /**
     * Top of the main menu. MainLoop sets it to 50 before the first menu, and menuPointer places
     * its dots at menuY + 15 * menuSel + 10.
     */
    public int menuY = 40;
    /**
     * Background tile for the next stage. It moves through 1 to 5 each time a stage is cleared.
     */
    public int patternIndex = 1;
    /**
     * laserActive, fastBall, multiBall and fireLatched are kept per player and indexed by
     * currentPlayer.
     */
    public boolean[] laserActive = new boolean[2];
    public boolean[] fastBall = new boolean[2];
    /**
     * Height in pixels of the gap botolalato draws at the right wall; it grows to 16 while "b"
     * holds.
     */
    public int dropHeight = 0;
    public boolean[] multiBall = new boolean[2];
    public boolean[] fireLatched = new boolean[2];
    /**
     * Frames since fire was released in laser mode. After four such frames fireLatched is cleared,
     * so the next press fires again.
     */
    public int fireCooldown = 0;
    /**
     * Index of the monster last seen exploding in MainLoop, reset to 0 when a monster spawns.
     * monsterTimer counts only while it is non-zero.
     */
    public int explodingIndex = 0;
    /**
     * Frames counted while explodingIndex is non-zero. initMonster may spawn when this is 0 or
     * above 300.
     */
    public int monsterTimer = 0;
    /**
     * One blast counter shared by all monsters, 0 to 19; see monster_Explo.
     */
    public int explosionFrame = 0;
    /**
     * trapdoorAnim is the door's opening width in pixels, driven by botola. trapdoorOpening and
     * trapdoorClosing choose which way it moves.
     */
    public int trapdoorAnim = 0;
    public boolean trapdoorOpening = false;
    public boolean trapdoorClosing = false;
    /**
     * Count of released monsters, kept by initMonster, HandleMonster and the two kill checks.
     */
    public int activeMonsters = 0;
    private Display display;
    public GameCanvas cx = new GameCanvas(this);
    /**
     * drawLoadingBar adds 1 to loadProgress per call, capped at loadMax, and fills loadProgress /
     * loadMax of the bar.
     */
    public short loadMax = 8;
    public short loadProgress = 0;
    /**
     * Ends MainLoop after the current pass; set by the quit row of the main menu.
     */
    public boolean quitRequested = false;
    /**
     * While true, HandleMenu keeps running its menu loop and CheckKey reads menu keys instead of
     * play keys.
     */
    public boolean inMenu = false;
    public boolean loopRunning = false;
    /**
     * Bricks left per player: visible bricks other than type 9. CreateBrickOffscreen and draw_wall
     * recount it from zero, and a zero makes panel() end the stage.
     */
    public int[] brickCounts = new int[2];
    /**
     * Base offsets into cx.bobImages: bricks 10-19, misc pieces 51-61, patterns 81-85, bonuses
     * 100-106, monsters and blasts 121-138, menu parts 141-148.
     */
    public int brickImageBase = 10;
    public int patternImageBase = 80;
    public int miscImageBase = 50;
    public int bonusImageBase = 100;
    public int monsterImageBase = 120;
    public int menuImageBase = 140;
    /**
     * Graphics of the current wall image. initBrick replaces both together, and
     * CreateBrickOffscreen and draw_border draw through it.
     */
    public Graphics wallGraphics;
    /**
     * sfondo is the background built by create_image_pattern. wall is sfondo plus the bricks;
     * CreateBrickOffscreen redraws it, and each frame draws it over sfondo.
     */
    public Image sfondo;
    public Image wall;
    public Image cornice;
    /**
     * Bar displacement in fixed point, bar.y - bar.x as set in HandleBar. check_bar_collision uses
     * only its sign to bend bounces.
     */
    public int barOffset = 0;
    /**
     * bar.x is the drawn left edge and bar.y the target that the keys move, both fixed point;
     * HandleBar moves x halfway to y each frame. bar.z is the bar's row in plain pixels.
     */
    public Vector3 bar = new Vector3();
    /**
     * Ball 0 is the main ball; balls 1 and 2 move only during multi-ball. Positions and steps are
     * fixed point, 128 units per pixel.
     */
    public Ball[] ball = new Ball[3];
    /**
     * One board per player.
     */
    public Board[] board = new Board[2];
    /**
     * Three monster sprites, one per kind at start. originX and originY are pixel positions.
     */
    public Sprite[] monster = new Sprite[3];
    /**
     * Door chosen for the next monster. The door and the spawn x move 150 px for each unit of this
     * value.
     */
    public int trapdoorSide;
    /**
     * Live brick grid [column][row], allocated by maxSize and filled by initBrick; each board
     * keeps its own copy in cells.
     */
    public Cell[][] brick;
    /**
     * Slots follow BonusNumber: 0 "e", 1 "c", 2 "d", 3 "s", 4 "l", 5 "p", 6 "b". x and y place a
     * falling bonus, in pixels.
     */
    public Record[] bonus = new Record[7];
    /**
     * Per bonus slot, the 1 to 16 px drop of the scrolling letter drawn by HandleLetter.
     */
    public int[] lettCount = new int[7];
    /**
     * Shots are fired in pairs.
     */
    public Progress[] bullet = new Progress[20];
    /**
     * Letter of the bonus last caught, or "x" for none. It is compared with ==, which works
     * because every value stored in it comes from a string literal, and literals are interned.
     */
    public String powerMode = "x";
    /**
     * Ball x minus bar x, in fixed point, at the moment of a catch.
     */
    public int ballBarOffset = 0;
    /**
     * Velocity given back to a caught ball on release. savedDy is stored negated so the ball
     * leaves upward.
     */
    public int savedDx = 0;
    public int savedDy = 0;
    /**
     * Extra bar width in pixels, 0 to 10. It grows by 1 per frame while "e" holds, and HandleBar's
     * free-moving branch shrinks it by 1 per frame otherwise.
     */
    public int barWidthBonus = 0;
    /**
     * Brick cell found by calcRect; recalcV, repos and checkColl read it right after.
     */
    public int hitCol = 0;
    public int hitRow = 0;
    /**
     * Which side of the last hit brick the ball was on, set by recalcV; check_ball_monster reuses
     * them.
     */
    public boolean collideLeft = false;
    public boolean collideRight = false;
    /**
     * Slot returned by the last BonusNumber call, or -1 when no bonus drops.
     */
    public int bonusType = 1;
    public Thread gameThread;
    /**
     * Index in players used for the menu music.
     */
    public int musicPlayer = 3;
    /**
     * pauseRequested opens the exit prompt through checkPausa; miniPauseActive holds the game in
     * miniPause.
     */
    public boolean pauseRequested = false;
    public boolean miniPauseActive = false;
    /**
     * Top of the exit prompt's pointer column, set by menuPointer3.
     */
    public int confirmMenuY = 0;
    /**
     * Keeps ConfirmExit's loop running; startApp and the prompt's own keys clear it.
     */
    public boolean exitConfirming = false;
    /**
     * Exit prompt row, 0 to 2: help, sound, quit.
     */
    public int confirmSel;
    /**
     * Time of the last key seen by the menus, the exit prompt and help. Each ignores keys until
     * 300 ms have passed since, and the time moves only while a key is down, so a held key repeats
     * every 300 ms.
     */
    public long lastInputTime = 0L;
    public int keyMenuY = 63;
    /**
     * Set once MainLoop starts. The constructor starts the thread only while this is false and
     * gameThread is null.
     */
    public boolean gameStarted = false;
    /**
     * Holds the column, row and time (millis) of the last brick hit, for the 60 ms refusal in
     * calcRect.
     */
    public long[] lastHit = new long[3];
    /**
     * Keeps HandleHelp's loop running.
     */
    public boolean helpOpen = false;
    /**
     * State shared by OpenFile, ReadByte and LineInput: the open stream and a 1024-byte buffer.
     */
    public InputStream fileStream;
    public byte[] fileBuffer;
    /**
     * TotalSize is the byte count from OpenFile's measuring pass. TotBytesRead counts bytes handed
     * out, BytesLoaded counts bytes read into the buffer so far, and BytesBase grows by 1024 per
     * refill.
     */
    public int TotalSize = 0;
    public int TotBytesRead = 0;
    public int BytesLoaded = 0;
    public int BytesBase = 0;
    public static Class fileClass;
    /**
     * Set by LineInput when ReadByte reports the end of the stream; the reading loops stop on it.
     */
    public boolean EndOfFile = false;
    /**
     * The store opened by the last openStore. Every option read or write opens it, uses it and
     * closes it again.
     */
    public RecordStore recordStore;

    /**
     * Starts a loaded clip unless it is already playing. A null slot is
     * skipped, so a failed load only silences that sound.
     */
    public void PlaySound(int index) {
        // Volume is set back to 100 on every call.
        if(this.volumeControls[index] != null & this.players[index] != null) {
            this.volumeControls[index].setLevel(100);
        }

        if(this.players[index] == null) {
            return;
        }
        // A player that is already running is left alone, so calling this every frame does not
        // restart the clip. A start failure is ignored.
        if(this.players[index].getState() != Player.STARTED) {
            try {
                this.players[index].start();
                return;
            } catch (MediaException e) {
                return;
            }
        }
    }

    /**
     * Builds a WAV player from a resource into slot index. realize() must come before getControl,
     * because a player that is not realized has no controls; prefetch then readies it for a quick
     * start. A failure prints the path and leaves the slot as far as it got, possibly null.
     */
    public void loadWav(String path, int index) {
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream(path);
            this.players[index] = Manager.createPlayer(stream, "audio/x-wav");
            this.players[index].realize();
            this.volumeControls[index] = (VolumeControl)this.players[index].getControl("VolumeControl");
            this.players[index].prefetch();
        } catch (Exception e) {
            System.out.println("Load sound error: " + path);
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Same steps as loadWav for a MIDI resource; here getResourceAsStream runs outside the try.
     */
    public void loadMid(String path, int index) {
        InputStream stream = this.getClass().getResourceAsStream(path);

        try {
            this.players[index] = Manager.createPlayer(stream, "audio/midi");
            this.players[index].realize();
            this.volumeControls[index] = (VolumeControl)this.players[index].getControl("VolumeControl");
            this.players[index].prefetch();
        } catch (Exception e) {
            System.out.println("Load sound error: " + path);
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * The game thread starts here, at construction, so MainLoop's loading can run before startApp
     * shows the canvas.
     */
    public MainPRG() {
        this.display = Display.getDisplay(this);
        if(!this.gameStarted && this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    /**
     * Any exception out of MainLoop ends the game thread silently.
     */
    public void run() {
        try {
            this.MainLoop();
        } catch (Exception e) {
        }

    }

    public void startApp() {
        // Clearing exitConfirming here ends a ConfirmExit loop that is running on the game thread.
        this.display.setCurrent(this.cx);
        this.exitConfirming = false;
    }

    public void pauseApp() {
        System.out.println("pauseApp");
    }

    public void destroyApp(boolean unconditional) {
        // Stores the sound choice before the MIDlet ends.
        this.saveSoundOpt(this.cx.soundOn);
        this.notifyDestroyed();
    }

    public static void quitApp() {
    }

    public void exitApp() {
        this.saveSoundOpt(this.cx.soundOn);
        this.notifyDestroyed();
    }

    /**
     * drawLoadingBar centres image 148, so this must run before the first progress frame.
     */
    public void loadLoad() {
        this.cx.loadBobImage(this.menuImageBase + 8, "/menu/sony");
    }

    public void loadSounds() {
        // A reload closes the players it replaces.
        for(int index = 0; index < this.players.length; ++index) {
            if(this.players[index] != null) {
                this.players[index].close();
                this.players[index] = null;
            }
        }

        // Slots 0 and 1 are the bar and brick hit sounds; the music goes in slot musicPlayer.
        this.loadWav("/sound/bar.wav", 0);
        this.loadWav("/sound/matt.wav", 1);
        this.loadMid("/sound/loop.mid", this.musicPlayer);
    }

    /**
     * Loads every image into cx.bobImages at its base offset, then the sounds, with drawLoadingBar
     * between groups. With the two calls in MainLoop that makes nine progress steps against
     * loadMax 8, and the cap keeps the bar full on the last one.
     */
    public void loadGraph() {
        this.cx.loadBobImage(this.menuImageBase + 1, "/menu/another");
        this.cx.loadBobImage(this.menuImageBase + 3, "/menu/menuup");
        this.cx.loadBobImage(this.menuImageBase + 4, "/menu/menudw");
        this.cx.loadBobImage(this.menuImageBase + 5, "/menu/menusn");
        this.cx.loadBobImage(this.menuImageBase + 6, "/menu/menudx");
        this.drawLoadingBar();
        // cx.soundOn comes from record 1 of the "suono" store; on a first run loadSoundOpt stores
        // and returns off.
        this.cx.soundOn = this.loadSoundOpt();
        this.loadSounds();
        this.cx.loadBobImage(this.miscImageBase + 1, "/varie/ball");
        this.cx.loadBobImage(this.miscImageBase + 11, "/varie/ball_shadow");
        this.cx.loadBobImage(this.miscImageBase + 2, "/varie/bar");
        this.cx.loadBobImage(this.miscImageBase + 3, "/varie/battle_bar");
        this.cx.loadBobImage(this.miscImageBase + 4, "/varie/bullet");
        this.cx.loadBobImage(this.miscImageBase + 5, "/varie/barsmall");
        this.drawLoadingBar();
        this.cx.loadBobImage(this.miscImageBase + 6, "/cornice/frame_sn");
        this.cx.loadBobImage(this.miscImageBase + 7, "/cornice/frame_up");
        this.cx.loadBobImage(this.miscImageBase + 8, "/cornice/frame_dx");
        this.drawLoadingBar();
        this.cx.loadBobImage(this.miscImageBase + 9, "/cornice/portasn");
        this.cx.loadBobImage(this.miscImageBase + 10, "/cornice/portadx");
        this.cx.loadBobImage(this.brickImageBase + 0, "/bricks/nullo");
        this.cx.loadBobImage(this.brickImageBase + 1, "/bricks/gray");
        this.cx.loadBobImage(this.brickImageBase + 2, "/bricks/red");
        this.cx.loadBobImage(this.brickImageBase + 3, "/bricks/blu");
        this.cx.loadBobImage(this.brickImageBase + 4, "/bricks/green");
        this.cx.loadBobImage(this.brickImageBase + 5, "/bricks/orange");
        this.cx.loadBobImage(this.brickImageBase + 6, "/bricks/pink");
        this.cx.loadBobImage(this.brickImageBase + 7, "/bricks/violet");
        this.cx.loadBobImage(this.brickImageBase + 8, "/bricks/blulight");
        this.cx.loadBobImage(this.brickImageBase + 9, "/bricks/yellow");
        this.drawLoadingBar();
        this.cx.loadBobImage(this.patternImageBase + 1, "/pattern/1");
        this.cx.loadBobImage(this.patternImageBase + 2, "/pattern/2");
        this.cx.loadBobImage(this.patternImageBase + 3, "/pattern/3");
        this.cx.loadBobImage(this.patternImageBase + 4, "/pattern/4");
        this.cx.loadBobImage(this.patternImageBase + 5, "/pattern/5");
        this.cx.loadBobImage(this.bonusImageBase + 0, "/bonus/e");
        this.cx.loadBobImage(this.bonusImageBase + 1, "/bonus/c");
        this.cx.loadBobImage(this.bonusImageBase + 2, "/bonus/d");
        this.cx.loadBobImage(this.bonusImageBase + 3, "/bonus/s");
        this.cx.loadBobImage(this.bonusImageBase + 4, "/bonus/l");
        this.cx.loadBobImage(this.bonusImageBase + 5, "/bonus/p");
        this.cx.loadBobImage(this.bonusImageBase + 6, "/bonus/b");
        this.drawLoadingBar();
        this.cx.loadBobImage(this.monsterImageBase + 1, "/monster/1_1");
        this.cx.loadBobImage(this.monsterImageBase + 2, "/monster/1_2");
        this.cx.loadBobImage(this.monsterImageBase + 3, "/monster/1_3");
        this.cx.loadBobImage(this.monsterImageBase + 4, "/monster/1_4");
        this.cx.loadBobImage(this.monsterImageBase + 5, "/monster/2_1");
        this.cx.loadBobImage(this.monsterImageBase + 6, "/monster/2_2");
        this.cx.loadBobImage(this.monsterImageBase + 7, "/monster/2_3");
        this.cx.loadBobImage(this.monsterImageBase + 8, "/monster/2_4");
        this.drawLoadingBar();
        this.cx.loadBobImage(this.monsterImageBase + 9, "/monster/3_1");
        this.cx.loadBobImage(this.monsterImageBase + 10, "/monster/3_2");
        this.cx.loadBobImage(this.monsterImageBase + 11, "/monster/3_3");
        this.cx.loadBobImage(this.monsterImageBase + 12, "/monster/3_4");
        // Slots 134 to 138 hold frames 1, 2, 3, 2, 1, so monster_Explo's explosionFrame / 4 plays
        // the blast out and back.
        this.cx.loadBobImage(this.monsterImageBase + 14, "/explo/explo_1");
        this.cx.loadBobImage(this.monsterImageBase + 15, "/explo/explo_2");
        this.cx.loadBobImage(this.monsterImageBase + 16, "/explo/explo_3");
        this.cx.loadBobImage(this.monsterImageBase + 17, "/explo/explo_2");
        this.cx.loadBobImage(this.monsterImageBase + 18, "/explo/explo_1");
        this.drawLoadingBar();
    }

    /**
     * A blast runs 20 frames, drawn over the monster's last image with slot 134 + explosionFrame /
     * 4. Frames 0-3 use 134 and 16-19 use 138; frame 9 uses 136. Clearing exploding at the end frees
     * the monster slot.
     */
    public void monster_Explo(int index) {
        // explosionFrame is shared, so two monsters exploding in the same frame both advance it.
        ++this.explosionFrame;
        if(this.explosionFrame >= 20) {
            this.explosionFrame = 0;
            this.monster[index].exploding = false;
        } else {
            // The monster image is redrawn where the monster was hit, at explodeX and explodeY,
            // under the blast image.
            this.cx.drawBob(this.monster[index].image, this.monster[index].explodeX + this.cx.clipX + this.scrollX, this.monster[index].explodeY + this.cx.clipY);
            this.cx.drawBob(this.monsterImageBase + 14 + this.explosionFrame / 4, this.monster[index].explodeX + this.cx.clipX + this.scrollX, this.monster[index].explodeY + this.cx.clipY);
        }
    }

    /**
     * pre() and post() bracket code that changes cx.clipY or cx.clipHeight; post() writes the
     * saved values back, cast to short.
     */
    public void pre() {
        this.savedOffsetY = this.cx.clipY;
        this.savedHeight = this.cx.clipHeight;
    }

    public void post() {
        this.cx.clipY = (short)this.savedOffsetY;
        this.cx.clipHeight = (short)this.savedHeight;
    }

    /**
     * Builds sfondo, the 240 px wide background: a 10 by 10 grid of the pattern tile, then frame
     * pieces every 28 px, the top at y 18 and the sides at x 0 and 233. The pattern is also
     * recorded in the current board's pattern, so board[currentPlayer] must exist first.
     */
    public void create_image_pattern(int pattern) {
        // This must come first: the method writes into the current player's board.
        this.board[this.currentPlayer].pattern = pattern;

        this.sfondo = Image.createImage(240, this.cx.clipHeight);
        Graphics graphics = this.sfondo.getGraphics();

        int col;
        int row;
        for(col = 0; col < 10; ++col) {
            for(row = 0; row < 10; ++row) {
                // Tiles are placed edge to edge at multiples of the tile's own width and height.
                // 10 by 10 tiles fill the image only if a tile is at least 24 px wide and
                // clipHeight / 10 px tall.
                graphics.drawImage(this.cx.bobImages[this.patternImageBase + pattern], col * this.cx.bobImages[this.patternImageBase + pattern].getWidth(), row * this.cx.bobImages[this.patternImageBase + pattern].getHeight(),
                        20);
            }
        }

        // Twelve 28 px steps span 336 px, so the top row covers the 240 px width. The side pieces
        // start 7 px below the top piece, at y 25, and the last one starts at y 333.
        for(col = 0; col < 12; ++col) {
            graphics.drawImage(this.cx.bobImages[this.miscImageBase + 7], col * 28, 18, 20);
            graphics.drawImage(this.cx.bobImages[this.miscImageBase + 6], 0, col * 28 + 18 + 7, 20);
            graphics.drawImage(this.cx.bobImages[this.miscImageBase + 8], 233, col * 28 + 18 + 7, 20);
        }
    }

    /**
     * Resets both boards and their extra-life flags; initObj must have created the boards first.
     * Demo mode moves only player 0 to stage 4.
     */
    public void initPlayers() {
        this.currentPlayer = 0;
        this.board[0].ready = true;
        this.board[0].lives = this.initialLives;
        this.board[0].cleared = false;
        this.board[0].stage = 1;
        if(this.demoVersion) {
            this.board[0].stage = 4;
        }

        this.board[0].points = 0;
        this.board[0].pattern = 1;
        this.extraLifeAwarded[0][0] = false;
        this.extraLifeAwarded[0][1] = false;
        this.extraLifeAwarded[0][2] = false;
        this.board[1].ready = true;
        this.board[1].lives = this.initialLives;
        this.board[1].cleared = false;
        this.board[1].stage = 1;
        this.board[1].points = 0;
        this.board[1].pattern = 1;
        this.extraLifeAwarded[1][0] = false;
        this.extraLifeAwarded[1][1] = false;
        this.extraLifeAwarded[1][2] = false;
    }

    /**
     * Creates the bonus records, both boards, the bar, three balls and three monster sprites. The
     * bonus records and boards come first because initPlayers and later frames read them.
     */
    public void initObj() {
        this.InitBonusObj();
        this.board[0] = new Board();
        this.board[1] = new Board();
        this.playerIntro[0] = true;
        this.playerIntro[1] = true;
        this.initPlayers();
        this.bar = new Vector3();
        // clipWidth / 2 << 7 centres the bar's left edge, since / binds tighter than <<: a 240 px
        // clip gives 120 << 7 = 15360.
        this.bar.x = this.cx.clipWidth / 2 << 7;
        this.bar.y = this.bar.x;
        this.pre();
        this.bar.z = this.cx.clipHeight - 15;
        this.post();
        this.ball[0] = new Ball();
        // Width << 6 is half the bar width in fixed point. A 32 px bar adds 32 * 64 = 2048, which
        // is 16 px, putting the ball over the bar's middle.
        this.ball[0].x = this.bar.x + (this.cx.bobImages[this.miscImageBase + 2].getWidth() << 6);
        // The ball rests one ball height plus 1 px (128 units) above the bar row.
        this.ball[0].y = (this.bar.z << 7) - (this.cx.bobImages[this.miscImageBase + 1].getHeight() << 7) - 128;
        this.ball[0].prevX = this.ball[0].x;
        this.ball[0].prevY = this.ball[0].y;
        this.ball[0].dx = 0;
        this.ball[0].dy = 0;
        this.ball[0].active = true;
        this.ball[1] = new Ball();
        this.ball[2] = new Ball();
        this.ball[1].active = false;
        this.ball[2].active = false;
        this.monster[0] = new Sprite();
        this.monster[0].image = this.monsterImageBase + 1 + 0;
        this.monster[0].moving = false;
        this.monster[0].exploding = false;
        this.monster[0].kind = 1;
        this.monster[0].dx = 0;
        this.monster[0].dy = 0;
        this.monster[0].originX = 0;
        // Monsters wait above the field at y -20 until initMonster releases one. image is the
        // first image of each kind: 121, 125, 129.
        this.monster[0].originY = -20;
        this.monster[0].frame = 0;
        this.monster[1] = new Sprite();
        this.monster[1].image = this.monsterImageBase + 1 + 4;
        this.monster[1].moving = false;
        this.monster[1].exploding = false;
        this.monster[1].kind = 2;
        this.monster[1].dx = 0;
        this.monster[1].dy = 0;
        this.monster[1].originX = 0;
        this.monster[1].originY = -20;
        this.monster[1].frame = 0;
        this.monster[2] = new Sprite();
        this.monster[2].image = this.monsterImageBase + 1 + 8;
        this.monster[2].moving = false;
        this.monster[2].exploding = false;
        this.monster[2].kind = 3;
        this.monster[2].dx = 0;
        this.monster[2].dy = 0;
        this.monster[2].originX = 0;
        this.monster[2].originY = -20;
        this.monster[2].frame = 0;
    }

    /**
     * Adds balls 1 and 2 at ball 0's position, one heading down-right and one up-right at 406 and
     * 534 units per frame, about 3.2 and 4.2 px. Clearing powerMode stops MainLoop from calling
     * this again for the same bonus.
     */
    public void init3ball() {
        this.multiBall[this.currentPlayer] = true;
        this.powerMode = "x";
        this.ball[1].x = this.ball[0].x;
        this.ball[1].y = this.ball[0].y;
        this.ball[1].prevX = this.ball[1].x;
        this.ball[1].prevY = this.ball[1].y;
        this.ball[1].dx = 406;
        this.ball[1].dy = 534;
        this.ball[1].active = true;
        this.ball[2].x = this.ball[0].x;
        this.ball[2].y = this.ball[0].y;
        this.ball[2].prevX = this.ball[2].x;
        this.ball[2].prevY = this.ball[2].y;
        this.ball[2].dx = 406;
        this.ball[2].dy = -534;
        this.ball[2].active = true;
    }

    public void startBullet() {
        // Scans the pairs 0-1, 2-3 up to 18-19 and fires into the first pair with neither shot
        // flying; when all ten pairs are busy nothing fires.
        for(int index = 0; index < this.bullet.length - 1; index += 2) {
            if(this.bullet[index] == null || !this.bullet[index].flying) {
                if(this.bullet[index + 1] == null || !this.bullet[index + 1].flying) {
                    this.initBullet(index);
                    return;
                }
            }
        }

    }

    public void reposBullet() {
        for(int index = 0; index < 20; ++index) {
            if(this.bullet[index] != null) {
                this.bullet[index].flying = false;
                this.bullet[index].image = this.miscImageBase + 4;
                this.bullet[index].x = (this.bar.x >> 7) + 6;
                this.bullet[index].y = this.bar.z;
            }
        }

    }

    public void initBullet(int index) {
        // Index 19 has no partner slot. startBullet passes only even indexes, so it never sends
        // 19.
        if(index == 19) {
            return;
        }
        this.bullet[index] = new Progress();
        this.bullet[index].flying = true;
        this.bullet[index].image = this.miscImageBase + 4;
        // The left shot starts 6 px and the right shot 26 px from the bar's left edge, both on the
        // bar row, rising 4 px per frame.
        this.bullet[index].x = (this.bar.x >> 7) + 6;
        this.bullet[index].step = -4;
        this.bullet[index].y = this.bar.z;
        boolean found = false;

        // the second shot goes into the next free slot
        while(!found) {
            // Slot index was just made flying, so the search moves on to the next slot that is
            // empty or idle, stopping at 19; for calls from startBullet that is index + 1.
            if(this.bullet[index] == null) {
                found = true;
            } else if(!this.bullet[index].flying) {
                found = true;
            } else {
                ++index;
                if(index >= 19) {
                    found = true;
                }
            }
        }

        this.bullet[index] = new Progress();
        this.bullet[index].flying = true;
        this.bullet[index].image = this.miscImageBase + 4;
        this.bullet[index].x = (this.bar.x >> 7) + 26;
        this.bullet[index].step = -4;
        this.bullet[index].y = this.bar.z;
    }

    public void handleBullet(int index) {
        if(this.bullet[index] != null && this.bullet[index].flying) {
            // Shots stop once they are above y 20, at the top frame.
            this.bullet[index].y += this.bullet[index].step;
            if(this.bullet[index].y < 20) {
                this.bullet[index].flying = false;
                return;
            }
            this.checkBulletColl(index);
            this.cx.drawBob(this.bullet[index].image, this.bullet[index].x + this.cx.clipX + this.scrollX, this.bullet[index].y + this.cx.clipY);
        }

    }

    public void checkBulletColl(int index) {
        int col;
        int row;
        if(this.bullet[index].flying) {
            // Same pixel grid as the bricks: columns 22 px wide from x 8, rows 12 px tall from y
            // 28. A shot at (70, 40) hits column 2, row 1. Division truncates toward zero, so x 1
            // to 7 also gives column 0.
            col = (this.bullet[index].x - 8) / 22;
            row = (this.bullet[index].y - 28) / 12;
            if(col >= 0 & col < this.brickCols & row >= 0 & row < this.brickRows) {
                if(this.brick[col][row].visible) {
                    // A gray brick's hit count rises until 2. Every brick except type 9 is then
                    // hidden, and gray() shows a gray brick again on the redraw below until its
                    // count reaches 2. Shot hits add no points.
                    if(this.brick[col][row].image == this.brickImageBase + 1 & this.brick[col][row].hits == 2) {
                        this.brick[col][row].visible = false;
                    } else if(this.brick[col][row].image == this.brickImageBase + 1 & this.brick[col][row].hits < 2) {
                        ++this.brick[col][row].hits;
                    }

                    if(this.brick[col][row].image != this.brickImageBase + 9) {
                        this.brick[col][row].visible = false;
                    }

                    this.bullet[index].flying = false;
                    // The redraw also recounts brickCounts.
                    this.CreateBrickOffscreen();
                }
            }
        }

    }

    public void resetBonus() {
        // Drops any falling bonus without changing powerMode.
        this.bonus[0].valid = false;
        this.bonus[1].valid = false;
        this.bonus[2].valid = false;
        this.bonus[3].valid = false;
        this.bonus[4].valid = false;
        this.bonus[5].valid = false;
        this.bonus[6].valid = false;
    }

    public void InitBonusObj() {
        // Each label is the powerMode value the bonus sets when caught, and the slot order matches
        // bonus images 100 to 106.
        this.bonus[0] = new Record();
        this.bonus[0].valid = false;
        this.bonus[0].label = "e";
        this.lettCount[0] = 0;
        this.bonus[1] = new Record();
        this.bonus[1].valid = false;
        this.bonus[1].label = "c";
        this.lettCount[1] = 0;
        this.bonus[2] = new Record();
        this.bonus[2].valid = false;
        this.bonus[2].label = "d";
        this.lettCount[2] = 0;
        this.bonus[3] = new Record();
        this.bonus[3].valid = false;
        this.bonus[3].label = "s";
        this.lettCount[3] = 0;
        this.bonus[4] = new Record();
        this.bonus[4].valid = false;
        this.bonus[4].label = "l";
        this.lettCount[4] = 0;
        this.bonus[5] = new Record();
        this.bonus[5].valid = false;
        this.bonus[5].label = "p";
        this.lettCount[5] = 0;
        this.bonus[6] = new Record();
        this.bonus[6].valid = false;
        this.bonus[6].label = "b";
        this.lettCount[6] = 0;
    }

    /**
     * Re-shows a gray brick until its hits reach 2. Every recount and every save or restore of
     * a wall calls this, so a gray brick hidden with hits 0 or 1 is back before the next frame is
     * drawn.
     */
    public void gray(int col, int row) {
        if(this.brick[col][row].image == this.brickImageBase + 1 & this.brick[col][row].hits != 2) {
            this.brick[col][row].visible = true;
        }

    }

    /**
     * Copies the live grid into board[player].cells, which must be at least brickCols by
     * brickRows. gray() runs first, so a gray brick hidden by a recent hit is stored visible. The
     * count it adds goes onto brickCounts[currentPlayer] without clearing it; the next
     * CreateBrickOffscreen replaces that count.
     */
    public void memStage(int player) {
        for(int col = 0; col < this.brickCols; ++col) {
            for(int row = 0; row < this.brickRows; ++row) {
                this.gray(col, row);
                if(this.brick[col][row].visible & this.brick[col][row].image != this.brickImageBase + 9) {
                    ++this.brickCounts[this.currentPlayer];
                }

                this.board[player].cells[col][row].hits = this.brick[col][row].hits;
                this.board[player].cells[col][row].image = this.brick[col][row].image;
                this.board[player].cells[col][row].visible = this.brick[col][row].visible;
                this.board[player].cells[col][row].x = this.brick[col][row].x;
                this.board[player].cells[col][row].y = this.brick[col][row].y;
            }
        }

        System.out.println("finishmem");
    }

    /**
     * Restores a player's wall: rebuilds sfondo from that board's pattern, copies its cells into
     * brick and redraws the wall image, which also recounts. The gray() and count pass acts on the
     * old grid, before the copy.
     */
    public void turnoStage(int player) {
        System.out.println(this.board[player].pattern);
        this.create_image_pattern(this.board[player].pattern);

        for(int col = 0; col < this.brickCols; ++col) {
            for(int row = 0; row < this.brickRows; ++row) {
                this.gray(col, row);
                if(this.brick[col][row].visible & this.brick[col][row].image != this.brickImageBase + 9) {
                    ++this.brickCounts[this.currentPlayer];
                }

                this.brick[col][row].hits = this.board[player].cells[col][row].hits;
                this.brick[col][row].image = this.board[player].cells[col][row].image;
                this.brick[col][row].visible = this.board[player].cells[col][row].visible;
                this.brick[col][row].x = this.board[player].cells[col][row].x;
                this.brick[col][row].y = this.board[player].cells[col][row].y;
            }
        }

        System.out.println("finishload");
        this.CreateBrickOffscreen();
    }

    /**
     * True only when lives is exactly 0.
     */
    public boolean checkAlive(int player) {
        if(this.board[player].lives != 0) {
            return false;
        }
        return true;
    }

    /**
     * Blocks until any key is down, redrawing the playfield, the panel and three centred lines on
     * every pass. A pause request ends it early.
     */
    public void HandleMex(String line1, String line2, String line3) {
        this.cx.clearKeys();

        while(!this.cx.anyKeyDown()) {
            if(this.pauseRequested) {
                return;
            }
            if(this.demoVersion & line1 == "not registered") {
                this.cx.fillRect(0, 0, this.cx.clipWidth + this.cx.clipX, this.cx.clipHeight + this.cx.clipY);
            } else {
                this.cx.drawImage(this.sfondo, 0 + this.cx.clipX + this.scrollX, 0 + this.cx.clipY);
                this.cx.drawImage(this.wall, 0 + this.cx.clipX + this.scrollX, 0 + this.cx.clipY);
            }

            this.panel();
            // Reference comparison: GameOver passes texts[7] itself, so only the game-over message
            // blanks the whole canvas here.
            if(line1 == this.texts[7]) {
                this.cx.graphics.setColor(0, 0, 0);
                this.cx.graphics.setClip(0, 0, this.cx.canvasWidth, this.cx.canvasHeight);
                this.cx.graphics.fillRect(0, 0, this.cx.canvasWidth, this.cx.canvasHeight);
            }

            this.cx.drawFontText(0, this.cx.clipWidth / 2 - this.cx.textWidth(line1) / 2 + this.cx.clipX, this.cx.clipHeight / 2 + this.cx.clipY, line1);
            this.cx.drawFontText(0, this.cx.clipWidth / 2 - this.cx.textWidth(line2) / 2 + this.cx.clipX, this.cx.clipHeight / 2 + 15 + this.cx.clipY, line2);
            this.cx.drawFontText(0, this.cx.clipWidth / 2 - this.cx.textWidth(line3) / 2 + this.cx.clipX, this.cx.clipHeight / 2 + 30 + this.cx.clipY, line3);
            this.cx.present();
            this.cx.limitFrameRate(55);
        }

        // Closing any message also ends the current player's intro banner.
        if(this.playerIntro[this.currentPlayer]) {
            this.playerIntro[this.currentPlayer] = false;
        }

        this.cx.clearKeys();
    }

    public void GameOver() {
        // Opens the clip to the full canvas before the final score screen.
        this.cx.clipY = 0;
        this.cx.clipBottom = this.cx.canvasHeight;
        this.reposBullet();
        if(!this.twoPlayers) {
            // inMenu is set before the message so MainLoop's next HandleMenu call returns to the
            // menu, and gameOver is cleared for the next game.
            this.inMenu = true;
            this.gameOver = false;
            this.HandleMex(this.texts[7], "1up " + this.texts[8] + " " + Integer.toString(this.board[0].points), "");
        }

        if(this.twoPlayers) {
            this.inMenu = true;
            this.gameOver = false;
            this.HandleMex(this.texts[7], "1up " + this.texts[8] + " " + Integer.toString(this.board[0].points), "2up " + this.texts[8] + " " + Integer.toString(this.board[1].points));
        }

    }

    /**
     * Resets ball, bar, monsters, bonuses and power-ups for a new life. In two-player mode, when
     * the current player is out but the other is not, the turn passes back with that player's wall.
     */
    public void startLife() {
        this.stallCounter = 0;
        int index;
        if(this.twoPlayers) {
            if(this.board[this.currentPlayer].lives == 0 & this.board[1 - this.currentPlayer].lives == 0) {
                this.gameOver = true;
                return;
            }

            if(this.board[this.currentPlayer].lives == 0 & this.board[1 - this.currentPlayer].lives != 0) {
                this.currentPlayer = 1 - this.currentPlayer;
                this.turnoStage(this.currentPlayer);
            }
        } else if(this.checkAlive(this.currentPlayer) & !this.twoPlayers) {
            this.gameOver = true;
        }

        // No banner once the game is over or while a stage change runs; change() calls startLife
        // with stageChanging set.
        if(!this.gameOver & !this.stageChanging) {
            this.HandleMex(this.texts[8] + " " + (1 + this.currentPlayer), this.texts[9], "");
        }

        for(index = 0; index < this.monster.length; ++index) {
            this.monster[index].moving = false;
        }

        for(index = 0; index < this.bonus.length; ++index) {
            this.bonus[index].valid = false;
        }

        // bar.z here is 15 px above the clip bottom, 3 px lower than where initGame1 puts it.
        this.bar.x = this.cx.clipWidth / 2 << 7;
        this.bar.y = this.bar.x;
        this.bar.z = this.cx.clipHeight - 15;
        // Ball 0 rests 2 px (256 units) right of the bar's middle until fire is pressed.
        this.ball[0].x = this.bar.x + (this.cx.bobImages[this.miscImageBase + 2].getWidth() << 6) + 256;
        this.ball[0].y = (this.bar.z << 7) - (this.cx.bobImages[this.miscImageBase + 1].getHeight() << 7) - 128;
        this.ball[0].dx = 0;
        this.ball[0].dy = 0;
        this.ball[0].active = true;
        this.ball[1].active = false;
        this.ball[2].active = false;
        // Power-ups end with the life, but only the current player's per-player flags are cleared.
        this.laserActive[this.currentPlayer] = false;
        this.powerMode = "x";
        this.barWidthBonus = 0;
        this.multiBall[this.currentPlayer] = false;
        this.dropHeight = 0;
        this.fastBall[this.currentPlayer] = false;
    }

    /**
     * Draws the 21 px score strip and the spare lives: lives - 1 icons, since one life is in play.
     * With brickCounts at 0 it also marks the board cleared and calls change(), which loads the
     * next stage.
     */
    public void panel() {
        this.cx.graphics.setColor(0, 0, 0);
        this.cx.graphics.setClip(0, 0, this.cx.canvasWidth, this.cx.canvasHeight);
        this.cx.graphics.fillRect(0, 0, this.cx.clipX + this.cx.clipWidth, this.cx.clipY + 21);
        this.cx.drawFontText(2, this.cx.clipX + 1, this.cx.clipY + 1, " 1up  " + this.texts[10] + " " + this.board[0].stage + " " + this.texts[11] + " " + this.board[0].points);
        if(this.twoPlayers) {
            this.cx.drawFontText(2, this.cx.clipX + 1, this.cx.clipY + 12, " 2up  " + this.texts[10] + " " + this.board[1].stage + " " + this.texts[11] + " " + this.board[1].points);
        }

        // change() reloads brickCounts for the next stage before the banner in startLife calls
        // panel() again.
        if(this.brickCounts[this.currentPlayer] == 0) {
            this.board[this.currentPlayer].cleared = true;
            this.change();
        }

        if(this.board[this.currentPlayer].ready) {
            for(int life = 0; life < this.board[this.currentPlayer].lives - 1; ++life) {
                this.cx.drawBob(this.miscImageBase + 5, this.cx.clipX + this.scrollX + 6 + this.cx.bobImages[this.miscImageBase + 5].getWidth() * life, this.cx.clipHeight - this.cx.bobImages[this.miscImageBase + 5].getHeight() - 2 + this.cx.clipY);
            }
        }

    }

    /**
     * Runs after a cleared stage (board cleared) or a lost life (not cleared). In two-player mode a
     * lost life saves this player's wall and switches to the other player; a cleared stage keeps
     * the same player.
     */
    public void change() {
        // one extra life every ten stages
        if(this.board[this.currentPlayer].stage >= 10 & !this.demoVersion && !this.extraLifeAwarded[this.currentPlayer][this.board[this.currentPlayer].stage / 10 - 1]) {
            // stage / 10 - 1 maps stages 10-19 to slot 0, 20-29 to slot 1 and 30 to slot 2.
            // loadStage wraps 31 back to 1, so the index stays within the three slots.
            ++this.board[this.currentPlayer].lives;
            this.extraLifeAwarded[this.currentPlayer][this.board[this.currentPlayer].stage / 10 - 1] = true;
        }

        // Two-player cleared stage: the new wall is loaded, stored into this player's board by
        // memStage, then read back by turnoStage. turnoStage also rebuilds sfondo from the pattern
        // that create_image_pattern just wrote into the board.
        if(this.twoPlayers) {
            if(this.board[this.currentPlayer].cleared) {
                ++this.board[this.currentPlayer].stage;
                this.stageChanging = true;
                System.out.println("++++stage");
                this.wipeScreen(0, 0, 0);
                ++this.patternIndex;
                if(this.patternIndex > 5) {
                    this.patternIndex = 1;
                }

                this.create_image_pattern(this.patternIndex);
                this.loadStage(this.board[this.currentPlayer].stage);
                this.memStage(this.currentPlayer);
                this.CreateBrickOffscreen();
                this.turnoStage(this.currentPlayer);
                this.board[this.currentPlayer].cleared = false;
                this.startLife();
                this.stageChanging = false;
                return;
            }

            // Lost life: this player's wall is stored, the turn passes to the other player, and
            // that player's wall comes back.
            if(!this.board[this.currentPlayer].cleared) {
                this.memStage(this.currentPlayer);
                this.currentPlayer = 1 - this.currentPlayer;
                this.turnoStage(this.currentPlayer);
                this.startLife();
            }

            this.board[this.currentPlayer].cleared = false;
            return;
        }

        // With one player, board 0 is always the one in play.
        this.currentPlayer = 0;
        if(this.board[this.currentPlayer].cleared) {
            ++this.board[this.currentPlayer].stage;
            this.stageChanging = true;
            System.out.println("++++stage");
            this.wipeScreen(0, 0, 0);
            ++this.patternIndex;
            if(this.patternIndex > 5) {
                this.patternIndex = 1;
            }

            this.create_image_pattern(this.patternIndex);
            this.loadStage(this.board[this.currentPlayer].stage);
            this.CreateBrickOffscreen();
        }

        this.startLife();
        this.stageChanging = false;
        this.board[this.currentPlayer].cleared = false;
    }

    public void loadStage(int stage) {
        this.stallCounter = 0;
        this.initBrick();
        // In the demo, reaching stage 6 ends the game after a message; the stage below still
        // loads.
        if(this.demoVersion & stage == 6) {
            this.cx.graphics.fillRect(0, 0, this.cx.bufferWidth, this.cx.bufferHeight);
            this.gameOver = true;
            this.HandleMex("demo version", "", "");
        }

        if(stage == 31) {
            stage = 1;
            this.board[this.currentPlayer].stage = 1;
        }

        this.board[this.currentPlayer].stage = stage;
        int linePass = 0;
        int row = 0;
        String line = "";
        // Reads "/stages/N.st". A line shorter than brickCols, or one holding a non-digit, throws
        // out of this method uncaught, up through MainLoop to run(), which ends the game thread.
        this.cx.openResource("/stages/" + stage + ".st");

        // each line holds one digit per column: the brick type, 0 for none
        while(!this.cx.endOfInput) {
            // Returns as soon as brickRows rows are filled, so a full file never reaches
            // closeResource or the redraw at the end. Every caller calls CreateBrickOffscreen
            // itself afterwards.
            if(row == this.brickRows) {
                return;
            }

            // A new line is read only when linePass is 0, and row advances after brickCols passes,
            // so each line is parsed brickCols times into the same row; CreateBrickOffscreen's
            // recount replaces the counts those passes add. Example: line "0011990022" hides
            // columns 0, 1, 6 and 7, makes 2 and 3 gray (image 11), 4 and 5 type 9 (image 19), and
            // 8 and 9 image 12.
            if(linePass == 0) {
                line = this.cx.readLine();
            }

            for(int col = 0; col < this.brickCols; ++col) {
                int type = Integer.parseInt(String.valueOf(line.charAt(col)));
                if(type == 0 | row >= this.brickRows) {
                    this.brick[col][row].visible = false;
                }

                // Type 0 keeps the empty-brick image but is hidden. Type
                // 9 gives slot 19, which no brick counter includes and balls never hide.
                this.brick[col][row].image = this.brickImageBase + type;
                if(this.brick[col][row].image != this.brickImageBase + 9) {
                    ++this.brickCounts[this.currentPlayer];
                }
            }

            ++linePass;
            if(linePass == this.brickCols) {
                linePass = 0;
                ++row;
            }
        }

        // Once the file is fully read, the new wall is drawn straight into cx.graphics.
        this.cx.closeResource();
        this.CreateBrickOffscreen();
        this.cx.graphics.drawImage(this.wall, 0 + this.cx.clipX + this.scrollX, 0 + this.cx.clipY, 20);
    }

    /**
     * brick.x and brick.y hold a brick's centre, in pixels: x = 19 + 22 *
     * col and y = 24 + 12 * (row + 1). Column 2, row 0 is centred at (63, 36).
     */
    public void initBrick() {
        int col = 0;
        int row = 0;

        for(int line = 1; line <= this.brickRows; ++line) {
            for(int cell = 0; cell < this.brickCols; ++cell) {
                // col and row advance in step with cell and line, so cell equals col and line
                // equals row + 1. Every cell starts new, unhit and visible until loadStage hides
                // type 0.
                this.brick[col][row] = new Cell();
                this.brick[col][row].x = 19 + cell * 22;
                this.brick[col][row].y = 24 + line * 12;
                this.brick[col][row].hits = 0;
                this.brick[col][row].visible = true;
                ++col;
                if(col > this.brickCols - 1) {
                    col = 0;
                    ++row;
                }
            }
        }

        // Each call makes a new wall image sized to the lowest row: with brickRows 14 that row's
        // centre is at 24 + 14 * 12 = 192, so the image is 240 by 200.
        this.wall = Image.createImage(240, this.brick[0][this.brickRows - 1].y + 8);
        this.wallGraphics = this.wall.getGraphics();
    }

    /**
     * Draws the bricks straight through cx, centred on brick.x and brick.y, and recounts them,
     * instead of building the wall image as CreateBrickOffscreen does.
     */
    public void draw_wall() {
        this.prevBrickCount[this.currentPlayer] = this.brickCounts[this.currentPlayer];
        this.brickCounts[this.currentPlayer] = 0;

        for(int col = 0; col < this.brickCols; ++col) {
            for(int row = 0; row < this.brickRows; ++row) {
                this.gray(col, row);
                if(this.brick[col][row].visible) {
                    if(this.brick[col][row].image != this.brickImageBase + 9) {
                        ++this.brickCounts[this.currentPlayer];
                    }

                    this.cx.drawBobCentered(this.brick[col][row].image, this.brick[col][row].x + this.cx.clipX, this.brick[col][row].y + this.cx.clipY);
                }
            }
        }

    }

    public void draw_border() {
        // Blacks out, on the wall image, the strip above the top frame piece at y 18 + clipY.
        this.wallGraphics.setColor(0, 0, 0);
        this.wallGraphics.fillRect(0, 0, this.cx.clipWidth + this.cx.clipX + this.scrollX, 18 + this.cx.clipY);
    }

    /**
     * Rebuilds the wall image: sfondo is copied in, the top strip blacked out, then each visible
     * brick drawn with its top left 8 px left of and 4 px above its centre. The same pass saves
     * the old count for problem() and recounts brickCounts from zero, so hiding the last counted
     * brick leads to a stage change at the next panel() call.
     */
    public void CreateBrickOffscreen() {
        this.wallGraphics.drawImage(this.sfondo, 0, 0, 20);
        this.draw_border();
        this.prevBrickCount[this.currentPlayer] = this.brickCounts[this.currentPlayer];
        this.brickCounts[this.currentPlayer] = 0;

        for(int col = 0; col < this.brickCols; ++col) {
            for(int row = 0; row < this.brickRows; ++row) {
                this.gray(col, row);
                if(this.brick[col][row].visible) {
                    if(this.brick[col][row].image != this.brickImageBase + 9) {
                        ++this.brickCounts[this.currentPlayer];
                    }

                    this.wallGraphics.drawImage(this.cx.bobImages[this.brick[col][row].image], this.brick[col][row].x - 8, this.brick[col][row].y - 4, 20);
                }
            }
        }

    }

    public void borders(int index) {
        // ball positions are fixed point, 128 units per pixel
        if((this.ball[index].x >> 7) + 2 > 230) {
            // The ball is snapped back inside and one step is flipped: a ball at 229 px (229 + 2 >
            // 230) is set to 228 px. There is no bottom wall; check_bar_collision handles lost
            // balls.
            this.ball[index].x = 228 * 128;
            this.ball[index].dx = -this.ball[index].dx;
        }

        if(this.ball[index].x >> 7 < 10) {
            this.ball[index].x = 11 * 128;
            this.ball[index].dx = -this.ball[index].dx;
        }

        if(this.ball[index].y >> 7 < 28) {
            this.ball[index].y = 29 * 128;
            this.ball[index].dy = -this.ball[index].dy;
        }

    }

    public void softk1(String label) {
        this.cx.graphics.setColor(0, 0, 0);
        // The box is 15 px wide per character of the label.
        this.cx.fillRoundRect(1, this.cx.canvasHeight - 20, 15 * label.length(), 20, 8, 8);
        this.cx.drawFontText(0, 5, this.cx.canvasHeight - 12, label);
    }

    public void softk2(String label) {
        this.cx.graphics.setColor(0, 0, 0);
        // Right aligned, 14 px per character in from the canvas edge.
        this.cx.fillRoundRect(this.cx.canvasWidth - 14 * label.length(), this.cx.canvasHeight - 20, 15 * label.length(), 20, 8, 8);
        this.cx.drawFontText(0, this.cx.canvasWidth - 14 * label.length(), this.cx.canvasHeight - 13, label);
    }

    /**
     * Draws a small yellow "x" at the bottom right on every game frame.
     */
    public void drawX() {
        this.cx.graphics.setColor(0, 0, 0);
        this.cx.fillRoundRect(this.cx.canvasWidth - 7, this.cx.canvasHeight - 10, 8, 10, 8, 8);
        this.cx.drawColoredText(1, this.cx.canvasWidth - 8, this.cx.canvasHeight - 17, "x", 255, 255, 0);
    }

    public void pause() {
        // The request is consumed before the prompt runs, so it opens the prompt once.
        this.pauseRequested = false;
        this.exitConfirming = true;
        this.ConfirmExit();
    }

    /**
     * While the flag holds: stops the music, shows texts[22] and waits for fire, which enters the
     * language or main menu loop. Those loops block until they end, and this loop then exits
     * because fire cleared the flag.
     */
    public void miniPause() {
        while(this.miniPauseActive) {
            try {
                if(this.players[this.musicPlayer].getState() == Player.STARTED) {
                    System.out.println("Would be stopping");
                    this.players[this.musicPlayer].stop();
                }
            } catch (MediaException e) {
            }

            this.cx.graphics.setColor(0, 0, 0);
            this.cx.graphics.fillRect(0, 0, this.cx.clipWidth + 100, this.cx.clipHeight);
            this.cx.graphics.setColor(255, 255, 255);
            this.cx.drawShadowText(this.texts[22], -5 + this.cx.canvasWidth / 2, this.cx.canvasHeight / 2, 255, true);
            if(this.cx.isKeyDown(this.cx.fireKeyCode)) {
                this.cx.clearKeys();
                this.miniPauseActive = false;
                this.cx.drawEnabled = true;
                System.out.println(this.pauseRequested + " " + this.inMenu);
                if(this.langMenuOpen) {
                    this.HandleKeyMenu();
                } else {
                    this.HandleMenu();
                }
            }

            this.cx.present();
            this.cx.limitFrameRate(45);
        }

        this.cx.prepareFrame();
    }

    public void checkPausa() {
        if(this.pauseRequested) {
            this.pause();
        }

        if(this.miniPauseActive) {
            this.miniPause();
        }

    }

    public void menuPointer3() {
        // Rows sit 20 px apart from clipHeight / 2 - 20; a random colour every frame makes the dot
        // flicker.
        this.confirmMenuY = this.cx.clipHeight / 2 - 20;
        int pointerX = this.cx.clipWidth / 2 - 30;
        this.cx.graphics.setColor(this.cx.randomUpTo(50L) * 5, this.cx.randomUpTo(50L) * 5, this.cx.randomUpTo(50L) * 5);
        this.cx.graphics.fillArc(this.cx.clipX + pointerX - 37, this.confirmMenuY + 20 * this.confirmSel, 5, 5, 0, 360);
    }

    /**
     * Sets the flag and opens the prompt in one call.
     */
    public void ConfirmExit(boolean exitConfirming) {
        this.exitConfirming = exitConfirming;
        this.ConfirmExit();
    }

    public void ConfirmExit() {
        int quitAsked = 0; // 1 while the quit choice waits for confirmation
        // Three rows: 0 help (texts[5]), 1 sound (texts[2] plus the label), 2 quit (texts[4]).
        // Quit needs a second press; while it waits, only texts[4] shows, with texts[23] and
        // texts[25] on the soft keys.
        this.confirmSel = 0;
        this.cx.clearKeys();

        while(this.exitConfirming) {
            if(this.cx.soundOn) {
                this.soundLabel = this.texts[19];
            } else {
                this.soundLabel = this.texts[20];
            }

            this.cx.graphics.setColor(0, 0, 0);
            this.cx.graphics.setClip(0, 0, this.cx.canvasWidth, this.cx.canvasHeight);
            this.cx.graphics.fillRect(0, 0, this.cx.canvasWidth, this.cx.canvasHeight);
            this.cx.graphics.setColor(255, 255, 255);
            this.wallScreen();
            if(quitAsked == 0) {
                if(this.confirmSel == 0) {
                    this.cx.graphics.setColor(255, 255, 0);
                } else {
                    this.cx.graphics.setColor(255, 255, 255);
                }

                this.cx.drawCenteredText(this.cx.canvasWidth / 2, this.cx.canvasHeight / 2 - 20, this.texts[5]);
                if(this.confirmSel == 1) {
                    this.cx.graphics.setColor(255, 255, 0);
                } else {
                    this.cx.graphics.setColor(255, 255, 255);
                }

                this.cx.drawCenteredText(this.cx.canvasWidth / 2, this.cx.canvasHeight / 2, this.texts[2] + this.soundLabel);
                if(this.confirmSel == 2) {
                    this.cx.graphics.setColor(255, 255, 0);
                } else {
                    this.cx.graphics.setColor(255, 255, 255);
                }

                this.cx.drawCenteredText(this.cx.canvasWidth / 2, this.cx.canvasHeight / 2 + 20, this.texts[4]);
                this.softk1(this.texts[24]);
                this.softk2(this.texts[25]);
                this.menuPointer3();
            } else {
                this.cx.drawCenteredText(this.cx.canvasWidth / 2, this.cx.canvasHeight / 2, this.texts[4]);
                this.softk1(this.texts[23]);
                this.softk2(this.texts[25]);
            }

            if(System.currentTimeMillis() - this.lastInputTime >= 300L) {
                if(this.cx.anyKeyDown()) {
                    this.lastInputTime = System.currentTimeMillis();
                }

                if(this.cx.isKeyDown(this.cx.upKeyCode)) {
                    if(this.confirmSel <= 0) {
                        this.confirmSel = 2;
                    } else {
                        --this.confirmSel;
                    }
                }

                if(this.cx.isKeyDown(this.cx.downKeyCode)) {
                    if(this.confirmSel >= 2) {
                        this.confirmSel = 0;
                    } else {
                        ++this.confirmSel;
                    }
                }

                // Fire or the left soft key acts on the row. Help opens its own loop, sound flips
                // and is stored at once, and quit first asks; on the second press it stops the
                // monsters and enters the main menu.
                if(this.cx.isKeyDown(this.cx.leftSoftKey) | this.cx.isKeyDown(this.cx.fireKeyCode)) {
                    this.cx.clearKeys();
                    if(this.confirmSel == 0) {
                        this.HandleHelp("/textfiles/help_" + String.valueOf(this.langId) + ".txt");
                    } else if(this.confirmSel == 1) {
                        this.cx.soundOn = !this.cx.soundOn;
                        this.saveSoundOpt(this.cx.soundOn);
                    } else if(this.confirmSel == 2) {
                        if(quitAsked == 0) {
                            quitAsked = 1;
                        } else {
                            for(int index = 0; index < this.monster.length; ++index) {
                                this.monster[index].moving = false;
                            }

                            this.exitConfirming = false;
                            this.pauseRequested = false;
                            this.inMenu = true;
                            this.cx.prepareFrame();
                            // HandleMenu blocks until inMenu is cleared; exitConfirming is already
                            // false, so this prompt then ends too.
                            this.HandleMenu();
                        }
                    }
                }

                // The right soft key steps back: out of the quit question, or out of the prompt,
                // reloading the sounds.
                if(this.cx.isKeyDown(this.cx.rightSoftKey)) {
                    this.cx.releaseKey(this.cx.rightSoftKey);
                    if(quitAsked != 0) {
                        quitAsked = 0;
                    } else {
                        this.exitConfirming = false;
                        this.loadSounds();
                    }
                }
            }

            this.cx.drawEnabled = true;
            this.cx.present();
            System.out.println("I'm in ConfirmExit and the ball shouldn't be moving!");
        }

        this.cx.clearKeys();
        this.cx.startFrame();
    }

    public void checkConfirmExit() {
        // Only during play, not in the menu or after game over: # or the right soft key opens the
        // prompt.
        if((this.cx.isKeyDown(Canvas.KEY_POUND) | this.cx.isKeyDown(this.cx.rightSoftKey)) & !this.exitConfirming & !this.inMenu & !this.gameOver) {
            this.exitConfirming = true;
            this.ConfirmExit();
        }

    }

    /**
     * Reads keys for one of three modes: play (neither menu flag), main menu (inMenu) or language
     * menu (inMenu and langMenuOpen). With langMenuOpen set but inMenu clear, it reads no mode
     * keys.
     */
    public void CheckKey() {
        this.checkPausa();
        this.checkConfirmExit();
        if(!this.inMenu & !this.langMenuOpen) {
            // Laser: one pair of shots per press; fireLatched clears after four frames without
            // fire.
            if(this.powerMode == "l") {
                if(this.cx.isKeyDown(Canvas.KEY_NUM7) | this.cx.isKeyDown(this.cx.fireKeyCode)) {
                    // Once ball 0 is below the clip this returns from CheckKey, skipping the
                    // remaining play keys for the frame.
                    if(this.ball[0].y >> 7 > this.cx.clipHeight) {
                        return;
                    }

                    if(!this.fireLatched[this.currentPlayer]) {
                        this.startBullet();
                        this.fireLatched[this.currentPlayer] = true;
                    }
                } else {
                    ++this.fireCooldown;
                    if(this.fireCooldown > 3) {
                        this.fireLatched[this.currentPlayer] = false;
                        this.fireCooldown = 0;
                    }
                }
            }

            if(this.cx.isKeyDown(Canvas.KEY_NUM7) | this.cx.isKeyDown(this.cx.fireKeyCode)) {
                if(this.ball[0].y >> 7 > this.cx.clipHeight) {
                    return;
                }

                // A resting ball is launched up and to the left at 436 and 564 units per frame,
                // about 3.4 and 4.4 px; under "c" it leaves with the velocity saved at the catch.
                if((this.ball[0].dy == 0 & this.ball[0].dx == 0) & this.powerMode != "c") {
                    this.ball[0].dy = -564;
                    this.ball[0].dx = -436;
                } else if((this.ball[0].dy == 0 & this.ball[0].dx == 0) & this.powerMode == "c") {
                    this.ball[0].dx = this.savedDx;
                    this.ball[0].dy = this.savedDy;
                }
            }

            // Key 8 sets the "b" mode directly, as a caught "b" bonus does.
            if(this.cx.isKeyDown(Canvas.KEY_NUM8)) {
                this.powerMode = "b";
            }

            // These keys move only the target bar.y, by 768 units (6 px) per frame held; HandleBar
            // eases bar.x after it.
            if(this.cx.isKeyDown(Canvas.KEY_NUM5) | this.cx.isKeyDown(this.cx.leftKeyCode)) {
                this.bar.y -= 768;
            }

            if(this.cx.isKeyDown(Canvas.KEY_NUM6) | this.cx.isKeyDown(this.cx.rightKeyCode)) {
                this.bar.y += 768;
            }

            if(this.cx.isKeyDown(Canvas.KEY_POUND)) {
                this.inMenu = true;
                this.wipeScreen(0, 0, 0);
            }

            if(this.gameOver && this.cx.isKeyDown(this.cx.rightSoftKey)) {
                this.inMenu = true;
                this.wipeScreen(0, 0, 0);
            }
        } else if(this.inMenu & !this.langMenuOpen) {
            if(System.currentTimeMillis() - this.lastInputTime >= 300L) {
                if(this.cx.anyKeyDown()) {
                    this.lastInputTime = System.currentTimeMillis();
                }

                // Seven rows, wrapping between 0 and 6.
                if(this.cx.isKeyDown(Canvas.KEY_NUM1) | this.cx.isKeyDown(this.cx.upKeyCode)) {
                    --this.menuSel;
                    if(this.menuSel < 0) {
                        this.menuSel = 6;
                    }
                }

                if(this.cx.isKeyDown(Canvas.KEY_NUM4) | this.cx.isKeyDown(this.cx.downKeyCode)) {
                    ++this.menuSel;
                    if(this.menuSel > 6) {
                        this.menuSel = 0;
                    }
                }

                if(this.cx.isKeyDown(Canvas.KEY_NUM7) | this.cx.isKeyDown(this.cx.fireKeyCode)) {
                    // Row 0: one-player game. The music stops and initGame1 builds the stage.
                    // inMenu is cleared first, so HandleMenu's loop ends when this call returns.
                    if(this.menuSel == 0) {
                        this.wipeScreen(0, 0, 0);
                        this.inMenu = false;
                        if(this.players[this.musicPlayer].getState() == Player.STARTED) {
                            try {
                                this.players[this.musicPlayer].stop();
                            } catch (Exception e) {
                            }
                        }

                        this.initGame1();
                    } else if(this.menuSel == 1) {
                        // Row 1: two players. In the demo inMenu stays true, so the menu continues
                        // after initGame2's message.
                        if(!this.demoVersion) {
                            this.wipeScreen(0, 0, 0);
                            this.inMenu = false;
                        }

                        if(this.players[this.musicPlayer].getState() == Player.STARTED) {
                            try {
                                this.players[this.musicPlayer].stop();
                            } catch (Exception e) {
                            }
                        }

                        this.initGame2();
                    } else if(this.menuSel == 2) {
                        // The sound setting changes here only
                        // in memory; destroyApp, exitApp and ConfirmExit save it.
                        this.cx.soundOn = !this.cx.soundOn;

                        // Turning sound off stops the music at once; turning it on starts the
                        // music if it is idle.
                        try {
                            if(!this.cx.soundOn) {
                                this.players[this.musicPlayer].stop();
                                this.soundLabel = this.texts[20];
                            } else {
                                this.soundLabel = this.texts[19];
                                if(this.players[this.musicPlayer].getState() != Player.STARTED) {
                                    this.PlaySound(this.musicPlayer);
                                }
                            }
                        } catch (MediaException e) {
                        }
                    } else if(this.menuSel == 3) {
                        // Row 3: the language menu runs its own loop inside this call until a
                        // language is chosen.
                        this.langMenuOpen = true;
                        this.HandleKeyMenu();
                    } else if(this.menuSel == 4) {
                        // Row 4: quit. destroyApp stores the sound choice and ends the MIDlet, and
                        // quitRequested ends MainLoop once this call chain returns.
                        this.inMenu = false;
                        this.quitRequested = true;
                        this.langMenuOpen = false;
                        this.wipeScreen(0, 0, 0);
                        this.destroyApp(true);
                        this.notifyDestroyed();
                    } else if(this.menuSel == 5) {
                        // Rows 5 and 6 show the help and about files for langId.
                        this.HandleHelp("/textfiles/help_" + String.valueOf(this.langId) + ".txt");
                    } else if(this.menuSel == 6) {
                        this.HandleHelp("/textfiles/about_" + String.valueOf(this.langId) + ".txt");
                    }
                }
            }
        } else if(this.inMenu & this.langMenuOpen) {
            if(System.currentTimeMillis() - this.lastInputTime >= 300L) {
                if(this.cx.anyKeyDown()) {
                    this.lastInputTime = System.currentTimeMillis();
                }

                // Five language rows, wrapping between 0 and 4.
                if(this.cx.isKeyDown(Canvas.KEY_NUM1) | this.cx.isKeyDown(this.cx.upKeyCode)) {
                    --this.keyMenuIndex;
                    if(this.keyMenuIndex < 0) {
                        this.keyMenuIndex = 4;
                    }
                }

                if(this.cx.isKeyDown(Canvas.KEY_NUM4) | this.cx.isKeyDown(this.cx.downKeyCode)) {
                    ++this.keyMenuIndex;
                    if(this.keyMenuIndex > 4) {
                        this.keyMenuIndex = 0;
                    }
                }

                if(this.cx.isKeyDown(Canvas.KEY_NUM7) | this.cx.isKeyDown(this.cx.fireKeyCode)) {
                    // The new language replaces texts at once and is stored.
                    this.langId = this.keyMenuIndex + 1;
                    this.saveLangOpt(String.valueOf(this.langId));
                    this.loadLang(this.langId);
                    this.wipeScreen(0, 0, 0);
                    this.langMenuOpen = false;
                }
            }
        }

        Thread.yield();
    }

    /**
     * Draws the menu frame without text: a black fill, the title image at y 30 and the four frame
     * parts.
     */
    public void pres() {
        this.cx.graphics.setColor(0, 0, 0);
        this.cx.fillRect(0, 0, this.cx.clipWidth, this.cx.clipHeight);
        this.cx.drawBobCentered(this.menuImageBase + 1, this.cx.clipX + this.cx.clipWidth / 2, 30);
        this.cx.drawBob(this.menuImageBase + 5, this.cx.clipX + 0, 0);
        this.cx.drawBob(this.menuImageBase + 6, this.cx.clipX + this.cx.clipWidth - this.cx.bobImages[this.menuImageBase + 6].getWidth(), 0);
        this.cx.drawBob(this.menuImageBase + 3, this.cx.clipX + 0, 0);
        this.cx.drawBob(this.menuImageBase + 4, 0, this.cx.clipX + this.cx.clipHeight - this.cx.bobImages[this.menuImageBase + 4].getHeight());
    }

    public void HandleKeyMenu() {
        // Blocks until CheckKey's language branch clears langMenuOpen; that branch also needs
        // inMenu to be true.
        this.keyMenuIndex = 0;

        while(this.langMenuOpen) {
            this.cx.prepareFrame();
            this.pres();
            this.keytext();
            this.CheckKey();
            this.cx.present();
            this.cx.limitFrameRate(55);
        }
    }

    public void menuPointer2() {
        int pointerX = this.cx.clipWidth / 2 - 15;
        this.cx.graphics.setColor(this.cx.randomUpTo(50L) * 5, this.cx.randomUpTo(50L) * 5, this.cx.randomUpTo(50L) * 5);
        // The dot sits at keyMenuY + 20 per row (63, 83, 103, 123, 143), beside keytext's rows at
        // 63 to 143.
        this.cx.graphics.fillArc(this.cx.clipX + pointerX - 37, this.keyMenuY + 20 * this.keyMenuIndex, 5, 5, 0, 360);
    }

    public void keytext() {
        this.menuPointer2();
        for(int language = 1; language < 6; ++language) {
            this.cx.drawCell(language, this.cx.clipX + 40, 40 + language * 20, 0);
        }

        this.cx.drawCenteredText(this.cx.clipX + 5 + this.cx.clipWidth / 2, 63, this.texts[14]);
        this.cx.drawCenteredText(this.cx.clipX + 5 + this.cx.clipWidth / 2, 84, this.texts[15]);
        this.cx.drawCenteredText(this.cx.clipX + 5 + this.cx.clipWidth / 2, 103, this.texts[16]);
        this.cx.drawCenteredText(this.cx.clipX + 5 + this.cx.clipWidth / 2, 123, this.texts[17]);
        this.cx.drawCenteredText(this.cx.clipX + 5 + this.cx.clipWidth / 2, 143, this.texts[18]);
    }

    public void problem() {
        // no brick hit for a long time: nudge or reset the ball
        if(this.brickCounts[this.currentPlayer] == this.prevBrickCount[this.currentPlayer]) {
            // After 300 frames without a change in the brick count: if ball 0 is active and above
            // y 250 px, stalled is set so that its next brick hit resets its velocity. If it is
            // active lower down and not stalled, the life is lost. Otherwise ball 1 or 2 is
            // nudged.
            ++this.stallCounter;
            if(this.stallCounter >= 300) {
                if(this.ball[0].active) {
                    if(this.ball[0].y >> 7 <= 250 & !this.stalled) {
                        this.stalled = true;
                        this.stallCounter = 0;
                        System.out.println("stallo");
                        return;
                    }

                    if(!this.stalled) {
                        this.stallCounter = 0;
                        this.stalled = true;
                        this.ball[0].active = false;
                        --this.board[this.currentPlayer].lives;
                        this.change();
                        return;
                    }
                } else if(this.ball[1].active) {
                    // dx -= dx + 128 leaves dx at -128 and dy at -256 whatever they were before: a
                    // slow climb up and to the left. Example: dx 500 becomes 500 - 628 = -128.
                    this.ball[1].dx -= this.ball[1].dx + 128;
                    this.ball[1].dy -= this.ball[1].dy + 2 * 128;
                } else if(this.ball[2].active) {
                    this.ball[2].dx -= this.ball[2].dx + 128;
                    this.ball[2].dy -= this.ball[2].dy + 2 * 128;
                }
            }
        } else {
            this.stallCounter = 0;
        }

        // Separate from check_bar_collision's loss test: without multi-ball, ball 0 below 350 px
        // costs a life.
        if(!this.multiBall[this.currentPlayer] && this.ball[0].y >> 7 > 350) {
            System.out.println("si e si");
            --this.board[this.currentPlayer].lives;
            this.change();
        }

    }

    /**
     * The dots sit 10 px left of the centred row text and just past its right end, and row 2's
     * width includes soundLabel. With menuY at 50, row 0's dots are at y 60, level with menutext's
     * first line.
     */
    public void menuPointer() {
        int width;
        if(this.menuSel == 2) {
            width = this.cx.textWidth(this.texts[this.menuSel] + this.soundLabel);
        } else {
            width = this.cx.textWidth(this.texts[this.menuSel]);
        }

        int left = this.cx.clipWidth / 2 - (width >> 1);
        this.cx.graphics.setColor(this.cx.randomUpTo(50L) * 5, this.cx.randomUpTo(50L) * 5, this.cx.randomUpTo(50L) * 5);
        this.cx.graphics.fillArc(this.cx.clipX + left - 10, this.menuY + 15 * this.menuSel + 10, 5, 5, 0, 360);
        this.cx.graphics.fillArc(this.cx.clipX + left + width + width / 8 - 2, this.menuY + 15 * this.menuSel + 10, 5, 5, 0, 360);
    }

    public void menutext() {
        // Rows are 15 px apart from y 60, matching menuPointer's spacing.
        if(this.cx.soundOn) {
            this.soundLabel = this.texts[19];
        } else {
            this.soundLabel = this.texts[20];
        }

        this.menuPointer();
        this.cx.drawCenteredText(this.cx.clipX + this.cx.clipWidth / 2, 60, this.texts[0]);
        this.cx.drawCenteredText(this.cx.clipX + this.cx.clipWidth / 2, 75, this.texts[1]);
        this.cx.drawCenteredText(this.cx.clipWidth / 2, 90, this.texts[2] + this.soundLabel);
        this.cx.drawCenteredText(this.cx.clipX + this.cx.clipWidth / 2, 105, this.texts[3]);
        this.cx.drawCenteredText(this.cx.clipX + this.cx.clipWidth / 2, 120, this.texts[4]);
        this.cx.drawCenteredText(this.cx.clipX + this.cx.clipWidth / 2, 135, this.texts[5]);
        this.cx.drawCenteredText(this.cx.clipX + this.cx.clipWidth / 2, 150, this.texts[6]);
    }

    public void HandleMenu() {
        // Music starts on entry, and each pass restarts it if it has stopped while sound is on.
        if(this.inMenu && this.cx.soundOn) {
            this.PlaySound(this.musicPlayer);
        }

        // Loops until CheckKey clears inMenu, normally by starting a game. When inMenu is already
        // false it returns at once, which is how MainLoop can call it every frame.
        while(this.inMenu) {
            this.cx.clipY = 0;
            this.cx.clipBottom = 0;
            this.cx.prepareFrame();
            this.cx.graphics.setColor(0, 0, 0);
            this.cx.graphics.setClip(0, 0, this.cx.getWidth(), this.cx.getHeight());
            this.cx.fillRect(this.cx.clipX, this.cx.clipY, this.cx.clipWidth, this.cx.clipHeight);
            if(this.cx.soundOn && this.players[this.musicPlayer].getState() != Player.STARTED) {
                System.out.println("Should be starting loop");
                this.PlaySound(this.musicPlayer);
            }

            this.wallScreen();
            this.menutext();
            this.cx.drawBobCentered(this.menuImageBase + 1, this.cx.clipX + this.cx.clipWidth / 2, this.cx.clipY + 35);
            this.CheckKey();
            this.cx.present();
        }

    }

    public void wallScreen() {
        // Part 145 goes at the top left and part 146 at the top right; part 143 starts at the top
        // left corner, and part 144 lies along the bottom edge.
        this.cx.drawBob(this.menuImageBase + 5, this.cx.clipX, this.cx.clipY);
        this.cx.drawBob(this.menuImageBase + 6, this.cx.clipX + this.cx.clipWidth - this.cx.bobImages[this.menuImageBase + 6].getWidth(), this.cx.clipY);
        this.cx.drawBob(this.menuImageBase + 3, this.cx.clipX, this.cx.clipY);
        this.cx.drawBob(this.menuImageBase + 4, this.cx.clipX, this.cx.clipY + this.cx.clipHeight - this.cx.bobImages[this.menuImageBase + 4].getHeight());
    }

    /**
     * Starts a one-player game from stage board[0].stage with pattern 1. clipBottom shrinks by 20 px
     * on each call.
     */
    public void initGame1() {
        this.cx.prepareFrame();
        this.cx.present();
        this.cx.clipY = 0;
        this.cx.clipBottom -= 20;
        this.resetBonus();
        this.stallCounter = 0;
        this.initPlayers();
        this.twoPlayers = false;
        this.powerMode = "x";
        // pre() saves clipY (now 0) and clipHeight, and post() at the end restores them.
        this.pre();
        this.playerIntro[0] = true;
        this.bar = new Vector3();
        this.bar.x = this.cx.clipWidth / 2 << 7;
        this.bar.y = this.bar.x;
        // Here the bar sits 18 px above the clip bottom; startLife later uses 15.
        this.bar.z = this.cx.clipHeight - 18;
        this.ball[0] = new Ball();
        this.ball[0].x = this.bar.x + (this.cx.bobImages[this.miscImageBase + 2].getWidth() << 6);
        this.ball[0].y = (this.bar.z << 7) - (this.cx.bobImages[this.miscImageBase + 1].getHeight() << 7) - 128;
        this.ball[0].prevX = this.ball[0].x;
        this.ball[0].prevY = this.ball[0].y;
        this.ball[0].dx = 0;
        this.ball[0].dy = 0;
        this.ball[0].active = true;
        this.ball[1] = new Ball();
        this.ball[2] = new Ball();
        this.create_image_pattern(1);
        // Plays board[0].stage, which initPlayers set to 1, or to 4 in the demo.
        this.loadStage(this.board[0].stage);
        this.CreateBrickOffscreen();
        this.post();
    }

    public void initGame2() {
        this.cx.prepareFrame();
        this.cx.present();
        this.cx.clipY = 0;
        this.cx.clipBottom -= 20;
        this.resetBonus();
        // Demo: a message only, with twoPlayers cleared; CheckKey left inMenu true, so the menu
        // continues.
        if(this.demoVersion) {
            this.HandleMex("not registered", "", "");
            this.twoPlayers = false;
            return;
        }

        this.stallCounter = 0;
        this.playerIntro[0] = true;
        this.playerIntro[1] = true;
        this.powerMode = "x";
        // twoPlayers is set before initPlayers, which resets both boards and currentPlayer.
        this.twoPlayers = true;
        this.initPlayers();
        this.pre();
        this.bar = new Vector3();
        this.bar.x = this.cx.clipWidth / 2 << 7;
        this.bar.y = this.bar.x;
        this.bar.z = this.cx.clipHeight - 15;
        this.ball[0] = new Ball();
        this.ball[0].x = this.bar.x + (this.cx.bobImages[this.miscImageBase + 2].getWidth() << 6);
        this.ball[0].y = (this.bar.z << 7) - (this.cx.bobImages[this.miscImageBase + 1].getHeight() << 7) - 128;
        this.ball[0].prevX = this.ball[0].x;
        this.ball[0].prevY = this.ball[0].y;
        this.ball[0].dx = 0;
        this.ball[0].dy = 0;
        this.ball[0].active = true;
        this.ball[1] = new Ball();
        this.ball[2] = new Ball();
        this.create_image_pattern(1);
        this.loadStage(this.board[0].stage);
        // Both players start from the same wall: the stage loaded for board 0 is stored into both
        // boards.
        this.memStage(0);
        this.memStage(1);
        this.CreateBrickOffscreen();
        this.post();
    }

    public void calcScr() {
        // Scrolls only on canvases narrower than 240 px. scrollX centres the bar, then is kept
        // between -barWidth + 7 + (canvasWidth - 240) / 2 and 0. Example: canvas and clip 176 px
        // wide, bar 32 px, bar at 120 px: -120 + 88 = -32, within -57 to 0.
        if(this.cx.canvasWidth < 240) {
            this.scrollX = -(this.bar.x >> 7) + this.cx.clipWidth / 2;
            if(this.scrollX < -this.cx.bobImages[this.miscImageBase + 2].getWidth() + 7 + (this.cx.canvasWidth - 240) / 2) {
                this.scrollX = -this.cx.bobImages[this.miscImageBase + 2].getWidth() + 7 + (this.cx.canvasWidth - 240) / 2;
            }

            if(this.scrollX > 0) {
                this.scrollX = 0;
            }
        }

    }

    public void maxSize() {
        // The row count grows with the clip height: 300 px gives 300 / 30 + 4 = 14. Only the array
        // is made here; initBrick creates the cells.
        this.brickRows = this.cx.clipHeight / 30 + 4;
        this.brick = new Cell[this.brickCols][this.brickRows];
    }

    public void loadLang(int language) {
        // One text per line in file order; the last line, read as the end marker appears, is still
        // stored.
        this.OpenFile("/textfiles/lang_" + String.valueOf(language) + ".txt");

        for(int index = 0; !this.EndOfFile; ++index) {
            String line = this.LineInput();
            this.texts[index] = line;
        }

        this.CloseFile();
    }

    public void MainLoop() {
        this.gameStarted = true;
        this.menuY = 50;
        this.inMenu = true;
        this.cx.initialize();
        this.loadLoad();
        this.drawLoadingBar();
        // The stored language comes back as text and is parsed, so record 1 of "lang" must hold a
        // number.
        this.langId = Integer.parseInt(this.loadLangOpt());
        this.loadLang(this.langId);
        this.maxSize();
        this.cx.loadFont(0, "/font_01");
        this.cx.loadFont(1, "/font_02");
        this.cx.loadFont(2, "/font_03");
        this.loadGraph();
        this.cx.clearKeys();
        this.drawLoadingBar();
        this.cx.drawEnabled = true;
        this.cx.prepareFrame();
        this.cx.present();
        this.cx.startFrame();
        this.initObj();
        this.pre();
        this.create_image_pattern(1);
        this.post();
        this.quitRequested = false;
        this.cx.graphics.setClip(this.cx.clipX, this.cx.clipY, this.cx.clipWidth, this.cx.clipHeight);
        if(this.cx.soundOn) {
            // The endless loop count is set here, on the music player loaded at startup.
            this.players[this.musicPlayer].setLoopCount(-1);
            this.PlaySound(this.musicPlayer);
        }

        this.loopRunning = true;

        while(!this.quitRequested) {
            if(this.quitRequested) {
                return;
            }

            // During play this returns at once; while inMenu holds, the menu loop runs here.
            this.HandleMenu();

            this.cx.prepareFrame();
            // Frame order: scroll, background, keys, wall image, balls, bonuses, monsters, shots,
            // borders, bar, stall check, banner, panel, then present.
            this.calcScr();
            this.pre();
            this.cx.drawImage(this.sfondo, 0 + this.cx.clipX + this.scrollX, 0 + this.cx.clipY);
            this.CheckKey();
            this.cx.drawImage(this.wall, 0 + this.cx.clipX + this.scrollX, 0 + this.cx.clipY);
            int index;
            if(this.multiBall[this.currentPlayer]) {
                for(index = 0; index < 3; ++index) {
                    if(this.ball[index] != null) {
                        this.HandleBall(index);
                        this.check_bar_collision(index);
                    }
                }
            } else {
                this.HandleBall(0);
                this.check_bar_collision(0);
            }

            // The "p" bonus gives one life and clears itself in the same frame.
            if(this.powerMode == "p") {
                this.powerMode = "x";
                ++this.board[this.currentPlayer].lives;
            }

            for(index = 0; index < this.bonus.length; ++index) {
                if(this.bonus[index].valid) {
                    this.HandleBonus(index);
                }
            }

            this.initMonster();
            this.HandleBotola();
            this.check_monster_coll();

            // Moving monsters are stepped, and exploding ones run their blast.
            for(index = 0; index < this.monster.length; ++index) {
                if(this.monster[index].moving & !this.monster[index].exploding) {
                    this.HandleMonster(index);
                } else if(this.monster[index].exploding) {
                    this.explodingIndex = index;
                    this.monster_Explo(index);
                    // a finished blast scores 100 once
                    if(this.explosionFrame == 0) {
                        this.board[this.currentPlayer].points += 100;
                    }
                }
            }

            if(this.powerMode == "l") {
                for(index = 0; index < this.bullet.length; ++index) {
                    this.handleBullet(index);
                }
            }

            if(this.explodingIndex != 0) {
                ++this.monsterTimer;
            }

            this.check_bonus_collision();

            // Catching "d" starts multi-ball once; init3ball resets powerMode.
            if(this.powerMode == "d" & !this.multiBall[this.currentPlayer]) {
                this.init3ball();
            }

            if(this.multiBall[this.currentPlayer]) {
                for(index = 0; index < 3; ++index) {
                    this.borders(index);
                }
            } else {
                this.borders(0);
            }

            this.HandleBar();
            this.problem();
            // The player banner shows once at the start of each turn.
            if(this.playerIntro[this.currentPlayer]) {
                this.HandleMex(this.texts[8] + " " + (1 + this.currentPlayer), this.texts[9], "");
            }

            if(this.powerMode == "b") {
                this.botolalato();
            }

            this.panel();

            // GameOver sets inMenu, so the next pass enters the menu.
            if(this.gameOver) {
                this.GameOver();
            }

            this.drawX();
            this.cx.present();
            this.post();
            this.cx.limitFrameRate(50);
        }

        // Reached after quitRequested ends the loop: the screen is wiped, the sound choice stored
        // and the MIDlet ended.
        this.wipeScreen(0, 0, 0);
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public void HandleBotola() {
        this.botola(this.trapdoorSide);
    }

    public void HandleBall(int index) {
        int activeCount = 0;
        if(this.multiBall[this.currentPlayer]) {
            int lastActive = 0;

            for(int other = 0; other < 3; ++other) {
                if(this.ball[other].active) {
                    ++activeCount;
                    lastActive = other;
                }
            }

            // only one ball left: it becomes ball 0 again
            if(activeCount == 1) {
                this.multiBall[this.currentPlayer] = false;
                if(lastActive != 0) {
                    this.ball[0].active = true;
                    this.ball[0].dx = this.ball[lastActive].dx;
                    this.ball[0].dy = this.ball[lastActive].dy;
                    this.ball[0].x = this.ball[lastActive].x;
                    this.ball[0].y = this.ball[lastActive].y;
                    this.ball[lastActive].active = false;
                    this.powerMode = "x";
                    index = 0;
                }
            }
        }

        // Outside multi-ball only ball 0 moves. MainLoop passes other indexes only while
        // multi-ball is on, and the merge above can end it midway through a frame.
        if(!this.multiBall[this.currentPlayer] & index != 0) {
            return;
        }

        // Normal speed limits, in fixed point: |dy| over 512 (4 px) sets dy to ±512 and dx to
        // ±128; |dx| over 512 or |dy| under 128 sets dx to ±512 and dy to ±128; and |dx| + |dy| is
        // kept at least 640 by raising dy. Example: dx 300, dy 200 sum to 500, so dy becomes 340.
        if(!this.fastBall[this.currentPlayer]) {
            if(GameCanvas.absolute(this.ball[index].dy) > 512) {
                this.ball[index].dy = 512 * GameCanvas.sign(this.ball[index].dy);
                this.ball[index].dx = 128 * GameCanvas.sign(this.ball[index].dx);
            }

            if(GameCanvas.absolute(this.ball[index].dx) > 512 | GameCanvas.absolute(this.ball[index].dy) < 128) {
                this.ball[index].dx = 512 * GameCanvas.sign(this.ball[index].dx);
                this.ball[index].dy = 128 * GameCanvas.sign(this.ball[index].dy);
            }

            if(GameCanvas.absolute(this.ball[index].dx) + GameCanvas.absolute(this.ball[index].dy) < 640) {
                this.ball[index].dy = (640 - GameCanvas.absolute(this.ball[index].dx)) * GameCanvas.sign(this.ball[index].dy);
            }
        } else {
            // With fastBall set, the caps are 384 (3 px) and the minimum sum is 512.
            if(GameCanvas.absolute(this.ball[index].dy) > 384) {
                this.ball[index].dy = 384 * GameCanvas.sign(this.ball[index].dy);
                this.ball[index].dx = 128 * GameCanvas.sign(this.ball[index].dx);
            }

            if(GameCanvas.absolute(this.ball[index].dx) > 384) {
                this.ball[index].dx = 384 * GameCanvas.sign(this.ball[index].dx);
                this.ball[index].dy = 128 * GameCanvas.sign(this.ball[index].dy);
            }

            if(GameCanvas.absolute(this.ball[index].dx) + GameCanvas.absolute(this.ball[index].dy) < 512) {
                this.ball[index].dy = (512 - GameCanvas.absolute(this.ball[index].dx)) * GameCanvas.sign(this.ball[index].dy);
            }
        }

        // prevX and prevY keep the start of this frame's move for calcRect and repos.
        this.ball[index].prevX = this.ball[index].x;
        this.ball[index].prevY = this.ball[index].y;
        this.ball[index].x = this.ball[index].x + this.ball[index].dx;
        this.ball[index].y = this.ball[index].y + this.ball[index].dy;
        // Catching "s" turns on fastBall once and clears powerMode.
        if(this.powerMode == "s" & !this.fastBall[this.currentPlayer]) {
            this.ball[index].dy /= 1;
            this.ball[index].dx /= 1;
            this.powerMode = "x";
            this.fastBall[this.currentPlayer] = true;
        }

        // A caught ball follows the bar at the offset saved at the catch, 4 px above the bar row;
        // the << applies after the subtraction.
        if(this.powerMode == "c" & this.ball[index].dx == 0 & this.ball[index].dy == 0) {
            this.ball[index].x = this.bar.x + this.ballBarOffset;
            this.ball[index].y = this.bar.z - 4 << 7;
        }

        this.checkColl(index);
        // A ball still at rest after the brick check is put 2 px right of the bar's middle.
        if(this.ball[index].dx == 0 & this.ball[index].dy == 0) {
            this.ball[index].x = this.bar.x + (this.cx.bobImages[this.miscImageBase + 2].getWidth() << 6) + 256;
        }

        // The shadow is drawn first, offset +2, +3 px, then the ball at +1, +2.
        this.cx.drawBobCentered(this.miscImageBase + 11, (this.ball[index].x >> 7) + 2 + this.cx.clipX + this.scrollX, (this.ball[index].y >> 7) + 3 + this.cx.clipY);
        this.cx.drawBobCentered(this.miscImageBase + 1, (this.ball[index].x >> 7) + 1 + this.cx.clipX + this.scrollX, (this.ball[index].y >> 7) + 2 + this.cx.clipY);
    }

    public void checkColl(int index) {
        if(this.ball[index].dx == 0 && this.ball[index].dy == 0) {
            return;
        }
        try {
            // No brick test below 320 px. On a hit come the bounce, a randomBonus roll for bricks
            // that are neither type 9 nor gray, a wall redraw and the brick sound.
            if(this.ball[index].y >> 7 >= 320 || !this.calcRect(index)) {
                return;
            }
            this.recalcV(this.hitCol, this.hitRow, index);
            if(this.randomBonus() && this.hitCol < this.brickCols & this.hitCol >= 0 & this.hitRow < this.brickRows & this.hitRow >= 0 && this.brick[this.hitCol][this.hitRow].image != this.brickImageBase + 9 & this.brick[this.hitCol][this.hitRow].image != this.brickImageBase + 1) {
                this.initBonus(this.brick[this.hitCol][this.hitRow].x, this.brick[this.hitCol][this.hitRow].y);
            }

            this.CreateBrickOffscreen();
            if(!this.cx.soundOn) {
                return;
            }
            try {
                this.PlaySound(1);
            } catch (Exception e) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean calcRect(int index) {
        int stepY = 0;
        // Slope of the path times 100. It is computed before the try, so a dx of 0 throws
        // ArithmeticException out to checkColl's handler and no brick is found. Example: dx -436,
        // dy -564 gives 129, so each x step of -128 units moves y by -165.
        int slope = this.ball[index].dy * 100 / this.ball[index].dx;

        try {
            // walk the path of this frame one pixel column at a time
            int stepX = this.ball[index].prevX;
            while(true) {
                // stepY is the path's y at stepX, measured from the frame's start. The walk ends
                // without a hit once stepX passes the new x.
                stepY = (stepX - this.ball[index].prevX) * slope / 100 + this.ball[index].prevY;
                if(this.ball[index].dx > 0) {
                    if(stepX > this.ball[index].x) {
                        return false;
                    }
                } else if(this.ball[index].dx < 0 && stepX < this.ball[index].x) {
                    return false;
                }

                // Same brick grid as checkBulletColl, in pixels. A column or row past the grid
                // ends the walk; a negative one throws ArrayIndexOutOfBoundsException at a lookup,
                // which the catch below turns into no hit.
                this.hitCol = ((stepX >> 7) - 8) / 22;
                this.hitRow = ((stepY >> 7) - 28) / 12;
                if(this.hitCol > this.brick.length - 1 || this.hitRow > this.brick[this.hitCol].length - 1) {
                    return false;
                }

                // Within 60 ms of the last hit the third test is true on its own, so every step is
                // refused and a ball finds at most one brick per 60 ms. After that the stored cell
                // is cleared.
                if(System.currentTimeMillis() - this.lastHit[2] >= 60L) {
                    this.lastHit[0] = 0;
                    this.lastHit[1] = 0;
                } else if(this.lastHit[0] == this.hitCol | this.lastHit[1] == this.hitRow | System.currentTimeMillis() - this.lastHit[2] < 60L) {
                    return false;
                }

                if(this.brick[this.hitCol][this.hitRow].visible && this.hitCol >= 0 & this.hitRow >= 0 & this.hitCol <= this.brickCols - 1 & this.hitRow <= this.brickRows - 1) {
                    // Gray bricks (image base + 1) take two hits. The first hides the brick and
                    // raises hits to 1, and gray() shows it again at the next recount. The second
                    // raises hits to 2, and gray() then leaves it hidden. Type 9 bricks are never
                    // hidden here.
                    if(this.brick[this.hitCol][this.hitRow].image != this.brickImageBase + 9 | this.brick[this.hitCol][this.hitRow].image == this.brickImageBase + 1 & this.brick[this.hitCol][this.hitRow].hits == 2) {
                        this.brick[this.hitCol][this.hitRow].visible = false;
                    }

                    if(this.brick[this.hitCol][this.hitRow].image == this.brickImageBase + 1) {
                        if(this.brick[this.hitCol][this.hitRow].hits == 2) {
                            this.brick[this.hitCol][this.hitRow].visible = false;
                        } else {
                            ++this.brick[this.hitCol][this.hitRow].hits;
                            System.out.println(this.brick[this.hitCol][this.hitRow].hits);
                        }
                    }

                    // Every hit scores 50, type 9 included. The ball is then put 180 units back
                    // along its path, and y is recomputed on that line.
                    this.board[this.currentPlayer].points += 50;
                    this.ball[index].x = stepX - 180 * GameCanvas.sign(this.ball[index].dx);
                    stepY = (this.ball[index].x - this.ball[index].prevX) * slope / 100 + this.ball[index].prevY;
                    this.ball[index].y = stepY;
                    this.lastHit[0] = this.hitCol;
                    this.lastHit[1] = this.hitRow;
                    this.lastHit[2] = System.currentTimeMillis();
                    return true;
                }

                stepX += 128 * GameCanvas.sign(this.ball[index].dx);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("myy:" + stepY + "coeffm:" + slope);
        }

        return false;
    }

    public void recalcV(int col, int row, int index) {
        // The face is chosen from the ball's offset to the brick centre (brick.x, brick.y),
        // shifted into fixed point. Both tests are
        // diagonals of slope 18/10 through that centre, close to the 11/6 of a 22 by 12 brick, so
        // they meet near its corners. Both true means the ball is below (side 3), neither means
        // above (side 1), only collideRight means right (side 2) and only collideLeft means left
        // (side 4).
        this.collideLeft = 18 * (this.ball[index].y - (this.brick[col][row].y << 7)) / 10 >= this.ball[index].x - (this.brick[col][row].x << 7);
        this.collideRight = 18 * (this.ball[index].y - (this.brick[col][row].y << 7)) / 10 >= -(this.ball[index].x - (this.brick[col][row].x << 7));
        // A stalled ball 0 gets dx -128 and dy -256 and no face bounce takes place.
        if(this.stalled) {
            this.ball[0].dx -= this.ball[0].dx + 128;
            this.ball[0].dy -= this.ball[0].dy + 2 * 128;
            this.stalled = false;
        } else {
            if(!this.collideLeft & !this.collideRight) {
                this.repos(1, index);
                this.ball[index].dy = -this.ball[index].dy;
            } else if(!this.collideLeft & this.collideRight) {
                this.repos(2, index);
                this.ball[index].dx = -this.ball[index].dx;
            } else if(this.collideLeft & this.collideRight) {
                this.repos(3, index);
                this.ball[index].dy = -this.ball[index].dy;
            } else if(this.collideLeft & !this.collideRight) {
                this.repos(4, index);
                this.ball[index].dx = -this.ball[index].dx;
            }

        }
    }

    public void repos(int side, int index) {
        // Puts the ball just outside the chosen face, then solves the other coordinate on this
        // frame's path. Above or below is 1100 units (about 8.6 px) from the centre row; left or
        // right is 1400 (about 10.9 px). Example: a brick at y 36 sends a side-1 ball to 4608 -
        // 1100 = 3508. A slope of 0 makes sides 1 and 3 divide by zero after y is set; that is
        // caught, and x stays where calcRect put it.
        int slope = this.ball[index].dy * 100 / this.ball[index].dx;

        try {
            if(side == 1) {
                this.ball[index].y = (this.brick[this.hitCol][this.hitRow].y << 7) - 1100;
                this.ball[index].x = (this.ball[index].y - this.ball[index].prevY) * 100 / slope + this.ball[index].prevX;
            } else if(side == 2) {
                this.ball[index].x = (this.brick[this.hitCol][this.hitRow].x << 7) + 1400;
                this.ball[index].y = (this.ball[index].x - this.ball[index].prevX) * slope / 100 + this.ball[index].prevY;
            } else if(side == 3) {
                this.ball[index].y = (this.brick[this.hitCol][this.hitRow].y << 7) + 1100;
                this.ball[index].x = (this.ball[index].y - this.ball[index].prevY) * 100 / slope + this.ball[index].prevX;
            } else if(side == 4) {
                this.ball[index].x = (this.brick[this.hitCol][this.hitRow].x << 7) - 1400;
                this.ball[index].y = (this.ball[index].x - this.ball[index].prevX) * slope / 100 + this.ball[index].prevY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int randomMonster() {
        if(this.cx.randomUpTo(6L) == 1) {
            return this.cx.randomUpTo(4L);
        }
        return -1;
    }

    public void initMonster() {
        int offsetX = this.scrollX + this.cx.clipX;
        // Spawns only when monsterTimer is 0 or past 300 and no monster is moving or exploding.
        if(this.monsterTimer > 300 | this.monsterTimer == 0) {
            for(int index = 0; index < this.monster.length; ++index) {
                if(this.monster[index].moving | this.monster[index].exploding) {
                    return;
                }
            }

            // A random slot; a negative result falls through to the first-free-slot path below.
            int index = this.cx.randomUpTo(5L) - 3;
            this.trapdoorSide = this.cx.randomUpTo(2L);
            if(index >= 0 && !this.monster[index].moving) {
                // The monster starts above the chosen door, at x 40 on side 0 or 190 on side 1
                // plus offsetX, falling 1 px per frame with a random kind, and the door starts to
                // open.
                this.monster[index].originX = 40 + this.trapdoorSide * 150 + offsetX;
                this.monster[index].originY = -20;
                this.monster[index].dy = 1;
                this.monster[index].dx = 0;
                this.monster[index].moving = true;
                this.monster[index].kind = this.cx.randomUpTo(3L) + 1;
                this.monster[index].exploding = false;
                this.trapdoorOpening = true;
                this.trapdoorClosing = false;
                this.trapdoorAnim = 0;
                this.explodingIndex = 0;
                return;
            }
            // activeMonsters is raised before the test, so with one already counted it becomes 2
            // and nothing spawns.
            if(this.activeMonsters < 2) {
                for(int free = 0; free < this.monster.length; ++free) {
                    if(!this.monster[free].moving) {
                        ++this.activeMonsters;
                        if(this.activeMonsters > 1) {
                            return;
                        }

                        this.monster[free].originX = 40 + this.trapdoorSide * 150 + offsetX;
                        this.monster[free].originY = -20;
                        this.monster[free].dy = 1;
                        this.monster[free].dx = 0;
                        this.monster[free].moving = true;
                        this.monster[free].kind = this.cx.randomUpTo(3L) + 1;
                        this.monster[free].exploding = false;
                        this.trapdoorOpening = true;
                        this.trapdoorClosing = false;
                        this.trapdoorAnim = 0;
                        this.explodingIndex = 0;
                        return;
                    }
                }
            }
        }

    }

    public void botolalato() {
        // The gap grows 1 px per frame up to 16 and is drawn centred 17 px above the buffer
        // bottom, at x 234.
        if(this.dropHeight <= 15) {
            ++this.dropHeight;
        }

        this.cx.graphics.fillRect(234 + this.scrollX, this.cx.bufferHeight - 17 - this.dropHeight / 2 + this.cx.clipX, 7, this.dropHeight);
    }

    public void botola(int side) {
        // Opening: the hole widens 1 px per frame up to 36, centred at 46 + side * 150, and the
        // door halves move apart by half that while the other door stays closed. Closing counts
        // down to -1 once HandleMonster sees the monster below y 20. Example: side 1 centres the
        // hole at x 196.
        if(!this.trapdoorClosing & this.trapdoorOpening) {
            if(this.trapdoorAnim <= 35) {
                ++this.trapdoorAnim;
                this.cx.graphics.fillRect(46 + side * 150 - this.trapdoorAnim / 2 + this.cx.clipX + this.scrollX, 18 + this.cx.clipY, this.trapdoorAnim, 7);
                this.cx.drawBob(this.miscImageBase + 9, 28 + side * 150 + this.cx.clipX - this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                this.cx.drawBob(this.miscImageBase + 10, 40 + side * 150 + this.cx.clipX + this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
                this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
            } else {
                this.cx.graphics.fillRect(46 + side * 150 + this.cx.clipX - this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY, this.trapdoorAnim, 7);
                this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + side * 150 - this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + side * 150 + this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
                this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
            }
        } else {
            if(this.trapdoorClosing & !this.trapdoorOpening) {
                if(this.trapdoorAnim >= 0) {
                    --this.trapdoorAnim;
                    this.cx.graphics.fillRect(46 + this.cx.clipX + side * 150 - this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY, this.trapdoorAnim, 7);
                    this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + side * 150 - this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                    this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + side * 150 + this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                    this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
                    this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
                } else {
                    this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + side * 150 - this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                    this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + side * 150 + this.trapdoorAnim / 2 + this.scrollX, 18 + this.cx.clipY);
                    this.cx.drawBob(this.miscImageBase + 10, 40 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
                    this.cx.drawBob(this.miscImageBase + 9, 28 + this.cx.clipX + (1 - side) * 150 + this.scrollX, 18 + this.cx.clipY);
                }
            }

        }
    }

    /**
     * dy is the vertical step and dx the horizontal step per frame, and at most one of them
     * stays non-zero. The image advances every 7 frames, counted in frame. Walls bounce the
     * monster at x 9 and 230 and the top at y 25.
     */
    public void HandleMonster(int i) {
        if(this.monster[i].dx != 0) {
            this.monster[i].dy = 0;
        } else if(this.monster[i].dy != 0) {
            this.monster[i].dx = 0;
        }

        this.monster[i].originY += this.monster[i].dy;
        this.monster[i].originX += this.monster[i].dx;
        // The image advances when the frame count passes 6.
        ++this.monster[i].frame;
        if(this.monster[i].frame > 6) {
            ++this.monster[i].image;
            this.monster[i].frame = 0;
        }

        // kind is 1 to 3. Its images run from base + (kind - 1) * 4 + 1 to base + kind * 4; kind 1
        // cycles 121 to 124.
        if(this.monster[i].image > this.monsterImageBase + this.monster[i].kind * 4) {
            this.monster[i].image = this.monsterImageBase + (this.monster[i].kind - 1) * 4 + 1;
        }

        // Once the monster is below y 20, the door starts closing.
        if(this.monster[i].originY > 20 & this.trapdoorOpening) {
            this.trapdoorOpening = false;
            this.trapdoorClosing = true;
        }

        if(this.monster[i].originX + this.cx.bobImages[this.monster[i].image].getWidth() > 229 & this.monster[i].dx > 0) {
            this.monster[i].originX = 230 - this.cx.bobImages[this.monster[i].image].getWidth();
            this.monster[i].dx = -this.monster[i].dx;
        }

        if(this.monster[i].originX < 8 & this.monster[i].dx < 0) {
            this.monster[i].originX = 9;
            this.monster[i].dx = -this.monster[i].dx;
        }

        // Bounces off the top and is nudged 1 px down.
        if(this.monster[i].originY < 25 & this.monster[i].dy < 0) {
            ++this.monster[i].originY;
            this.monster[i].dy = -this.monster[i].dy;
        }

        // Leaving below 320 px frees the monster with no blast and restarts the spawn timer.
        if(this.monster[i].originY > 320) {
            --this.activeMonsters;
            this.monster[i].explodeX = this.monster[i].originX;
            this.monster[i].explodeY = this.monster[i].originY;
            this.monster[i].moving = false;
            this.monsterTimer = 0;
        }

        try {
            this.cx.drawBob(this.monster[i].image, this.monster[i].originX + this.cx.clipX + this.scrollX, this.monster[i].originY + this.cx.clipY);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }

    }

    public int BonusNumber() {
        int roll;
        // Two cx.randomUpTo rolls. A first roll above 9 gives nothing; 7 or less, except 3, gives
        // one of the first slots; 8 may give slot 4 or 5; and 9 may give slot 6, or 5 in the demo.
        if((roll = this.cx.randomUpTo(25L)) > 9) {
            return -1;
        }
        if(roll <= 7) {
            if(roll != 3) {
                return this.cx.randomUpTo(4L);
            }

            return -1;
        }
        if(roll > 7 & roll <= 8 && this.cx.randomUpTo(3L) == 1) {
            return 4 + this.cx.randomUpTo(2L);
        }
        if(roll == 9 && this.cx.randomUpTo(3L) == 1) {
            if(!this.demoVersion) {
                return 6;
            }

            return 5;
        }
        return -1;
    }

    public void initBonus(int x, int y) {
        this.bonusType = this.BonusNumber();
        if(this.bonusType == -1) {
            return;
        }
        // only one bonus falls at a time
        for(int index = 0; index < this.bonus.length; ++index) {
            if(this.bonus[index].valid) {
                return;
            }
        }
        if(this.bonusType != -1) {
            // The bonus starts at the hit brick's centre, in pixels.
            this.bonus[this.bonusType].x = x;
            this.bonus[this.bonusType].y = y;
            this.bonus[this.bonusType].valid = true;
        }
    }

    public void HandleLetter(String letter, int index) {
        // Each frame the letter slides 1 px lower inside a 16 by 8 clip at the capsule and
        // restarts after 16 px, so it scrolls; the clip is then reset to the play area.
        ++this.lettCount[index];
        this.cx.graphics.setClip(this.bonus[index].x - 8 + this.cx.clipX, this.bonus[index].y + this.cx.clipY, 16, 8);
        this.cx.drawFontText(1, this.bonus[index].x - 4 + this.cx.clipX, this.bonus[index].y - 4 + this.lettCount[index] + this.cx.clipY, letter);
        this.cx.graphics.setClip(this.cx.clipX, this.cx.clipY, this.cx.clipWidth, this.cx.clipHeight);
        if(this.lettCount[index] > 16) {
            this.lettCount[index] = 0;
        }

    }

    public void HandleBonus(int index) {
        // Falls 2 px per frame; past 320 px it is dropped without effect.
        this.bonus[index].y += 2;
        this.cx.drawBob(this.bonusImageBase + index, this.bonus[index].x - 8 + this.cx.clipX + this.scrollX, this.bonus[index].y + this.cx.clipY);
        this.HandleLetter(this.bonus[index].label, index);
        if(this.bonus[index].y > 320) {
            this.bonus[index].valid = false;
        }

    }

    public boolean randomBonus() {
        if(this.cx.randomUpTo(2L) == 1) {
            return true;
        }
        return false;
    }

    public void check_bar_collision(int index) {
        // While "c" holds, ball 0's velocity is saved every frame it moves, with dy negated, for
        // the release after a catch.
        if(this.powerMode == "c" && this.ball[0].dx != 0 & this.ball[0].dy != 0) {
            this.savedDy = -this.ball[0].dy;
            this.savedDx = this.ball[0].dx;
        }

        // Bar hit: the ball is moving down, its x lies between 5 px left of the bar's left edge
        // and 34 + barWidthBonus px right of it, and its y is from 6 px above to 2 px below the
        // bar row. Example: bar at 100 px with no bonus takes x 95 to 134 px.
        if(this.ball[index].dy > 0 && this.ball[index].x > this.bar.x - 5 * 128 & this.ball[index].x < this.barWidthBonus * 128 + this.bar.x + 34 * 128 && this.ball[index].y >> 7 > this.bar.z - 6 & this.ball[index].y >> 7 < this.bar.z + 2) {
            this.stallCounter = 0;
            if(this.cx.soundOn) {
                try {
                    this.PlaySound(0);
                } catch (Exception e) {
                }
            }

            // The single & always calls setEffect, so every bar hit also grows the bar under "e";
            // only under "c" is the ball held.
            if(this.setEffect() & this.powerMode == "c") {
                this.ballBarOffset = this.ball[index].x - this.bar.x;
                return;
            }

            // the bar's movement bends the bounce
            this.barOffset = GameCanvas.absolute(this.ball[index].dx / 2) * GameCanvas.sign(this.barOffset);
            // barOffset becomes |dx| / 2 with the sign of the bar's motion, and a quarter of |dx|
            // is then added toward that side. Example: dx 400 while the bar moves right gives
            // barOffset 200 and dx 500.
            if(this.barOffset != 0) {
                if(this.barOffset > 0) {
                    this.ball[index].dx += GameCanvas.absolute(this.barOffset / 2);
                } else {
                    this.ball[index].dx -= GameCanvas.absolute(this.barOffset / 2);
                }

                this.ball[index].dy = -this.ball[index].dy;
            } else {
                this.ball[index].dy = -this.ball[index].dy;
            }
        }

        // Same limits as in HandleBall, except that the minimum-sum case also rescales dx from the
        // new dy. Example: dx 128, dy 256 becomes dy 512, dx 128.
        if(!this.fastBall[this.currentPlayer]) {
            if(GameCanvas.absolute(this.ball[index].dy) > 512) {
                this.ball[index].dy = 512 * GameCanvas.sign(this.ball[index].dy);
                this.ball[index].dx = 128 * GameCanvas.sign(this.ball[index].dx);
            }

            if(GameCanvas.absolute(this.ball[index].dx) > 512) {
                this.ball[index].dx = 512 * GameCanvas.sign(this.ball[index].dx);
                this.ball[index].dy = 128 * GameCanvas.sign(this.ball[index].dy);
            }

            if(GameCanvas.absolute(this.ball[index].dx) + GameCanvas.absolute(this.ball[index].dy) < 640) {
                this.ball[index].dy = (640 - GameCanvas.absolute(this.ball[index].dx)) * GameCanvas.sign(this.ball[index].dy);
                this.ball[index].dx = (640 - GameCanvas.absolute(this.ball[index].dy)) * GameCanvas.sign(this.ball[index].dx);
            }
        } else {
            if(GameCanvas.absolute(this.ball[index].dy) > 384) {
                this.ball[index].dy = 384 * GameCanvas.sign(this.ball[index].dy);
                this.ball[index].dx = 128 * GameCanvas.sign(this.ball[index].dx);
            }

            if(GameCanvas.absolute(this.ball[index].dx) > 384) {
                this.ball[index].dx = 384 * GameCanvas.sign(this.ball[index].dx);
                this.ball[index].dy = 128 * GameCanvas.sign(this.ball[index].dy);
            }

            if(GameCanvas.absolute(this.ball[index].dx) + GameCanvas.absolute(this.ball[index].dy) < 512) {
                this.ball[index].dy = (512 - GameCanvas.absolute(this.ball[index].dx)) * GameCanvas.sign(this.ball[index].dy);
                this.ball[index].dx = (512 - GameCanvas.absolute(this.ball[index].dy)) * GameCanvas.sign(this.ball[index].dx);
            }
        }

        // Below clipHeight + 5 px the ball is out; a life is lost only when no ball is left
        // active.
        if((this.ball[index].y >> 7) + 5 > this.cx.clipHeight + 10) {
            this.ball[index].active = false;
            int activeCount = 0;

            for(int other = 0; other < 3; ++other) {
                if(this.ball[other] != null && this.ball[other].active) {
                    ++activeCount;
                }
            }

            if(activeCount == 0) {
                --this.board[this.currentPlayer].lives;
                this.powerMode = "x";
                this.multiBall[this.currentPlayer] = false;
                this.change();
            }
        }

    }

    /**
     * For each moving monster, ball hits and the bar are tested first, then the brick one step
     * ahead in its direction. A visible brick turns a falling monster left or right at random and
     * reverses a sideways one. The first monster that meets a brick ends the scan for this frame.
     */
    public void check_monster_coll() {
        for(int index = 0; index < this.monster.length; ++index) {
            if(this.monster[index].moving) {
                for(int ballIndex = 0; ballIndex < 3; ++ballIndex) {
                    if(this.ball[ballIndex].active) {
                        this.check_ball_monster(index, ballIndex);
                    }
                }

                this.check_bar_monster(index);

                // The cell just ahead of the leading edge: half the sprite width toward dx, and
                // half its height toward dy plus one row. Example: x 100, width 16, moving right
                // gives (100 + 4 + 8 - 8) / 22 = 4.
                int col = (this.monster[index].originX + 4 + GameCanvas.sign(this.monster[index].dx) * this.cx.bobImages[this.monster[index].image].getWidth() / 2 - 8) / 22;
                int row = (this.monster[index].originY + GameCanvas.sign(this.monster[index].dy) * this.cx.bobImages[this.monster[index].image].getHeight() / 2 - 28) / 12 + 1;
                // The cells on both sides of col and the row below must lie inside the grid.
                if(col - 1 >= 0 & col + 1 < this.brickCols & row >= 0 & row + 1 < this.brickRows) {
                    if(this.monster_fall(col, row)) {
                        return;
                    }

                    if(this.brick[col + 1 * GameCanvas.sign(this.monster[index].dx)][row].visible) {
                        if(this.monster[index].dx == 0 & this.monster[index].dy == 1) {
                            if(this.cx.randomUpTo(2L) == 0) {
                                this.monster[index].dx = 1;
                            } else {
                                this.monster[index].dx = -1;
                            }

                            this.monster[index].dy = 0;
                            return;
                        }

                        this.monster[index].dx = -this.monster[index].dx;
                        this.monster[index].dy = 0;
                        return;
                    }
                }
            }
        }
    }

    public void check_bar_monster(int index) {
        // Only a monster lying wholly within the 32 px from the bar's left edge, with the bar row
        // inside its height. Its blast scores 100 when it ends; a ball hit scores another 100 at
        // once.
        if(this.monster[index].moving && this.monster[index].originX > this.bar.x >> 7 & this.monster[index].originX + this.cx.bobImages[this.monster[index].image].getWidth() < (this.bar.x >> 7) + 32 && this.bar.z > this.monster[index].originY & this.bar.z < this.monster[index].originY + this.cx.bobImages[this.monster[index].image].getHeight()) {
            this.monster[index].moving = false;
            this.monsterTimer = 0;
            this.monster[index].exploding = true;
            this.monster[index].explodeX = this.monster[index].originX;
            this.monster[index].explodeY = this.monster[index].originY;
            --this.activeMonsters;
        }

    }

    /**
     * The bounce reuses collideLeft and collideRight from the last brick hit to pick which
     * velocity part to flip. The monster is then marked exploding and scores 100.
     */
    public void check_ball_monster(int index, int ballIndex) {
        // The ball's pixel position must lie strictly inside the monster's box.
        if(this.monster[index].moving && this.ball[ballIndex].x >> 7 > this.monster[index].originX & this.ball[ballIndex].x >> 7 < this.monster[index].originX + this.cx.bobImages[this.monster[index].image].getWidth() && this.ball[ballIndex].y >> 7 > this.monster[index].originY & this.ball[ballIndex].y >> 7 < this.monster[index].originY + this.cx.bobImages[this.monster[index].image].getHeight()) {
            if(!this.collideLeft & !this.collideRight) {
                this.ball[ballIndex].dy = -this.ball[ballIndex].dy;
            } else if(!this.collideLeft & this.collideRight) {
                this.ball[ballIndex].dx = -this.ball[ballIndex].dx;
            } else if(this.collideLeft & this.collideRight) {
                this.ball[ballIndex].dy = -this.ball[ballIndex].dy;
            } else if(this.collideLeft & !this.collideRight) {
                this.ball[ballIndex].dx = -this.ball[ballIndex].dx;
            }

            this.monster[index].moving = false;
            this.monsterTimer = 0;
            this.board[this.currentPlayer].points += 100;
            this.monster[index].exploding = true;
            this.monster[index].explodeX = this.monster[index].originX;
            this.monster[index].explodeY = this.monster[index].originY;
            --this.activeMonsters;
        }

    }

    /**
     * For each monster walking sideways over this column, within 13 px of the brick centre on
     * either side, a hidden brick at col, row turns it to fall and returns true, while a visible
     * one keeps it level and lifts it 1 px. Example: a brick centre at x 63 takes monsters between
     * 50 and 76.
     */
    public boolean monster_fall(int col, int row) {
        for(int index = 0; index < this.monster.length; ++index) {
            if(this.monster[index].moving && this.monster[index].dx != 0) {
                if(this.monster[index].originX > this.brick[col][row].x - 13 & this.monster[index].originX + this.cx.bobImages[this.monster[index].image].getWidth() < this.brick[col][row + 1].x + 13) {
                    if(!this.brick[col][row].visible) {
                        this.monster[index].dx = 0;
                        --this.monster[index].originY;
                        this.monster[index].dy = 1;
                        this.monster[index].dx = -this.monster[index].dx;
                        return true;
                    }

                    this.monster[index].dy = 0;
                    --this.monster[index].originY;
                    this.monster[index].dy = -this.monster[index].dy;
                    return false;
                }
            }
        }

        return false;
    }

    public void check_bonus_collision() {
        for(int index = 0; index < this.bonus.length; ++index) {
            // Catch window: x from 10 px left of the bar's edge to 43 + barWidthBonus px right of
            // it, and y from 8 px above to 2 px below the bar row.
            if(this.bonus[index].valid && this.bonus[index].x > (this.bar.x >> 7) - 10 & this.bonus[index].x < (this.bar.x >> 7) + 43 + this.barWidthBonus && this.bonus[index].y > this.bar.z - 8 & this.bonus[index].y < this.bar.z + 2) {
                // The label becomes powerMode, so a new bonus replaces the old mode; "c" is
                // refused during multi-ball.
                this.powerMode = this.bonus[index].label;
                if(this.multiBall[this.currentPlayer] & this.powerMode == "c") {
                    this.powerMode = "x";
                }

                this.bonus[index].valid = false;
                // Laser: the shots are reset to the bar whenever the laser stays on, and any other
                // letter turns it off.
                if(this.powerMode == "l" & !this.laserActive[this.currentPlayer]) {
                    this.laserActive[this.currentPlayer] = true;
                }

                if(this.laserActive[this.currentPlayer]) {
                    this.reposBullet();
                }

                if(this.powerMode != "l") {
                    this.laserActive[this.currentPlayer] = false;
                }

                // fastBall follows "s"; any other letter except "x" clears it.
                if(this.powerMode == "s") {
                    this.fastBall[this.currentPlayer] = true;
                }

                // Each catch scores 50.
                this.board[this.currentPlayer].points += 50;
                if(this.powerMode != "s" & this.powerMode != "x") {
                    this.fastBall[this.currentPlayer] = false;
                }
            }
        }

    }

    public boolean setEffect() {
        // Catch: the velocity is saved with dy negated for an upward release, the ball stops, and
        // its offset from the bar is kept for HandleBall.
        if(this.powerMode == "c") {
            this.savedDx = this.ball[0].dx;
            this.savedDy = -this.ball[0].dy;
            this.ball[0].dx = 0;
            this.ball[0].dy = 0;
            this.ballBarOffset = this.ball[0].x - this.bar.x;
            return true;
        } else if(this.powerMode == "e") {
            // Expand: +1 px per call up to 10; HandleBar calls this every frame under "e".
            if(this.barWidthBonus < 10) {
                ++this.barWidthBonus;
            }

            return true;
        } else {
            return false;
        }
    }

    public void HandleBar() {
        // Left stop at 1280 (10 px). The target is pulled to the same spot so the bar does not
        // keep pushing.
        if(this.bar.x < 1280) {
            this.bar.x = 1280;
            this.bar.y = this.bar.x;
            if(this.powerMode == "l") {
                this.cx.drawScaledBob(this.miscImageBase + 3, (this.bar.x >> 7) + this.cx.clipX + this.scrollX, this.bar.z + this.cx.clipY, (this.bar.x >> 7) + (this.cx.bobImages[this.miscImageBase + 3].getWidth() + this.barWidthBonus) + this.cx.clipX + this.scrollX, this.bar.z + 8 + this.cx.clipY, true, 30);
            } else {
                this.cx.drawScaledBob(this.miscImageBase + 2, (this.bar.x >> 7) + this.cx.clipX + this.scrollX, this.bar.z + this.cx.clipY, (this.bar.x >> 7) + (this.cx.bobImages[this.miscImageBase + 2].getWidth() + this.barWidthBonus) + this.cx.clipX + this.scrollX, this.bar.z + 8 + this.cx.clipY, true, 30);
            }

        } else if(this.bar.x > 29440 - (this.barWidthBonus * 128 + 34 * 128) & this.powerMode != "b") {
            // Right stop: 29440 is 230 px, less the bar span of 34 + barWidthBonus px, so with no
            // bonus the bar stops at 196 px. Under "b" this stop is off.
            this.bar.x = 29440 - (this.barWidthBonus * 128 + 34 * 128);
            this.bar.y = this.bar.x;
            if(this.powerMode == "l") {
                this.cx.drawScaledBob(this.miscImageBase + 3, (this.bar.x >> 7) + this.cx.clipX + this.scrollX, this.bar.z + this.cx.clipY, (this.bar.x >> 7) + (this.cx.bobImages[this.miscImageBase + 3].getWidth() + this.barWidthBonus) + this.cx.clipX + this.scrollX, this.bar.z + 8 + this.cx.clipY, true, 30);
            } else {
                this.cx.drawScaledBob(this.miscImageBase + 2, (this.bar.x >> 7) + this.cx.clipX + this.scrollX, this.bar.z + this.cx.clipY, (this.bar.x >> 7) + (this.cx.bobImages[this.miscImageBase + 2].getWidth() + this.barWidthBonus) + this.cx.clipX + this.scrollX, this.bar.z + 8 + this.cx.clipY, true, 30);
            }

        } else {
            // with the "b" bonus the bar leaves through the right wall to the next stage
            if(this.powerMode == "b" && this.bar.x > 228 * 128) {
                // Under "b", moving past 228 px clears the stage for 1000 points.
                this.board[this.currentPlayer].cleared = true;
                this.board[this.currentPlayer].points += 1000;
                this.change();
            }

            // Eases x half the remaining way to the target each frame: a 6 px jump moves 3 px,
            // then 1.5, and so on.
            this.barOffset = this.bar.y - this.bar.x;
            this.bar.x += this.barOffset / 2;
            if(this.powerMode == "e") {
                this.setEffect();
            }

            // Once "e" is gone, the extra width drops 1 px per frame.
            if(this.barWidthBonus != 0 & this.powerMode != "e") {
                --this.barWidthBonus;
            }

            // The laser bar image is used while "l" holds; the drawn width is the image width plus
            // barWidthBonus.
            if(this.powerMode == "l") {
                this.cx.drawScaledBob(this.miscImageBase + 3, (this.bar.x >> 7) + this.cx.clipX + this.scrollX, this.bar.z + this.cx.clipY, (this.bar.x >> 7) + (this.cx.bobImages[this.miscImageBase + 3].getWidth() + this.barWidthBonus) + this.cx.clipX + this.scrollX, this.bar.z + 8 + this.cx.clipY, true, 30);
            } else {
                this.cx.drawScaledBob(this.miscImageBase + 2, (this.bar.x >> 7) + this.cx.clipX + this.scrollX, this.bar.z + this.cx.clipY, (this.bar.x >> 7) + (this.cx.bobImages[this.miscImageBase + 2].getWidth() + this.barWidthBonus) + this.cx.clipX + this.scrollX, this.bar.z + 8 + this.cx.clipY, true, 30);
            }

        }
    }

    private void drawLoadingBar() {
        this.cx.drawEnabled = true;
        this.cx.prepareFrame();
        this.cx.graphics.setColor(0, 0, 0);
        this.cx.fillRect(this.cx.clipX, this.cx.clipY, this.cx.clipWidth, this.cx.clipHeight);
        this.cx.drawBobCentered(this.menuImageBase + 8, this.cx.clipX + (this.cx.clipWidth >> 1), this.cx.clipY + (this.cx.clipHeight >> 1));
        this.cx.graphics.setColor(250, 170, 0);
        this.cx.drawRect(5 + this.cx.clipX, 5 + this.cx.clipY, this.cx.clipWidth - 10, this.cx.clipHeight - 10);
        ++this.loadProgress;
        if(this.loadProgress > this.loadMax) {
            this.loadProgress = this.loadMax;
        }

        // The fill covers the progress share of the bar: progress 4 of 8 on a 240 px clip gives
        // (240 - 40) * 4 / 8 = 100 px, inside a clip 110 px wide.
        this.cx.graphics.setClip(10 + this.cx.clipX, this.cx.clipBottom - 30, (this.cx.clipWidth - 20) * this.loadProgress / this.loadMax, 20);
        this.cx.graphics.setColor(48, 52, 46);
        this.cx.fillRect(20 + this.cx.clipX, this.cx.clipBottom - 30, (this.cx.clipWidth - 40) * this.loadProgress / this.loadMax, 20);
        this.cx.graphics.setClip(0, 0, this.cx.clipWidth, this.cx.clipHeight);
        this.cx.graphics.setColor(200, 200, 200);
        this.cx.drawRect(20 + this.cx.clipX, this.cx.clipBottom - 30, this.cx.clipWidth - 40, 20);
        this.cx.present();
    }

    private void wipeScreen(int red, int green, int blue) {
        this.cx.graphics.setColor(red, green, blue);
        this.cx.drawEnabled = true;
        this.cx.startFrame();

        // four passes of every fourth line
        for(int pass = 0; pass <= 3; ++pass) {
            // Pass p draws lines p, p + 4, p + 8 and so on, with a present and a frame wait after
            // each pass, so the screen fills in four interlaced steps.
            for(int lineY = pass; lineY <= this.cx.canvasHeight; lineY += 4) {
                this.cx.graphics.drawLine(0 + this.cx.marginX, lineY + this.cx.marginY, this.cx.canvasWidth + this.cx.marginX, lineY + this.cx.marginY);
            }

            this.cx.present();
            this.cx.limitFrameRate(125);
        }

    }

    public void loadHelp(String path) {
        this.cx.graphics.setColor(255, 255, 255);
        this.OpenFile(path);
        int charIndex = 0;

        // Splits each file line into pieces that fit clipWidth - 60 px in this.font; a 240 px clip
        // allows 180 px.
        while(!this.EndOfFile) {
            String line = this.LineInput();
            int breakAt = 0;

            // wrap at spaces and dots so each piece fits the screen
            for(charIndex = 0; charIndex < line.length(); ++charIndex) {
                char ch = line.charAt(charIndex);
                // breakAt keeps the last space or dot whose prefix fits. When a prefix does not
                // fit, the piece up to breakAt is stored and scanning restarts on the rest, which
                // begins with that separator.
                if(ch == ' ' | ch == '.') {
                    if(this.font.stringWidth(line.substring(0, charIndex)) < this.cx.clipWidth - 60) {
                        breakAt = charIndex;
                    } else {
                        this.helpLines.addElement(line.substring(0, breakAt));
                        line = line.substring(breakAt, line.length());
                        breakAt = 0;
                        charIndex = -1;
                    }
                }
            }

            if(line.length() > 0) {
                this.helpLines.addElement(line);
            }
        }

        this.CloseFile();
    }

    public void CheckKeyH() {
        this.checkPausa();
        this.checkConfirmExit();
        // Up adds 5 px to helpScroll, moving the text down; down moves it up.
        if(this.cx.isKeyDown(Canvas.KEY_NUM1) || this.cx.isKeyDown(this.cx.upKeyCode)) {
            this.helpScroll += 5;
        }

        if(this.cx.isKeyDown(Canvas.KEY_NUM4) || this.cx.isKeyDown(this.cx.downKeyCode)) {
            this.helpScroll -= 5;
        }

    }

    /**
     * Shows helpLines until fire, # or the left soft key is pressed, at most once per 300 ms.
     * Scroll is clamped between 110 - lines * lineHeight and 10; 20 lines of 12 px give -130 to
     * 10. Only lines between 0 and 240 px are drawn, centred with anchor 17 (TOP | HCENTER).
     */
    public void HandleHelp(String path) {
        this.helpOpen = true;
        this.helpLines.removeAllElements();
        Font helpFont = Font.getFont(0, 0, 8);
        this.cx.graphics.setFont(helpFont);
        this.cx.graphics.setColor(255, 255, 255);
        this.helpScroll = 10;
        this.loadHelp(path);
        this.cx.clearKeys();
        int lineHeight = helpFont.getHeight() + 2;

        while(this.helpOpen) {
            if(this.cx.drawEnabled) {
                this.cx.graphics.setColor(0, 0, 0);
                this.cx.graphics.fillRect(0, 0, this.cx.canvasWidth, this.cx.canvasHeight);
            }

            this.pres();
            this.CheckKeyH();

            for(int index = 0; index < this.helpLines.size(); ++index) {
                if(this.helpScroll > 10) {
                    this.helpScroll = 10;
                }

                if(this.helpScroll < 110 - this.helpLines.size() * lineHeight) {
                    this.helpScroll = 110 - this.helpLines.size() * lineHeight;
                }

                if(index * lineHeight + this.helpScroll > 0 & index * lineHeight + this.helpScroll < 240) {
                    this.cx.graphics.setColor(255, 255, 255);
                    // Line i is drawn at y 40 + i * lineHeight + helpScroll.
                    this.cx.graphics.drawString((String)this.helpLines.elementAt(index), this.cx.clipX + this.cx.clipWidth / 2, 40 + (index * lineHeight + this.helpScroll), 17);
                }
            }

            if(System.currentTimeMillis() - this.lastInputTime >= 300L) {
                if(this.cx.anyKeyDown()) {
                    this.lastInputTime = System.currentTimeMillis();
                }

                if(this.cx.isKeyDown(this.cx.fireKeyCode) | this.cx.isKeyDown(Canvas.KEY_POUND) | this.cx.isKeyDown(this.cx.leftSoftKey)) {
                    this.cx.prepareFrame();
                    if(this.helpDone) {
                        return;
                    }

                    this.helpOpen = false;
                }
            }

            this.softk1(this.texts[25]);
            this.cx.present();
        }

    }

    /**
     * Buffered byte reader. TotBytesRead is 1-based; when it passes BytesLoaded, up to 1024 more
     * bytes are read and BytesBase moves up 1024, so TotBytesRead - BytesBase + 1023 is the buffer
     * index. Example: byte 1 after the first fill is at 1 - 1024 + 1023 = 0, and byte 1025 after
     * the second fill is at 1025 - 2048 + 1023 = 0.
     */
    public int ReadByte() {
        ++this.TotBytesRead;
        if(this.TotBytesRead > this.BytesLoaded) {
            char count;

            try {
                if((count = (char)this.fileStream.read(this.fileBuffer)) == '\uffff') {
                    return 65535;
                }
            } catch (Exception e) {
                System.out.println("Can't read");
                return 0;
            }

            this.BytesLoaded += count;
            this.BytesBase += 1024;
        }

        // The byte comes back sign-extended, from -128 to 127.
        return this.fileBuffer[this.TotBytesRead - this.BytesBase + 1023];
    }

    public String LineInput() {
        String line = "";
        char ch = '\0';
        int value = 0;

        // Collects bytes until a carriage return, a line feed or the end of the stream; no
        // line-end byte is kept.
        while(ch != '\r' && value != 65535 && ch != '\n' && !this.EndOfFile) {
            if((value = this.ReadByte()) == 65535) {
                this.EndOfFile = true;
            }

            if((ch = (char)(byte)value) != '\r' && value != 65535 && ch != '\n') {
                line = line + ch;
            }
        }

        // also consume the byte after the line end
        this.ReadByte();
        return line;
    }

    /**
     * Reads straight from the stream, outside fileBuffer and the counters that ReadByte keeps.
     */
    public char ReadChar() {
        char ch = ' ';

        try {
            ch = (char)this.fileStream.read();
        } catch (IOException e) {
            System.out.println("Can't read char");
        }

        return ch;
    }

    public void OpenFile(String path) {
        // Opens the resource twice: the first pass only sums the bytes into TotalSize, and the
        // second stream is the one read. A missing resource leaves fileStream null, and the read
        // then throws a NullPointerException that this catch does not handle.
        fileClass = this.getClass();
        this.fileBuffer = new byte[1024];
        this.fileStream = fileClass.getResourceAsStream(path);
        this.EndOfFile = false;
        this.TotalSize = 0;
        char count = '\0';

        // first pass only measures the file, then it is opened again
        try {
            while(count != '\uffff') {
                if((count = (char)this.fileStream.read(this.fileBuffer)) != '\uffff') {
                    this.TotalSize += count;
                }
            }

            this.fileStream.close();
        } catch (IOException e) {
            System.out.println("Can't open file");
        }

        this.fileStream = fileClass.getResourceAsStream(path);
        // The counters are reset so that the first ReadByte fills the buffer.
        this.TotBytesRead = 0;
        this.BytesLoaded = 0;
        this.BytesBase = 0;
    }

    public void CloseFile() {
        try {
            // EndOfFile is reset for the next file.
            this.fileStream.close();
            this.EndOfFile = false;
        } catch (IOException e) {
            System.out.println("Can't close file");
        }

    }

    public void saveSoundOpt(boolean soundOn) {
        // Record 1 of the "suono" store holds "si" or "no"; writeRecord adds the record when it is
        // missing.
        this.openStore("suono");
        if(soundOn) {
            this.writeRecord("si", 1);
        } else if(!soundOn) {
            this.writeRecord("no", 1);
        }

        this.closeStore();
    }

    public boolean loadSoundOpt() {
        boolean soundOn = true;
        this.openStore("suono");
        String value;
        // readRecord returns "" rather than null when record 1 is missing, so a first run adds
        // "no" and starts with sound off; any other stored value keeps the default true.
        if((value = this.readRecord(1)) != null & value.compareTo("") != 0) {
            if(value.compareTo("si") == 0) {
                soundOn = true;
            } else if(value.compareTo("no") == 0) {
                soundOn = false;
            }
        } else if(value == null | value.compareTo("") == 0) {
            this.appendRecord("no");
            soundOn = false;
        }

        this.closeStore();
        return soundOn;
    }

    public void saveLangOpt(String language) {
        // Record 1 of the "lang" store holds the language number as text.
        this.openStore("lang");
        this.writeRecord(language, 1);
        this.closeStore();
    }

    public String loadLangOpt() {
        this.openStore("lang");
        String language;
        // An empty store gets "1" appended, which becomes record 1 because it is the store's first
        // record.
        if((language = this.readRecord(1)) == null | language.compareTo("") == 0) {
            this.appendRecord("1");
            language = "1";
        }

        this.closeStore();
        return language;
    }

    public final void openStore(String name) {
        try {
            // Opens the store, creating it if needed; a failure is ignored and recordStore keeps
            // its previous value.
            this.recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }

    }

    public final void appendRecord(String value) {
        // getBytes uses the platform's default encoding, and readRecord maps each byte back to one
        // char.
        byte[] bytes = value.getBytes();

        try {
            this.recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println("addcazzo");
        }

    }

    public final void writeRecord(String value, int recordId) {
        byte[] bytes = value.getBytes();

        try {
            // setRecord on a missing record throws, and the catch then adds the value as a new
            // record.
            this.recordStore.setRecord(recordId, bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                this.recordStore.addRecord(bytes, 0, bytes.length);
            } catch (RecordStoreException e2) {
            }
        }

    }

    public final String readRecord(int recordId) {
        String value = "";

        try {
            // Each byte becomes one char; any failure, such as a missing record, returns what was
            // built so far, normally "".
            byte[] bytes = this.recordStore.getRecord(recordId);

            for(int index = 0; index < bytes.length; ++index) {
                value = value + (char)bytes[index];
            }
        } catch (Exception e) {
        }

        return value;
    }

    public final void closeStore() {
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }
}
