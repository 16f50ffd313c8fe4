/*
 * Login popup built on BaseDialog that loads the configured login URL into its web view and lets
 * only one instance show at a time. A static weak reference, guarded by the class lock, records
 * the instance that show last accepted. show refuses while that instance is still showing, and
 * dismiss clears the reference only when it points to the dismissing instance.
 */
package cn.tellevel.qysdk.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.lang.ref.WeakReference;

public class LoginDialog extends BaseDialog {

    /**
     * Weak, so this static field does not keep a dismissed dialog or its context alive.
     */
    private static WeakReference<LoginDialog> currentShowingDialogRef = null;

    public LoginDialog(Context context) {
        super(context);
    }

    public static synchronized boolean isAnyDialogShowing() {
        LoginDialog current = currentShowingDialogRef != null ? currentShowingDialogRef.get() : null;
        // Gives false once the referenced dialog has been collected or stopped showing, even if
        // the reference was never cleared.
        return current != null && current.isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
    }

    @Override
    public void show() {
        synchronized (LoginDialog.class) {
            LoginDialog current = currentShowingDialogRef != null ? currentShowingDialogRef.get() : null;
            if (current != null && current.isShowing()) {
                FLogUtils.getInstance().d("LoginDialog.show skipped: another login dialog is already showing");
                return;
            }
            // The instance is registered before super.show, so a later dismiss on it finds itself
            // and clears the slot.
            currentShowingDialogRef = new WeakReference<>(this);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        synchronized (LoginDialog.class) {
            LoginDialog current = currentShowingDialogRef != null ? currentShowingDialogRef.get() : null;
            // Dismissing an older instance must not clear the slot that a newer one holds.
            if (current == this) {
                currentShowingDialogRef = null;
            }
        }
        super.dismiss();
    }

    @Override
    protected void setDialog(Window dialogWindow) {
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;

        // Fixed at 300x300 dp and centered; the size is stored in the inherited width and height
        // fields as well as the window.
        width = LwCommonUtils.dip2px(getContext(), 300);
        height = LwCommonUtils.dip2px(getContext(), 300);

        lp.width = width;
        lp.height = height;
        dialogWindow.setAttributes(lp);
    }

    @Override
    protected void loadUrl() {
        webView.loadUrl(QuYouSdkConfig.getInstance().getLoginUrl());
    }
}
