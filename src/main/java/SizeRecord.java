/**
 * Plain data holder of short, byte and int fields, with no methods.
 */
class SizeRecord {
   short firstFrame;
   short frame;
   short baseDelay;
   short frameDelay;
   short frameCount;
   byte mode;
   byte flags;
   int frameTime;
}
