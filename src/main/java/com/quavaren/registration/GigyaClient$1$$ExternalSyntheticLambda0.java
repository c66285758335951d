package com.quavaren.registration;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jacobsmedia.view.AlertDialogFragment;

/**
 * Shared click handler for two email-entry dialogs; $r8$classId picks the branch, 0 for the Gigya
 * password reset and any other value for the Triton credential recovery.
 */
public final /* synthetic */ class GigyaClient$1$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ DialogFragment f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;

    public /* synthetic */ GigyaClient$1$$ExternalSyntheticLambda0(DialogFragment dialogFragment, EditText editText, EditText editText2, int i) {
        this.$r8$classId = i;
        this.f$0 = dialogFragment;
        this.f$1 = editText;
        this.f$2 = editText2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                GigyaClient$1 gigyaDialog = (GigyaClient$1) this.f$0;
                int i2 = GigyaClient$1.classInitMarker;
                String email = this.f$1.getText().toString();
                // An address that fails the platform email pattern only shows an alert; no request
                // is sent and the dialog's field keeps its text.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.error_email, false).show(gigyaDialog.getChildFragmentManager(), "alert");
                } else {
                    // The accepted address is copied into the second field before the request goes
                    // out.
                    this.f$2.setText(email);
                    GigyaClient gigyaClient = gigyaDialog.this$0;
                    // Showing the loading dialog only when not already added avoids adding the
                    // same fragment twice.
                    if (!gigyaClient._loading.isAdded()) {
                        gigyaClient._loading.show(gigyaClient.activity.getSupportFragmentManager(), "gigya loading");
                    }
                    Uri.Builder createBuilder = gigyaClient.createBuilder("accounts.resetPassword");
                    createBuilder.appendQueryParameter("loginID", email);
                    gigyaClient.call(createBuilder.build(), new GigyaClient.ResetPasswordListener(gigyaClient));
                }
                return;
            default:
                TritonClient$1 tritonDialog = (TritonClient$1) this.f$0;
                int i3 = TritonClient$1.classInitMarker;
                String tritonEmail = this.f$1.getText().toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(tritonEmail).matches()) {
                    AlertDialogFragment.newInstance(com.quavaren.wixr.R.string.error_email, false).show(tritonDialog.getChildFragmentManager(), "alert");
                } else {
                    this.f$2.setText(tritonEmail);
                    TritonClient tritonClient = tritonDialog.this$0;
                    if (!tritonClient._loading.isAdded()) {
                        tritonClient._loading.show(tritonClient.activity.getSupportFragmentManager(), "triton loading");
                    }
                    // The query carries the percent-encoded address, while the token below is
                    // computed over the raw address followed by the site id.
                    String encode = Uri.encode(tritonEmail);
                    // the token is computed over the raw (unencoded) email
                    String token = TritonClient.getToken(tritonClient._secret, tritonEmail + tritonClient._siteId);
                    String path = "RecoverCredentials/?email=" + encode + "&siteID=" + tritonClient._siteId + "&partnerName=" + tritonClient._partnerName + "&token=" + token;
                    TritonClient.TritonXmlHandler tritonXmlHandler = new TritonClient.TritonXmlHandler(TritonClient.RECOVER_CREDENTIALS_TAGS);
                    tritonClient.call(path, tritonXmlHandler, new ResultAlertLoadHandler(tritonClient, tritonXmlHandler));
                }
                return;
        }
    }
}
