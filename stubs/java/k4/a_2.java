// Stand-in for the in-app update library's install exception, with its error code.
package k4;

public class a_2 extends Exception {
    private final int errorCode;

    public a_2(int errorCode) {
        super("Install error " + errorCode);
        this.errorCode = errorCode;
    }

    public int c() {
        return errorCode;
    }
}
