// Stand-in for Firebase Auth's TotpMultiFactorAssertion.
package unnamed;

public final class TotpFactorAssertion extends FactorAssertion {
}
