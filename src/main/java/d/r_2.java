/*
 * A static flag of the player library under the obfuscated build's name (which Jzvd flag it is
 * can't be told from its one use); cleared before a live stream plays.
 */
package d;

public class r_2 {
    public static boolean L;
}
