/** A screen rectangle. */
public final class Rect {
    /**
     * TextBox.drawWrapped clips to it: (x, y) is the top-left corner, and width and height give
     * its size.
     */
    public int x, y, width, height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
