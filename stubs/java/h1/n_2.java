// Stand-in for Facebook login's authorization exception.
package h1;

public class n_2 extends r_2 {
    public n_2(String message) {
        super(message);
    }
}
