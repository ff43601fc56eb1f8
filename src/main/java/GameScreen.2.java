import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] palette;
    public static int bufferIndex;
    public static int chunkCount;
    public static final byte[] chunkTRNS = "tRNS".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean imagesLoaded = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[19011];
    public static boolean pngHasAlpha;
    public static int pngWidth;
    public static int pngHeight;
    public static byte[] imageBuffer = new byte[19011];
    public static Image[] images = new Image[719];
    public static int[] imageOffsets = new int[719];
    public static boolean[] imageFlags;
    public static boolean soundActive = false;

    public static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static Font boldFont  = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    public static Font titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
    public static Font labelFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // Colour of the shadow and outline drawn behind styled text
    public static int paintColor;
    
    private static final int ALIGN_HCENTER = Graphics.HCENTER;
    private static final int ALIGN_VCENTER = Graphics.VCENTER;
    private static final int ALIGN_RIGHT = Graphics.RIGHT;
    private static final int ALIGN_BOTTOM = Graphics.BOTTOM;

    public static int currentTime;

    public static int elapsedTime;

    public static boolean paused;
    public static int blinkTimer;
    public static boolean gameOver;

    public static int[] frameTimes = new int[4];
        
    public static byte settingsFlag;
    public static boolean gameInitialized;
   
    public static boolean needsRedraw;
    public static int animTick;
    
    public static String[] strings = new String[96];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyState = new boolean[110];
    public static boolean[] keyStates = new boolean[20];

    public static int cursorPos = 0;
    public static boolean keyPressedFlag;

    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    public static boolean fullscreen = false;
    public static boolean inputReady;
    public static boolean gameStarted;
    public static boolean loading;
    public static boolean loadingScreen;
    public static boolean hidden;
    public static boolean needsRepaint;

    public static boolean screenDirty;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int actionTimer;

    public static Object lock = new Object();
    public static boolean idle;
    public static boolean startRequested;
    public static boolean inSpecialScreen;
    public static boolean dialogOpen;
    public static boolean specialScreenInitialized;
    public static boolean menuInitialized;
    public static int dialogItem;
    
    public static String message;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuMode;
    public static int highlightIndex;
    public static int menuScroll;
    public static int nextMenu;
    public static int pendingMenu;
    public static int menuStart;
    public static int menuVisibleLines;
    public static int cursorY;
    public static int dialogScroll;
    
    public static int lastKey;
    public static int menuOffset;
    public static int shotCount;
    public static int maxCombo;
    public static int scrollX;
    public static String nameBuffer;
    public static boolean inputActive;
    public static boolean outlineSoftkeys;
    public static int scrollTimer;
    public static int resultCode;
    public static int scoreValue;
    public static int bonusValue;

    private static void stopAllSounds()
    {
        // The four sound channels are stopped only while sound is active.
        if ( soundActive )
        {
            for ( int channel = 0; channel < 4; ++channel )
                stopSound( channel );
            return;
        }
    }
  
    /**
     * Returns the offset from the anchor point to the left edge: half the width for HCENTER, the
     * full width for RIGHT.
     */
    private static int alignX( int flags, int width )
    {
        if ( ( flags & ALIGN_HCENTER ) != 0 )
            return width >> 1;
        if ( ( flags & ALIGN_RIGHT ) != 0 )
            return width;
        return 0;
    }
    
    private static int alignY( int flags, int height )
    {
        if ( ( flags & ALIGN_VCENTER ) != 0 )
            return height >> 1;
        if ( ( flags & ALIGN_BOTTOM ) != 0 )
            return height;
        return 0;
    }
    
    // Style bits: 0x7f selects the font, 0x200 adds a shadow, 0x400 an outline
    private static void drawStyledText( int style, String text, int x, int y, int anchor )
    {
        applyFont( screenGraphics, style & 0x7f );

        int oldColor = screenGraphics.getColor();
        screenGraphics.setColor( paintColor );
        if ( ( style & 0x200 ) != 0 )
            screenGraphics.drawString( text, x - 1, y + 1, anchor );
        if ( ( style & 0x400 ) != 0 )
        {
            screenGraphics.drawString( text, x + -1, y + 0, anchor );
            screenGraphics.drawString( text, x + 0, y - 1, anchor );
            screenGraphics.drawString( text, x + 1, y + 0, anchor );
            screenGraphics.drawString( text, x + 0, y + 1, anchor );
        }
        screenGraphics.setColor( oldColor );
        screenGraphics.drawString( text, x, y, anchor );
        
    }
    
    private static int getTextWidth( int style, String text )
    {
        return getFont( style ).stringWidth( text );
    }
    
    /**
     * Only style ids 0, 1, 2 and 16 map to a font. Other ids give null here and -1 from
     * getFontHeight.
     */
    private static Font getFont( int style )
    {
        switch ( style & 0x7f )
        {
            case 0:
                return smallFont;
            
            case 1:
                return boldFont;
            
            case 2:
                return titleFont;
            
            case 16:
                return labelFont;
            
            default:
                return null;
        }
    }

    public static Graphics activeGraphics = null;
    public static int selectedIndex = -1;
    public static int currentFontId = -1;
    private static void applyFont( Graphics g, int style )
    {
        int fontId = style & 0x7f;
        // The font is set at most once per graphics context, frame counter and font id. paint
        // clears currentFontId so each paint sets it again.
        if ( activeGraphics != g || selectedIndex != currentTime || currentFontId != fontId )
        {
            activeGraphics = g;
            selectedIndex = currentTime;
            currentFontId = fontId;
            g.setFont( getFont( fontId ) );
        }
    }
    
    private static int getFontHeight( int style )    
    {
        switch ( style & 0x7f )
        {
            case 0:
                return smallFont.getHeight();
            
            case 1:
                return boldFont.getHeight();
            
            case 2:
                return titleFont.getHeight();
            
            case 16:
                return labelFont.getHeight();
        }
        
        return -1;
    }

    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth2 = 176;
    public static int screenHeight = 220;
    /**
     * The clip is kept in fields so applyClip can restore it after other drawing changes it.
     */
    private static void setClipRect( int x, int y, int width, int height )
    {
        clipX = x;
        clipY = y;
        screenWidth2 = width;
        screenHeight = height;

        applyClip();
    }
    
    private static void applyClip()
    {
        screenGraphics.setClip( clipX, clipY, screenWidth2, screenHeight );
    }
    
    /**
     * The ends are swapped if needed. The width is x2 - x1, so the end pixel itself is not filled.
     */
    private static void drawHLine( int x1, int y, int x2 )
    {
        if ( x2 < x1 )
        {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
    
        screenGraphics.fillRect( x1, y, x2 - x1, 1 );
    }

    private static void drawVLine( int x, int y1, int y2 )
    {
        if ( y2 < y1 )
        {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
    
        screenGraphics.fillRect( x, y1, 1, y2 - y1 );
    }

    public static int cameraTimer;
    public static int cameraY;
    public static int level;
    public static int averageFps;
    public static int refreshRate;
    public static int timerDiff;
    public static int frameTimer;

    private static void initTimers()
    {
        cameraTimer = (int) System.currentTimeMillis();
        
        frameTimer = 0;
        refreshRate = 0;
        cameraY = 0;
        
        resetTimers();
    }
    
    private static void resetTimers()
    {
        currentTime = 0;
        level = 0;
        
        timerDiff = 0;
        elapsedTime = 0;
        gameOver = false;
        
        // This restarts the smoothed clock at the current real time so the next step is small.
        frameTimer = (int) System.currentTimeMillis() - cameraTimer;
        
        for ( int i = 0; i < 4; ++i )
            frameTimes[ i ] = 0;
        
        paused = true;
        blinkTimer = 0;
    }

    private static void updateFrameTiming()
    {
        ++currentTime;

        cameraY = frameTimer;
        // Times are ints relative to cameraTimer. Subtracting two truncated millisecond values
        // still gives the right difference while the true gap fits in an int.
        refreshRate = (int) System.currentTimeMillis() - cameraTimer;
        int frameDiff = refreshRate - cameraY;

        for ( int i = 0; i < 3; ++i )
            frameTimes[ i ] = frameTimes[ i + 1 ];
        frameTimes[ 3 ] = refreshRate;

        if ( level < 4 )
            ++level;

        // Average frame time over the last few frames
        averageFps = ( refreshRate - frameTimes[ 4 - level ] ) / level;

        timerDiff = frameTimer;
        frameTimer += averageFps;
        // The smoothed clock first advances by the estimate, then closes a quarter of its gap to
        // the real clock. With frameTimer 1000 and refreshRate 1040 it becomes 1010.
        frameTimer += ( refreshRate - frameTimer ) >> 2;
        
        timerDiff = frameTimer - timerDiff;

        // A raw jump of more than a second either way, such as after the app was suspended, is
        // treated as a plain 10 ms step so game time does not leap.
        if ( frameDiff < -1000 || frameDiff > 1000 )
            timerDiff = 10;

        if ( timerDiff < 0 )
            timerDiff = 0;

        if ( loading && !gameOver )
            elapsedTime += timerDiff;

        // paused flips every 300 ms of smoothed time, so it serves as a blink phase and not as a
        // real pause.
        if ( frameTimer - blinkTimer > 300 )
        {
            paused = !paused;
            blinkTimer = frameTimer;
        }
    }
    
    public static byte[] settings;
    public static byte[] headerData;
    public static short[] indexTable;

    public static int[] chunkOffsets;

    private static void loadOptions()
    {
        settings = readRecord( "ropt" );
        if ( settings == null || settings.length != 7 )
        {
            settings = new byte[ 7 ];
            for ( int i = 0; i < 7; ++i )
                settings[ i ] = 0;
            settings[ 0 ] = 1;
            settings[ 1 ] = 0;
        }
        // settings[1] is read once into settingsFlag and then cleared, so the next save stores 0.
        settingsFlag = settings[ 1 ];
        settings[ 1 ] = 0;
    }
    
    private static void saveOptions()
    {
        writeRecord( "ropt", settings );
    }
    
    /**
     * File "i" holds 31 header bytes, then 843 big-endian shorts, then 255 ints of string-group
     * offsets.
     */
    private static void loadResources()
    {
        try
        {
            openResource( "i", 0L );
            headerData = new byte[ 31 ];
            readFully( 0, 31, headerData );
            
            indexTable = new short[ 843 ];
            for ( int i = 0; i < 843; ++i )
                indexTable[ i ] = resourceStream.readShort();
            
            chunkOffsets = new int[ 255 ];
            for ( int i = 0; i < 255; ++i )
                chunkOffsets[ i ] = resourceStream.readInt();
            
            closeResource();
        } catch ( IOException e )
        {
        }
    }
    
    /**
     * This is the drawing priority: the loading screen, then text input, then the menus, then the
     * game.
     */
    private static void paintCurrentScreen()
    {
        if ( loadingScreen )
        {
            if ( needsRedraw )
            {
                // Loading box with one to three animated dots
                String text = strings[ 27 ];
                for ( int i = 0; i < 1 + animTick % 3; ++i )
                    text = text + '.';
                ++animTick;
                
                // The width is measured with all three dots so the box does not resize as the dots
                // animate. The box is 1.25 times the text width, so 80 px of text gives a 100 px
                // box.
                int textWidth = getTextWidth( 0, strings[ 27 ] + "..." );
                int boxWidth = textWidth + ( textWidth >> 2 );
                int height = smallFont.getHeight();
                // The box spans from 1.5 font heights above y = 110 to half a height below it.
                // Text anchored BOTTOM|LEFT (36) at 110 then sits centred in it.
                int boxY = 110 - ( height >> 1 ) - height;
                
                screenGraphics.setColor( 0 );
                // A dark copy offset one pixel left and two down acts as a drop shadow under the
                // box.
                screenGraphics.fillRect( 88 - ( boxWidth >> 1 ) - 1, boxY + 2, boxWidth, height << 1 );
                screenGraphics.setColor( 0 );
                screenGraphics.fillRect( 88 - ( boxWidth >> 1 ), boxY, boxWidth, height << 1 );
                screenGraphics.setColor( 10327168 );
                screenGraphics.drawRect( 88 - ( boxWidth >> 1 ), boxY, boxWidth, height << 1 );
                screenGraphics.setColor( 10327168 );
                drawStyledText( 0, text, 88 - ( getTextWidth( 0, strings[ 27 ] + "..." ) >> 1 ), 110, 36 );
                
                needsRedraw = false;
                return;
            }
            
            drawLoadingScreen();
            return;
        }
        
        if ( inputActive )
        {
            drawInputScreen();
            return;
        }
        
        if ( !loading )
        {
            drawMenu();
            return;
        }
        
        drawGame();
    }
    
    private static void tickGame( int button, int time )
    {
        if ( !gameInitialized )
            return;

        updateFrameTiming();

        updateProgress();
        
        screenDirty = true;
    }
    
    private static void markLoadingDots()
    {
        needsRedraw = true;
        flushFrame();
    }
    
    public final void hideNotify()
    {
        if ( inSpecialScreen && !dialogOpen )
            instance.keyPressed( indexTable[ 4] - 50 );
        
        screenDirty = true;
        stopAllSounds();

        // Being hidden during a game leaves it and returns to the menus.
        if ( loading )
            exitGame();
        
        hidden = true;
    }
    
    public final void showNotify()
    {
        // Keys held while hidden may never report a release, so all key state is cleared on
        // return.
        resetKeys();
        
        screenDirty = true;
        needsRepaint = true;
        
        if ( inSpecialScreen && !dialogOpen )
            instance.keyPressed( indexTable[ 4] - 50 );
        
        hidden = false;
    }
    
    /**
     * Returns null if the store does not exist or any read fails.
     */
    private static byte[] readRecord( String name )
    {
        RecordStore rs = null;
        byte[] data = null;
        try
        {
            rs = RecordStore.openRecordStore( name, false );
            data = rs.getRecord( 1 );
        } catch ( Exception e )
        {
            
        }
        
        try
        {
            if ( rs != null )
                rs.closeRecordStore();
        } catch ( Exception e )
        {
        }
        
        return data;
    }

    private static boolean writeRecord( String name, byte[] data )
    {
        RecordStore rs = null;
        boolean success = true;
        try
        {
            rs = RecordStore.openRecordStore( name, true );
            ByteArrayOutputStream baos;
            ( baos = new ByteArrayOutputStream() ).write( data, 0, data.length );
            byte[] realData = baos.toByteArray();
            // The store keeps a single record with id 1. It is added the first time and
            // overwritten afterwards.
            if ( rs.getNumRecords() == 0 )
                rs.addRecord( realData, 0, realData.length );
            else
                rs.setRecord( 1, realData, 0, realData.length );
        } catch ( Exception e )
        {
            success = false;
        }
        
        try
        {
            if ( rs != null )
                rs.closeRecordStore();
        } catch ( Exception e )
        {
        }
        
        return success;
    }
    
    public static DataInputStream resourceStream;
    private static void closeResource()
    {
        if ( resourceStream != null )
        {
            try
            {
                resourceStream.close();
            } catch ( Exception e )
            {
            }
            
            resourceStream = null;
        }
    }
    
    private static void openResource( String fileName, long offset )
    {
        try
        {
            // Every resource open reports progress. tickGame does nothing until gameInitialized is
            // set.
            tickGame( 4, (int) offset );
            
            closeResource();
            
            DataInputStream is = new DataInputStream( instance.getClass().getResourceAsStream( "/" + fileName ) );
            // skip may skip fewer bytes than asked, so it is repeated until the offset is used up.
            while ( offset > 0 )
                offset -= is.skip( offset );
        
            resourceStream = is;
            
        } catch ( Exception e )
        {
            
        }
    }
    
    private static void readFully( int offset, int len, byte buffer[] ) throws IOException
    {
        // read may return fewer bytes than asked, so reading continues until len reaches 0.
        while ( len > 0 )
        {
            int bytesRead = resourceStream.read( buffer, offset, len );
            offset += bytesRead;
            len -= bytesRead;
        }
    }
    
    private static void skipBytes( long num ) throws IOException
    {
        while ( num > 0 )
            num -= resourceStream.skip( num );
    }
    
    /**
     * The caller's buffer is reused when large enough. Otherwise a new one of dataSize bytes is
     * returned from file "b" + tag.
     */
    private static byte[] loadByteBlock( int tag, int offset, int dataSize, byte[] data )
    {
        if ( data == null || data.length < dataSize )
            data = new byte[ dataSize ];
        try
        { 
            openResource( "b" + tag, offset );
            
            readFully( 0, dataSize, data );
            
            closeResource();
        } catch ( IOException e )
        {
        }
        
        return data;
    }
    
    /**
     * dataSize is in bytes, so dataSize / 2 big-endian shorts are read.
     */
    private static short[] loadShortBlock( int tag, int offset, int dataSize, short[] shorts )
    {
        if ( shorts == null || shorts.length < ( dataSize >> 1 ) )
            shorts = new short[ dataSize >> 1 ];
        
        try
        {
            openResource( "b" + tag, offset ); 
            
            for ( int i = 0; i < ( dataSize >> 1 ); i++ )
                shorts[ i ] = resourceStream.readShort();
            
            closeResource();
            return shorts;
        } catch ( Exception e )
        {
        }
        
        return shorts;
    }
    
    private static void readString( int group )
    {
        // A group is loaded once. Its strings fill indexes indexTable[36 + group] up to, but not
        // including, indexTable[37 + group], read from file "l" at chunkOffsets[group].
        if ( strings[ indexTable[ 36 + group] ] != null )
            return;
        
        try
        {
            openResource( "l", chunkOffsets[ group ] );

            for ( int index = indexTable[ 36 + group]; index < indexTable[ 36 + ( group + 1 )]; ++index )
                strings[ index ] = resourceStream.readUTF();

            closeResource();
        } catch ( Exception e )
        {
        }
    }

    /**
     * Only the first "%id" is replaced. Two characters are skipped, so id is expected to be a
     * single digit.
     */
    private static String replaceMarker( String src, String text, int id )
    {
        int i;
        if ( ( i = src.indexOf( "%" + id ) ) == -1 )
            return src;
        
        String s = src.substring( 0, i ) + text + src.substring( i + 2, src.length() );
        return s;
    }

    private static void resetKeys()
    {
        cursorPos = 0;
        for ( int i = 0; i < 110; ++i )
            keyState[ i ] = false;
    }
    
    public final void keyPressed( int keyCode )
    {
        actionTimer = (int) System.currentTimeMillis();
        
        // This wakes the run loop if it is waiting on lock during idle time in the menus.
        synchronized ( lock )
        {
            lock.notifyAll();
        }
        
        // Device key codes are shifted by 50 so codes from -50 to 59 become indexes 0 to 109.
        // Codes outside that range are ignored.
        if ( ( ( keyCode += 50 ) >= 110 ) | ( keyCode < 0 ) )
            return;

        keyPressedFlag = true;
        
        // The queue holds at most 19 events between polls. When it overflows, pending events and
        // all held key states are dropped.
        if ( cursorPos >= 19 )
            resetKeys();
        
        keyQueue[ cursorPos ] = keyCode;
        keyStates[ cursorPos ] = true;
        
        ++cursorPos;
    }
    
    public final void keyReleased( int keyCode )
    {
        if ( ( ( keyCode += 50 ) >= 110 ) | ( keyCode < 0 ) )
            return;
        
        keyPressedFlag = true;
        
        if ( cursorPos >= 19 )
            resetKeys();
        
        keyQueue[ cursorPos ] = keyCode;
        keyStates[ cursorPos ] = false;
        
        ++cursorPos;
    }
    
    private static void processKeys()
    {
        for ( int i = 0; i < cursorPos; ++i )
        {
            int button = keyQueue[ i ];

            if ( keyStates[ i ] )
            {
                keyState[ button ] = true;

                if ( inputActive )
                    handleKey( button );
                else if ( !loading )
                    handleKeyInput( button );
                else
                    handleLoadingKey( button );
            }
            else
            {
                // A release is only handled for a key recorded as down, so a release with no
                // matching press is dropped.
                if ( keyState[ button ] )
                {
                    keyState[ button ] = false;
                    if ( loading )
                        releaseLoadingKey( button );
                }
                
            }
        }
        
        // The four direction slots are overwritten from the polled key state after the queue is
        // drained, so they reflect what is held now.
        int keyMask = instance.getKeyStates();
        keyState[46] = (keyMask & GameCanvas.RIGHT_PRESSED) != 0;
        keyState[47] = (keyMask & GameCanvas.LEFT_PRESSED) != 0;
        keyState[49] = (keyMask & GameCanvas.UP_PRESSED) != 0;
        keyState[48] = (keyMask & GameCanvas.DOWN_PRESSED) != 0;

        cursorPos = 0;
    }

    // Codes of 65536 and above pack a count (high 16 bits) and a start index into indexTable
    private static boolean isKeyDown( int code )
    {
        if ( code < 65536 )
            return keyState[ code ];
        
        for ( int i = 0; i < code >> 16; ++i )
        {
            if ( keyState[ indexTable[ ( code & 0xffff ) + i ] ] )
                return true;
        }
        
        return false;
    }

    private static boolean matchKey( int data, int code )
    {
        if ( code < 65536 )
            return data == code;
        
        for ( int i = 0; i < code >> 16; ++i )
        {
            if ( indexTable[ ( code & 0xffff ) + i ] == data )
                return true;
        }
        
        return false;
    }

    /**
     * Shifted codes 98 to 107 are the keys '0' to '9' (48 to 57) plus 50.
     */
    private static int digitFromKey( int code )
    {
        int num;
        if ( ( ( num = code - 98 ) >= 0 ) && ( num <= 9 ) )
            return num;
        return -1;
    }

    private void createBackBuffer()
    {
        if ( backBuffer == null || backGraphics == null )
        {
            // All drawing goes to a fixed 176x220 off-screen image that paint copies to the screen
            // in one step.
            backBuffer = Image.createImage( 176, 220 );
            backGraphics = backBuffer.getGraphics();
        }
        
        inputReady = false;
        fullscreen = true;
        repaint();
        serviceRepaints();
    }
    
    public final void paint( Graphics g )
    {
        // The graphics handed to paint may not keep the font from the last frame, so the font
        // cache is invalidated here.
        currentFontId = -1;
        
        if ( !fullscreen )
            return;

        fullscreen = false;
        
        DirectUtils.getDirectGraphics( backGraphics );
        screenGraphics = backGraphics;
        
        paintCurrentScreen();

        g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        
        inputReady = true;
    }
    
    private static void flushFrame()
    {
        // If a paint is already outstanding, nothing is queued. This keeps this method from
        // nesting inside itself.
        if ( !inputReady )
            return;

        needsRepaint = false;
        loadingScreen = true;
        
        // This requests a synchronous repaint with loadingScreen set, then spins until paint sets
        // inputReady again.
        instance.createBackBuffer();

        while( true )
        {
            try
            {
                Thread.yield();
            } catch ( Exception e )
            {
            }

            if ( inputReady )
                break;
        }

        loadingScreen = false;
        screenDirty = true;
    }

    private static void initGame()
    {
        if ( gameInitialized )
            return;
        
        initTimers();
        loadOptions();
        loadSoundGroup( 0 );
        readString( 1 );

        // gameInitialized is set before the frame group loads, so that load, unlike the earlier
        // ones, advances timing and progress.
        gameInitialized = true;

        loadFrameGroup( 0 );

        resetState2();

        initLayout();
    }
    
    public final void run()
    {
        gameInitialized = false;
        lastKey = -1;
        inputReady = true;
        
        loadResources();
        
        initGame();

        gameStarted = false;
        loading = false;
        loadingScreen = false;
        needsRepaint = false;
        screenDirty = true;
        inputActive = false;
        needsRedraw = false;
        hidden = false;
        
        updateMenu();
        
        resetKeys();
        while ( true )
        {
            // stop2 clears gameThread from another thread, so the loop rechecks it after every
            // step that can take long.
            if ( gameThread == null )
                return;
            
            idle = false;

            if ( !hidden )
            {
                updateFrameTiming();

                processKeys();

                if ( gameThread == null )
                    return;

                if ( inputActive )
                {
                    screenDirty = false;
                    needsRepaint = true;
                }
                else if ( loading )
                {
                    if ( !isReady() )
                    {
                        if ( gameThread == null )
                            break;

                        cancelLoading();
                        resetTimers();

                        gameStarted = false;
                        loading = false;
                        screenDirty = true;
                        needsRepaint = false;
                        updateMenu();

                        resetKeys();
                    }
                }
                else
                {
                    if ( !scrollToCursor() )
                    {
                        if ( gameThread == null )
                            break;
                        
                        needsRepaint = false;
                        screenDirty = true;
                        
                        loading = true;

                        if ( !gameStarted )
                        {
                            clearMessage2();
                            
                            resetTimers();
                            
                            gameStarted = true;
                            startGame();
                        }
                        else
                        {
                            if ( nameBuffer != null )
                                wrapText( shotCount, nameBuffer, maxCombo, scrollX, false );
                        }
                        
                        resetKeys();
                    }
                }

                if ( gameThread == null )
                    break;

                if ( needsRepaint )
                {
                    instance.createBackBuffer();
                    // Waits until the frame is shown and no key event arrived during the last
                    // yield. keyPressedFlag is cleared on each pass.
                    while ( true )
                    {
                        keyPressedFlag = false;
                        try
                        {
                            Thread.yield();
                        } catch ( Exception e )
                        {
                        }
                        if ( inputReady && !keyPressedFlag )
                            break;
                    }
                    needsRepaint = false;
                }
                else
                {
                    if ( gameThread == null )
                        break;

                    try
                    {
                        Thread.yield();
                    } catch ( Exception e )
                    {
                    }
                }

                // Sleep while idle in the menus until a key arrives or the timeout passes
                if ( !loading & idle & ( actionTimer + 10000 < (int) System.currentTimeMillis() ) )
                {
                    synchronized ( lock )
                    {
                        try
                        {
                            lock.wait( 10000L );
                        } catch ( Exception e )
                        {
                            actionTimer = (int) System.currentTimeMillis();
                        }
                    }
                }
            }
            else
            {
                try
                {
                    // While hidden, the loop only polls every 100 ms and does no timing, input or
                    // drawing.
                    Thread.sleep( 100L );
                } catch ( Exception e )
                {
                }
            }

            if ( gameThread == null )
                break;
        }
    }

    public static void stop2()
    {
        gameThread = null;

        stopAllSounds();

        saveOptions();
    }

    private static void delegateToController()
    {
        midlet.quit();
    }

    private static void exitGame()
    {
        stopAllSounds();
        loading = false;
        screenDirty = true;
        updateMenu();
    }

    private static void resetState2()
    {
        inSpecialScreen = true;
        nextMenu = -1;
        specialScreenInitialized = false;
        menuInitialized = false;
        highlightIndex = -1;
        pendingMenu = -1;
        cursorY = -1;
        dialogOpen = false;
    }

    private static void setNextMenu( int menu )
    {
        nextMenu = menu;
    }

    private static void updateMenu()
    {
        if ( inSpecialScreen )
        {
            loadFrameGroup( 2 );
            readString( 3 );
            loadSoundGroup( 2 );
            settings[ 0 ] = 0;
            openDialog( 44 );
            return;
        }

        // Visible rows are the height left between the list top (73) and the softkey line, divided
        // by the row height. With 14 px fonts, (219 - 14 - 73) / 16 gives 8.
        menuVisibleLines = ( 219 - getFontHeight( outlineSoftkeys ? 1024 : 0 ) - 73 ) / ( getFontHeight( 0 ) + 2 );
        startRequested = false;
        clearMenu();

        if ( gameStarted )
        {
            if ( pendingMenu != -1 )
            {
                openMenu( pendingMenu );
                pendingMenu = -1;
            }
            else
            {
                openMenu( 6 );
            }
            stopAllSounds();
            return;
        }

        readString( 0 );
        if ( !menuInitialized )
        {
            initMenu();
            menuInitialized = true;
        }
        openMenu( 4 );
        if ( nextMenu != -1 )
        {
            openMenu( nextMenu );
            nextMenu = -1;
        }
    }

    private static void clearMessage2()
    {
        message = null;
    }

    // Returns false once the menu asks for the game to start
    private static boolean scrollToCursor()
    {
        if ( inSpecialScreen )
        {
            if ( !dialogOpen )
            {
                if ( !specialScreenInitialized )
                {
                    initSpecialScreen();
                    specialScreenInitialized = true;
                }
                updateSpecialScreen();
            }
            needsRepaint = true;
            return true;
        }

        if ( startRequested )
            return false;

        // The scroll moves only enough to keep the selection visible. With 8 rows, selection 10
        // and scroll 0, scroll becomes 3.
        while ( menuScroll > menuSelection )
            --menuScroll;
        while ( menuScroll + menuVisibleLines <= menuSelection )
            ++menuScroll;

        if ( menuMode == 0 )
        {
            int lineHeight = getFontHeight( 0 ) + 2;
            // Row positions start at y = 73, with rows one font height plus 2 px apart.
            cursorY = 73 + ( menuSelection - menuScroll ) * lineHeight;
        }
        else
        {
            cursorY = -1;
        }

        if ( dialogOpen )
            cursorY = -1;

        needsRepaint = true;
        return true;
    }

    private static boolean openDialog( int item )
    {
        // indexTable from 643 holds four shorts per item: slot 1 is the type and slot 3 is the
        // string index.
        short type = indexTable[ 643 + ( item * 4 + 1 ) ];
        // Only type-1 items open a dialog, and only when none is open. A return of false means one
        // was opened.
        if ( !dialogOpen && type == 1 )
        {
            dialogOpen = true;
            dialogItem = item;
            message = replaceMarker( strings[ 12 ], strings[ indexTable[ 643 + ( item * 4 + 3 ) ] ], 1 );
            // The dialog text wraps to 162 px, inside the 176 px screen.
            wrapText( 0, message, 162, 219 - getFontHeight( outlineSoftkeys ? 1024 : 0 ) - 73, false );
            dialogScroll = 0;
            return false;
        }

        return true;
    }
}
