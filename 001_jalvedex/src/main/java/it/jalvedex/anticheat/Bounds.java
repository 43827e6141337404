/*
 * Holds an immutable rectangle given by four edge coordinates, read through getters that ignore
 * their Object array argument, plus one static tag string shared by every instance.
 */
package it.jalvedex.anticheat;

public class Bounds {

    private final double left;
    private final double top;
    private final double right;
    private final double bottom;
    /**
     * Class-wide, not per instance; the static block below only overwrites it when it is already
     * non-null, so it starts out null.
     */
    private static String tag;

    static {
        if(getTag() != null) {
            setTag("");
        }
    }

    public Bounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double getLeft(Object[] vals) {
        return this.left;
    }

    public double getTop(Object[] vals) {
        return this.top;
    }

    public double getRight(Object[] vals) {
        return this.right;
    }

    public double getBottom(Object[] vals) {
        return this.bottom;
    }

    public static void setTag(String _tag) {tag = _tag;}
    public static String getTag() {return tag;}

}
