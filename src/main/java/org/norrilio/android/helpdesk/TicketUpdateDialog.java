/*
 * Shows a dialog for changing a ticket's assignee, priority, status, type and section and for
 * logging time and cost, then sends the result to the helpdesk server as one reply. The
 * constructor fills the spinners from HelpdeskConfig and preselects the ticket's current values.
 * On update, onClick applies every differing selection to a copy of the ticket and records an
 * HTML-escaped line describing the old and new value. If anything changed, the lines are wrapped
 * in header and footer resources and handed, together with the copy, to UpdateTicketTask. On
 * success that task installs the copy on the TicketView, shows the summary as a message and closes
 * the dialog.
 */
package org.norrilio.android.helpdesk;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.norrilio.android.AppSettings;
import org.norrilio.android.R;

public class TicketUpdateDialog extends Dialog implements View.OnClickListener {
    /**
     * Host activity. It is the Context for resources and adapters, the source of the account
     * token, and the screen that receives the updated ticket.
     */
    TicketView		      			ticketView = null;
    /**
     * onClick leaves this untouched. It is the baseline that each selection is compared against
     * and the source of the old values in the change summary.
     */
    Ticket			      			ticket = null;
    /**
     * A fresh copy is made on every update click; the field stays null until the first one.
     */
    Ticket			      			updatedTicket = null;

    Spinner				      		assignedUserSpinner = null;
    Spinner				      		prioritySpinner = null;
    Spinner				      		statusSpinner = null;
    Spinner				      		typeSpinner = null;
    Spinner				      		sectionSpinner = null;
    Spinner				      		timeSpentSpinner = null;
    EditText				      	totalCostEditText;

    HelpdeskConfig.OptionList		priorityOptions = null;
    HelpdeskConfig.OptionList		statusOptions = null;
    HelpdeskConfig.OptionList		typeOptions = null;
    HelpdeskConfig.OptionList		sectionOptions = null;
    HelpdeskConfig.UserList	  	    assignedUserOptions = null;

    public TicketUpdateDialog(TicketView ticketView, Ticket ticket) {
        super(ticketView);

        this.ticketView = ticketView;
        this.ticket = ticket;
        this.updatedTicket = null;
        this.setContentView(R.layout.ticket_meta_dialog);
        this.setTitle("Update");
        this.setCancelable(true);

        HelpdeskConfig	config = HelpdeskConfig.getInstance();

        this.priorityOptions = config.priorities;
        this.statusOptions = config.statuses;
        this.typeOptions = config.types;
        this.sectionOptions = config.sections;
        this.assignedUserOptions = config.users;

        this.assignedUserSpinner = (Spinner)this.findViewById(R.id.assignedUserSpinner);
        // The selection is seeded from getUserId, while onClick compares the chosen item against
        // getCurrentAssigneeId.
        this.populateAssignedSpinner(this.assignedUserSpinner, this.assignedUserOptions, ticket.getUserId(), ticket.getUserName(), ticket.getAssigneeEmail());
        this.prioritySpinner = (Spinner)this.findViewById(R.id.prioritySpinner);
        this.populateSpinner(this.prioritySpinner, this.priorityOptions, ticket.getPriorityId(), ticket.getPriorityLabel(), ticket.getPriorityColor());
        this.statusSpinner = (Spinner)this.findViewById(R.id.statuSpinner);
        this.populateSpinner(this.statusSpinner, this.statusOptions, ticket.getStatusId(), ticket.getStatusLabel(), 0);
        this.typeSpinner = (Spinner)this.findViewById(R.id.typeSpinner);
        this.populateSpinner(this.typeSpinner, this.typeOptions, ticket.getTypeId(), ticket.getTypeLabel(), 0);
        this.sectionSpinner = (Spinner)this.findViewById(R.id.sectionSpinner);
        this.populateSpinner(this.sectionSpinner, this.sectionOptions, ticket.getSectionId(), ticket.getSectionLabel(), 0);
        this.timeSpentSpinner = (Spinner)this.findViewById(R.id.timeSpentSpinner);

        // Time spent comes from TimeSpans, not from config, and always starts at the default
        // index.
        ArrayAdapter<ListItem> spinnerArrayAdapter
			= new ArrayAdapter<ListItem>(ticketView,
                    android.R.layout.simple_spinner_item, TimeSpans.getSpans(ticketView));

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.timeSpentSpinner.setAdapter(spinnerArrayAdapter);
        this.timeSpentSpinner.setSelection(TimeSpans.getDefaultIndex());

        this.totalCostEditText = (EditText)this.findViewById(R.id.totalCostEditText);

        View	view = this.findViewById(R.id.update_button);
        if (view != null)
            view.setOnClickListener(this);

        view = this.findViewById(R.id.cancel_button);
        if (view != null)
            view.setOnClickListener(this);
    }

    /**
     * Builds the adapter for one config-backed spinner in the map's iteration order, tags each
     * option with its color, and selects the key equal to currentId. An id missing from config is
     * appended with the ticket's own label and color so it stays selectable. A null id appends
     * nothing and leaves the default selection.
     */
    private void populateSpinner(Spinner spinner, HelpdeskConfig.OptionList optionList, Integer currentId, String currentLabel, int color) {
        if (spinner == null)
            return;

        ArrayList<ListItem>	items = new ArrayList<ListItem>(optionList.options.size() + 1);
        int itemIndex = -1;

        for ( Map.Entry<Integer, HelpdeskConfig.Option> entry : optionList.options.entrySet() ) {
            if (entry.getKey().equals(currentId))
                itemIndex = items.size();

            items.add(new ListItem(entry.getKey(), entry.getValue().label, entry.getValue().color));
        }

        if ((currentId != null)&&(itemIndex == -1)) {
            itemIndex = items.size();
            items.add(new ListItem(currentId, currentLabel, color));
        }

        ArrayAdapter<ListItem> spinnerArrayAdapter = new ArrayAdapter<ListItem>(this.ticketView, android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (itemIndex >= 0)
            spinner.setSelection(itemIndex);
    }

    /**
     * Puts an Unassigned item of value 0 first, so config users start at index 1, and a null or 0
     * currentId selects it. Users are tagged with their department. An assignee absent from config
     * is appended with the ticket's name and email; e.g. users 12 and 40 with currentId 99 give
     * four items, and index 3 is selected.
     */
    private void populateAssignedSpinner(Spinner spinner, HelpdeskConfig.UserList optionList, Integer currentId, String currentLabel, String email) {
        if (spinner == null)
            return;

        ArrayList<ListItem>	items = new ArrayList<ListItem>(optionList.users.size() + 2);

        int itemIndex = ((currentId == null)||(currentId == 0)) ? 0 : -1;
        items.add(new ListItem(0, "Unassigned"));

        for ( Map.Entry<Integer, HelpdeskConfig.User> entry : optionList.users.entrySet() ) {
        	if (entry.getKey().equals(currentId))
                itemIndex = items.size();

            items.add(new ListItem(entry.getKey(), entry.getValue().name, entry.getValue().department));
        }

        if ((currentId != null)&&(itemIndex == -1)) {
            itemIndex = items.size();
            items.add(new ListItem(currentId, currentLabel, email));
        }

        ArrayAdapter<ListItem> spinnerArrayAdapter = new ArrayAdapter<ListItem>(this.ticketView, android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (itemIndex >= 0)
            spinner.setSelection(itemIndex);
    }

    /**
     * Update either starts the server task and returns, which leaves the dialog open until the
     * task succeeds, or finds nothing changed and falls through to the cancel case and closes.
     * Clicks from other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.update_button:
                // Edits go to a copy, so the displayed ticket stays as it was unless the request
                // succeeds; onSuccess swaps the copy in.
                this.updatedTicket = new Ticket(this.ticket);

                // Each entry is one HTML fragment built from a string resource. Both values are
                // escaped with htmlEncode, so characters such as < or & in labels appear as text.
                LinkedList<String>	changes = new LinkedList<String>();
                // Stands in for an empty priority, status, type or section label in the summary.
                String	unknownString = this.ticketView.getString(R.string.helpdesk_field_unknown);

                // Users
                boolean	changed = false;

                if (this.assignedUserSpinner != null) {
                    ListItem item = (ListItem)this.assignedUserSpinner.getSelectedItem();
                    // A null current assignee is treated as 0, which matches the value of the
                    // Unassigned item.
                    int userId = (this.ticket.getCurrentAssigneeId() != null) ? this.ticket.getCurrentAssigneeId() : 0;

                    if ((item != null)&&(item.getValue() != userId)) {
                        // Old and new names are resolved the same way: value 0 shows the
                        // unassigned text, and an empty name shows the unknown text. For example,
                        // moving from 0 to user 12 with an empty label yields unassigned to
                        // unknown.
                        String	oldName = (userId == 0) ? this.ticketView.getString(R.string.helpdesk_ticket_assigned_unassigned) : Ticket.nonEmptyOrDefault(this.ticket.getAssigneeName(), "");
                        if (oldName.isEmpty())
                            oldName = this.ticketView.getString(R.string.helpdesk_ticket_assigned_unknown);

                        String nameString = (item.getValue() == 0) ? this.ticketView.getString(R.string.helpdesk_ticket_assigned_unassigned) : Ticket.nonEmptyOrDefault(item.getLabel(), "");
                        if (nameString.isEmpty())
                            nameString = this.ticketView.getString(R.string.helpdesk_ticket_assigned_unknown);

                        changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_assigned, TextUtils.htmlEncode(oldName), TextUtils.htmlEncode(nameString)));
                        this.updatedTicket.setUser(item.getValue(), item.getLabel(), (String)item.getTag());
                        changed = true;
                    }
                }

                if (this.prioritySpinner != null) {
                    ListItem item = (ListItem)this.prioritySpinner.getSelectedItem();

                    // Integer.equals is false for a null current id, so the selected item is then
                    // always reported and applied.
                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getPriorityId()))) {
                        changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_priority,
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(this.ticket.getPriorityLabel(), unknownString)),
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(item.getLabel(), unknownString))));
                        this.updatedTicket.setPriority(item.getValue(), item.getLabel(), (Integer)item.getTag());
                        changed = true;
                    }
                }

                if (this.statusSpinner != null) {
                    ListItem item = (ListItem)this.statusSpinner.getSelectedItem();

                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getStatusId()))) {
                        changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_status,
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(this.ticket.getStatusLabel(), unknownString)),
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(item.getLabel(), unknownString))));
                        this.updatedTicket.setStatus(item.getValue(), item.getLabel());
                        changed = true;
                    }
                }

                if (this.typeSpinner != null) {
                    ListItem item = (ListItem)this.typeSpinner.getSelectedItem();

                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getTypeId()))) {
                        changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_type,
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(this.ticket.getTypeLabel(), unknownString)),
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(item.getLabel(), unknownString))));
                        this.updatedTicket.setType(item.getValue(), item.getLabel());
                        changed = true;
                    }
                }

                if (this.sectionSpinner != null) {
                    ListItem item = (ListItem)this.sectionSpinner.getSelectedItem();

                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getSectionId()))) {
                        changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_section,
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(this.ticket.getSectionLabel(), unknownString)),
                                TextUtils.htmlEncode(Ticket.nonEmptyOrDefault(item.getLabel(), unknownString))));
                        this.updatedTicket.setSection(item.getValue(), item.getLabel());
                        changed = true;
                    }
                }

                if (this.timeSpentSpinner != null) {
                    ListItem  item = (ListItem)this.timeSpentSpinner.getSelectedItem();

                    // Span 0 means nothing is logged. Any other span becomes pending time on the
                    // copy, and the summary shows that span beside the copy's total time.
                    if (item.getValue() != 0) {
                        this.updatedTicket.setPendingTime(item.getValue());
                        changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_timespent,
                                TextUtils.htmlEncode(HelpdeskUtil.formatTimeSpan(this.ticketView, this.updatedTicket.getPendingTime())),
                                TextUtils.htmlEncode(HelpdeskUtil.formatTimeSpan(this.ticketView, this.updatedTicket.getTotalTime()))));
                        changed = true;
                    }
                }

                // Read here only to pick the cost format below.
                AppSettings        	appSettings = AppSettings.getInstance(this.ticketView);

                if (this.totalCostEditText != null) {
                    String amountString = this.totalCostEditText.getText().toString().trim();

                    if (!amountString.isEmpty()) {
                        // An amount that is not a number keeps the dialog open; nothing is sent.
                        Double amount = HelpdeskUtil.parseCost(this.totalCostEditText, amountString);
                        if (amount == null) return;
                        // Zero is ignored like an empty field, so no cost line is produced.
                        if (amount != 0) {
                            this.updatedTicket.setPendingCost(amount);
                            String addedCost, totalCost;

                            // A setting of 0 formats with the default locale's currency style. Any
                            // other setting prints two decimals in the default locale with no
                            // symbol; e.g. 12.5 becomes 12.50 under an English locale or 12,50
                            // under a German one.
                            if (appSettings.getLocaliseCosts() == 0) {
                                NumberFormat fmt = NumberFormat.getCurrencyInstance();
                                addedCost = fmt.format(this.updatedTicket.getPendingCost());
                                totalCost = fmt.format(this.updatedTicket.getTotalCost());
                            } else {
                                addedCost = String.format(Locale.getDefault(), "%.2f", this.updatedTicket.getPendingCost());
                                totalCost = String.format(Locale.getDefault(), "%.2f", this.updatedTicket.getTotalCost());
                            }

                            changes.add(this.ticketView.getString(R.string.helpdesk_update_change_html_cost,
                                    TextUtils.htmlEncode(addedCost), TextUtils.htmlEncode(totalCost)));
                            changed = true;
                        }
                    }
                }

                // The summary is the header, then one item resource per change in the order
                // checked (assignee, priority, status, type, section, time, cost), then the
                // footer.
                if (changed) {
                    StringBuilder   builder = new StringBuilder();

                    builder.append(this.ticketView.getString(R.string.helpdesk_update_change_html_header));
                    for (String s : changes) {
                        builder.append(this.ticketView.getString(R.string.helpdesk_update_change_html_item, s));
                    }

                    builder.append(this.ticketView.getString(R.string.helpdesk_update_change_html_footer));

                    // The dialog is not dismissed here; UpdateTicketTask dismisses it on success.
                    new UpdateTicketTask(this.ticketView, this.ticketView.accountToken, this.updatedTicket, builder.toString()).execute();
                    return;
                }

            // Reached from the cancel button and also by fall-through when update found no change.
            case R.id.cancel_button:
                break;

            default:
                return;
        }

        this.dismiss();
    }

    /**
     * Background request that sends the modified copy and the summary text to the server. On
     * success it publishes the copy to the TicketView through the activity it is given.
     */
    class UpdateTicketTask extends HelpdeskTask {
        Ticket      	ticket = null;
        String      	replyText = null;

        /**
         * Delegates to the full constructor with both flags false.
         */
        public UpdateTicketTask(TicketView activity, String appToken, Ticket ticket, String replyText) {
            this(activity, appToken, ticket, replyText, false, false);
        }

        public UpdateTicketTask(TicketView activity, String appToken, Ticket ticket, String replyText, boolean addToReply, boolean acceptTask) {
            super(activity, appToken);
            this.ticket = ticket;
            this.replyText = replyText;
        }

        /**
         * Returns without doing anything if the activity is not a TicketView, which leaves both
         * the view and the open dialog unchanged.
         */
        @Override
        void onSuccess(Activity activity, Result result) {
            if (! (activity instanceof TicketView))
                return;

            TicketView ticketView = (TicketView)activity;

            // The pending time and cost set in onClick are flushed on the copy before it replaces
            // the view's ticket.
            this.ticket.flushTime(true);
            this.ticket.flushCost(true);
            ticketView.ticket = this.ticket;
            ticketView.ticketChanged = true;
            ticketView.refreshViews();

            // The HTML summary that was sent is also added to the view as a new message stamped
            // with the current time.
            ticketView.addMessageView(this.replyText, new Date());
            TicketUpdateDialog.this.dismiss();
        }

        /**
         * Makes one call with a single parameter: the copy's update map, built with the summary as
         * the reply text. The account key and device id come from HelpdeskTask. A non-Boolean
         * reply yields the invalid-response error, false yields the update-failed error, and true
         * yields an empty Result.
         */
        @Override
        Result runRequest(Activity activity, XMLRPCClient client) throws XMLRPCException, XMLRPCFault {
            this.publishProgress(R.string.helpdesk_progress_stage_updating);
            Object[]	parameters = new Object[1];

            parameters[0] = this.ticket.toUpdateMap(this.replyText, false, false);
            // The header carries the same method name as the call that follows.
            client.setHeader("X-Parago", "parago.mobile.helpdesk.addTicketReply2");
            Object	reply = client.call("parago.mobile.helpdesk.addTicketReply2", this.accountKey, this.deviceId, parameters);

            if (!(reply instanceof Boolean))
                return new Result(R.string.helpdesk_error_invalid_response);

            if (!((Boolean)reply).booleanValue())
                return new Result(R.string.helpdesk_error_update_failed);

            return new Result();
        }
    }
}
