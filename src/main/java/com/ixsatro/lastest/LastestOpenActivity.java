/*
 * Shows recently accessed apps loaded in the background from CachedAppAccessSource, lets the user
 * check rows, and enables the open, detail, uninstall and blacklist actions according to how many
 * rows are checked. The check state lives in each ItemInfo.isClicked inside MyAdapter. Every
 * change made through setItemClick or removeItem calls handleButtonClickable, which updates the
 * buttons and the "checked/total" indicator. Uninstall requests go out one per checked package,
 * and onActivityResult drops rows whose package can no longer be found. The detail dialog fills
 * its size text later through LoadDetailTask.
 */
package com.ixsatro.lastest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ixsatro.babyshow.infoc.InfoCAppStartUp;
import com.ixsatro.lastest.cache.CachedAppAccessSource;
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.PictureUtils;
import com.ixsatro.lastest.ui.DialogTextFormater;
import com.ixsatro.lastest.ui.NavigationBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LastestOpenActivity extends DialogFragmentActivity implements View.OnClickListener {

    /**
     * Intent extra key; when present, the loader checks the row with this package and scrolls to
     * it once every item has loaded.
     */
    public static final String KEY_PACKAGE_NAME = "package_name";
    private ListView mListView;
    private MyAdapter mAdapter;
    private LayoutInflater mLayoutInflater;

    private View mOpenBtn;
    private View mUninstallBtn;
    private View mDetailBtn;
    private View mAddToBlackListBtn;

    private ImageView mOpenImage;
    private ImageView mUninstallImage;
    private ImageView mBlackListImage;

    private TextView mOpenText;
    private TextView mUnInstallText;

    private ImageView mDetailImage;
    private TextView mDetailText;
    private TextView mBlackListText;
    private static final String TAG = "LastOpenActivity";

    /**
     * Package name read from the intent; when it is null or empty, no row is pre-checked after
     * loading.
     */
    private String mSelectPacName;
    /**
     * Shows the checked count over the total row count, hidden while nothing is checked.
     */
    private TextView nIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lastest_open);
        // activityInit must run first because it creates mAdapter and mListView, which
        // loadItemData clears, fills and scrolls.
        activityInit();
        loadItemData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to the two analytics services; onPause sends the matching pause
        // calls.
        InfoCAppStartUp.onResume(this.getBaseContext(), "LastestOpenActivity");

        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InfoCAppStartUp.onPause(this.getBaseContext(), "LastestOpenActivity");

        StatService.onPause(this);
    }

    private void activityInit() {
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectPacName = getIntent().getStringExtra(KEY_PACKAGE_NAME);

        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.id_navigation_bar);
        navigationBar.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClicked() {
                handleBackPressed();
            }
        });

        mListView = (ListView) findViewById(R.id.id_listview);
        mAdapter = new MyAdapter(getBaseContext());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position = " + position);
                handleOnItemChlik(position);
            }
        });

        mUninstallBtn = findViewById(R.id.id_uninstall_button);
        mUninstallBtn.setOnClickListener(this);

        mOpenBtn = findViewById(R.id.id_open_button);
        mOpenBtn.setOnClickListener(this);

        mDetailBtn = findViewById(R.id.id_detail_button);
        mDetailBtn.setOnClickListener(this);

        mAddToBlackListBtn = findViewById(R.id.id_add_to_black_list_button);
        mAddToBlackListBtn.setOnClickListener(this);

        mOpenImage = (ImageView) findViewById(R.id.id_open_image);
        mUninstallImage = (ImageView) findViewById(R.id.id_uninstall_image);
        mBlackListImage = (ImageView) findViewById(R.id.id_add_to_black_image);

        mOpenText = (TextView) findViewById(R.id.id_open_text);
        mUnInstallText = (TextView) findViewById(R.id.id_uninstall_text);

        mDetailImage = (ImageView) findViewById(R.id.id_detail_image);
        mDetailText = (TextView) findViewById(R.id.id_detail_text);
        mBlackListText = (TextView) findViewById(R.id.id_add_to_black_text);
        nIndicator = (TextView) findViewById(R.id.indicator);
        // Nothing is checked yet, so every action starts disabled until handleButtonClickable sees
        // a checked row.
        lockAllButton();
    }

    /**
     * The position is an adapter position, while ListView children exist only for visible rows, so
     * the first visible position is subtracted. For example, tapping position 12 while row 10 is
     * first visible reads child 2. The check image is updated in place instead of through
     * notifyDataSetChanged, and setItemClick updates the model and the buttons.
     */
    private void handleOnItemChlik(int position) {
        View selView = mListView.getChildAt(position
                - mListView.getFirstVisiblePosition());
        ImageView check = (ImageView) selView.findViewById(R.id.check);
        ItemInfo info = (ItemInfo) mAdapter.getItem(position);
        if (info.isClicked) {
            check.setBackgroundResource(R.drawable.check_false);
            mAdapter.setItemClick(position, false);

        } else {
            check.setBackgroundResource(R.drawable.check_true);
            mAdapter.setItemClick(position, true);
        }

    }

    /**
     * Clears the current rows, then reads access records off the main thread and publishes them
     * one at a time so rows appear as they arrive.
     */
    private void loadItemData() {
        mAdapter.clearItems();
        new AsyncTask<Void, ItemInfo, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                List<CachedAppAccessSource.LastestAppAccessInformation> accessDatas = CachedAppAccessSource
                        .getInstance().getAppAccessInf(getBaseContext(), Constants.APP_LOAD_DATA_NUM, -1L);
                // Only non-null records advance nCurrent, so each item's position matches its
                // index in mItems while the adapter started empty and nothing was removed during
                // loading.
                int nCurrent = 0;
                for (CachedAppAccessSource.LastestAppAccessInformation laai : accessDatas) {
                    if (laai != null) {
                        ItemInfo item = new ItemInfo();
                        item.strFileName = laai.strAppName;
                        item.strPackageName = laai.strPackageName;
                        item.time = laai.lTimestamp;
                        item.icon = laai.drIcon;
                        item.isClicked = false;
                        item.position = nCurrent++;
                        item.nAccessCount = laai.nAccessCount;
                        publishProgress(item);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ItemInfo... values) {
                // Each publishProgress call carries a single item.
                ItemInfo itemInfo = values[0];
                mAdapter.addItem(itemInfo);
                mAdapter.notifyDataSetChanged();

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs after every item is added, so all rows can be searched. Each row matching
                // the selected package is checked and scrolled to; setItemClick relies on
                // info.position still equalling the row's index in mItems.
                if (!TextUtils.isEmpty(mSelectPacName)) {
                    ArrayList<ItemInfo> infos = mAdapter.getItems();
                    for (ItemInfo info : infos) {
                        if (mSelectPacName.equals(info.strPackageName)) {
                            mAdapter.setItemClick(info.position, true);
                            mAdapter.notifyDataSetChanged();
                            mListView.setSelection(info.position);
                        }
                    }
                    
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // The checked rows are collected fresh on each click, so every button acts on the current
        // selection.
        ArrayList<ItemInfo> list = mAdapter.getCheckItems();
        switch (v.getId()) {
            case R.id.id_open_button: {
                // Opening needs exactly one checked row; with any other count nothing happens.
                if (list.size() == 1) {
                    ItemInfo info = list.get(0);
                    Utils.startActivityByComponentName(getBaseContext(), info.strPackageName);
                }
                break;
            }
            case R.id.id_detail_button: {
                // Only the first checked row is shown in the detail dialog.
                if (list.size() != 0) {
                    showDetailDialog(list.get(0));
                }
                break;
            }
            case R.id.id_uninstall_button: {
                // startUnInstallFile does its own empty-selection check.
                startUnInstallFile();
                break;
            }
            case R.id.id_add_to_black_list_button: {
            	if(list.size() != 0) {
                    addToBlackList();
            	}
                break;
            }
        }
    }

    private void addToBlackList() {
        // Items are removed from the adapter once their package names are saved; the loop walks a
        // separate list, so removing from mItems does not disturb it.
        List<ItemInfo> items = mAdapter.getCheckItems();
        List<String> packageList = new ArrayList<String>();
        for (ItemInfo item : items) {
            packageList.add(item.strPackageName);
        }
        // A failed write is logged, and the items stay without the success toast.
        try {
            RecentPackageBlackList.getInstance(getBaseContext()).addAll(packageList);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Each removeItem call re-runs handleButtonClickable, so once no checked rows remain the
        // buttons lock and the indicator hides before the list refreshes.
        for (ItemInfo item : items) {
            mAdapter.removeItem(item);
        }
        Utils.showToast(getBaseContext(), R.string.add_to_black_list_succeed);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public ImageView mImage;
        public TextView mFileName;
        public ImageView mCheck;
        public TextView mFileDetail;
    }

    /**
     * The icon and name are set at once, while the size text is filled later by LoadDetailTask
     * after the sizes are computed off the main thread.
     */
    private void showDetailDialog(ItemInfo info) {
        View view = mLayoutInflater.inflate(R.layout.detail_dialog, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView detailText = (TextView) view.findViewById(R.id.text_detail);
        Utils.setImageViewBackground(image, info.icon);
        name.setText(info.strFileName);
        new LoadDetailTask(getBaseContext(), detailText, info).execute();
        showCustomViewAlertDialog(view);
    }

    /**
     * One row's data. isClicked is its check state, and position is the index assigned while
     * loading.
     */
    private class ItemInfo {
        public String strFileName;
        public String strPackageName;
        public String strDetail;
        public Drawable icon;
        public long time;
        public long size;
        public boolean isClicked;
        public int position;
        public int nAccessCount;
    }

    /**
     * Owns the row list. Checked rows are found by scanning mItems, so there is no separate
     * selection set to keep in sync.
     */
    class MyAdapter extends BaseAdapter {
        ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
        LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItems(ArrayList<ItemInfo> items) {
            mItems.addAll(items);
        }

        public void addItem(ItemInfo item) {
            mItems.add(item);
        }

        public void clearItems() {
            mItems.clear();
        }

        /**
         * The position must be a valid index into mItems. Every check change also refreshes the
         * buttons and the indicator.
         */
        public void setItemClick(int position, boolean isCheck) {
            mItems.get(position).isClicked = isCheck;

            handleButtonClickable();
        }

        /**
         * Returns a new list on each call, so callers can loop over it while removing rows from
         * mItems.
         */
        public ArrayList<ItemInfo> getCheckItems() {
            ArrayList<ItemInfo> checkItems = new ArrayList<ItemInfo>();
            for (ItemInfo item : mItems) {
                if (item.isClicked) {
                    checkItems.add(item);
                }
            }
            return checkItems;
        }

        public ArrayList<ItemInfo> getItems() {
            return mItems;
        }

        /**
         * ItemInfo does not override equals, so contains and remove match the same object
         * instance, not equal fields.
         */
        public void removeItem(ItemInfo info) {
            if (mItems.contains(info)) {
                mItems.remove(info);
                handleButtonClickable();
            }
        }

        /**
         * Maps the checked count to button states. Exactly 1 enables open, detail, uninstall and
         * blacklist. 2 disables only open and detail and leaves uninstall and blacklist as they
         * were. 0 disables everything and hides the indicator. 3 or more leaves every button
         * unchanged. The indicator text is always rewritten; for example, 2 checked of 15 rows
         * gives "2/15".
         */
        private void handleButtonClickable() {
            int checkItemSize = getCheckItems().size();
            if (checkItemSize == 1) {
                unlockOpenButton();
                unlockDetailButton();
                nIndicator.setVisibility(View.VISIBLE);
                unlockUninstallButton();
                lockAddBlackButton(false);
            } else if (checkItemSize == 2) {
                lockOpenButton();
                lockDetailButton();
            } else if (checkItemSize == 0) {
                nIndicator.setVisibility(View.INVISIBLE);
                lockUninstallButton();
                lockOpenButton();
                lockDetailButton();
                lockAddBlackButton(true);
            }
            // mAdapter refers to this same adapter, so the total is the current row count.
            nIndicator.setText(new StringBuilder(String.valueOf(checkItemSize)).append("/")
                    .append(mAdapter.getCount()).toString());
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh row is inflated and given a holder; a recycled row reuses the holder in
            // its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_access_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.mImage = (ImageView) convertView.findViewById(R.id.image);
                holder.mFileName = (TextView) convertView.findViewById(R.id.text_name);
                holder.mCheck = (ImageView) convertView.findViewById(R.id.check);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            ItemInfo item = (ItemInfo) getItem(position);
            // Resets the icon to fully opaque before it is scaled. The icon must not be null here.
            item.icon.setAlpha(255);
            holder.mFileName.setText(item.strFileName);
            // Scales the icon to the image_app_size dimension, in pixels, before setting it as the
            // image background.
            Utils.setImageViewBackground(holder.mImage, PictureUtils.zoomDrawableBySize(item.icon,
                    getResources().getDimensionPixelSize(R.dimen.image_app_size)));
            // The check image is taken from the model on every bind, so a recycled row cannot show
            // another row's state.
            holder.mCheck.setBackgroundResource(item.isClicked ? R.drawable.check_true
                    : R.drawable.check_false);
            return convertView;
        }

    }

    /**
     * After returning from an uninstall request, each checked row whose package no longer resolves
     * is removed, and rows still installed stay checked. The result code is not examined; the
     * package lookup decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = "
                + data);

        if (requestCode == Constants.REQUEST_CODE_UNINSTALL) {
            List<ItemInfo> checkItems = mAdapter.getCheckItems();
            if (checkItems.size() != 0) {
                for (ItemInfo item : checkItems) {
                    try {
                        // A NameNotFoundException from this lookup means the package is gone, and
                        // that is the only path that removes a row.
                        getPackageManager().getApplicationInfo(item.strPackageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        mAdapter.removeItem(item);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each checked package gets its own uninstall request started from this activity, so several
     * system prompts may follow one another.
     */
    private void startUnInstallFile() {
        ArrayList<ItemInfo> list = mAdapter.getCheckItems();
        if (list != null && list.size() != 0) {
            for (ItemInfo info : list) {
                Utils.uninstallAPK(this, info.strPackageName);
            }
        }
    }

    /**
     * Initial state with nothing checked; this matches the zero-count branch of
     * handleButtonClickable apart from the indicator.
     */
    private void lockAllButton() {
        lockOpenButton();
        lockUninstallButton();
        lockDetailButton();
        lockAddBlackButton(true);
    }

    private void lockUninstallButton() {
        mUninstallBtn.setClickable(false);
        mUninstallImage.setBackgroundResource(R.drawable.button_uninstall_disable_new);
        mUnInstallText.setTextColor(getResources().getColor(R.color.disable_click));
    }

    private void unlockUninstallButton() {
        mUninstallBtn.setClickable(true);
        mUninstallImage.setBackgroundResource(R.drawable.button_uninstall);
        mUnInstallText.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void lockOpenButton() {
        mOpenBtn.setClickable(false);
        mOpenImage.setBackgroundResource(R.drawable.button_open_disable);
        mOpenText.setTextColor(getResources().getColor(R.color.disable_click));
    }

    /**
     * Handles both states: true disables the button with the gray image and the disabled colour,
     * false enables it with the normal image and white text.
     */
    private void lockAddBlackButton(boolean blLock) {
        mAddToBlackListBtn.setClickable(!blLock);
        int nImageResId = blLock ? R.drawable.button_add_to_black_list_gray
                : R.drawable.button_add_to_black_list;
        int textColorRes = blLock ? R.color.disable_click : android.R.color.white;
        mBlackListImage.setBackgroundResource(nImageResId);
        mBlackListText.setTextColor(getResources().getColor(textColorRes));
    }

    private void unlockOpenButton() {
        mOpenBtn.setClickable(true);
        mOpenImage.setBackgroundResource(R.drawable.button_open);
        mOpenText.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void lockDetailButton() {
        mDetailBtn.setClickable(false);
        mDetailImage.setBackgroundResource(R.drawable.button_detail_disable);
        mDetailText.setTextColor(getResources().getColor(R.color.disable_click));
    }

    private void unlockDetailButton() {
        mDetailBtn.setClickable(true);
        mDetailImage.setBackgroundResource(R.drawable.button_detail);
        mDetailText.setTextColor(getResources().getColor(android.R.color.white));
    }
    
    /**
     * Computes formatted cache and package sizes in the background, then writes the detail text.
     * The TextView is held weakly, so a dismissed dialog's view is not kept alive by the task, and
     * the result is dropped if the view is collected.
     */
    class LoadDetailTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<TextView> mTextViewReference;
        private Context mContext;
        private ItemInfo mItemInfo;
        private String mCacheSize;
        private String mSize;

        public LoadDetailTask(Context context, TextView textView, ItemInfo info) {
            mContext = context;
            mTextViewReference = new WeakReference<TextView>(textView);
            mItemInfo = info;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both size lookups run off the main thread because they query CachedInstallSource for
            // the package.
            mCacheSize = Utils.formatFileSize(CachedInstallSource.getInstance().getPackageCacheSize(mContext, mItemInfo.strPackageName));
            mSize = Utils.formatFileSize(CachedInstallSource.getInstance().getPackageSize(mContext, mItemInfo.strPackageName));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mTextViewReference != null) {
                TextView textView = mTextViewReference.get();
                if (textView != null) {
                    // Passes the package name, the package size, two empty strings and the cache
                    // size to the formatter, whose returned text replaces the view's placeholder.
                    textView.setText(DialogTextFormater.getInstance(getBaseContext()).getLastestInstallText(mItemInfo.strPackageName, mSize, "", "", mCacheSize));
                }
            }
        }
    }
}
