// Stand-in for the colour picker library's ColorPanelView, which no registry serves: a panel filled
// with the colour given to setColor, the only member that com.brirolio.misclib.Popup calls.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
