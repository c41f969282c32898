/**
 * Holds one mutable byte in an object that several callers can share and change.
 */
class ByteValue {

	byte value;

}
