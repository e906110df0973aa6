/*
 * Shows an options menu as a dialog list, with the current native ad view as a list header above
 * the menu's visible items. The adapter snapshots the visible items at construction, show fetches
 * fresh ad content each time, and dismissal destroys that content before forwarding to an optional
 * dismiss listener. A tap on a menu row is mapped past the header back to its MenuItem and sent to
 * the click listener; any tap then closes the dialog.
 */
package com.dormevex.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class NativeAdDialogMenu implements AdapterView.OnItemClickListener {
    private MenuItem.OnMenuItemClickListener mMenuItemClickListener = null;
    private DialogInterface.OnDismissListener mDismissListener = null;

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private AlertDialog mDialog = null;
    private ListView mListView = null;
    private MenuAdapter mAdapter = null;
    private NativeAdUnit mAdUnit = null;
    /**
     * Fetched anew on each show and destroyed and cleared on dismiss, so each display owns one
     * piece of ad content.
     */
    private NativeAdUnit.AdContent mAdContent = null;

    /**
     * The adapter's item list is fixed here; visibility changes made to the menu later do not
     * appear in the dialog.
     */
    public NativeAdDialogMenu(Context context, Menu menu, NativeAdUnit adUnit) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapter = new MenuAdapter(menu);
        mAdUnit = adUnit;
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Listeners should be set before calling this; a null ad content just means the list has no
     * header row.
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        mAdContent = mAdUnit.getAdContent();

        // ListView の作成
        mListView = new ListView(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // ヘッダーの付与
        if (mAdContent != null) {
            mListView.addHeaderView(mAdContent.getView());
        }

        builder.setView(mListView);
        builder.setCancelable(true);

        // 表示
        mDialog = builder.show();

        // 終了処理の設定
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing the reference after destroy keeps a later dismiss from destroying the
                // same content twice.
                if (mAdContent != null) {
                    mAdContent.destroy();
                    mAdContent = null;
                }
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(dialogInterface);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // List positions include header rows. With one ad header, list position 3 maps to menu
        // item 2, and the header row itself is no menu item.
        if (mMenuItemClickListener != null && i >= mListView.getHeaderViewsCount()) {
            mMenuItemClickListener.onMenuItemClick(mAdapter.getItem(i - mListView.getHeaderViewsCount()));
        }
        // Reached for every tap, including the ad header and taps made with no click listener set.
        mDialog.dismiss();
    }

    public class MenuAdapter extends BaseAdapter {
        ArrayList<MenuItem> mMenuItems = new ArrayList<>();
        public MenuAdapter(Menu menu) {
            // Hidden items are dropped, so adapter indices close up: in a four-item menu with item
            // 1 hidden, adapter index 1 is menu item 2.
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    mMenuItems.add(item);
                }
            }
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public MenuItem getItem(int i) {
            return mMenuItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return mMenuItems.get(i).getItemId();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Rows are inflated only when the list offers no recycled view; otherwise only the
            // title text is replaced.
            if (view == null) {
                view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());

            return view;
        }
    }
}
