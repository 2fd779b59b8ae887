/*
 * Creates the shared fonts once when the class loads, and derives the text metrics from the small
 * bold default font.
 */
import javax.microedition.lcdui.Font;

public final class Fonts
{
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	public static final Font mediumFont;
	
	public static final Font largeFont;
	
	static
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}
	
	public static final int lineHeightAdjust = defaultFont.getHeight() - 1;
	
	public static final int baselineCenter;
	
	private static final int baseline;
	
	public static final int wideCharWidth;
	
	static
	{
		wideCharWidth = defaultFont.stringWidth("宽");
		baseline = defaultFont.getBaselinePosition();
		// Raises the baseline by half of one less than the font height: with a height of 13, the
		// adjust is 12, and the result is the baseline minus 6.
		baselineCenter = baseline - (lineHeightAdjust >> 1);
	}
}
