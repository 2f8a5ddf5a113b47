// Stand-in for Cloud Firestore's SnapshotVersion: a point in time, ordered.
package unnamed;

public final class Version implements Comparable<Version> {
    public static final Version NONE = new Version(0);

    public final long time;

    public Version(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(Version other) {
        return Long.compare(time, other.time);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && ((Version) other).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }

    @Override
    public String toString() {
        return "Version(" + time + ")";
    }
}
