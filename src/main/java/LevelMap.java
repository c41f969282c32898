/**
 * Reads a packed level resource and turns its records into chapter texts, stage metadata, decoded
 * tile layers and, finally, game objects handed to a ConflictResolver. A header read once at
 * construction supplies table offsets and per-chapter stage counts. loadChapter and loadStage then
 * seek within the one shared stream and cache the last chapter, the last stage and, separately,
 * the last decoded tile grid, so repeated queries for the same stage do no extra reading. Each
 * stage record is inflated and parsed for hint, scene, bounds and three flag bytes, and its tile
 * section is run-length decoded into two interleaved layers. buildStage walks those layers cell by
 * cell and maps each code through CodeTable to a resolver call, while markUsedSprites walks the
 * same layers to flag the sprite types a stage needs.
 */
class LevelMap
{
  /**
   * sectionCount is the number of chapters, each with an 8-byte record after the header;
   * entryCount is the header byte read right after it.
   */
  int sectionCount, entryCount;
  /**
   * Map size from the file header; getDimensions returns it when sub is 0 or less, and it sizes
   * the tiles buffer.
   */
  private int width, height;
  /**
   * Two interleaved layers: slot 2*cell holds layer 0 and slot 2*cell+1 holds layer 1, where cell
   * = row*stageWidth+col. It is valid only for cachedLevel and cachedSub.
   */
  char[] tiles;
  LazyImage previewImage;
  /**
   * Cache of the last chapter record; loadChapter sets chapter to -1 while it reads.
   */
  LineInfo chapterInfo = new LineInfo();
  /**
   * Cache of the last inflated stage record, keyed on both chapter and stage.
   */
  ItemState stageInfo = new ItemState();
  /**
   * Start of the stage-name table for each language, indexed by language.
   */
  private int[] offsets = new int[2];
  /**
   * Stage count of each chapter, indexed by chapter number minus one.
   */
  int[] sectionSizes;
  /**
   * Start of a table holding two bytes per stage (width, then height), indexed by getStageIndex.
   */
  private int dataOffset;
  /**
   * Key of the stage whose tiles are decoded. It is kept apart from stageInfo's key because
   * loadStage is also called for names or scenes without decoding any tiles.
   */
  private int cachedLevel = -1, cachedSub = -1;
  /**
   * Shared read cursor; every method sets position before reading, so none depends on where
   * another method left it.
   */
  private ByteBuffer stream;
  /**
   * Picks which of the two per-language texts is kept; it must be 0 or 1, since it indexes
   * offsets.
   */
  int language;

  public LevelMap( int language )
  {
      // These defaults are partly replaced at once: readHeader below sets width, height,
      // sectionCount, tiles and previewImage again.
      height = 0;
      width = 0;
      sectionCount = 0;
      tiles = null;
      cachedLevel = -1;
      cachedSub = -1;
      previewImage = null;
      this.language = language;
      // The stream must be assigned before readHeader, which reads from it.
      stream = ByteBuffer.fromResource( "/levels.lev" );
      readHeader();
  }

  /**
   * Fills chapterInfo for a chapter numbered from 1, returning early when that chapter is already
   * cached, so repeated name or unlock queries read nothing.
   */
  final void loadChapter( int level )
  {
      if( chapterInfo.chapter == level )
      {
          return;
      }

      // Invalidate first, so an exception part-way through never leaves the old key next to
      // half-overwritten fields.
      chapterInfo.chapter = -1;
      // Chapter records are 8 bytes each from offset 14, chapter 1 first; chapter 3 starts at 14 +
      // 2*8 = 30.
      int offset = 14 + ( (level - 1) * 8 );

      stream.position = offset;

      chapterInfo.namesOffset = stream.readUnsignedShort();
      chapterInfo.stagesOffset = stream.readUnsignedShort();
      // Byte 4 of the record, at 18 + 8*(level-1), is the stage count that readHeader already
      // stored in sectionSizes.
      stream.readUnsignedByte();
      chapterInfo.difficulty = stream.readUnsignedByte();
      chapterInfo.requiredSolves = stream.readShort();

      stream.position = chapterInfo.namesOffset;

      // one text per language, only the current language's is kept
      for( int i = 0; i < 2; i++ )
      {
          // Each text is a one-byte unsigned length followed by that many bytes.
          int textLength = stream.readUnsignedByte();

          if( language == i )
          {
              chapterInfo.text = stream.readString( textLength );
          }
          else
          {
              // The other language's text is skipped by moving the cursor past it.
              stream.position += textLength;
          }
      }
      // The key is set last, so the cache counts as valid only once every field has been read.
      chapterInfo.chapter = level;
  }

  final void loadStage( int level, int sub )
  {
      // Both keys must match. Another stage in the same chapter still reloads here, although
      // loadChapter then returns early.
      if( stageInfo.chapter != level || stageInfo.stage != sub )
      {
          stageInfo.chapter = -1;
          stageInfo.stage = -1;
          stageInfo.data = null;
          loadChapter( level );

          // Stage offsets are two-byte entries after stagesOffset, stage 1 first; stage 4 is read
          // at stagesOffset + 6.
          stream.position = chapterInfo.stagesOffset + ( ( sub - 1 ) << 1 );
          int stageOffset = stream.readUnsignedShort();

          stream.position = stageOffset;

          // A stage record is a packed length, an unpacked length, then the packed bytes; the
          // unpacked length fixes the buffer that Inflater fills.
          int packedLength = stream.readUnsignedShort();
          int unpackedLength = stream.readUnsignedShort();

          byte[] unpacked = new byte[ unpackedLength ];
          byte[] packed = new byte[ packedLength ];

          // The bytes are copied straight from the backing array at the cursor, so the cursor has
          // to be advanced by hand on the next line.
          System.arraycopy( stream.data, stream.position, packed, 0, packed.length );
          stream.position += packed.length;
          Inflater.inflate( packed, unpacked );

          // readStageName moves the stream, which is why the size table is sought afresh below.
          stageInfo.label = readStageName( level, sub );

          int[] size = new int[2];
          // Flat index across all chapters, shared by the size table and the name table.
          int cell = getStageIndex( level, sub );

          stream.position = dataOffset + cell * 2;
          for( int i = 0; i < 2; i++ )
          {
              size[i] = stream.readUnsignedByte();
          }

          stageInfo.width = size[0];
          stageInfo.height = size[1];

          // pos walks the inflated record. With hint lengths 5 and 7: hint 1 is bytes 1..5, hint
          // 2's length is at 6 and its text at 7..13, typeCode at 14, coinGoal at 15, bounds at
          // 16..19 and flags at 20..22. pos then becomes 23 and is padded to 24, giving
          // tilesOffset.
          int pos = 0;
          for( int lang = 0; lang < 2; lang++ )
          {
              // The length is read as a signed byte straight from the record, with the text right
              // after it.
              byte textLength = unpacked[pos++];
              if( language == lang )
              {
                  // Only the current language's hint is decoded; the other is passed over by the
                  // same pos step below.
                  stageInfo.hint = Util.decodeLatin1( unpacked, pos, textLength );
              }
              pos += textLength;
          }

          stageInfo.typeCode = unpacked[pos++];

          // Type codes 0 to 3 become the scene index unchanged; any other value gives -1.
          int mapped = -1;
          switch( stageInfo.typeCode )
          {
              case 0:
                  mapped = 0;
                  break;
              case 1:
                  mapped = 1;
                  break;
              case 2:
                  mapped = 2;
                  break;
              case 3:
                  mapped = 3;
                  break;
              default:
                  mapped = -1;
          }
          stageInfo.scene = mapped;

          stageInfo.coinGoal = unpacked[pos++];
          // Visible area in tiles, one signed byte per field.
          stageInfo.bounds.left = unpacked[pos++];
          stageInfo.bounds.top = unpacked[pos++];
          stageInfo.bounds.width = unpacked[pos++];
          stageInfo.bounds.height = unpacked[pos++];

          // A zero or negative width or height means no area was given, so the whole stage becomes
          // the area.
          if( stageInfo.bounds.width <= 0 || stageInfo.bounds.height <= 0 )
          {
              stageInfo.bounds.left = 0;
              stageInfo.bounds.top = 0;
              stageInfo.bounds.width = size[0];
              stageInfo.bounds.height = size[1];
          }
          // Three flag bytes, one per fruit kind, read by markUsedSprites.
          stageInfo.flagsOffset = pos;
          pos += 3;
          // tile data starts on an even offset
          if( pos % 2 == 1 )
          {
              pos++;
          }
          // The tile section starts with a two-byte run count, which decodeTiles reads.
          stageInfo.tilesOffset = pos;
          // The keys are set last, as in loadChapter.
          stageInfo.chapter = level;
          stageInfo.stage = sub;
          stageInfo.data = unpacked;
      }
  }

  private void readHeader()
  {
      // Bytes 0..3 are not read. From offset 4 come dataOffset, the two name-table offsets, then
      // four single bytes at 10..13.
      stream.position = 4;

      dataOffset = stream.readUnsignedShort();

      for( int i = 0; i < 2; i++ )
      {
          offsets[i] = stream.readUnsignedShort();
      }

      sectionCount = stream.readUnsignedByte();
      entryCount = stream.readUnsignedByte();
      width = stream.readUnsignedByte();
      height = stream.readUnsignedByte();

      // Two slots per cell of the header's width*height; decodeTiles writes the stage's
      // height*width*2 slots into this buffer, so every stage must fit inside it.
      tiles = new char[( height * width ) << 1];
      previewImage = new LazyImage();

      sectionSizes = new int[ sectionCount];

      for( int i = 0; i < sectionCount; i++ )
      {
          // The stage count is byte 4 of each 8-byte chapter record starting at 14, hence 18 +
          // 8*i.
          stream.position = 18 + ( i << 3 );
          sectionSizes[i] = stream.readUnsignedByte();
      }
  }

  /**
   * Kinds matched in order to the three stage flag bytes: flag 0 gives kind 1, flag 1 gives kind
   * 2, flag 2 gives kind 3. values needs at least three entries.
   */
  static void fillFruitKinds( int[] values )
  {
      values[0] = 1;
      values[1] = 2;
      values[2] = 3;
  }

  // Run-length decoding into every second slot of dest; returns the number of source chars used.
  private static int decodeRle( char[] dest, int start, int count, char[] src, int srcStart )
  {
      // written counts slots, not values, and steps by 2; a count of 8 from start writes
      // dest[start], [start+2], [start+4] and [start+6], so four values.
      int written = 0;
      int read = 0;

      while( written < count )
      {
          int run;
          int value;
          // A char of 4095 (0x0FFF) or less is a single literal value.
          if( ( value = src[ srcStart + read] ) <= 4095 )
          {
              run = 1;
              read++;
          }
          else if( ( value & 61440 ) == 61440 )
          {
              // A top nibble of 0xF marks a long run: the low 12 bits are the count and the next
              // char is the value, so two chars are used. For example, 0xF00A followed by 7 writes
              // ten 7s.
              run = src[ srcStart + read ] & 4095;
              value = src[ srcStart + read + 1];
              read += 2;
          }
          else
          {
              // Any other top nibble n (1 to 14) is a short run of n+1 copies of the low 12 bits;
              // 0x3005 writes 5 four times.
              run = ( ( src[ srcStart + read] & 61440 ) >> 12 ) + 1;
              value = src[ srcStart + read] & 4095;
              read++;
          }

          // A run is always written out in full, so the encoded runs must end exactly at count.
          while( run-- > 0 )
          {
              dest[ start + written ] = (char)value;
              written += 2;
          }
      }

      // The caller uses this count to find where the second layer's runs start in src.
      return read;
  }

  public final void decodeTiles( int level, int sub )
  {
      int index;

      // This key is separate from stageInfo's, so a stage loaded only for its name is decoded here
      // the first time its tiles are needed.
      if( cachedLevel != level || cachedSub != sub )
      {
          loadStage( level, sub );
          int pos = stageInfo.tilesOffset;
          // Two slots per cell; a 10 by 8 stage gives 160.
          int slotCount = stageInfo.height * stageInfo.width << 1;

          // The run table is a two-byte count followed by that many two-byte chars, holding layer
          // 0's runs and then layer 1's.
          char runCount = Util.readChar( stageInfo.data, pos );
          pos += 2;
          char[] runs = new char[ runCount ];

          for( index = 0; index < runCount; index++ )
          {
              runs[index] = Util.readChar( stageInfo.data, pos + ( index << 1 ) );
          }

          // Layer 0 fills the even slots 0..slotCount-2; the returned count marks where layer 1's
          // runs begin.
          index = decodeRle( tiles, 0, slotCount, runs, 0 );

          // Starting at slot 1 with count slotCount-1 fills the odd slots up to slotCount-1, which
          // is layer 1 of each cell.
          decodeRle( tiles, 1, slotCount - 1, runs, index );
          // The key is updated only after both layers are written into the shared buffer.
          cachedLevel = level;
          cachedSub = sub;
      }
  }

  /**
   * Places one actor for a code inside a block of four directions per variant: code-base gives
   * direction as the remainder by 4 and variant as the quotient. Code 93 with base 88 gives
   * direction 1, variant 1. Tile coordinates are shifted left by 4 into 16-unit positions.
   */
  private static void addBody( int code, int base, int kind, ConflictResolver resolver, int x, int y )
  {
      int type = CodeTable.types[code];
      int direction = (code - base) % 4;
      int variant = (code - base) / 4;
      byte subtype = CodeTable.subtypes[code];

      // Only direction 2 gets a delay of 0x1b58; the others pass -1.
      int delay = ( direction == 2 ) ? 0x1b58 : -1;

      resolver.addActor(false, resolver.bodies, type, subtype, x << 4, y << 4, 0, 0, null, 0, variant, 0, direction, kind, delay );
      // The actor just added is the last entry in bodies; it is refreshed and also recorded in
      // crates.
      resolver.updateSprite( resolver.bodies.last(), true );
      resolver.crates.addElement( resolver.bodies.last() );
  }

  /**
   * code-base sets the direction as the remainder by 4 (0 is negative y, 1 positive y, 2 negative
   * x, 3 positive x) and the mode as the quotient (0 keeps 0xff0, 1 uses rangeA, 2 uses rangeB).
   * With code 8 and base 6 the direction is 2 and the mode is 0, so dx = -step with range 0xff0.
   */
  private static void addMover( int code, int base, int step, int rangeA, int rangeB, ConflictResolver resolver, int x, int y, BitGrid mask )
  {
      int type = CodeTable.types[code];
      int dx = 0;
      int dy = 0;
      int range = 0xff0;
      int direction = (code - base) % 4;
      int mode = (code - base) / 4;
      switch( direction )
      {
          case 0:
              dy = -step;
              break;
          case 1:
              dy = step;
              break;
          case 2:
              dx = -step;
              break;
          case 3:
              dx = step;
              break;
      }

      switch( mode )
      {
          case 1:
              range = rangeA;
              break;
          case 2:
              range = rangeB;
              break;
      }

      // Nothing is placed when a mask is given.
      if( mask == null )
      {
          switch( type )
          {
            case 13:
            {
              byte subtype = CodeTable.subtypes[code];
              // Types 13 and 89 get 16-unit positions; every other type goes to addEntityEx with
              // plain tile coordinates.
              resolver.addTileSprite( type, subtype, x << 4, y << 4, dx, dy, 100, range );
              return;
            }

            case 89:
            {
              byte subtype = CodeTable.subtypes[code];
              resolver.addMovingCoin( type, subtype, x << 4, y << 4, dx, dy, 100, range );
              return;
            }
          }

                  resolver.addEntityEx(type, CodeTable.subtypes[code], x, y, dx, dy, 0, 0, 100, range);
      }
  }

  /**
   * A sub of 0 or less asks for the header's map size, otherwise for the stage's size. When level
   * is 0 or less but sub is positive nothing is loaded, so the size of whatever stage is cached is
   * returned.
   */
  public final void getDimensions( int level, int sub, int[] size )
  {
      if( level > 0 && sub > 0 )
      {
          loadStage( level, sub );
      }
      size[0] = (  sub <= 0 ) ? width : stageInfo.width;
      size[1] = (  sub <= 0 ) ? height : stageInfo.height;
  }

  final String getStageName( int level, int sub )
  {
    loadStage( level, sub );
    // The whole stage record is loaded and inflated just to return its label.
    return stageInfo.label;
  }

  final String readStageName( int level, int sub )
  {
      int cell = getStageIndex( level, sub );
      // The name table holds one two-byte start per stage index at offsets[language]+4, each start
      // relative to offsets[language].
      stream.position = offsets[language] + 4 + ( cell << 1 );
      int start = stream.readUnsignedShort();
      // Length is the next entry's start minus this one, so the table needs one entry past the
      // last stage.
      int length = stream.readUnsignedShort() - start;
      stream.position = offsets[language] + start;
      // One byte less than the span is read; starts of 40 and 52 read 11 chars from
      // offsets[language]+40.
      return stream.readString( length - 1 );
  }

  public final int getBackground( int level, int sub )
  {
      loadStage( level, sub );
      // The result is 0 to 3, or -1 for an unknown type code.
      return stageInfo.scene;
  }

  public final String getChapterName( int level )
  {
      loadChapter( level );
      return chapterInfo.text;
  }

  public final int getStagesToUnlock( int level )
  {
      loadChapter( level );
      // The signed 16-bit count from the chapter record.
      return chapterInfo.requiredSolves;
  }

  final void drawBackground( int level, int sub, ConflictResolver resolver )
  {
      loadStage( level, sub );
      resolver.background.addBoxAt( stageInfo.scene, 1, 1, 1879048192 );
  }

  /**
   * With mask null every object is placed. With a mask, some codes are placed only where
   * mask.isSet agrees, others are skipped, and others are placed regardless. progress, when not
   * null, advances once per row.
   */
  final void buildStage( int level, int sub, ConflictResolver resolver, BitGrid mask, ScrollPanel progress )
  {
      loadStage( level, sub );
      decodeTiles( level, sub );
      // cellIndex follows the order decodeTiles wrote in: row by row, column by column, layer 0
      // then layer 1.
      int cellIndex = 0;

      for( int row = 0; row < stageInfo.height ; row++ )
      {
          for( int col = 0; col < stageInfo.width; col++ )
          {
              // each cell holds two layered codes
              for( int half = 0; half < 2; half++ )
              {
                  char code = tiles[cellIndex];

                  int type = CodeTable.types[ code];

                  dispatch:
                  switch( code )
                  {
                      // Code 0 is empty.
                      case 0:
                          break;
                      // These four codes are handled by code before the type switch, so they never
                      // reach it.
                      case 4:
                      case 5:
                      case 18:
                      case 31:
                          if( mask == null || mask.isSet( col, row, 1 ) )
                          {
                              resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, 0 );
                          }
                          break;

                      default:
                          // Within this switch, break dispatch ends the handling of the code,
                          // while a plain break goes on to the direction-range checks and the code
                          // switch below.
                          switch( type )
                          {
                              case 0:
                                  if( mask == null )
                                  {
                                      resolver.addArmadillo( type, col << 4, row << 4, 0, 51 );
                                  }
                                  break dispatch;
                              case 1:
                              case 2:
                              case 3:
                                  if( mask == null )
                                  {
                                      resolver.addFruit( type, col << 4, row << 4, true );
                                  }
                                  break dispatch;

                              case 6:
                                  // Each mover type has its own base, the first code of its block:
                                  // 6, 19, 32, 316 and 328.
                                  addMover( code, 6, 73, 3855, 255, resolver, col, row, mask );
                                  break dispatch;

                              case 7:
                                  addMover( code, 19, 73, 3855, 255, resolver, col, row, mask );
                                  break dispatch;

                              case 8:
                                  addMover( code, 32, 73, 3855, 255, resolver, col, row, mask );
                                  break dispatch;

                              case 9:
                              case 10:
                              case 11:
                                  if( mask == null )
                                  {
                                      resolver.addEntityEx( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, 0, 0 );
                                  }
                                  // Plain break: these codes still pass through the range checks
                                  // below.
                                  break;

                              case 12:
                              case 32:
                              case 41:
                              case 68:
                              case 69:
                              case 70:
                              case 71:
                              case 72:
                              case 73:
                              case 74:
                              case 75:
                              case 76:
                              case 77:
                              case 78:
                              case 79:
                              case 80:
                                  resolver.addSpriteAt( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, 0 );
                                  break dispatch;

                              case 13:
                                  addMover( code, 316, 29, 3855, 255, resolver, col, row, mask );
                                  break dispatch;

                              case 14:
                                  if( mask == null || mask.isSet( col, row, 1 ) )
                                  {
                                      // Six timing patterns of four codes each from 52; code 60
                                      // gives (60-52)/4 = 2. Any other quotient places nothing.
                                      switch( ( code - 52 ) / 4 )
                                      {
                                        case 0:
                                          resolver.addTimedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 0, 1500, 500, 2, 0 );
                                          break;

                                        case 1:
                                          resolver.addTimedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 250, 1500, 500, 2, 0 );
                                          break;

                                        case 2:
                                          resolver.addTimedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 0, 250, 250, 1, 0 );
                                          break;

                                        case 3:
                                          resolver.addTimedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 125, 250, 250, 1, 0 );
                                          break;

                                        case 4:
                                          resolver.addTimedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 0, 1000, 1000, 1, 1 );
                                          break;

                                        case 5:
                                          resolver.addTimedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 500, 1000, 1000, 1, 1 );
                                          break;
                                      }
                                  }
                                  break dispatch;

                              case 22:
                              case 23:
                              case 24:
                              case 25:
                              {
                                  // Four codes per variant from 180, so code 185 gives variant 1.
                                  int variant = (code - 180) / 4;
                                  resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, variant, 0 );
                                  break dispatch;
                              }

                              case 26:
                              case 27:
                              case 28:
                              case 29:
                              {
                                  // Two codes per variant from 196.
                                  int variant = (code - 196) / 2;
                                  resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, variant, 0 );
                                  break dispatch;
                              }

                              case 30:
                              case 31:
                              {
                                  // Two codes per variant from 204.
                                  int variant = (code - 204) / 2;
                                  resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, variant, 0 );
                                  break dispatch;
                              }

                              case 33:
                              case 60:
                              case 61:
                              case 62:
                              case 63:
                              case 64:
                              case 65:
                              case 81:
                              case 82:
                              case 83:
                              case 84:
                              case 85:
                              case 86:
                              case 90:
                              case 91:
                                  resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, 0 );
                                  // Plain break here too, so the range checks follow.
                                  break;

                              case 34:
                              {
                                  // Five codes per facing from 212.
                                  int facing = (code - 212) / 5;
                                  resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, facing, 0, 0 );
                                  break dispatch;
                              }

                              case 35:
                              {
                                  // Five codes per facing from 216.
                                  int facing = (code - 216) / 5;
                                  resolver.addSpriteAt( type, CodeTable.subtypes[ code], col, row, 0, 0, facing, 0, 0 );
                                  break dispatch;
                              }

                              case 36:
                              {
                                  int flags = 0;
                                  // A quotient of 1 sets 128, 2 sets 64, and any other leaves 0.
                                  switch( (code - 300) / 4 )
                                  {
                                    case 1:
                                      flags = 128;
                                      break;
                                    case 2:
                                      flags = 64;
                                      break;
                                  }

                                  if( mask == null || mask.isSet( col, row, 1 ) )
                                  {
                                      resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, flags );
                                  }
                                  break dispatch;
                              }

                              case 42:
                                  // Unlike the other masked cases, this one passes 0 as the third
                                  // isSet argument.
                                  if( mask == null || mask.isSet( col, row, 0 ) )
                                  {
                                      resolver.addSpriteAt( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, 0 );
                                  }
                                  break dispatch;

                              case 57:
                              case 58:
                              case 59:
                              case 88:
                                  if( mask == null || mask.isSet( col, row, 1 ) )
                                  {
                                      resolver.addEntity( type, CodeTable.subtypes[ code], col, row, 0, 0, 0, 0, 0 );
                                  }
                                  break;

                              case 89:
                                  // Coin movers use step 36 and the shorter ranges 258 and 18.
                                  addMover( code, 328, 36, 258, 18, resolver, col, row, mask );
                                  break dispatch;

                              case 92:
                                // The subtype is code minus 540 rather than a CodeTable lookup.
                                resolver.addEntity( type, code - 540, col, row, 0, 0, 0, 0, 0 );
                                break dispatch;

                              case 93:
                                {
                                  int facing = (code - 543) / 5;
                                  // Five codes per facing from 543, with the remainder as subtype;
                                  // 550 gives facing 1, subtype 2.
                                  resolver.addEntity( type, (code - 543) % 5, col, row, 0, 0, facing, 0, 0 );
                                  break dispatch;
                                }
                          }
                          // code ranges of four directions per sprite kind
                          if( code >= 76 && code <= 83 )
                          {
                              // Reached only by codes not ended with break dispatch. Each range
                              // starts at its base, and kind is a fixed number per range; code 93
                              // falls in 88..103, so base 88 and kind 1.
                              addBody( code, 76, 0, resolver, col, row );
                          }
                          else if( code >= 84 && code <= 87 )
                          {
                              addBody( code, 84, 12, resolver, col, row );
                          }
                          else if( code >= 88 && code <= 103 )
                          {
                              addBody( code, 88, 1, resolver, col, row );
                          }
                          else if( code >= 104 && code <= 119 )
                          {
                              addBody( code, 104, 2, resolver, col, row );
                          }
                          else if( code >= 120 && code <= 135 )
                          {
                              addBody( code, 120, 3, resolver, col, row );
                          }
                          else if( code >= 136 && code <= 151 )
                          {
                              addBody( code, 136, 4, resolver, col, row );
                          }
                          else if( code >= 152 && code <= 155 )
                          {
                              addBody( code, 152, 5, resolver, col, row );
                          }
                          else if( code >= 156 && code <= 159 )
                          {
                              addBody( code, 156, 6, resolver, col, row );
                          }
                          else if( code >= 160 && code <= 163 )
                          {
                              addBody( code, 160, 7, resolver, col, row );
                          }
                          else if( code >= 164 && code <= 167 )
                          {
                              addBody( code, 164, 8, resolver, col, row );
                          }
                          else if( code >= 168 && code <= 171 )
                          {
                              addBody( code, 168, 9, resolver, col, row );
                          }
                          else if( code >= 172 && code <= 175 )
                          {
                              addBody( code, 172, 10, resolver, col, row );
                          }
                          else if( code >= 176 && code <= 179 )
                          {
                              addBody( code, 176, 11, resolver, col, row );
                          }
                          else
                          {
                              // For codes outside every range, 2 and 3 add a monster only when
                              // there is no mask, and 208 to 211 add a phased sprite with phase
                              // -1, 0, 500 or 1000.
                              switch( code )
                              {

                                case 2:
                                  if( mask == null )
                                  {
                                    resolver.addMonster( type, col, row, 0, 22 );
                                  }
                                  break;

                                case 3:
                                  if( mask == null )
                                  {
                                    resolver.addMonster( type, col, row, 0, 22 );
                                  }
                                  break;
                                  case 208:
                                  resolver.addPhasedSprite( CodeTable.subtypes[ code], col, row, 0, 0, -1, 1000, 1000 );
                                  break;

                                case 209:
                                  resolver.addPhasedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 0, 1000, 1000 );
                                  break;

                                case 210:
                                  resolver.addPhasedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 500, 1000, 1000 );
                                  break;

                                case 211:
                                  resolver.addPhasedSprite( CodeTable.subtypes[ code], col, row, 0, 0, 1000, 1000, 1000 );
                                  break;
                              }
                          }
                          break;
                  }
                  // Advances after each layer visit, empty code 0 included, so the index stays
                  // aligned with tiles.
                  cellIndex++;
              }
          }

          if( progress != null )
          {
              // Called once per row, so progress moves height steps in all.
              progress.advance( 1 );
          }
      }
  }

  /**
   * Flags in sprites the types a stage can need, without building it: the fruit kinds enabled by
   * the flag bytes, then the type of every code in both layers, empty slots included.
   */
  final void markUsedSprites( int level, int sub, GlyphCache sprites )
  {
      int[] fruitKinds = new int[ 3];

      loadStage( level, sub );

      LevelMap.fillFruitKinds( fruitKinds );

      for( int i = 0; i < 3; i++ )
      {
          // Flag bytes are signed, so only values 1 to 127 count.
          if( stageInfo.data[ stageInfo.flagsOffset + i ] > 0 )
          {
              sprites.markCell( fruitKinds[i], true );
          }
      }

      // Tiles are decoded here because loadStage alone leaves the tiles buffer untouched.
      decodeTiles( level, sub );
      int cellIndex = 0;

      for( int row = 0; row < stageInfo.height; row++ )
      {
          for( int col = 0; col < stageInfo.width; col++ )
          {
              for( int half = 0; half < 2; half++ )
              {
                  char code = tiles[ cellIndex ];
                  sprites.markCell( CodeTable.types[ code], true );
                  cellIndex++;
              }
          }
      }
  }

  public final int getStageCount( int level )
  {
      // level is numbered from 1 and must be at most sectionCount.
      return sectionSizes[ level - 1 ];
  }

  public final int getStageIndex( int level, int sub )
  {
      // Flat zero-based index that adds up the earlier chapters' counts: with sizes {10, 12},
      // chapter 2 stage 3 gives 10 + 2 = 12, and chapter 1 stage 1 gives 0.
      int index = 0;
      for( int n = 1; n < level; n++ )
      {
          index += sectionSizes[ n - 1 ];
      }
      return index + ( sub - 1 );
  }
}
