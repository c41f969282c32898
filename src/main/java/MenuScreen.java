/*
 * Shows a scrolling text page picked by the page number given to onEnter, then returns to
 * previousScreenId when dismissed. onEnter loads one of five text resources, widens its bytes to
 * chars, wraps them to the list width and adds one row per wrapped line. A Viewport plays an
 * opening transition while transitionState is 2, and onTick advances it. Once the state is 3,
 * onTick pages the list from codes polled from the key repeater that handleEvent feeds.
 * handleEvent also covers pointer taps, drags, pause and resume, and onExit releases the form and
 * text.
 */
import java.util.Vector;

class MenuScreen extends BaseComponent {
   private ItemList form;
   private char[] text;
   /**
    * Gets directional key events from handleEvent; onTick polls it once per tick and pages the
    * list from what it returns.
    */
   private KeyRepeater selector;
   private Viewport viewport;
   /**
    * The three pointer flags are cleared on every press (event 7). pressed allows leaving on
    * release, and scrolling or held picks how event 9 drags scroll the form.
    */
   private boolean pressed;
   private boolean scrolling;
   private boolean held;

   MenuScreen()
   {
	   super( 8, AGR.getInstance().screenManager );
	   this.form = null;
	   this.selector = new KeyRepeater();
	   // stepX 0 and stepY 16 make the transition grow vertically over the full width; this fill
	   // value makes Viewport.run repaint this screen instead of filling a color.
	   this.viewport = new Viewport( 0, 16, 16711935 );
	   this.text = null;
   }

   /**
    * Finds the last '{' followed by 'L' or 'R' before both kinds have been seen, storing the
    * indices in result[0] and result[1] (-1 when absent). It returns true if either was found.
    */
   private static boolean findBraces( char[] source, int start, int length, int[] result )
   {
	   result[0] = -1;
	   result[1] = -1;

	   for( int i = start; i < start + length; ++i )
	   {
		   if( source[i] == 123 )
		   {
			   char ch = source[i + 1];

			   if( ch == 'L' )
			   {
				   result[0] = i;

				   if( result[1] >= 0 )
				   {
					   break;
				   }
			   }
			   else if( ch == 'R' )
			   {
				   result[1] = i;

				   if( result[0] >= 0 )
				   {
					   break;
				   }
			   }

			   // Skips the letter after '{' so it is not scanned again.
			   ++i;
		   }
	   }

	   if( result[0] >= 0 || result[1] >= 0 )
	   {
		   return( true );
	   }

	   return( false );
   }

   final void onTransitionEnd()
   {
	   if( AGR.getInstance().previousScreenId == 2 )
	   {
		   AGR.getInstance().audioPlayer.playWith( 37, 1, false );
	   }

	   this.form.notifyLeave( false );
	   this.form.startTimer();
   }

   final void onEnter( int page )
   {
	   super.onEnter( page );
	   AGR.getInstance().lastMenuChoice = page;
	   // Page 0, or any page outside 1 to 4, keeps these defaults.
	   int textId = 145;
	   int titleKey = 94;
	   switch( page )
	   {
	   case 1:
		   textId = 146;
		   titleKey = 95;
		   break;
	   case 2:
		   textId = 147;
		   titleKey = 96;
		   break;
	   case 3:
		   textId = 148;
		   titleKey = 97;
		   break;
	   case 4:
		   textId = 149;
		   titleKey = 98;
	   }

	   Sprite.draw( AGR.getInstance().canvas.getGraphics(), 121, AGR.getInstance().screenBounds );

	   if( AGR.getInstance().previousScreenId == 7 )
	   {
		   AGR.getInstance().showTitle( 119 );
	   }
	   else
	   {
		   AGR.getInstance().setScene( 208 );
	   }

	   ByteBuffer textData = ByteBuffer.fromResource( Skin.getImagePath( textId ));
	   this.text = new char[textData.data.length];

	   int i;
	   for( i = 0; i < textData.data.length; ++i )
	   {
		   // Masking with 255 maps bytes 128 to 255 to the same char codes instead of
		   // sign-extended negative values.
		   this.text[i] = ( char )( textData.data[i] & 255 );
	   }

	   AGR.getInstance().fontSmall.markIconSprites( this.text, 0 );
	   AGR.getInstance().resources.flushCells( null );
	   this.selector.reset();
	   CharSpan span = new CharSpan();
	   TextWrapper wrapper = new TextWrapper();
	   Vector lines = new Vector();
	   int style = 590080;
	   int leftLabelKey = 117;
	   int rightLabelKey = 118;
	   int[] indices = new int[2];

	   // With a mirrored key mapper the two soft-key label strings trade places.
	   if( AGR.getInstance().keyMapper.mirrored )
	   {
		   leftLabelKey = 118;
		   rightLabelKey = 117;
	   }

	   String title = AGR.getInstance().stringTable.strings[titleKey];

	   // Every page except page 4 (titleKey 98) gets bit 24 of the style.
	   if( titleKey != 98 )
	   {
		   style |= 16777216;
	   }

	   this.form = AGR.getInstance().styles.createListOptions( AGR.getInstance().screenBounds, AGR.getInstance().renderer, 2, title, 7, 0, 0, 7, 7, style );
	   this.form.context.setSpacing( 8, 8, 4, 4, 8, 8, 4, 0, 4, 4, 0, 4 );
	   span.endIndex = 0;
	   span.length = this.text.length;
	   span.chars = this.text;
	   span.startIndex = 0;
	   // The form is laid out before its width is read, so the wrap width comes from laid-out
	   // bounds minus chrome.
	   this.form.layout();
	   int wrapWidth = this.form.context.bounds.width - this.form.context.chromeWidth();
	   this.form.context.layoutFlags &= ~65536;
	   wrapper.lines = lines;
	   wrapper.font = AGR.getInstance().fontSmall;
	   wrapper.lineWidth = wrapWidth;
	   wrapper.wrapText( span );
	   // Capacity is reserved for every wrapped line before rows are added.
	   this.form.setCapacity( lines.size(), 1, 0 );

	   for( i = 0; i < lines.size(); ++i )
	   {
		   this.form.addRow( 0, null );
		   CharSpan tok = ( CharSpan )lines.elementAt( i );
		   // On page 4, a line starting with '%' 's' is replaced whole by the version string.
		   if( titleKey == 98 && tok.chars[tok.offset] == 37 && tok.chars[tok.offset + 1] == 115 )
		   {
			   this.form.addObjectItem( 0, AGR.getInstance().versionString );
		   }
		   else
		   {
			   String formatted;
			   // Only page 0 lines get label substitution. Example: for line "ab{Lxxxxcd" at
			   // offset 0, indices[0] is 2, so output is "ab" plus the left label, and
			   // segmentStart becomes 2 + 6 = 8, leaving "cd".
			   if( titleKey == 94 && findBraces( tok.chars, tok.offset, tok.length, indices ) )
			   {
				   formatted = "";
				   int segmentStart = tok.offset;
				   if( indices[0] >= 0 )
				   {
					   formatted = new StringBuffer().append( formatted ).append( new String( tok.chars, segmentStart, indices[0] - segmentStart ) ).toString();
					   formatted = new StringBuffer().append( formatted ).append( AGR.getInstance().stringTable.strings[leftLabelKey] ).toString();
					   // The left marker is taken to span 6 chars and the right marker 7; a right
					   // marker is assumed to lie after segmentStart.
					   segmentStart += indices[0] - segmentStart + 6;
				   }

				   if( indices[1] >= 0 )
				   {
					   formatted = new StringBuffer().append( formatted ).append( new String( tok.chars, segmentStart, indices[1] - segmentStart ) ).toString();
					   formatted = new StringBuffer().append( formatted ).append( AGR.getInstance().stringTable.strings[rightLabelKey] ).toString();
					   segmentStart += indices[1] - segmentStart + 7;
				   }

				   // Appends whatever follows the last consumed marker, up to the end of the
				   // token.
				   formatted = new StringBuffer().append( formatted ).append( new String( tok.chars, segmentStart, tok.length - ( segmentStart - tok.offset ) ) ).toString();
				   this.form.addObjectItem( 0, formatted );
			   }
			   else
			   {
				   this.form.addObjectItemAt( 0, tok.chars, tok.offset, tok.length );
			   }
		   }
	   }

	   // A second layout takes in the rows just added.
	   this.form.layout();
	   AGR.getInstance().softKeyPanel.showBothKeys();
	   this.form.notifyEnter();
	   this.viewport.run( AGR.getInstance(), this );
	   // Setting state 2 and ticking at once starts the Viewport transition on the first frame.
	   super.transitionState = 2;
	   this.onTick();
   }

   final void onExit( int nextScreenId )
   {
	   super.manager.cancelTimeout();
	   // The scene is cleared only when the game is exiting or the next screen is 7, and caches
	   // are cleared with flag false only for screen 7.
	   if( AGR.getInstance().exiting || nextScreenId == 7 )
	   {
		   AGR.getInstance().clearScene();
	   }

	   if( AGR.getInstance().styles != null )
	   {
		   AGR.getInstance().styles.clearCaches( nextScreenId != 7 );
	   }

	   this.form = null;
	   this.text = null;
	   AGR.getInstance().resources.clearRange( 1 );
	   super.onExit( nextScreenId );
   }

   final void onPaint( Rect2 bounds )
   {
	   AGR.getInstance().renderer.paintAll( AGR.getInstance().canvas.getGraphics(), null );
	   this.form.paint( AGR.getInstance().canvas.getGraphics(), true, null );
   }

   /**
    * Routes events by type. Type 1 handles select/back keys, 2 and 3 directional keys, 4 and 5
    * pause and resume, 7, 8 and 9 pointer press, release and drag.
    */
   final void handleEvent( int type, int code, int extra )
   {
	   switch( type )
	   {
	   case 1:
		   switch( code )
		   {
		   case 5:
		   case 6:
		   case 11:
		   case 53:
			   // During the transition every one of these keys first finishes it; codes 5 and 53
			   // stop there, while 6 and 11 also leave.
			   if( super.transitionState == 2 )
			   {
				   TimedAction.finishTransition( this );
				   if( code != 6 && code != 11 )
				   {
					   return;
				   }
			   }

			   this.manager.setScreen( AGR.getInstance().previousScreenId, 0 );
		   }

		   return;
	   case 2:
	   case 3:
		   // Directional input is ignored until the transition has finished (state 3).
		   if( super.transitionState == 3 )
		   {
			   switch( code )
			   {
			   case 1:
			   case 2:
			   case 3:
			   case 4:
			   case 50:
			   case 52:
			   case 54:
			   case 56:
				   this.selector.onEvent( type, code );
			   }

			   return;
		   }
		   break;
	   case 4:
		   this.manager.cancelTimeout();
		   // form is null before the first onEnter and after onExit.
		   if( this.form != null )
		   {
			   this.form.pauseTimer();
		   }
		   break;
	   case 5:
		   if( AGR.getInstance().previousScreenId == 2 )
		   {
			   AGR.getInstance().audioPlayer.play( 37 );
		   }

		   // On resume, a still-running transition is finished; otherwise the screen is repainted
		   // and the form timer and key repeater are restarted.
		   if( super.transitionState == 2 )
		   {
			   TimedAction.finishTransition( this );
		   }
		   else
		   {
			   this.onPaint( null );
			   AGR.getInstance().repaint();
			   this.form.resumeTimer();
			   this.selector.reset();
		   }

		   this.onTick();
		   break;
	   case 7:
		   this.pressed = false;
		   this.scrolling = false;
		   this.held = false;
		   if( super.transitionState == 2 )
		   {
			   TimedAction.finishTransition( this );
		   }
		   else
		   {
			   int[] direction = new int[1];
			   int segment = this.form.findHit( code, extra, direction );
			   switch( segment )
			   {
			   case 1:
				   // Segment 1 is turned into a synthetic key press: direction -1 gives code 1,
				   // anything else code 2.
				   this.selector.onEvent( 2, direction[0] == -1 ? 1 : 2 );
				   break;
			   case 2:
				   // In segment 2, direction 0 starts drag scrolling; other directions page once.
				   if( direction[0] == 0 )
				   {
					   this.scrolling = true;
				   }
				   else
				   {
					   this.form.scrollPage( true, direction[0] );
				   }
				   break;
			   case 4:
				   this.held = true;
				   this.pressed = true;
			   }
		   }
		   break;
	   case 8:
		   // Releases whichever key the repeater holds. A press on segment 4 that did not turn
		   // into a drag counts as a tap and leaves the screen.
		   this.selector.onEvent( 3, this.selector.key );
		   if( this.pressed && !AGR.getInstance().isDragging() )
		   {
			   this.manager.setScreen( AGR.getInstance().previousScreenId, 0 );
		   }
		   break;
	   case 9:
		   if( this.scrolling )
		   {
			   int delta = AGR.getInstance().dragDeltaY( extra );
			   // Drag delta is scaled by contentArea.height over origin.height, so delta 10 with
			   // heights 400 and 100 scrolls 40. A zero origin height gives 0.
			   int vOff = this.form.context.origin.height > 0 ? delta * this.form.context.contentArea.height / this.form.context.origin.height : 0;
			   this.form.scrollBy( 0, vOff );
		   }
		   else if( this.held )
		   {
			   // A content drag scrolls by the raw delta, opposite to the finger.
			   this.form.scrollBy( 0, -AGR.getInstance().dragDeltaY( extra ) );
		   }
	   }
   }

   final void onTick()
   {
	   if( AGR.getInstance().exiting )
	   {
		   return;
	   }

	   if( super.transitionState == 2 )
	   {
		   // While transitioning, the Viewport returns the idle delay for the next tick.
		   AGR.getInstance().gameLoop.idleDelay = this.viewport.tryPerform( this );
	   }

	   if( super.transitionState == 3 )
	   {
		   // Codes 1/50 and 2/56 page vertically by -1 and +1, and 3/52 and 4/54 page
		   // horizontally.
		   switch( this.selector.poll() )
		   {
		   case 1:
		   case 50:
			   this.form.scrollPage( false, -1 );
			   break;
		   case 2:
		   case 56:
			   this.form.scrollPage( false, 1 );
			   break;
		   case 3:
		   case 52:
			   this.form.scrollPage( true, -1 );
			   break;
		   case 4:
		   case 54:
			   this.form.scrollPage( true, 1 );
		   }

		   this.form.render( AGR.getInstance().canvas.getGraphics() );
		   AGR.getInstance().gameLoop.idleDelay = 25;
		   AGR.getInstance().repaint();
	   }
   }
}
