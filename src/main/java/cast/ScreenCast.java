// cast.ScreenCast (BoatHuaweiActivity's name) is display.DisplayManager.
package cast;

public class ScreenCast extends display.DisplayManager {
}
