package com.seldeto.shoppinglib.Shopping.Activity;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.seldeto.shoppinglib.ApiHits.ShopApi;
import com.seldeto.shoppinglib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the library's list screens share: the toolbar with its way back, and the content, no-data and no-network views. */
final class ShopScreen {
    static final int CONTENT = -1, NO_DATA = 0, NO_NETWORK = 1;

    private ShopScreen() {
    }

    static void toolbar(AppCompatActivity activity, CharSequence title, String noDataText) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(activity.getResources().getColor(R.color.white));
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());
        ((TextView) activity.findViewById(R.id.errorMsg)).setText(noDataText);
    }

    /** Shows the content, the no-data view or the no-network view (ShopApi's error codes). */
    static void show(AppCompatActivity activity, View content, int state) {
        content.setVisibility(state == CONTENT ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.noDataView).setVisibility(state == NO_DATA ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.noNetworkView).setVisibility(state == NO_NETWORK ? View.VISIBLE : View.GONE);
    }

    /** A plain list's rows, each a title and a line of text, read from the server's answer. */
    interface Rows {
        List<String[]> of(Object result);
    }

    /** Shows the rows of the answer in the screen's two-line list, or the no-data or no-network view. */
    static ShopApi.ApiResponseCallBack listCallBack(AppCompatActivity activity, Rows rows) {
        ListView list = activity.findViewById(R.id.list);
        return new ShopApi.ApiResponseCallBack() {
            @Override
            public void onSucess(Object result) {
                List<Map<String, String>> data = new ArrayList<>();
                for (String[] row : rows.of(result)) {
                    Map<String, String> item = new HashMap<>();
                    item.put("title", row[0]);
                    item.put("text", row[1]);
                    data.add(item);
                }
                list.setAdapter(new SimpleAdapter(activity, data, android.R.layout.simple_list_item_2,
                        new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
                show(activity, list, data.isEmpty() ? NO_DATA : CONTENT);
            }

            @Override
            public void onError(int errorCode) {
                show(activity, list, errorCode);
            }
        };
    }
}
