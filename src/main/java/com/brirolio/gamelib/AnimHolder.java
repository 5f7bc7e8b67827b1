/*
 * Holds an animation string, a tag and a count starting at zero.
 */
package com.brirolio.gamelib;

public class AnimHolder {
    public int count;
    public String anim;
    public String tag;
    public AnimHolder() {
        count=0;
    }
}
