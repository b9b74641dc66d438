// Stand-in for RxJava's Consumer, under another name the app uses for it.
package function;

public interface ResultConsumer<T> extends callback.ResultCallback<T> {
}
