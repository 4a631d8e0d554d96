/*
 * Searches meta tags for entries in one selection group as the user types, and returns the kbpuuid
 * of a tapped result to SelectKBPTabActivity. Each text change, and each done, search or enter
 * key, goes through search to runSearch. runSearch skips a repeat of the last trimmed term,
 * queries one row past LIMIT, fills the adapter and then shows or hides a too-many footer.
 * footerAdded records whether that footer is attached, so it is added or removed only once.
 */
package org.norrilio.android.assetui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.norrilio.android.DatabaseHelper;
import org.norrilio.android.InputUtil;
import org.norrilio.android.KbpEntry;
import org.norrilio.android.MetaTagTable;
import org.norrilio.android.R;
import org.norrilio.android.activity.SelectKBPTabActivity;

public class SearchKbpFragment extends Fragment implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher
{
	// maximum number of results shown; one more is queried to detect overflow
	private static final int LIMIT = 100;

	private DatabaseHelper dbHelper;
	/**
	 * Selection group from the fragment arguments, or 0 when there are none.
	 */
	private int groupId = 0;
	private EditText searchField = null;
	private KbpAdapter resultAdapter = null;
	private ListView resultList = null;
	private View tooManyView = null;
	/**
	 * True while tooManyView is attached as a footer of resultList; onCreateView resets it because
	 * a newly inflated list has no footer.
	 */
	private boolean footerAdded = false;
	/**
	 * runSearch(false) skips a trimmed term equal to the last one this instance searched. It starts
	 * null, so the first search always runs.
	 */
	private String lastSearchTerm;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.selectkbp_search, container, false);

		dbHelper = new DatabaseHelper(getActivity());
		if (this.getArguments() != null)
		{
			this.groupId = this.getArguments().getInt("selection_group");
		}

		resultAdapter = new KbpAdapter(getActivity());

		resultList = rootView.findViewById(R.id.selectkbp_tab_search_result_list);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(this);
		resultList.setEmptyView(rootView.findViewById(android.R.id.empty));

		// Inflated with the list as parent for its layout params but not attached; runSearch adds
		// it only when results overflow.
		tooManyView = inflater.inflate(R.layout.selectkbp_search_too_many, resultList, false);
		tooManyView.setVisibility(View.GONE);
		footerAdded = false;

		searchField  = rootView.findViewById(R.id.selectkbp_tab_search_term);
		searchField.addTextChangedListener(this);
		searchField.setOnEditorActionListener(this);
		return rootView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent e)
	{
		boolean enter = false;

		// The low byte holds the action id, and masking drops any option flags set alongside it.
		if (((actionId & 0xff) == EditorInfo.IME_ACTION_DONE) ||
			    ((actionId & 0xff) == EditorInfo.IME_ACTION_SEARCH))
		{
			enter = true;
		}
		if (!enter && e != null)
		{
			// Only the key-down half of a hardware enter counts, so one press searches once.
			if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				enter = true;
			}
		}
		if (enter)
		{
			InputUtil.hideKeyboard(this.getActivity());
			search();
			return true;
		}
		return false;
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
			SelectKBPTabActivity activity = (SelectKBPTabActivity) getActivity();
			if (activity != null)
			{
				activity.finishWithSelection(entry.kbpuuid);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
	{
		// no need to do anything
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
	{
		// Every keystroke searches, and runSearch drops the call when the trimmed term is
		// unchanged, for example after typing a trailing space.
		search();
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// not needed for this widget

	}

	public void search()
	{
		runSearch(false);
	}

	public void runSearch(boolean force)
	{
		String term = "";
		if (searchField != null)
		{
			term = searchField.getText().toString().trim();
		}
		if (term.equals(lastSearchTerm) && !force)
		{
			return;
		}
		lastSearchTerm = term;

		KbpEntry[] entries = null;
		// The adapter is cleared before any query, so an empty term leaves an empty list and the
		// empty view shows.
		resultAdapter.clear();
		boolean tooMany = false;

		if (!term.isEmpty())
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try
			{
				// One row beyond LIMIT means more matches than can be shown. For
				// example, 101 rows give 100 items plus the footer, while 100 rows give no footer.
				entries = MetaTagTable.searchMetaTags(db, term, groupId, LIMIT + 1);
			}
			finally
			{
				if (db != null)
				{
					db.close();
				}
			}

			if (entries != null && entries.length != 0)
			{
				int count = entries.length;
				// Only the first LIMIT entries are added; the extra row exists only to signal
				// overflow.
				if (count > LIMIT)
				{
					count = LIMIT;
				}

				for (int i = 0; i < count; ++i)
				{
					KbpEntry n = entries[i];
					n.isLeaf = true;
					resultAdapter.add(n);
				}
				tooMany = (entries.length > LIMIT);
			}
		}

		if (tooMany)
		{
			if (!footerAdded)
			{
				// Added once and then only toggled, so repeated overflowing searches never stack
				// footers.
				resultList.addFooterView(tooManyView);
				footerAdded = true;
			}
			tooManyView.setVisibility(View.VISIBLE);
		}
		else
		{
			if (footerAdded)
			{
				// Removed, not just hidden, when the results fit, so the list no longer carries
				// the footer row.
				resultList.removeFooterView(tooManyView);
				footerAdded = false;
			}
			tooManyView.setVisibility(View.GONE);
		}

		// One refresh after the clear and the adds covers every path, including the empty-term
		// case.
		resultAdapter.notifyDataSetChanged();
	}
}
