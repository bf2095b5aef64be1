package ph.torvanix.buddee.ble;

/**
 * Checks used on values read back from a plug.
 */
public class Utils {

    /**
     * True when the text is non-null and every character is printable ASCII (0x20 to 0x7E). A
     * value decrypted with the wrong PIN is almost never printable.
     */
    public static boolean isAsciiPrintable(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }
}
