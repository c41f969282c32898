class ItemSlot {

	LayerNode item = null;
	int count;
	int flag = 0;

	Rect2 bounds; 

	public ItemSlot() { 
		count = 0; 
		bounds = new Rect2();
	}


}
