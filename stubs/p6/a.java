/*
 * Part of the stand-in for a shrunk runtime-permissions library (not served): one combined answer.
 */
package p6;

public final class a {
    /** Every permission asked for was granted. */
    public final boolean b;
    /** A refused permission should show its rationale, so it may be asked again. */
    public final boolean c;

    public a(boolean b, boolean c) {
        this.b = b;
        this.c = c;
    }
}
