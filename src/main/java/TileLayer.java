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

   final void init( int cols, int rows, int tileW, int pad, int rowMul, Object data, int flag, Object palette, int paletteStart )
   {
	   this.tileW = (short)tileW;
	   this.pad = 2;
	   this.rowMul = 3;
	   setSize( cols, rows );
	   this.data = data;
	   this.flag = flag;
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

   final void setPalette( Object palette, int start )
   {
	   this.palette = palette;
	   this.paletteStart = start;
   }

   final void clear()
   {
	   this.cellCount = 0;
	   this.map = null;
   }
}
