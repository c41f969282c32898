/**
 * Groups a layer node, a row range starting at zero, and bounds.
 */
class ItemSlot {

	LayerNode frame = null;
	int firstRow;
	int lastRow = 0;

	Rect2 bounds; 

	public ItemSlot() { 
		firstRow = 0; 
		bounds = new Rect2();
	}


}
