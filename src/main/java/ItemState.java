class ItemState {
   /**
    * chapter, stage and scene start at -1, which no non-negative index can equal.
    */
   int chapter = -1;
   int stage = -1;
   String label = "";
   String hint;
   int count;
   int width;
   int height;
   int scene = -1;
   int flagsOffset;
   int tilesOffset;
   byte[] data;
   int coinGoal;
   int typeCode;
   Rect2 bounds = new Rect2();
}
