import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// PopupBox.java - a popup, shown in form of rectangle with text lines.
// Supports list mode and view mode.
public class PopupBox {

	
	public static Image icons;
	public String title;
	public String[] labels;
	public int[] items;
	public int selected;
	public int cursorRow;
	public int visibleRows;
	public int visibleCount;
	public int scrollOffset;
	/* Box coordinates and size. Assume 128x128! */
	public int left;
	public int top;
	public int width;
	public int height;

	public int animStep;	// animation step counter
	// Text lines stored in here.
	public String[] lines;
	public String tip;
	public int tipY;
	public int tipWidth;
	// Desired wrap width.
	public int wrapWidth = 96;
	public int lineCount;
	public int backColor;
	public int borderColor;
	public int style;
	public int blink;
	
	
	static {
		icons = GameScreen.cropImage(GameScreen.loadImage("/ui.png"), new int[]{180, 0, 12, 12});
	}
	
	public PopupBox(String title, String[] items, int style) {
		this.title = title;
		if (style == 0) {
			setItems(items, null, items.length);
			left = (128 - this.width) / 2;
			this.top = (128 - this.height) / 2;
		}
	}
	
	public void setItems(String[] labels, int[] values, int rows) {
		this.labels = labels;
		this.items = values;
		this.visibleRows = rows;
		int minWidth = 20;
		if (this.title != null) {
			minWidth = GameScreen.font.stringWidth(this.title);
		}
		if (labels != null)
		{
			for (int i = 0; i < labels.length; ++i)
			{
				int width = GameScreen.font.stringWidth(labels[i].toString());
				if (width > minWidth) {
					minWidth = width;
				}
			}
		}
		this.width = minWidth + 7 + 7;
		this.height = 4 + (GameScreen.font.getHeight() + 2) * rows + 4;
		if (labels != null) {
			this.visibleCount = (rows < labels.length) ? rows : labels.length;
		} else {
			this.visibleCount = rows;
		}
		this.cursorRow = 0;
		this.selected = 0;
		this.scrollOffset = 0;
		
	}
	
	public void update() {
		if (this.labels == null || this.labels.length == 0) {
			return;
		}
		if (GameScreen.isKeyHeld(0x1000)) { // previous item
			--this.selected;
			--this.cursorRow;
			if (this.cursorRow < 0) {
				this.cursorRow = 0;
			}
			if (this.selected < 0) {
				this.selected = this.labels.length - 1;
				// Wrapping to the last item puts the cursor on the bottom row, which gives offset
				// length - visibleCount.
				this.cursorRow = this.visibleCount - 1;
			}
			// scrollOffset is the index of the first visible item, and it keeps selected on screen
			// row cursorRow.
			if (this.selected >= this.cursorRow) {
				this.scrollOffset = this.selected - this.cursorRow;
			}
		}
		if (GameScreen.isKeyHeld(0x2000)) { // next item
			++this.selected;
			++this.cursorRow;
			if (this.cursorRow > this.visibleCount - 1) {
				this.cursorRow = this.visibleCount - 1;
			}
			if (this.selected > this.labels.length - 1) {
				this.selected = 0;
				this.cursorRow = 0;
			}
			if (this.selected >= this.cursorRow) {
				this.scrollOffset = this.selected - this.cursorRow;
			}
		}
	}
	
	public void drawList(Graphics g) {
		final int x = this.left + this.width / 2;
		int y = this.top + 5;
		if (this.title != null) {
			g.setColor(255);
			g.drawString(this.title, x, y - 20, Graphics.TOP | Graphics.HCENTER);
		}
		GameScreen.drawPanel(g, this.left, this.top, this.width + 5, this.height, 0x9999BB, 0x222255);
		if (this.labels == null || this.labels.length == 0) {
			g.drawString("\uff0d\uff0d", this.left + this.width / 2 + 1, this.top + 5, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setColor(0x9999BB);
		g.drawRect(this.left + this.width - 1, this.top + 2, 3, this.height - 4);
		// The scrollbar thumb is proportional to the selection. With inner height 56 and 8 items,
		// selected 3 spans 21 to 28 px.
		int startPos = (this.height - 4) * this.selected / this.visibleCount;
		int endPos = (this.height - 4) * (this.selected + 1) / this.visibleCount;
		if (this.visibleRows < this.labels.length) {
			startPos = (this.height - 4) * this.selected / this.labels.length;
			endPos = (this.height - 4) * (this.selected + 1) / this.labels.length;
		}
		g.setColor(0x0A345699);
		g.fillRect(this.left + this.width - 1, this.top + 2 + startPos, 3, endPos - startPos);
		g.setColor(0xBBBBBB);
		for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
			g.drawString(this.labels[i].toString(), x, y + 14 * (i - this.scrollOffset), Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0x0A345699);
		// The highlight is drawn over the rows, so the selected item is redrawn in white on top of
		// it.
		g.fillRoundRect(this.left + 4, y - 1 + 14 * this.cursorRow, this.width - 4 - 4, 14, 4, 4);
		g.setColor(0xFFFFFF);
		g.drawString(this.labels[this.selected].toString(), this.left + this.width / 2, y + 14 * this.cursorRow, Graphics.TOP | Graphics.HCENTER);
	}
	
	// Creates an empty message box; content is set with setLines or wrapText.
	public PopupBox(int style) {
		this.style = style;
		this.backColor = 0xB0FFFFFF;
		this.borderColor = 0x0;
	}
	
	// Creates a 1-line tip and places it and the box around the given point.
	public void showTip(String message, int x, int y) {
		 this.tipWidth = 3 + (3 + GameScreen.font.stringWidth(message));
		 this.tip = message;
		 int lineHeight = GameScreen.font.getHeight();
		 // Put the tip and box above the point when they fit. With height 40, lineHeight 12 and
		 // y 80, tipY = 23 and top = 38, so the box ends 2 px above the point. Otherwise they
		 // go 16 px below it. height and width must already be set through setLines or wrapText.
		 if (y > this.height + lineHeight + 5) {
			 this.tipY = y - this.height - lineHeight - 5;
			 this.top = this.tipY + lineHeight + 3;
		 } else {
			 this.tipY = y + 16;
			 this.top = this.tipY + lineHeight + 3;
		 }
		 this.left = x - width / 2;
		 // Keep the box inside the 128-pixel-wide screen.
		 if (this.left < 0)
			 left = 0;
			if (this.left + this.width > 127)
				left = 128 - width - 1;
	}
	
	// Sets the lines and sizes the box to fit them.
	public void setLines(String[] ln) {
		this.lineCount = ln.length;
		this.lines = ln;
		int maxLen = 0; int lineWidth;
		for (int i = 0;  i < this.lineCount;  ++i) {
			lineWidth = GameScreen.font.stringWidth(ln[i]);
			if (lineWidth > maxLen)
				maxLen = lineWidth;
		}
		this.width = 3 + maxLen + 3;
		this.height = 3 + (1 + GameScreen.font.getHeight()) * this.lineCount;
		if (this.style == 1) {
			this.left = (128 - this.width) / 2;
			this.top = (128 - this.height) / 2;
		}
		// Start the pop-in inset at two fifths of the smaller side. For a 60x40 box that is
		// min(24, 16) = 16. drawPopup then steps it 11, 6, 1, and 1 snaps to 0.
		this.animStep = this.width * 2 / 5;
		if (this.animStep > this.height * 2 / 5)
			this.animStep = this.height * 2 / 5;
	}

	
	// Wraps given text to wrapWidth pixels and creates array of lines. Adjusting size of box.
	public void wrapText(String message) {
		// Start with empty text.
		this.lines = null;
		this.lineCount = 0;
		// Hope no more than 10 lines.
		String[] buf = new String[10];

		StringBuffer sb = new StringBuffer();
		// Width of the current line in pixels.
		int lineWidth;
		// Index of character that will be added.
		int lastPos = 0;
		while (lastPos < message.length()) {
			sb.append(message.charAt(lastPos));
			lineWidth = GameScreen.font.stringWidth(sb.toString());
			++lastPos;
			// Wrap out when char didn't fit.
			if (lineWidth > wrapWidth) {
				// Rolls back from this char.
				--lastPos;
				sb.setLength(sb.length() - 1);
				buf[this.lineCount] = sb.toString();
				// New buffer will start.
				sb = new StringBuffer();
				++this.lineCount;
			}
			// Add out buffers if last char is processed.
			if (lastPos == message.length() && sb.length() > 0) {
				buf[this.lineCount] = sb.toString();
				++this.lineCount;
			}
		} // while
		// Apply the text.
		this.lines = new String[this.lineCount];
		for (int i = 0;  i < lineCount;  ++i) {
			this.lines[i] = buf[i];
		}
		// Recompute the box size and the pop-in animation for the wrapped lines.
		setLines(this.lines);
	}
	
	public void draw(Graphics g) {
		if (this.animStep > 0) {
			this.animStep -= 5;
		}
		// Steps of 5 rarely land exactly on 0, so small leftovers, including negative ones such as
		// 3 - 5 = -2, snap to 0. This means the animation always ends.
		if (Math.abs(this.animStep) < 3) {
			this.animStep = 0;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.setARGBColor(this.backColor);
		// Main box.
		g.fillRoundRect(this.left + animStep, this.top + animStep, this.width - (animStep << 1), this.height - (animStep << 1), 10, 10);
		g.setColor(this.borderColor);
		g.drawRoundRect(this.left + animStep, this.top + animStep, this.width - (animStep << 1), this.height - (animStep << 1), 10, 10);
		// Wait for pop-in animation.
		if (this.animStep != 0) {
			return;
		}
		int h = GameScreen.font.getHeight() + 1;
			if (this.style == 0) {
				// Message text and a tip.
				for (int i = 0;  i < this.lineCount;  ++i) {
					g.drawString(this.lines[i], this.left + 4, this.top + 2 + i * h, Graphics.TOP | Graphics.LEFT);
				}
				if (this.tip != null) {
					int tipH = h + 2;
					dg.setARGBColor(0xB0FFFFAA);
					g.fillRoundRect(this.left, this.tipY, this.tipWidth, tipH, 6, 6);
					g.setColor(this.borderColor);
					g.drawRoundRect(this.left, this.tipY, this.tipWidth, tipH, 6, 6);
					g.drawString(this.tip, this.left + 4, this.tipY + 2, Graphics.TOP | Graphics.LEFT);
				}
				// Icon at the bottom right corner.
				g.drawImage(icons, this.left + this.width - icons.getWidth(), this.top + this.height - blink, Graphics.TOP | Graphics.LEFT);
			} else {
				for (int i = 0;  i < this.lineCount;  ++i) {
					// 64 is the horizontal centre of the assumed 128-pixel screen.
					g.drawString(this.lines[i], 64, this.top + 2 + i * h, Graphics.TOP | Graphics.HCENTER);
				}
				g.drawImage(icons, this.left + (this.width - icons.getWidth()) / 2, this.top + this.height - blink, Graphics.TOP | Graphics.LEFT);
			}
			// Bob cursor on message wait.
			blink += 4;
			if (blink == 8) blink = 0;
	}
	
}
