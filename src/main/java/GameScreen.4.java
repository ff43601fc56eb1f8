import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  public static int[] resourceIndex;
  public static int resourceCount;
  public static int resourceOffset;
  public static final byte[] PNG_IEND = "IEND".getBytes();
  public static final byte[] PNG_IDAT = "IDAT".getBytes();
  public static byte[] readBuffer = new byte[4096];
  public static byte[] pngBuffer = new byte[19011];
  public static int pngLength;
  public static int pngDataLength;
  public static byte[] pngWorkBuffer = new byte[19011];
  public static int pngWorkLength;
  public static Image[] images = new Image[719];
  public static int textOutlineColor;
  public static int screenWidth = 176;
  public static int tickCount;
  public static int scrollY_orWidth;
  public static int frameDelay;
  public static int tickStep;
  public static boolean needsRepaint;
  public static int[] keyCodes = new int[4];
  public static byte[] settings;
  public static short[] menuData;
  public static boolean textLayoutPending;
  public static String[] texts = new String[96];
  public static boolean paintPending;
  public static Graphics graphics;
  public static boolean paintDone;
  public static boolean featureAvailable;
  public static boolean featureEnabled;
  public static boolean paused;
  public static boolean firstFrame;
  public static boolean screenDirty;
  public static Thread gameThread;
  public static GameScreen instance;
  public static boolean menuActionDone;
  public static boolean compactMode;
  public static int[] screenStack = new int[5];
  public static int screenDepth;
  public static int menuSelection;
  public static int menuTop;
  public static int menuMode;
  public static int titleIndex;
  public static int menuCount;
  public static int menuX;
  public static int menuY;
  public static int menuWidth;
  public static int menuHeight;
  public static int menuCursorY;
  public static int menuOffset;
  public static int menuLimit;
  public static int linesPerPage;
  public static int lineCount;
  public static int pageCount;
  public static int maxTopLine;
  public static int[] lineStyles = new int[140];
  public static String[] lines = new String[140];
  public static String[] lineValues = new String[140];
  public static boolean linesReady;
  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  public static int textTop;
  public static int maxLineWidth;
  public static int wrapWidth;
  public static int layoutFont;
  public static int layoutWidth;
  public static int layoutHeight;
  public static String layoutSource;
  public static String inputText;
  public static int inputMode;
  public static boolean inputActive;
  public static int inputMaxLength;
  public static int lastInputKey;
  public static int lastInputTime;
  public static int charCycleIndex;
  public static byte[] keyCharOffsets;
  public static byte[] keyChars;
  public static boolean inputFinished;
  public static boolean inputEdited;
  public static int lastProgressTime;
  public static int progress;
  public static int progressLabelY;
  public static int loadStage;
  public static boolean logoShown;
  public static int introFrame;
  public static int introOverlayFrame;
  public static int introNextTime;
  public static int introClipHeight;
  public static int introState;
  public static int introSweepStart1;
  public static int introSweepStart2;
  public static boolean resourcesLoaded;
  public static int loadCounter;
  public static int introSpeed;
  public static int introStep;
  public static int levelProgress;
  public static int unlockedStage;
  public static int scoreTotal;
  public static int selectedLevel;
  public static String statusText;
  public static int levelInStage;
  public static int stageNumber;
  public static int unlockedLevels;

 // Splits text into lines that fit the given width; a '\u0015' after a style marker starts a label/value pair
 private static void layoutText( int font, String text, int width, int height, boolean remember )
	{
		if ( remember )
		{
			layoutFont = font;
			layoutSource = text;
			layoutWidth = width;
			layoutHeight = height;
		}
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int style = 17;
		// All 140 slots are cleared before System.gc(), so strings from the previous layout can be
		// reclaimed before new substrings are made.
		for ( int clear = 0; clear < 140; clear++ )
		{
			lines[ clear ] = null;
			lineValues[ clear ] = null;
		}
		System.gc();
		wrapWidth = width;
		linesPerPage = height / fontHeight( font );
		if ( linesPerPage < 1 )
		{
			linesPerPage = 1;
		}
		lineCount = 0;
		String label = null;
		int valueStart = -1;
		int hasText = 0;
		int lastYield = (int) System.currentTimeMillis();
		// This stays false until the layout ends, so drawTextLines draws nothing from half-built
		// arrays during a yield.
		linesReady = false;
		for ( ; pos < text.length(); pos++ )
		{
			// While the feature is unavailable or switched off, a long layout hands control back
			// through yieldToSystem every 250 ms.
			if ( ( !featureAvailable || !featureEnabled && featureAvailable ) && (int) ( System.currentTimeMillis() - lastYield ) > 250 )
			{
				yieldToSystem();
				lastYield = (int) System.currentTimeMillis();
			}
			int breakLine = 1;
			int splitWord = 0;
			int breakAt = pos;
			int nextStyle = -1;
			char ch;
			if ( ( ch = text.charAt( pos ) ) != '\n' )
			{
				if ( ch == '\u0014' )
				{
					nextStyle = 20;
				}
				else if ( ch == '\u0016' )
				{
					nextStyle = 17;
				}
				else if ( ch == '\u0015' )
				{
					if ( style == 20 && valueStart < 0 )
					{
						label = text.substring( lineStart + 1, pos );
						valueStart = pos;
						breakLine = 0;
						ch = ' ';
					}
					else
					{
						nextStyle = 24;
					}
				}
				else
				{
					hasText = 1;
					breakLine = 0;
				}
			}
			// A style marker met before any visible text on the line switches the style at once.
			// Advancing lineStart skips the marker, so it never appears in the line text.
			if ( hasText == 0 && nextStyle != -1 )
			{
				style = nextStyle;
				breakLine = 0;
				nextStyle = -1;
				lineStart++;
			}
			else if ( breakLine == 0 && textWidth( font, text.substring( lineStart + 1, pos + 1 ) ) >= wrapWidth )
			{
				breakLine = 1;
				// A label/value pair too wide for one line is split at the marker. The label
				// becomes a line of its own and the rest continues in style 24.
				if ( valueStart >= 0 )
				{
					breakAt = valueStart;
					valueStart = -1;
					nextStyle = 24;
				}
				else if ( lastSpace != -1 )
				{
					breakAt = lastSpace;
				}
				else
				{
					breakAt = pos - 1;
					splitWord = 1;
				}
			}
			if ( ch == ' ' )
			{
				lastSpace = pos;
			}
			// The last character always ends a line, so trailing text without '\n' is kept.
			if ( breakLine == 0 && pos == text.length() - 1 )
			{
				breakLine = 1;
				breakAt = text.length();
			}
			if ( breakLine != 0 )
			{
				if ( valueStart >= 0 )
				{
					lines[ lineCount ] = label;
					lineValues[ lineCount ] = text.substring( valueStart + 1, breakAt );
					// -65535 marks a label/value line. drawTextLines draws the label in style 20
					// and the value wrapWidth further right in style 24.
					lineStyles[ lineCount ] = -65535;
					valueStart = -1;
				}
				else
				{
					lines[ lineCount ] = text.substring( lineStart + 1, breakAt );
					lineStyles[ lineCount ] = style;
				}
				lineStart = breakAt;
				pos = breakAt;
				// With no space to break at, the line is cut before pos - 1. Moving lineStart back
				// one keeps that character for the next line. A break at a space drops the space
				// instead.
				if ( splitWord != 0 )
				{
					lineStart--;
				}
				lineCount++;
				lastSpace = -1;
				hasText = 0;
				if ( nextStyle != -1 )
				{
					style = nextStyle;
				}
				int lineWidth;
				if ( ( lineWidth = textWidth( font, lines[ lineCount - 1 ] ) ) > maxLineWidth )
				{
					maxLineWidth = lineWidth;
				}
			}
		}
		// Line count divided by lines per page, rounded up: 7 lines at 3 per page give 3 pages, 0
		// lines give 0.
		pageCount = 0;
		while ( pageCount * linesPerPage < lineCount )
		{
			pageCount++;
		}
		// This is negative when all lines fit on one page.
		maxTopLine = lineCount - linesPerPage;
		linesReady = true;
		textLayoutPending = false;
		System.gc();
	}

	
 /**
  * Draws at most linesPerPage lines from firstLine, one font height apart. Indices outside 0..139
  * are skipped without moving y. Style bit 1 starts x at half of wrapWidth, bit 8 at its full
  * width.
  */
 private static void drawTextLines( int font, int x, int y, int firstLine )
	{
		if ( !linesReady )
		{
			return;
		}
		int line = firstLine;
		while ( line < firstLine + linesPerPage && line < lineCount )
		{
			if ( line >= 0 && line < 140 )
			{
				int style = lineStyles[ line ];
				int lineX = x;
				int isPair = 0;
				if ( style == -65535 )
				{
					style = 20;
					isPair = 1;
				}
				if ( ( style & 1 ) != 0 )
				{
					lineX = x + ( wrapWidth >> 1 );
				}
				if ( ( style & 8 ) != 0 )
				{
					lineX = x + wrapWidth;
				}
				drawString( font, lines[ line ], lineX, y, style );
				if ( isPair != 0 )
				{
					drawString( font, lineValues[ line ], lineX + wrapWidth, y, 24 );
				}
				y += fontHeight( font );
				line++;
				continue;
			}
			line++;
		}
	}

	
 private static void layoutTextBox( int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember )
	{
		// layoutText only ever raises maxLineWidth, so it must start at zero here.
		maxLineWidth = 0;
		layoutText( font, text, width - ( padX << 1 ), height - ( padY << 1 ), remember );
		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - ( padX << 1 );
		boxHeight = height - ( padY << 1 );
		textTop = boxY;
		int textHeight;
		// Text shorter than the box is centred vertically. A 100 px box holding 3 lines of 12 px
		// moves textTop down by 50 - 18 = 32.
		if ( ( textHeight = lineCount * fontHeight( font ) ) < boxHeight )
		{
			textTop = textTop + ( boxHeight >> 1 ) - ( textHeight >> 1 );
		}
		if ( align != 0 )
		{
			// Vertical fitting applies only when the text fits on one page. Bits 4 and 8 together
			// shrink the box to the text height around its centre. Bit 4 alone keeps the bottom
			// edge, bit 8 alone keeps the top.
			if ( pageCount == 1 )
			{
				int spareHeight = height - ( padY << 1 ) - textHeight;
				if ( ( align & 4 ) != 0 && ( align & 8 ) != 0 )
				{
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				}
				else if ( ( align & 4 ) != 0 )
				{
					textTop = boxY + boxHeight - textHeight;
					boxY = textTop;
					boxHeight = textHeight;
				}
				else if ( ( align & 8 ) != 0 )
				{
					textTop = boxY;
					boxHeight = textHeight;
				}
			}
			int spareWidth = width - ( padX << 1 ) - maxLineWidth;
			// Horizontal fitting uses the widest line. Bits 1 and 2 together centre the box on the
			// text. Bit 1 alone moves only the left edge in by half the spare width, and bit 2
			// alone moves only the right edge.
			if ( ( align & 1 ) != 0 && ( align & 2 ) != 0 )
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			}
			else if ( ( align & 1 ) != 0 )
			{
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			}
			else if ( ( align & 2 ) != 0 )
			{
				boxWidth -= spareWidth >> 1;
			}
		}
		// The padding is added back, so the box fields describe the outer frame.
		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;
	}

	
 private static void beginEdit()
	{
		// The first edit clears the prefilled text, so typing replaces the initial value instead
		// of appending to it.
		if ( !inputEdited )
		{
			inputEdited = true;
			inputText = "";
		}
	}

	
 // Runs its own frame loop until the text input is confirmed
 private static String readTextInput( String title, String initial, int mode, int maxLength )
	{
		inputMode = mode;
		// Entries d and d + 1 of keyCharOffsets bound the characters for digit d in keyChars, so
		// 11 offsets serve ten digits.
		keyChars = loadResource( 0, 0, 51, (byte[]) null );
		keyCharOffsets = loadResource( 0, 51, 11, (byte[]) null );
		inputMaxLength = maxLength;
		if ( initial == null )
		{
			inputText = "";
		}
		else
		{
			inputText = initial;
		}
		charCycleIndex = 0;
		inputActive = true;
		inputFinished = false;
		lastInputKey = -1;
		lastInputTime = scrollY_orWidth;
		// The feature is switched off during text entry and restored when the loop ends.
		boolean savedFeatureEnabled = featureEnabled;
		featureEnabled = false;
		resetKeys();
		firstFrame = true;
		screenDirty = true;
		inputEdited = false;
		while ( !inputFinished && gameThread != null )
		{
			while ( paused )
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch ( Exception e )
				{
				}
				if ( gameThread == null )
				{
					break;
				}
			}
			updateFrame();
			renderFrame();
			if ( gameThread == null )
			{
				break;
			}
			instance.repaintScreen();
			// Waits until a paint has completed and no further paint was requested before the next
			// update.
			do
			{
				paintPending = false;
				try
				{
					Thread.yield();
				}
				catch ( Exception e )
				{
				}
			}
			while ( !paintDone || paintPending );
			firstFrame = false;
		}
		keyChars = null;
		keyCharOffsets = null;
		inputActive = false;
		featureEnabled = savedFeatureEnabled;
		return inputText;
	}

	
 // Multi-tap text entry: repeated presses of the same key within a second cycle its characters
 private static void handleInputKey( int key )
	{
		// Key 46 ends the current multi-tap cycle, so the next press of the same key starts a new
		// character.
		if ( isKey( key, 46 ) )
		{
			lastInputKey = -1;
			return;
		}
		int digit;
		if ( ( digit = keyToDigit( key ) ) != -1 )
		{
			beginEdit();
			// The same digit within 1000 ms replaces the last character with the next one for that
			// key. A key with 4 characters cycles through indices 0, 1, 2, 3, 0.
			if ( lastInputKey == digit && scrollY_orWidth - lastInputTime < 1000 )
			{
				if ( ++charCycleIndex == keyCharOffsets[ digit + 1 ] - keyCharOffsets[ digit ] )
				{
					charCycleIndex = 0;
				}
				if ( inputText.length() > 0 )
				{
					inputText = inputText.substring( 0, inputText.length() - 1 );
				}
				String current = inputText;
				inputText = new StringBuffer().append( current ).append( (char) keyChars[ keyCharOffsets[ digit ] + charCycleIndex ] ).toString();
			}
			else if ( lastInputKey != digit || scrollY_orWidth - lastInputTime >= 1000 )
			{
				charCycleIndex = 0;
				// At the maximum length, a new character overwrites the last one.
				if ( inputText.length() == inputMaxLength )
				{
					inputText = inputText.substring( 0, inputText.length() - 1 );
				}
				String current = inputText;
				inputText = new StringBuffer().append( current ).append( (char) keyChars[ keyCharOffsets[ digit ] + charCycleIndex ] ).toString();
			}
			lastInputTime = scrollY_orWidth;
			lastInputKey = digit;
			return;
		}
		if ( isKey( key, 196612 ) )
		{
			inputFinished = true;
			return;
		}
		if ( isKey( key, 43 ) )
		{
			beginEdit();
			if ( inputText.length() > 0 )
			{
				inputText = inputText.substring( 0, inputText.length() - 1 );
				charCycleIndex = 0;
				needsRepaint = true;
			}
			lastInputTime = scrollY_orWidth;
			lastInputKey = -1;
		}
	}

	
 private static void updateLoading()
	{
		// If the clock went backwards, lastProgressTime is set 1000 back so the next load step
		// runs at once.
		if ( lastProgressTime > scrollY_orWidth )
		{
			lastProgressTime = scrollY_orWidth - 1000;
		}
		// The first call only loads part 3. Later calls load one resource every 200 ms.
		if ( !resourcesLoaded && progress == 0 )
		{
			progress++;
			loadPart( 3 );
			return;
		}
		if ( scrollY_orWidth - lastProgressTime > 200 )
		{
			loadNextResource();
			lastProgressTime = scrollY_orWidth;
			// A negative progress, as set by startIntro, stays frozen.
			if ( progress >= 0 )
			{
				progress++;
			}
		}
	}

	
 private static void drawLoading()
	{
		if ( resourcesLoaded )
		{
			int lineHeight = fontHeight( 0 );
			int showLabel = 1;
			drawBackground( false, true, true );
			// The label sits one line above the bar. With a 12 px font it goes at y 108. It is
			// dropped once the font is taller than 30 px.
			int labelY = 69 + ( lineHeight << 1 );
			progressLabelY = 114 + ( lineHeight >> 1 );
			if ( progressLabelY < labelY )
			{
				showLabel = 0;
			}
			else
			{
				labelY = progressLabelY - lineHeight;
			}
			if ( showLabel != 0 )
			{
				graphics.setColor( 16777164 );
				textOutlineColor = 48;
				drawString( 1024, new StringBuffer().append( texts[ 37 ] ).append( "..." ).toString(), 88, labelY, 33 );
			}
			graphics.setColor( 0 );
			graphics.drawRect( 44, 110 + lineHeight, 88, 10 );
			graphics.setColor( 16711680 );
			// The bar is 88 px wide from x 44, so progress counts filled pixels and wraps to 0 on
			// reaching 88.
			graphics.fillRect( 45, 110 + lineHeight + 1, progress, 9 );
			if ( progress == 88 )
			{
				progress = 0;
			}
			return;
		}
		if ( progress > 1 )
		{
			int color = 15527148;
			int bandY;
			// Before resources load, progress bands of 27 px rise from the bottom, each darker
			// than the last. The loop stops before the colour would drop below zero, and
			// everything below bandY is filled black.
			for ( bandY = 220 - progress * 27; bandY < 220 && color > 0 && color >= 1250067; bandY += 27 )
			{
				color -= 1250067;
				graphics.setColor( color );
				graphics.fillRect( 0, bandY, 176, 27 );
			}
			if ( bandY < 220 )
			{
				graphics.setColor( 0 );
				graphics.fillRect( 0, bandY, 176, 220 );
			}
			graphics.setColor( 16777215 );
			drawString( 0, new StringBuffer().append( texts[ 27 ] ).append( "..." ).toString(), 1, 220, 36 );
		}
	}

	
 private static void resetLoading()
	{
		resourcesLoaded = false;
		loadStage = 0;
		lastProgressTime = 0;
		progress = 0;
		loadCounter = 0;
		introState = -1;
	}

	
 private static void finishLoading()
	{
		stopIntro();
		openScreen( 2 );
		updateOptionItem();
		resourcesLoaded = true;
	}

	
 private static void updateOptionItem()
	{
		if ( settings[ 5 ] == 1 )
		{
			menuData[ 785 ] = 0;
			return;
		}
		menuData[ 785 ] = 2;
	}

	
 private static void updateFeatureItem()
	{
		// While the feature is available but off, item 3 gets flag 2. Otherwise it gets 0 only
		// when settings[4] is above 1, and is left unchanged if not.
		if ( !featureEnabled && featureAvailable )
		{
			menuData[ 657 ] = 2;
			return;
		}
		if ( settings[ 4 ] > 1 )
		{
			menuData[ 657 ] = 0;
		}
	}

	
 private static void handleMenuAction( int action )
	{
		if ( action == 36 )
		{
			resetProgress();
			prepareLevels();
			if ( unlockedLevels > 1 )
			{
				pushScreen( 3 );
				// Level items 5..34: unlocked ones become selectable
				for ( int level = 5; level <= 34; level++ )
				{
					short[] items = menuData;
					// Each menu item takes 4 shorts from index 643, with its flag at offset 2, so
					// level item 5 uses index 665. The same layout puts item 3's flag at 657 and
					// item 35's flag at 785.
					int itemIndex = 643 + ( level * 4 + 2 );
					int unlocked = 0;
					if ( level < unlockedLevels + 5 )
					{
						unlocked = 1;
					}
					// The flag is 0 for the first unlockedLevels level items and 1 for the rest.
					items[ itemIndex ] = (short) ( 1 - unlocked );
				}
				int selection;
				if ( ( selection = unlockedLevels - 1 ) >= 30 )
				{
					selection = 29;
				}
				menuSelection = selection;
				return;
			}
			menuActionDone = true;
		}
		// Actions are tested one after another, not exclusively. Action 3 leaves menuActionDone
		// unchanged.
		if ( action == 45 )
		{
			showHelpPage( 30 );
			menuActionDone = true;
		}
		if ( action == 35 )
		{
			tryResume();
			menuActionDone = true;
		}
		if ( action == 46 )
		{
			menuActionDone = true;
			quitGame();
		}
		if ( action == 3 )
		{
			selectStage( 0 );
			resetProgress();
			levelInStage = 1;
			stageNumber = 1;
		}
		if ( action >= 5 && action <= 34 )
		{
			// Actions 5..34 map to levels 1..30 in stages of ten. Action 21 is level 17: stage 2,
			// level 7 within that stage.
			selectedLevel = 1 + action - 5;
			stageNumber = ( selectedLevel + 9 ) / 10;
			levelInStage = 1 + ( selectedLevel - 1 ) % 10;
			menuActionDone = true;
		}
	}

	
 private static void startIntro()
	{
		resourcesLoaded = false;
		introNextTime = 0;
		introSweepStart1 = 0;
		introSweepStart2 = 0;
		// Negative frame values keep drawIntro from drawing those images until updateIntro assigns
		// real frames.
		introFrame = -1;
		introOverlayFrame = -3;
		progress = -1;
		logoShown = false;
		resetIntroFrames();
		introClipHeight = 100;
		introState = 0;
		introNextTime = scrollY_orWidth + 1500;
	}

	
 private static void drawIntro()
	{
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, 176, 220 );
		if ( introState == 0 )
		{
			drawImage( 155, 88, 110, 3, 0 );
			return;
		}
		if ( introState == 1 )
		{
			drawImage( 156, 88, 110, 3, 0 );
			return;
		}
		if ( ( introState >= 2 ) && ( introState < 6 ) )
		{
			int tileY = 60;
			int unused = 0;
			// Drawing is limited to a band introClipHeight high, centred on y 110. The full 176 x
			// 220 clip is restored before returning.
			clipTo( 0, 110 - ( introClipHeight >> 1 ), 176, introClipHeight );
			for ( ; tileY < 160; tileY += 25 )
			{
				for ( int tileX = 0; tileX < 176; tileX += 25 )
				{
					drawImage( 166, tileX, tileY, 20, 0 );
				}
			}
			if ( ( introOverlayFrame >= 0 ) && ( introFrame <= 161 ) )
			{
				drawImage( introOverlayFrame, 88, 110, 3, 0 );
			}
			if ( ( introFrame >= 0 ) && ( introFrame <= 161 ) )
			{
				drawImage( introFrame, 88, 110, 3, 0 );
			}
			else if ( introFrame > 161 )
			{
				drawImage( 161, 88, 110, 3, 0 );
			}
			if ( ( introSweepStart1 <= scrollY_orWidth ) && ( scrollY_orWidth < introSweepStart1 + 900 ) )
			{
				// The sweep crosses from x -88 to 264 in 900 ms. At 450 ms it is at x 88, the
				// screen centre.
				drawImage( 162, -88 + ( scrollY_orWidth - introSweepStart1 ) * 352 / 900, 110, 3, 0 );
			}
			if ( ( introSweepStart2 <= scrollY_orWidth ) && ( scrollY_orWidth < introSweepStart2 + 1000 ) )
			{
				drawImage( 163, -88 + ( scrollY_orWidth - introSweepStart2 ) * 352 / 1000, 110, 3, 0 );
			}
			drawIntroOverlay();
			if ( introFrame > 161 )
			{
				drawImage( 165, 88, 110, 3, 0 );
			}
			clipTo( 0, 0, 176, 220 );
			return;
		}
		if ( introState != -1 )
		{
			drawBackground( false, true, false );
			drawBottomBar();
			drawSoftKeys( 13, -1 );
		}
	}

	
 private static boolean isBusy()
	{
		return false;
	}

	
 private static void updateIntro()
	{
		int finished = 0;
		switch ( introState )
		{
			case 0:
				if ( scrollY_orWidth > introNextTime )
				{
					introState = 1;
					introNextTime = scrollY_orWidth + 1500;
				}
				break;
			case 1:
				if ( scrollY_orWidth > introNextTime )
				{
					introState = 2;
					// State 2 lasts 1700 ms. The sweeps start 1900 and 2000 ms from now, after
					// state 2 has ended.
					introNextTime = scrollY_orWidth + 1900 - 200;
					introFrame = 157;
					introOverlayFrame = -2;
					introSpeed = 2;
					introSweepStart2 = scrollY_orWidth + 2000;
					introSweepStart1 = scrollY_orWidth + 1900;
					playSound( 29, 1 );
				}
				break;
			case 2:
				animateIntro();
				if ( scrollY_orWidth > introNextTime )
				{
					introFrame = 157;
					introStep = 20;
					introSpeed = 45;
					introNextTime = scrollY_orWidth + 2200 - 1700;
					introState = 3;
				}
				break;
			case 3:
				animateIntro();
				if ( scrollY_orWidth > introNextTime )
				{
					// In state 3, introFrame steps from 157 to 161 with short delays. Reaching 161
					// with the timer expired moves on to state 4 for 3000 ms.
					if ( introFrame == 161 )
					{
						introFrame++;
						introSpeed = 25;
						introStep = -1;
						introState = 4;
						introNextTime = scrollY_orWidth + 3000;
						break;
					}
					if ( introFrame == -1 )
					{
						introFrame = 157;
						introNextTime = scrollY_orWidth + 150;
						break;
					}
					introFrame++;
					introStep = 0;
					if ( introFrame == 158 )
					{
						introOverlayFrame = -1;
						introNextTime = scrollY_orWidth + 75;
						break;
					}
					if ( introFrame == 159 )
					{
						introOverlayFrame = 1;
						introNextTime = scrollY_orWidth + 150;
						introNextTime = scrollY_orWidth + 75;
						introSpeed = 35;
						break;
					}
					if ( introFrame == 160 )
					{
						introOverlayFrame = 164;
						introSpeed = 30;
						break;
					}
					if ( introFrame == 161 )
					{
						playSound( 30, 0 );
						logoShown = true;
						introOverlayFrame = 164;
						introNextTime = scrollY_orWidth + 75;
						introSpeed = 25;
					}
				}
				break;
			case 4:
				animateIntro();
				if ( scrollY_orWidth > introNextTime )
				{
					introClipHeight = 100;
					introState = 5;
					introNextTime = scrollY_orWidth + 1000;
					introStep = -1;
					stopIntro();
				}
				break;
			case 5:
				stopIntro();
				finished = 1;
				break;
			default:
				break;
		}
		if ( finished != 0 )
		{
			// The finished intro ends through the regular keyPressed path, using a code taken from
			// menuData[4].
			instance.keyPressed( menuData[ 4 ] - 50 );
		}
	}

	
 private static void playMenuSound( int action )
	{
		if ( action == 1 && settings[ 0 ] != 0 )
		{
			playSound( 30, 0 );
		}
	}

	
 private static void drawTitleBar( String title, int minWidth, int y, boolean withEnds )
	{
		int textW;
		int barWidth;
		// The bar width is the text width plus 8, rounded up to even (+ binds before &): 41 + 8 =
		// 49 becomes 50. It is then limited to minWidth..176 and centred on x 88.
		if ( ( barWidth = ( textW = textWidth( 1024, title ) + 8 ) + 1 & ~1 ) < minWidth )
		{
			barWidth = minWidth;
		}
		if ( barWidth > 176 )
		{
			barWidth = 176;
		}
		int left;
		int right = ( left = 88 - ( barWidth >> 1 ) ) + barWidth;
		clipTo( left, 0, barWidth, 220 );
		for ( int x = left; x < right; x++ )
		{
			drawImage( 21, x, y, 20, 0 );
		}
		clipTo( 0, 0, 176, 220 );
		if ( withEnds && barWidth <= 176 )
		{
			drawImage( 19, left, y, 24, 0 );
			drawImage( 20, right, y, 20, 0 );
		}
		textOutlineColor = 16758856;
		graphics.setColor( 8868434 );
		int textOffset;
		// Minus binds before the shift, so a 13 px font gives (19 - 13) >> 1 = 3. The offset is
		// never below 1.
		if ( ( textOffset = 19 - fontHeight( 1024 ) >> 1 ) < 1 )
		{
			textOffset = 1;
		}
		drawString( 1024, title, 89, y + textOffset, 17 );
	}

	
 private static void drawBottomBar()
	{
		// With a 12 px font, the bar sits at 220 - ((4 + 12 + 19) >> 1) = 203.
		int barY = 220 - ( 4 + fontHeight( resourcesLoaded ? 1024 : 0 ) + 19 >> 1 );
		graphics.setColor( 6178613 );
		graphics.fillRect( 0, 220 - fontHeight( resourcesLoaded ? 1024 : 0 ), 176, fontHeight( resourcesLoaded ? 1024 : 0 ) );
		graphics.setColor( 11110489 );
		graphics.fillRect( 0, barY - 1, 176, 2 );
		for ( int x = 0; x < 176; x++ )
		{
			drawImage( 21, x, barY, 20, 0 );
		}
	}

	
 private static void drawBackground( boolean plain, boolean withHeader, boolean withFooter )
	{
		if ( !plain )
		{
			for ( int y = 0; y < 220; y += 56 )
			{
				for ( int x = 0; x < 176; x += 56 )
				{
					drawImage( 22, x, y, 20, 0 );
				}
			}
		}
		else
		{
			graphics.setColor( 14143663 );
			graphics.fillRect( 0, 0, 176, 220 );
		}
		if ( withHeader )
		{
			if ( !plain )
			{
				graphics.setColor( 8616270 );
				int unusedX = 0;
				int unusedY = 0;
				graphics.fillRect( 0, 38, 22, 2 );
				graphics.fillRect( 154, 38, 176, 2 );
				graphics.fillRect( 0, 51, 24, 2 );
				graphics.fillRect( 152, 51, 176, 2 );
				graphics.fillRect( 0, 64, 32, 2 );
				graphics.fillRect( 144, 64, 176, 2 );
			}
			drawImage( 1, 88, 2, 17, 0 );
		}
		if ( withFooter )
		{
			drawImage( 0, 88, 218, 33, 0 );
		}
	}

	
 private static void drawMenuFrame()
	{
		int screen = screenStack[ screenDepth ];
		boolean withHeader = false;
		if ( !compactMode && ( screen == 4 || screen == 7 || screen == 0 || screen == 1 || screen == 2 ) )
		{
			withHeader = true;
		}
		if ( !resourcesLoaded )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 176, 220 );
		}
		else
		{
			drawBackground( false, withHeader, false );
			drawBottomBar();
		}
		if ( resourcesLoaded && ( screen == 8 || screen == 5 || screen == 6 || screen == 3 ) )
		{
			drawTitleBar( texts[ titleIndex ], 0, 36 - ( fontHeight( resourcesLoaded ? 1025 : 0 ) >> 1 ), true );
		}
		if ( !compactMode && menuMode == 0 )
		{
			// Bevelled frame around the selected menu item
			int itemWidth = maxItemWidth( 0 ) + 6;
			int centerY;
			int top;
			int bottom;
			// For a font height of 12, top is menuCursorY - 1 and bottom is menuCursorY + 12. The
			// bevel is a quarter of that span, 3.
			int bevel = ( bottom = ( top = ( centerY = menuCursorY + ( fontHeight( 0 ) + 2 >> 1 ) ) - ( fontHeight( 0 ) >> 1 ) - 1 - 1 ) + fontHeight( 0 ) + 1 ) - top >> 2;
			// The width is rounded up to even, so both halves around x 88 are equal.
			int width = itemWidth + 1 & ~1;
			graphics.setColor( 15197360 );
			graphics.drawLine( 88 - ( width >> 1 ), top, 88 + ( width >> 1 ), top );
			graphics.drawLine( 88 + ( width >> 1 ), top, 88 + ( width >> 1 ) + bevel, top + bevel );
			graphics.setColor( 7169088 );
			graphics.drawLine( 88 - ( width >> 1 ), bottom, 88 + ( width >> 1 ), bottom );
			graphics.drawLine( 88 - ( width >> 1 ), bottom, 88 - ( width >> 1 ) - bevel, bottom - bevel );
			graphics.setColor( 8616270 );
			graphics.drawLine( 88 - ( width >> 1 ), top, 88 - ( width >> 1 ) - bevel, top + bevel );
			graphics.drawLine( 88 + ( width >> 1 ), bottom, 88 + ( width >> 1 ) + bevel, bottom - bevel );
			graphics.drawLine( 88 - ( width >> 1 ) - bevel, top + bevel, 88 - ( width >> 1 ) - bevel,
					bottom - bevel );
			graphics.drawLine( 88 + ( width >> 1 ) + bevel, top + bevel, 88 + ( width >> 1 ) + bevel,
					bottom - bevel );
		}
	}

	
 
}
