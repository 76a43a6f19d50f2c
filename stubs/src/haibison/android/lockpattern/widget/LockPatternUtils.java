/*
 * Stand-in for the haibison lockpattern library's LockPatternUtils, which no registry here serves:
 * the two helpers the pattern fragments call, written from those calls.
 */
package haibison.android.lockpattern.widget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LockPatternUtils {

    private LockPatternUtils() {
    }

    /** Lower-case hex SHA-1 of the cells' indexes (row * 3 + column), in drawing order. */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (pattern.get(i).getRow() * 3 + pattern.get(i).getColumn());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** size distinct cells in random order. */
    public static ArrayList<LockPatternView.Cell> genCaptchaPattern(int size) {
        ArrayList<LockPatternView.Cell> cells = new ArrayList<LockPatternView.Cell>();
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                cells.add(LockPatternView.Cell.of(row, column));
        Collections.shuffle(cells);
        return new ArrayList<LockPatternView.Cell>(cells.subList(0, size));
    }
}
