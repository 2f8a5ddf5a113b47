/*
 * Requires each subclass of this snapshot node to supply its parent node and path string.
 */
package unnamed;

public abstract class AbstractSnapshot extends SnapshotNode {
    public static final int DEFAULT_MODE = 0;

    public abstract SnapshotNode getParent();

    public abstract String getPath();
}
