// Stand-in for Firebase Auth's PhoneAuthCredential.
package unnamed;

public final class PhoneCredential {
    public final String verificationId;
    public final String code;

    /**
     * phoneNumber, temporaryProof and autoCreate are dropped here, unlike PhoneAuthCredential,
     * which keeps them.
     */
    public PhoneCredential(String verificationId, String code, String phoneNumber, String temporaryProof, boolean autoCreate) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
