/*
 * Loads one skin image on the first load call only; failures become RuntimeException.
 */
import javax.microedition.lcdui.Image;

class LazyImage {

	Image resource = null;
	boolean loaded = false;

	final void load() {
		if (!loaded)	{
			try	{
				resource = Image.createImage( Skin.getImagePath( 125 ) );
				loaded = true;
			} catch( Exception e ) {
				throw new RuntimeException();
			}
		}
	}
}
