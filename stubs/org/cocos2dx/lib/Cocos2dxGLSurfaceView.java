// Stand-in for the cocos2d-x engine's GL view (not rebuilt here): logs what it would hand to the game.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private EditText textField;

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextField(EditText textField) {
        this.textField = textField;
    }

    public void onPurchase(String productId, int result) {
        Log.i("Cocos2dxGLSurfaceView", "onPurchase " + productId + " " + result);
    }
}
