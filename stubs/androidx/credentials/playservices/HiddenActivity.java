// Stand-in for the credentials library's hidden activity: only its static request code.
package androidx.credentials.playservices;

public final class HiddenActivity {
    public static int c;
}
