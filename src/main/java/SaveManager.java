/*
 * Keeps two checksummed records in the record store "agrstore": slot 0 holds settings and progress
 * under record id 1, and slot 1 holds a saved game under id 2. Each record ends in a 4-byte
 * checksum of the bytes before it, which loadRecord verifies and saveRecord rewrites before
 * storing. Loaded buffers are cached in records and released after use unless the matching keep
 * flag is set. Settings are written into a buffer in place, the saved game is streamed into a new
 * one, and both are stored through saveRecord, which opens the store on demand and closes it when
 * asked.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

class SaveManager {
   private RecordStore store = null;

   /**
    * Buffer cache indexed by slot; null means not loaded or already released.
    */
   ByteBuffer[] records = new ByteBuffer[2];
   boolean keepSettingsOpen = false;
   private boolean keepSavedGameOpen = false;
   private boolean savedGameValid = false;

   /**
    * Set by the constructor, so getInstance returns null until a SaveManager is built and the
    * latest one after that.
    */
   private static SaveManager instance;

   public static SaveManager getInstance() { return instance; }

   public SaveManager() {
      instance = this;

      for(int i = 0; i < 2; ++i) {
         this.records[i] = null;
      }
   }

   /**
    * Reuses an already open store; with create false a missing store fails here and leaves store
    * null.
    */
   private boolean openStore(boolean create) {
      if(this.store != null) {
         return true;
      }

      try {
         this.store = RecordStore.openRecordStore("agrstore", create);
         return true;
      } catch(Exception ex) {
         this.store = null;
         return false;
      }
   }

   /**
    * Close errors are ignored and store is cleared either way, so the next openStore reopens it.
    */
   final void closeStore() {
      if(this.store != null) {
         try {
            this.store.closeRecordStore();
         } catch(Exception ex) {
            ;
         }

         this.store = null;
      }
   }

   private static boolean isValidSlot(int slot) {
      return slot >= 0 && slot < 2;
   }

   /**
    * Byte-wise CRC without a table: each byte is XORed into the low 8 bits and run through 8
    * rounds that shift right and XOR in polynomial whenever the dropped bit is 1, the result is
    * merged with the upper 24 bits, and the final value is complemented.
    */
   private static int computeCrc(byte[] data, int start, int count) {
      int crc = -889274641;
		int polynomial = -306674912;

		for (int i = 0; i < count; i++) {
			int key = (crc ^ data[i + start]) & 255;
			for (int n = 0; n < 8; n++) {
				if ((key & 1) == 1)
					key = polynomial ^ key >>> 1;
				else
					key >>>= 1;
			}
			crc = key ^ crc >>> 8;
		}
		return ~crc;
   }

   private void loadRecord(int slot) {
		if (!isValidSlot(slot))
			return;
		if (!openStore(false))
			return;
		try {
			byte[] data;
			int size;
			// A record under 4 bytes cannot hold its checksum; throwing sends it to the catch,
			// which leaves the slot null, as a missing record or a checksum mismatch also does.
			if ((size = (data = store.getRecord(slot + 1)).length) < 4)
				throw new IllegalArgumentException();
			int calcedCrc = computeCrc(data, 0, size - 4);
			// The buffer wraps the whole record, checksum included, and is positioned on the last
			// 4 bytes to read the stored checksum back.
			records[slot] = ByteBuffer.wrap(data, slot != 1);
			records[slot].position = size - 4;
			if (calcedCrc != records[slot].readInt())
				throw new IllegalArgumentException();
		} catch (Exception ex) {
			records[slot] = null;
		}
		closeStore();
		return;
   }

   private boolean saveRecord(int slot, boolean closeOnFinish) {
		if (!isValidSlot(slot))
			return false;
		if (!openStore(true))
			return false;
		// The last 4 bytes of every buffer are reserved for the checksum, computed over everything
		// before them and written in place, so callers must leave room for it.
		byte[] data = this.records[slot].data;
		records[slot].position = data.length - 4;
		records[slot].writeInt(computeCrc(data, 0, data.length - 4));
		boolean result = false;
		try {
			store.setRecord(slot + 1, data, 0, data.length);
			result = true;
		} catch (InvalidRecordIDException ex) {
			try {
				store.addRecord(data, 0, data.length);
				result = true;
			} catch (Exception e2) {
				;
			}
		} catch (Exception e) {
			;
		}
		if (closeOnFinish)
			closeStore();
		return result;
   }

   final ByteBuffer getSettings() {
		if (records[0] == null)
			loadRecord(0);
		return records[0];
	}

   final ByteBuffer getSavedGame() {
		if (records[1] == null)
			loadRecord(1);
		return records[1];
   }

   final void setKeepSettings(boolean value) {
		keepSettingsOpen = value;
		if (!keepSettingsOpen)
			records[0] = null;
	}

   final void setKeepSavedGame(boolean value) {
		keepSavedGameOpen = value;
		if (!keepSavedGameOpen)
			records[1] = null;
   }

   final boolean isSettingsValid() {
		ByteBuffer buffer;
		if ((buffer = getSettings()) == null)
			return false;
		// Valid settings are exactly 1235 bytes with the marker 80 in bytes 1-2, as writeSettings
		// lays them out.
		if (buffer.length != 1235)
			return false;
		buffer.position = 1;
		short magic = buffer.readShort();
		if (!keepSettingsOpen)
			records[0] = null;
		if (magic == 80)
			return true;
		return false;
   }

   final boolean hasSavedGame(boolean recheck) {
		if (recheck) {
			savedGameValid = false;
			ByteBuffer data;
			if ((data = getSavedGame()) == null)
				return false;
			// A 4-byte record is the empty form written by clearSavedGame, which holds only its
			// checksum, so it counts as no saved game.
			if (data.length <= 4)
				return false;
			data.position = 0;
			short magic = data.readShort();
			if (magic != 3)
			       return false;
			// After the marker 3, the version byte must equal the current savedGameVersion, and
			// the int after it must lie between 1 and the level section count.
			int stored = (byte) data.readUnsignedByte();
			if (stored != AGR.getInstance().savedGameVersion)
			   return false;
			int sectionCount = data.readInt();
			if (!keepSavedGameOpen)
				records[1] = null;
			savedGameValid = (sectionCount >= 1)
				&& (sectionCount <= AGR.getInstance().levels.sectionCount);
         }
         // Without recheck, the result cached by the last check or save is returned.
         return savedGameValid;
   }

   final boolean saveSettings() {
		return writeSettings(AGR.getInstance().language, true);
	}

   final boolean saveCurrentQuick(boolean ignored) {
		return writeSettings(AGR.getInstance().language, false);
	}

   final boolean writeSettings(int language, boolean closeOnFinish) {
		// Without progress, the stored record is loaded first, so the progress bytes it holds
		// survive this rewrite.
		if (records[0] == null && AGR.getInstance().progress == null)
		   loadRecord(0);
		if (records[0] == null)
		   records[0] = ByteBuffer.allocate(1235);
		ByteBuffer data = records[0];
		data.position = 0;
		// Layout: byte 0 is the language, bytes 1-2 the marker 80, audio settings start at byte 3,
		// the tips flag sits at byte 5 and progress starts at byte 6.
		data.writeByte((byte)language);
		data.writeShort(80);
		if (AGR.getInstance().audioPlayer != null) {
			data.position = 3;
			AGR.getInstance().audioPlayer.player.saveSettings(data);
		}
		if (AGR.getInstance().tips != null) {
			data.position = 5;
			data.writeByte(AGR.getInstance().tips.enabled ? (byte)1 : (byte)0);
		}
		if (AGR.getInstance().progress != null) {
			StageProgress progress = AGR.getInstance().progress;
			data.position = 6;
			for (int level = 0; level < progress.levels; level++) {
				// Each progress cell takes 16 bytes; for example, 2 levels of 3 cells fill bytes
				// 6-101, and the score, level, stage and unlock flag then take bytes 102-110.
				for (int index = 0; index < progress.counts[level]; index++) {
				Bounds cell = progress.records[level][index];
				data.writeShort(cell.tries);
				data.writeShort(cell.wins);
				data.writeInt(cell.playTime);
				data.writeInt(cell.bestTime);
				data.writeShort(cell.fewestMoves);
				data.writeShort(cell.bestScore);
				}
			}
			data.writeInt(progress.totalScore);
			data.writeShort(progress.currentLevel);
			data.writeShort(progress.currentStage);
			if (progress.allUnlocked)
				data.writeByte((byte)1);
			else
				data.writeByte((byte)0);
		}
		boolean saved = saveRecord(0, closeOnFinish);
		if (!keepSettingsOpen)
			records[0] = null;
		return saved;
	}

   final boolean clearSavedGame() {
		savedGameValid = false;
		records[1] = ByteBuffer.allocate(4);
		boolean saved = saveRecord(1, true);
		if (!keepSavedGameOpen)
			records[1] = null;
		return saved;
	}

   final boolean saveGame() {
		savedGameValid = false;
		// The flag stays false and the cache empty unless the whole write below succeeds.
		records[1] = null;
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteOutputStream);
		try {
		   boolean writeOk;
		   
			outputStream.writeShort(3);
			outputStream.writeByte((byte)AGR.getInstance().savedGameVersion);
			AGR.getInstance().stats.save(outputStream);
			outputStream.writeInt(AGR.getInstance().playClock.elapsed);
			AGR.getInstance().tips.shownTips.writeBits(outputStream);
			AGR.getInstance().world.save(outputStream);
			
			if(isValidSlot(1) && openStore(true)) {
				// placeholder for the checksum written by saveRecord
				outputStream.writeInt(0);
				records[1] = ByteBuffer.wrap(byteOutputStream.toByteArray(), false);
				writeOk = saveRecord(1, true);
			} else {
				writeOk = false;
			}
			
			if (!writeOk)
				throw new Exception();
			if (!keepSavedGameOpen)
				records[1] = null;
			savedGameValid = true;
			return true;
		} catch (Exception ex) {
			// Any failure, including a write error, replaces the saved game with the empty 4-byte
			// record.
			clearSavedGame();
		}
		return false;
	}
}
