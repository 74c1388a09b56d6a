package unnamed;

import javax.microedition.lcdui.Image;

/** Loads PNG images from the jar. No cache: callers free memory by dropping their references. */
public class ImageLoader {
	/** The image at the resource path, or null (the path is printed) when it cannot be loaded. */
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (Throwable e) {
			System.out.println("no image " + path);
			return null;
		}
	}
}
