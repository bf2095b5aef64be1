/*
 * String labels BANANA, ORANGE and PINEAPPLE, plus two int arrays that each hold the same
 * dashboard drawable id twice.
 */
package ph.torvanix.buddee;

public class Constants {

    public static final String BANANA = "Home";
    public static final String ORANGE = "Rest House";
    public static final String PINEAPPLE = "Pineapple";

    public static final int[] bananaImages = new int[] {R.drawable.ac_icon_dashboard, R.drawable.ac_icon_dashboard};
    public static final int[] orangeImages = new int[] {R.drawable.ac_icon_dashboard, R.drawable.ac_icon_dashboard};
}
