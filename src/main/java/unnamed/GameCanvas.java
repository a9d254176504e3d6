/*
 * Renders a MIDP game into an off-screen backBuffer through the shared graphics field, and paint
 * copies that buffer to the screen. After construction and initialize, startFrame begins timing,
 * and each frame runs prepareFrame, drawing calls, present and limitFrameRate; the last one sets
 * drawEnabled, which decides whether the next frame's drawing calls do anything. Text is drawn
 * from glyph images in charImages, addressed by font block plus charToIndex, and sprites come from
 * bobImages; drawScaledBob stretches a sprite in two strip-by-strip passes through spriteBuffer.
 * keyPressed and keyReleased fill two boolean tables that the game polls with isKeyDown, and
 * openResource, readLine and closeResource read text resources line by line. hideNotify reports
 * the screen being hidden to the MainPRG through its pause flags.
 */
package unnamed;

import arkanoid.MainPRG;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {

    /**
     * When false, present stamps the word demo near the top-left of the clip area on every drawn
     * frame.
     */
    public boolean active = true;
    public Class ownerClass;
    /**
     * Opened by openResource and read byte by byte by readLine, which sets endOfInput once read
     * returns -1.
     */
    public InputStream inputStream;

    public boolean endOfInput = false;

    public boolean soundOn = true;
    /**
     * Milliseconds of frame budget still owed: positive means the frame ran ahead and
     * limitFrameRate waits, zero or negative means it fell behind and the next frame's drawing is
     * skipped.
     */
    public long frameDebt;
    public long frameStartTime;
    /**
     * Checked by the drawing helpers; startFrame sets it, and limitFrameRate clears it to skip
     * drawing a frame that is behind schedule.
     */
    public boolean drawEnabled;
    public boolean showFps;
    /**
     * Set by loadFont; switches drawShadowText from the system font to glyph images.
     */
    public boolean fontsLoaded = false;
    public short fps = 0;
    public short frameCount = 0;
    /**
     * Milliseconds accumulated toward the next half-second fps sample.
     */
    public short fpsTimer = 0;
    public Random random = new Random();
    /**
     * Graphics of backBuffer; drawing goes here, and nothing reaches the screen until present
     * repaints.
     */
    public Graphics graphics;
    /**
     * Scratch image used by drawScaledBob between its vertical and horizontal passes.
     */
    public Image spriteBuffer;
    public Image backBuffer;
    /**
     * Half the difference between buffer and canvas size, which is the width of each letterbox bar
     * drawn by prepareFrame.
     */
    public short marginX;
    public short marginY;
    public short canvasWidth;
    public short canvasHeight;
    public short bufferWidth;
    public short bufferHeight;
    /**
     * The clip rectangle is reapplied by prepareFrame and present and bounds the right and bottom
     * edges of the scaling passes.
     */
    public short clipWidth;
    public short clipHeight;
    public short clipX;
    public short clipY;
    public short clipBottom;
    /**
     * Pressed state for key codes 0..99; specialKeyDown holds negative codes -1..-99 at index
     * -code.
     */
    public boolean[] keyDown;
    public boolean[] specialKeyDown;
    /**
     * Sprite slots filled by loadBobImage; a slot stays null if none of the three formats loads.
     */
    public Image[] bobImages;
    /**
     * Glyph slots addressed as fontId * 100 plus charToIndex, so fonts 0, 1 and 2 occupy 0..37,
     * 101..118 and 200..237.
     */
    public Image[] charImages;
    public int upKeyCode;
    public int downKeyCode;
    public int leftKeyCode;
    public int rightKeyCode;
    public int fireKeyCode;
    public int leftSoftKey;
    public int rightSoftKey;
    public MainPRG program;

    /**
     * Draws a small 15x10 flag of the given type at the specified screen position.
     * A non-zero shadow first fills a rectangle offset by that amount in the current color.
     */
    public final void drawCell(int type, int x, int y, int shadow) {

        if (!drawEnabled) {
            return;
        }

        // The shadow uses whatever colour is current on graphics, because it is filled before any
        // setColor here.
        if (shadow != 0) {
            fillRect(x + shadow, y + shadow, 15, 10);
        }
        
        // Each type paints its own pattern into the 15x10 area; a type outside 1..6 gets only the
        // white border below.
        if (type == 1) {
            graphics.setColor(0, 0, 200);
            fillRect(x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            drawLine(x + 1, y, x + 15, y + 9);
            drawLine(x + 14, y, x, y + 9);
            graphics.setColor(200, 0, 0);
            fillRect(x + 7, y, 2, 10);
            fillRect(x, y + 4, 15, 2);
        }
        if (type == 2) {
            graphics.setColor(0, 200, 0);
            fillRect(x, y, 5, 10);
            graphics.setColor(230, 230, 230);
            fillRect(x + 5, y, 5, 10);
            graphics.setColor(200, 0, 0);
            fillRect(x + 10, y, 5, 10);
        }
        if (type == 3) {
            graphics.setColor(0, 0, 0);
            fillRect(x, y, 15, 3);
            graphics.setColor(200, 0, 0);
            fillRect(x, y + 3, 15, 4);
            graphics.setColor(200, 200, 0);
            fillRect(x, y + 7, 15, 3);
        }
        if (type == 4) {
            graphics.setColor(200, 0, 0);
            fillRect(x, y, 15, 3);
            graphics.setColor(230, 230, 0);
            fillRect(x, y + 3, 15, 4);
            graphics.setColor(200, 0, 0);
            fillRect(x, y + 7, 15, 3);
        }
        if (type == 5) {
            graphics.setColor(0, 0, 200);
            fillRect(x, y, 5, 10);
            graphics.setColor(255, 255, 255);
            fillRect(x + 5, y, 5, 10);
            graphics.setColor(200, 0, 0);
            fillRect(x + 10, y, 5, 10);
        }
        if (type == 6) {
            graphics.setColor(200, 0, 0);
            fillRect(x, y, 15, 10);
            graphics.setColor(230, 230, 230);
            // White lines on rows 0, 2, 4, 6 and 8 over the red fill give alternating stripes.
            for (int i = 0; i < 10; i += 2) {
                drawLine(x, y + i, x + 15, y + i);
            }
            graphics.setColor(0, 0, 200);
            fillRect(x, y, 5, 5);
        }
        // An outline at x-1,y-1 of size 16x11 spans x-1..x+15 and y-1..y+10, framing the cell one
        // pixel outside it.
        graphics.setColor(255, 255, 255);
        graphics.drawRect(x - 1, y - 1, 16, 11);
    }

    /**
     * Enables fullscreen mode, gets the class owner reference for resource loading,
     * and allocates the screen and sprite backbuffer images.
     */
    public final void initialize() {

        // Fullscreen is set first so the sizes read below are those of the fullscreen area.
        setFullScreenMode(true);
        // Kept for getResourceAsStream, so openResource needs initialize to have run first.
        ownerClass = getClass();
        canvasWidth = (short) getWidth();
        canvasHeight = (short) getHeight();
        bufferWidth = (short) getWidth();
        bufferHeight = (short) getHeight();
        // Both buffers match the canvas size; backBuffer receives every frame and spriteBuffer is
        // scratch space for scaled sprites.
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        spriteBuffer = Image.createImage(bufferWidth, bufferHeight);
        clipWidth = bufferWidth;
        clipHeight = bufferHeight;
        // With the buffer created at canvas size, both margins compute to 0, so the clip starts at
        // 0,0 and covers the whole canvas, and the bars in prepareFrame have zero size.
        marginX = (short) (bufferWidth - canvasWidth >> 1);
        marginY = (short) (bufferHeight - canvasHeight >> 1);
        if (marginX < 0) {
            clipX = 0;
        } else {
            clipWidth = canvasWidth;
            clipX = marginX;
        }
        if (marginY < 0) {
            clipY = 0;
            clipBottom = clipHeight;
        } else {
            // clipBottom is the first row below the visible area, e.g. marginY 0 and height 320
            // give 320.
            clipHeight = canvasHeight;
            clipY = marginY;
            clipBottom = (short) (marginY + clipHeight);
        }
        graphics = backBuffer.getGraphics();
        // Seeding from the clock gives a different randomUpTo sequence on each start.
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Maps a-z to 0..25, 0-9 to 26..35, space to 36 and '#' to 37; any other character, upper case
     * included, falls back to 36, the space glyph.
     */
    private static short charToIndex(char c) {
        if(c == 'a'){ return 0; } 
        else if(c == 'b'){ return 1; }
        else if(c == 'c'){ return 2; }
        else if(c == 'd'){ return 3; }
        else if(c == 'e'){ return 4; }
        else if(c == 'f'){ return 5; }
        else if(c == 'g'){ return 6; }
        else if(c == 'h'){ return 7; }
        else if(c == 'i'){ return 8; }
        else if(c == 'j'){ return 9; } 
        else if(c == 'k'){ return 10; } 
        else if(c == 'l'){ return 11; } 
        else if(c == 'm'){ return 12; } 
        else if(c == 'n'){ return 13; } 
        else if(c == 'o'){ return 14; } 
        else if(c == 'p'){ return 15; } 
        else if(c == 'q'){ return 16; } 
        else if(c == 'r'){ return 17; } 
        else if(c == 's'){ return 18; } 
        else if(c == 't'){ return 19; } 
        else if(c == 'u'){ return 20; } 
        else if(c == 'v'){ return 21; } 
        else if(c == 'w'){ return 22; } 
        else if(c == 'x'){ return 23; } 
        else if(c == 'y'){ return 24; } 
        else if(c == 'z'){ return 25; }
        else if(c == '0'){ return 26; } 
        else if(c == '1'){ return 27; } 
        else if(c == '2'){ return 28; } 
        else if(c == '3'){ return 29; } 
        else if(c == '4'){ return 30; } 
        else if(c == '5'){ return 31; } 
        else if(c == '6'){ return 32; } 
        else if(c == '7'){ return 33; } 
        else if(c == '8'){ return 34; } 
        else if(c == '9'){ return 35; }
        else if(c == ' '){ return 36; } 
        else if(c == '#'){ return 37; }
        return 36;
    }

    public final void drawFontText(int fontId, int x, int y, String text) {
        for(short i = 0; i < text.length(); i++) {  
            char c = text.charAt(i);
            // The font's block starts at fontId * 100, e.g. 'c' in font 2 is slot 202; that slot
            // must hold a loaded glyph because its width is read for the advance.
            short index = (short)(charToIndex(c) + (fontId * 100));
            drawCharImage(index, x, y);
            // Advances by the glyph width plus one pixel of spacing.
            x = (short) (x + charImages[index].getWidth() + 1);
        }
    }

    public final void drawColoredText(int fontId, int x, int y, String text, int r, int g, int b) {
        // Font 1 has only seven glyphs loaded, so it is drawn with the system font in the given
        // colour; image fonts ignore r, g and b.
        if (fontId == 1) {
            graphics.setColor(r, g, b);
            graphics.drawString(text, x, y, 0x14);
            return;
        }
        for (short i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            short index = (short)(charToIndex(c) + (fontId * 100));
            drawCharImage(index, x, y);
            // Unlike drawFontText, glyphs are placed back to back with no spacing pixel.
            x = (short) (x + charImages[index].getWidth());
        }
    }

    public final void drawCenteredText(int x, int y, String s) {

        short totalWidth = 0;
        short i = 0;

        // The first pass measures font 0 glyphs; e.g. three 8-pixel glyphs total 24, so drawing
        // starts 12 pixels left of x.
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            short index = charToIndex(c);
            totalWidth += charImages[index].getWidth();
        }

        int drawX = x - (totalWidth >> 1);

        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            short index = charToIndex(c);
            drawCharImage(index, drawX, y);
            drawX += charImages[index].getWidth() + 1;
        }
    }

    /**
     * Anchor 0x14 is TOP|LEFT, so the glyph's top-left corner lands on i,j.
     */
    private void drawCharImage(int index, int i, int j) {

        if (drawEnabled) {
            graphics.drawImage(charImages[index], i, j, 0x14);
        }
    }

    private void loadCharImage(int index, String path) {
        try {
            // GIF is tried first, then PNG; if both fail the slot keeps its previous value, null
            // when never loaded.
            charImages[index] = Image.createImage(path + ".gif");
        } catch (IOException _ex) {
            try {
                charImages[index] = Image.createImage(path + ".png");
            } catch (IOException _ex2) {
                System.out.println("LoadChar Failed: " + path);
            }
        }
    }

    public final void loadFont(int fontId, String path){
        if (fontId == 0) {
            // Font 0 fills slots 0..37 in charToIndex order; space and '#' are read from files
            // named spazio and pound.
            loadCharImage(charToIndex('a'), path + "/a");
            loadCharImage(charToIndex('b'), path + "/" + "b"); 
            loadCharImage(charToIndex('c'), path + "/" + "c");
            loadCharImage(charToIndex('d'), path + "/" + "d");
            loadCharImage(charToIndex('e'), path + "/" + "e"); 
            loadCharImage(charToIndex('f'), path + "/" + "f"); 
            loadCharImage(charToIndex('g'), path + "/" + "g");
            loadCharImage(charToIndex('h'), path + "/" + "h");
            loadCharImage(charToIndex('i'), path + "/" + "i"); 
            loadCharImage(charToIndex('j'), path + "/" + "j"); 
            loadCharImage(charToIndex('k'), path + "/" + "k");
            loadCharImage(charToIndex('l'), path + "/" + "l");
            loadCharImage(charToIndex('m'), path + "/" + "m"); 
            loadCharImage(charToIndex('n'), path + "/" + "n"); 
            loadCharImage(charToIndex('o'), path + "/" + "o");
            loadCharImage(charToIndex('p'), path + "/" + "p");
            loadCharImage(charToIndex('q'), path + "/" + "q"); 
            loadCharImage(charToIndex('r'), path + "/" + "r"); 
            loadCharImage(charToIndex('s'), path + "/" + "s");
            loadCharImage(charToIndex('t'), path + "/" + "t");
            loadCharImage(charToIndex('u'), path + "/" + "u"); 
            loadCharImage(charToIndex('v'), path + "/" + "v"); 
            loadCharImage(charToIndex('w'), path + "/" + "w");
            loadCharImage(charToIndex('x'), path + "/" + "x");
            loadCharImage(charToIndex('y'), path + "/" + "y"); 
            loadCharImage(charToIndex('z'), path + "/" + "z"); 

            loadCharImage(charToIndex('0'), path + "/" + "0");
            loadCharImage(charToIndex('1'), path + "/" + "1"); 
            loadCharImage(charToIndex('2'), path + "/" + "2");
            loadCharImage(charToIndex('3'), path + "/" + "3");
            loadCharImage(charToIndex('4'), path + "/" + "4"); 
            loadCharImage(charToIndex('5'), path + "/" + "5"); 
            loadCharImage(charToIndex('6'), path + "/" + "6");
            loadCharImage(charToIndex('7'), path + "/" + "7");
            loadCharImage(charToIndex('8'), path + "/" + "8"); 
            loadCharImage(charToIndex('9'), path + "/" + "9"); 

            loadCharImage(charToIndex(' '), path + "/" + "spazio");
            loadCharImage(charToIndex('#'), path + "/" + "pound");

        } else if (fontId == 1) {
            // Font 1 loads only b, c, d, e, l, p and s, each at its letter index plus 100.
            loadCharImage(100+1, path + "/" + "b"); 
            loadCharImage(100+2, path + "/" + "c");
            loadCharImage(100+3, path + "/" + "d");
            loadCharImage(100+4, path + "/" + "e"); 
            loadCharImage(100+11, path + "/" + "l"); 
            loadCharImage(100+15, path + "/" + "p");
            loadCharImage(100+18, path + "/" + "s");

        } else if (fontId == 2) {
            // Font 2 repeats font 0's layout offset by 200.
            loadCharImage(200+0, path + "/a");
            loadCharImage(200+1, path + "/b"); 
            loadCharImage(200+2, path + "/c");
            loadCharImage(200+3, path + "/d");
            loadCharImage(200+4, path + "/e"); 
            loadCharImage(200+5, path + "/f"); 
            loadCharImage(200+6, path + "/g");
            loadCharImage(200+7, path + "/h");
            loadCharImage(200+8, path + "/i"); 
            loadCharImage(200+9, path + "/j"); 
            loadCharImage(200+10, path + "/k");
            loadCharImage(200+11, path + "/l");
            loadCharImage(200+12, path + "/m"); 
            loadCharImage(200+13, path + "/n"); 
            loadCharImage(200+14, path + "/o");
            loadCharImage(200+15, path + "/p");
            loadCharImage(200+16, path + "/q"); 
            loadCharImage(200+17, path + "/r"); 
            loadCharImage(200+18, path + "/s");
            loadCharImage(200+19, path + "/t");
            loadCharImage(200+20, path + "/u"); 
            loadCharImage(200+21, path + "/v"); 
            loadCharImage(200+22, path + "/w");
            loadCharImage(200+23, path + "/x");
            loadCharImage(200+24, path + "/y"); 
            loadCharImage(200+25, path + "/z"); 

            loadCharImage(200+26, path + "/0");
            loadCharImage(200+27, path + "/1"); 
            loadCharImage(200+28, path + "/2");
            loadCharImage(200+29, path + "/3");
            loadCharImage(200+30, path + "/4"); 
            loadCharImage(200+31, path + "/5"); 
            loadCharImage(200+32, path + "/6");
            loadCharImage(200+33, path + "/7");
            loadCharImage(200+34, path + "/8"); 
            loadCharImage(200+35, path + "/9"); 

            loadCharImage(200+36, path + "/spazio");
            loadCharImage(200+37, path + "/pound");
        }
        // Set for any fontId, including one that loads nothing, and from then on drawShadowText
        // draws font 0 glyphs.
        fontsLoaded = true;
    }

    /**
     * Load a bob sprite image from the resource path, trying .gif, .png, .jpg in order.
     */
    public final void loadBobImage(int index, String path) {
        // If all three formats fail, only a message is printed and the slot keeps its previous
        // value.
        try {
            bobImages[index] = Image.createImage(path + ".gif");
        } catch (IOException _ex) {
            try {
                bobImages[index] = Image.createImage(path + ".png");
            } catch (IOException _ex2) {
                try {
                    bobImages[index] = Image.createImage(path + ".jpg");
                } catch (IOException _ex3) {
                    System.out.println("LoadBob Failed: " + path);
                }
            }
        }
    }

    public final void drawShadowText(String text, int x, int y, int color, boolean large) {

        if (!drawEnabled) {
            return;
        }

        // Without glyph fonts, the system font is drawn twice: black one pixel down-right as the
        // shadow, then the requested colour on top.
        if (large == false) {
            //left-aligned text
            if (!fontsLoaded) {
                graphics.setColor(0);
                graphics.drawString(text, x + 1, y + 1, 0x14);
                graphics.setColor(color);
                graphics.drawString(text, x, y, 0x14);
            } else {
                    // Glyph text ignores color and has no shadow.
                    drawFontText(0, x, y, text);
            }
        } else {
            //horizontally centered text
            if (large) {
                if (!fontsLoaded) {
                    graphics.setColor(0);
                    // Anchor 0x11 is TOP|HCENTER, so x is the horizontal centre of the text.
                    graphics.drawString(text, x + 1, y + 1, 0x11);
                    graphics.setColor(color);
                    graphics.drawString(text, x, y, 0x11);
                } else {
                    // Centred glyph text uses font 0 and likewise ignores color.
                    drawCenteredText(x, y, text);
                }
            }
        }
    }

    /**
     * Clears all key states (both regular and special keys).
     */
    public final void clearKeys() {
        // After both tables are reset, anyKeyDown returns false until the next keyPressed.
        for (short i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }
        for (short i = 0; i < specialKeyDown.length; i++) {
            specialKeyDown[i] = false;
        }
    }

    /**
     * Returns the pixel width of a text string using the custom character set.
     */
    public final int textWidth(String s) {
        short w = 0;
        for (short i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            short index = charToIndex(c);
            // Only font 0 glyphs are measured, with no spacing pixel, which matches
            // drawColoredText's advance rather than drawFontText's.
            w += charImages[index].getWidth();
        }
        return w;
    }

    /**
     * Draws a bob sprite at the given screen position if drawing is enabled.
     */
    public final void drawBob(int index, int x, int y) {
        if (drawEnabled) {
            graphics.drawImage(bobImages[index], x, y, 0x14);
        }
    }

    public final void drawImage(Image img, int x, int y) {
        if (drawEnabled) {
            graphics.drawImage(img, x, y, 0x14);
        }
    }

    public final void drawBobCentered(int index, int x, int y) {
        if (drawEnabled) {
            // Anchor 3 is HCENTER|VCENTER, so x,y is the centre of the sprite.
            graphics.drawImage(bobImages[index], x, y, 3);
        }
    }

    // Stretches a source area horizontally onto the destination, one clipped column strip at a time (fixed point).
    private void scaleImageColumns(Image imgSrc, Image imgDst, int srcX1, int srcY1, int srcX2, int srcY2, int dstX1, int dstY1, int dstX2, int fracBits, int maxSteps) {

        // A new Graphics on the destination, so the clips set here leave the shared graphics field
        // untouched.
        Graphics g = imgDst.getGraphics();
        short db3 = 0;
        short db5 = 0;
        short db6 = 0;

        short sx1 = (short) ((srcX2 - srcX1) + 1);  // source width
        short sy1 = (short) ((srcY2 - srcY1) + 1);  // source height
        short dx1 = (short) ((dstX2 - dstX1) + 1);  // destination width

        short sy2 = sy1;
        // Strip count db3 is one per destination column when shrinking to half or less, source
        // minus destination plus one when shrinking by less than half, and destination minus
        // source plus one otherwise; e.g. 32 to 64 columns gives 33.
        if (dx1 <= (sx1 >> 1)) {
            db3 = dx1;  // number of strips
        }

        if (dx1 < sx1) {
            if (dx1 > (sx1 >> 1)) {
                db3 = (short) (sx1 - dx1 + 1);
            }
        } else {
            db3 = (short) (dx1 - sx1 + 1);
        }

        if (db3 > maxSteps) {
            db3 = (short) maxSteps;
        }

        // Nothing is drawn when the destination width is zero or less or maxSteps is below 1.
        if (db3 < 1) {
            return;
        }


        // Fixed point with fracBits fraction bits: db5 is one strip's destination width and db6
        // its source width; 32 to 64 with fracBits 7 gives db5 = 8192/33 = 248 (about 1.94 px) and
        // db6 = 4096/33 = 124 (about 0.97 px).
        db5 = (short) ((dx1 << fracBits) / db3);
        db6 = (short) ((sx1 << fracBits) / db3);


        // One extra pixel keeps truncation from leaving gaps between neighbouring strips; 248 >> 7
        // = 1 gives 2.
        int stripWidth = ((db5 >> fracBits) + 1);
        // The clip moves by db5 per strip while the source image moves by db5 - db6, so the
        // visible source column advances by db6.
        int sourceStep = db6 - db5;
        // Positions are shorts, so with fracBits 7 they hold pixel values from -256 to 255.
        short dx2 = (short) (dstX1 << fracBits);
        short sx2 = (short) ((dx2) - (srcX1 << fracBits));


        int offsetY = dstY1 - srcY1;
        short firstStep = 1;
        short lastStep = db3;
        // Strips that would start past the right edge of the clip area are dropped by lowering
        // lastStep.
        if (dstX1 + ((lastStep * db5) >> fracBits) > clipX + clipWidth)  // clip at right edge
        {
            lastStep = (short) (((((clipX + clipWidth) - dstX1) << fracBits) / db5));
        }
        // A destination starting left of 0 skips the leading strips and advances both positions as
        // the loop would have.
        if (dx2 < 0) {
            firstStep = (short) (1 - (dx2 / db5));
            dx2 = (short) (dx2 + ((firstStep - 1) * db5));
            sx2 = (short) (sx2 - ((firstStep - 1) * sourceStep));
        }

        for (short idx = firstStep; idx <= lastStep; idx++) {  // blit index
            // Each strip clips the destination to a stripWidth-wide column and draws the whole
            // source through it, offset so the wanted source column lands there.
            g.setClip(dx2 >> fracBits, dstY1, stripWidth, sy2);
            g.drawImage(imgSrc, sx2 >> fracBits, offsetY, 0x14);
            sx2 = (short) (sx2 - sourceStep);
            dx2 = (short) (dx2 + db5);
        }


        g.setClip(0, 0, imgDst.getWidth(), imgDst.getHeight());
    }


    // Stretches a source area vertically onto the destination, one clipped row strip at a time (fixed point).
    private void scaleImageRows(Image imgSrc, Image imgDst, int srcX1, int srcY1, int srcX2, int srcY2, int dstX1, int dstY1, int dstY2, int fracBits, int maxSteps) {

        Graphics g = imgDst.getGraphics();

        short db3 = 0;
        short db5 = 0;
        short db6 = 0;

        short sx1 = (short) ((srcX2 - srcX1) + 1);  // source width
        short sy1 = (short) ((srcY2 - srcY1) + 1);  // source height
        // Holds the source width, used as the clip width of every row strip.
        short sy2 = sx1;
        short dy1 = (short) ((dstY2 - dstY1) + 1);  // destination height

        if (dy1 <= (sy1 >> 1)) {
            db3 = dy1;  // number of strips
        }

        // With a positive source width the inner test always passes, so any shrink uses source
        // minus destination height plus one strips, e.g. 40 rows to 10 gives 31.
        if (dy1 < sy1) {
            if (sy2 > (sx1 >> 1)) {
                db3 = (short) (sy1 - dy1 + 1);
            }
        } else {
            db3 = (short) (dy1 - sy1 + 1);
        }

        if (db3 > maxSteps) {
            db3 = (short) maxSteps;
        }

        if (db3 < 1) {
            return;
        }


        // db5 and db6 are one strip's destination and source heights in fixed point.
        db5 = (short) ((dy1 << fracBits) / db3);
        db6 = (short) ((sy1 << fracBits) / db3);


        int stripHeight = ((db5 >> fracBits) + 1);
        int sourceStep = db6 - db5;
        short sx2 = (short) (dstY1 << fracBits);
        short sy2_pos = (short) ((sx2) - (srcY1 << fracBits));


        int offsetX = dstX1 - srcX1;
        short firstStep = 1;
        short lastStep = db3;
        // Strips that would start below the bottom edge of the clip area are dropped.
        if (dstY1 + ((lastStep * db5) >> fracBits) > clipY + clipHeight)  // clip at bottom edge
        {
            lastStep = (short) ((((clipY + clipHeight) - dstY1) << fracBits) / db5);
        }
        // A negative start skips the leading strips, so drawing begins at the first row at or
        // below 0.
        if (sx2 < 0) {
            firstStep = (short) (1 + ((-sx2) / db5));
            sx2 = (short) (sx2 + ((firstStep - 1) * db5));
            sy2_pos = (short) (sy2_pos - ((firstStep - 1) * sourceStep));
        }

        for (short blitIndex = firstStep; blitIndex <= lastStep; blitIndex++) {  // blit index
            // Each strip clips a band the source's width and stripHeight tall and draws the whole
            // source, shifted so the wanted source row appears in it.
            g.setClip(dstX1, sx2 >> fracBits, sx1, stripHeight);
            g.drawImage(imgSrc, offsetX, sy2_pos >> fracBits, 0x14);
            sy2_pos = (short) (sy2_pos - sourceStep);
            sx2 = (short) (sx2 + db5);
        }


        g.setClip(0, 0, imgDst.getWidth(), imgDst.getHeight());
    }

    public final void drawScaledBob(int index, int x1, int y1, int x2, int y2, boolean zoomOut, int quality) {

        if (!drawEnabled) {
            return;
        }

        short db1 = 0;
        short db2 = 0;


        // Corners are normalised so x1,y1 is top-left, whatever order they were passed in.
        if (x1 > x2) {
            int swap = x2;
            x2 = x1;
            x1 = swap;
        }

        if (y1 > y2) {
            int swap = y2;
            y2 = y1;
            y1 = swap;
        }

        // A rectangle starting right of or below the clip area draws nothing.
        if (x1 > clipX + clipWidth) {
            return;
        }

        if (y1 > clipY + clipHeight) {
            return;
        }

        short db0 = (short) bobImages[index].getWidth();  // bob width
        db1 = (short) bobImages[index].getHeight();  // bob height
        // db2 is the target height; the target width comes from x1..x2 in the final pass.
        db2 = (short) ((y2 - y1) + 1);
        // spriteBuffer is a mutable, hence opaque, image; with zoomOut, the backBuffer area under
        // the target is first squeezed to the bob's width so it stays behind pixels the bob leaves
        // transparent.
        if (zoomOut) {
            scaleImageColumns(backBuffer, spriteBuffer, x1, y1, x2, y2, 0, 0, db0 + 1, 7, quality);
        }
        // Pass one stretches the whole bob vertically to db2 rows at the top-left of spriteBuffer.
        scaleImageRows(bobImages[index], spriteBuffer, 0, 0, db0 - 1, db1 - 1, 0, 0, db2 - 1, 7, quality);
        // Pass two stretches that block horizontally onto backBuffer between x1 and x2; quality
        // caps the strips in each pass.
        scaleImageColumns(spriteBuffer, backBuffer, 0, 0, db0 - 1, db2 - 1, x1, y1, x2, 7, quality);
    }

    public final void paint(Graphics g) {

        g.drawImage(backBuffer, 0, 0, 0x14);
        g.setColor(255, 255, 255);
    }

    public static int absolute(int value) {
        return Math.abs(value);
    }

    /**
     * Negative codes read specialKeyDown at their magnitude, e.g. -6 reads index 6; the code must
     * lie in -99..99.
     */
    public final boolean isKeyDown(int keyCode) {
        if (keyCode >= 0) {
            return keyDown[keyCode];
        } else {
            return specialKeyDown[-keyCode];
        }
    }

    public final void releaseKey(int keyCode) {
        if (keyCode >= 0) {
            // Afterwards isKeyDown reports false until the next keyPressed, even while the key is
            // still held.
            keyDown[keyCode] = false;
        } else {
            specialKeyDown[-keyCode] = false;
        }
    }

    public final void keyReleased(int keyCode) {
        // Codes outside -99..99 have no slot and are ignored.
        if (keyCode <= -100 || keyCode >= 100) {
            return;
        }
        if (keyCode >= 0) {
            keyDown[keyCode] = false;
        } else {
            specialKeyDown[-keyCode] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Codes outside -99..99 have no slot and are ignored.
        if (keyCode <= -100 || keyCode >= 100) {
            return;
        }
        if (keyCode >= 0) {
            // Code 0 goes to keyDown, so index 0 of specialKeyDown is never set here.
            keyDown[keyCode] = true;
        } else {
            specialKeyDown[-keyCode] = true;
        }
    }

    public final boolean anyKeyDown() {
        for (short i = 0; i < keyDown.length; i++) {
            if (keyDown[i]) {
                return true;
            }
        }

        for (short i = 0; i < specialKeyDown.length; i++) {
            if (specialKeyDown[i]) {
                return true;
            }
        }
        return false;
    }

    public final void startFrame() {
        // Call once before the loop so the first limitFrameRate measures from here.
        frameStartTime = System.currentTimeMillis();
        drawEnabled = true;
    }

    // frame rate limiter. target delay and time delay calculations
    public final void limitFrameRate(int frameTime) {
        
        // Time since the previous call ended, which leaves out that call's busy-wait because
        // frameStartTime is reset after it.
        int nsFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
        long msWaited = 0L;

        // Example: a 40 ms budget with 25 ms of work adds 15 and the loop below spins about 15 ms;
        // 55 ms of work subtracts 15, and a debt left at 0 or below skips drawing the next frame.
        frameDebt += frameTime - nsFrameTime;
        fpsTimer += nsFrameTime;
        // Every 500 ms of accumulated frame time, the count of drawn frames is doubled into a
        // per-second rate.
        if (fpsTimer > 500) {
            fpsTimer -= 500;
            fps = (short) (frameCount << 1);
            frameCount = 0;
        }

        if (frameDebt > 0L) {
            // The wait happens only after a drawn frame; after a skipped frame drawing resumes
            // without waiting.
            if (drawEnabled) {
                long ms_clock = System.currentTimeMillis();
                do {
                    msWaited = System.currentTimeMillis() - ms_clock;
                } while (frameDebt - msWaited > 0L);
                // Overshoot of the spin is subtracted, so it carries into the next frame's debt.
                frameDebt -= msWaited;
            }
            drawEnabled = true;
        } else {
            drawEnabled = false;
        }

        frameStartTime = System.currentTimeMillis();
        if (drawEnabled) {
            // Only drawn frames count toward fps.
            frameCount++;
        }
    }

    public final void present() {

        if (!drawEnabled) {
            return;
        }

        // Overlays go on top of everything the frame drew, before the screen is updated.
        if (showFps) {
            graphics.setColor(0);
            graphics.drawString("fps  :" + fps, clipX + 1, clipY + 1, 0x14);
        }

        if (!active) {
            drawFontText(0, clipX + 5, clipY + 5, "demo");
        }

        // Restores the clip so the next frame's drawing starts limited to the visible area.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        repaint(0, 0, bufferWidth, bufferHeight);
        // Blocks until paint has copied backBuffer, so the next frame cannot start drawing over it
        // first.
        serviceRepaints();
    }

    public final void prepareFrame() {

        if (!drawEnabled) {
            return;
        }

        // reset clip to full screen for letterbox bars
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        // The bars are black; with margins of 0 they have zero size.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, bufferWidth, marginY);  // top bar
        graphics.fillRect(0, bufferHeight - marginY, bufferWidth, marginY);  // bottom bar
        graphics.fillRect(0, marginY, marginX, bufferHeight - (marginY << 1));  // left bar
        graphics.fillRect(bufferWidth - marginX, marginY, marginX, bufferHeight - (marginY << 1));  // right bar
        // Later drawing is limited to the area between the bars.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawLine(int x1, int y1, int x2, int y2) {

        if (!drawEnabled) {
            return;
        }

        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int width, int height) {

        if (!drawEnabled) {
            return;
        }

        graphics.fillRect(x, y, width, height);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int aWidth, int aHeight) {

        if (!drawEnabled) {
            return;
        }

        graphics.fillRoundRect(x, y, width, height, aWidth, aHeight);
    }

    public final void drawRect(int x, int y, int width, int height) {

        if (!drawEnabled) {
            return;
        }

        graphics.drawRect(x, y, width, height);
    }    
    
    public GameCanvas(MainPRG mainprg) {
        // Each table has 100 entries, matching the -99..99 range that keyPressed and keyReleased
        // accept.
        keyDown = new boolean[100];
        specialKeyDown = new boolean[100];
        bobImages = new Image[600];
        charImages = new Image[250];
        // Game-action codes are looked up once; the device decides which key code each action maps
        // to.
        upKeyCode = getKeyCode(UP);
        downKeyCode = getKeyCode(DOWN);
        leftKeyCode = getKeyCode(LEFT);
        rightKeyCode = getKeyCode(RIGHT);
        fireKeyCode = getKeyCode(FIRE);
        leftSoftKey = -6;
        rightSoftKey = -7;
        this.program = mainprg;
    }

    public final void hideNotify() {
        System.out.println("hideNotify");
        // During play, a pause is requested for the main loop to act on. In a menu the music is
        // stopped instead.
        if (program.loopRunning & !program.exitConfirming & !program.inMenu) {
            // set main pause request
            program.pauseRequested = true;
        } else {
             // In a menu, miniPauseActive is raised and the music player is stopped if it is
             // playing; outside the loop or while exitConfirming is set, neither branch acts.
             if (program.inMenu) {
                 program.miniPauseActive = true;
                 // stop the music player if it is currently started
                 try {
                     if(program.players[program.musicPlayer].getState() == Player.STARTED){
                         // A MediaException from getState or stop is ignored, and miniPauseActive
                         // stays set.
                         program.players[program.musicPlayer].stop();
                     }
                 }catch (MediaException _ex) {    }
             }
        }
    }

    /**
     * Returning to the screen does nothing here; pauseRequested and miniPauseActive keep whatever
     * hideNotify set.
     */
    public final void showNotify() {
    }

    public final String readLine() 
    {
        String s = "";
        char c = '\0';
        do {
            try {
                if ((c = (char)inputStream.read()) == '\uffff') {
                    endOfInput = true;
                }
                // The CR and the end marker are left out of the returned line.
                if (c != '\r' && c != '\uffff') {
                    s = s + c;
                }
            } catch(Exception ex) {
                // On a read error an empty string is returned and endOfInput keeps its value.
                System.out.println("Can't line input");
                return "";
            }
        } while(c != '\r' && c != '\uffff');
        try {
            // Consumes the byte after CR, the LF of a CRLF line ending; at end of input this read
            // just returns -1 again.
            inputStream.read();
        } catch(Exception ex) {
            System.out.println("Can't read end of file");
            return "";
        }
        return s;
    }

    public final void openResource(String s) {
        // Resets endOfInput so readLine starts fresh on the new stream.
        inputStream = ownerClass.getResourceAsStream(s);
        endOfInput = false;
    }

    public final void closeResource() {
        try {
            inputStream.close();
            // endOfInput is reset only when close succeeds.
            endOfInput = false;
        } catch(IOException _ex) {
            System.out.println("Can't close file");
        }
    }

    public static short sign(int value) {
        // Returns -1, 0 or 1 according to the sign of value.
        if(value < 0) {
            return -1;
        }
        return value <= 0 ? (short)0 : 1;
    }

    public final int randomUpTo(long maxValue) {
        long n;
        // Negating after widening to long turns Integer.MIN_VALUE into 2^31 instead of leaving it
        // negative.
        if((n = random.nextInt()) < 0L) {
            n = -n;
        }
        // Scales |n| by maxValue / (2^31 - 1); e.g. maxValue 10 and n = 1073741823 give 4. The
        // result runs from 0 to maxValue, reached only when |n| is at least 2^31 - 1.
        return (int)(maxValue * n / 0x7fffffffL);
    }

}
