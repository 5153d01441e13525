// Stand-in for the cocos2d-x engine's activity (not rebuilt here): the game's native side would call
// the On... hooks.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;

public class Cocos2dxActivity extends Activity {
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Empty here; in cocos2d-x it passes the app's APK path to the native engine.
     */
    public void setPackageName(String packageName) {
    }

    protected void showMessageBox(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    protected void OnUserCmd(String cmd) {
    }

    protected void OnAnalyticsPage(String url) {
    }

    protected void OnAnalyticsEvent(String category) {
    }

    protected void OnPurchase(String productId) {
    }
}
