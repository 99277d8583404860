/*
 * Treats a stored e-mail in a private preferences file as the logged-in state. When logged out,
 * openAccount shows a log-in dialog that checks the credentials with SignInService and saves the
 * e-mail on success. When logged in, it asks for confirmation and then removes the e-mail to log
 * out. The password is not written anywhere.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bririlin.appstudio.core.R;

/**
 * The reader's account: logs in through the sign-in service and keeps the e-mail.
 */
public class AccountManager {
    private static final String PREFERENCES = "account";
    private static final String ACCOUNT_EMAIL = "account_email";

    /**
     * Used only for the preferences; the dialogs use the context passed to openAccount instead.
     */
    private final Context mContext;

    public AccountManager(Context context) {
        mContext = context;
    }

    /**
     * Logged in exactly when an e-mail is stored, so removing that key is what logs out.
     */
    public boolean isLogin() {
        return getAccountEmail() != null;
    }

    public String getAccountEmail() {
        return getPreferences().getString(ACCOUNT_EMAIL, null);
    }

    /**
     * Logged out, shows the log-in dialog; logged in, asks to confirm and logs out.
     */
    public void openAccount(Context context) {
        if (isLogin()) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.log_out_confirm_message)
                    .setPositiveButton(R.string.log_out, (dialog, which) -> getPreferences().edit().remove(ACCOUNT_EMAIL).apply())
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            showLoginDialog(context);
        }
    }

    /**
     * Dialogs need an activity context to show, which is why this takes the caller's context
     * rather than mContext.
     */
    private void showLoginDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.log_in);
        dialog.setContentView(R.layout.login_dialog_view);
        final EditText emailText = (EditText) dialog.findViewById(R.id.email_address);
        final EditText passwordText = (EditText) dialog.findViewById(R.id.password);

        dialog.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is trimmed but the password is kept as typed; if either one is empty,
                // a toast asks for both and the dialog stays open.
                String email = emailText.getText().toString().trim();
                String password = passwordText.getText().toString();

                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(context, R.string.enter_email_and_password, Toast.LENGTH_SHORT).show();
                } else if (!SignInService.signIn(email, password)) {
                    Toast.makeText(context, R.string.incorrect_email_password, Toast.LENGTH_SHORT).show();
                } else {
                    getPreferences().edit().putString(ACCOUNT_EMAIL, email).apply();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
