class GlyphCache {

	//  0: alphanumeric ( with blank space )
	private final static int BLOCK_AN = 0;
	
	private final static int BLOCKS = 1;

	//sprites to be cached
	Sprite[] cells = new Sprite[94];
	Sprite[] flags = new Sprite[6];
	
	//marks cells that need to be cached
	private SymbolTable[] blocks;

	GlyphCache() {
		
		blocks = new SymbolTable[BLOCKS];
		
		for ( int blockid = 0; blockid < BLOCKS; blockid++ ) {
			blocks[blockid] = new SymbolTable();
		}
		
		for ( int idx = 0; idx < 94; idx++ ) {
			cells[idx] = null;
		}
		
		for ( int idx = 0; idx < 6; idx++ ) {
			flags[idx] = null;
		}
		
		blocks[BLOCK_AN].initLengths( 0, 94 );
	 }

	 

	 static int slotFor( int ascii ) {
		return ascii >= 0 ?
				20000 :
				0;
	}
		 
	final void markCell( int ascii, boolean unmap ) {
		 
		int block = -1;

		//find the block holding this character
		if ( ascii < 94 ) {
			for ( block = 0; block >= 0 && ascii < blocks[BLOCK_AN].base; block-- ) { }
		}

		if ( block >= 0 && block < BLOCKS ) {
			KeySequencer seq = new KeySequencer();
			SymbolTable table = blocks[block];
			int charid = ascii - table.base;
			
			seq.lookup(ascii, unmap);
			
			if ( cells[ascii] == null && !table.isBitSet( charid ) ) {
				int slot = slotFor( seq.imageId );
				if ( slot > table.total ) { table.total = slot; }
				table.bits[ charid / 32 ] |= ( 1 << ( charid % 32 ) );
				table.index++;
			}

			for ( int k = 0; k < seq.extraCount; k++ ) {
				markCell( seq.extraKinds[k], false);
			}
		}

	}

	final int countCells() { 
		int total = 0;
	
		for ( int block = 0; block < BLOCKS; block++ ) {
			total = blocks[BLOCK_AN].index;
		}
		
		return total;
	}

	final void flushCells( ScrollPanel scroller ) {
	
		int id = 0;
		
		for ( int key = 0; key < BLOCKS; key++ ) {
			SymbolTable b = blocks[key];

			if ( b.index > 0 ) {
				for ( int i = 0; i < b.count; i++ ) {
					if ( b.isBitSet( i ) ) {
						id = i + b.base;
						KeySequencer seq;
						if ( cells[id] == null ) {
							seq = new KeySequencer();
							seq.lookup( id, false );
							if ( seq.imageId >= 0 ) {
								cells[id] = Sprite.create( seq.imageId, seq.columns, 1, seq.rows, false, seq.pieces );
							}
						}
						if ( scroller != null ) { scroller.advance( 1 ); }
					}
				}
				b.reset();
			}
		}
	}

	final void clearRange( int mask ) {
	
		for ( int key = 0; key < BLOCKS; key++ ) {
			if ( ( ( 1 << key ) & mask ) == 0 ) { continue; }
			SymbolTable b = blocks[key];
			 for ( int id = 0; id < b.count; id++ ) {
				 cells[b.base + id] = null;
			 }
		}

	}

	final int getCellWidth( int ascii ) {
		return cells[ ascii ].getFrameWidth();
	}

	final int getCellHeight( int ascii ) {
		return cells[ ascii ].getFrameHeight();
	}

}
