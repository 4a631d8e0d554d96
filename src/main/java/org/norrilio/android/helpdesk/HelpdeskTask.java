/*
 * Runs one XML-RPC request on an AsyncTask and manages the UI around it. On the UI thread,
 * onPreExecute locks the screen orientation, reads the server URL and device id from settings, and
 * shows a cancellable wait dialog. On a background thread, doInBackground builds a client and
 * calls the subclass's runRequest, turning exceptions into failed Result objects. Back on the UI
 * thread, onPostExecute dismisses the dialog, unlocks orientation, calls onSuccess or onFailure,
 * and shows an error dialog for a failure. The activity is held weakly, so onPreExecute,
 * doInBackground and onPostExecute each check whether it is still there.
 */
package org.norrilio.android.helpdesk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.norrilio.android.AppSettings;
import org.norrilio.android.ExtraMessageDialog;
import org.norrilio.android.HttpClientManager;
import org.norrilio.android.R;
import org.norrilio.android.SettingsDatabase;
import org.norrilio.android.WaitDialog;

/**
 * Base class for any HelpdeskTask implementation. This class has the
 * additional feature of providing access to the WaitDialog asynchronous
 * task indicator and supports default error handling.
 * Subclasses are supposed to overwrite the runRequest method, to
 * implement their respective request method calls.
 */
public class HelpdeskTask extends AsyncTask<Void, Integer, HelpdeskTask.Result> {
    /**
     * success is true only from the no-argument constructor; the two resource-id constructors
     * build failures. All three leave message null, so the error dialog shows messageResId unless
     * a caller fills in message.
     */
    static class Result {
        public boolean success = false;

        public int messageResId;

        public String message;

        public String detail;

        public Result() {
            this.success = true;
            this.message = null;
            this.messageResId = 0;
            this.detail = null;
        }

        public Result(int resId) {
            this.success = false;
            this.message = null;
            this.messageResId = resId;
            this.detail = null;
        }

        public Result(int resId, String detail) {
            this.success = false;
            this.message = null;
            this.messageResId = resId;
            this.detail = detail;
        }
    }

    /**
     * Message kinds are resolved to string resources through getMessageResId, which a subclass in
     * this package can override to change the texts.
     */
    enum Message {
        ResourceTypes_ProgressTitle,
        ResourceTypes_ProgressStageStart,
        ResourceTypes_ErrorTitle,
        ResourceTypes_ErrorAbort,
        ResourceTypes_ErrorSeverFault,
        ResourceTypes_ErrorConnectionFault,
        ResourceTypes_ErrorTimeout,
        ResourceTypes_ErrorUnknown
    }

    protected WaitDialog progressDialog = null;

    /**
     * May return null at any stage once the activity has been released.
     */
    protected WeakReference<Activity> activityRef = null;

    protected String serverUrl = null;

    protected String accountKey = null;

    protected String deviceId = null;

    /**
     * Created anew in each doInBackground run and passed to runRequest.
     */
    protected XMLRPCClient client = null;

    /**
     * serverUrl and deviceId stay null until onPreExecute runs, so subclasses can use them only
     * inside runRequest.
     */
    public HelpdeskTask(Activity activity, String key) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.accountKey = key;
    }

    /**
     * Runs on a background thread, using serverUrl and deviceId set in onPreExecute. XMLRPCFault becomes a
     * server fault. XMLRPCException becomes a timeout when caused by ConnectTimeoutException or SocketTimeoutException, and a
     * connection fault otherwise. Anything else becomes an unknown error with the full stack
     * trace.
     */
    @Override
    protected Result doInBackground(Void... params) {
        try {
            // If the activity is already gone, this returns an abort failure without contacting
            // the server.
            Activity activity = activityRef.get();
            if (activity == null) {
                return new Result(getMessageResId(Message.ResourceTypes_ErrorAbort));
            }

            // A malformed base URL makes URI.create throw; that exception ends in the
            // unknown-error branch below.
            this.client = new XMLRPCClient(URI.create(this.serverUrl),
                                    HttpClientManager.createClient(activity, false));
            this.client.setHttpContext(HttpClientManager.getSharedContext());

            return runRequest(activity, this.client);

        } catch (XMLRPCFault e) {
            // The server's fault text becomes the extra detail in the error dialog.
            return new Result(getMessageResId(Message.ResourceTypes_ErrorSeverFault), e.getFaultString());

        } catch (XMLRPCException e) {
            Throwable cause = e.getCause();
            if (cause != null && (cause instanceof ConnectTimeoutException ||
                    cause instanceof SocketTimeoutException)) {
                return new Result(getMessageResId(Message.ResourceTypes_ErrorTimeout));
            }
            return new Result(getMessageResId(Message.ResourceTypes_ErrorConnectionFault), e.getMessage());

        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null". The frames are joined as
            // "message at frame0, frame1, ...", which the error dialog shows as extra detail.
            StringBuilder detail = new StringBuilder(String.valueOf(e.getMessage()));
            StackTraceElement[] st = e.getStackTrace();
            if (st.length > 0) {
                detail.append(" at ");
                detail.append(st[0].toString());
                for (int i = 1; i < st.length; i++) {
                    detail.append(", ");
                    detail.append(st[i].toString());
                }
            }
            return new Result(getMessageResId(Message.ResourceTypes_ErrorUnknown), detail.toString());
        }
    }

    /**
     * Every Message constant has a case here; the final 0 is reached only for a value not listed.
     */
    int getMessageResId(Message ix) {
        switch (ix) {
        case ResourceTypes_ProgressTitle:
            return R.string.helpdesk_progress_title;
        case ResourceTypes_ProgressStageStart:
            return R.string.helpdesk_progress_stage_start;
        case ResourceTypes_ErrorTitle:
            return R.string.helpdesk_error_title;
        case ResourceTypes_ErrorAbort:
            return R.string.helpdesk_abort;
        case ResourceTypes_ErrorSeverFault:
            return R.string.helpdesk_error_server_fault;
        case ResourceTypes_ErrorConnectionFault:
            return R.string.helpdesk_error_connection_fault;
        case ResourceTypes_ErrorTimeout:
            return R.string.helpdesk_error_timeout;
        case ResourceTypes_ErrorUnknown:
            return R.string.helpdesk_error_unknown;
        }

        return 0;
    }

    /**
     * Hook that runs on the UI thread for a failed result, before the error dialog is shown.
     * activity is null if it has been released.
     */
    void onFailure(Activity activity, Result result) {
    }

    @Override
    protected void onPostExecute(Result result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Dropping the reference makes any later progress update return early.
        progressDialog = null;

        Activity activity = activityRef.get();
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //Allow changing the screen orientation again.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        // A null result comes from a runRequest that returned nothing. In that case neither hook
        // runs and no dialog is shown.
        if (result == null) {
            return;
        }

        if (result.success) {
            onSuccess(activity, result);
        } else {
            // onFailure runs even when the activity is gone, with a null argument; only the dialog
            // below needs a live activity.
            onFailure(activity, result);

            if (activity == null) {
                return;
            }

            ExtraMessageDialog dlg = new ExtraMessageDialog(activity);
            dlg.setTitleResource(getMessageResId(Message.ResourceTypes_ErrorTitle));
            if (result.message != null) {
                dlg.setMessage(result.message);
            } else {
                // A messageResId of 0 falls back to the unknown-error text.
                dlg.setMessageResource((result.messageResId == 0 ?
                        getMessageResId(Message.ResourceTypes_ErrorUnknown) : result.messageResId));
            }
            if (result.detail != null) {
                dlg.setExtraMessage(result.detail);
            }
            dlg.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is used, as a string resource id, as in ConfigLoadTask's
        // publishProgress call.
        if (values.length == 0) {
            return;
        }

        if (progressDialog == null) {
            return;
        }

        Activity activity = activityRef.get();
        progressDialog.setMessage(activity.getString(values[0].intValue()));
    }

    /**
     * Hook for a successful result. activity is null if it was released during the request.
     */
    void onSuccess(Activity activity, Result result) {
        // result.success == true !!!
    }

    /**
     * Subclasses override this; it runs on the background thread. Thrown XMLRPCException and XMLRPCFault are turned into
     * error results by doInBackground.
     */
    Result runRequest(Activity activity, XMLRPCClient client) throws XMLRPCException, XMLRPCFault {
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, and
        // orientation is never locked.
        final Activity activity = activityRef.get();
        if (activity == null) {
            cancel(true);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Prevent screen orientation change until this task is done.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }


        // doInBackground connects to this base URL, and the device id is sent by subclasses such
        // as ConfigLoadTask.
        AppSettings settings = AppSettings.getInstance(activity);
        this.serverUrl = settings.getBaseUrl();
        settings.getUsername();
        this.deviceId = SettingsDatabase.getDeviceDescription(activity.getContentResolver());

        // When the user cancels the dialog, orientation is unlocked and the task is cancelled. A
        // cancelled AsyncTask skips onPostExecute, so neither onSuccess nor onFailure runs.
        this.progressDialog = WaitDialog.showProgress(activity,
                activity.getString(getMessageResId(Message.ResourceTypes_ProgressTitle)),
                activity.getString(getMessageResId(Message.ResourceTypes_ProgressStageStart)),
                true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // unlock orientation change.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    // A cancel that arrives after completion only unlocks orientation.
                    if (getStatus() == HelpdeskTask.Status.FINISHED) {
                        return;
                    }

                    HelpdeskTask.this.cancel(true);
                }
        });
    }
}
