// Stand-in for the push SDK's task completion listener.
package c.a.a.d.i;

public interface d_2<T> {

    void onComplete(i<T> task);
}
