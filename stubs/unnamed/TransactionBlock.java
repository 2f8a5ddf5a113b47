// Stand-in for the data transport's database transaction body.
package unnamed;

public interface TransactionBlock {
    Object execute2();
}
