/*
 * Converts between hex strings, byte arrays and BitSets, and turns a schedule bit array into
 * SchedModel runs. fromByteArray mirrors byte bits into a set and forces bits 384 to 386 on.
 * convertFromBitArray reads such a set as columns of every eighth bit. The index helpers show the
 * split: index % 8 picks the day, index / 32 the hour, and (index / 8) % 4 a sub-hour slot. No
 * method touches instance state, so the shared instance and any separately built one behave alike.
 */
package ph.torvanix.buddee.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import ph.torvanix.buddee.sched.SchedModel;

public class NewSchedulerUtils {

    private static final String TAG_SCHED = "BDScheduler";

    private static volatile NewSchedulerUtils newSchedulerInstance = new NewSchedulerUtils();

    public static NewSchedulerUtils getInstance(){
        return newSchedulerInstance;
    }

    public NewSchedulerUtils() {

    }


    /**
     * Reads only the first two characters. "3F" gives (3 << 4) + 15 = 63, while "FF" (255) wraps
     * to the signed byte -1.
     */
    public byte hexToByte(String hexString) {
        int firstDigit = toDigit(hexString.charAt(0));
        int secondDigit = toDigit(hexString.charAt(1));
        return (byte) ((firstDigit << 4) + secondDigit);
    }

    private int toDigit(char hexChar) {
        int digit = Character.digit(hexChar, 16);
        if(digit == -1) {
            throw new IllegalArgumentException(
                    "Invalid Hexadecimal Character: "+ hexChar);
        }
        return digit;
    }

    public byte[] decodeHexString(String hexString) {
        // Odd lengths are rejected here, whereas hexStringToByteArray pads them. An empty string
        // yields an empty array.
        if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException(
                    "Invalid hexadecimal String supplied.");
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }

    public byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 != 0) {
            // Left-pads odd input, so "ABC" is read as "0ABC" and gives {0x0A, 0xBC}, with 0xBC
            // (188) stored as the byte -68. A non-hex pair throws NumberFormatException.
            s = "0" + s;
        }
        int len = s.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public BitSet fromByteArray(byte[] bytes) {
        BitSet bits = new BitSet();
        // Bit i comes from bit i % 8 of the byte counted from the end of the array, so the last
        // byte's low bit becomes bit 0. With {0x01, 0x80}, 0x80 sets bit 7 and 0x01 sets bit 8.
        // The > 0 test also works for negative bytes, because the mask keeps only one positive
        // bit.
        for (int i=0; i < bytes.length * 8; i++) {
            if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) > 0) {
                bits.set(i);
            }
        }

        Log.d("TAG"," The original length is " + String.valueOf(bits.length()));

        BitSet reversedBitSet = new BitSet(388);

        reversedBitSet.clear(0,387);
        int bitSetLength = bytes.length * 8 - 1;
        int index = 0;

        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)){
                // Mirrors around the full input width, so leading zero bytes keep every index; with
                // two bytes, 15 maps to 0 and 0 maps to 15.
                reversedBitSet.set(bitSetLength - i);
                index = bitSetLength - i;
                Log.d("TAG","index  is " + String.valueOf(index));
            }
        }

        // The end index of set(384, 387) is exclusive, so bits 384, 385 and 386 are turned on
        // whatever the input held.
        reversedBitSet.set(384,387);

        Log.d("TAG"," The inverted length is " + String.valueOf(reversedBitSet.length()));

        return reversedBitSet;
    }

    /**
     * Uses the same modulo-8 lookup as getDayFromIndex, shifted one day earlier. Index 35 gives
     * remainder 3, which is WEDNESDAY here and THURSDAY there. A remainder of 0 or a negative
     * index yields an empty string.
     */
    public String getOverlapDayFromIndex(int index){
        int modResult = index % 8;

        if (modResult == 1){
            return "FRIDAY";
        } else if (modResult == 2){
            return "THURSDAY";
        } else if (modResult == 3){
            return "WEDNESDAY";
        } else if (modResult == 4){
            return "TUESDAY";
        } else if (modResult == 5){
            return "MONDAY";
        } else if (modResult == 6){
            return "SUNDAY";
        } else if (modResult == 7){
            return "SATURDAY";
        } else {
            return "";
        }
    }

    public String getDayFromIndex(int index){
        int modResult = index % 8;

        if (modResult == 1){
            return "SATURDAY";
        } else if (modResult == 2){
            return "FRIDAY";
        } else if (modResult == 3){
            return "THURSDAY";
        } else if (modResult == 4){
            return "WEDNESDAY";
        } else if (modResult == 5){
            return "TUESDAY";
        } else if (modResult == 6){
            return "MONDAY";
        } else if (modResult == 7){
            return "SUNDAY";
        } else {
            return "";
        }
    }

    public int getHourFromIndex(int index){
        return (int) ((Math.floor(index/32.0)));
    }

    public int getMinuteFromIndex(int index){
        // The result stays within 0 to 3 for non-negative indexes. Index 100 gives floor(12.5) =
        // 12, and 12 % 4 = 0.
        return (int) (Math.floor(index/8.0)) % 4;
    }

    /**
     * For each column i from 0 to 6, walks bits i, i+8, up to i+384, which is 49 steps. Each run
     * of set bits becomes one SchedModel that starts at the run's first set bit and ends at the
     * first clear bit after it. For example, in column 0 with bits 8 and 16 set and bit 24 clear,
     * the run starts at hour 0, slot 1, and ends at hour 0, slot 3. amOrPm is copied unchanged
     * into both ends, and the list is ordered by column, then by position.
     */
    public List<SchedModel> convertFromBitArray (BitSet array, int amOrPm){

        List<SchedModel> encodedList = new ArrayList<>();
        SchedModel newSchedModel;
        for (int i=0; i<= 6; i++){
            newSchedModel = new SchedModel(-1,-1,-1,-1,-1,0,0,0);

            // The bound is inclusive, so the last step reads bit i + 384. In a set built by
            // fromByteArray, that bit is on for columns 0, 1 and 2.
            for (int j = i; j<= i+384; j+=8){
                Log.d(TAG_SCHED,"bit-array : i Index - " + i + " J Index - " + j + " is " + array.get(j) + " AM/PM : " + amOrPm);

                if (array.get(j)){

                    // Only the first set bit of a run records the start; later set bits in the
                    // same run change nothing.
                    if (newSchedModel.getStart_day() < 0){

                        newSchedModel.setStart_day(i);
                        newSchedModel.setStart_hour((int)Math.floor(j/32));
                        newSchedModel.setStart_minute((j % 32) / 8);
                        newSchedModel.setStart_ampm(amOrPm);

                        Log.d(TAG_SCHED,"A Setting schedule for day:" + newSchedModel.getStart_day() + " - time : "
                                + newSchedModel.getStart_hour() + ":" + newSchedModel.getStart_minute() +
                                " to day : " + newSchedModel.getEnd_day() + " - time : " + newSchedModel.getEnd_hour()
                                + ":" + newSchedModel.getEnd_minute() + " AM/PM - " + newSchedModel.getStart_ampm());
                    }
                } else {

                    if (newSchedModel.getStart_day() >= 0) {

                        Log.d(TAG_SCHED, "Sched has start date");

                        newSchedModel.setEnd_day(i);
                        newSchedModel.setEnd_hour((int) Math.floor(j / 32));
                        newSchedModel.setEnd_minute((j % 32) / 8);
                        newSchedModel.setEnd_ampm(amOrPm);

                        Log.d(TAG_SCHED, "B Setting schedule for: " + String.valueOf(j) + "  day:" + newSchedModel.getStart_day() + " - time : "
                                + newSchedModel.getStart_hour() + ":" + newSchedModel.getStart_minute() +
                                " to day : " + newSchedModel.getEnd_day() + " - time : " + newSchedModel.getEnd_hour()
                                + ":" + newSchedModel.getEnd_minute() + " AM/PM - " + newSchedModel.getStart_ampm());


                        encodedList.add(newSchedModel);
                        // Swapping in a model whose start day is -1 lets the next set bit open a
                        // new run.
                        newSchedModel = new SchedModel(-1, -1, -1, -1, -1, -1, -1, -1);
                    }
                }

                int sex = (j-i);

                Log.d(TAG_SCHED, "values - J : " + j + " I : " + i + " - sex value : " + sex + " start day : " + newSchedModel.getStart_day() + " end day : " + newSchedModel.getEnd_day());

                // j equals i + 384 on the last step of this loop, so a run still open there is
                // closed at that slot.
                if (j == i + 384){
                    // A run closed by the else branch on this same step has already been replaced
                    // by a fresh model, so it is not added twice.
                    if ((newSchedModel.getStart_day() > -1) && (newSchedModel.getEnd_day() == -1)){
                        newSchedModel.setEnd_day(i);
                        newSchedModel.setEnd_hour((int)Math.floor(j/32));
                        newSchedModel.setEnd_minute((j % 32) / 8);
                        newSchedModel.setEnd_ampm(amOrPm);

                        Log.d(TAG_SCHED,"adding schedule ( " + j + " ) - " + newSchedModel.getStart_day() + " - time : "
                                + newSchedModel.getStart_hour() + ":" + newSchedModel.getStart_minute() +
                                " to day : " + newSchedModel.getEnd_day() + " - time : " + newSchedModel.getEnd_hour()
                                + ":" + newSchedModel.getEnd_minute() + " AM/PM - " + newSchedModel.getStart_ampm());

                        encodedList.add(newSchedModel);
                    }
                }
            }
        }
        return encodedList;

    }

    /**
     * Converts a <code>BitSet</code> into a hexadecimal string
     */
    public String bitset2Hex(BitSet bitset, int bitlen) {
        // Each group of four bits, starting at bit 0, becomes one digit, with the lowest index as
        // the most significant bit. Bits 0 and 3 set give "1001", which is "9". The loop stops at
        // bitset.length(), so zero groups past the highest set bit are dropped and an empty set
        // gives "". Reads past the end return false, so a partial last group is padded with zeros.
        StringBuilder newString = new StringBuilder();

        for (int i = 0;i<bitset.length();i+=4){
            boolean bool1 = bitset.get(i);
            boolean bool2 = bitset.get(i+1);
            boolean bool3 = bitset.get(i+2);
            boolean bool4 = bitset.get(i+3);

            String inputString = (bool1 ? "1" : "0") + (bool2 ? "1" : "0") + (bool3 ? "1" : "0") + (bool4 ? "1" : "0");

            // The sixteen branches cover every four-character pattern, so each group appends
            // exactly one digit.
            if (inputString.equals("0000")){
                newString.append("0");
            } else if (inputString.equals("0001")){
                newString.append("1");
            } else if (inputString.equals("0010")){
                newString.append("2");
            } else if (inputString.equals("0011")){
                newString.append("3");
            } else if (inputString.equals("0100")){
                newString.append("4");
            } else if (inputString.equals("0101")){
                newString.append("5");
            } else if (inputString.equals("0110")){
                newString.append("6");
            } else if (inputString.equals("0111")){
                newString.append("7");
            } else if (inputString.equals("1000")){
                newString.append("8");
            } else if (inputString.equals("1001")){
                newString.append("9");
            } else if (inputString.equals("1010")) {
                newString.append("A");
            } else if (inputString.equals("1011")){
                newString.append("B");
            } else if (inputString.equals("1100")){
                newString.append("C");
            } else if (inputString.equals("1101")){
                newString.append("D");
            } else if (inputString.equals("1110")){
                newString.append("E");
            } else if (inputString.equals("1111")){
                newString.append("F");
            }
        }

        return newString.toString();
    }

}
