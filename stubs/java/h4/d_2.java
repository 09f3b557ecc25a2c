// Stand-in for Google Play services' task completion listener.
package h4;

public interface d_2<T> {
    void a(i_2<T> task);
}
