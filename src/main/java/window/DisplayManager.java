// window.DisplayManager (SplashActivity's name) is display.DisplayManager.
package window;

public class DisplayManager extends display.DisplayManager {
}
