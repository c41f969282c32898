/**
 * Holds a tile grid's column and row counts, per-axis shift values, border and background
 * references, and an int map. init sets cellSize before setSize, because shiftFor reads cellSize.
 * It then clears any old map and, for a non-empty grid, allocates a new one whose rows are cols
 * times cellSize ints long.
 */
class TileLayer {
   short cols;
   short colShift;
   short rows;
   short rowShift;
   short scanLength = 0;
   short borderWidth;
   short pad;
   short cellSize;
   Object border;
   int borderFlags;
   Object background;
   int backgroundFlags;
   int[] map = null;

   final void init( int cols, int rows, int borderWidth, int pad, int rowMul, Object border, int borderFlags, Object background, int backgroundFlags )
   {
	   this.borderWidth = (short)borderWidth;
	   this.pad = 2;
	   this.cellSize = 3;
	   setSize( cols, rows );
	   this.border = border;
	   this.borderFlags = borderFlags;
	   setBackground( null, 0 );
	   // clear resets scanLength and map, so the allocation below must follow it.
	   clear();

	   if( this.cols > 0 && this.rows > 0 )
	   {
		   this.scanLength = (short)( this.cols * this.cellSize );
		   // One extra row is allocated. Example: 10 cols and 8 rows give scanLength 30 and (24 +
		   // 1) * 30 = 750 ints.
		   this.map = new int[( this.rows * this.cellSize + 1 ) * this.scanLength];
	   }
   }

   /**
    * Values below 16 give (16 - value) * cellSize, rounded up to even; 16 and above give 0.
    * Example: 13 with cellSize 3 gives 9, rounded to 10.
    */
   private int shiftFor( int value, int pad )
   {
	   int shift = 0;

	   if( value < 16 )
	   {
		   shift = ( 16 - value ) * this.cellSize;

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

   final void setBackground( Object background, int flags )
   {
	   this.background = background;
	   this.backgroundFlags = flags;
   }

   final void clear()
   {
	   this.scanLength = 0;
	   this.map = null;
   }
}
