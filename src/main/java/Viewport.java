class Viewport extends TimedAction {
   private AGR game;
   private BaseComponent owner;
   private int ownerHeight;
   private int ownerWidth;
   private int marginX;
   private int marginY;
   private Rect2 innerRect;
   private Rect2 clipRect;
   private int transparentColor;

   Viewport( int marginX, int marginY, int transparentColor )
   {
	   this.game = null;
	   this.owner = null;
	   this.ownerHeight = 0;
	   this.ownerWidth = 0;
	   this.innerRect = new Rect2();
	   this.clipRect = new Rect2();
	   this.marginX = marginX;
	   this.marginY = marginY;
	   this.transparentColor = transparentColor;
   }

   final boolean isReady()
   {
	   if( this.marginX > 0 || this.marginY > 0 )
	   {
		   return( !( this.clipRect.width >= this.ownerWidth && this.clipRect.height >= this.ownerHeight ) );
	   }
	   else
	   {
		   return( this.clipRect.width > 0 && this.clipRect.height > 0 );
	   }
   }

   final void run( AGR game, BaseComponent player )
   {
	   this.game = game;
	   this.owner = player;
	   this.ownerWidth = game.viewport.width;
	   this.ownerHeight = game.viewport.height;
	   this.clipRect.left = 0;
	   this.clipRect.width = this.ownerWidth;
	   this.clipRect.top = 0;
	   this.clipRect.height = this.ownerHeight;
	   if( this.marginX > 0 )
	   {
		   this.innerRect.left = ( this.ownerWidth - this.marginX ) / 2;
		   this.innerRect.width = this.marginX;
		   this.clipRect.left = 0;
		   this.clipRect.width = 0;
	   }
	   else if( this.marginX < 0 )
	   {
		   this.innerRect.left = this.marginX;
		   this.innerRect.width = this.ownerWidth - ( this.marginX << 1 );
	   }
	   else
	   {
		   this.innerRect.left = 0;
		   this.innerRect.width = this.ownerWidth;
	   }

	   if( this.marginY > 0 )
	   {
		   this.innerRect.top = ( this.ownerHeight - this.marginY ) / 2;
		   this.innerRect.height = this.marginY;
		   this.clipRect.top = 0;
		   this.clipRect.height = 0;
	   }
	   else if( this.marginY < 0 )
	   {
		   this.innerRect.top = this.marginY;
		   this.innerRect.height = this.ownerHeight - ( this.marginY << 1 );
	   }
	   else
	   {
		   this.innerRect.top = 0;
		   this.innerRect.height = this.ownerHeight;
	   }

	   if( this.transparentColor == 16711935 )
	   {
		   this.owner.onPaint( null );
	   }
	   else
	   {
		   Util.fillClipped( this.game.canvas.getGraphics(), null, this.transparentColor, this.game.viewport );
	   }

	   AGR.getInstance().repaintRegion( AGR.getInstance().menuState.layer.bounds );
   }

   final void perform()
   {
	   Rect2[] regions = new Rect2[4];
	   this.nextReady = System.currentTimeMillis();
	   int count;

	   if( this.marginX > 0 || this.marginY > 0 )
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
	   this.innerRect.left -= this.marginX;
	   this.innerRect.width += this.marginX << 1;
	   this.innerRect.top -= this.marginY;
	   this.innerRect.height += this.marginY << 1;
   }
}
