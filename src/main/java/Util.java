import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

class Util {
   public static final int packRgb( int r, int g, int b )
   {
	   return( r << 16 | g << 8 | b );
   }

   public static final int red( int rgb )
   {
	   return( rgb >> 16 & 0xFF );
   }

   public static final int green( int rgb )
   {
	   return( rgb >> 8 & 0xFF );
   }

   public static void fillClipped( Graphics g, Rect2 r, int color, Rect2 clip )
   {
	   Rect2 clipped = new Rect2();

	   if( r != null )
	   {
		   clipped.copyFrom( r );
	   }
	   else
	   {
		   clipped.set( 0, 0, g.getClipWidth(), g.getClipHeight() );
	   }

	   if( clip != null )
	   {
		   clipped.intersection( clip, clipped );
	   }

	   if( clipped.width > 0 && clipped.height > 0 )
	   {
		   g.setColor( color );
		   g.fillRect( clipped.left, clipped.top, clipped.width, clipped.height );
	   }
   }

   public static void fillRectClipped( Graphics g, int x1, int y1, int x2, int y2, int color, Rect2 clip )
   {
	   Rect2 clipped = new Rect2( x1, y1, x2 - x1 + 1, y2 - y1 + 1 );

	   if( clip != null )
	   {
		   clipped.intersection( clip, clipped );
	   }

	   if( clipped.width > 0 && clipped.height > 0 )
	   {
		   g.setColor( color );
		   g.fillRect( clipped.left, clipped.top, clipped.width, clipped.height );
	   }
   }

   public static void fillPixelClipped( Graphics g, int x, int y, int color, Rect2 clip )
   {
	   Rect2 clipped = new Rect2( x, y, 1, 1 );

	   if( clip == null || clipped.contains( clip ) )
	   {
		   g.setColor( color );
		   g.fillRect( clipped.left, clipped.top, clipped.width, clipped.height );
	   }
   }

   public static void drawFrame( Graphics g, Rect2 r, int lineWidth, int color, Rect2 clip )
   {
	   if( r == null || r.width <= 0 || r.height <= 0 )
	   {
		   return;
	   }

	   Rect2 clipped = new Rect2( r );
	   clipped.set( r.left, r.top, r.width, lineWidth );

	   if( clip != null )
	   {
		   clipped.intersection( clip, clipped );
	   }

	   fillClipped( g, clipped, color, null );
	   clipped.set( r.left, r.top + r.height - lineWidth, r.width, lineWidth );

	   if( clip != null )
	   {
		   clipped.intersection( clip, clipped );
	   }

	   fillClipped( g, clipped, color, null );
	   clipped.set( r.left, r.top + lineWidth, lineWidth, r.height - ( lineWidth * 2 ));

	   if( clip != null )
	   {
		   clipped.intersection( clip, clipped );
	   }

	   fillClipped( g, clipped, color, null );
	   clipped.set( r.left + r.width - lineWidth, r.top + lineWidth, lineWidth, r.height - ( lineWidth * 2 ));

	   if( clip != null )
	   {
		   clipped.intersection( clip, clipped );
	   }

	   fillClipped( g, clipped, color, null );
   }

   public static void drawCheckers( Graphics g, Rect2 r, Rect2 clip )
   {
	   Rect2 effective = new Rect2();
	   Sprite sprite = null;

	   if( clip != null )
	   {
		   r.intersection( clip, effective );
	   }
	   else
	   {
		   effective.copyFrom( r );
	   }

	   if( effective.width > 0 && effective.height > 0 )
	   {
		   try
		   {
			   sprite = Sprite.loadFrames( 122, 1, 1 );
			   sprite.drawTiled( g, 0, r, sprite.getFrameWidth(), sprite.getFrameHeight(), clip );
		   }
		   catch( Exception e )
		   {
			   return;
		   }
	   }
   }

   public static void copyString( char[] buffer, int offset, String source )
   {
	   source.getChars( 0, source.length(), buffer, offset );
	   buffer[offset + source.length()] = '\u0000';
   }

   public static int stringLength( char[] buffer, int offset )
   {
	   int length;

	   for( length = 0; length + offset < buffer.length && buffer[length + offset] != 0; ++length );

	   return( length );
   }

   public static String replaceFirst( String source, String oldValue, String newValue )
   {
	   int index = source.indexOf( oldValue );

	   if( index >= 0 )
	   {
		   return( new StringBuffer().append( source.substring( 0, index )).append( newValue ).append( source.substring( index + oldValue.length())).toString());
	   }

	   return( source );
   }

   public static String decodeLatin1( byte[] bytes, int offset, int length )
   {
	   try
	   {
		   return( new String( bytes, offset, length, "ISO-8859-1" ));
	   }
	   catch( UnsupportedEncodingException e )
	   {
		   return( new String( bytes, offset, length ));
	   }
   }

   public static int digitCount( int value )
   {
	   int digits = 1;

	   if( value < 0 )
	   {
		   ++digits;
		   value = -value;
	   }

	   for( ; value >= 10; value /= 10 )
	   {
		   ++digits;
	   }

	   return( digits );
   }

   private static int power10( int base, int exponent )
   {
	   int result = 1;

	   for( int i = 0; i < exponent; ++i )
	   {
		   result *= 10;
	   }

	   return( result );
   }

   public static char readChar( byte[] data, int offset )
   {
	   return(( char )(( data[offset] & 0xFF ) | (( data[offset + 1] & 0xFF ) << 8 )));
   }

   public static int manhattan( int dx, int dy )
   {
	   return( Math.abs( dx ) + Math.abs( dy ));
   }

   public static int distance( int dx, int dy )
   {
	   int square;
	   int root = 0;

	   if( dx == 0 )
	   {
		   return( Math.abs( dy ));
	   }
	   else if( dy == 0 )
	   {
		   return( Math.abs( dx ));
	   }
	   else
	   {
		   square = ( dx * dx ) + ( dy * dy );

		   // bitwise integer square root
		   for( int i = 15; i >= 0; --i )
		   {
			   int candidate = root + ( 1 << i );

			   if( square >= candidate << i )
			   {
				   square -= candidate << i;
				   root |= 2 << i;
			   }
		   }

		   return( root >> 1 );
	   }
   }

   public static int cycleIndex( int mode, boolean[] ascending, int index, int count )
   {
	   switch( mode )
	   {
	   case 0:
		   if( ascending[0] )
		   {
			   if( ++index >= count )
			   {
				   index = 0;
			   }
		   }
		   else if( --index < 0 )
		   {
			   index = count - 1;
		   }
		   break;
	   case 1:
		   if( ascending[0] )
		   {
			   if( ++index >= count )
			   {
				   index = count - 2;
				   ascending[0] = !ascending[0];
			   }
		   }
		   else if( --index < 0 )
		   {
			   index = 1;
			   ascending[0] = !ascending[0];
		   }
		   break;
	   case 2:
		   if( ascending[0] )
		   {
			   if( ++index >= count )
			   {
				   index = count - 1;
			   }
		   }
		   else if( --index < 0 )
		   {
			   index = 0;
		   }
		   break;
	   case 3:
		   if( ascending[0] )
		   {
			   if( ++index >= count )
			   {
				   index = count - 2;
				   ascending[0] = !ascending[0];
			   }
		   }
		   else if( --index < 0 )
		   {
			   index = 0;
		   }
		   break;
	   }

	   return( index );
   }

   public static boolean playsOnce( int mode )
   {
	   return( mode == 2 || mode == 3 );
   }

   public static boolean isEdgeIndex( int mode, int index, int count, boolean isForward )
   {
	   if( mode == 3 )
	   {
		   if( !isForward && index == 0 )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( mode == 2 )
	   {
		   if(( isForward && index == count - 1 ) || ( !isForward && index == 0 ))
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( mode == 4 )
	   {
		   return( true );
	   }

	   return( false );
   }

   public static void computeStep( int velocity, int now, int start, int unit, int[] result )
   {
	   result[1] = now - start;
	   result[0] = velocity * result[1] / 500;

	   if( velocity < 0 )
	   {
		   result[1] = ( result[0] * 500 + ( velocity + 1 )) / velocity;
	   }
	   else if( velocity > 0 )
	   {
		   result[1] = ( result[0] * 500 + ( velocity - 1 )) / velocity;
	   }
   }

   public static boolean hasPassed( int position, int direction, int reference )
   {
	   if(( direction < 0 && position <= reference ) || ( direction > 0 && position >= reference ))
	   {
		   return( true );
	   }

	   return( false );
   }

   public static int minutesOf( int time, int decimals )
   {
	   return( time / power10( 10, decimals ) / 60 % 60 );
   }

   public static int secondsOf( int time, int decimals )
   {
	   return( time / power10( 10, decimals ) % 60 );
   }

   public static int fractionOf( int time, int decimals )
   {
	   return( time % power10( 10, decimals ));
   }

   private static String twoDigits( int value )
   {
	   String str = String.valueOf( value );

	   if( str.length() < 2 )
	   {
		   str = new StringBuffer().append( "0" ).append( str ).toString();
	   }

	   return( str );
   }

   public static void formatTime( int time, boolean padMinutes, int decimals, char[] buffer )
   {
	   int total = time;
	   time /= power10( 10, decimals );

	   String text;
	   int hours = time / 3600;
	   int minutes = minutesOf( total, decimals );
	   int seconds = secondsOf( total, decimals );

	   if( hours > 0 )
	   {
		   text = new StringBuffer().append( String.valueOf( hours )).append( ":" ).append( twoDigits( minutes )).append( ":" ).append( twoDigits( seconds )).toString();
	   }
	   else if( padMinutes )
	   {
		   text = new StringBuffer().append( twoDigits( minutes )).append( ":" ).append( twoDigits( seconds )).toString();
	   }
	   else
	   {
		   text = new StringBuffer().append( String.valueOf( minutes )).append( ":" ).append( twoDigits( seconds )).toString();
	   }

	   if( decimals == 1 && minutes < 10 )
	   {
		   text = new StringBuffer().append( text ).append( "." ).append( String.valueOf( fractionOf( total, decimals ))).toString();
	   }

	   copyString( buffer, 0, text );
   }

   public static byte clearBits( byte flags, int mask )
   {
	   return(( byte )( flags & ~mask ));
   }

   static boolean testBits( byte flags, int mask )
   {
	   if((( 255 & ( flags & mask )) != 0 ))
	   {
		   return( true );
	   }

	   return( false );
   }

   public static boolean isPast( Rect2 bounds, int dx, int dy, Rect2 other )
   {
	   if( dx < 0 )
	   {
		   if( other.left < bounds.left )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( dx > 0 )
	   {
		   if( other.left > bounds.left )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( dy < 0 )
	   {
		   if( other.top < bounds.top )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( dy > 0 )
	   {
		   if( other.top > bounds.top )
		   {
			   return( true );
		   }

		   return( false );
	   }

	   return( false );
   }

   public static boolean isBehind( Rect2 bounds, int dx, int dy, Rect2 other )
   {
	   if( dx < 0 )
	   {
		   if( other.left > bounds.left )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( dx > 0 )
	   {
		   if( other.left < bounds.left )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( dy < 0 )
	   {
		   if( other.top > bounds.top )
		   {
			   return( true );
		   }

		   return( false );
	   }
	   else if( dy > 0 )
	   {
		   if( other.top < bounds.top )
		   {
			   return( true );
		   }

		   return( false );
	   }

	   return( false );
   }

   public static int wrapIndex( int current, int step, int origin, int count, boolean isWrapping )
   {
	   int max = origin + count - 1;
	   current += step;

	   if( isWrapping )
	   {
		   current = (( current - origin ) % count ) + origin;

		   if( current < origin )
		   {
			   current += count;
		   }
	   }
	   else
	   {
		   if( current < origin )
		   {
			   current = origin;
		   }

		   if( current > max )
		   {
			   current = max;
		   }
	   }

	   return( current );
   }

   public static int dirX( int direction )
   {
	   if( direction == 3 )
	   {
		   return( -1 );
	   }
	   else if( direction == 4 )
	   {
		   return( 1 );
	   }

	   return( 0 );
   }

   public static int dirY( int direction )
   {
	   if( direction == 1 )
	   {
		   return( -1 );
	   }
	   else if( direction == 2 )
	   {
		   return( 1 );
	   }

	   return( 0 );
   }
}
