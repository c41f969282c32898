/**
 * Only the first size entries of values are in use; the rest are spare.
 */
class IntList {
   int[] values = new int[16];
   int size = 0;
}
