/*
 * Lets the user browse a tree of kbp entries for one selection group and pick a leaf. The root
 * comes from the group, and each folder lists its child groups as folders and its range children
 * as leaves. Opening a folder pushes the current one onto a history stack that goBack pops.
 * Picking a leaf hands its kbpuuid to the hosting tab activity. Each load opens its own readable
 * connection and closes it afterwards.
 */
package org.norrilio.android.assetui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.norrilio.android.KbpEntry;
import org.norrilio.android.DatabaseHelper;
import org.norrilio.android.R;
import org.norrilio.android.SelectionGroupTable;
import org.norrilio.android.activity.SelectKBPTabActivity;

public class SelectKbpFragment extends Fragment
        implements AdapterView.OnItemClickListener {

    private DatabaseHelper dbHelper;
    private int selectionGroup = 0;
    private KbpEntry currentFolder = null;
    /**
     * A stack of folders above currentFolder. Its last element is where goBack returns.
     */
    private ArrayList<KbpEntry> history = null;
    private KbpAdapter adapter = null;

    /**
     * Folders are added before leaves, so they list first. With no current folder the list stays
     * empty and the empty view shows.
     */
    private void loadItems(SQLiteDatabase db)
    {
        adapter.clear();

        if (currentFolder != null) {
            KbpEntry[] groups = currentFolder.findChildrenInGroup(db, selectionGroup);
            if (groups != null) {
                for (KbpEntry group : groups) {
                    // The flag is set here, not read from the database. The adapter uses it for
                    // the row background, and onItemClick uses it to choose between descending and
                    // selecting.
                    group.isLeaf = false;
                    adapter.add(group);
                }
            }

            KbpEntry[] leaves =
                    currentFolder.findRangeChildren(db, selectionGroup);
            if (leaves != null) {
                for (KbpEntry leaf : leaves) {
                    leaf.isLeaf = true;
                    adapter.add(leaf);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.selectkbp_browse,
                container, false);

        dbHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase db = null;

        if (getArguments() != null) {
            // Without arguments, or without the key, the group stays 0.
            selectionGroup = getArguments().getInt("selection_group");
        }
        currentFolder = null;
        history = new ArrayList<KbpEntry>();

        adapter = new KbpAdapter(getActivity());

        ListView lv = (ListView) mainView.findViewById(R.id.selectkbp_browse_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setEmptyView(mainView.findViewById(android.R.id.empty));

        try {
            db = dbHelper.getReadableDatabase();
            int rootKbpUuid = SelectionGroupTable.getKbpUuidForGroup(db, selectionGroup);

            // A root uuid of 0 means the group has no root, so currentFolder stays null and the
            // list is empty.
            if (rootKbpUuid != 0) {
                currentFolder = KbpEntry.find(db, rootKbpUuid, false);
            }

            loadItems(db);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof KbpEntry)) {
            // This should never ever happen. This should have been
            // provided by the ArrayAdapter and it should be a KbpEntry.
            return;
        }

        KbpEntry entry = (KbpEntry) item;
        if (!entry.isLeaf) {
            // The current folder is pushed before it is replaced, so goBack can return to it.
            if (currentFolder != null) {
                history.add(currentFolder);
                currentFolder = entry;

                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getReadableDatabase();
                    loadItems(db);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        } else {
            // Assumes the fragment sits in SelectKBPTabActivity. getActivity() is null once
            // detached, so the selection is then dropped.
            SelectKBPTabActivity activity = (SelectKBPTabActivity) getActivity();
            if (activity != null) {
                activity.finishWithSelection(entry.kbpuuid);
            }
        }
    }

    /**
     * If this fragment can handle the Back button (because the user
     * is navigating the KBP table), update the display and return
     * true. Otherwise return false.
     */
    public boolean goBack()
    {
        // Example: history [root, A] while showing B pops A, reloads A's children and leaves
        // [root]. With an empty history it returns false so the caller handles Back.
        if (!history.isEmpty()) {
            currentFolder = history.remove(history.size() - 1);

            SQLiteDatabase db = null;
            try {
                db = dbHelper.getReadableDatabase();
                loadItems(db);
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            return true;
        } else {
            // This fragment cannot do anything with the Back button.
            return false;
        }
    }
}
