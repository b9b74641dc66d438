// Stand-in for the SMS verification SDK's callback (cn.smssdk.EventHandler): the app subclasses it
// and gets every event through afterEvent.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
