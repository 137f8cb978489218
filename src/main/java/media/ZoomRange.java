/*
 * Immutable value of three longs, set once in the constructor with no check that start precedes
 * end.
 */
package media;

/**
 * One zoom level of the timeline: the selection it was made from (start to end, in
 * milliseconds) and the length of time the timeline then shows.
 */
public final class ZoomRange {
    public final long start;
    public final long end;
    public final long length;

    public ZoomRange(long start, long end, long length) {
        this.start = start;
        this.end = end;
        this.length = length;
    }
}
