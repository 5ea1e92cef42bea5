import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A boxed column of rows: a menu whose selection moves with up/down, or a text panel that scrolls
 * (selectable false, or style 2 for message pages). The ten-argument form wraps each item beside
 * an icon cell. The box is always centred horizontally; alignCenter also centres it vertically.
 */
public class MenuPanel {
    public int selection;
    /** Frames drawn since the last selection change or refresh. */
    public int ticks;
    public int textColor;
    public int x;
    public int y;
    /** Width of the text area; the box adds inset on each side. */
    public int width;
    /** Row height. */
    public int rowHeight;
    /** Horizontal margin inside the box. */
    public int inset;
    /** Row 0 starts at y + rowOffset. */
    public int rowOffset;
    public boolean autoScroll;
    /** Pixels scrolled per update when autoScroll is set. */
    public int scrollStep = 1;
    public boolean selectable = true;
    public boolean showCursor = true;
    public boolean showFrame = true;
    /** Fills the frame drawn from the panel image with the interior tiles. */
    public boolean framed = true;
    public boolean blocking;
    public boolean closable;
    public int style;
    public boolean leadingBlank;
    /** Extra pixels below each row. */
    public int lineGap;

    private final String[] items;
    private String[][] lines;
    private final Image icons;
    private final Image image;
    private final int visibleRows;
    private final int iconCell;
    /** Scroll position: content pixel shown at the top of the window. */
    private int top;
    private boolean centred;
    private boolean visible = true;

    /**
     * One row per item; image is the 3x3 frame image or null. The x argument is unused, as the box
     * is centred.
     */
    public MenuPanel(String[] items, Image image, int x, int y, int visibleRows, int width, int rowHeight) {
        this(items, null, image, x, y, visibleRows, width, rowHeight, 0, 0);
    }

    /**
     * Items are wrapped to width - iconCell beside a square iconCell cell showing frame i of icons.
     */
    public MenuPanel(String[] items, Image icons, Image image, int x, int y, int visibleRows, int width, int rowHeight, int iconCell, int color) {
        this.items = items;
        this.icons = icons;
        this.image = image;
        this.y = y;
        this.visibleRows = visibleRows;
        this.width = width;
        this.rowHeight = rowHeight;
        this.iconCell = iconCell;
        textColor = color;
        measure();
    }

    /** Wraps the items (icon form only) and positions the box; keeps selection and scroll. */
    public void measure() {
        lines = new String[items.length][];
        // wrapText lets a line run up to one character past its limit
        int wrap = width - iconCell - ScreenCanvas.smallFont.charWidth('\u4e00');
        for (int i = 0; i < items.length; i++) {
            lines[i] = iconCell > 0 ? GameScreen.wrapText(items[i], wrap) : new String[] {items[i]};
        }
        place();
    }

    /** Scrolls back to the top, keeping the selection in view, and clears ticks. */
    public void refresh() {
        ticks = 0;
        top = 0;
        if (isMenu()) {
            showSelection();
        }
    }

    public void alignCenter() {
        centred = true;
        place();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMargin(int marginX, int marginY) {
        inset = marginX;
        rowOffset = marginY;
        place();
    }

    /** Up (1, 50) and down (2, 56) move the selection with wrap-around, or scroll text one row. */
    public void onKey(int key) {
        int d = key == 1 || key == Canvas.KEY_NUM2 ? -1 : key == 2 || key == Canvas.KEY_NUM8 ? 1 : 0;
        if (d == 0) {
            return;
        }
        if (isMenu()) {
            int next = (selection + d + items.length) % items.length;
            if (next != selection) {
                selection = next;
                ticks = 0;
            }
            showSelection();
        } else {
            scrollTo(top + d * (rowHeight + lineGap));
        }
    }

    public int getSelection() {
        return selection;
    }

    public void update() {
        if (autoScroll) {
            scrollTo(top + scrollStep);
        }
    }

    /** Box height: the row window plus the top and bottom margins. */
    public int totalHeight() {
        return visibleRows * (rowHeight + lineGap) + 2 * rowOffset;
    }

    public void draw(Graphics g) {
        ticks++;
        if (!visible) {
            return;
        }
        int fh = g.getFont().getHeight();
        int w = width + 2 * inset;
        int h = totalHeight();
        int win = y + rowOffset;
        int view = h - 2 * rowOffset;
        boolean light = (textColor >> 16 & 255) + (textColor >> 8 & 255) + (textColor & 255) > 384;
        if (showFrame) {
            // The frame image goes around the plain box, which keeps the text readable on any image.
            if (image != null) {
                GameScreen.drawFramedPanel(g, image, x - 4, y - 4, w + 8, h + 8, framed);
            }
            g.setColor(light ? 0x202838 : 0xF0E6C8);
            g.fillRect(x, y, w, h);
            g.setColor(light ? 0xFCCBA6 : 0x604020);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setClip(0, win, ScreenCanvas.screenWidth, view);
        int ry = win - top;
        for (int i = 0; i < items.length; i++) {
            int itemHeight = rowSize(i) - lineGap;
            if (ry + itemHeight > win && ry < win + view) {
                if (i == selection && isMenu()) {
                    g.setColor(light ? 0x805020 : 0xFFC040);
                    g.fillRect(x + 2, ry, w - 4, itemHeight);
                    g.setColor(light ? 0xFFE080 : 0xA00000);
                    g.drawRect(x + 2, ry, w - 5, itemHeight - 1);
                    if (showCursor) {
                        g.setColor(0xFFC040);
                        g.fillTriangle(x - 7, ry + (itemHeight >> 1) - 4, x - 7, ry + (itemHeight >> 1) + 4, x - 3, ry + (itemHeight >> 1));
                    }
                }
                String[] itemLines = lines[i];
                int tx = x + inset;
                int ty = ry + (itemHeight - itemLines.length * fh) / 2;
                if (iconCell > 0) {
                    tx += iconCell;
                    if (icons != null) {
                        int iconSize = Math.min(icons.getWidth(), icons.getHeight());
                        int cols = icons.getWidth() / iconSize;
                        if (i < cols * (icons.getHeight() / iconSize)) {
                            g.drawRegion(icons, i % cols * iconSize, i / cols * iconSize, iconSize, iconSize, 0, x + inset + (iconCell - iconSize) / 2, ry + (itemHeight - iconSize) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (2 * itemHeight >= 5 * fh) {
                    ty = ry + ((itemHeight >> 1) - fh) / 2;
                }
                g.setColor(textColor);
                for (int j = 0; j < itemLines.length; j++) {
                    if (iconCell == 0 && isMenu()) {
                        g.drawString(itemLines[j], x + (w >> 1), ty, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(itemLines[j], tx, ty + j * fh, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            ry += itemHeight + lineGap;
        }
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
        if (showFrame) {
            g.setColor(0xFFC040);
            int cx = x + (w >> 1);
            int t = Math.max(y, 6);
            if (top > 0) {
                g.fillTriangle(cx - 4, t - 2, cx + 4, t - 2, cx, t - 6);
            }
            if (top < contentTop(items.length) - view) {
                g.fillTriangle(cx - 4, y + h + 1, cx + 4, y + h + 1, cx, y + h + 5);
            }
        }
    }

    private boolean isMenu() {
        return selectable && style != 2;
    }

    private void place() {
        x = (ScreenCanvas.screenWidth - width) / 2 - inset;
        if (centred) {
            y = (ScreenCanvas.screenHeight - totalHeight()) / 2;
        }
    }

    /** Pitch of item i: one row, or in the icon form the taller of a row and its wrapped lines. */
    private int rowSize(int i) {
        int size = rowHeight;
        if (iconCell > 0) {
            size = Math.max(size, lines[i].length * ScreenCanvas.smallFont.getHeight());
        }
        return size + lineGap;
    }

    /** Content offset of item i (of the content end when i is the item count). */
    private int contentTop(int i) {
        int t = 0;
        while (--i >= 0) {
            t += rowSize(i);
        }
        return t;
    }

    private void scrollTo(int t) {
        top = Math.max(0, Math.min(t, contentTop(items.length) - visibleRows * (rowHeight + lineGap)));
    }

    private void showSelection() {
        int t = contentTop(selection);
        top = Math.min(t, Math.max(top, t + rowSize(selection) - lineGap - visibleRows * (rowHeight + lineGap)));
    }
}
