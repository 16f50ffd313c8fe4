/*
 * Payment popup built on BaseDialog that loads the configured pay URL with query parameters built
 * from an order and a role. setData must run before show, because onCreate, and onStart when the
 * web view is gone, call loadUrl with the stored parameters. As in the login popup, a static weak
 * reference under the class lock lets only one pay dialog show at a time.
 */
package cn.tellevel.qysdk.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.http.HttpParameter;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.lang.ref.WeakReference;

public class PayDialog extends BaseDialog {

    private GameRoleBean gameRoleBean;
    private OrderBean orderBean;
    private String payParameter = "";

    private static WeakReference<PayDialog> currentShowingDialogRef = null;

    public PayDialog(Context context) {
        super(context);
    }

    public static synchronized boolean isAnyDialogShowing() {
        PayDialog pay = currentShowingDialogRef != null ? currentShowingDialogRef.get() : null;
        return pay != null && pay.isShowing();
    }

    public void setData(OrderBean orderBean, GameRoleBean gameRoleBean) {
        this.orderBean = orderBean;
        this.gameRoleBean = gameRoleBean;
        // The parameter string is built once here, so the URL uses the values the beans had at
        // this call.
        payParameter = HttpParameter.payParameter(orderBean, gameRoleBean);
    }

    @Override
    public void show() {
        synchronized (PayDialog.class) {
            PayDialog pay = currentShowingDialogRef != null ? currentShowingDialogRef.get() : null;
            // A second pay dialog is refused while the registered one is still showing, and its
            // data is kept.
            if (pay != null && pay.isShowing()) {
                FLogUtils.getInstance().d("PayDialog.show skipped: another pay dialog is already showing");
                return;
            }
            currentShowingDialogRef = new WeakReference<>(this);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        synchronized (PayDialog.class) {
            PayDialog cur = currentShowingDialogRef != null ? currentShowingDialogRef.get() : null;
            if (cur == this) {
                currentShowingDialogRef = null;
            }
        }
        // Once the data is cleared, a reused instance loads the pay URL followed by a bare "?"
        // unless setData is called again before show.
        orderBean = null;
        gameRoleBean = null;
        payParameter = "";
        super.dismiss();
    }

    @Override
    protected void setDialog(Window mWindow) {
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        width = LwCommonUtils.dip2px(getContext(), 300);
        height = LwCommonUtils.dip2px(getContext(), 300);
        lp.width = width;
        lp.height = height;
        mWindow.setAttributes(lp);
    }

    @Override
    protected void loadUrl() {
        // The parameters are appended as given; for example, payParameter "a=1" gives the pay URL
        // + "?a=1".
        String url = QuYouSdkConfig.getInstance().getPayUrl() + "?" + payParameter;
        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A dismiss destroys the WebView, so a dialog shown again builds its page anew for the
        // order that setData gave it.
        if (webView == null) {
            // Running this class's onCreate again also calls loadUrl, which uses whatever
            // payParameter holds at that moment.
            onCreate(null);
        }
    }
}
