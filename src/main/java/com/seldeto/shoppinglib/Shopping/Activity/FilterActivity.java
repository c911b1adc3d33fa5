/*
 * Shows a two-pane filter screen: a left list of filter categories, a right list of the chosen
 * category's options, and a search box that filters the right list. Categories come from the
 * launching intent, or, if that list is empty or absent, are fetched from ShopApi using the
 * category IDs; fetched brands are appended as an extra category. A selection is recorded twice,
 * as the selected flag on each FilterOption and as its ID in mSelectedStringLists, and the option
 * click handler keeps the two in step. Apply and Clear return both lists as the activity result.
 */
package com.seldeto.shoppinglib.Shopping.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeto.shoppinglib.Api.Object.FilterDetail;
import com.seldeto.shoppinglib.Api.Object.FilterOption;
import com.seldeto.shoppinglib.Api.Response.ShoppingFilterResponse;
import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;
import com.seldeto.shoppinglib.Shopping.Adapter.FilterCategoryAdapter;
import com.seldeto.shoppinglib.Shopping.Adapter.FilterCategorySubListAdapter;
import com.seldeto.shoppinglib.Util.AppPreferences;
import com.seldeto.shoppinglib.Util.CustomAlertDialog;
import com.seldeto.shoppinglib.Util.CustomLoader;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends AppCompatActivity {
    private CustomLoader loader;
    /**
     * Categories shown in the left pane; each FilterDetail holds its option list and the search
     * text last typed while it was shown. onCreate replaces this list with the intent extra.
     */
    ArrayList<FilterDetail> mFiltersDetailList = new ArrayList<>();

    RecyclerView categoryRecyclerView, categorySubListRecyclerView;
    FilterCategoryAdapter mFilterCategoryAdapter;
    FilterCategorySubListAdapter mFilterCategorySubListAdapter;
    /**
     * Backing list of the sublist adapter; addAll fills it with the same FilterOption objects held
     * by the current category, so flag changes made through either list are shared.
     */
    List<FilterOption> mFilterOptionLists = new ArrayList<>();
    /**
     * IDs of the selected options across all categories, kept free of duplicates by the click
     * handler; Apply is enabled only while it is non-empty, and it is returned as
     * SelectedStringFilter.
     */
    ArrayList<String> mSelectedStringLists = new ArrayList<>();

    TextView applyBtn, cancelBtn;
    EditText searchEditText;
    TextView errorMsg;
    /**
     * currentClickPosition is the index of the category shown on the right; it starts at 0 to
     * match the first category loaded on open. The three IDs default to 0 when their extras are
     * missing.
     */
    int categoryID, subCategoryID, subCategoryIDLvl2, currentClickPosition = 0;
    View noDataView, noDataLeftView, noNetworkView, retryBtn, mainContainView;
    private CustomAlertDialog mCustomAlertDialog;
    private AppPreferences mAppPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_filter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Filter");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // The back arrow finishes without setting a result of its own.
        toolbar.setNavigationOnClickListener(view -> finish());
        mCustomAlertDialog = new CustomAlertDialog();
        mAppPreferences = new AppPreferences(this);
        loader = new CustomLoader(this, android.R.style.Theme_Translucent_NoTitleBar);
        // getSerializableExtra returns null when an extra is absent; the check at the end of
        // onCreate then sends a null or empty category list to a fetch.
        mFiltersDetailList = (ArrayList<FilterDetail>) getIntent().getSerializableExtra("FilterDetailList");
        mSelectedStringLists = (ArrayList<String>) getIntent().getSerializableExtra("SelectedStringFilter");
        categoryID = getIntent().getIntExtra("CID", 0);
        subCategoryID = getIntent().getIntExtra("SID", 0);
        subCategoryIDLvl2 = getIntent().getIntExtra("S2ID", 0);

        mainContainView = findViewById(R.id.mainContainView);
        noDataLeftView = findViewById(R.id.noDataLeftView);
        noDataView = findViewById(R.id.noDataView);
        noNetworkView = findViewById(R.id.noNetworkView);
        retryBtn = findViewById(R.id.retryBtn);
        errorMsg = findViewById(R.id.errorMsg);
        errorMsg.setText("Filter is not available.");

        applyBtn = findViewById(R.id.text_action_apply);
        cancelBtn = findViewById(R.id.text_action_cancel);

        searchEditText = findViewById(R.id.searchEditText);

        categoryRecyclerView = findViewById(R.id.filterCategoryRecyclerView);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(FilterActivity.this, RecyclerView.VERTICAL, false));
        categorySubListRecyclerView = findViewById(R.id.filterCategorySubListRecyclerView);
        categorySubListRecyclerView.setLayoutManager(new LinearLayoutManager(FilterActivity.this, RecyclerView.VERTICAL, false));
        mFilterCategoryAdapter = new FilterCategoryAdapter(mFiltersDetailList, FilterActivity.this);
        categoryRecyclerView.setAdapter(mFilterCategoryAdapter);
        mFilterCategorySubListAdapter = new FilterCategorySubListAdapter(mFilterOptionLists, FilterActivity.this);
        categorySubListRecyclerView.setAdapter(mFilterCategorySubListAdapter);

        // The old category's search text must be saved before currentClickPosition moves, or the
        // text would be stored on the newly tapped category.
        mFilterCategoryAdapter.setClickListener((view, position) -> {
            searchEditText.setHint("Search for " + mFiltersDetailList.get(position).getFilterName());
            mFiltersDetailList.get(currentClickPosition).setSearchText(searchEditText.getText().toString());
            currentClickPosition = position;
            setSubList(position);
        });

        // Toggles the tapped option and adds or removes its ID. Example: tapping an unselected
        // option with ID "x" sets it selected and appends "x"; tapping it again clears the flag
        // and removes "x".
        mFilterCategorySubListAdapter.setClickListener((view, position) -> {
            if (mFiltersDetailList.get(currentClickPosition).getFilterOption().get(position).isSelected()) {
                mFiltersDetailList.get(currentClickPosition).getFilterOption().get(position).setSelected(false);
                mFilterOptionLists.get(position).setSelected(false);
                if (mSelectedStringLists.contains(mFilterOptionLists.get(position).getSelectedId())) {
                    mSelectedStringLists.remove(mFilterOptionLists.get(position).getSelectedId());
                }
            } else {
                mFiltersDetailList.get(currentClickPosition).getFilterOption().get(position).setSelected(true);
                mFilterOptionLists.get(position).setSelected(true);
                if (!mSelectedStringLists.contains(mFilterOptionLists.get(position).getSelectedId())) {
                    mSelectedStringLists.add(mFilterOptionLists.get(position).getSelectedId());
                }
            }
            // Redraws the sublist and rechecks whether Apply should be enabled after the ID list
            // changed.
            mFilterCategorySubListAdapter.notifyDataSetChanged();
            updateApplyButton();
        });

        // Returns the categories with their current flags and the selected IDs, with IsCancel
        // false.
        applyBtn.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("FilterDetailList", mFiltersDetailList);
            intent.putExtra("IsCancel", false);
            intent.putExtra("SelectedStringFilter", mSelectedStringLists);
            setResult(RESULT_OK, intent);
            finish();
        });
        // Cancel finishes with whatever result was set before; on the fetch path that is the
        // result set after loading.
        cancelBtn.setOnClickListener(v -> finish());

        // Each text change, including the setText done in setSubList, reruns the sublist adapter's
        // filter with the new text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mFilterCategorySubListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        retryBtn.setOnClickListener(view -> getFilterData());

        // Categories supplied by the caller are shown directly, with the first category's options
        // on the right to match currentClickPosition 0.
        if (mFiltersDetailList != null && mFiltersDetailList.size() > 0) {
            mainContainView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            noDataLeftView.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.GONE);
            searchEditText.setHint("Search for " + mFiltersDetailList.get(0).getFilterName());
            mFilterCategoryAdapter.notifyDataSetChanged();
            // The ternary repeats the enclosing check, so here it always takes the first
            // category's options.
            mFilterOptionLists.addAll(mFiltersDetailList != null && mFiltersDetailList.size() > 0 ? mFiltersDetailList.get(0).getFilterOption() : new ArrayList<>());
            mFilterCategorySubListAdapter.notifyDataSetChanged();
            updateApplyButton();
        } else {
            getFilterData();
        }
    }

    /**
     * Shows the loader and requests the filters for the three IDs, sent as strings; the loader is
     * also handed to ShopApi. The retry button calls this again.
     */
    void getFilterData() {
        loader.show();
        ShopApi.INSTANCE.GetAllFiltersList(this, "" + categoryID, "" + subCategoryID, "" + subCategoryIDLvl2, loader, new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                ShoppingFilterResponse mShoppingFilterResponse = (ShoppingFilterResponse) result;
                if (mShoppingFilterResponse != null) {
                    if (mShoppingFilterResponse.getFilters() != null && mShoppingFilterResponse.getFilters().size() > 0) {
                        // Server filters are appended to whatever the list already holds.
                        mFiltersDetailList.addAll(mShoppingFilterResponse.getFilters());
                    }
                    if (mShoppingFilterResponse.getBrands() != null && mShoppingFilterResponse.getBrands().size() > 0) {
                        // Brands, when present, become a trailing category named "Brands" with id
                        // 0.
                        FilterDetail mFilterDetail = new FilterDetail(0, "Brands", mShoppingFilterResponse.getBrands());
                        mFiltersDetailList.add(mFilterDetail);
                    }

                    if (mFiltersDetailList != null && mFiltersDetailList.size() > 0) {
                        mainContainView.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);
                        noDataLeftView.setVisibility(View.GONE);
                        noNetworkView.setVisibility(View.GONE);
                        searchEditText.setHint("Search for " + mFiltersDetailList.get(0).getFilterName());
                    } else {
                        mainContainView.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                        noDataLeftView.setVisibility(View.GONE);
                        noNetworkView.setVisibility(View.GONE);
                    }

                    mFilterCategoryAdapter.notifyDataSetChanged();
                    // The first category's options are appended without clearing the sublist
                    // first.
                    mFilterOptionLists.addAll(mFiltersDetailList != null && mFiltersDetailList.size() > 0 ? mFiltersDetailList.get(0).getFilterOption() : new ArrayList<>());
                    mFilterCategorySubListAdapter.notifyDataSetChanged();
                    // A result with IsCancel true is set immediately, so leaving by cancel or back
                    // still hands the fetched categories and current IDs to the caller.
                    Intent intent = new Intent();
                    intent.putExtra("FilterDetailList", mFiltersDetailList);
                    intent.putExtra("IsCancel", true);
                    intent.putExtra("SelectedStringFilter", mSelectedStringLists);
                    setResult(RESULT_OK, intent);
                    // Reflects any IDs that were already selected when the screen opened.
                    updateApplyButton();
                } else {
                    mainContainView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    noDataLeftView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code) {
                // Only NO_NETWORK shows the network view with its retry button; any other code
                // shows the no-data view.
                if (code == ShopScreen.NO_NETWORK) {
                    mainContainView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.GONE);
                    noDataLeftView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.VISIBLE);
                } else {
                    mainContainView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    noDataLeftView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Enables Apply with the primary colour when at least one ID is selected; a null or empty ID
     * list greys it out and makes it unclickable.
     */
    private void updateApplyButton() {
        if (mSelectedStringLists != null && mSelectedStringLists.size() > 0) {
            applyBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            applyBtn.setClickable(true);
        } else {
            applyBtn.setBackgroundColor(getResources().getColor(R.color.light_grey));
            applyBtn.setClickable(false);
        }
    }

    /**
     * Replaces the sublist with the options of the category at position, then restores that
     * category's saved search text, which reapplies the filter through the text watcher; the
     * cursor is moved to the end of the text.
     */
    public void setSubList(int position) {
        mFilterOptionLists.clear();
        mFilterOptionLists.addAll(mFiltersDetailList.get(position).getFilterOption());
        mFilterCategorySubListAdapter.notifyDataSetChanged();
        searchEditText.setText(mFiltersDetailList.get(position).getSearchText());
        searchEditText.setSelection(searchEditText.getText().length());
        // A category without options shows both no-data views; the main container stays visible so
        // the category list can still be used.
        if (mFilterOptionLists.size() > 0) {
            noDataLeftView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            noDataLeftView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter_clear, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing resets every category and option flag and empties the ID list only when
        // something was selected, then always returns a result with IsCancel false and finishes,
        // as Apply would with nothing chosen.
        if (id == R.id.action_clear) {
            if (mSelectedStringLists != null && mSelectedStringLists.size() > 0) {
                for (int i = 0; i < mFiltersDetailList.size(); i++) {
                    mFiltersDetailList.get(i).setSelected(false);
                    for (int j = 0; j < mFiltersDetailList.get(i).getFilterOption().size(); j++) {
                        mFiltersDetailList.get(i).getFilterOption().get(j).setSelected(false);
                    }
                }
                mSelectedStringLists.clear();
            }
            Intent intent = new Intent();
            intent.putExtra("FilterDetailList", mFiltersDetailList);
            intent.putExtra("IsCancel", false);
            intent.putExtra("SelectedStringFilter", mSelectedStringLists);
            setResult(RESULT_OK, intent);
            finish();
        }
        // Any other item, including the toolbar navigation, falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
