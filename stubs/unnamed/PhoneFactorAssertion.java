// Stand-in for Firebase Auth's PhoneMultiFactorAssertion.
package unnamed;

public final class PhoneFactorAssertion extends FactorAssertion {
    public final PhoneCredential credential;

    public PhoneFactorAssertion(PhoneCredential credential) {
        this.credential = credential;
    }
}
