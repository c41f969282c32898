/**
 * Caches sprites for 94 kinds in two passes. markCell records in a SymbolTable bitset which kinds
 * still lack a sprite, and also follows the extra kinds that a KeySequencer lookup lists.
 * flushCells then builds each marked sprite once and resets the marks. Each newly set bit adds one
 * to markedCount, which countCells reports, and flushCells advances the optional ScrollPanel once
 * per set bit. clearRange drops cached sprites by block mask.
 */
class GlyphCache {

	//  0: the object kinds
	private final static int BLOCK_KINDS = 0;
	
	private final static int BLOCKS = 1;

	//sprites to be cached
	Sprite[] cells = new Sprite[94];
	Sprite[] hudSprites = new Sprite[6];
	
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
			hudSprites[idx] = null;
		}
		
		blocks[BLOCK_KINDS].initLengths( 0, 94 );
	 }

	 

	 static int slotFor( int imageId ) {
		return imageId >= 0 ?
				20000 :
				0;
	}
		 
	final void markCell( int kind, boolean inLevel ) {
		 
		int block = -1;

		//find the block holding this kind
		if ( kind < 94 ) {
			for ( block = 0; block >= 0 && kind < blocks[BLOCK_KINDS].base; block-- ) { }
		}

		if ( block >= 0 && block < BLOCKS ) {
			KeySequencer seq = new KeySequencer();
			SymbolTable table = blocks[block];
			int index = kind - table.base;
			
			seq.lookup(kind, inLevel);
			
			if ( cells[kind] == null && !table.isBitSet( index ) ) {
				int slot = slotFor( seq.imageId );
				if ( slot > table.total ) { table.total = slot; }
				// The bit is index % 32 of word index / 32; for example, index 40 sets bit 8 of
				// bits[1].
				table.bits[ index / 32 ] |= ( 1 << ( index % 32 ) );
				table.markedCount++;
			}

			// Extra kinds are marked recursively with inLevel false, whether or not this kind was
			// newly marked.
			for ( int k = 0; k < seq.extraCount; k++ ) {
				markCell( seq.extraKinds[k], false);
			}
		}

	}

	final int countCells() { 
		int total = 0;
	
		for ( int block = 0; block < BLOCKS; block++ ) {
			total = blocks[BLOCK_KINDS].markedCount;
		}
		
		return total;
	}

	final void flushCells( ScrollPanel scroller ) {
	
		int id = 0;
		
		for ( int block = 0; block < BLOCKS; block++ ) {
			SymbolTable table = blocks[block];

			if ( table.markedCount > 0 ) {
				for ( int i = 0; i < table.count; i++ ) {
					if ( table.isBitSet( i ) ) {
						id = i + table.base;
						KeySequencer seq;
						if ( cells[id] == null ) {
							seq = new KeySequencer();
							seq.lookup( id, false );
							if ( seq.imageId >= 0 ) {
								cells[id] = Sprite.create( seq.imageId, seq.columns, 1, seq.rows, false, seq.pieces );
							}
						}
						// Advances for every marked kind, including ones already cached, so the
						// steps match the marked bits.
						if ( scroller != null ) { scroller.advance( 1 ); }
					}
				}
				table.reset();
			}
		}
	}

	final void clearRange( int mask ) {
	
		for ( int block = 0; block < BLOCKS; block++ ) {
			// Bit n of mask selects block n; with a single block only bit 0 matters.
			if ( ( ( 1 << block ) & mask ) == 0 ) { continue; }
			SymbolTable table = blocks[block];
			 for ( int id = 0; id < table.count; id++ ) {
				 cells[table.base + id] = null;
			 }
		}

	}

	/**
	 * cells[kind] must already hold a sprite, for example after flushCells; an unfilled slot is
	 * null.
	 */
	final int getCellWidth( int kind ) {
		return cells[ kind ].getFrameWidth();
	}

	final int getCellHeight( int kind ) {
		return cells[ kind ].getFrameHeight();
	}

}
