/*
 * Lists the most recent entries for one selection group and hands the kbpuuid of a tapped entry
 * back to SelectKBPTabActivity. The list is read once, while the view is created, from a database
 * that onCreateView opens and closes itself.
 */
package org.norrilio.android.assetui;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.norrilio.android.DatabaseHelper;
import org.norrilio.android.KbpEntry;
import org.norrilio.android.R;
import org.norrilio.android.RecentKbpTable;
import org.norrilio.android.activity.SelectKBPTabActivity;

public class RecentKbpFragment extends Fragment implements AdapterView.OnItemClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.selectkbp_recent, container, false);
		SQLiteOpenHelper dbHelper = new DatabaseHelper(getActivity());
		// Without arguments the group id stays 0.
		int groupId = 0;
		if (this.getArguments() != null)
		{
			groupId = this.getArguments().getInt("selection_group");
		}

		KbpEntry[] recent;
		ArrayAdapter<KbpEntry> recentAdapter = new KbpAdapter(getActivity());
		ListView lv = rootView.findViewById(R.id.selectkbp_recent_list);
		lv.setAdapter(recentAdapter);
		lv.setOnItemClickListener(this);
		lv.setEmptyView(rootView.findViewById(android.R.id.empty));

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try
		{
			// At most 16 recent entries are requested; a null result adds nothing, so the empty
			// view shows.
			recent = RecentKbpTable.queryRecent(db, groupId, 16);
			if (recent != null)
			{
				for (KbpEntry n : recent)
				{
					// Marked as leaves so that onItemClick accepts them.
					n.isLeaf = true;
					recentAdapter.add(n);
				}
				recentAdapter.notifyDataSetChanged();
			}
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof KbpEntry))
		{
			return;
		}

		KbpEntry entry = (KbpEntry) item;

		if (entry.isLeaf)
		{
			// The cast requires the host to be a SelectKBPTabActivity; getActivity gives null only
			// once the fragment is detached.
			SelectKBPTabActivity activity = (SelectKBPTabActivity) getActivity();
			if (activity != null)
			{
				activity.finishWithSelection(entry.kbpuuid);
			}
		}
	}
}
