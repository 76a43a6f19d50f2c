/*
 * Stand-in for the haibison lockpattern library's Encrypter, which no registry here serves: the
 * interface the pattern fragments declare a field of (they never assign one), with the two calls
 * they make on it.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;

import java.util.List;

import haibison.android.lockpattern.widget.LockPatternView;

public interface Encrypter {

    char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
