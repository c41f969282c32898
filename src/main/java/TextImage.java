/*
 * Holds a rendered text bitmap and the inline icon tags found while rendering it, and paints both
 * at a given position. Tag boxes are relative to the image's top-left corner, so paint shifts them
 * by x and y, then draws the highlight, the underlay and finally the sprite over the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextImage
{
   Image image;
   Vector icons = new Vector();

   final void paint(Graphics g, int x, int y, Rect2 clip)
   {
      if(clip != null)
      {
         Rect2 visible = new Rect2(x, y, image.getWidth(), image.getHeight());
         visible.intersection(clip, visible);

         if(visible.width > 0 && visible.height > 0)
         {
            // Only the part of the image inside clip is drawn, with the source offset taken
            // relative to the image origin.
            g.drawRegion(image, visible.left - x, visible.top - y, visible.width, visible.height, 0, visible.left, visible.top, Graphics.TOP | Graphics.LEFT);
         }
      }
      else
      {
         g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }

      for(int index = 0; index < icons.size(); ++index)
      {
         GlyphSpec tag = (GlyphSpec) icons.elementAt(index);
         Rect2 bounds = new Rect2(tag.box);
         bounds.left += x;
         bounds.top += y;

         if(tag.flags == 1)
         {
            // Highlight box around the tag
            Rect2 box = new Rect2(bounds);
            box.inset(-1, -1);
            int thickness = 1;
            int color = 16777130;
            // Fills the box minus its top and bottom rows; the loop then draws those rows one
            // pixel shorter at each end, leaving the four corners unpainted.
            Rect2 bar = new Rect2(box.left, box.top + 1, box.width, box.height - 2);
            Util.fillClipped(g, bar, color, clip);
            bar.set(box.left + 1, box.top, box.width - 2, 1);

            for(int i = 0; i < thickness; ++i)
            {
               bar.top = box.top;
               Util.fillClipped(g, bar, color, clip);
               bar.top += box.height - 1;
               Util.fillClipped(g, bar, color, clip);
               bar.width += 2;
            }
         }

         if(tag.underlay != null)
         {
            // The underlay is drawn first so that the sprite lands on top of it.
            tag.underlay.drawClipped(g, tag.underlayFrame, bounds, clip);
         }

         if(tag.sprite != null)
         {
            tag.sprite.drawClipped(g, tag.spriteFrame, bounds, clip);
         }
      }
   }
}
