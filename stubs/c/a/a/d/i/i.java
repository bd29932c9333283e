// Stand-in for the push SDK's task (the push token request). It is already complete and not
// successful: a listener is called at once, o() is false and k() has no result.
package c.a.a.d.i;

public class i<T> {

    public i<T> b(d_2<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean o() {
        return false;
    }

    public T k() {
        return null;
    }
}
