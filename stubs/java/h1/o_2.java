// Stand-in for Facebook login's callback.
package h1;

public interface o_2<T> {
    void onCancel();

    void b(r_2 error);

    void a(T result);
}
