import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of equal frames, left to right and then row by row, drawn one frame at a time with its
 * top-left corner at the given point.
 */
public class FrameSprite extends Sprite {
    public FrameSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void draw(Graphics graphics, int x, int y) {
        this.setPosition(x, y);
        this.paint(graphics);
    }
}
