/*
 * Shows one helpdesk ticket with its message thread and a reply box, and doubles as the form for a
 * ticket that has no server id yet. onCreate restores or builds the Ticket, the list of attached
 * image file names and the account token, then updateViews fills the detail fields and buttons
 * from the ticket. onResume starts LoadMessagesTask for existing tickets; it fetches the messages
 * over XML-RPC and rebuilds the message list newest first. The send button turns the reply text
 * into HTML and runs SendReplyTask, which creates or updates the ticket and then uploads each
 * attached image as a multipart POST. Its applyResult appends the sent message, drops uploaded
 * files and sets the activity result. Barcode scans link a local asset to the ticket, and image
 * files named with the "new_ticket_" prefix are removed on a fresh start and on final destroy.
 */
package org.norrilio.android.helpdesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

import org.norrilio.android.ImageItem;
import org.norrilio.android.Asset;
import org.norrilio.android.AppSettings;
import org.norrilio.android.BarcodeHelper;
import org.norrilio.android.DatabaseHelper;
import org.norrilio.android.ErrorDialogs;
import org.norrilio.android.HttpClientManager;
import org.norrilio.android.Image;
import org.norrilio.android.R;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Listens to clicks from the update, send, scan and attach buttons, and receives scanned or typed
 * barcodes through BarcodeHelper.BarcodeListener.
 */
public class TicketReply extends AppCompatActivity
        implements View.OnClickListener, BarcodeHelper.BarcodeListener {
    /**
     * Used for the real permission request and also for the direct call to
     * onRequestPermissionsResult in onCreate, so both reach the same switch branch.
     */
    private final static int PERMISSION_REQUEST_CODE = 1;

    /**
     * Copied from the "asset_id" extra and written back into saved state.
     */
    int assetId = 0;
    /**
     * Read from the "account_token" extra and handed to both tasks as their account key.
     */
    String accountToken = null;
    /**
     * The ticket being shown and edited. It is null only when restored state held no Ticket;
     * updateViews returns at once in that case.
     */
    Ticket ticket = null;
    /**
     * Restored from and saved to instance state; a fresh start resets it to false.
     */
    boolean ticketChanged = false;
    /**
     * Set by the send handler once the stripped reply text is non-empty, and passed to
     * SendReplyTask, where it decides whether an existing ticket is saved.
     */
    boolean hasNewReply = false;

    /**
     * Bare file names, not paths; onDestroy and SendReplyTask resolve them against
     * ImageItem.getImagesDir. Stays null until onCreate assigns it.
     */
    ArrayList<String> attachedImages = null;
    /**
     * Suffix for new attachment names ("new_ticket_0", "new_ticket_1", ...). It is not saved in
     * instance state, so it starts again at 0 after recreation.
     */
    int newImageCounter = 0;

    /**
     * Non-null means the custom action bar view was set, so updateViews can write the title into
     * its abTitle view.
     */
    ActionBar actionBar = null;
    /**
     * The message load in progress. onPause cancels and clears it, and loadMessages replaces it
     * once it has finished.
     */
    LoadMessagesTask loadTask = null;

    /**
     * True for a ticket without a server id; onResume skips message loading while it is set.
     */
    public boolean isNewTicket = false;

    /**
     * Starts a load only when no task exists or the previous one has finished, so repeated
     * onResume calls never stack requests.
     */
    private void loadMessages () {
        if ((loadTask == null) ||
                (loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            loadTask = new LoadMessagesTask(
                    this, accountToken, ticket.getId()
            );
            loadTask.execute();
        }
    }

    /**
     * Renders one sent message with the outgoing layout and puts it at the top of the list,
     * matching the newest-first order LoadMessagesTask builds. SendReplyTask.applyResult calls it
     * with the reply HTML and the send time.
     */
    public void addMessage (final String text, final Date timestamp) {
        final ViewGroup messagesTable = findViewById(R.id.helpdesk_ticket_messages);
        final View container = getLayoutInflater().inflate(
                R.layout.ticket_message_outgoing, messagesTable, false
        );

        final TextView messageView = container.findViewById(R.id.helpdesk_ticket_message);
        if (messageView != null) {
            // Empty text becomes italic placeholder markup, which fromHtml turns into styled text.
            final String msgText = (
                text.isEmpty()
                ? "<i>No message text</i>"
                : text
            );

            final CharSequence message = androidx.core.text.HtmlCompat.fromHtml(
                msgText, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT
            );

            // Only a SpannableStringBuilder result is trimmed; any other CharSequence is shown as
            // returned.
            if (message instanceof SpannableStringBuilder) {
                final SpannableStringBuilder builder = (SpannableStringBuilder)message;

                // Strip trailing line breaks
                for (;;) {
                    final int l = builder.length();

                    // For "Hi\n\n" the loop deletes two characters and stops at 'i'. An
                    // all-newline text shrinks to length 0 and stops there.
                    if ((l <= 0) || (builder.charAt(l - 1) != '\n'))
                        break;

                    builder.delete(l - 1, l);
                } /* for */
            } /* if */

            messageView.setText(message);
        } /* if */

        final TextView dateView = container.findViewById(R.id.helpdesk_ticket_message_date);
        if (dateView != null) {
            // A null timestamp leaves ds null, which hides the date view rather than showing an
            // empty line.
            String ds = null;
            if (timestamp != null) {
                final DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.LONG, DateFormat.SHORT
                );

                ds = df.format(timestamp);
            } /* if */

            if (ds != null) {
                dateView.setText(ds);
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            } /* if */
        } /* if */

        // Index 0 puts the new message above the existing ones.
        messagesTable.addView(container, 0);
    } /* method */

    /**
     * Rebuilds every detail field and button state from ticket. It runs after each change: barcode
     * link, image import, permission result and send result. setOnClickListener replaces any
     * earlier listener, so re-binding on each call adds no duplicates.
     */
    public void updateViews () {
        if (ticket == null) return;

        final View btnUpdate = findViewById(R.id.helpdesk_ticket_btn_update);
        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(this);
        } /* if */

        final View btnScan = findViewById(R.id.helpdesk_ticket_btn_scan);
        if (btnScan != null) {
            btnScan.setOnClickListener(this);
        } /* if */

        final View btnAttach = findViewById(R.id.helpdesk_ticket_btn_attach);
        if (btnAttach != null) {
            btnAttach.setOnClickListener(this);
        } /* if */

        final ViewGroup detailTable = findViewById(R.id.helpdesk_ticket_detail_table);
        final TextView tvSubject = findViewById(R.id.helpdesk_ticket_subject);
        final TextView tvSubjectNew = findViewById(R.id.helpdesk_ticket_subject_new);
        final TextView tvTicketnum = findViewById(R.id.helpdesk_ticket_ticketnumber);
        final TextView tvPriority = findViewById(R.id.helpdesk_ticket_priority_field);
        final TextView tvStatus = findViewById(R.id.helpdesk_ticket_status_field);
        final TextView tvType = findViewById(R.id.helpdesk_ticket_type_field);
        final TextView tvSection = findViewById(R.id.helpdesk_ticket_section_field);
        final TextView tvAssigned = findViewById(R.id.helpdesk_ticket_assigned_field);

        final View vLocationRow = findViewById(R.id.helpdesk_ticket_location_row);
        final TextView tvLocation = findViewById(R.id.helpdesk_ticket_location_field);
        final View vAttachRow = findViewById(R.id.helpdesk_ticket_attached_row);
        final TextView tvAttachTo = findViewById(R.id.helpdesk_ticket_attached_field);

        final View vTimespentRow = findViewById(R.id.helpdesk_ticket_timespent_row);
        final TextView tvTimespent = findViewById(R.id.helpdesk_ticket_timespent_field);

        final View vCostRow = findViewById(R.id.helpdesk_ticket_cost_row);
        final TextView tvCost = findViewById(R.id.helpdesk_ticket_cost_field);

        final AppSettings settings = AppSettings.getInstance(this);
        final String unknownValue = getString(R.string.helpdesk_field_unknown);

        // An id of 0 marks a ticket not yet created on the server; SendReplyTask sets the real id
        // after creation.
        if (ticket.getId() != 0) {
            /*
             * Show existing ticket
             */

            if (tvSubject != null) {
                tvSubject.setText(
                        Ticket.nonEmptyOrDefault(
                                ticket.getSubject(),
                                getString(R.string.helpdesk_ticket_subject_missing)
                        )
                );

                tvSubject.setVisibility(View.VISIBLE);
            } /* if */

            if (tvSubjectNew != null) {
                tvSubjectNew.setVisibility(View.GONE);
            } /* if */

            // Computed once so the number field and the action bar title show the same text, with
            // the unknown label when the number is empty.
            final String ticketnum = Ticket.nonEmptyOrDefault(
                    ticket.getTicketNumber(), unknownValue
            );

            if (tvTicketnum != null) {
                tvTicketnum.setText(ticketnum);
                tvTicketnum.setVisibility(View.VISIBLE);
            } /* if */

            if (actionBar != null) {
                ((TextView)findViewById(R.id.abTitle)).setText(
                        getString(R.string.helpdesk_ticket_title, ticketnum)
                );
            } /* if */
        } else {
            /*
             * New ticket
             */

            if (tvSubject != null) tvSubject.setVisibility(View.GONE);
            if (tvSubjectNew != null) tvSubjectNew.setVisibility(View.VISIBLE);
            if (tvTicketnum != null) tvTicketnum.setVisibility(View.GONE);

            if (actionBar != null) {
                ((TextView)findViewById(R.id.abTitle)).setText(R.string.helpdesk_ticket_number_new);
            } /* if */
        } /* if */

        if (tvPriority != null) {
            tvPriority.setText(
                Ticket.nonEmptyOrDefault(ticket.getPriorityLabel(), unknownValue)
            );
        } /* if */

        if (tvStatus != null) {
            String statusLabel = Ticket.nonEmptyOrDefault(ticket.getStatusLabel(), unknownValue);

            // A closed ticket shows the closed label whatever status label it carries.
            if (ticket.isClosed()) {
                statusLabel = getString(R.string.helpdesk_field_status_closed);
            } /* if */

            tvStatus.setText(statusLabel);
        } /* if */

        if (tvType != null) {
            tvType.setText(
                Ticket.nonEmptyOrDefault(ticket.getTypeLabel(), unknownValue)
            );
        } /* if */

        if (tvSection != null) {
            tvSection.setText(
                Ticket.nonEmptyOrDefault(ticket.getSectionLabel(), unknownValue)
            );
        } /* if */

        if (tvAssigned != null) {
            String assignedName = null;

            // A null user id shows "unassigned". A set id with an empty name shows a text built
            // from the id, e.g. id 7 gives the unknownid string formatted with "7".
            if (ticket.getUserId() == null) {
                assignedName = getString(R.string.helpdesk_ticket_assigned_unassigned);
            } else {
                assignedName = ticket.getUserName();

                if ((assignedName == null) || assignedName.isEmpty()) {
                    if (ticket.getUserId() != null) {
                        assignedName = getString(
                            R.string.helpdesk_ticket_assigned_unknownid,
                            ticket.getUserId().toString()
                        );
                    } else {
                        assignedName = getString(R.string.helpdesk_ticket_assigned_unknown);
                    } /* if */
                } /* if */
            } /* if */

            tvAssigned.setText(assignedName);
        } /* if */

        if (tvLocation != null) {
            // valueOrDefault turns a missing location into "", and an empty location hides the
            // whole row.
            final String location = Ticket.valueOrDefault(ticket.getLocation(), "");
            tvLocation.setText(location);
            vLocationRow.setVisibility(location.isEmpty() ? View.GONE : View.VISIBLE);
        } /* if */

        if (tvAttachTo != null) {
            // Row visibility follows the linked asset id, not the name. Id 12 with no name shows
            // the row with the unknown label.
            final String assetName = Ticket.valueOrDefault(ticket.getLinkedAssetName(), "");
            tvAttachTo.setText(assetName.isEmpty() ? unknownValue : assetName);
            vAttachRow.setVisibility(
                ticket.getLinkedAssetId() == null
                ? View.GONE
                : View.VISIBLE
            );
        } /* if */

        if (tvTimespent != null) {
            final int totalTime = ticket.getTotalTime();
            final String totalTimeStr = HelpdeskUtil.formatTimeSpan(this, totalTime);

            final int pendingTime = ticket.getPendingTime();
            // With no pending time the row is hidden when the total is 0 as well. Pending time is
            // shown as its magnitude next to the total, its sign picking the text as for the cost.
            if (pendingTime == 0) {
                tvTimespent.setText(totalTimeStr);
                vTimespentRow.setVisibility(
                        totalTime == 0
                        ? View.GONE
                        : View.VISIBLE
                );
            } else {
                final String addTimeStr = HelpdeskUtil.formatTimeSpan(this, Math.abs(pendingTime));
                // For pendingTime -30, Math.abs gives 30 for the second placeholder and the _neg
                // string is chosen; +30 picks _pos.
                final int resId = (
                    pendingTime > 0
                    ? R.string.helpdesk_ticket_timespent_additional_pos
                    : R.string.helpdesk_ticket_timespent_additional_neg
                );

                tvTimespent.setText(getString(resId, totalTimeStr, addTimeStr));

                vTimespentRow.setVisibility(View.VISIBLE);
            } /* if */
        } /* if */

        if (tvCost != null) {
            // A setting of 0 selects currency formatting in the default locale. Any other value
            // prints two decimals: 12.5 becomes "12.50", or "12,50" in a comma-decimal locale.
            final boolean localiseCost = (
                (settings.getLocaliseCosts() == 0)
            );

            final double totalCostVal = ticket.getTotalCost();
            final String totalCostStr = (
                localiseCost
                ? NumberFormat.getCurrencyInstance().format(totalCostVal)
                : String.format(Locale.getDefault(), "%.2f", totalCostVal)
            );

            final double pendingCostVal = ticket.getPendingCost();
            // Works like the time row: no pending cost hides the row when the total is 0.0 too.
            // Otherwise the magnitude is shown, e.g. -3.2 shown as 3.20 with the _neg string.
            if (pendingCostVal == 0.0) {
                tvCost.setText(totalCostStr);
                vCostRow.setVisibility(
                    totalCostVal == 0.0
                    ? View.GONE
                    : View.VISIBLE
                );
            } else {
                final String addCostStr = (
                    localiseCost
                    ? NumberFormat.getCurrencyInstance().format(Math.abs(pendingCostVal))
                    : String.format(Locale.getDefault(), "%.2f", Math.abs(pendingCostVal))
                );

                final int resId = (
                    pendingCostVal > 0.0
                    ? R.string.helpdesk_ticket_cost_additional_pos
                    : R.string.helpdesk_ticket_cost_additional_neg
                );

                tvCost.setText(getString(resId, totalCostStr, addCostStr));
                vCostRow.setVisibility(View.VISIBLE);
            } /* if */
        } /* if */

        // Tints the detail table with the priority colour set on the ticket.
        HelpdeskUtil.tintGroup(detailTable, ticket.getPriorityColor());

        // The draft message date shows the time of the latest refresh.
        final TextView msgNewDate = findViewById(R.id.helpdesk_ticket_message_new_date);
        if (msgNewDate != null) {
            final Date now = new Date();
            final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

            msgNewDate.setText(df.format(now));
        } /* if */

        // Closed or merged tickets hide the update, scan and attach buttons. The send button is
        // not touched here.
        if ((ticket.isClosed()) || (ticket.getMergedWith() != null)) {
            if (btnUpdate != null) {
                btnUpdate.setVisibility(View.GONE);
            } /* if */

            if (btnScan != null) {
                btnScan.setVisibility(View.GONE);
            } /* if */

            if (btnAttach != null) {
                btnAttach.setVisibility(View.GONE);
            } /* if */
        } else {
            if (btnUpdate != null) {
                btnUpdate.setVisibility(View.VISIBLE);
            } /* if */

            if (btnScan != null) {
                btnScan.setVisibility(View.VISIBLE);
            } /* if */

            if (btnAttach != null) {
                // Sources are loaded by Image.loadSources in onRequestPermissionsResult, so the
                // button may appear only after that call.
                if (!Image.hasSources()) {
                    btnAttach.setVisibility(View.GONE);
                } else {
                    btnAttach.setVisibility(View.VISIBLE);

                    final TextView tvAttach = findViewById(R.id.helpdesk_ticket_btn_attach_label);

                    // The label shows the attachment count. For a non-empty list the button stays
                    // clickable for 1 to 3 files and stops being clickable at 4.
                    if (attachedImages.isEmpty()) {
                        tvAttach.setText(R.string.helpdesk_ticket_button_attach);
                    } else {
                        tvAttach.setText(
                            getString(
                                R.string.helpdesk_ticket_button_attach_count,
                                Integer.valueOf(attachedImages.size())
                            )
                        );

                        if (attachedImages.size() < 4) {
                            btnAttach.setClickable(true);
                        } else {
                            btnAttach.setClickable(false);
                        } /* if */
                    } /* if */
                } /* if */
            } /* if */
        } /* if */
    } /* method */

    @Override
    public void onBarcodeEntered (String barcode, boolean isManual) {
        // Looks the code up among assets in the local database. Only a single match with a
        // non-negative assetId is linked, and that path refreshes the view without a dialog. Every
        // other outcome shows a dialog.
        if ((barcode == null) || (barcode.length() == 0)) return;

        final DatabaseHelper dbHelper = new DatabaseHelper(this);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final Asset[] assets;
        // The finally block closes the database even if the lookup throws, before any dialog is
        // built.
        try {
            assets = Asset.findByIdentifier(db, barcode);
        } finally {
            if (db != null) db.close();
        } /* try */

        final String msg;
        final AlertDialog.Builder alert;

        // A null first entry counts as not found, like a null or empty array.
        if ((assets == null) ||
                (assets.length == 0) ||
                (assets[0] == null)
            ) {
            alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.dialog_scanned_title);
            msg = getString(R.string.dialog_scanned_message_not_found, barcode);

        } else if (assets.length > 1) {
            alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.dialog_scanned_title);
            msg = getString(R.string.dialog_scanned_message_multiple, barcode);
            
        } else {
            final Asset asset = assets[0];

            // A negative assetId is not linked and gets the nocommitted message.
            if (asset.assetId >= 0) {
                ticket.setLinkedAsset(asset.assetId, asset.name);
                updateViews();

                return;
            } else {
                alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.dialog_scanned_title);
                msg = getString(R.string.dialog_scanned_message_nocommitted, barcode);
            } /* if */
        } /* if */

        // The not-found, multiple and nocommitted branches share a cancelable dialog whose OK
        // button only dismisses it.
        alert.setMessage(msg);

        alert.setCancelable(true);
        alert.setPositiveButton(android.R.string.ok, null);

        alert.show();
    } /* method */

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {

        // Barcode results are offered to BarcodeHelper first. Unclaimed image results are
        // imported, and any other code goes to the superclass. Exceptions thrown during import end
        // in an error dialog.
        try {
            if (BarcodeHelper.onBarcodeResult(this, requestCode, resultCode, intent))
                return;

            // 1001: image captured by the camera, 1002: image picked from storage
            if ((requestCode == 1001) ||
                    (requestCode == 1002)) {

                if (resultCode == RESULT_OK) {
                    // The name uses the counter before it is incremented: the first import is
                    // "new_ticket_0" and leaves the counter at 1. The counter advances even when
                    // the import returns null.
                    final String name = "new_ticket_" + newImageCounter;
                    newImageCounter++;

                    final java.io.File file;
                    if (requestCode == 1001) {
                        file = Image.importCapture(this, name);
                    } else {
                        file = Image.importPicked(this, intent, name);
                    } /* if */

                    // Only the file name is kept; updateViews then refreshes the attach label with
                    // the new count.
                    if (file != null) {
                        attachedImages.add(file.getName());
                        updateViews();
                    } /* if */
                } /* if */
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            } /* if */
        } catch (Exception exc) {
            ErrorDialogs.showException(this, exc);
        } /* try */
    } /* onActivityResult */

    @Override
    public void onBackPressed() {
        // Activity.setResult replaces any earlier result, so this empty RESULT_OK intent takes the
        // place of one set by SendReplyTask.applyResult.
        final Intent intent = new Intent();

        setResult(RESULT_OK, intent);

        super.onBackPressed();
    } /* method */

    @Override
    public void onClick (View view) {
        // The update button opens TicketSetDialog on the same Ticket object this activity holds.
        final int id = view.getId();

        switch (id) {
            case R.id.helpdesk_ticket_btn_update:
                (new TicketSetDialog(this, ticket)).show();
                break;

            case R.id.helpdesk_ticket_btn_send:
                // Only a new ticket takes its subject from the edit field. The subject is trimmed,
                // and a blank one such as "  " becomes the missing-subject string.
                if (ticket.getId() == 0) {
                    final EditText etSubject = findViewById(R.id.helpdesk_ticket_subject_new);
                    String subject = (
                        (etSubject != null)
                        ? etSubject.getText().toString()
                        : ""
                    );

                    subject = subject.trim();
                    if (subject.isEmpty()) {
                        subject = getString(R.string.helpdesk_ticket_subject_missing);
                    } /* if */

                    ticket.setSubject(subject);
                } /* if */

                // Newlines are stripped from both ends of the Editable in place, so the input box
                // changes too: "\n\nHi\n" becomes "Hi". Both loops stop once the text is empty.
                final EditText msgNew = findViewById(R.id.helpdesk_ticket_messages_new);
                final Editable text = msgNew.getText();

                // Strip leading and trailing line breaks
                for (;;) {
                    int i = text.length();

                    if ((i == 0) || ((i > 0) && (text.charAt(0) != '\n')))
                        break;

                    text.delete(0, 1);
                } /* for */

                for (;;) {
                    int i = text.length();

                    if ((i == 0) || ((i > 0) && (text.charAt(i - 1) != '\n')))
                        break;

                    text.delete(i - 1, i);
                } /* for */

                // An empty reply leaves hasNewReply unchanged. A new ticket is still created,
                // because SendReplyTask also saves when the id is 0.
                if (text.length() != 0) {
                    hasNewReply = true;
                } /* if */

                // Newline characters in the generated HTML are removed, then leading and trailing
                // "<br>" tags are cut four characters at a time, so "<br><br>Hi<br>" becomes "Hi".
                String textStr = androidx.core.text.HtmlCompat.toHtml(text, androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL).replace("\n", "");
                for (;;) {
                    if (!textStr.startsWith("<br>")) break;
                    textStr = textStr.substring(4);
                } /* for */

                for (;;) {
                    if (!textStr.endsWith("<br>")) break;
                    textStr = textStr.substring(0, textStr.length() - 4);
                } /* for */

                // The task gets the activity's own attachedImages list, which applyResult later
                // edits through parent.attachedImages.
                new SendReplyTask(
                        this, accountToken, ticket, textStr, hasNewReply, attachedImages
                ).execute();

                break;

            case R.id.helpdesk_ticket_btn_scan:
                // The scan result comes back through onActivityResult, where
                // BarcodeHelper.onBarcodeResult handles it first.
                BarcodeHelper.scanBarcode(this, null);
                break;

            case R.id.helpdesk_ticket_btn_attach:
                // Imported images come back through onActivityResult, which adds their names to
                // attachedImages.
                Image.showSourcePicker(this);
                break;
        } /* switch */
    } /* method */

    @Override
    protected void onCreate (Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.ticket_reply);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // The custom view supplies the abTitle view that updateViews writes the ticket number
            // into.
            actionBar.setCustomView(R.layout.abs_layout_ticket_reply);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } /* if */

        final Intent intent = getIntent();
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            assetId = extras.getInt("asset_id");
            accountToken = extras.getString("account_token");
        } /* if */

        if (state != null) {
            // Recreation path: the ticket, flag and attachment list are restored, and onDestroy
            // kept those files during the configuration change.
            final Object obj = state.getSerializable("ticket");            
            ticket = (obj instanceof Ticket) ? (Ticket)obj : null;

            ticketChanged = state.getBoolean("ticketChanged");

            final ArrayList<String> list = state.getStringArrayList("attachedImages");
            if (list != null) attachedImages = list;
        } else {
            // Fresh start: a ticket passed in the intent is shown as is; otherwise an empty one is
            // built.
            final Object obj = intent.getSerializableExtra("ticket");
            ticket = (obj instanceof Ticket) ? (Ticket)obj : null;

            ticketChanged = false;

            if (ticket == null) {
                /*
                 * Create an empty ticket shell
                 */

                ticket = new Ticket();

                // Each field takes its configured default only when the config has one; fields
                // without a default keep whatever a new Ticket starts with.
                final HelpdeskConfig config = HelpdeskConfig.getInstance();

                final HelpdeskConfig.Option priority = config.priorities.getDefault();
                if (priority != null) {
                    ticket.setPriority(priority.id, priority.label, priority.color);
                } /* if */

                final HelpdeskConfig.Option status = config.statuses.getDefault();
                if (status != null) {
                    ticket.setStatus(status.id, status.label);
                } /* if */

                final HelpdeskConfig.Option type = config.types.getDefault();
                if (type != null) {
                    ticket.setType(type.id, type.label);
                } /* if */

                final HelpdeskConfig.Option section = config.sections.getDefault();
                if (section != null) {
                    ticket.setSection(section.id, section.label);
                } /* if */

                final HelpdeskConfig.User user = config.users.getDefault();
                if (user != null) {
                    ticket.setUser(user.userId, user.name, user.department);
                }

                // A positive scan_asset_id links that asset. A missing name becomes "Asset " plus
                // the id, e.g. 42 gives "Asset 42".
                final int scanId = intent.getIntExtra("scan_asset_id", 0);
                String scanName = intent.getStringExtra("scan_asset_name");
                if (scanId > 0) {
                    scanName = (scanName == null) ? ("Asset " + scanId) : scanName;
                    ticket.setLinkedAsset(scanId, scanName);
                } /* if */

                isNewTicket = true;
            } /* if */

            // Deletes leftover attachment files from earlier sessions before starting an empty
            // list sized for four.
            ImageItem.deleteFilesWithPrefix(this, "new_ticket_");
            attachedImages = new ArrayList<>(4);
        } /* if */

        // Reached when restored state carried no Ticket. The dialog cannot be cancelled, and OK
        // returns RESULT_CANCELED with refresh=false, then finishes.
        if (ticket == null) {
            final androidx.appcompat.app.AlertDialog.Builder alert =
                    new androidx.appcompat.app.AlertDialog.Builder(this);

            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setTitle("Ticket Error");
            alert.setMessage("Error while loading the ticket.");

            alert.setPositiveButton("Ok", (d, whichButton) -> {
                final Intent resultIntent = new Intent();

                resultIntent.putExtra("refresh", false);
                setResult(RESULT_CANCELED, resultIntent);

                TicketReply.this.finish();
            });

            alert.setCancelable(false);
            alert.show();
        } /* if */

        // Runs even when ticket is null; updateViews then returns at its first check.
        updateViews();

        final View sendBtn = findViewById(R.id.helpdesk_ticket_btn_send);
        if (sendBtn != null) sendBtn.setOnClickListener(this);

        final AppSettings settings = AppSettings.getInstance(getApplicationContext());

        // Calling onRequestPermissionsResult directly with empty arrays loads image sources and
        // refreshes the views before any answer arrives. The real request, sent only when
        // permissions are listed, calls it again with the user's results.
        final Set<String> permissions = Image.collectPermissions(settings, null);
        onRequestPermissionsResult(PERMISSION_REQUEST_CODE, new String[0], new int[0]);

        if (!permissions.isEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(
                this, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE
            );
        } /* if */
    } /* onCreate */

    @Override
    public void onDestroy() {
        // Deletes every attachment file still listed when the activity is destroyed for good; a
        // recreation keeps them for the restored list.
        if (!attachedImages.isEmpty() && !isChangingConfigurations()) {
            // Files are resolved against the images directory by name only.
            final java.io.File attachDir = ImageItem.getImagesDir(this);

            for (final String name : attachedImages) {
                final java.io.File file = new java.io.File(attachDir, name);
                file.delete();
            } /* for */
        } /* if */

        super.onDestroy();
    } /* onDestroy */

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The Up button goes through onBackPressed, so it sets the same RESULT_OK result before
        // the event reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        } /* switch */

        return super.onOptionsItemSelected(item);
    } /* method */

    @Override
    public void onPause() {
        // A running load is cancelled and cleared so that onResume's loadMessages starts a fresh
        // one.
        if ((loadTask != null) &&
                (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
            loadTask = null;
        } /* if */

        super.onPause();
    } /* onPause */

    @Override
    public void onRequestPermissionsResult (
        int requestCode, String[] permissions, int[] grantResults
    ) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                final AppSettings settings = AppSettings.getInstance(getApplicationContext());
                settings.setPermissionResults(permissions, grantResults);

                Image.loadSources(this, settings, true);

                updateViews();
                break;
        } /* switch */
    } /* onRequestPermissionsResult */

    @Override
    protected void onResume() {
        super.onResume();

        if ((ticket == null) || (ticket.getId() == 0)) {
            isNewTicket = true;
        } /* if */

        if (!isNewTicket) {
            loadMessages();
        } /* if */
    } /* onResume */

    @Override
    public void onSaveInstanceState (Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("asset_id", assetId);
        state.putString("account_token", accountToken);
        state.putSerializable("ticket", ticket);
        state.putBoolean("ticketChanged", ticketChanged);

        state.putStringArrayList("attachedImages", attachedImages);
    } /* method */

    /**
     * Fetches a ticket's messages. runRequest makes the XML-RPC call and builds a MessagesResult,
     * and onSuccess rebuilds the message list on the activity.
     */
    static class LoadMessagesTask extends HelpdeskTask {
        int ticketId = 0;

        public LoadMessagesTask (TicketReply parent, String accountKey, int ticketId) {
            super(parent, accountKey);
            this.ticketId = ticketId;
        } /* constructor */

        @Override
        void onSuccess (Activity parent, Result result) {
            // Results of any other type and parents that are not TicketReply are ignored.
            if (!(result instanceof MessagesResult)) return;
            final MessagesResult tr = (MessagesResult)result;

            if (!(parent instanceof TicketReply)) return;
            final TicketReply activity = (TicketReply)parent;

            final ViewGroup messageTable = activity.findViewById(R.id.helpdesk_ticket_messages);
            if (messageTable != null) {
                // Removes every view, including messages added by addMessage, so the list is fully
                // rebuilt from the server data.
                messageTable.removeAllViews();

                final AppSettings settings = AppSettings.getInstance(parent);
                final String ownUsername = settings.getUsername();

                // A message counts as own, and gets the outgoing layout, when its email equals the
                // username ignoring case: "ABC" matches "abc". A null username becomes "", which a
                // null email never matches.
                final String ownUnameLower = (
                    ownUsername == null
                    ? ""
                    : ownUsername.toLowerCase()
                );

                // Newest messages first, messages without a date last
                Collections.sort(
                    tr.messages, new Comparator<TicketMessage>() {
                        // Sorts descending by timestamp with missing timestamps last: [t1, null,
                        // t2] with t1 before t2 becomes [t2, t1, null].
                        public int compare (TicketMessage obj1, TicketMessage obj2) {
                            final Date date1 = obj1.getTimestamp();
                            final Date date2 = obj2.getTimestamp();

                            if (date2 == null) return (date1 == null ? 0 : -1);
                            if (date1 == null) return 1;

                            return date2.compareTo(date1);

                        }  /* compare */
                    }
                );

                for (TicketMessage ticketMessage : tr.messages) {
                    final boolean messageIsOwn = (
                        ((ticketMessage.getEmail() != null) &&
                        ownUnameLower.equals(ticketMessage.getEmail().toLowerCase()))
                    );

                    final View container = activity.getLayoutInflater().inflate(
                            (
                                messageIsOwn
                                ? R.layout.ticket_message_outgoing
                                : R.layout.ticket_message_incoming
                            ),
                            messageTable, false
                    );

                    final TextView messageView = container.findViewById(R.id.helpdesk_ticket_message);
                    if (messageView != null) {
                        final String messageText = TicketMessage.nonEmptyOr(
                            ticketMessage.getMessage(), "<i>No message text</i>"
                        );

                        final CharSequence message = androidx.core.text.HtmlCompat.fromHtml(
                                messageText, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT
                        );

                        if (message instanceof SpannableStringBuilder) {
                            final SpannableStringBuilder builder = (SpannableStringBuilder)message;

                            // Strip trailing line breaks
                            for (;;) {
                                final int l = builder.length();

                                if ((l <= 0) || (builder.charAt(l - 1) != '\n'))
                                    break;

                                builder.delete(l - 1, l);
                            } /* for */
                        } /* if */

                        messageView.setText(message);
                    } /* if */

                    final TextView dateView = container.findViewById(R.id.helpdesk_ticket_message_date);
                    if (dateView != null) {
                        final Date timestamp = ticketMessage.getTimestamp();

                        String ds = null;
                        if (timestamp != null) {
                            final DateFormat df = DateFormat.getDateTimeInstance(
                                DateFormat.LONG, DateFormat.SHORT
                            );

                            ds = df.format(timestamp);
                        } /* if */

                        if (ds != null) {
                            dateView.setText(ds);
                            dateView.setVisibility(View.VISIBLE);
                        } else {
                            dateView.setVisibility(View.GONE);
                        } /* if */
                    } /* if */

                    // Set when the name or the email is non-empty; only then does tapping the
                    // initials toggle the user details.
                    boolean hasUserDetails = false;
                    TextView senderView = container.findViewById(R.id.helpdesk_ticket_message_username);
                    if (senderView != null) {
                        final String value = TicketMessage.coalesce(ticketMessage.getUserName(), "");

                        senderView.setText(value);
                        senderView.setVisibility( value.isEmpty() ? View.GONE : View.VISIBLE);

                        if (!value.isEmpty()) hasUserDetails = true;
                    } /* if */

                    senderView = container.findViewById(R.id.helpdesk_ticket_message_email);
                    if (senderView != null) {
                        final String value = TicketMessage.coalesce(ticketMessage.getEmail(), "");

                        senderView.setText(value);
                        senderView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);

                        if (!value.isEmpty()) hasUserDetails = true;
                    } /* if */

                    final View shortnameContainer = container.findViewById(R.id.helpdesk_ticket_message_shortname);
                    final TextView shortnameView = container.findViewById(R.id.helpdesk_ticket_message_shortname_text);

                    if ((shortnameContainer != null) &&
                            (shortnameView != null)) {
                        final String userName = TicketMessage.coalesce(ticketMessage.getUserName(), "");
                        // Empty initials hide the badge. Otherwise HelpdeskUtil.colorFor derives a
                        // colour from the user name, and it is applied according to the background
                        // drawable type; other drawable types keep their colour.
                        final String shortName = HelpdeskUtil.initialsOf(userName);
                        
                        if (shortName.isEmpty()) {
                            shortnameContainer.setVisibility(View.GONE);
                            shortnameView.setText("");
                        } else {
                            shortnameView.setText(shortName);
                            final int color = HelpdeskUtil.colorFor(userName);

                            final Drawable bg = shortnameContainer.getBackground();
                            if (bg instanceof ShapeDrawable) {
                                ((ShapeDrawable)bg).getPaint().setColor(color);
                            } else if (bg instanceof GradientDrawable) {
                                ((GradientDrawable)bg).setColor(color);
                            } else if (bg instanceof ColorDrawable) {
                                ((ColorDrawable)bg).setColor(color);
                            } /* if */

                            // HelpdeskUtil.contrastColor picks the initials' text colour from the
                            // badge colour.
                            shortnameView.setTextColor(HelpdeskUtil.contrastColor(color));
                            shortnameContainer.setVisibility(View.VISIBLE);
                        } /* if */

                        if (hasUserDetails) {
                            final View details = container.findViewById(R.id.helpdesk_ticket_message_userdetails);

                            if (details != null) {
                                // Each tap flips the details view between visible and gone.
                                shortnameContainer.setOnClickListener(
                                    v -> {
                                        final boolean isVisible = (details.getVisibility() == View.VISIBLE);
                                        details.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                                    }
                                );
                            } /* if */
                        } /* if */
                    } /* if */

                    // Appended at the end, so the sorted order stays on screen.
                    messageTable.addView(container);
                } /* for */
            } /* if */
        } /* onSuccess */

        @Override
        Result runRequest (Activity parent, XMLRPCClient client) throws XMLRPCException, XMLRPCFault {
            publishProgress(R.string.helpdesk_progress_stage_getmessages);

            // The header carries the same method name as the call that follows.
            client.setHeader("X-Parago", "parago.mobile.helpdesk.getTicketMessages2");
            final Object response = client.call(
                    "parago.mobile.helpdesk.getTicketMessages2",
                    accountKey,
                    deviceId,
                    Integer.valueOf(ticketId).toString()
            );

            if (!(response instanceof Object[]))
                return new MessagesResult(R.string.helpdesk_error_invalid_response);

            final Object[] responseArray = (Object[])response;
            final ArrayList<TicketMessage> list = new ArrayList<>(responseArray.length);

            for (final Object obj : responseArray) {
                final TicketMessage message = TicketMessage.parse(obj);
                if (message == null)
                    return new MessagesResult(R.string.helpdesk_error_invalid_response);

                list.add(message);
            } /* for */

            return new MessagesResult(list);
        } /* runRequest */

        /**
         * The error constructor leaves messages null; the list constructor carries the parsed
         * messages.
         */
        static class MessagesResult extends HelpdeskTask.Result {
            public List<TicketMessage> messages = null;

            public MessagesResult (int errorId) {
                super(errorId);
            }

            public MessagesResult (List<TicketMessage> messages) {
                this.messages = messages;
            }
        } /* class */
    } /* class */

    /**
     * First saves the ticket when needsSave, by update or by creation, then uploads attachments
     * one at a time. ticketSaved and uploadedImages record progress, so applyResult can reflect a
     * partial run after a failure.
     */
    static class SendReplyTask extends HelpdeskTask {
        Ticket ticket = null;
        String message = null;

        /**
         * True for a new ticket or a non-empty reply. An existing ticket with an empty reply is
         * not saved, and only its attachments are uploaded.
         */
        boolean needsSave = false;

        ArrayList<String> attachments = null;
        java.io.File attachmentDir = null;
        String uploadUrl = null;

        /**
         * Set only after the server accepted the save. applyResult appends the message and sets
         * the activity result only when it is true.
         */
        boolean ticketSaved = false;
        /**
         * Names uploaded with a 200 response, in upload order. Null when there were no
         * attachments.
         */
        ArrayList<String> uploadedImages = null;

        public SendReplyTask (
            TicketReply parent,
            String accountKey,
            Ticket ticket,
            String message,
            boolean hasNewReply,
            ArrayList<String> attachments
        ) {
            // Delegates with false for the last two flags.
            this(parent, accountKey, ticket, message, hasNewReply, attachments, false, false);
        } /* constructor */

        public SendReplyTask (
            TicketReply parent,
            String accountKey,
            Ticket ticket,
            String message,
            boolean hasNewReply,
            ArrayList<String> attachments,
            boolean isNoUpdate,
            boolean isMergeOp
        ) {
            super(parent, accountKey);
            this.ticket = ticket;
            this.message = message;

            needsSave = hasNewReply || ticket.getId() == 0;
            this.ticketSaved = false;

            this.attachments = attachments;

            // The directory and upload URL are resolved only when there are attachments, so a
            // reply without images needs neither.
            if ((attachments != null) && !attachments.isEmpty()) {
                attachmentDir = ImageItem.getImagesDir(parent);

                final HelpdeskConfig config = HelpdeskConfig.getInstance();
                final String hdUploadUrl = config.uploadUrl;

                if (hdUploadUrl != null) {
                    final AppSettings settings = AppSettings.getInstance(parent);
                    // The upload URL is a plain concatenation of hostname, the server's upload path
                    // (HdUploadUrl) and the account key, with no separator added. It stays null when
                    // no upload path is configured, which fails the setup check in runRequest.
                    uploadUrl = settings.getHostname() + hdUploadUrl + accountKey;
                } /* if */

                // Sized to the attachment count, since every name can be added at most once.
                uploadedImages = new ArrayList<>(this.attachments.size());
            } /* if */
        } /* constructor */

        /**
         * Runs after both success and failure. If the save succeeded but the second image upload
         * failed, the message is still appended and the result set. The first image leaves the
         * list and disk, while the second stays attached.
         */
        private void applyResult (TicketReply parent) {
            if (ticketSaved) {
                final Date now = new Date();

                if ((message != null) && !message.isEmpty()) {
                    // message holds the HTML built in onClick, which addMessage renders back into
                    // styled text.
                    parent.addMessage(message, now);
                } /* if */

                EditText etNew = parent.findViewById(R.id.helpdesk_ticket_messages_new);
                // Clearing the reply box only after a save keeps unsent text in place when the
                // save itself failed.
                if (etNew != null) etNew.setText("");

                TextView msgNewDate = parent.findViewById(R.id.helpdesk_ticket_message_new_date);
                if (msgNewDate != null) {
                    final DateFormat df = DateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT
                    );

                    msgNewDate.setText(df.format(now));
                } /* if */

                // Takes the task's ticket, now carrying the server id after a creation, and
                // flushes cost and time before it is put into the result intent.
                parent.ticket = ticket;
                parent.ticket.flushCost(true);
                parent.ticket.flushTime(true);

                final Intent intent = new Intent();

                intent.putExtra("ticket", parent.ticket);
                parent.setResult(RESULT_OK, intent);
            } /* if */

            // Each uploaded name is removed from the shared list and its file deleted, so
            // onDestroy or a later send will not touch it again.
            if (uploadedImages != null) {
                for (String name : uploadedImages) {
                    parent.attachedImages.remove(name);

                    final java.io.File file = new java.io.File(attachmentDir, name);
                    if (file.exists()) file.delete();
                } /* for */
            } /* if */

            parent.updateViews();
        } /* method */

        @Override
        void onFailure (Activity activity, Result result) {
            if (!(activity instanceof TicketReply)) return;
            applyResult((TicketReply)activity);
        } /* onFailure */

        @Override
        void onSuccess (Activity activity, Result result) {
            if (!(activity instanceof TicketReply)) return;
            final TicketReply parent = (TicketReply)activity;

            applyResult(parent);
            // finish returns the result set in applyResult. onDestroy then deletes only files
            // still listed, which after a full success is none.
            parent.finish();
        } /* onSuccess */

        @Override
        @SneakyThrows
        Result runRequest (Activity activity, XMLRPCClient client) {
            Object[] params;
            Object response;

            if (needsSave) {
                publishProgress(R.string.helpdesk_progress_stage_updating);

                // An update must answer Boolean true. Any non-Boolean answer is an invalid
                // response, and false means the update failed.
                if (ticket.getId() != 0) {
                    /*
                     * Update ticket
                     */

                    params = new Object[] {
                            ticket.toUpdateMap(message, false, false)
                    };

                    client.setHeader("X-Parago", "parago.mobile.helpdesk.addTicketReply2");
                    response = client.call(
                            "parago.mobile.helpdesk.addTicketReply2",
                            accountKey, deviceId, params
                    );

                    if (!(response instanceof Boolean))
                        return new Result(R.string.helpdesk_error_invalid_response);

                    if (!((Boolean)response).booleanValue())
                        return new Result(R.string.helpdesk_error_update_failed);
                } else {
                    /*
                     * Create ticket
                     */

                    params = new Object[] {
                        ticket.toReplyMap(message)
                    };

                    client.setHeader("X-Parago", "parago.mobile.helpdesk.createTicket2");
                    response = client.call(
                            "parago.mobile.helpdesk.createTicket2",
                            accountKey, deviceId, params
                    );

                    // On creation any Boolean is an error: true maps to invalid response, false to
                    // update failed. Only an Integer, the new ticket id, counts as success.
                    if (response instanceof Boolean) {
                        return new Result(
                            ((Boolean)response).booleanValue()
                            ? R.string.helpdesk_error_invalid_response
                            : R.string.helpdesk_error_update_failed
                        );
                    } /* if */

                    if (!(response instanceof Integer))
                        return new Result(R.string.helpdesk_error_invalid_response);

                    // Setting the id here lets the upload check below pass and gives applyResult a
                    // ticket with its server id.
                    ticket.setId((Integer)response);
                } /* if */

                ticketSaved = true;
            } /* if */

            if ((attachments != null) && !attachments.isEmpty()) {
                // This check runs after a possible save, so ticketSaved may already be true and
                // applyResult still reflects the save.
                if ((attachmentDir == null) ||
                        (uploadUrl == null) ||
                        uploadUrl.isEmpty() ||
                        (ticket.getId() == 0)) {
                    return new Result(R.string.helpdesk_error_imageupload_failed_setup);
                } /* if */

                publishProgress(R.string.helpdesk_progress_stage_updating_imageupload);
                // Request defaults from HttpClientManager are applied to the XML-RPC client's POST
                // before the uploads.
                HttpClientManager.applyRequestDefaults(client.getHttpPost(), false);

                for (final String name : attachments) {
                    // Checked before each file, so an abort keeps the names already uploaded in
                    // uploadedImages.
                    if (isCancelled())
                        return new Result(R.string.helpdesk_abort);

                    final java.io.File file = new java.io.File(attachmentDir, name);

                    // A missing file stops the loop with an error, and later files are not tried.
                    if (!file.exists())
                        return new Result(R.string.helpdesk_error_imageupload_failed_missing);

                    // The MIME type is looked up from the file extension. A name ending ".jpg"
                    // gives "image/jpeg", and an unknown or absent extension falls back to
                    // application/octet-stream.
                    final String fileExt = MimeTypeMap.getFileExtensionFromUrl(
                        file.toURI().toURL().toString()
                    );

                    String fileType = null;
                    if (fileExt != null) {
                        fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                    } /* if */

                    final cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase post = new cz.msebera.android.httpclient.client.methods.HttpPost(uploadUrl);
                    final cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder entity = cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder.create();
                    try {
                        ContentType stringType = ContentType.create("text/plain", "UTF-8");
                        // The multipart body holds device_id and ticket_id as UTF-8 text parts and
                        // the image as a file part.
                        entity.addPart("device_id", new cz.msebera.android.httpclient.entity.mime.content.StringBody(deviceId, stringType));
                        entity.addPart("ticket_id", new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(ticket.getId()), stringType));

                        ContentType binaryType = ContentType.create(fileType == null ? "application/octet-stream" : fileType);
                        entity.addPart("image", new cz.msebera.android.httpclient.entity.mime.content.FileBody(file, binaryType));

                        post.setEntity(entity.build());

                        // Sent through the XML-RPC client's own HTTP client and context.
                        final cz.msebera.android.httpclient.client.methods.CloseableHttpResponse uploadResponse = client.getHttpClient().execute(
                                post, client.getHttpContext()
                        );

                        final StatusLine status = uploadResponse.getStatusLine();

                        // Any status other than 200 ends the loop, with the code and reason phrase
                        // added to the result. The response is closed on both paths.
                        if ((status == null) || (status.getStatusCode() != 200)) {
                            uploadResponse.close();

                            return new Result(
                                R.string.helpdesk_error_imageupload_failed,
                                "Response is "
                                + uploadResponse.getStatusLine().getStatusCode() + " "
                                + uploadResponse.getStatusLine().getReasonPhrase()
                            );
                        } /* if */

                        uploadResponse.close();
                    } catch (IOException exc) {
                        // An I/O failure ends the loop with the exception message; earlier uploads
                        // stay recorded.
                        return new Result(R.string.helpdesk_error_imageupload_failed, exc.getMessage());
                    } /* try */

                    // Added only after a 200 response, so applyResult deletes only files the
                    // server received.
                    uploadedImages.add(name);
                } /* for */
            } /* if */

            // An empty Result marks success.
            return new Result();
        } /* runRequest */
    } /* class */
} /* class */
