// Stand-in for Firebase Auth's multi-factor sign-in request.
package unnamed;

public final class MfaSignInRequest extends AuthRequest {
    public final FactorAssertion assertion;
    public final String pendingToken;
    public final String tenantId;

    public MfaSignInRequest(FactorAssertion assertion, String pendingToken, String tenantId) {
        this.assertion = assertion;
        this.pendingToken = pendingToken;
        this.tenantId = tenantId;
    }
}
