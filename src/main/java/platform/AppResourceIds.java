/*
 * Holds one public static int, named for an accent color resource, that any code can read or
 * reassign.
 */
package platform;

public abstract class AppResourceIds {
    public static  int accentColorRes = 0x7f060028;
}
