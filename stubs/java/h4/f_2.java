// Stand-in for Google Play services' task success listener.
package h4;

public interface f_2<T> {
    void a(T result);
}
