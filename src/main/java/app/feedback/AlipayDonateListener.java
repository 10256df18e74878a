/*
 * Click handler for a donate option. It closes its dialog and checks whether a given payment app
 * is installed. If it is, it opens the app through an intent URI built from a template; if not, it
 * shows a toast asking the user to install it.
 */
package app.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.pelreren.musictageditor.R;

public final class AlipayDonateListener implements View.OnClickListener {
    public final Dialog dialog;
    public final Context context;

    public AlipayDonateListener(Dialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View view)
    {
        dialog.dismiss();

        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        boolean alipayInstalled = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // the flag false.
            alipayInstalled = packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
            if(alipayInstalled) {
                try {
                String url = "intent://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2F{PayCode}%3F_s%3Dweb-other&_t=1472443966571#Intent;scheme=alipayqr;package=com.eg.android.AlipayGphone;end";
                // The {PayCode} token is substituted before the URI is parsed.
                url = url.replace("{PayCode}", "PAY_CODE_PLACEHOLDER");
                // 1 = Intent.URI_INTENT_SCHEME
                Intent intent = Intent.parseUri(url, 1);
                context.startActivity(intent);
            }catch(Exception e)
                {
                    // A failure while parsing or launching shows the exception text in a toast and
                    // does not crash the app.
                    e.printStackTrace();
                    Toast.makeText(context, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(context, R.string.msg_please_install_alipay, Toast.LENGTH_LONG).show();
            }
    }
}
