/*
 * Activity that searches assets as the user types and lists up to 16 results, opening an asset's
 * view or details when one is tapped. Every text change, every Done, Search or Enter key, and each
 * resume calls runSearch. runSearch does nothing if the trimmed text equals the last query.
 * Otherwise it clears the adapter, queries the database for one more result than it shows, and
 * adds or removes a footer to signal that more matched. The account token from the starting intent
 * is passed on to each activity opened.
 */
package org.norrilio.android;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Search extends AppCompatActivity implements AdapterView.OnItemClickListener, AssetListAdapter.DetailClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Per instance, so a recreated Search with its text restored fills its fresh list again.
     */
    String lastQuery; // stores last query that was made
    String accountToken = null;
    EditText searchTerm = null;
    private AssetListAdapter resultAdapter = null;
    private ListView resultList = null;
    private DatabaseHelper dbHelper;
    View tooManyFooter = null;
    boolean footerShown = false;

    /**
     * Passing false lets repeated triggers for the same text, such as onResume after typing, skip
     * the database.
     */
    public void runSearch() {
        updateResults(false);
    }

    public void updateResults(boolean rebuildList) {
        Asset[] everything = null;
        // Trimming makes "car " and "car" count as the same query.
        String searchString = searchTerm != null? searchTerm.getText().toString().trim(): "";
        boolean showFooter = false;
        // lastQuery starts as null, so the first call always runs, even for empty text.
        if (searchString.equals(lastQuery) && !rebuildList) {
            return; // premature return
        }
        lastQuery = searchString;

        // Clearing first means that empty text, or a search with no hits, leaves the list empty
        // and shows the empty view.
        resultAdapter.clear();

        if (!searchString.isEmpty()) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                // fetch one more than is shown to detect an overflow
                everything = Asset.search(db, searchString, 17);
                Asset.loadKbps(db, everything);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            if (everything != null && everything.length != 0) {
                // With 17 requested and 16 shown, a result of 17 entries shows 16 rows plus the
                // footer, while 16 or fewer shows no footer.
                int maxSize = 16;
                for (int i = 0, n = Math.min(everything.length, maxSize); i < n; i++) {
                    resultAdapter.add(everything[i]);
                }
                if (everything.length > maxSize) {
                    showFooter = true;
                }
            }
        }

        // footerShown tracks whether the footer is attached, so it is added or removed only when
        // that state changes, not on every search.
        if (showFooter) {
            if (!footerShown) {
                resultList.addFooterView(tooManyFooter);
                footerShown = true;
            }
            tooManyFooter.setVisibility(View.VISIBLE);
        } else {
            if (footerShown) {
                resultList.removeFooterView(tooManyFooter);
                footerShown = false;
            }
            tooManyFooter.setVisibility(View.GONE);
        }

        resultAdapter.notifyDataSetChanged();
    }

    public void afterTextChanged(Editable search) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onAssetDetailClick(int pos) {
        Object o = resultList.getItemAtPosition(pos);
        // Positions also cover the footer view, so any item that is not an Asset is ignored.
        if (!(o instanceof Asset)) {
            return;
        }
        final Asset a = (Asset)o;
        final Intent i = new Intent(getBaseContext(), AssetDetails.class);
        i.putExtra("asset_id", a.assetId);
        i.putExtra("account_token", accountToken);
        // Unlike a row tap, this leaves Search open beneath the details screen.
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.asset_search);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle("Search");
        }

        dbHelper = new DatabaseHelper(this);

        //get extra content
        Bundle payload = getIntent().getExtras();
        if (payload != null) {
            accountToken = payload.getString("account_token");
        }
        resultAdapter = new AssetListAdapter(this, R.layout.asset_item, this, this);
        resultAdapter.setDefaultDescription(getString(R.string.assettype_unknown));
        resultList = (ListView)findViewById(R.id.assetsearch_result_list);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
        resultList.setEmptyView(findViewById(android.R.id.empty));

        // The footer is inflated against the list without being attached and stays hidden until a
        // search overflows, when updateResults attaches it.
        tooManyFooter = getLayoutInflater().inflate(R.layout.asset_search_too_many, resultList, false);
        tooManyFooter.setVisibility(View.GONE);
        footerShown = false;

        searchTerm = (EditText)findViewById(R.id.assetsearch_term);
        searchTerm.addTextChangedListener(this);
        searchTerm.setOnEditorActionListener(this);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        int actionCode = (actionId & EditorInfo.IME_MASK_ACTION); // call bitwise and to remove special flag from action code
        if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_SEARCH) {
            handled = true;
        }
        // Otherwise a pressed Enter key also triggers the search; checking ACTION_DOWN ignores the
        // matching key release.
        if (!handled && event != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                handled = true;
            }
        }
        if (handled) {
            InputUtil.hideKeyboard(this);
            runSearch();
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View selectedView, int position, long listEntryId) {
        Object o = listView.getItemAtPosition(position);
        if (!(o instanceof Asset)) {
            return;
        }
        Asset a = (Asset)o;
        Intent i;
        i = new Intent(this, AssetView.class);
        i.putExtra("asset_id", a.assetId);
        i.putExtra("account_token", accountToken);
        startActivity(i);
        // finish removes Search from the back stack, so going back from the asset view skips it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // onBackPressed finishes the activity, and the super call below still runs for the
            // same item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        runSearch();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke starts a search, and identical trimmed text returns early inside
        // updateResults.
        runSearch();
    }
}
