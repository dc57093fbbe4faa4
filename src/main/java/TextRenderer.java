import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: glyph i of chars stands in the image strip at the sum of the widths before it.
 * The metrics /<id>.font hold the line height on the first line and the glyph widths on the
 * second. Text may hold '\n'; an anchor places the whole block and aligns each line.
 * lastText to scrollPos are the state of a caption that sweeps when it is wider than its room;
 * scrollTime is when setLabel last set it.
 */
final class TextRenderer implements Drawable {
	int lineHeight;
	long scrollTime;
	boolean scrolling, scrollBack;
	int scrollOffset, scrollPos, lastWidth;
	String lastText;
	private Image glyphs;
	private String chars;
	private int[] widths, xs;
	private int spacing;

	TextRenderer(int imageId, int dataId, String chars, int spacing)
	{
		glyphs = Game.loadImage(imageId);
		this.chars = chars;
		this.spacing = spacing;
		int[][] metrics = Game.readNumbers("/" + dataId + ".font");
		lineHeight = metrics[0][0];
		widths = metrics[1];
		xs = new int[widths.length];
		for(int i = 1; i < xs.length; i++)
			xs[i] = xs[i - 1] + widths[i - 1];
	}

	private int glyph(char c)
	{
		return chars.indexOf(c);
	}

	private int advance(char c)
	{
		int i = glyph(c);
		return i < 0 ? lineHeight / 3 : widths[i] + spacing;
	}

	final void draw(Graphics g, String s, int x, int y, int anchor)
	{
		draw(g, s.toCharArray(), x, y, anchor);
	}

	final void draw(Graphics g, char[] s, int x, int y, int anchor)
	{
		if((anchor & Graphics.VCENTER) != 0)
			y -= measure(s) >> 1;
		else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= measure(s);
		for(int from = 0; from <= s.length; from++)
		{
			int w = lineWidth(s, from);
			int px = x;
			if((anchor & Graphics.HCENTER) != 0)
				px -= w >> 1;
			else if((anchor & Graphics.RIGHT) != 0)
				px -= w;
			for(; from < s.length && s[from] != '\n'; from++)
			{
				int i = glyph(s[from]);
				if(i >= 0)
					g.drawRegion(glyphs, xs[i], 0, widths[i], lineHeight, 0, px, y, Graphics.TOP | Graphics.LEFT);
				px += advance(s[from]);
			}
			y += lineHeight;
		}
	}

	/** Breaks s into lines no wider than width, at spaces where it can. */
	final char[] wrap(String s, int width)
	{
		StringBuffer out = new StringBuffer();
		int lineStart = 0;
		int lastSpace = -1;
		int w = 0;
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\n')
			{
				out.append(c);
				lineStart = out.length();
				lastSpace = -1;
				w = 0;
				continue;
			}
			out.append(c);
			w += advance(c);
			if(c == ' ')
				lastSpace = out.length() - 1;
			if(w > width && out.length() - 1 > lineStart)
			{
				if(lastSpace >= 0)
				{
					out.setCharAt(lastSpace, '\n');
					lineStart = lastSpace + 1;
				}
				else
				{
					out.insert(out.length() - 1, '\n');
					lineStart = out.length() - 1;
				}
				lastSpace = -1;
				w = lineWidth(out.toString().toCharArray(), lineStart);
			}
		}
		char[] r = new char[out.length()];
		out.getChars(0, r.length, r, 0);
		return r;
	}

	/** The height of the text in pixels. */
	final int measure(char[] s)
	{
		int lines = 1;
		for(int i = 0; i < s.length; i++)
			if(s[i] == '\n')
				lines++;
		return lines * lineHeight;
	}

	/** The width of the line that starts at from. */
	final int lineWidth(char[] s, int from)
	{
		int w = 0;
		for(int i = from; i < s.length && s[i] != '\n'; i++)
			w += advance(s[i]);
		return w;
	}

	final int stringWidth(String s)
	{
		return lineWidth(s.toCharArray(), 0);
	}

	/** Turns the sweep of the caption round at one of its ends. */
	final void reset()
	{
		scrollBack = !scrollBack;
	}

	/** Sets the caption and its room; it sweeps when it is wider than width. */
	final void setLabel(String s, int width)
	{
		if(!s.equals(lastText) || width != lastWidth)
		{
			scrollTime = -1L;
			scrolling = false;
			scrollOffset = 0;
			scrollBack = true;
			scrollPos = 0;
			if(stringWidth(s) > width)
			{
				scrolling = true;
				scrollOffset = stringWidth(s) - width;
			}
			lastWidth = width;
			lastText = s;
		}
		scrollTime = System.currentTimeMillis();
	}
}
