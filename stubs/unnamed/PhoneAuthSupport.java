// Stand-in for Firebase Auth's phone sign-in setup; nothing to prepare here.
package unnamed;

public final class PhoneAuthSupport {
    private PhoneAuthSupport() {}

    public static void ensureReady() {}
}
