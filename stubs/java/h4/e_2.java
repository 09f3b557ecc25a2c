// Stand-in for Google Play services' task failure listener.
package h4;

public interface e_2 {
    void e(Exception exception);
}
