/*
 * Lists recently installed apps, lets the user check rows, and then open, inspect, uninstall or
 * blacklist the checked apps. onCreate inflates the layout, wires the views and locks every action
 * button, then loadItemData builds ItemInfo rows off the main thread and hands them to MyAdapter.
 * After loading, it pre-checks and scrolls to any row whose package matches the intent extra.
 * Every check change goes through setItemClick or removeItem, which recount the checked rows and
 * re-lock or unlock the buttons and the "checked/total" indicator. Package sizes are filled in
 * asynchronously by a PackageSizeWorker whose cache is cleared in onPause, and uninstall results
 * come back through onActivityResult, which drops rows whose package is gone.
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
import com.ixsatro.lastest.cache.CachedInstallSource;
import com.ixsatro.lastest.cache.RecentPackageBlackList;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.PictureUtils;
import com.ixsatro.lastest.common.TimeFormater;
import com.ixsatro.lastest.loader.PackageSizeWorker;
import com.ixsatro.lastest.ui.DialogTextFormater;
import com.ixsatro.lastest.ui.NavigationBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for all four action buttons; onClick dispatches on the view id.
 */
public class LastestInstallActivity extends DialogFragmentActivity implements View.OnClickListener {
    private static final String TAG = "LastestInstallActivity";
    private ListView mListView;
    private MyAdapter mAdapter;

    /**
     * Intent extra key whose value is read into mSelectPacName; after loading, the matching row is
     * checked and scrolled to.
     */
    public static final String KEY_PACKAGE_NAME = "package_name";

    /**
     * Created in activityInit and shared by the adapter's getView and LoadDetailTask; its cache is
     * emptied in every onPause.
     */
    private PackageSizeWorker mPackageSizeWorker;

    private LayoutInflater mLayoutInflater;

    // buttons and images
    private View mOpenBtn;
    private View mAddToBlackListBtn;
    private View mDetailBtn;
    private View mUninstallBtn;

    private ImageView mOpenImage;
    private ImageView mUninstallImage;
    private ImageView mBlackListImage;
    private ImageView mDetailImage;

    private TextView mOpenText;
    private TextView mUnInstallText;
    private TextView mDetailText;
    private TextView mBlackListText;

    /**
     * Shows "checked/total"; it is made visible when the checked count reaches one and hidden when
     * it drops back to zero.
     */
    private TextView nIndicator;

    // 需要预先选中的包名
    private String mSelectPacName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lastest_install);

        activityInit();
        loadItemData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InfoCAppStartUp.onResume(getBaseContext(), TAG);

        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        // The size cache is dropped while paused, so rows bound after resuming ask the worker for
        // their sizes again.
        mPackageSizeWorker.clearCache();

        super.onPause();
        InfoCAppStartUp.onPause(getBaseContext(), TAG);

        StatService.onPause(this);
    }

    private void activityInit() {
        // Runs after setContentView in onCreate, because all the findViewById lookups below need
        // the inflated layout.
        mPackageSizeWorker = new PackageSizeWorker();

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // May be null when the extra is absent; loadItemData checks it with TextUtils.isEmpty
        // before using it.
        mSelectPacName = getIntent().getStringExtra(KEY_PACKAGE_NAME);

        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.id_navigation_bar);
        navigationBar.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {

            @Override
            public void onBackButtonClicked() {
                handleBackPressed();
            }
        });

        mListView = (ListView) findViewById(R.id.id_install_listview);
        mAdapter = new MyAdapter(getBaseContext());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position = " + position);

                handleOnItemChlik(position);
            }
        });

        // buttons and images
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

        // Must come after the setOnClickListener calls above, because setting a click listener
        // makes a view clickable again; nothing is checked yet, so every button starts locked.
        lockAllButton();
    }

    private void handleOnItemChlik(int position) {
        // getChildAt takes an index among the visible children, so the adapter position is offset
        // by the first visible position; for example, position 12 with row 10 at the top is child
        // 2.
        View childView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        ImageView imageView = (ImageView) childView.findViewById(R.id.check);

        // Toggles the row: the check image on the on-screen row is swapped directly, and
        // setItemClick stores the flag and refreshes the buttons and indicator.
        if (((ItemInfo) mAdapter.getItem(position)).isClicked) {
            imageView.setBackgroundResource(R.drawable.check_false);
            mAdapter.setItemClick(position, false);
        } else {
            imageView.setBackgroundResource(R.drawable.check_true);
            mAdapter.setItemClick(position, true);
        }
    }

    private void loadItemData() {
        // Builds the rows on a worker thread and applies them to the adapter in onPostExecute on
        // the UI thread.
        new AsyncTask<Void, Void, ArrayList<ItemInfo>>() {

            @Override
            protected ArrayList<ItemInfo> doInBackground(Void... params) {

                ArrayList<ItemInfo> itemList = new ArrayList<ItemInfo>();

                // get last installs
                List<CachedInstallSource.LastestInstallInformation> infs = CachedInstallSource.getInstance()
                        .getInstallsInf(getBaseContext(), Constants.APP_LOAD_DATA_NUM, -1L);

                // nCurrent counts only non-null entries, so each item's position is its index in
                // itemList; for example, [A, null, B] gives A position 0 and B position 1.
                int nCurrent = 0;
                for (CachedInstallSource.LastestInstallInformation information : infs) {
                    if (information != null) {
                        ItemInfo item = new ItemInfo();
                        item.strFileName = information.strAppName;
                        item.strPackageName = information.strPackageName;
                        item.installTime = information.lTimestamp;
                        // getView treats -1 as "size not known yet", shows a zero size and asks
                        // mPackageSizeWorker to load the real value.
                        item.packageSize = -1L; // 将包大小设置为-1，将会由其他线程进行异步加载
                        item.icon = information.drIcon;
                        item.position = nCurrent++;
                        itemList.add(item);
                    }
                }
                return itemList;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemInfo> result) {
                super.onPostExecute(result);
                // With no installs the adapter stays empty, and all buttons stay locked from
                // activityInit.
                if (result == null || result.size() == 0) {
                    return;
                }

                // update ui

                mAdapter.addItems(result);
                mAdapter.notifyDataSetChanged();

                // Without a requested package, no row is pre-checked.
                if (TextUtils.isEmpty(mSelectPacName)) {
                    return;
                }

                ArrayList<ItemInfo> items = mAdapter.getItems();
                for (ItemInfo item : items) {
                    // Every row whose package matches is checked through setItemClick, which also
                    // unlocks the buttons; item.position is used as the adapter index because
                    // these rows were just appended to the adapter.
                    if (mSelectPacName.equals(item.strPackageName)) {
                        mAdapter.setItemClick(item.position, true);

                        // 使所选中的项目显示到列表第一项
                        mListView.setSelection(item.position);
                    }
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Per-row state; isClicked is the check flag read by getCheckItems and getView, and position
     * is the row's index when it was loaded.
     */
    private class ItemInfo {
        public String strFileName;
        public String strPackageName;
        public long installTime;
        public long packageSize;
        public boolean isClicked;
        public Drawable icon;
        public int position;

    }

    /**
     * Holds the ItemInfo rows, binds them into recycled row views, and keeps the action buttons in
     * step with the number of checked rows.
     */
    class MyAdapter extends BaseAdapter {
        LayoutInflater inflater;
        ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
        private Context mContext;

        public MyAdapter(Context context) {
            mContext = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder {

            public ImageView mImage;
            public TextView mFileName;
            public TextView mFileDetail;
            public ImageView mCheck;

        }

        /**
         * Only appends; the caller has to call notifyDataSetChanged for the list to redraw.
         */
        public void addItems(ArrayList<ItemInfo> items) {
            mItems.addAll(items);
        }

        /**
         * position indexes mItems directly, so an index outside the list makes ArrayList.get
         * throw.
         */
        public void setItemClick(int position, boolean isCheck) {
            mItems.get(position).isClicked = isCheck;

            // 是否需要更新按钮状态、图标状态等
            handleButtonClickable();
        }

        /**
         * 获取选中项的列表
         */
        public ArrayList<ItemInfo> getCheckItems() {
            // Returns a new list on every call, so callers can remove rows from the adapter while
            // iterating over the result.
            ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
            for (ItemInfo item : mItems) {
                if (item.isClicked) {
                    items.add(item);
                }
            }

            return items;
        }

        /**
         * 获取所有的项目列表 </p>
         * 
         * <strong><font color="red">調用此函數時，確保調用了loadItemData()函數</font></strong>
         */
        public ArrayList<ItemInfo> getItems() {
            // Returns the adapter's own list, not a copy.
            return mItems;
        }

        /**
         * 移除指定的列表项目
         */
        public void removeItem(ItemInfo item) {
            // ItemInfo does not override equals, so contains and remove match by object identity;
            // the buttons are recomputed only when something was actually removed.
            if (mItems.contains(item)) {
                mItems.remove(item);

                handleButtonClickable();
            }
        }

        /**
         * 处理按钮的可激活状态等
         */
        private void handleButtonClickable() {
            // 得到选中项目的数量
            int checkItemSize = getCheckItems().size();

            // One checked row unlocks all four actions; two lock open and detail but leave
            // uninstall and blacklist enabled; zero locks everything. Three or more change
            // nothing, so they keep the state set at two, which rows checked one at a time always
            // pass through.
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
            // For example, 2 checked rows out of 15 show "2/15"; this runs for every count,
            // including counts the branches above skip.
            nIndicator.setText(checkItemSize + "/" + mAdapter.getCount());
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
            // Row ids are not used; item clicks and selection work on positions only.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view already carries its ViewHolder in its tag, so the child lookups
            // happen only once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lastest_install_item, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.mImage = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.mFileName = (TextView) convertView.findViewById(R.id.text_name);
                viewHolder.mFileDetail = (TextView) convertView.findViewById(R.id.text_detail);
                viewHolder.mCheck = (ImageView) convertView.findViewById(R.id.check);

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            ItemInfo item = (ItemInfo) getItem(position);

            // Sets the icon drawable to full opacity before it is scaled and shown.
            item.icon.setAlpha(255);
            viewHolder.mFileName.setText(item.strFileName);

            // A -1 size shows a zero-size placeholder with the install time, and the worker is
            // given the TextView so it can fill in the real size later.
            if (item.packageSize == -1L) {
                viewHolder.mFileDetail.setText(Utils.formatFileSize(0L) + " "
                        + TimeFormater.format(mContext, item.installTime));
                mPackageSizeWorker.loadPackageSize(mContext, viewHolder.mFileDetail, item.strPackageName,
                        item.installTime);
            } else {
                viewHolder.mFileDetail.setText(Utils.formatFileSize(item.packageSize) + " "
                        + TimeFormater.format(mContext, item.installTime));
            }

            // The icon is scaled to the image_app_size dimension on every bind.
            Drawable drawable = PictureUtils.zoomDrawableBySize(item.icon,
                    getResources().getDimension(R.dimen.image_app_size));
            Utils.setImageViewBackground(viewHolder.mImage, drawable);

            // Set on every bind because a recycled row still shows the check state of the row it
            // last held.
            viewHolder.mCheck.setBackgroundResource(item.isClicked ? R.drawable.check_true : R.drawable.check_false);

            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        // The checked list is built once per click and decides whether each action may run.
        ArrayList<ItemInfo> checkList = mAdapter.getCheckItems();
        switch (v.getId()) {
            case R.id.id_open_button:
                // Open needs exactly one checked app, detail uses the first checked app, and
                // uninstall and blacklist act on all checked apps.
                if (checkList.size() == 1) {
                    ItemInfo itemInfo = checkList.get(0);
                    Utils.startActivityByComponentName(getBaseContext(), itemInfo.strPackageName);
                }
                break;
            case R.id.id_detail_button:
                if (checkList.size() != 0) {
                    showDetailDialog(checkList.get(0));
                }
                break;
            case R.id.id_uninstall_button:
                startUninstallApp();
                break;
            case R.id.id_add_to_black_list_button:
                // 添加到黑名单
                if (checkList.size() != 0) {
                    addToBlackList();
                }
                break;
        }

    }

    /**
     * 添加到黑名单中
     */
    private void addToBlackList() {
        // getCheckItems returns a new list, so removing items from the adapter inside the loop
        // below does not disturb the iteration.
        List<ItemInfo> items = mAdapter.getCheckItems();
        // The blacklist is saved by package name, so the names are collected before any row is
        // removed.
        List<String> lstPackageName = new ArrayList<String>();
        for (ItemInfo item : items) {
            lstPackageName.add(item.strPackageName);
        }

        try {
            // If saving the blacklist fails, the items stay in the list and no toast is shown.
            RecentPackageBlackList.getInstance(getBaseContext()).addAll(lstPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Rows are removed only after the blacklist save succeeded; each removal recounts the
        // checked rows and re-locks the buttons.
        for (ItemInfo item : items) {
            mAdapter.removeItem(item);
        }

        // 除去项目，故更新一下缓存
        CachedInstallSource.getInstance().asyncUpdateCache(getBaseContext());

        Utils.showToast(getBaseContext(), R.string.add_to_black_list_succeed);

        // The list redraws once after all removals instead of once per row.
        mAdapter.notifyDataSetChanged();

    }

    private void showDetailDialog(ItemInfo itemInfo) {
        // The icon and name are filled in immediately; the size text arrives later from
        // LoadDetailTask.
        View view = mLayoutInflater.inflate(R.layout.detail_dialog, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView tvName = (TextView) view.findViewById(R.id.name);
        TextView tvDetail = (TextView) view.findViewById(R.id.text_detail);

        Utils.setImageViewBackground(image, itemInfo.icon);
        tvName.setText(itemInfo.strFileName);

        // The task holds tvDetail only weakly, so a dialog closed before loading finishes does not
        // keep its view alive.
        new LoadDetailTask(getBaseContext(), tvDetail, itemInfo.strPackageName).execute();

        showCustomViewAlertDialog(view);
    }

    private void startUninstallApp() {
        ArrayList<ItemInfo> list = mAdapter.getCheckItems();
        // getCheckItems always builds a new list, so this returns when nothing is checked.
        if (list == null || list.size() == 0) {
            return;
        } else {
            for (ItemInfo info : list) {
                // An uninstall is requested for each checked package; the outcome is handled in
                // onActivityResult when the request code is REQUEST_CODE_UNINSTALL.
                Utils.uninstallAPK(this, info.strPackageName);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);

        // Every checked package is probed: getApplicationInfo throws NameNotFoundException once
        // the package is gone, and only those rows are removed, so apps still installed stay
        // checked.
        if (requestCode == Constants.REQUEST_CODE_UNINSTALL) {
            List<ItemInfo> items = mAdapter.getCheckItems();
            if (items.size() == 0) {
                return;
            }

            for (ItemInfo itemInfo : items) {
                try {
                    getPackageManager().getApplicationInfo(itemInfo.strPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // 已卸载，则将其列表移除
                    mAdapter.removeItem(itemInfo);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * 锁住所有的按钮
     */
    private void lockAllButton() {
        // Same state as handleButtonClickable sets for zero checked rows, except that the
        // indicator is left as it is.
        lockOpenButton();
        lockUninstallButton();
        lockDetailButton();
        lockAddBlackButton(true);
    }

    /**
     * Each lock or unlock helper sets clickability, the button image and the text color together
     * so that they always match.
     */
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
     * 锁住或开启添加黑名单按钮
     */
    private void lockAddBlackButton(boolean blLock) {
        // 可点击性与锁定性相反
        mAddToBlackListBtn.setClickable(!blLock);

        // One flag drives clickability, image and color, instead of a separate lock and unlock
        // method.
        int nImageResId;
        int nColorResId;
        if (blLock) {
            nImageResId = R.drawable.button_add_to_black_list_gray;
            nColorResId = R.color.disable_click;
        } else {
            nImageResId = R.drawable.button_add_to_black_list;
            nColorResId = android.R.color.white;
        }
        mBlackListImage.setBackgroundResource(nImageResId);
        mBlackListText.setTextColor(getResources().getColor(nColorResId));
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
     * Computes the app's size and cache size in the background, then formats them into the
     * dialog's detail TextView if that view still exists.
     */
    class LoadDetailTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        private String mPkgName;
        private String mSize;
        private String mCacheSize;

        private WeakReference<TextView> mTextViewReference;

        public LoadDetailTask(Context context, TextView textView, String packageName) {
            mContext = context;
            mTextViewReference = new WeakReference<TextView>(textView);
            mPkgName = packageName;

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The cache size is always read from CachedInstallSource, because the worker only
            // keeps package sizes.
            mCacheSize = Utils.formatFileSize(CachedInstallSource.getInstance().getPackageCacheSize(mContext,
                    mPkgName));

            // 如果缓存中获取不到，则通过CachedInstallSource获取
            Long size = mPackageSizeWorker.getSizeFromCache(mPkgName);
            // A null from the worker means the size was never loaded or the cache was cleared in
            // onPause; the size is then computed through CachedInstallSource.
            if (size == null) {
                size = CachedInstallSource.getInstance().getPackageSize(mContext, mPkgName);
            }
            mSize = Utils.formatFileSize(size);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mTextViewReference != null) {
                // The TextView may have been collected once the dialog closed, and in that case
                // nothing is shown.
                TextView textView = mTextViewReference.get();
                if (textView == null) {
                    return;
                }
                String text = "";

                DialogTextFormater formater = DialogTextFormater.getInstance(getBaseContext());
                // The formatted text combines the package name, the size and the cache size; the
                // two middle arguments are passed as empty strings.
                text = formater.getLastestInstallText(mPkgName, mSize, "", "", mCacheSize);

                textView.setText(text);
            }

        }

    }
}
