// Stand-in for RxJava's Consumer, under the name the app uses for it.
package callback;

public interface ResultCallback<T> {
    void accept(T t) throws Exception;
}
