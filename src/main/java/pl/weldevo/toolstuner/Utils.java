/*
 * Opens a store page through an ACTION_VIEW intent, and shows a short toast when no installed app
 * can handle it.
 */
package pl.weldevo.toolstuner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Utils {
    /** Opens the store page of packageName, or says that no app can open it. */
    public static void openMarketLink(Context context, String packageName) {
        // The link is the market_url string resource with the package name appended.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_url) + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
        }
    }
}
