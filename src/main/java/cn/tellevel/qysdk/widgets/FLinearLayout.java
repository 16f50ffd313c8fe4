/*
 * A plain LinearLayout with only the code constructor, so it cannot be inflated from XML.
 */
package cn.tellevel.qysdk.widgets;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 代码构建弹窗内容用的 LinearLayout。
 */
public class FLinearLayout extends LinearLayout {

    public FLinearLayout(Context context) {
        super(context);
    }
}
