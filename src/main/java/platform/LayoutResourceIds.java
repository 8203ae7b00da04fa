/*
 * Groups public static int fields named for layout resources. Since none of them is final, any
 * code can read or reassign them. The class is abstract and declares no other members, and nothing
 * in it derives or checks the values.
 */
package platform;

public abstract class LayoutResourceIds {
    public static  int layoutCard = 0x7f0c0000;
    public static  int layoutDetail = 0x7f0c0001;
    public static  int layoutDialog = 0x7f0c0002;
    public static  int layoutFooter = 0x7f0c0003;
    public static  int layoutHeader = 0x7f0c0004;
    public static  int layoutButton = 0x7f0c0005;
    public static  int layoutMatch = 0x7f0c0006;
    public static  int layoutMenu = 0x7f0c0007;
    public static  int layoutOverlay = 0x7f0c0008;
    public static  int layoutPlayer = 0x7f0c0009;
    public static  int layoutRow = 0x7f0c000a;
    public static  int layoutSlot = 0x7f0c000b;
    public static  int layoutTable = 0x7f0c000c;
    public static  int layoutList = 0x7f0c0026;
    public static  int layoutItem = 0x7f0c0027;
    public static  int layoutPopup = 0x7f0c0032;
}
