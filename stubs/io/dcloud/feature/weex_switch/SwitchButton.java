// Stand-in for the host platform's switch widget, which no registry serves: a layout holds it,
// and isChecked/setChecked are the framework switch's own.
package io.dcloud.feature.weex_switch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchButton extends Switch {
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
