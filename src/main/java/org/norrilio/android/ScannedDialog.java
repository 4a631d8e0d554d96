/*
 * Offers a choice of actions for a scanned code. The caller registers a handler for each
 * ScannedAction with setActionHandler, which also shows or hides the matching button. A button
 * click is mapped back to its action, the registered handler is called with this dialog, and the
 * dialog then dismisses itself. CANCEL has a separate handler used by the Cancel and Continue
 * buttons and by the back key. The asset, code, matched asset and match count passed in are kept
 * only so handlers can read them back through the getters.
 */
package org.norrilio.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.EnumMap;

/**
 * Dialog for what to do with a code that was scanned.  When this dialog
 * is done, it is up to the creator to clean up.
 *
 */
public class ScannedDialog extends Dialog implements View.OnClickListener {
    /**
     * Except for CANCEL, each value has one button; CANCEL is never stored in the actions map.
     */
    public static enum ScannedAction { GOTO, NEW, PAIR, REPAIR, MOVE, CANCEL, RESCAN, ASSIGNTOTICKET, CREATETICKET };
    public interface ScannedActionHandler { public void onAction(ScannedDialog pdialog, ScannedAction action); }

    int matchCount;
    Asset asset;
    String code;
    Asset matchedAsset;
    /**
     * Holds the handlers for the non-cancel actions; whether it is empty decides if Cancel or
     * Continue is shown.
     */
    EnumMap<ScannedAction,ScannedActionHandler> actions;
    ScannedActionHandler cancelHandler;
    Button gotoButton;
    Button newButton;
    Button pairButton;
    Button repairButton;
    Button moveButton;
    Button cancelButton;
    Button continueButton;
    Button rescanButton;
    Button assignTicketButton;
    Button createTicketButton;
    TextView messageView;
    private int state = 0;

    public ScannedDialog(Context pcontext) {
        super(pcontext);

        cancelHandler = null;
        gotoButton = newButton = null;
        pairButton = repairButton = moveButton = null;
        cancelButton = continueButton = rescanButton = null;
        assignTicketButton = createTicketButton = null;
        asset = null;
        code = null;
        matchedAsset = null;
        matchCount = 0;
        actions = new EnumMap<ScannedAction,ScannedActionHandler>(ScannedAction.class);

        setContentView(R.layout.dialog_scanned);
        setTitle(R.string.dialog_scanned_title);
        setCancelable(true);

        messageView = (TextView)findViewById(R.id.dialog_scanned_message);
        gotoButton = (Button)findViewById(R.id.dialog_scanned_goto_button);
        newButton = (Button)findViewById(R.id.dialog_scanned_new_button);
        pairButton = (Button)findViewById(R.id.dialog_scanned_pair_button);
        repairButton = (Button)findViewById(R.id.dialog_scanned_repair_button);
        moveButton = (Button)findViewById(R.id.dialog_scanned_move_button);
        cancelButton = (Button)findViewById(R.id.dialog_scanned_cancel_button);
        continueButton = (Button)findViewById(R.id.dialog_scanned_continue_button);
        rescanButton = (Button)findViewById(R.id.dialog_scanned_rescan_button);
        assignTicketButton = (Button)findViewById(R.id.dialog_scanned_assign_to_ticket_button);
        createTicketButton = (Button)findViewById(R.id.dialog_scanned_create_ticket_button);

        gotoButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        pairButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        rescanButton.setOnClickListener(this);
        assignTicketButton.setOnClickListener(this);
        createTicketButton.setOnClickListener(this);
    }

    /**
     * A null message keeps the text the layout already has.
     */
    ScannedDialog(Context pcontext, String message, Asset passet, String pcode, Asset pmatched, int pmatchcount) {
        this(pcontext);

        asset = passet;
        code = pcode;
        matchedAsset = pmatched;
        matchCount = pmatchcount;
        if (message != null)
            messageView.setText(message);
    }

    public Asset getAsset() { return asset; }
    public String getCode() { return code; }
    public Asset getMatchedAsset() { return matchedAsset; }
    public int getMatchCount() { return matchCount; }

    public int getState() { return state; }

    public void setMessage(String pmsg) { messageView.setText(pmsg); }

    /**
     * A non-null handler registers the action and shows its button, and null removes it and hides
     * the button. For example, registering GOTO and NEW shows both buttons, and with two entries
     * Cancel is visible and Continue hidden; removing both again leaves the map empty, so Continue
     * replaces Cancel. CANCEL only replaces cancelHandler and changes no visibility.
     */
    public void setActionHandler(ScannedAction pwichaction, ScannedActionHandler paction) {
        if (pwichaction == ScannedAction.CANCEL) {
            cancelHandler = paction;
            return;
        }

        int visibility = View.GONE;
        if (paction != null) {
            visibility = View.VISIBLE;
            actions.put(pwichaction, paction);
        } else {
            actions.remove(pwichaction);
            visibility = View.GONE;
        }

        // CANCEL returned earlier, so every remaining action has a case here.
        switch (pwichaction) {
        case GOTO:
            gotoButton.setVisibility(visibility);
            break;
        case NEW:
            newButton.setVisibility(visibility);
            break;
        case PAIR:
            pairButton.setVisibility(visibility);
            break;
        case REPAIR:
            repairButton.setVisibility(visibility);
            break;
        case MOVE:
            moveButton.setVisibility(visibility);
            break;
        case RESCAN:
            rescanButton.setVisibility(visibility);
            break;
        case ASSIGNTOTICKET:
            assignTicketButton.setVisibility(visibility);
            break;
        case CREATETICKET:
            createTicketButton.setVisibility(visibility);
            break;
        }

        if (actions.size() == 0) {
            cancelButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not dismiss the dialog; it does nothing at all
        // when no cancel handler is set.
        if (cancelHandler != null)
            cancelHandler.onAction(this, ScannedAction.CANCEL);
    }

    @Override
    public void onClick(View v) {
        ScannedAction targetaction = null;

        switch (v.getId()) {
        case R.id.dialog_scanned_goto_button:
            targetaction = ScannedAction.GOTO;
            break;
        case R.id.dialog_scanned_new_button:
            targetaction = ScannedAction.NEW;
            break;
        case R.id.dialog_scanned_pair_button:
            targetaction = ScannedAction.PAIR;
            break;
        case R.id.dialog_scanned_repair_button:
            targetaction = ScannedAction.REPAIR;
            break;
        case R.id.dialog_scanned_move_button:
            targetaction = ScannedAction.MOVE;
            break;
        case R.id.dialog_scanned_cancel_button:
        // Cancel and Continue are shown one at a time, and both lead to the cancel handler.
        case R.id.dialog_scanned_continue_button:
            targetaction = ScannedAction.CANCEL;
            break;
        case R.id.dialog_scanned_rescan_button:
            targetaction = ScannedAction.RESCAN;
            break;
        case R.id.dialog_scanned_assign_to_ticket_button:
        	targetaction = ScannedAction.ASSIGNTOTICKET;
        	break;
        case R.id.dialog_scanned_create_ticket_button:
        	targetaction = ScannedAction.CREATETICKET;
        	break;
        }

        // Clicks from views this dialog does not know are ignored and leave it open.
        if (targetaction == null)
            return;

        // Get the action handler (or default if for cancel) and call it.  If
        // not handler is present, just bail quietly.
        ScannedActionHandler handler =
            (targetaction == ScannedAction.CANCEL ? cancelHandler : actions.get(targetaction));

        // The handler runs while the dialog is still showing and can read its getters; the dismiss
        // that follows happens even when no handler is registered.
        if (handler != null)
            handler.onAction(this, targetaction);

        // For now, all actions are a regular dismiss.
        dismiss();
    }

}
