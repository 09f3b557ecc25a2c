// Stand-in for Google Play services' task (h4.i_2): a task that is already complete, with a result
// or an exception. Listeners added to it run at once, on the caller's thread.
package h4;

import android.app.Activity;

public class i_2<T> {
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Whether the task succeeded. */
    public boolean p() {
        return exception == null;
    }

    /** The exception of a failed task, or null. */
    public Exception k() {
        return exception;
    }

    /** The result; a failed task throws. */
    public T l() {
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    /** The result; a failure of the given type is thrown as it is. */
    public <X extends Throwable> T m(Class<X> type) throws X {
        if (type.isInstance(exception))
            throw type.cast(exception);
        return l();
    }

    /** Adds a completion listener; the stand-in's tasks are complete, so it runs now. */
    public i_2<T> b(Activity activity, d_2<T> listener) {
        return c(listener);
    }

    public i_2<T> c(d_2<T> listener) {
        listener.a(this);
        return this;
    }

    /** Adds a success listener. */
    public i_2<T> g(f_2<T> listener) {
        if (p())
            listener.a(result);
        return this;
    }

    /** Adds a failure listener. */
    public i_2<T> e(e_2 listener) {
        if (!p())
            listener.e(exception);
        return this;
    }
}
