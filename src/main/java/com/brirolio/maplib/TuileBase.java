package com.brirolio.maplib;

/**
 * A tile by its zoom and x, y numbers only, as Tuiles loads them.
 */
public class TuileBase extends Tuile {
    /**
     * Only the fields inherited from Tuile are set here.
     */
    public TuileBase(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }
}
