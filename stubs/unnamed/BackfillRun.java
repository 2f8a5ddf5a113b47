// Stand-in for one run of Cloud Firestore's index backfill, with its document budget.
package unnamed;

public final class BackfillRun {
    public final Backfiller backfiller;
    public final Backfiller owner;
    public final int maxDocumentsToProcess;

    public BackfillRun(Backfiller backfiller, Backfiller owner, int maxDocumentsToProcess) {
        this.backfiller = backfiller;
        this.owner = owner;
        this.maxDocumentsToProcess = maxDocumentsToProcess;
    }
}
