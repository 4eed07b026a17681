/*
 * Keeps loaded images in a table by path so that repeat calls share one Image, and lets all of
 * them be dropped and later rebuilt from the remembered paths.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// images from the jar, loaded once per path
public final class ImageLoader {
	public static boolean released = false;
	private static final Hashtable cache = new Hashtable();
	private static final Vector dropped = new Vector();

	public static Image loadImage(String path) {
		Image image = (Image) cache.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
			} catch (IOException e) {
				return null;
			}
			cache.put(path, image);
		}
		return image;
	}

	// drops every image, keeping their paths for reloadCache
	public static void clearCache() {
		for (Enumeration paths = cache.keys(); paths.hasMoreElements(); ) {
			dropped.addElement(paths.nextElement());
		}
		cache.clear();
	}

	public static void reloadCache() throws IOException {
		// An IOException ends the loop before the list is emptied, so a later call retries every
		// path.
		for (int i = 0; i < dropped.size(); ++i) {
			String path = (String) dropped.elementAt(i);
			cache.put(path, Image.createImage(path));
		}
		dropped.removeAllElements();
	}
}
