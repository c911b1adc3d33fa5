/*
 * Shows a long toast only when the private flag is set; with it left false, showToast does
 * nothing.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static boolean enabled = false;

	public static void showToast(Context c, String text) {
		if (enabled) {
			Toast.makeText(c, text, Toast.LENGTH_LONG).show();
		}
	}
}
