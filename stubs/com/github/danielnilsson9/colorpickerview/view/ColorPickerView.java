// Stand-in for the colour picker library's ColorPickerView, which no registry serves: only the members
// that com.brirolio.misclib.Popup calls. Hue runs across the view, brightness down it; a touch picks
// the colour under the finger and tells the listener.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike the library's picker, which offers a saturation-value square beside a hue bar, this one
 * fixes saturation at full, so greys and pastels cannot be picked.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final Paint paint = new Paint();
    private OnColorChangedListener listener;
    private int color = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), 0x00000000, 0xff000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float hue = 360f * Math.max(0, Math.min(1, event.getX() / Math.max(1, getWidth())));
        float value = 1f - Math.max(0, Math.min(1, event.getY() / Math.max(1, getHeight())));
        color = Color.HSVToColor(new float[]{hue % 360f, 1f, value});
        if (listener != null) listener.onColorChanged(color);
        return true;
    }
}
