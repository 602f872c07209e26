/*
 * Anchor subtype that adds a public Image to the inherited coordinates.
 */
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Anchor
{

	public Image image;


}
