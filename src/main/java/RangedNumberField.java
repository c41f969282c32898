class RangedNumberField extends BaseFilter {
   private Cell cell;
   private LayerNode node = new LayerNode();
   private int min;
   private int max;
   private int value;

   public RangedNumberField(int kind, int layoutFlags, Panel owner, int min, int max, int value, 
         BitmapFont bitmapFont, ColorSet colorSet) {
      super(2, layoutFlags, owner);
      this.min = min;
      this.max = max;
      this.value = value;
      this.cell = new Cell(new char[11], 0, -1, bitmapFont, colorSet);
      this.node.setContentFull(this.cell, 0, 0, 8388608, 0, 0, false);
      if((this.layoutFlags & 16384) != 0) {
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

      this.bounds.copyFrom(this.node.bounds);
      this.updateText();
      this.node.measure(0, 0);
      this.node.contentFlags |= 1073741824;
   }

   private void updateText() {
      if((this.layoutFlags & 16384) != 0) {
         Util.formatTime(this.value, false, 1, (char[]) this.cell.value);
      } else {
         Util.copyString((char[]) this.cell.value, 0, String.valueOf(this.value));
      }
   }

   public final void layout(Rect2 area) {
      this.bounds.alignTo(area, (this.layoutFlags & 768) >> 8,
            (this.layoutFlags & 3072) >> 10);
      this.node.alignWithin(this.bounds, (this.layoutFlags & 768) >> 8,
            (this.layoutFlags & 3072) >> 10, 0, 0);
   }

   public final void process(int type, boolean firstFlag, boolean secondFlag, int first,
         int second, int third, Object subject, Object detail, Object extra) {
      super.dispatch(this.node, type, firstFlag, secondFlag, first, second, third, subject, detail, extra);
   }

   public final void setMode(int change) {
	   if (change == 0) return;
	   int target = this.value + change;
	   if(target < this.min) target = this.min;
	   if(target > this.max) target = this.max;

      if(this.value != target) {
         this.process(2, false, false, 1, 0, 0, null, null, null);
         this.owner.owner.context.dispatchFocusDecor(2, false, false, 1, 0, 0, null, null,
               null);
         this.value = target;
         this.updateText();
         this.node.measureAndAlign(0, 0, this.bounds, (this.layoutFlags & 768) >> 8,
               (this.layoutFlags & 3072) >> 10, 0, 0);
      }
   }
}
