class RangedNumberField extends BaseFilter {
   private Cell cell;
   private LayerNode node = new LayerNode();
   private int min;
   private int max;
   private int value;

   public RangedNumberField(int x, int y, Panel owner, int min, int max, int value, 
         BitmapFont bitmapFont, ColorSet colorSet) {
      super(2, y, owner);
      this.min = min;
      this.max = max;
      this.value = value;
      this.cell = new Cell(new char[11], 0, -1, bitmapFont, colorSet);
      this.node.setContentFull(this.cell, 0, 0, 8388608, 0, 0, false);
      if((this.level & 16384) != 0) {
         Util.formatTime(0, Util.minutesOf(this.max, 1) >= 10, 1, 
               (char[])this.cell.value);
      } else {
         // fill with zeros as wide as the widest bound so the measured size fits every value
         int bound = Math.max(Util.digitCount(this.min), Util.digitCount(this.max));
         char[] content = (char[])this.cell.value;

         int index;
         for(index = 0; index < bound; ++index) {
            content[index] = '0';
         }
         content[index] = '\u0000';
      }
      this.node.measure(0, 0);

      this.point.copyFrom(this.node.bounds);
      this.updateText();
      this.node.measure(0, 0);
      this.node.contentFlags |= 1073741824;
   }

   private void updateText() {
      if((this.level & 16384) != 0) {
         Util.formatTime(this.value, false, 1, (char[]) this.cell.value);
      } else {
         String s = String.valueOf(this.value);
         Util.copyString((char[]) this.cell.value, 0, s);
      }
   }

   public final void layout(Rect2 minSize) {
      this.point.alignTo(minSize, (this.level & 768) >> 8,
            (this.level & 3072) >> 10);
      this.node.transformBy(this.point, (this.level & 768) >> 8,
            (this.level & 3072) >> 10, 0, 0);
   }

   public final void process(int msg, boolean first, boolean second, int arg1,
         int kind, int arg3, Object o0, Object o1, Object o2) {
      super.dispatch(this.node, msg, first, second, arg1, kind, arg3, o0, o1, o2);
   }

   public final void setMode(int change) {
	   if (change == 0) return;
	   int roughTarget = this.value + change;
	   if(roughTarget < this.min) roughTarget = this.min;
	   if(roughTarget > this.max) roughTarget = this.max;

      if(this.value != roughTarget) {
         this.process(2, false, false, 1, 0, 0, null, null, null);
         this.owner.owner.context.dispatchAllGroups(2, false, false, 1, 0, 0, null, null,
               null);
         this.value = roughTarget;
         this.updateText();
         this.node.measureAndTransform(0, 0, this.point, (this.level & 768) >> 8,
               (this.level & 3072) >> 10, 0, 0);
      }
   }
}
