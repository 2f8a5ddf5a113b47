package unnamed;

/**
 * The base of AbstractSnapshot.
 */
public abstract class SnapshotNode {
}
