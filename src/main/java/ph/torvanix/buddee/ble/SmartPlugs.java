/*
 * Keeps one shared object holding the list of known plugs, the plug currently being configured,
 * and color resource tables, along with an enum that maps characteristic names to GATT UUID
 * strings. Static helpers encrypt and decrypt plug payloads with AES in ECB mode without padding.
 * The key is a fixed prefix joined to the plug's serial number, so both directions need the same
 * serial. Encrypt helpers zero-fill the input up to the block length. Decrypt helpers return the
 * raw block, or read it as a little-endian int or as a string with trailing bytes stripped. Any
 * cipher failure is caught, printed and reported as null.
 */
package ph.torvanix.buddee.ble;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.SmartPlug;

public class SmartPlugs {

    public static SmartPlugs smartPlugs;

    /**
     * toString returns the UUID string rather than the constant name, so callers compare and parse
     * UUIDs through toString.
     */
    public enum plugCharacteristics {

        // Info
        MODEL("42544401-436F-6E63-6570-63696F6E5350"),
        SERIAL_NUMBER("42544402-436F-6E63-6570-63696F6E5350"),
        CC3200_SERIAL("42544403-436F-6E63-6570-63696F6E5350"),
        CC2451_SERIAL("42544404-436F-6E63-6570-63696F6E5350"),
        RF_HARDWARE("42544405-436F-6E63-6570-63696F6E5350"),
        POWER_BOARD_VERSION("42544406-436F-6E63-6570-63696F6E5350"),
        BLUETOOTH_MAC_ADDRESS("42544407-436F-6E63-6570-63696F6E5350"),
        WIFI_MAC_ADDRESS("42544408-436F-6E63-6570-63696F6E5350"),

        //Configuration
        WIFI_SSID("42544301-436F-6E63-6570-63696F6E5350"),
        WIFI_PASSWORD("42544302-436F-6E63-6570-63696F6E5350"),
        WIFI_AUTHENTICATION_TYPE("42544303-436F-6E63-6570-63696F6E5350"),
        CUSTOMER_ID("42544304-436F-6E63-6570-63696F6E5350"),
        DATETIME("42544305-436F-6E63-6570-63696F6E5350"),
        DEBUG_LEVEL("42544306-436F-6E63-6570-63696F6E5350"),
        SCHEDULE_AM("42544307-436F-6E63-6570-63696F6E5350"),
        SCHEDULE_PM("42544308-436F-6E63-6570-63696F6E5350"),
        SCHEDULE_TOGGLE("42544309-436F-6E63-6570-63696F6E5350"),
        IOT_IP("4254530A-436F-6E63-6570-63696F6E5350"),
        REALTIME_TOGGLE("4254430C-436F-6E63-6570-63696F6E5350"),

        //Status
        AUTHENTICATION_STATUS("42545301-436F-6E63-6570-63696F6E5350"),
        WIFI_STATE("42545302-436F-6E63-6570-63696F6E5350"),
        POWER_STATE("42545303-436F-6E63-6570-63696F6E5350"),
        INTERNET_CONNECTION("42545304-436F-6E63-6570-63696F6E5350"),
        ERROR_STATE("42545305-436F-6E63-6570-63696F6E5350"),
        LAN_IP("42545306-436F-6E63-6570-63696F6E5350"),
        REALTIME_DATA("42545307-436F-6E63-6570-63696F6E5350"),

        //Action
        SHOW_YOURSELF("42544101-436F-6E63-6570-63696F6E5350"),
        TOGGLE_POWER("42544102-436F-6E63-6570-63696F6E5350"),
        FACTORY_RESET("42544103-436F-6E63-6570-63696F6E5350"),
        CONFIG_UPDATE("42544104-436F-6E63-6570-63696F6E5350"),

        // Notification
        NOTIFY_VALUE_CHANGE("42544E01-436F-6E63-6570-63696F6E5350");


        private final String text;

        private plugCharacteristics(final String text) {
            this.text = text;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * Eight entries that repeat the same four colors twice. plugColors2 holds the matching "B"
     * variant at each index.
     */
    public int[] plugColors = {R.color.plugColorOne, R.color.plugColorTwo,
            R.color.plugColorFour, R.color.plugColorFive,
            R.color.plugColorOne, R.color.plugColorTwo,
            R.color.plugColorFour, R.color.plugColorFive};

    public int[] plugColors2 = {R.color.plugColorOneB, R.color.plugColorTwoB,
            R.color.plugColorFourB, R.color.plugColorFiveB,
            R.color.plugColorOneB, R.color.plugColorTwoB,
            R.color.plugColorFourB, R.color.plugColorFiveB};

    /**
     * Two entries, the base and the "B" variant of the disconnected color, mirroring the two
     * parallel tables above.
     */
    public int[] disconnectedColors = {R.color.plugColorThree, R.color.plugColorThreeB};

    public int gctr = 0;

    public ArrayList<SmartPlug> bleDevices = new ArrayList<SmartPlug>();

    public SmartPlug configureModel;

    /**
     * The private constructor means the only way to get an instance is getInstance.
     */
    private SmartPlugs() { }

    /**
     * The key is this prefix plus the serial number. Its UTF-8 length must be 16, 24 or 32 bytes,
     * or Cipher.init throws InvalidKeyException and the helper returns null.
     */
    static String ENCRYPTION_SECRET_PREFIX = "abcdefghij";

    @Deprecated
    public static String onHex = "9E3B5320620F45C25605E577D24EC10C";

    @Deprecated
    public static String offHex = "459D34B7B4097633A6CE181316EFB2E2";

    /**
     * Get a singleton of this class.
     */
    public static SmartPlugs getInstance() {
        // The instance is created on the first call and the same one is returned afterwards, so
        // bleDevices and configureModel are shared by every caller.
        if (smartPlugs != null) {
            return smartPlugs;
        } else {
            smartPlugs = new SmartPlugs();
            return smartPlugs;
        }
    }

    public ArrayList<SmartPlug> getBleDevices() {
        return this.bleDevices;
    }

    public static Object decryptData(byte[] data, boolean asInt, String serialNumber) {
        byte[] decryptedData = decryptData(data, serialNumber);
        if (decryptedData != null) {
            if (asInt) {
                Log.d("test", "trimmed integer:" + ByteBuffer.wrap(decryptedData, 0, 4).getShort() +" byte[]: " + Arrays.toString(decryptedData));
                 // The int is read from the first four decrypted bytes in little-endian order, so
                 // the bytes 01 00 00 00 give 1.
                 return ByteBuffer.wrap(decryptedData, 0, 4)
                         .order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else {
                // In string mode, trailing padding is removed before decoding, so a zero-filled
                // block does not end in NUL characters.
                byte[] trimmedData = trim(decryptedData);
                Log.d("test", "trimmed data:" + Arrays.toString(trimmedData));
                return new String(trimmedData);
            }
        }
        // Nothing could be decrypted: -1 for an int (no power state, no notification index).
        return asInt ? (Object) (-1) : "";
    }

    /**
     * Walks back from the end past every byte that is zero or below, which includes any byte from
     * 0x80 up because Java bytes are signed. For example, [65, 66, 0, 0] stops at index 1 and is
     * copied to length 2, giving "AB". An array of all zeros ends at -1 and comes back empty.
     */
    static byte[] trim(byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] <= 0) {
            --i;
        }

        if (i == 0) {
            return bytes;
        }

        return Arrays.copyOf(bytes, i + 1);
    }

    /**
     * With NoPadding, the input length must be a multiple of 16, or doFinal throws and the broad
     * catch returns null. The full block is returned, padding included, and trimmedArray is only
     * used for logging.
     */
    public static byte[] decryptData(byte[] data, String serialNumber) {
        Log.d("test", "undecrypted data:" +new String(data) + " data length:" + data.length);
        String key = ENCRYPTION_SECRET_PREFIX + serialNumber;

        Cipher cipher;
        try {
            Log.d("test", Arrays.toString(data));

            /** Create and initialize cipher. */
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));

            /** Use cipher to decrypt info. */
            byte[] decryptedBytes = cipher.doFinal(data);
            byte[] trimmedArray = (new String(decryptedBytes).replaceAll("\0", "")).getBytes();

            Log.d("test", "decrypted data:" + (new String(decryptedBytes)));
            Log.d("test", "decrypted array:" + (new String(trimmedArray)));
            Log.d("test", "Hex:" + bytesToHex(decryptedBytes));
            Log.d("test", Arrays.toString(decryptedBytes));
            // Reading four bytes here is safe whenever decryption succeeds, since any successful
            // block is at least 16 bytes.
            Log.d("test", "decrypted data(int)" + ByteBuffer.wrap(decryptedBytes,0,4).getInt());

            return decryptedBytes;


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String decryptHex(byte[] data, String serialNumber)
    {
        byte[] trimmedData = decryptData(data, serialNumber);

        int i = trimmedData.length - 1;
        // Unlike trim, this strips only exact zero bytes, so a trailing byte of 0x80 or above is
        // kept. For example, a decrypted block of 0A BC followed by fourteen zeros becomes "0ABC".
        while (i >= 0 && trimmedData[i] == 0) {
            --i;
        }

        if (i == 0)
        {
            return bytesToHex(trimmedData);
        }
        else
        {
            return bytesToHex(Arrays.copyOf(trimmedData, i + 1));
        }
    }

    public static byte[] encryptData(String data, int length, String serialNumber) {
        byte[] encryptData = null;

        String key = ENCRYPTION_SECRET_PREFIX + serialNumber;

        Cipher ecipher;
        try {

            ecipher = Cipher.getInstance("AES/ECB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));

            int encryptionLength = 0;

            // A length of zero or less means the data's byte length rounded up to a whole block.
            // For example, 20 bytes gives 20/16 = 1.25, which ceil makes 2, so 32 bytes.
            if (length <= 0) {

                float byteLength = data.getBytes().length / 16f;
                encryptionLength = (int) Math.ceil(byteLength) * 16;
            }
            else
            {
                encryptionLength = length;
            }

            // ByteBuffer.allocate zero-fills the buffer, so every byte after the data is zero
            // padding. A given length that is not a multiple of 16 makes doFinal throw, and the
            // helper returns null. A length shorter than the data makes put throw
            // BufferOverflowException, which none of these catches handles. getBytes uses the
            // platform default charset.
            ByteBuffer bf = ByteBuffer.allocate(encryptionLength).put(data.getBytes());

            /** Encrypt the data. */
            encryptData = ecipher.doFinal(bf.array());
            String hex = bytesToHex(encryptData);

            Log.d("test", "Hex string: "+ hex);

            return encryptData;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] encryptData(int data, int length, String serialNumber) {
        byte[] encryptData = null;

        String key = ENCRYPTION_SECRET_PREFIX + serialNumber;


        Cipher ecipher;
        try {

            ecipher = Cipher.getInstance("AES/ECB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));

            int encryptionLength = 0;

            // One 16-byte block is the default, which is enough room for the four-byte int.
            if (length <= 0) {

                encryptionLength = 16;
            }
            else
            {
                encryptionLength = length;
            }

            // The int sits little-endian at the start with zeros after it, matching how
            // decryptData reads it back. For example, 1 becomes 01 00 00 00 followed by twelve
            // zeros.
            ByteBuffer bf = ByteBuffer.allocate(encryptionLength)
                    .order(ByteOrder.LITTLE_ENDIAN).putInt(data);

            /** Encrypt the data. */
            encryptData = ecipher.doFinal(bf.array());
            String hex = bytesToHex(encryptData);

            Log.d("test", "Hex string: "+ hex);

            return encryptData;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Encrypts the bytes exactly as given, with no padding added, so the caller must supply a
     * length that is a multiple of 16 or get null.
     */
    public static byte[] encrypt(byte[] data, String serialNumber) {
        byte[] encryptData = null;

        String key = ENCRYPTION_SECRET_PREFIX + serialNumber;


        Cipher ecipher;
        try {

            ecipher = Cipher.getInstance("AES/ECB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));

            /** Encrypt the data. */
            Log.d("ARRAY BEFORE ENCRYPT", data.toString());
            encryptData = ecipher.doFinal(data);
            String hex = bytesToHex(encryptData);

            Log.d("test", "Hex string: "+ hex);
            Log.d("test1", "Encrypted string" + encryptData.toString());

            return encryptData;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte is masked with 0xFF so negative bytes are not sign-extended. The high nibble is
     * written first, then the low one, so -1 gives "FF" and 10 gives "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
