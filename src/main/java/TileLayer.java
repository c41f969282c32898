class TileLayer {
   short cols;
   short colShift;
   short rows;
   short rowShift;
   short cellCount = 0;
   short tileW;
   short pad;
   short rowMul;
   Object data;
   int flag;
   Object palette;
   int paletteStart;
   int[] map = null;

   final void init( int cols, int rows, int borderWidth, int pad, int rowMul, Object border, int borderFlags, Object background, int backgroundFlags )
   {
	   this.tileW = (short)borderWidth;
	   this.pad = 2;
	   this.rowMul = 3;
	   setSize( cols, rows );
	   this.data = border;
	   this.flag = borderFlags;
	   setPalette( null, 0 );
	   clear();

	   if( this.cols > 0 && this.rows > 0 )
	   {
		   this.cellCount = (short)( this.cols * this.rowMul );
		   this.map = new int[( this.rows * this.rowMul + 1 ) * this.cellCount];
	   }
   }

   private int shiftFor( int value, int pad )
   {
	   int shift = 0;

	   if( value < 16 )
	   {
		   shift = ( 16 - value ) * this.rowMul;

		   if(( shift & 1 ) != 0 )
		   {
			   ++shift;
		   }
	   }

	   return( shift );
   }

   final void setSize( int cols, int rows )
   {
	   this.rows = (short)rows;
	   this.rowShift = (short)shiftFor( this.rows, 16 );
	   this.cols = (short)cols;
	   this.colShift = (short)shiftFor( this.cols, 16 );
   }

   final void setPalette( Object background, int flags )
   {
	   this.palette = background;
	   this.paletteStart = flags;
   }

   final void clear()
   {
	   this.cellCount = 0;
	   this.map = null;
   }
}
