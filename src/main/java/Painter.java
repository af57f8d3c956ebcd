/*
 * Wraps a single Graphics object, fixing the anchors for plain text and image drawing and adding a
 * clipped sub-image copy and an RGB packer. drawImageRegion saves the caller's clip and puts it
 * back afterwards, so later drawing is unaffected.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    private Graphics graphics;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    public final void setColor(int argb) {
        this.graphics.setColor(argb);
    }

    public static int rgb(int red, int green, int blue) {
        // Each channel is masked to 8 bits before packing, so rgb(255, 128, 0) gives 0xFF8000 and
        // rgb(256, 0, 0) gives 0.
        return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    public final void drawText(String text, int x, int y) {
        // With a BOTTOM|LEFT anchor, y is the bottom edge of the text.
        this.graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawTextCentered(String text, int x, int y, int anchor) {
        // The anchor is passed through unchanged, so centring depends on the flags the caller
        // gives.
        this.graphics.drawString(text, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y) {
        this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageRegion(Image image, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        int oldX = this.graphics.getClipX();
        int oldY = this.graphics.getClipY();
        int oldW = this.graphics.getClipWidth();
        int oldH = this.graphics.getClipHeight();
        // Clips to the destination rectangle, then shifts the whole image so that source point
        // (srcX, srcY) lands on (dstX, dstY). For example, copying source (32,0) to (10,10) draws
        // the image at (-22,10).
        this.graphics.setClip(dstX, dstY, width, height);
        this.graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(oldX, oldY, oldW, oldH);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }
}
