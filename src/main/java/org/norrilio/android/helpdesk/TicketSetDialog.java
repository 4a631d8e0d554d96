/*
 * Shows a dialog for editing a ticket's assignee, priority, status, type and section, and for
 * adding time spent and a cost, writing the choices straight into the given Ticket without
 * contacting a server. The constructor fills each spinner from the shared HelpdeskConfig lists,
 * preselects the ticket's current value, and wires the set and cancel buttons to onClick. On set,
 * onClick compares each selection with the ticket and applies only the values that differ. If
 * anything changed, it marks the owning TicketReply as changed and asks it to refresh, and then
 * the dialog closes.
 */
package org.norrilio.android.helpdesk;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Map;

import org.norrilio.android.R;

public class TicketSetDialog extends Dialog implements View.OnClickListener {
    /**
     * Owning reply screen. It is the Context for every adapter, and it receives the changed flag
     * and the refresh after a set that changed something.
     */
    TicketReply					replyView = null;
    /**
     * Edited in place: onClick calls its setters directly, so the caller sees the changes even
     * though nothing is sent from here.
     */
    Ticket						ticket;

    Spinner							assignedUserSpinner = null;
    Spinner							prioritySpinner = null;
    Spinner							statusSpinner = null;
    Spinner							typeSpinner = null;
    Spinner							sectionSpinner = null;
    Spinner							timeSpentSpinner = null;
    EditText						totalCostEditText;

    /**
     * These references are read once in the constructor, so a later reassignment of the config's
     * fields does not reach a dialog that is already open.
     */
    HelpdeskConfig.OptionList		priorityOptions = null;
    HelpdeskConfig.OptionList		statusOptions = null;
    HelpdeskConfig.OptionList		typeOptions = null;
    HelpdeskConfig.OptionList		sectionOptions = null;
    HelpdeskConfig.UserList	  	    assignedUserOptions = null;

    public TicketSetDialog(TicketReply replyView, Ticket ticket) {
        super(replyView);

        this.replyView = replyView;
        this.ticket = ticket;
        this.setContentView(R.layout.ticket_set_dialog);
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
        // Status, type and section carry no color, so 0 is passed as the tag for an appended
        // current value.
        this.populateSpinner(this.statusSpinner, this.statusOptions, ticket.getStatusId(), ticket.getStatusLabel(), 0);
        this.typeSpinner = (Spinner)this.findViewById(R.id.typeSpinner);
        this.populateSpinner(this.typeSpinner, this.typeOptions, ticket.getTypeId(), ticket.getTypeLabel(), 0);
        this.sectionSpinner = (Spinner)this.findViewById(R.id.sectionSpinner);
        this.populateSpinner(this.sectionSpinner, this.sectionOptions, ticket.getSectionId(), ticket.getSectionLabel(), 0);
        this.timeSpentSpinner = (Spinner)this.findViewById(R.id.timeSpentSpinner);

        // Time spent uses the fixed TimeSpans list rather than config, and always starts at
        // TimeSpans' default index instead of any value taken from the ticket.
        ArrayAdapter<ListItem> spinnerArrayAdapter
			= new ArrayAdapter<ListItem>(replyView,
                    android.R.layout.simple_spinner_item, TimeSpans.getSpans(replyView));

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.timeSpentSpinner.setAdapter(spinnerArrayAdapter);
        this.timeSpentSpinner.setSelection(TimeSpans.getDefaultIndex());

        this.totalCostEditText = (EditText)this.findViewById(R.id.totalCostEditText);

        View	view = this.findViewById(R.id.set_button);
        // Buttons absent from the layout are skipped instead of failing.
        if (view != null)
            view.setOnClickListener(this);

        view = this.findViewById(R.id.cancel_button);
        if (view != null)
            view.setOnClickListener(this);
    }

    /**
     * Builds the adapter for one config-backed spinner in the map's iteration order, tags each
     * option with its color, and selects the key equal to currentId. An id missing from config is
     * appended with the ticket's own label and color so the current value still shows; e.g. keys 3
     * and 5 with currentId 7 give three items, and index 2 is selected. A null currentId appends
     * nothing and leaves the spinner's default selection.
     */
    private void populateSpinner(Spinner spinner, HelpdeskConfig.OptionList optionList, Integer currentId, String currentLabel, int color) {
        if (spinner == null)
            return;

        // Capacity leaves one extra slot for a possible appended current value.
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

        ArrayAdapter<ListItem> spinnerArrayAdapter = new ArrayAdapter<ListItem>(this.replyView, android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (itemIndex >= 0)
            spinner.setSelection(itemIndex);
    }

    /**
     * Like populateSpinner, but position 0 is always an Unassigned item of value 0, so config
     * users start at index 1. A null or 0 currentId selects that first item. Users are tagged with
     * their department, while an appended unknown assignee is tagged with the email; e.g. users 12
     * and 40 with currentId 40 select index 2.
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

        ArrayAdapter<ListItem> spinnerArrayAdapter = new ArrayAdapter<ListItem>(this.replyView, android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (itemIndex >= 0)
            spinner.setSelection(itemIndex);
    }

    /**
     * Set applies the changes and then falls through to the cancel case, so both buttons reach
     * dismiss. Clicks from any other view return without closing the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.set_button:
                boolean changed = false;

                if (this.assignedUserSpinner != null) {
                    ListItem item = (ListItem)this.assignedUserSpinner.getSelectedItem();
                    // A null assignee counts as 0, so picking Unassigned for a ticket that has no
                    // assignee is not a change.
                    int userId = (this.ticket.getCurrentAssigneeId() != null) ? this.ticket.getCurrentAssigneeId().intValue() : 0;

                    if ((item != null)&&(item.getValue() != userId)) {
                        // The tag is a department for config users or an email for an appended
                        // assignee; both are cast to String.
                        this.ticket.setUser(item.getValue(), item.getLabel(), (String)item.getTag());
                        changed = true;
                    }
                }

                if (this.prioritySpinner != null) {
                    ListItem item = (ListItem)this.prioritySpinner.getSelectedItem();

                    // Boxing the selected value and calling equals makes a null current id compare
                    // unequal, so whatever item is selected is then applied.
                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getPriorityId()))) {
                        this.ticket.setPriority(item.getValue(), item.getLabel(), (Integer)item.getTag());
                        changed = true;
                    }
                }

                if (this.statusSpinner != null) {
                    ListItem item = (ListItem)this.statusSpinner.getSelectedItem();

                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getStatusId()))) {
                        this.ticket.setStatus(item.getValue(), item.getLabel());
                        changed = true;
                    }
                }

                if (this.typeSpinner != null) {
                    ListItem item = (ListItem)this.typeSpinner.getSelectedItem();

                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getTypeId()))) {
                        this.ticket.setType(item.getValue(), item.getLabel());
                        changed = true;
                    }
                }

                if (this.sectionSpinner != null) {
                    ListItem item = (ListItem)this.sectionSpinner.getSelectedItem();

                    if ((item != null)&&(!Integer.valueOf(item.getValue()).equals(this.ticket.getSectionId()))) {
                        this.ticket.setSection(item.getValue(), item.getLabel());
                        changed = true;
                    }
                }

                if (this.timeSpentSpinner != null) {
                    ListItem  item = (ListItem)this.timeSpentSpinner.getSelectedItem();

                    // Span value 0 means no time is being added; any other span goes to
                    // setPendingTime.
                    if (item.getValue() != 0) {
                        this.ticket.setPendingTime(item.getValue());
                        changed = true;
                    }
                }

                if (this.totalCostEditText != null) {
                    String amountString = this.totalCostEditText.getText().toString().trim();

                    if (!amountString.isEmpty()) {
                        // An amount that is not a number keeps the dialog open.
                        Double amount = HelpdeskUtil.parseCost(this.totalCostEditText, amountString);
                        if (amount == null) return;
                        // A parsed amount of exactly 0 is handled like an empty field.
                        if (amount != 0) {
                            this.ticket.setPendingCost(amount);
                            changed = true;
                        }
                    }
                }

                // The reply screen is flagged and refreshed only when at least one setter ran.
                if (changed) {
                    this.replyView.ticketChanged = true;
                    this.replyView.updateViews();
                }
            // Reached from the cancel button and also by fall-through from set.
            case R.id.cancel_button:
                break;

            default:
                return;
        }

        this.dismiss();
    }
}
