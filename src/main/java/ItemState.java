class ItemState {
   int selectedIndex = -1;
   int focusIndex = -1;
   String label = "";
   String hint;
   int count;
   int offset;
   int length;
   int lastIndex = -1;
   int position;
   int size;
   byte[] data;
   int dataLength;
   int typeCode;
   Rect2 bounds = new Rect2();
}
