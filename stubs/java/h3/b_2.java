// Stand-in for Google Play services' API exception, which a failed sign-in task holds.
package h3;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
