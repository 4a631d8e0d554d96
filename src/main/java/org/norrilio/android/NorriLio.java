package org.norrilio.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.norrilio.android.activity.SettingTabActivity;
import org.norrilio.android.helpdesk.HelpdeskConfig;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlrpc.android.XMLRPCHttpException;

/**
 * Login screen. It offers online login through LoginTask, offline login against stored credentials
 * and a cached token, and biometric login with the stored credentials. The warning times are
 * static, so they last as long as the process, not the activity.
 */
public class NorriLio extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener
{
    //stores timestamps for displayed warnings (see code for potential values)
    static HashMap<String,Date> lastWarningTimes;

    private DatabaseHelper databaseHelper;
    
    //task for Login
    AsyncTask<Void, LoginTask.ProgressUpdate, LoginTask.LoginResult> loginTask;
    //offline switch and "keep it online" stuff
    private Switch offlineSwitch;
    /**
     * Set by any failing startup check. It disables login and settings and makes onDestroy end the
     * process.
     */
    private boolean startupFailed = false;
    /**
     * The user's switch state, saved when the connection drops and restored when it returns.
     */
    private boolean offlineStateBeforeDisable = false;
    /**
     * Both are null while polling is stopped.
     */
    private Handler refreshHandler = null;
    private Runnable refreshRunnable = null;

    //biometrics
    BiometricManager biometricManager = null;

    /**
     * Empties the warnings map.
     */
    public static void resetWarnings() {
        // A new empty map makes every warning eligible again at its next check.
        lastWarningTimes = new HashMap<>();
    }

    /**
     * Starts authentication.
     */
    private void attemptLogin()
    {
        //get references
        TextView usernameWidget = (TextView)findViewById(R.id.username);
        TextView passwordWidget = (TextView)findViewById(R.id.password);
        // Without either field there is nothing to log in with, so this returns silently.
        if((usernameWidget==null)||(passwordWidget==null)) return;
        
        //grab username and password
        String username = usernameWidget.getText().toString().trim();
        // The username is trimmed but the password is taken as typed, so leading and trailing
        // spaces in a password matter.
        String password = passwordWidget.getText().toString();

        //determine whether to connect offline
        boolean offline = false;
        // A hidden switch means no stored user/token pair, and the login is always online whatever
        // the switch's checked state.
        if((offlineSwitch!=null)&&(offlineSwitch.getVisibility()==View.VISIBLE)) {
            offline = offlineSwitch.isChecked();
        }

        //hide soft keyboard
        InputUtil.hideKeyboard(this);
        
        //reject invalid input
        if((username.isEmpty())||(password.isEmpty())) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                    this,
                    R.style.ThemeDialogCustom
            );
            alertBuilder.setTitle(R.string.login_failed_title);
            alertBuilder.setMessage(R.string.login_failed_empty);
            alertBuilder.setCancelable(true);
            alertBuilder.setPositiveButton(
                android.R.string.ok,
                null
            );
            alertBuilder.show();
            return;
        }
        
        //online: set up the connection; offline: validate against the stored credentials
        AppSettings settings = AppSettings.getInstance(this);
        if(!offline) {
            // Must run before LoginTask is created, because the task builds its client through
            // HttpClientManager in the background.
            HttpClientManager.setServerCredentials(URI.create(settings.getBaseUrl()), username, password);
        } else {
            // Offline login needs both stored credentials and a non-empty cached token. The switch
            // is visible only when both exist, but the state may have changed since the last
            // refresh.
            if(
                (settings.hasCredentials()==false)||
                (settings.getCachedToken().isEmpty())
            ) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        this,
                        R.style.ThemeDialogCustom
                );
                alertBuilder.setTitle(R.string.login_failed_title);
                alertBuilder.setMessage(R.string.login_failed_internal_data_to_results);
                alertBuilder.setPositiveButton(
                        android.R.string.ok,
                        null
                );
                alertBuilder.show();
                return;
            }
            // Offline login compares the entries exactly with the stored values and contacts no
            // server.
            if((!username.equals(settings.getUsername()))||(!password.equals(settings.getPassword()))) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        this,
                        R.style.ThemeDialogCustom
                );
                alertBuilder.setTitle(R.string.login_failed_title);
                alertBuilder.setMessage(R.string.login_failed_offline);
                alertBuilder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // After a mismatch the username field is reset to the stored
                                // username; the password field is left as typed.
                                TextView usernameWidget = (TextView) findViewById(R.id.username);
                                if(usernameWidget!=null) {
                                    AppSettings settings = AppSettings.getInstance(NorriLio.this);
                                    usernameWidget.setText(settings.getUsername());
                                }
                            }
                        }
                );
                alertBuilder.show();
                return;
            }
        }

        //bypass login and switch into offline mode if permitted
        if(offline) {
            // The offline flag is stored before the account list opens and this activity finishes.
            settings.setOffline(true);
            openAccountList();
            return;
        }

        //authenticate
        loginTask = new LoginTask(this, username, password).execute();
        
        //now wait for LoginTask to give a result via onPostExecute()
    }

    /** Performs app login supplied with stored credentials. Preserves user choice for going online or offline. */
    private void loginWithStoredCredentials()
    {
        //determine whether to connect offline
        boolean offline = false;
        if ((offlineSwitch != null) && (offlineSwitch.getVisibility() == View.VISIBLE)) {
            offline = offlineSwitch.isChecked();
        }

        // No fields are read here. The stored username and password are used as they are, after
        // biometric authentication succeeded.
        AppSettings settings = AppSettings.getInstance(this);
        if(!settings.hasCredentials()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                    this,
                    R.style.ThemeDialogCustom
            );
            alertBuilder.setTitle(R.string.login_failed_title);
            alertBuilder.setMessage(R.string.login_failed_internal_data_to_results);
            alertBuilder.setPositiveButton(
                    android.R.string.ok,
                    null
            );
            alertBuilder.show();
            return;
        }

        //authenticate or go offline
        if (offline) {
            // Only the cached token is required here. The stored credentials are not compared,
            // because they are the ones being used.
            if(settings.getCachedToken().isEmpty()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        this,
                        R.style.ThemeDialogCustom
                );
                alertBuilder.setTitle(R.string.login_failed_title);
                alertBuilder.setMessage(R.string.login_failed_internal_data_to_results);
                alertBuilder.setPositiveButton(
                        android.R.string.ok,
                        null
                );
                alertBuilder.show();
            } else {
                settings.setOffline(true);
                openAccountList();
            }
            return;
        }

        // Same order as in attemptLogin: the credentials first, then the task.
        HttpClientManager.setServerCredentials(URI.create(settings.getBaseUrl()), settings.getUsername(), settings.getPassword());
        loginTask = new LoginTask(this, settings.getUsername(), settings.getPassword()).execute();

        //now wait for LoginTask to give a result via onPostExecute()
    }

    /**
     * Determines if a warning should be shown (depends on the last display time).
     * If so, updates the display time.
     * @param warningId Identifies the warning to check.
     * @param now The current time.
     * @param minIntervalSeconds The minimum interval in seconds before a warning may be shown again.
     * @return True, if the warning may be shown.
     */
    private static boolean shouldShowWarning(String warningId, Date now, long minIntervalSeconds)
    {
        if (lastWarningTimes == null) lastWarningTimes = new HashMap<>();

        // No entry means the warning was never recorded, so it is allowed. Otherwise the elapsed
        // milliseconds are compared with the interval, e.g. 24 * 3600 = 86400 s = 86,400,000 ms;
        // an entry from 23 hours ago (82,800,000 ms) gives false. The time is recorded whenever
        // true is returned, even if the caller's condition then shows nothing.
        final Date last = lastWarningTimes.get(warningId);

        //check
        if ((last != null) && ((now.getTime() - last.getTime()) < (minIntervalSeconds * 1000L))) return false;

        //update display time
        lastWarningTimes.put(warningId, now);

        //return success
        return true;
    }

    public void showSecurityWarnings()
    {
        //get application settings and current date/time
        AppSettings settings = AppSettings.getInstance(this);
        Date now = new Date();

        //when not using HTTPS, show a warning not more often than once every 24 hours
        if(shouldShowWarning("https", now, 24 * 3600)) {
            if(!settings.getHostname().toLowerCase().startsWith("https://")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.security_warning_title);
                builder.setMessage(R.string.security_warning_message_nothttps);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                // Returning here shows at most one warning per resume. The "rooted" check is not
                // reached, so its time stays unrecorded and it is evaluated on a later resume.
                return;
            }
        }

        //when running on a rooted device, show a warning not more often than once every 24 hours
        if(shouldShowWarning("rooted", now, 24 * 3600)) {
            if(RootDetector.isRooted()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.security_warning_title);
                builder.setMessage(R.string.security_warning_message_rooted);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return;
            }
        }
    }

    /**
     * Opens ParaGo account list. Surrounding activity is terminated.
     */
    public void openAccountList()
    {
        //start account list activity
        Intent accountListIntent = new Intent(this, AccountList.class);
        startActivity(accountListIntent);

        //finish this activity
        finish();
    }

    /** Performs all steps required to set the state of the offline switch. */
    public void refreshOfflineSwitch()
    {
        //if offline switch wasn't created (e.g. login UI initialization failed) abort, stop any pending postDelayed()
        if(offlineSwitch==null) {
            if(refreshHandler!=null && refreshRunnable!=null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            refreshHandler = null;
            refreshRunnable = null;
            return;
        }

        //determine if we have a saved user/token pair for the current user
        AppSettings appSettings = AppSettings.getInstance(this);
        // Offline login can only work with stored credentials plus a non-empty cached token, so
        // the switch is offered only then.
        boolean hasUserTokenPair = (appSettings.hasCredentials()&&(!appSettings.getCachedToken().isEmpty()));

        //show the switch
        if(hasUserTokenPair) {
            offlineSwitch.setVisibility(View.VISIBLE);
        }
        //hide the switch
        else {
            // The hidden switch is also unchecked and disabled. Polling stops here and restarts
            // from onResume.
            offlineSwitch.setVisibility(View.GONE);
            offlineSwitch.setChecked(false);
            offlineSwitch.setEnabled(false);

            //stop queued invocations
            if(refreshHandler!=null && refreshRunnable!=null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            refreshHandler = null;
            refreshRunnable = null;
            return;
        }

        //check current connection state
        boolean connected = InputUtil.isOnline(this);

        //internet connection is now up
        //we need to restore the switch to the state it was in before
        if(connected) {
            //restore switch to the state that preceded offline mode
            if(!offlineSwitch.isEnabled()) {
                // A disabled switch here means the previous tick found no connection. This is
                // therefore the first connected tick, and the user's earlier choice is restored
                // once. On later connected ticks the switch keeps whatever the user sets.
                offlineSwitch.setChecked(offlineStateBeforeDisable);
            }
            offlineSwitch.setEnabled(true);
        }
        //internet connection is down ... force offline mode and disable the switch
        else {
            //store the current state of the switch
            if(offlineSwitch.isEnabled()) {
                // Only an enabled switch shows the user's own choice. While there is no connection
                // the switch is forced on and disabled, so later ticks must not overwrite the
                // saved value with that forced state.
                offlineStateBeforeDisable = offlineSwitch.isChecked();
            }
            // Without a connection only offline login can succeed, so the switch is forced on and
            // locked.
            offlineSwitch.setChecked(true);
            offlineSwitch.setEnabled(false);
        }

        //create Handler, if it's not already available
        if(refreshHandler==null) {
            refreshHandler = new Handler();
        }

        //create Runnable, if it's not already available
        if(refreshRunnable==null) {
            // The runnable calls this method again, and the method reposts it at the end, giving a
            // 5000 ms polling loop. The loop stops only when the switch is missing or hidden, or
            // when onPause removes the callbacks.
            refreshRunnable = this::refreshOfflineSwitch;
        }

        //re-check every 5 seconds
        refreshHandler.postDelayed(refreshRunnable, 5000);
    }

    /**
     * Receives events generated by the user interface (Button clicks).
     *
     * @param button Button widget that was pressed.
     */
    @Override
    public void onClick(View button)
    {
        //react to button press
        switch(button.getId())
        {
        case R.id.login_button:
            attemptLogin();
            break;

        case R.id.settings_button:
            startActivity(new Intent(this, SettingTabActivity.class));
            break;

        case R.id.about_button:
            startActivity(new Intent(this, About.class));
            break;

        case R.id.manual_button:
            // The button is wired up only when manualUrl is set. ActivityNotFoundException means
            // no installed app can view the URL.
            if(OptionValues.manualUrl!=null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OptionValues.manualUrl)));
                } catch(ActivityNotFoundException e) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                            this,
                            R.style.ThemeDialogCustom
                    );
                    alertBuilder.setTitle(R.string.manual_failed_title);
                    alertBuilder.setMessage(R.string.manual_failed_message);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setPositiveButton(
                        android.R.string.ok,
                        null
                    );
                    alertBuilder.show();
                }
            }
            break;

        case R.id.biometric_login_button:
            // Credentials may have been cleared since onCreate showed this button, so they are
            // checked again. biometricManager is null when startup failed or no credentials
            // existed at creation, and the button then does nothing.
            AppSettings settings = AppSettings.getInstance(NorriLio.this);
            //check if settings are sufficient to proceed
            if(!settings.hasCredentials()) break;
            //check if biometric manager is available, else abort
            if((biometricManager==null) || (biometricManager.canAuthenticate()!=BiometricManager.BIOMETRIC_SUCCESS)) break;
            //create prompt info
            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
            builder.setTitle(getString(R.string.biometric_title));
            builder.setSubtitle(getString(R.string.biometric_subtitle));
            //display the username
            builder.setDescription(settings.getUsername());
            //display cancel button
            builder.setNegativeButtonText(getString(android.R.string.cancel));
            //create prompt info
            BiometricPrompt.PromptInfo promptInfo = builder.build();
            //show biometric login dialog
            BiometricPrompt prompt = new BiometricPrompt(
                    this,
                    ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            //report errors, but don't make a fuss about canceled dialogs
                            switch(errorCode) {
                                // Cancellation by the user or the system is expected and stays
                                // silent. Any other error shows a short toast with the error text
                                // in lower case.
                                case BiometricPrompt.ERROR_CANCELED:
                                case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                case BiometricPrompt.ERROR_USER_CANCELED:
                                    break;
                                default:
                                    Toast.makeText(
                                            NorriLio.this,
                                            getString(R.string.biometric_autherror, errString.toString().toLowerCase()),
                                            Toast.LENGTH_SHORT
                                    ).show();
                            }
                        }
                        @Override
                        public void onAuthenticationFailed() {
                            // A single sample was not recognized. The prompt stays open for
                            // another try, so only a toast is shown.
                            super.onAuthenticationFailed();
                            Toast.makeText(NorriLio.this, getString(R.string.biometric_authfailure), Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // Runs on the main executor passed above, so the login can use views
                            // and dialogs directly.
                            super.onAuthenticationSucceeded(result);
                            //log in now
                            loginWithStoredCredentials();
                        }
                    }
            );
            prompt.authenticate(promptInfo);
            break;
        }
    }

    /**
     * Initialize the activity.
     *
     * @param savedState Previously saved state.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        //execute superclass routine
        super.onCreate(savedState);
        
        //display user interface
        setContentView(R.layout.login);

        //get options and credentials from preferences storage
        AppSettings settings = AppSettings.getInstance(this);

        //test whether access to KnowTree directory is possible
        if(!(new File(settings.getIconsDir()).isDirectory())) {
            // The startup checks do not stop at the first failure. Each failing check raises its
            // own non-cancelable dialog whose button finishes the activity.
            startupFailed = true;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle(R.string.startup_error_title);
            alertBuilder.setMessage(R.string.startup_error_message_knowtreedir);
            alertBuilder.setPositiveButton(
                R.string.startup_error_positive_button,
                //OnClickListener...
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
            );
            alertBuilder.show();
        }

        SQLiteDatabase db = null;
        // The database is opened for writing only so the helper creates or upgrades the schema
        // now. It is closed again right after.
        try {
            //get database helper
            databaseHelper = new DatabaseHelper(this);
            //get writable DB access (provokes onCreate/onUpgrade, if necessary)
            db = databaseHelper.getWritableDatabase();
        } catch(Exception e) {
            startupFailed = true;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle(R.string.startup_error_title);
            alertBuilder.setMessage(getString(R.string.startup_error_message_database, e.getMessage()));
            alertBuilder.setPositiveButton(
                R.string.startup_error_positive_button,
                //OnClickListener...
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
            );
            alertBuilder.show();
        }
        //close database
        if(db!=null) {
            db.close();
        }

        try {
            //get encipher key
            KeyCipher.InitResult cipherInitResult = settings.getCrypto().initialize(databaseHelper);
            // A regenerated key is not a startup failure. The user is told, and login stays
            // enabled.
            if(cipherInitResult==KeyCipher.InitResult.Regenerated) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(false);
                alertBuilder.setTitle(R.string.startup_error_title);
                alertBuilder.setMessage(R.string.startup_error_message_encipherkey_regen);
                alertBuilder.setPositiveButton(
                        android.R.string.ok,
                        null
                );
                alertBuilder.show();
            }
        } catch(Exception e) {
            startupFailed = true;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle(R.string.startup_error_title);
            alertBuilder.setMessage(getString(R.string.startup_error_message_encipherkey, e.getMessage()));
            alertBuilder.setPositiveButton(
                R.string.startup_error_positive_button,
                //OnClickListener...
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
            );
            alertBuilder.show();
        }
        
        //set default username and password and status of the "work offline" switch
        EditText widget = (EditText)findViewById(R.id.username);
        if(widget!=null) widget.setText(settings.getUsername());
        widget = (EditText)findViewById(R.id.password);
        if(widget!=null) widget.setOnEditorActionListener(this);
        offlineSwitch = (Switch)findViewById(R.id.login_offline);
        if(offlineSwitch!=null) {
            // The switch starts with the stored offline flag. refreshOfflineSwitch below may then
            // hide it or force it on.
            offlineSwitch.setChecked(settings.isOffline());
        }

        //start a regular offline-switch refresh sequence
        refreshOfflineSwitch();
        
        //register button listeners
        View loginWidget = findViewById(R.id.login_button);
        View settingsWidget = findViewById(R.id.settings_button);
        // Listeners are attached only when every startup check passed; otherwise both buttons are
        // disabled.
        if(!startupFailed) {
            loginWidget.setOnClickListener(this);
            settingsWidget.setOnClickListener(this);
        } else {
            loginWidget.setEnabled(false);
            settingsWidget.setEnabled(false);
        }

        //enable manual button
        Button buttonWidget = (Button)findViewById(R.id.manual_button);
        if(buttonWidget!=null && OptionValues.manualUrl!=null) {
            buttonWidget.setOnClickListener(this);
            buttonWidget.setVisibility(View.VISIBLE);
        }

        //enable about button
        buttonWidget = (Button)findViewById(R.id.about_button);
        if(buttonWidget!=null) buttonWidget.setOnClickListener(this);

        //if there's a startup error, abort trying biometrics
        if(!startupFailed && settings.hasCredentials()) {
            //obtain biometric manager
            biometricManager = BiometricManager.from(this);
            //check if biometrics are available
            if(biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                //enable biometric login button
                ImageButton biometricButton = (ImageButton)findViewById(R.id.biometric_login_button);
                // The button is offered only when startup succeeded, credentials are stored and
                // the device reports BIOMETRIC_SUCCESS.
                if(biometricButton!=null) {
                    biometricButton.setOnClickListener(this);
                    biometricButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Performs final cleanup.
     */
    @Override
    public void onDestroy()
    {
        //if startup failed, abort the entire application
        if(startupFailed) {
            // After a failed startup the whole process ends, not just this activity.
            // super.onDestroy is not reached, and the next launch starts a fresh process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }
    
    /**
     * Handles editor action events.
     *
     * @param view Source view that generated the event.
     * @param actionId ID of the action.
     * @param event Key event object.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        //start login process for password widget on "Done"/"Go" button or "ENTER" press
        if((view.getId()==R.id.password)&&(
            ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) ||
            ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO) ||
            ((event!=null) && (event.getAction()==KeyEvent.ACTION_DOWN) && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER))
        )) {
            // actionId is masked with IME_MASK_ACTION so that option flags do not hide Done or Go.
            // For the Enter key only ACTION_DOWN counts, so one key press starts one login.
            attemptLogin();
            return true;
        }

        // Returning false leaves all other actions to their default handling.
        return false;
    }

    /** Cleans up the asynchronous login task. */
    @Override
    public void onPause()
    {
        //if there's a still-running LoginTask, abort it
        if(loginTask!=null) {
            if(loginTask.getStatus()!=AsyncTask.Status.FINISHED) {
                // The interrupted task gets onCancelled instead of onPostExecute, so no result
                // dialog or account list appears after leaving. The reference is cleared so the
                // next login creates a new task.
                loginTask.cancel(true);
                loginTask = null;
            }
        }
        //stop regular offline mode refresh sequence
        if(refreshHandler!=null && refreshRunnable!=null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        // Both are dropped so that refreshOfflineSwitch in onResume creates fresh ones and
        // restarts polling.
        refreshHandler = null;
        refreshRunnable = null;
        super.onPause();
    }

    /** Updates the UI after returning from other activities. */
    @Override
    protected void onResume()
    {
        super.onResume();

        //start a regular offline-switch refresh sequence
        refreshOfflineSwitch();

        //clean up dangling login cookies and reset the helpdesk configuration
        HttpClientManager.clearCookies();
        // Every return to the login screen drops cookies from an earlier login and resets the
        // helpdesk configuration.
        HelpdeskConfig.getInstance().reset();

        //show security warnings (if necessary)
        showSecurityWarnings();
    }

    /**
     * Task for authenticating the user in the background.
     */
    static class LoginTask extends AsyncTask<Void, LoginTask.ProgressUpdate, LoginTask.LoginResult>
    {
        /**
         * Progress dialog to display during the task.
         */
        private ProgressDialog progressDialog = null;

        /**
         * Container for communicating the result of the login operation.
         */
        static class LoginResult
        {
            /**
             * Authenticated comes only from the success constructor. NotAuthenticated means the
             * credentials were rejected, TransportFailure covers connection faults and timeouts,
             * and Failure covers everything else.
             */
            enum LoginStatus
            {
                Authenticated,
                NotAuthenticated,
                TransportFailure,
                Failure
            }

            String name = null;
            Integer userId = null;

            public LoginStatus status;
            public String message = null;
            public int messageResId = 0;
            public String detailMessage = null;

            public LoginResult(String name, String email, Integer userId) {
                this.status = LoginStatus.Authenticated;
                this.name = name;
                this.userId = userId;
            }

            public LoginResult(LoginStatus status, int messageResId) {
                this.status = status;
                this.message = null;
                this.messageResId = messageResId;
                this.detailMessage = null;
            }

            public LoginResult(LoginStatus status, int messageResId, String detailMessage) {
                this.status = status;
                this.message = null;
                this.messageResId = messageResId;
                this.detailMessage = detailMessage;
            }
        }

        /**
         * Parent activity to be notified once the task is completed.
         */
        private WeakReference<NorriLio> activityRef = null;
        
        /**
         * URL of the XML-RPC server.
         */
        private String url = null;
        
        /**
         * User credentials to use for authentication.
         */
        private String username = null;
        private String password = null;
        
        /**
         * Container for progress descriptions.
         */
        private static class ProgressUpdate
        {
            public String message = null;
            public int messageResId = 0;

            public ProgressUpdate(int messageResId)
            {
                this.message = null;
                this.messageResId = messageResId;
            }
        }

        /**
         * Constructor for setting the non-parameterizable members and fields.
         * 
         * @param activity Parent activity to be notified about the result.
         * @param username User credentials to use for authentication.
         * @param password User credentials to use for authentication.
         */
        public LoginTask(NorriLio activity, String username, String password)
        {
            // A weak reference, so a running task does not keep a finished activity in memory.
            this.activityRef = new WeakReference<NorriLio>(activity);
            this.username = username;
            this.password = password;
        }
        
        /**
         * Performs the actual login operation.
         * 
         * @param args No parameters.
         * @return Result of the login attempt.
         */
        @Override
        protected LoginTask.LoginResult doInBackground(Void... args)
        {
            NorriLio activity = this.activityRef.get();
            // The task holds the activity only weakly. Once it has been collected there is nobody
            // to report to, so the attempt is aborted.
            if(activity==null) return new LoginTask.LoginResult(LoginTask.LoginResult.LoginStatus.Failure, R.string.login_failed_abort);
            
            //make sure that credentials and URL are available
            if((this.username==null)||(this.password==null)||(this.url==null)) {
                // url is filled in onPreExecute, which skips that step when the activity was
                // already gone. This check turns a null url into an internal failure before
                // URI.create is reached.
                return new LoginTask.LoginResult(LoginTask.LoginResult.LoginStatus.Failure, R.string.login_failed_internal, activity.getString(R.string.login_failed_internal_data_to_thread));
            }
            
            try {
                //show connect phase
                this.publishProgress(new ProgressUpdate(R.string.login_progress_stage_authenticate));
                //run the authentication method, taking proxy settings into account
                XMLRPCClient client = new XMLRPCClient(URI.create(this.url), HttpClientManager.createClient(activity, false));
                client.setHttpContext(HttpClientManager.getSharedContext());
                HttpClientManager.applyRequestDefaults(client.getHttpPost(), false);
                client.setHeader("X-Parago", "parago.mobile.authenticate.login3");
                Object result = client.call("parago.mobile.authenticate.login3");
                // The call above blocks. Cancellation, from BACK on the progress dialog or from
                // onPause, is checked only after it returns, and the result is then dropped as
                // aborted.
                if(this.isCancelled()) return new LoginTask.LoginResult(LoginTask.LoginResult.LoginStatus.Failure, R.string.login_failed_abort);

                //check result
                if(result instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String,Object> resultMap = (Map<String,Object>)result;
                    //main login flag
                    Object loginFlagObj = resultMap.get("login");
                    // The response must carry an Integer "login" flag. A missing key or any other
                    // type counts as an invalid response. Only 1 means logged in and 0 means
                    // rejected; every other value is invalid.
                    if(!(loginFlagObj instanceof Integer)) {
                        return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_invalid_response);
                    }
                    Integer loginFlag = (Integer)loginFlagObj;
                    //logged in
                    if(loginFlag == 1) {
                        //username
                        Object nameObj = resultMap.get("name");
                        // The name, email and user_id entries are optional. Null is accepted and
                        // passed on, but a present value of the wrong type rejects the whole
                        // response.
                        if((nameObj!=null)&&(!(nameObj instanceof String))) {
                            return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_invalid_response);
                        }
                        String name = (String)nameObj;
                        //email
                        Object emailObj = resultMap.get("email");
                        if((emailObj!=null)&&(!(emailObj instanceof String))) {
                            return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_invalid_response);
                        }
                        String email = (String)emailObj;
                        //id
                        Object idObj = resultMap.get("user_id");
                        if((idObj!=null)&&(!(idObj instanceof Integer))) {
                            return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_invalid_response);
                        }
                        Integer id = (Integer)idObj;
                        //return success result
                        return new LoginResult(name, email, id);
                    }
                    //not logged in
                    else if(loginFlag == 0) {
                        return new LoginResult(LoginResult.LoginStatus.NotAuthenticated, R.string.login_failed_incorrect);
                    }
                    //another login status
                    else {
                        return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_invalid_response);
                    }
                } else {
                    return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_invalid_response);
                }
            } catch(XMLRPCFault caught) {
                return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_server_fault, caught.getFaultString());
            } catch(XMLRPCHttpException caught) {
                // A value of 401 is reported as wrong credentials, the same result as a login flag
                // of 0, not as a transport failure.
                if(caught.getStatusCode() == 401) {
                    return new LoginResult(LoginResult.LoginStatus.NotAuthenticated, R.string.login_failed_incorrect);
                }
                // Any other value is a connection fault, with the exception message as details.
                return new LoginResult(LoginResult.LoginStatus.TransportFailure, R.string.login_failed_connection_fault, caught.getMessage());
            } catch(XMLRPCException caught) {
                //handle timeouts (and nested timeouts in particular)
                Throwable rootCause = caught.getCause();
                // Only the immediate cause is examined. A matching cause is reported with the
                // timeout text and no details; anything else falls through to the connection-fault
                // result below.
                if((rootCause!=null) && (rootCause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException || rootCause instanceof SocketTimeoutException)) {
                    return new LoginResult(LoginResult.LoginStatus.TransportFailure, R.string.login_failed_timeout);
                }
                return new LoginResult(LoginResult.LoginStatus.TransportFailure, R.string.login_failed_connection_fault, caught.getMessage());
            } catch(Exception caught) {
                // Any exception not matched above is reported as an unknown failure, with its
                // message as details.
                return new LoginResult(LoginResult.LoginStatus.Failure, R.string.login_failed_unknown, caught.getMessage());
            }
        }
        
        /**
         * Informs the user about operation progress.
         * 
         * @param progressData Progress information object provided from doInBackground().
         */
        @Override
        protected void onProgressUpdate(LoginTask.ProgressUpdate... progressData) {
            //empty arrays are not supported
            if(progressData.length==0) return;
            //that shouldn't happen
            if(this.progressDialog==null) return;
            
            //display message, if provided
            if(progressData[0].message!=null) {
                // A text message takes precedence over a resource id. An id of 0 means no message;
                // if both are absent the dialog text stays unchanged.
                this.progressDialog.setMessage(progressData[0].message);
            }
            //display resource-based message, if provided
            else if(progressData[0].messageResId!=0) {
                NorriLio activity = this.activityRef.get();
                if(activity==null) return;
                this.progressDialog.setMessage(activity.getString(progressData[0].messageResId));
            }
        }
        
        /**
         * Handles some pre-execute issues (i.e. initialization).
         */
        @Override
        protected void onPreExecute()
        {
            NorriLio activity = this.activityRef.get();
            // When the activity is gone none of the setup happens: url stays null and no progress
            // dialog is shown.
            if(activity==null) return;
            
            //prevent device from going to sleep
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            //store URL for later retrieval
            this.url = AppSettings.getInstance(activity).getBaseUrl();
            
            //set up progress dialog, specify that it is cancelable
            //(which means the user can cancel using the BACK key; any onCancel listeners are bypassed when dismiss is called)
            this.progressDialog = WaitDialog.showProgress(
                activity,
                activity.getString(R.string.login_progress_title),
                activity.getString(R.string.login_progress_stage_start),
                true,
                true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a task that is still running is cancelled. cancel(true) interrupts
                        // the background thread, and AsyncTask then calls onCancelled instead of
                        // onPostExecute.
                        if(LoginTask.this.getStatus()!=AsyncTask.Status.FINISHED) LoginTask.this.cancel(true);
                    }
                }
            );
        }

        /**
         * Undoes onPreExecute for a task cancelled from BACK or onPause, which gets no
         * onPostExecute: given no result, that clears the dialog and keep-screen-on only.
         */
        @Override
        protected void onCancelled()
        {
            onPostExecute(null);
        }

        /**
         * Handles the task results.
         * 
         * @param loginResult Results returned by doInBackground().
         */
        @Override
        protected void onPostExecute(LoginTask.LoginResult loginResult)
        {
            //dismiss progress dialog
            if((this.progressDialog!=null)&&(this.progressDialog.isShowing())) this.progressDialog.dismiss();
            // Cleared so that a late onProgressUpdate finds no dialog and returns early.
            this.progressDialog = null;

            //allow device to go to sleep again
            NorriLio activity = this.activityRef.get();
            // The keep-screen-on flag from onPreExecute is cleared before the null checks below.
            // It is released even when the result is dropped.
            if(activity!=null) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            //abort if no result could be communicated
            if(loginResult==null) return;
            if(activity==null) return;
            
            //handle cases of failed login
            if(loginResult.status!=LoginResult.LoginStatus.Authenticated) {
                ExtraMessageDialog errorDialog = new ExtraMessageDialog(activity);
                errorDialog.setTitleResource(R.string.login_failed_title);
                if(loginResult.message!=null) {
                    errorDialog.setMessage(loginResult.message);
                } else {
                    // A result with neither a text message nor a resource id falls back to the
                    // generic unknown-failure text.
                    errorDialog.setMessageResource(loginResult.messageResId!=0 ? loginResult.messageResId : R.string.login_failed_unknown);
                }
                if(loginResult.detailMessage!=null) {
                    errorDialog.setExtraMessage(loginResult.detailMessage);
                }
                errorDialog.show();
            }
            //handle successful login
            else {
                //abort the whole operation if the credentials are missing
                if((this.username==null)||(this.password==null)) {
                    // Without credentials a success cannot be stored. It is turned into an
                    // internal failure and reported by the dialog below.
                    loginResult.status = LoginResult.LoginStatus.Failure;
                    loginResult.messageResId = R.string.login_failed_internal;
                    loginResult.detailMessage = activity.getString(R.string.login_failed_internal_data_to_results);
                } else {
                    //save user credentials
                    AppSettings settings = AppSettings.getInstance(activity);
                    // Credentials are stored only after the server accepted them. Offline login
                    // later compares against them, and biometric login reuses them.
                    settings.updateCredentials(loginResult.name, this.username, this.password, loginResult.userId);
                    
                    //log in
                    activity.openAccountList();
                    // openAccountList finishes this activity, so nothing below may run on success.
                    return;
                }
                
                //recycle code above
                ExtraMessageDialog errorDialog = new ExtraMessageDialog(activity);
                errorDialog.setTitleResource(R.string.login_failed_title);
                if(loginResult.message!=null) {
                    errorDialog.setMessage(loginResult.message);
                } else {
                    errorDialog.setMessageResource(R.string.login_failed_internal);
                }
                if(loginResult.detailMessage!=null) {
                    errorDialog.setExtraMessage(loginResult.detailMessage);
                }
                errorDialog.show();
            }
        }
    }
}
