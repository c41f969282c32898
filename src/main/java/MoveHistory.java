/**
 * Bounded list of moves kept in four parallel int arrays (a type and three values) with a capacity
 * of 32 and one spare slot. push appends at the end, pushFront inserts at the front, and
 * consumeTop reads and removes from the front, so entries flow through it like a queue. Every
 * public method runs under the instance lock.
 */
public class MoveHistory
{

	private int[] types;
	private int[] values1;
	private int[] values2;
	private int[] values3;
	/**
	 * Number of valid entries, from 0 to capacity.
	 */
	int count;
	/**
	 * The arrays have capacity + 1 slots so that writing at index count stays in bounds even when
	 * count equals capacity.
	 */
	private int capacity;
	/**
	 * Once count reaches runLimit, push drops any type at or above threshold. With runLimit 4 and
	 * threshold 10, a fifth push of type 12 is ignored but type 3 is stored.
	 */
	private int runLimit;
	private int threshold;
	private int specialType;

	public MoveHistory(int kind, int runLimit, int threshold, int specialType)
	{
		this.count = 0;
		this.capacity = 32;
		this.runLimit = runLimit;
		this.threshold = threshold;
		this.specialType = specialType;
		this.types = new int[this.capacity + 1];
		this.values1 = new int[this.capacity + 1];
		this.values2 = new int[this.capacity + 1];
		this.values3 = new int[this.capacity + 1];
	}

	public final synchronized boolean isEmpty()
	{
		if (count == 0)
		{
			return true;
		}
		return false;
	}

	// Shifts all entries back and puts a type-2 entry with zero values in front; the arguments are not used.
	public final synchronized void pushFront(int type, int value1, int value2, int value3)
	{
		// Copying from the end downward moves each entry before its slot is overwritten. When
		// count is 32, entry 31 moves into the spare slot and falls outside count.
		for (int index = this.count; index > 0; --index)
		{
			this.types[index] = this.types[index - 1];
			this.values1[index] = this.values1[index - 1];
			this.values2[index] = this.values2[index - 1];
			this.values3[index] = this.values3[index - 1];
		}

		this.types[0] = 2;
		this.values1[0] = 0;
		this.values2[0] = 0;
		this.values3[0] = 0;
		if (this.count < this.capacity)
		{
			++this.count;
		}
	}

	public final synchronized void push(int type, int value1, int value2, int value3)
	{
		if (this.count >= this.runLimit && type >= this.threshold)
		{
			return;
		}

		this.types[this.count] = type;
		this.values1[this.count] = value1;
		this.values2[this.count] = value2;
		this.values3[this.count] = value3;
		// When full, the entry was written into spare slot 32, which count does not reach, so it
		// is effectively dropped.
		if (this.count < this.capacity)
		{
			++this.count;
		}
	}

	public final synchronized void clear()
	{
		this.count = 0;
	}

	public final synchronized int size()
	{
		return this.count;
	}

	/**
	 * Gives the length of the run of equal types starting at start. It returns 0 when start is out
	 * of range or its type differs. For types [2,5,5,5,1], start 1 forward gives 3 and start 3
	 * backward gives 3.
	 */
	public final synchronized int countRun(int type, int start, boolean forward)
	{
		if (start < 0 || start >= this.count)
		{
			return 0;
		}

		int run = 0;
		int index;
		if (forward)
		{
			for (index = start; index < this.count && this.types[index] == type; ++index)
			{
				++run;
			}
		}
		else
		{
			for (index = start; index >= 0 && this.types[index] == type; --index)
			{
				++run;
			}
		}

		return run;
	}

	/**
	 * Later entries shift left by length. With count 5, start 1 and length 2, entries 3 and 4 move
	 * to slots 1 and 2, and count becomes 3.
	 */
	public final synchronized void removeRange(int start, int length)
	{
		if (start < 0 || start >= this.count || length <= 0)
		{
			return;
		}

		for (int index = start; index + length < this.count; ++index)
		{
			this.types[index] = this.types[index + length];
			this.values1[index] = this.values1[index + length];
			this.values2[index] = this.values2[index + length];
			this.values3[index] = this.values3[index + length];
		}

		this.count -= length;
		if (this.count < 0)
		{
			this.count = 0;
		}

	}

	public final synchronized int getType(int index)
	{
		if (index < 0 || index >= this.count)
		{
			return -1;
		}
		return this.types[index];
	}

	public final synchronized boolean setEntry(int index, int type, int value1, int value2, int value3)
	{
		if (index < 0 || index >= this.count)
		{
			return false;
		}
		this.types[index] = type;
		this.values1[index] = value1;
		this.values2[index] = value2;
		this.values3[index] = value3;
		return true;
	}

	/**
	 * out needs at least 4 slots and receives the type, then the three values.
	 */
	public final synchronized boolean getEntry(int index, int[] out)
	{
		if (index < 0 || index >= this.count)
		{
			return false;
		}
		out[0] = this.types[index];
		out[1] = this.values1[index];
		out[2] = this.values2[index];
		out[3] = this.values3[index];
		return true;
	}

	// Removes the front entry; if it has the special type, the run of that type following it goes too.
	public final synchronized boolean consumeTop(int[] out)
	{
		// The front entry is copied to out before removal. With the special type S and types
		// [S,S,S,7], removed becomes 1 + 2 = 3, leaving [7].
		if (!this.getEntry(0, out))
		{
			return false;
		}
		int removed = 1;
		if (this.types[0] == this.specialType)
		{
			removed += this.countRun(this.specialType, 1, true);
		}
		this.removeRange(0, removed);
		return true;
	}
}
