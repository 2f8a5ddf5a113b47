// Stand-in for the Firebase Auth plugin's phone assertion message from Dart.
package unnamed;

public final class AssertionData {
    public final String verificationId;
    public final String code;

    public AssertionData(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
