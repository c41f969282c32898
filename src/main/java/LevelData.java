/**
 * Plain record of waypoints and their count, speed values, color indices, route flags and bit
 * masks.
 */
class LevelData {
	ShortPoint waypoints[];
	short waypointCount;
	short speed;
	short restoreSpeed;
	short speedDelay;
	int speedSince;
	byte colorIndex;
	byte shadeIndex;
	byte toneIndex;
	byte routeFlags;
	short count;
	int blockMask;
	int contactMask;
	int extra;

	LevelData() {
	}
}
