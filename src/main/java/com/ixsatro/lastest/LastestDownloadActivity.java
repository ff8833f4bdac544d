/*
 * Shows the recently downloaded files, loaded off the main thread, and lets the user check rows
 * and open, delete, locate or inspect them. onCreate sets the layout, runs activityInit to build
 * the loader, adapter and views, then runs loadItemData. loadItemData turns CachedDownloadSource
 * entries into ItemInfo rows and checks the row whose path arrived in the launching intent. The
 * adapter keeps all rows plus a separate list of checked rows. After every change to that list,
 * handleButtonClickable derives the button states, the select-all toggle and the count indicator
 * from it.
 */
package com.ixsatro.lastest;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import com.ixsatro.lastest.cache.CachedDownloadSource;
import com.ixsatro.lastest.cache.FileIconManager;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.TimeFormater;
import com.ixsatro.lastest.loader.LastestDownloadLoader;
import com.ixsatro.lastest.ui.DialogTextFormater;
import com.ixsatro.lastest.ui.NavigationBar;
import com.ixsatro.lastest.ui.SimpleDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LastestDownloadActivity extends DialogFragmentActivity implements View.OnClickListener {

    private static final String TAG = "LastestDownloadActivity";
    /**
     * Intent extra whose string value is a file path; after loading, every row with an equal
     * filePath is checked and the list scrolls to it.
     */
    public static final String KEY_FILE_PATH = "file_path";

    private ListView mDownloadListView;
    private MyAdapter mAdapter;
    private LastestDownloadLoader mLoader;
    private LayoutInflater mLayoutInflater;

    private View mDeleteBtn;
    private View mOpenBtn;
    private View mLocationBtn;
    private View mDetailBtn;

    private ImageView mOpenImage;
    private ImageView mDeleteImage;
    private TextView mOpenText;
    private TextView mDeleteText;
    private ImageView mLocationImage;
    private TextView mLocationText;
    private ImageView mDetailImage;
    private TextView mDetailText;

    private ImageView mMultiSelect;
    /**
     * Read from KEY_FILE_PATH in activityInit; null or empty means no row is preselected.
     */
    private String mSelectFilePath;
    /**
     * Holds the "checked/total" text that handleButtonClickable writes.
     */
    private TextView nIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before activityInit, because it looks up every view by id.
        setContentView(R.layout.activity_lastest_download);
        // activityInit creates mLoader and mAdapter, which loadItemData's onPostExecute and the
        // lifecycle callbacks use, so it has to run first.
        activityInit();
        loadItemData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with cancleLoadData(false) in onResume, so the loader learns of each pause and
        // resume; mLoader exists from onCreate on.
        mLoader.cancleLoadData(true);
        super.onPause();
        InfoCAppStartUp.onPause(getBaseContext(), TAG);
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLoader.cancleLoadData(false);
        InfoCAppStartUp.onResume(getBaseContext(), TAG);
        StatService.onResume(this);
    }

    private void activityInit() {
        mLoader = new LastestDownloadLoader(getBaseContext());
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Null when the launching intent carries no such extra; loadItemData checks it with
        // TextUtils.isEmpty before use.
        mSelectFilePath = getIntent().getStringExtra(KEY_FILE_PATH);

        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.id_navigation_bar);
        navigationBar.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClicked() {
                handleBackPressed();
            }
        });

        mDownloadListView = (ListView) findViewById(R.id.id_install_listview);
        mAdapter = new MyAdapter(getBaseContext());
        mDownloadListView.setAdapter(mAdapter);
        mDownloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"position = " +position);
                handleOnItemClick(position);
            }
        });

        mDeleteBtn = findViewById(R.id.id_delete_button);
        mDeleteBtn.setOnClickListener(this);
        mOpenBtn = findViewById(R.id.id_open_button);
        mOpenBtn.setOnClickListener(this);
        mLocationBtn = findViewById(R.id.id_locate_button);
        mLocationBtn.setOnClickListener(this);
        mDetailBtn = findViewById(R.id.id_detail_button);
        mDetailBtn.setOnClickListener(this);

        mOpenImage = (ImageView) findViewById(R.id.id_open_image);
        mDeleteImage = (ImageView) findViewById(R.id.id_delete_image);
        mOpenText = (TextView) findViewById(R.id.id_open_text);
        mDeleteText = (TextView) findViewById(R.id.id_delete_text);
        mLocationImage = (ImageView) findViewById(R.id.id_locate_image);
        mLocationText = (TextView) findViewById(R.id.id_locate_text);
        mDetailImage = (ImageView) findViewById(R.id.id_detail_image);
        mDetailText = (TextView) findViewById(R.id.id_detail_text);

        mMultiSelect = (ImageView) findViewById(R.id.all_selected);
        mMultiSelect.setOnClickListener(this);
        nIndicator = (TextView) findViewById(R.id.indicator);

        // Nothing is checked at start, so all four action buttons begin disabled until
        // handleButtonClickable unlocks them.
        lockAllButton();
    }

    /**
     * Flips one row's check state. getChildAt takes an index among the visible children, so the
     * adapter position is offset by the first visible position; position 12 with first visible 10
     * gives child 2. The check image on that view is changed directly instead of redrawing the
     * list.
     */
    private void handleOnItemClick(int position) {
        View v = mDownloadListView.getChildAt(position - mDownloadListView.getFirstVisiblePosition());
        ImageView check = (ImageView) v.findViewById(R.id.check);
        ItemInfo itemInfo = (ItemInfo) mAdapter.getItem(position);
        // isClicked is read before setItemClick flips it, so it holds the state before the tap.
        if (itemInfo.isClicked) {
            check.setBackgroundResource(R.drawable.check_false);
            mAdapter.setItemClick(position, false);
        } else {
            check.setBackgroundResource(R.drawable.check_true);
            mAdapter.setItemClick(position, true);
        }
        handleButtonClickable();
    }

    /**
     * Builds the row list on the thread-pool executor and hands it to the adapter on the main
     * thread in onPostExecute.
     */
    private void loadItemData() {
        new AsyncTask<Void, Void, ArrayList<ItemInfo>>(){
            @Override
            protected ArrayList<ItemInfo> doInBackground(Void... params) {
                ArrayList<ItemInfo> downloadItem = new ArrayList<ItemInfo>();
                // Queries the cache singleton with Constants.APP_LOAD_DATA_NUM and the fixed
                // arguments shown.
                List<CachedDownloadSource.LastestDownloadFileInformation> downloadFileInfsList = CachedDownloadSource
                        .getInstance().getDownloadsInf(getApplicationContext(), Constants.APP_LOAD_DATA_NUM, -1, true);
                int nCurrent = 0;
                for(final CachedDownloadSource.LastestDownloadFileInformation lastestDownloadFileInformation : downloadFileInfsList) {
                    // Null entries are skipped and nCurrent advances only for kept rows, so
                    // position equals the row's index in downloadItem; entries [a, null, b] give b
                    // position 1. setItemClick depends on this, since it treats position as an
                    // index into mItems.
                    if (null != lastestDownloadFileInformation) {
                        ItemInfo item = new ItemInfo();
                        item.strFileName = lastestDownloadFileInformation.strFileName;
                        item.strFrom = lastestDownloadFileInformation.strFrom;
                        item.size = lastestDownloadFileInformation.lBytesForSize;
                        item.time = lastestDownloadFileInformation.lTimeStamp;
                        item.filePath = lastestDownloadFileInformation.strFilePath;
                        item.icon = lastestDownloadFileInformation.drIcon;
                        item.position = nCurrent++;
                        downloadItem.add(item);
                    }
                }
                return downloadItem;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemInfo> result) {
                super.onPostExecute(result);
                // An empty or null result leaves the adapter empty and the buttons locked.
                if (result == null || result.size() == 0){
                    return;
                }
                // addItems appends to the still empty adapter, so each item's position matches its
                // index in mItems.
                mAdapter.addItems(result);
                mAdapter.notifyDataSetChanged();
                // Each row whose path equals the requested one is checked and the buttons are
                // refreshed. If several rows share the path, all are checked and the list ends
                // scrolled to the last match.
                if (!TextUtils.isEmpty(mSelectFilePath)){
                    ArrayList<ItemInfo> items = mAdapter.getItems();
                    for (ItemInfo item : items) {
                        if (mSelectFilePath.equals(item.filePath)){
                            mAdapter.setItemClick(item.position, true);
                            handleButtonClickable();
                            mDownloadListView.setSelection(item.position);
                        }
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_delete_button: {
                // The dialog message fills the count of checked files into delete_file_message
                // with String.format.
                final ArrayList<ItemInfo> checkList = mAdapter.getCheckItem();
                if (checkList.size() != 0) {
                    showAlertDialog(Utils.getString(getBaseContext(), R.string.botton_button_delete),
                            String.format(getResources().getString(R.string.delete_file_message),
                                    checkList.size()), -1, new SimpleDialogFragment.OnButtonClickListener() {

                        @Override
                        public void onPositiveButtonClick() {
                            // DeleteFileTask copies the checked list in its constructor, so it
                            // deletes what is checked when the user confirms.
                            new DeleteFileTask().execute();
                        }

                        @Override
                        public void onNegativeButtonClick() {
                        }
                    });
                }
                break;
            }
            case R.id.id_open_button: {
                ArrayList<ItemInfo> checkList = mAdapter.getCheckItem();
                // Acts only when exactly one file is checked, the same rule handleButtonClickable
                // uses to enable this button.
                if (checkList.size() == 1) {
                    ItemInfo info = checkList.get(0);
                    // A null intent gives the open_file_fail toast. An intent that no activity can
                    // handle throws ActivityNotFoundException, which gives the not_found_activity
                    // toast.
                    Intent intent = FileHelper.openFile(info.filePath);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            Utils.showToast(getBaseContext(), R.string.not_found_activity);
                        }
                    } else {
                        Utils.showToast(getBaseContext(), R.string.open_file_fail);
                    }
                }
                break;
            }
            case R.id.id_locate_button: {
                final ArrayList<ItemInfo> checkList = mAdapter.getCheckItem();
                if (checkList.size() != 0) {
                    // Only the first checked path is shown; this button is clickable only while
                    // exactly one row is checked.
                    final String path = checkList.get(0).filePath;
                    showAlertDialog(Utils.getString(getBaseContext(), R.string.botton_button_locate),
                            path, R.string.copy,new SimpleDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onPositiveButtonClick() {
                                    Utils.copyToClipboard(path, getBaseContext());
                                    Utils.showToast(getBaseContext(), R.string.copy_success);
                                }

                                @Override
                                public void onNegativeButtonClick() {
                                }
                            });
                }
                break;
            }
            case R.id.id_detail_button: {
                ArrayList<ItemInfo> checkList = mAdapter.getCheckItem();
                // get(0) needs at least one checked row; the detail button is made clickable only
                // when exactly one is checked.
                showDetailDialog(checkList.get(0));
                break;
            }
            case R.id.all_selected: {
                Log.d(TAG, "all_selected");
                // Toggles between checking and clearing every row. notifyDataSetInvalidated makes
                // getView redraw each check image from isClicked.
                if (mAdapter.isAllSelected()) {
                    mAdapter.cancleSelectAll();
                    mAdapter.notifyDataSetInvalidated();
                } else {
                    mAdapter.selectAll();
                    mAdapter.notifyDataSetInvalidated();
                }
                handleButtonClickable();
                break;
            }
        }
    }

    /**
     * Fills the detail_dialog layout with the icon through mLoader, the name, and a text that
     * DialogTextFormater builds from the file type description, formatted size, date and path,
     * with the last three arguments empty.
     */
    private void showDetailDialog(ItemInfo info) {
        View view = mLayoutInflater.inflate(R.layout.detail_dialog, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView detailText = (TextView) view.findViewById(R.id.text_detail);

        mLoader.loadImage(info.filePath, info.icon, image);
        name.setText(info.strFileName);
        FileIconManager.FileTypeData fileTypeData = FileIconManager.getInstance()
                .getFileTypeData(getBaseContext(), info.filePath);
        detailText.setText(DialogTextFormater.getInstance(getBaseContext())
                .getLastestDownloadText(fileTypeData.strDescription, Utils.formatFileSize(info.size),
                                        Utils.millis2StringDate(info.time), info.filePath, "", "", ""));
        showCustomViewAlertDialog(view);
    }

    /**
     * One list row. isClicked mirrors whether this object is in the adapter's mCheckItems.
     * position is its index at load time. ItemInfo does not override equals, so the list's
     * contains and remove calls match by identity.
     */
    private class ItemInfo {
        public String strFileName;
        public String strFrom;
        public long size;
        public long time;
        public String filePath = "";
        public Drawable icon;
        public boolean isClicked;
        public int position;
    }

    /**
     * Backs the list with mItems and keeps mCheckItems as the checked subset in check order.
     * allSelected is recomputed on each setItemClick.
     */
    class MyAdapter extends BaseAdapter {
        ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
        ArrayList<ItemInfo> mCheckItems = new ArrayList<ItemInfo>();
        private Context mContext;
        private boolean allSelected = false;
        LayoutInflater inflater;

        public MyAdapter(Context context) {
            mContext = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItems(ArrayList<ItemInfo> items) {
            mItems.addAll(items);
        }

        /**
         * Sets the flag and adds or removes the row from mCheckItems with no duplicates, then sets
         * allSelected from the sizes. With 3 rows and 2 checked, checking the third gives 3 == 3,
         * so the flag is true; unchecking one gives 2 != 3, so it is false.
         */
        public void setItemClick(int position, boolean isCheck) {
            mItems.get(position).isClicked = isCheck;
            if (isCheck) {
                if (!mCheckItems.contains(mItems.get(position))) {
                    mCheckItems.add(mItems.get(position));
                }
            } else {
                if (mCheckItems.contains(mItems.get(position))) {
                    mCheckItems.remove(mItems.get(position));
                }
            }
            if (mCheckItems.size() == mItems.size()) {
                allSelected = true;
            }else {
                allSelected = false;
            }
        }

        /**
         * Returns the live list, not a copy; anything that iterates it while rows change must copy
         * it first, as DeleteFileTask does.
         */
        public ArrayList<ItemInfo> getCheckItem() {
            return mCheckItems;
        }

        public ArrayList<ItemInfo> getItems() {
            return mItems;
        }

        /**
         * Removes the row from both lists, so the checked count never counts a row that is no
         * longer shown.
         */
        public void removeItem(ItemInfo info) {
            if (mItems.contains(info)) {
                mItems.remove(info);
                if (mCheckItems.contains(info)) {
                    mCheckItems.remove(info);
                }
            }
        }

        public boolean isAllSelected(){
            return allSelected;
        }

        /**
         * Goes through setItemClick for each index so mCheckItems fills as well as the flags.
         */
        public void selectAll(){
            for (int i=0;i<mItems.size();i++){
                setItemClick(i, true);
            }
            allSelected = true;
        }

        /**
         * Clears every row through setItemClick, which empties mCheckItems one row at a time.
         */
        public void cancleSelectAll(){
            for (int i=0;i<mItems.size();i++){
                setItemClick(i, false);
            }
            allSelected = false;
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
            return 0;
        }

        /**
         * Standard holder pattern: a new view stores its child views in a ViewHolder tag, and a
         * recycled view reuses that tag. Every field is reset on each call because a recycled view
         * still shows the previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.lastest_download_item, null);
                holder = new ViewHolder();
                holder.mImage = (ImageView) convertView.findViewById(R.id.image);
                holder.mFileName = (TextView) convertView.findViewById(R.id.text_name);
                holder.mFileFrom = (TextView) convertView.findViewById(R.id.text_from);
                holder.mFileDetail = (TextView) convertView.findViewById(R.id.text_detail);
                holder.mCheck = (ImageView) convertView.findViewById(R.id.check);
                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();
            ItemInfo item = (ItemInfo) getItem(position);
            // Sets the row's icon drawable fully opaque before mLoader.loadImage draws into the
            // holder's image.
            item.icon.setAlpha(255);
            holder.mFileName.setText(item.strFileName);

            holder.mFileFrom.setText(getResources().getString(R.string.come_from) + " " + item.strFrom);
            // Detail line is the formatted size followed by the time text from TimeFormater.
            holder.mFileDetail.setText(Utils.formatFileSize(item.size) + " " + TimeFormater.format(mContext, item.time));
            mLoader.loadImage(item.filePath, item.icon, holder.mImage);

            // Reset on every bind so a recycled row does not keep the previous row's check mark.
            holder.mCheck.setBackgroundResource(item.isClicked ? R.drawable.check_true : R.drawable.check_false);
            return convertView;
        }

        private class ViewHolder {
            public ImageView mImage;
            public TextView mFileName;
            public TextView mFileFrom;
            public TextView mFileDetail;
            public ImageView mCheck;
        }
    }

    /**
     * Used once in activityInit, when nothing is checked.
     */
    private void lockAllButton() {
        lockOpenButton();
        lockDeleteButton();
        lockLocationButton();
        lockDetailButton();
    }

    /**
     * Each lock and unlock pair changes three things together: clickability, the icon, and the
     * label colour, disabled colour or white.
     */
    private void lockDeleteButton() {
        mDeleteBtn.setClickable(false);
        mDeleteImage.setBackgroundResource(R.drawable.button_delete_file_disable);
        mDeleteText.setTextColor(getResources().getColor(R.color.disable_click));
    }

    private void unlockDeleteButton() {
        mDeleteBtn.setClickable(true);
        mDeleteImage.setBackgroundResource(R.drawable.button_delete_file);
        mDeleteText.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void lockOpenButton() {
        mOpenBtn.setClickable(false);
        mOpenImage.setBackgroundResource(R.drawable.button_open_disable);
        mOpenText.setTextColor(getResources().getColor(R.color.disable_click));
    }

    private void unlockOpenButton() {
        mOpenBtn.setClickable(true);
        mOpenImage.setBackgroundResource(R.drawable.button_open);
        mOpenText.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void lockLocationButton() {
        mLocationBtn.setClickable(false);
        mLocationImage.setBackgroundResource(R.drawable.button_locate_disable);
        mLocationText.setTextColor(getResources().getColor(R.color.disable_click));
    }

    private void unlockLocationButton() {
        mLocationBtn.setClickable(true);
        mLocationImage.setBackgroundResource(R.drawable.button_locate);
        mLocationText.setTextColor(getResources().getColor(android.R.color.white));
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
     * Derives all control state from the checked count. With 2 of 5 checked: open, locate and
     * detail are locked, delete is unlocked, the toggle and indicator are visible, the toggle
     * shows the select-all icon and the indicator reads "2/5". At 5 of 5 the toggle shows the
     * cancel icon. At 0 everything is locked and the toggle and indicator are hidden.
     */
    private void handleButtonClickable() {
        if (mAdapter.getCheckItem().size() == 1) {
            unlockOpenButton();
            unlockLocationButton();
            unlockDetailButton();
        } else {
            lockOpenButton();
            lockLocationButton();
            lockDetailButton();
        }
        if (mAdapter.getCheckItem().size() == 0) {
            mMultiSelect.setVisibility(View.INVISIBLE);
            nIndicator.setVisibility(View.INVISIBLE);
        } else {
            mMultiSelect.setVisibility(View.VISIBLE);
            nIndicator.setVisibility(View.VISIBLE);
        }
        if(mAdapter.getCheckItem().size() != mAdapter.getItems().size()) {
            mMultiSelect.setImageResource(R.drawable.all_selected);
        }
        else {
            mMultiSelect.setImageResource(R.drawable.all_selected_cancle);
        }
        if (mAdapter.getCheckItem().size() == 0) {
            lockDeleteButton();
        } else {
            unlockDeleteButton();
        }
        // getCount is mItems.size(), so the total drops as DeleteFileTask removes rows.
        nIndicator.setText(new StringBuilder(String.valueOf(mAdapter.getCheckItem().size())).append("/")
                .append(mAdapter.getCount()).toString());
    }

    /**
     * Deletes the checked files on a background thread and removes each row on the main thread as
     * soon as its file is gone.
     */
    class DeleteFileTask extends AsyncTask<Void, ItemInfo, Boolean> {
        ArrayList<ItemInfo> selectList = new ArrayList<ItemInfo>();

        public DeleteFileTask() {
            // The constructor runs on the thread that creates the task, before doInBackground. The
            // copy keeps background iteration separate from later changes to mCheckItems.
            selectList.addAll(mAdapter.getCheckItem());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (selectList.size() != 0) {
                for (ItemInfo itemInfo : selectList) {
                    if (FileHelper.deleteFile(new File(itemInfo.filePath))) {
                        // publishProgress hands each deleted item to onProgressUpdate on the main
                        // thread, where the adapter lists are changed and the list is notified.
                        publishProgress(itemInfo);
                    } else {
                        Log.i(TAG, "delete file fail, file path = " + itemInfo.filePath);
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(ItemInfo... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call passes one item, so only values[0] is used.
            mAdapter.removeItem(values[0]);
            mAdapter.notifyDataSetChanged();
            handleButtonClickable();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Refreshes the controls once more, then reports the result as a success or failure
            // toast.
            handleButtonClickable();
            Utils.showToast(getBaseContext(), result ? R.string.delete_file_success :
                    R.string.delete_file_fail);
        }
    }

}
