// Stand-in for Facebook login's exception.
package h1;

public class r_2 extends RuntimeException {
    public r_2(String message) {
        super(message);
    }
}
