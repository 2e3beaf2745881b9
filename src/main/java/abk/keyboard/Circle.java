package abk.keyboard;

/**
 * One braille dot of a touch view: its centre, its radius and whether it is drawn highlighted.
 */
class Circle {
    float x, y, radius;
    boolean highlight;

    Circle(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }
}
