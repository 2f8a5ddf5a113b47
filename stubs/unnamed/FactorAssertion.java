// Stand-in for Firebase Auth's MultiFactorAssertion.
package unnamed;

public abstract class FactorAssertion {
}
