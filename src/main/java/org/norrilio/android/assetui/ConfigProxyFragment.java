/*
 * Edits proxy host, port, username and password loaded from AppSettings, shows a help dialog for
 * each field, and can launch a PingTask against the server entered on another tab. onClick routes
 * the ping button to runPingTest and each help button to showHelpDialog with its own label and
 * summary strings. runPingTest cancels any unfinished task held in pingTask before starting
 * another. collectProxySettings and clearFields read and blank the four text fields, treating any
 * field not yet found as empty.
 */
package org.norrilio.android.assetui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.norrilio.android.AppSettings;
import org.norrilio.android.PingTask;
import org.norrilio.android.R;
import org.norrilio.android.SettingsDatabase;
import org.norrilio.android.activity.SettingTabActivity;

public class ConfigProxyFragment extends Fragment implements View.OnClickListener {
    EditText proxyUrlEdit = null;
    EditText proxyPortEdit = null;
    EditText proxyUsernameEdit = null;
    EditText proxyPasswordEdit = null;
    View rootView = null;

    /**
     * Most recently started ping, kept so a repeated tap can cancel a run still in progress.
     */
    AsyncTask<Void, Void, PingTask.PingResult> pingTask = null;

    private void runPingTest() {
        String hostname = null;
        String service = null;

        // Server hostname and service path come from the activity's tab 2 settings; under any
        // other activity both stay null and are passed to the normalizers as null.
        if (getActivity() instanceof SettingTabActivity) {
            SettingTabActivity activity = (SettingTabActivity) getActivity();
            Map<String,String> map = activity.getTabSettings(2);
            hostname = map.get("hostname");
            service = map.get("service");
        }

        hostname = SettingsDatabase.normalizeHostname(hostname);
        service = SettingsDatabase.normalizeServicePath(service);

        String url = proxyUrlEdit != null ? proxyUrlEdit.getText().toString() : "";
        String port = proxyPortEdit != null ? proxyPortEdit.getText().toString() : "";
        String username = proxyUsernameEdit != null ? proxyUsernameEdit.getText().toString() : "";
        String password = proxyPasswordEdit != null ? proxyPasswordEdit.getText().toString() : "";

        // Cancels, with interruption, a task not yet FINISHED and drops the reference, so a new
        // tap replaces a run still pending or running.
        if (pingTask != null && pingTask.getStatus() != AsyncTask.Status.FINISHED) {
            pingTask.cancel(true);
            pingTask = null;
        }

        PingTask.ProxyConfig proxy = null;
        // An empty URL means no proxy and PingTask receives null; the port is passed as typed
        // without parsing, and empty username or password fields leave those ProxyConfig fields
        // unset.
        if (!url.isEmpty()) {
            proxy = new PingTask.ProxyConfig();
            proxy.host = url;
            proxy.port = port;
            if (!username.isEmpty()) {
                proxy.username = username;
            }
            if (!password.isEmpty()) {
                proxy.password = password;
            }
        }

        // execute() returns the task itself, which is stored for the cancellation check above.
        pingTask = new PingTask(getActivity(), hostname, service, proxy).execute();
    }

    private void showHelpDialog(int titleRes, int summaryRes) {
        FragmentActivity activity = getActivity();
        // Returns without showing anything when the fragment is not attached to an activity.
        if (activity == null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle(titleRes);
        TextView text = (TextView) dialog.findViewById(R.id.text);
        // The layout may lack the text view; the dialog then shows only its title.
        if (text != null) {
            text.setText(summaryRes);
        }
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.config_proxy, container, false);
        AppSettings registry = AppSettings.getInstance(getActivity());

        proxyUrlEdit = (EditText) rootView.findViewById(R.id.proxy_url);
        if (proxyUrlEdit != null) {
            proxyUrlEdit.setText(registry.getProxyUrl());
        }
        proxyPortEdit = (EditText) rootView.findViewById(R.id.proxy_port);
        if (proxyPortEdit != null) {
            proxyPortEdit.setText(registry.getProxyPort());
        }
        proxyUsernameEdit = (EditText) rootView.findViewById(R.id.proxy_username);
        if (proxyUsernameEdit != null) {
            proxyUsernameEdit.setText(registry.getProxyUsername());
        }
        proxyPasswordEdit = (EditText) rootView.findViewById(R.id.proxy_password);
        if (proxyPasswordEdit != null) {
            proxyPasswordEdit.setText(registry.getProxyPassword());
        }

        // Four help buttons and the ping button share this fragment as listener; onClick tells
        // them apart by view id.
        Button button = (Button) rootView.findViewById(R.id.proxy_url_more);
        if (button != null) button.setOnClickListener(this);
        button = (Button) rootView.findViewById(R.id.proxy_port_more);
        if (button != null) button.setOnClickListener(this);
        button = (Button) rootView.findViewById(R.id.proxy_username_more);
        if (button != null) button.setOnClickListener(this);
        button = (Button) rootView.findViewById(R.id.proxy_password_more);
        if (button != null) button.setOnClickListener(this);
        button = (Button) rootView.findViewById(R.id.ping_test);
        if (button != null) button.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int title = 0;
        int summary = 0;
        // The ping case and unknown ids both return early, so showHelpDialog only receives the
        // resource pairs set by the four help cases.
        switch (v.getId()) {
            case R.id.ping_test:
                runPingTest();
                return;
            case R.id.proxy_url_more:
                title = R.string.configuration_label_proxy_url;
                summary = R.string.configuration_summary_proxy_url;
                break;
            case R.id.proxy_port_more:
                title = R.string.configuration_label_proxy_port;
                summary = R.string.configuration_summary_proxy_port;
                break;
            case R.id.proxy_username_more:
                title = R.string.configuration_label_proxy_username;
                summary = R.string.configuration_summary_proxy_username;
                break;
            case R.id.proxy_password_more:
                title = R.string.configuration_label_proxy_password;
                summary = R.string.configuration_summary_proxy_password;
                break;
            default:
                return;
        }
        showHelpDialog(title, summary);
    }

    public Map<String,String> collectProxySettings() {
        // Keys are the proxy preference names; a field not yet created reads as an empty string,
        // so calling this before onCreateView yields four empty values.
        Map<String,String> settings = new HashMap<String,String>();
        settings.put("proxy_url", proxyUrlEdit != null ? proxyUrlEdit.getText().toString() : "");
        settings.put("proxy_port", proxyPortEdit != null ? proxyPortEdit.getText().toString() : "");
        settings.put("proxy_username", proxyUsernameEdit != null ? proxyUsernameEdit.getText().toString() : "");
        settings.put("proxy_password", proxyPasswordEdit != null ? proxyPasswordEdit.getText().toString() : "");
        return settings;
    }

    public void clearFields() {
        // Only blanks the text on screen and does not write to AppSettings; fields not yet created
        // are skipped.
        if (proxyUrlEdit != null) proxyUrlEdit.setText("");
        if (proxyPortEdit != null) proxyPortEdit.setText("");
        if (proxyUsernameEdit != null) proxyUsernameEdit.setText("");
        if (proxyPasswordEdit != null) proxyPasswordEdit.setText("");
    }
}
