// Stand-in for RxJava's Consumer, under another name the app uses for it.
package callback;

public interface ResultListener<T> extends ResultCallback<T> {
}
