import javax.microedition.lcdui.Font;

public final class Fonts
{
	public static final Font defaultFont = Font.getFont(0, 1, 8);
	
	public static final Font smallFont;
	
	public static final Font largeFont;
	
	static
	{
		// The result of this call is discarded.
		Font.getFont(0, 0, 8);
		smallFont = Font.getFont(0, 1, 0);
		largeFont = Font.getFont(64, 1, 16);
	}
	
	public static final int lineHeightAdjust = defaultFont.getHeight() - 1;
	
	public static final int baselineCenter;
	
	private static final int baseline;
	
	public static final int wideCharWidth;
	
	static
	{
		// Width of one wide glyph, used as the full-width character size.
		wideCharWidth = defaultFont.stringWidth("宽");
		baseline = defaultFont.getBaselinePosition();
		// Baseline minus half the line height; with baseline 12 and height 15, adjust 14 gives 12
		// - 7 = 5.
		baselineCenter = baseline - (lineHeightAdjust >> 1);
	}
}
