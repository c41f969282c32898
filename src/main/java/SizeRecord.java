class SizeRecord {
   short x1;
   short y1;
   short x2;
   short y2;
   short unit;
   byte mode;
   byte style;
   int extra;
}
