/*
 * Holds a tutorial image id with its title and text strings, set by the constructor.
 */
package ro.daldalio.virtualcard.data;

public class TutorialImage
{
	public int imageId;
	public String imageTitle;
	public String imageText;

	public TutorialImage( int _id, String _title, String _text ) {
		super();
		imageId = _id;
		imageTitle = _title;
		imageText = _text;
	}
}
