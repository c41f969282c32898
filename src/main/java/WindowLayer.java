/*
 * Stacks Frame items, each wrapping a LayerNode, inside one rectangle, with a parent Painter or a
 * black fill beneath. Items are added as sprite boxes or arbitrary content and aligned within the
 * layer bounds. Items marked to fill keep their size tied to the bounds when setBounds changes
 * them. Painting starts at the topmost item and recurses downward, so each lower layer is drawn
 * only where the items above leave it visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class WindowLayer implements Painter {
	
	/**
	 * Painted under all items; when null, the lowest level is filled black instead.
	 */
	private Painter parent;		//parent layer
	public Rect2 bounds;		//bounding box
	
	/**
	 * Index 0 is the bottom item and the last element is drawn on top.
	 */
	protected Vector/*<Frame>*/ items;
	
	/**
	 * Bit 0x40000000 makes paintClipped shift the layer bounds by the paint origin.
	 */
	private int flags;
			
	public WindowLayer(Painter parent, Rect2 bounds, int flags, int capacity) {
		this.parent = parent;
		this.bounds = bounds != null ? new Rect2( bounds ) : new Rect2();
		this.flags = flags;
		this.items = new Vector( capacity );
	}
    	
	/**
	 * Any index outside 0..size-1, including the -1 that addBox passes, appends at the top.
	 */
	public final void insertItem( Frame item, int index ) {
		if ( index >= 0 && index < items.size() ) {
			items.insertElementAt(item, index);
		} else {
			items.addElement(item);
		}
	}
	
	private int getLastWidth() { return ( (Frame)items.lastElement() ).source.bounds.width; }
	private int getLastHeight() { return ( (Frame)items.lastElement() ).source.bounds.height; }
	
	private void layoutItem( int i, Rect2 area, int alignX, int alignY, int insetX, int insetY ) { 
		( (Frame)items.elementAt( i ) ).source.alignWithin( area, alignX, alignY, 0, 0 );
	}
	private void moveItem( int i, int offx, int offy ) { 
		( (Frame)items.elementAt( i ) ).source.addOffset( offx, offy ); 
	}
	
	//adds one box and centers it within the bounds
	public final void addCenteredBox( int resId, int count, Rect2 placed ) {
		
		Rect2 group = new Rect2();
		
		addBox( resId, 1, 1, 0, -1, -1, 0, 0, 0, 0 ); 
		
		group.width = getLastWidth();
		group.height = getLastHeight();
		
		group.alignWithin( bounds, 1, 1, 0, 0 );

		// Runs once, for the item just appended, shifting it by how far centring moved the group
		// from the bounds' corner; for example, group.left 30 with bounds.left 0 moves it 30 to
		// the right.
		for( int i = items.size() - 1; i < items.size(); i++ ) {
			moveItem( i, group.left - bounds.left, group.top - bounds.top );
		}

		if ( placed != null ) {
			placed.copyFrom( group );
		}
	}

	//adds four boxes, stretches them over the bounds when wider and centers the group
	public final void addBorder( int topId, int bottomId, int leftId, int rightId, int contentFlags, Rect2 placed ) {
	
		Rect2 itemGroup = new Rect2();
				
		// On an empty layer the top box lands at index 0, then left and right are inserted at 0
		// and 1, pushing top to 2, and bottom is appended at 3; the fixed indices used below rely
		// on this order.
		addBox( topId, 1, 1, contentFlags, -1, -1, 0, 0, 0, 0 );
		itemGroup.width = getLastWidth();
		itemGroup.height = getLastHeight();
		
		addBoxFull( 0, leftId, 1, 1, contentFlags, -1, -1, 0, 0, 0, itemGroup.height );
		addBoxFull( 1, rightId, 1, 1, contentFlags, -1, -1, 2, 0, bounds.width - itemGroup.width, itemGroup.height );
		
		// Adds the left box height, found at index 0, to the top box height.
		itemGroup.height = itemGroup.height + ( ( (Frame) items.elementAt( 0 ) ).source.bounds.height );
		
		addBox( bottomId, 1, 1, contentFlags, -1, -1, 0, 0, 0, itemGroup.height );
		itemGroup.height += getLastHeight();
			

		// When the layer is wider than the top box, the four pieces at indices 0 to 3 are
		// realigned inside a group the size of the bounds, using the alignments shown.
		if ( bounds.width > itemGroup.width ) {
			itemGroup.setSize( bounds.width, bounds.height );
			layoutItem( 0, itemGroup, 0, 1, 0, 0 );
			layoutItem( 1, itemGroup, 2, 1, 0, 0 );
			layoutItem( 2, itemGroup, 1, 0, 0, 0 );
			layoutItem( 3, itemGroup, 1, 2, 0, 0 );
		}
		
		itemGroup.alignWithin( bounds, 1, 1, 0, 0 );
		
		// Moves the last four items by the group's offset from the bounds' corner.
		for( int i = items.size() - 4; i < items.size(); i++ ) {
			moveItem( i, itemGroup.left - bounds.left, itemGroup.top - bounds.top );
		}

		if ( placed != null ) { placed.copyFrom( itemGroup ); }
	}
		
	public final void addBoxAt( int resId, int pieces, int perFrame, int contentFlags ) {
		addBox( resId, pieces, perFrame, contentFlags, -1, -1, 1, 1, 0, 0 );		
	}
	
	public final void addBox( int resId, int pieces, int perFrame, int contentFlags, 
								int width, int height, int alignX, int alignY, int insetX, int insetY ) {
									 
		addBoxFull( -1, resId, pieces, perFrame, contentFlags, width, height, alignX, alignY, insetX, insetY );
	}
	
	public final void addBoxFull( int index, int resId, int pieces, int perFrame, int contentFlags,
								 int width, int height, int alignX, int alignY, int insetX, int insetY ) {
		
		Frame item = new Frame( null, false, false, alignX, alignY, insetX, insetY, true );
		// Fill flags apply only when no positive size is given; for example, bounds width 200 with
		// insetX 10 gives width 180, and fillWidth lets setBounds recompute it later.
		if ( ( contentFlags & 0x10000000 ) != 0 && width <= 0 ) {
			width = bounds.width - ( insetX << 1 );
			item.fillWidth = true;
		}
		if ( ( contentFlags & 0x20000000 ) != 0 && height <= 0 ) {
			height = bounds.height - ( insetY << 1 );
			item.fillHeight = true;
		}
		
		item.source = new LayerNode();
		item.source.setSpriteContentFull( resId, pieces, perFrame, contentFlags, width, height, false );
		
		item.source.alignWithin( bounds, item.alignX, item.alignY, item.insetX, item.insetY );
		
		insertItem( item, index );
	}
	
	/**
	 * Alignment 5 on both axes makes setBounds leave these items where they are.
	 */
	public final void addOpaqueArea( Object source, Rect2 bounds, int contentFlags ) {
		addObjectAt( source, bounds, contentFlags, 5, 5, 0, 0 );
	}
	public final void addObjectAt( Object source, Rect2 bounds, int contentFlags, int alignX, int alignY, int insetX, int insetY ) {

		Frame item = new Frame( null, false, false, alignX, alignY, insetX, insetY, true );
		
		// A non-positive size is written back into the caller's bounds object as the fill size, so
		// the passed Rect2 changes.
		if ( bounds.width <= 0 ) {
			bounds.width = this.bounds.width - ( insetX << 1 );
			item.fillWidth = true;
		}
		if ( bounds.height <= 0 ) {
			bounds.height = this.bounds.height - ( insetY << 1 );
			item.fillHeight = true;
		}
		
		item.source = new LayerNode();
		item.source.setContentAt( source, 0, 0, contentFlags, bounds.width, bounds.height );
		item.source.setPosition( bounds.left, bounds.top );
		
		item.source.alignWithin( this.bounds, item.alignX, item.alignY, item.insetX, item.insetY );
		
		insertItem( item, -1 );
	}
	
	public final Rect2 getItemBounds( int index ) {
		return ( (Frame)items.elementAt( index ) ).source.bounds;
	}

	public final LayerNode getItem( int index ) {
		return ( (Frame)items.elementAt( index ) ).source;
	}
	
	public final int getCount() {
		return items.size();
	}
	
	public final void removeItem( LayerNode item ) {
		for ( int i = 0; i < items.size(); i++ ) {
			// Compares by reference and removes only the first matching item.
			if ( ( (Frame)items.elementAt( i ) ).source == item ) {
				( (Frame)items.elementAt( i ) ).source = null;
				items.removeElementAt( i );
				break;
			}
		}
	}
	
	public final void clear() {
		for ( int i = 0; i < items.size(); i++ )  		  
		  ( (Frame)items.elementAt( i ) ).source = null;
		items.removeAllElements();
	}
	
	public final void clearOpaqueAreas() {
		for ( int i = 0; i < items.size(); i++ )  {
		  Frame item = (Frame)items.elementAt( i );
		  // content must be an Integer whenever flag 0x1000000 is set, or the cast fails.
		  if ( ( item.source.contentFlags & 0x1000000 ) != 0  && ( (Integer)item.source.content ).intValue() == 0xFF00FF  ) {
		    item.source = null;
			// Decrementing i keeps the item that slides into slot i from being skipped.
			items.removeElementAt( i-- );
		  }
		}
	}
	
	public final void setBounds(Rect2 bounds)
	{
		this.bounds.copyFrom( bounds );
		
		for ( int i = 0; i < items.size(); i++ ) {
		  Frame item = (Frame)items.elementAt( i );
		  // Fill items follow the new size, for example width 300 with insetX 10 gives 290; all
		  // items except those with alignment 5 on both axes are then realigned.
		  if ( item.fillWidth ) { item.source.bounds.width = this.bounds.width - ( item.insetX << 1 ); }
		  if ( item.fillHeight ) { item.source.bounds.height = this.bounds.height - ( item.insetY << 1 ); }
		  if ( ( item.alignX != 5 ) || ( item.alignY != 5 ) ) item.source.alignWithin( this.bounds, item.alignX, item.alignY, item.insetX, item.insetY );
		}
	}
		
	private void paintLayer( Graphics g, Rect2 bounds, int current, int originx, int originy ) {
		
		// current counts the items still to paint; at 0 the parent or a black fill covers what
		// remains.
		if ( current == 0 ) { if ( parent != null ) parent.paint( g, bounds, originx, originy ); 
							  else Util.fillClipped( g, bounds, 0x000000, null ); 
							  return; }
				
		Frame item;
		
		item = (Frame)items.elementAt( current  - 1 );
		
		// Items with flag 0x100000 let everything below show through, so the full lower stack is
		// painted first and the item over it.
		if ( ( item.source.contentFlags & 0x100000 ) != 0 ) {
			paintLayer( g, bounds, current - 1, originx, originy );
		}

		item.source.paintAt( g, bounds, originx, originy, null, false, true );

		// Otherwise the item covers its rectangle, so lower layers are painted only into the
		// pieces of bounds outside it that subtract returns, at most four.
		if ( ( item.source.contentFlags & 0x100000 ) == 0 ) {
			//lower layers are painted only outside the item
			Rect2 pieces[] = new Rect2[4];

			Rect2 item_abs = new Rect2( item.source.bounds );

			// Bit 0x40000000 on the item means its bounds are relative to the origin.
			if ((item.source.contentFlags & 0x40000000) != 0) {
				item_abs.translate(originx, originy);
			}
			
			int count = bounds.subtract( item_abs, pieces );
		
			for ( int i = 0; i < count; i++ )
				paintLayer( g, pieces[i], current - 1, originx, originy );
		}
			
	}
	
	public final void paintAll(Graphics g, Rect2 clip) {
		paintClipped( g, clip, 0, 0, true);
	}

	public final void paintAt( Graphics g, Rect2 clip, int originx, int originy) {
		paintClipped( g, clip, originx, originy, true);
	}

	public final void paintClipped( Graphics g, Rect2 r, int originx, int originy, boolean globalr) {

		// The clip starts as the layer bounds. A non-null r is intersected into it, translated by
		// the origin first when globalr is false, and an empty result paints nothing; a null r
		// paints the full bounds.
		Rect2 clip = new Rect2( bounds );

		if ((flags & 0x40000000) != 0) {
			clip.translate(originx, originy);
		}
		
		if ( r != null ) {
			if (!globalr) {
				Rect2 global_r = new Rect2(r);
				global_r.translate(originx, originy);
				clip.intersection( global_r, clip);				
			} else {
				clip.intersection( r, clip );
			}
 			if ( clip.isEmpty() ) return;
		} 
		
		paintLayer( g, clip, items.size(), originx, originy );
	}
	
	/**
	 * Painter entry point, which lets this layer act as another layer's parent.
	 */
	public final void paint(Graphics g, Rect2 r, int locx, int locy) { 
		paintAt( g, r, locx, locy ); 
	}
	
	final Painter getParent()
	{
		return parent;
	}
	
	
}
