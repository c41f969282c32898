/**
 * Animates a screen transition as a rectangle that changes by the step on each side per perform.
 * run centres a zero-size rectangle for positive steps, or starts one step outside the screen for
 * negative steps, then paints the first frame. Each perform repaints only the strips between the
 * previous rectangle (clipRect) and the current one (innerRect), then moves innerRect one step.
 * isRunning reports whether a growing rectangle has yet to cover the screen, or a shrinking one
 * has yet to vanish. Example: with stepY 16 and height 320, innerRect starts at top 152, height
 * 16. After the first perform, clipRect is that strip and innerRect is top 136, height 48.
 */
class Viewport extends TimedAction {
   private AGR game;
   private BaseComponent owner;
   private int screenHeight;
   private int screenWidth;
   private int stepX;
   private int stepY;
   private Rect2 innerRect;
   private Rect2 clipRect;
   private int fillColor;

   Viewport( int stepX, int stepY, int fillColor )
   {
	   this.game = null;
	   this.owner = null;
	   this.screenHeight = 0;
	   this.screenWidth = 0;
	   this.innerRect = new Rect2();
	   this.clipRect = new Rect2();
	   this.stepX = stepX;
	   this.stepY = stepY;
	   this.fillColor = fillColor;
   }

   final boolean isRunning()
   {
	   if( this.stepX > 0 || this.stepY > 0 )
	   {
		   return( !( this.clipRect.width >= this.screenWidth && this.clipRect.height >= this.screenHeight ) );
	   }
	   else
	   {
		   return( this.clipRect.width > 0 && this.clipRect.height > 0 );
	   }
   }

   final void run( AGR game, BaseComponent owner )
   {
	   this.game = game;
	   this.owner = owner;
	   this.screenWidth = game.viewport.width;
	   this.screenHeight = game.viewport.height;
	   this.clipRect.left = 0;
	   this.clipRect.width = this.screenWidth;
	   this.clipRect.top = 0;
	   this.clipRect.height = this.screenHeight;
	   if( this.stepX > 0 )
	   {
		   this.innerRect.left = ( this.screenWidth - this.stepX ) / 2;
		   this.innerRect.width = this.stepX;
		   this.clipRect.left = 0;
		   this.clipRect.width = 0;
	   }
	   else if( this.stepX < 0 )
	   {
		   this.innerRect.left = this.stepX;
		   this.innerRect.width = this.screenWidth - ( this.stepX << 1 );
	   }
	   else
	   {
		   this.innerRect.left = 0;
		   this.innerRect.width = this.screenWidth;
	   }

	   if( this.stepY > 0 )
	   {
		   this.innerRect.top = ( this.screenHeight - this.stepY ) / 2;
		   this.innerRect.height = this.stepY;
		   this.clipRect.top = 0;
		   this.clipRect.height = 0;
	   }
	   else if( this.stepY < 0 )
	   {
		   this.innerRect.top = this.stepY;
		   this.innerRect.height = this.screenHeight - ( this.stepY << 1 );
	   }
	   else
	   {
		   this.innerRect.top = 0;
		   this.innerRect.height = this.screenHeight;
	   }

	   if( this.fillColor == 16711935 )
	   {
		   this.owner.onPaint( null );
	   }
	   else
	   {
		   Util.fillClipped( this.game.canvas.getGraphics(), null, this.fillColor, this.game.viewport );
	   }

	   AGR.getInstance().repaintRegion( AGR.getInstance().softKeyPanel.layer.bounds );
   }

   final void perform()
   {
	   Rect2[] regions = new Rect2[4];
	   this.lastStepTime = System.currentTimeMillis();
	   int count;

	   if( this.stepX > 0 || this.stepY > 0 )
	   {
		   count = this.innerRect.subtract( this.clipRect, regions );
	   }
	   else
	   {
		   count = this.clipRect.subtract( this.innerRect, regions );
	   }

	   for( int i = 0; i < count; ++i )
	   {
		   AGR.getInstance().repaintRegion( regions[i] );
	   }

	   this.clipRect.copyFrom( this.innerRect );
	   this.innerRect.left -= this.stepX;
	   this.innerRect.width += this.stepX << 1;
	   this.innerRect.top -= this.stepY;
	   this.innerRect.height += this.stepY << 1;
   }
}
