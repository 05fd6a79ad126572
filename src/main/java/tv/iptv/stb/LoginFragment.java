/*
 * Shows a login form whose two text fields are pre-filled with the saved session credentials. Each
 * time the fragment becomes visible again, focus moves to the login field if it is empty,
 * otherwise to the password field.
 */
package tv.iptv.stb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ott.iptv_ca2.stb.R;
import tv.iptv.model.UserSession;

public class LoginFragment extends android.support.v4.app.Fragment {

    EditText loginField;
    EditText passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.iptv_stb_login_fragment, container, false);
        loginField = (EditText) view.findViewById(R.id.loginEdit);
        loginField.setText(UserSession.getSavedLogin());
        passwordField = (EditText) view.findViewById(R.id.passwordEdit);
        passwordField.setText(UserSession.getSavedPassword());
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Acts only when the fragment becomes visible, and relies on onCreateView having already
        // assigned both fields.
        if (!hidden) {
            if (loginField.getText().toString().isEmpty())
                loginField.requestFocus();
            else
                passwordField.requestFocus();
        }
    }
}
