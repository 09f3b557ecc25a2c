// Stand-in for Facebook login's access token; it keeps the current one.
package h1;

public class a_2 {
    private static a_2 current;
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    public String m() {
        return token;
    }

    public static a_2 d() {
        return current;
    }

    public static void setCurrent(a_2 token) {
        current = token;
    }

    /** Whether a current token is there. */
    public static boolean o() {
        return current != null;
    }

    /** Refreshes the current token; with no server behind the stand-in it stays as it is. */
    public static void p() {
    }
}
