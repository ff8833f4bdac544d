/*
 * Shows recent photos grouped by day key: a worker thread reads CachedPictureSource, groups the
 * entries into mPhotosMap with the largest key first, and posts the list rows to the UI thread.
 * The left ListView shows one cover per group, and the GridView shows the chosen group's photos,
 * which LoadImagePathTask loads. A long press puts the grid adapter into a multi-select state, and
 * its selection map, keyed by grid position, decides which bottom-bar buttons can be clicked.
 * Those buttons share, locate, describe or delete the selection. DeleteFileTask removes the files
 * in the background and updates the grid, mPhotosMap and the list row as each file goes. init must
 * run before loadPhotosData, because the worker handler exists only after the worker thread has
 * started.
 */
package com.ixsatro.lastest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ixsatro.babyshow.infoc.InfoCAppStartUp;
import com.ixsatro.lastest.cache.CachedPictureSource;
import com.ixsatro.lastest.cache.LastestPhotosCache;
import com.ixsatro.lastest.common.AsyncTask;
import com.ixsatro.lastest.common.FileDetailsProvider;
import com.ixsatro.lastest.common.TimeFormater;
import com.ixsatro.lastest.imageloader.ImageLoader;
import com.ixsatro.lastest.imageloader.ImageResizer;
import com.ixsatro.lastest.ui.DialogTextFormater;
import com.ixsatro.lastest.ui.NavigationBar;
import com.ixsatro.lastest.ui.PhotosDetailActivity;
import com.ixsatro.lastest.ui.SimpleDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Activity hosting the two panes; as the OnClickListener, its single onClick handles every
 * bottom-bar and multi-select button by view id.
 */
public class LastestPhotosActivity extends DialogFragmentActivity implements View.OnClickListener{

	private final static String TAG = LastestPhotosActivity.class.getSimpleName();
	public static final String KEY_CHOICE_TAG = "choice_item_key";
	/**
	 * Group key the caller passes through KEY_CHOICE_TAG. -1 means none, and then the row at
	 * mDefaultItem is chosen once loading finishes.
	 */
	private int choice_item_key = -1;
	private int mDefaultItem = 0;
    private ImageResizer mImageResizer;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
	private LayoutInflater mLayoutInflater;
	/**
	 * List position whose group the grid currently shows. DeleteFileTask uses it to update that
	 * row's count and cover after files are removed.
	 */
	private int mListViewCurrentPosition = 0;
	
	private View mDeleteBtn,mOpenBtn,mLocationBtn,mDetailBtn;
	private ImageView mOpenImage,mDeleteImage,mLocationImage,mDetailImage;
	private TextView mOpenText,mDeleteText,mLocationText,mDetailText;
	
	private View mMultiSelectedView;
	private View mCancleBtn;
	private TextView mIndicateText;
	private ImageView mAllSelectBtn;
	
	/**
	 * The worker thread and its handler run loadPhotosData off the UI thread.
	 */
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	private ListViewAdapter mlistViewAdapter;
	private ListView mListView;
	private GridView mGridView;
	private GridViewAdapter mGridViewAdapter;
	// The latest grid load; an earlier one that finishes later is ignored.
	private LoadImagePathTask mLoadImagePathTask;
	
	/**
	 * Photo groups by day key. The reversed comparator orders keys largest first, so list rows
	 * built by walking keySet come out in descending key order. loadPhotosData fills it on the
	 * worker thread, and the UI thread reads and edits it.
	 */
	private Map<Integer,ArrayList<ImageInfo>> mPhotosMap = 
			new TreeMap<Integer,ArrayList<ImageInfo>>(new Comparator<Integer>(){

		@Override
		public int compare(Integer lhs, Integer rhs) {
			return rhs.compareTo(lhs);
		}
		
	});
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lastest_photo);
        // The thread is only created here; init starts it before loadPhotosData posts work to it.
        mWorkerThread = new HandlerThread("LastestPhotosActivity_worker_thread");
		choice_item_key = getIntent().getIntExtra(KEY_CHOICE_TAG, -1);
		init();
        loadPhotosData(getBaseContext());
    }
	
	private void init () {
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// HandlerThread.getLooper returns null for a thread that is not alive, so start has to
		// come before the handler is built.
		mWorkerThread.start();
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mImageResizer = ImageLoader.getAlbumThumbnailLoader(this);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        
        
        /**---------navigation bar init start--------------------- **/
        NavigationBar navigationBar = (NavigationBar)findViewById(R.id.id_navigation_bar);
    	navigationBar.setOnBackButtonClickListener(new NavigationBar.OnBackButtonClickListener() {
			
			@Override
			public void onBackButtonClicked() {
				handleBackPressed();
			}
		});
    	/**---------navigation bar init end--------------------- **/
    	
    	/**---------bottom bar init start--------------------- **/
    	mDeleteBtn = this.findViewById(R.id.id_delete_button);
    	mDeleteBtn.setOnClickListener(this);
    	
    	mOpenBtn = this.findViewById(R.id.id_open_button);
    	mOpenBtn.setOnClickListener(this);

    	mLocationBtn = this.findViewById(R.id.id_locate_button);
    	mLocationBtn.setOnClickListener(this);

    	mDetailBtn = this.findViewById(R.id.id_detail_button);
    	mDetailBtn.setOnClickListener(this);
    	
    	mOpenImage = (ImageView)this.findViewById(R.id.id_open_image);
    	mDeleteImage =(ImageView)this.findViewById(R.id.id_delete_image);
    	mOpenText = (TextView)this.findViewById(R.id.id_open_text);
    	mDeleteText = (TextView)this.findViewById(R.id.id_delete_text);

    	mLocationImage = (ImageView)this.findViewById(R.id.id_locate_image);
    	mLocationText = (TextView)this.findViewById(R.id.id_locate_text);

    	mDetailImage = (ImageView)this.findViewById(R.id.id_detail_image);
    	mDetailText = (TextView)this.findViewById(R.id.id_detail_text);
    	
    	mMultiSelectedView = this.findViewById(R.id.multi_select_view);
    	mCancleBtn = this.findViewById(R.id.cancle_btn);
    	mCancleBtn.setOnClickListener(this);
    	mIndicateText = (TextView)this.findViewById(R.id.indicator_text);
    	mAllSelectBtn = (ImageView)this.findViewById(R.id.all_selected_btn);
    	mAllSelectBtn.setOnClickListener(this);
    	/**---------bottom bar init end--------------------- **/
    	
        mlistViewAdapter = new ListViewAdapter(getBaseContext());
        mListView = (ListView)this.findViewById(R.id.list_view);
        mListView.setAdapter(mlistViewAdapter);
        // Choosing a row highlights it and reloads the grid with that row's group.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "position = "+position);
				handleOnItemChlik(position);
			}
		});
        
        /**-init gird view start**/
        mGridViewAdapter = new GridViewAdapter(getBaseContext());
        mGridView = (GridView)this.findViewById(R.id.gird_view);
        mGridView.setAdapter(mGridViewAdapter);
        // The column count needs the grid's real width, so it is worked out on the first global
        // layout that yields at least one column.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                if (mGridViewAdapter.getNumColumns() == 0) {
                    // Integer division does the rounding. For width 720, thumb 100 and spacing 8
                    // this gives 720 / 108 = 6 columns, and each item is 720 / 6 - 8 = 112 pixels
                    // high.
                    final int numColumns = (int) Math.floor(
                    		mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                    // While the width is still 0 the result is 0, so the listener stays attached
                    // and tries again on the next layout pass.
                    if (numColumns > 0) {
                        final int columnWidth =
                                (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                        mGridViewAdapter.setNumColumns(numColumns);
                        mGridViewAdapter.setItemHeight(columnWidth);
                        Log.d(TAG, "onCreateView - numColumns set to " + numColumns);
                        // removeOnGlobalLayoutListener exists from Jelly Bean on; older levels
                        // only have the deprecated spelling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        	mGridView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        } else {
                        	mGridView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// In normal state a tap opens the detail screen with the photo's group key and
				// path. In multi-select a tap toggles the tapped item instead.
				if (mGridViewAdapter.getState() == mGridViewAdapter.STATE_NORMAL) {
					GridViewItemInfo info = (GridViewItemInfo)mGridViewAdapter.getItem(position);
					
	                Intent intent = new Intent(getBaseContext(), PhotosDetailActivity.class);
	                intent.putExtra(PhotosDetailActivity.KEY_TIME, info.key);
	                intent.putExtra(PhotosDetailActivity.KEY_IMAGE, info.path);
	                startActivity(intent);
				} else {
					if (mGridViewAdapter.isItemSelected(position)) {
						hideMutilChioceView(position);
					} else {
						showMutilChioceView(position);
					}
					
					Map<Integer,GridViewItemInfo> selectedMap  = mGridViewAdapter.getSelectedMap();
					if (selectedMap.size() == 0) { // remove all check objects,so change state to normal
						setNormalState();
					}
				}
			}
		});
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press enters multi-select if needed, then toggles the pressed item the
				// same way a tap does in that state. Returning true consumes the event, so no tap
				// follows.
				if (mGridViewAdapter.getState() == mGridViewAdapter.STATE_NORMAL) {
					setMultiState();
				}
				
				if (mGridViewAdapter.isItemSelected(position)) {
					hideMutilChioceView(position);
				} else {
					showMutilChioceView(position);
				}
				return true;
			}
		});
        /**-init gird view end**/
        lockAllButton();
	}
	
	/**
	 * Records the selection in the adapter, then redraws the on-screen cell directly instead of
	 * rebinding the whole grid. Positions above the first visible one have no child view, and
	 * getView restores their look from isCheck when they scroll back.
	 */
	private void showMutilChioceView (int index) {
		mGridViewAdapter.setItemSelected(index, true);
		
		if (index < mGridView.getFirstVisiblePosition()) return;
		
		// GridView children are counted from the first visible position: item 14 with first
		// visible 12 is child 2. getChildAt returns null past the last visible child, hence the
		// null check.
		index = index - mGridView.getFirstVisiblePosition();
		View v = mGridView.getChildAt(index);
		if ( v != null ) {
			View background = v.findViewById(R.id.selected_background);
			background.setVisibility(View.VISIBLE);
			
			ImageView check = (ImageView)v.findViewById(R.id.check);
			check.setVisibility(View.VISIBLE);
		}
		showIndicateText();
	}
	
	/**
	 * Mirror of showMutilChioceView. INVISIBLE rather than GONE keeps each cell's layout
	 * unchanged.
	 */
	private void hideMutilChioceView (int index) {
		mGridViewAdapter.setItemSelected(index, false);
		
		if (index < mGridView.getFirstVisiblePosition()) return;
		
		index = index - mGridView.getFirstVisiblePosition();
		View v = mGridView.getChildAt(index);
		if ( v != null ) {
			View background = v.findViewById(R.id.selected_background);
			background.setVisibility(View.INVISIBLE);
			
			ImageView check = (ImageView)v.findViewById(R.id.check);
			check.setVisibility(View.INVISIBLE);
		}
		showIndicateText();
	}
	
	
	/**
	 * Puts the number of selected items into the mutil_select format string.
	 */
	private void showIndicateText () {
		mIndicateText.setText(
				String.format(Utils.getString(getBaseContext(), R.string.mutil_select)
						, mGridViewAdapter.getSelectedMap().size()));
	}
	
	@Override
	public void onBackPressed() {
		
		// While items are selected, Back leaves multi-select instead of closing the screen.
		if ( mGridViewAdapter.getState() == mGridViewAdapter.STATE_MUTIL_SELECT ) {
			cancleMutilSelect();
		} else {
			super.onBackPressed();
		}
		
	}
	
	/**
	 * Multi-select disables the left list, because picking another group runs showGridView, which
	 * clears the grid and its selection map.
	 */
	private void setNormalState () {
		mGridViewAdapter.setState(mGridViewAdapter.STATE_NORMAL);
		mMultiSelectedView.setVisibility(View.GONE);
		mListView.setEnabled(true);
	}
	private void setMultiState () {
		mGridViewAdapter.setState(mGridViewAdapter.STATE_MUTIL_SELECT);
		mMultiSelectedView.setVisibility(View.VISIBLE);
		mListView.setEnabled(false);
	}
	
	/**
	 * Leaves multi-select, then unchecks every selected item on screen and in the adapter.
	 */
	private void cancleMutilSelect () {
		//change state
		setNormalState();
		
		//clear select Map
		List<Integer> list = mapTransitionList(mGridViewAdapter.getSelectedMap());
		for ( int index : list ) {
			hideMutilChioceView(index);
		}
	}
	
	@Override
	public void onDestroy() {
		// Releases the image cache, stops the worker looper and empties the shared
		// LastestPhotosCache that loadPhotosData filled.
		mImageResizer.closeCache();
		mWorkerThread.quit();
		
		LastestPhotosCache.getInstance().clear();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause () {
		// Makes the image loader drop pending work while paused and writes its cache out; onResume
		// switches work back on.
		mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
        super.onPause();
        // Pause and resume report this page to InfoCAppStartUp and StatService in matching pairs.
        InfoCAppStartUp.onPause(getBaseContext(),
                "LatestPhotosActivity");
        StatService.onPause(this);
	}
	
	@Override
	public void onResume () {
		mImageResizer.setExitTasksEarly(false);
        super.onResume();
        InfoCAppStartUp.onResume(getBaseContext(),
                "LatestPhotosActivity");
        StatService.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.id_delete_button:
				// Asks for confirmation only when something is selected, with the count filled
				// into delete_file_message. Confirming creates DeleteFileTask, whose constructor
				// copies the selection before onPreExecute clears it.
				final Map<Integer,GridViewItemInfo> map = mGridViewAdapter.getSelectedMap();
				if ( map.size() != 0) {
					showAlertDialog(Utils.getString(getBaseContext(), R.string.botton_button_delete), 
							String.format(getResources().getString(R.string.delete_file_message),map.size()), -1, new SimpleDialogFragment.OnButtonClickListener() {
								@Override
								public void onPositiveButtonClick() {
									new DeleteFileTask().execute();
								}
								@Override public void onNegativeButtonClick() {}
							});
				}
				
				break;
			case R.id.id_open_button:
				ArrayList<Uri> imageUris= new ArrayList<Uri>();
				Map<Integer,GridViewItemInfo> infoMap = mGridViewAdapter.getSelectedMap();
				for (Integer key : infoMap.keySet()) {
					imageUris.add(Utils.pathParseUri(infoMap.get(key).path));
				}
				
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.send)));
				cancleMutilSelect();
				
				break;
			case R.id.id_locate_button:
				String dialogTitle = "";
				String msg = "";
				GridViewItemInfo info = null;
				Map<Integer,GridViewItemInfo> infoLocMap = mGridViewAdapter.getSelectedMap();
				// handleButtonClickable makes this button clickable only while exactly one item is
				// selected, so the loop leaves that single item in info.
				for (Integer key : infoLocMap.keySet()) {
					info = infoLocMap.get(key);
				}
				
				msg = info.path;
				dialogTitle = Utils.getString(getBaseContext(), R.string.botton_button_locate) ;
				
				final String path = info.path;
				// The dialog shows the path. Its copy button puts the path on the clipboard, shows
				// a toast and leaves multi-select.
				showAlertDialog(dialogTitle, msg, R.string.copy, new SimpleDialogFragment.OnButtonClickListener() {
							@Override
							public void onPositiveButtonClick() {
								Utils.copyToClipboard(path,getBaseContext());
								Utils.showToast(getBaseContext(),R.string.copy_success);
								cancleMutilSelect();
							}
							@Override public void onNegativeButtonClick() {}
						});
				break;
			case R.id.id_detail_button:
				
				GridViewItemInfo info_detail = null;
				// Follows the same one-item rule as locate: the loop ends on the single selected
				// item, whose details are then shown.
				Iterator<Integer> iter = mGridViewAdapter.getSelectedMap().keySet().iterator();
				while (iter.hasNext()) {
					int index = iter.next();
					info_detail = mGridViewAdapter.getSelectedMap().get(index);
				}
				showDetailDialog(info_detail);
				break;
			case R.id.cancle_btn:
				cancleMutilSelect();
				break;
			case R.id.all_selected_btn:
				// Switches between selecting every grid item and clearing the selection.
				// notifyDataSetInvalidated makes the grid rebind, so each cell's check mark
				// follows its isCheck.
				if (mGridViewAdapter.isAllSelected() == false) {
					mGridViewAdapter.selectAll();
					mGridViewAdapter.notifyDataSetInvalidated();
				} else {
					mGridViewAdapter.cancleSelectAll();
					mGridViewAdapter.notifyDataSetInvalidated();
				}
				showIndicateText();
				break;
			default:
				break;	
		}

	}
	
	/**
	 * Icon shown while not everything is selected; handleButtonClickable chooses between this and
	 * the cancel icon.
	 */
	private void showAllSelectView() {
		Utils.setImageViewBackground(mAllSelectBtn, getResources().getDrawable(R.drawable.all_selected));
	}
	
	private void showCancleAllSelectView() {
		Utils.setImageViewBackground(mAllSelectBtn, getResources().getDrawable(R.drawable.all_selected_cancle));
	}
	
	/**
	 * show detail dialog
	 */
	private void showDetailDialog(GridViewItemInfo info) {
		// Inflates the detail layout, loads the thumbnail into it, and builds the text from the
		// file's size, time and path plus the image metadata FileDetailsProvider returns.
		View v = mLayoutInflater.inflate(R.layout.detail_dialog, null);
		
		ImageView image = (ImageView)v.findViewById(R.id.image);
		TextView name = (TextView)v.findViewById(R.id.name);
		TextView detailText = (TextView)v.findViewById(R.id.text_detail);
		
		mImageResizer.loadImage(info.path, image);
		
        // The metadata map supplies position, size, orientation, camera and exposure fields. Width
        // and length are joined with a slash, as in "4000/3000".
        Map<Integer, String> map = FileDetailsProvider.getInstance().getImageDetails(info.path);
        name.setText(info.name);

        detailText.setText(
        		DialogTextFormater.getInstance(getBaseContext()).getLastestPhotosText(
        				Utils.formatFileSize(info.size),
        				Utils.millis2StringDate(info.time),
        				info.path,
        				map.get(FileDetailsProvider.LATITUDE),
        				map.get(FileDetailsProvider.LONGITUDE),
        				"",
        				map.get(FileDetailsProvider.IMAGE_WIDTH)+"/"+map.get(FileDetailsProvider.IMAGE_LENGTH),
        				map.get(FileDetailsProvider.ORIENTATION),
        				map.get(FileDetailsProvider.MAKE),
        				map.get(FileDetailsProvider.MODEL),
        				map.get(FileDetailsProvider.FOCAL_LENGTH),
        				map.get(FileDetailsProvider.WHITE_BALANCE),
        				map.get(FileDetailsProvider.FLASH),
        				map.get(FileDetailsProvider.EXPOSURE_TIME),
        				"",
        				map.get(FileDetailsProvider.TAG_ISO)
        				));
        showCustomViewAlertDialog(v);
	}
	/**
	 * trans Map To List
	 */
	public static List<Integer> mapTransitionList(Map<Integer,GridViewItemInfo> map) {
		// Collects the keys of a selection map in its iteration order; for the HashMap
		// GridViewAdapter uses, that order is unspecified.
		List<Integer> list = new ArrayList<Integer>();

		Iterator<Map.Entry<Integer, GridViewItemInfo>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<Integer, GridViewItemInfo> entry = iter.next();
        	list.add(entry.getKey());
        }
        
		return list;
	}
	
	/**
	 * onClick Event about left listView
	 */
	private void handleOnItemChlik (int position) {
		
		// Remembers the chosen row so a later delete can update it.
		mListViewCurrentPosition = position;
		
		//clear last choice
		int last = mlistViewAdapter.getChoiceItem();
		if ( last != -1 ) {
			//last choice view is visible
			View v = mListView.getChildAt(last - mListView.getFirstVisiblePosition());
			if ( v != null ) {
				View background = v.findViewById(R.id.background);
				background.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				TextView time = (TextView)v.findViewById(R.id.time);
				time.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
		}
	
		//set new choice
		View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		
		View background = v.findViewById(R.id.background);
		background.setBackgroundColor(getResources().getColor(R.color.button_pressed));
		TextView time = (TextView)v.findViewById(R.id.time);
		time.setTextColor(getResources().getColor(android.R.color.black));
		
		mlistViewAdapter.setChoiceItem(position);
		showGridView(position);
		
	}
	
	
	/**
	 * Clears the grid and its selection first, so the old group never shows while the new one
	 * loads. Storing the new task before it runs turns any load still in flight into a stale one.
	 */
	private void showGridView (int position) {
		//change gridView shown data
		mGridViewAdapter.clear();
		if ( mlistViewAdapter.getCount() == 0) return; 
		
		mListViewCurrentPosition = position;
		ListViewItemInfo item = (ListViewItemInfo)mlistViewAdapter.getItem(position);
		int key = item.imageKey;
		LoadImagePathTask task = 
				new LoadImagePathTask(mPhotosMap.get(key));
		mLoadImagePathTask = task;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	//=====================================================================================
    /**Handler  task**/
	//=====================================================================================
	
	private void loadPhotosData (final Context context) {
		
		mWorkerHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Everything below runs on the worker thread; only the final adapter update is
				// posted to the UI thread.
				final ArrayList<ListViewItemInfo> infos = new ArrayList<ListViewItemInfo>();
				ArrayList<ImageInfo> list ;
				ImageInfo imageInfo;
				
				// The arguments are passed through unchanged to CachedPictureSource.
				List<CachedPictureSource.LastestPhotoInformation> list_all = CachedPictureSource.getInstance().getPhotosInf(context, -1, Constants.LASTEST_DAY_MAX);
		        
		        for (CachedPictureSource.LastestPhotoInformation ldpi : list_all) {
		        	// Skips null entries, paths that are not images, and files no longer on disk.
		        	if (ldpi == null || Utils.isImage(ldpi.strFilePath) == false || Utils.isExistFile(ldpi.strFilePath) == false) continue;
		        	
		        	// The day key from TimeFormater is narrowed to int to index mPhotosMap. Photos
		        	// with equal keys share one list, in the order the source returned them.
		        	int time = (int)TimeFormater.millis2LongDate(ldpi.lTimeStamp);
		        	// The first photo with a key creates its list; later photos with that key are
		        	// appended to it.
		        	if (mPhotosMap.containsKey(time) == false) {
		        		list = new ArrayList<ImageInfo>();
		        		imageInfo = new ImageInfo();
		        		imageInfo.strFilePath = ldpi.strFilePath;
		        		imageInfo.lTimeStamp = ldpi.lTimeStamp;
		        		imageInfo.lBytesForSize = ldpi.lBytesForSize;
		        		imageInfo.strFileName = ldpi.strFileName;
		        		imageInfo.key = time;
		        		list.add(imageInfo);
		        		mPhotosMap.put(time, list);
		        	} else {
		        		list = mPhotosMap.get(time);
		        		imageInfo = new ImageInfo();
		        		imageInfo.strFilePath = ldpi.strFilePath;
		        		imageInfo.lTimeStamp = ldpi.lTimeStamp;
		        		imageInfo.lBytesForSize = ldpi.lBytesForSize;
		        		imageInfo.strFileName = ldpi.strFileName;
		        		imageInfo.key = time;
		        		list.add(imageInfo);
		        	}
		        }
		        
		        for (Integer key : mPhotosMap.keySet()) {
		        	ListViewItemInfo info = new ListViewItemInfo();
		        	ArrayList<ImageInfo> group = mPhotosMap.get(key);
		        	// Cache this list
		        	LastestPhotosCache.getInstance().add(key, group);
		        	
		        	if (group.size() == 0) continue;
		        	
		        	// The group's first photo becomes the row's cover, and its timestamp gives the
		        	// row's label. count is the group size.
		        	imageInfo = group.get(0);
		        	info.strFilePath = imageInfo.strFilePath;
		        	info.time = TimeFormater.format(getBaseContext(), imageInfo.lTimeStamp);
		        	info.imageKey = key;
		        	info.count = group.size();
		        	infos.add(info);
		        }

		        // The list adapter and views are only touched on the UI thread.
		        runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// With no groups, both the list and the grid stay empty.
						if (infos.size() == 0) {
							return;
						}
						mlistViewAdapter.addItems(infos);
						mlistViewAdapter.notifyDataSetChanged();
						// Chooses and scrolls to the row whose key came in the intent. The adapter
						// was empty before addItems, whether on first load or after DeleteFileTask
						// cleared it, so an index in infos is also the list position.
						for (ListViewItemInfo item : infos) {
							if (item.imageKey == choice_item_key ) {
								int position = infos.indexOf(item);
								mlistViewAdapter.setChoiceItem(position);
								mListView.setSelection(position);
								showGridView(position);
								break;
							}
						}
						
						// With no key passed, the row at mDefaultItem, the first one, is chosen.
						if (choice_item_key == -1) {
							mlistViewAdapter.setChoiceItem(mDefaultItem);
							showGridView(mDefaultItem);
						}
					}
				});
			}
		});

	}
	
	/**
	 * LoadImagePathTask
	 *
	 */
	private class LoadImagePathTask extends AsyncTask<Void, Void, List<GridViewItemInfo>> {

		/**
		 * The group list from mPhotosMap itself, not a copy, so the grid built from it keeps the
		 * same order.
		 */
		private ArrayList<ImageInfo> mList;
		
		public LoadImagePathTask (ArrayList<ImageInfo> list) {
			mList = list;
		}
		
		@Override
		protected List<GridViewItemInfo> doInBackground(Void... params) {
			List<GridViewItemInfo> infos = new ArrayList<GridViewItemInfo>();
			GridViewItemInfo info ;

			for (ImageInfo image : mList) {
				info = new GridViewItemInfo();
				info.name = image.strFileName;
				info.path = image.strFilePath;
				info.key = image.key;
				info.size = image.lBytesForSize;
				info.time = image.lTimeStamp;
				infos.add(info);
			}
			return infos;
		}

		@Override
		protected void onPostExecute(List<GridViewItemInfo> result) {
			super.onPostExecute(result);
			// An empty result, or one from a load that a later choice replaced, leaves the grid as
			// it is. showGridView has already cleared it.
			if (this == mLoadImagePathTask && result != null && result.size() != 0) {
				// setImagePathList appends, which relies on showGridView having cleared the grid
				// before this task started.
				mGridViewAdapter.setImagePathList(result);
				mGridViewAdapter.notifyDataSetChanged();
			}
		}
    	
    }
	
	//=====================================================================================
    /**Sub Class**/
	//=====================================================================================
	public class ImageInfo {
		public String strFrom;
  	  	public String strFilePath;
  	  	public long lTimeStamp;
  	  	public long lBytesForSize;
  	  	public String strFileName;
  	  	public int key;
	}
	
	/**
	 * One left-list row: cover path, group key, formatted time label and photo count.
	 */
	class ListViewItemInfo {
		public String strFilePath;
  	  	public int imageKey;
  	  	public String time;
  	  	public int count;
	}
	
	class ListViewAdapter extends BaseAdapter{

		/**
		 * Position of the highlighted row, -1 before any choice. getView reads it so recycled rows
		 * show the right highlight.
		 */
		private int mChoicePosition = -1;
		private ArrayList<ListViewItemInfo> mlist;
		private Context mContext;
		
		public ListViewAdapter(Context c) {
			mlist = new ArrayList<LastestPhotosActivity.ListViewItemInfo>();
			mContext = c;
		}
		
		/**
		 * Appends without notifying; the caller calls notifyDataSetChanged.
		 */
		public void addItems (ArrayList<LastestPhotosActivity.ListViewItemInfo> list) {
			mlist.addAll(list);
		}

		public int getChoiceItem () {
			return mChoicePosition;
		}
		
		public void setChoiceItem (int position) {
			mChoicePosition = position;
		}
		
		public void removeItem (int position) {
			mlist.remove(position);
		}
		
		class ViewHolder {
	        public View container;
	        public ImageView image;
	        public TextView time;
	        public View background;
	    }
		
		public void clear () {
			mlist.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			return mlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used; every row returns 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are looked up once per inflated row and kept in its tag for reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.lastest_photos_cover_item, null);
	            ViewHolder holder = new ViewHolder();
	            holder.background = convertView.findViewById(R.id.background);
	            holder.container = convertView.findViewById(R.id.container);
	            holder.image = (ImageView) convertView.findViewById(R.id.image);
	            holder.time = (TextView)convertView.findViewById(R.id.time);
	            convertView.setTag(holder);
	        } 
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Recycled rows are recoloured on every bind, so a reused view never keeps another
			// row's highlight.
			if (mChoicePosition == position) {
				holder.background.setBackgroundColor(getResources().getColor(R.color.button_pressed));
				holder.time.setTextColor(getResources().getColor(android.R.color.black));
			} else {
				holder.background.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				holder.time.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
			
			ListViewItemInfo info = mlist.get(position);
			// Time label with the photo count appended in brackets. DeleteFileTask rebuilds the
			// same format when it updates a visible row.
			holder.time.setText(info.time+"("+info.count+")");
			mImageResizer.loadImage(info.strFilePath, holder.image);
			
			return convertView;
		}
		
	}
	
	/**
	 * Data for one grid cell. isCheck mirrors whether the cell's position is in the selection map.
	 */
	class GridViewItemInfo {
		public String path;
		public String name;
		public int key;
		public long size;
		public long time;
		public boolean isCheck = false;
	}
	class GridViewAdapter extends BaseAdapter{
		
		/**
		 * Instance fields rather than constants, read through the adapter instance and compared
		 * with ==.
		 */
		public int STATE_MUTIL_SELECT = 0;
		public int STATE_NORMAL = 1;
		private int mState = STATE_NORMAL;
		
		/**
		 * Layout params given to each newly inflated cell; setItemHeight replaces them.
		 */
		private AbsListView.LayoutParams mImageViewLayoutParams;
		private Context mContext;
	    private LayoutInflater inflater;
		private int mItemHeight = 0;
	    private int mNumColumns = 0;
		
		private ArrayList<GridViewItemInfo> mDataList;
		/**
		 * Selection keyed by grid position, with the selected item as value.
		 */
		private Map<Integer,GridViewItemInfo> mCheckMap;
		
		public GridViewAdapter (Context c) {
			mContext = c;
			mDataList = new ArrayList<LastestPhotosActivity.GridViewItemInfo>();
			mCheckMap = new HashMap<Integer,LastestPhotosActivity.GridViewItemInfo>();
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		class ViewHolder {
	        public View background;
	        public ImageView image;
	        public ImageView check;
	    }
		
		/**
		 * Toggles membership: a position not in the map is added, and one already present is
		 * removed, while isCheck takes the argument. Callers pass true only for unselected
		 * positions and false for selected ones. Then refreshes the bottom bar.
		 */
		public void setItemSelected (int position,boolean isCheck) {
			GridViewItemInfo info = mDataList.get(position);
			info.isCheck = isCheck;
			if (mCheckMap.containsKey(position) == false) {
				mCheckMap.put(position, info);
			} else {
				mCheckMap.remove(position);
			}
			handleButtonClickable();
		}
		
		public int getItemPosition (GridViewItemInfo info) {
			return mDataList.indexOf(info);
		}
		/**
		 * Kept by selectAll and cancleSelectAll, and recomputed by handleButtonClickable after
		 * every change.
		 */
		private boolean allSelected = false;
		public void selectAll () {
			// Clearing first makes each toggling setItemSelected call in the loop add its
			// position.
			mCheckMap.clear();
			for (int i = 0; i < mDataList.size(); i++) {
				setItemSelected(i, true);
			}
			allSelected = true;
		}
		public void cancleSelectAll () {
			mCheckMap.clear();
			for ( GridViewItemInfo info : mDataList) {
				info.isCheck = false;
			}
			handleButtonClickable();
			allSelected = false;
		}
		
		public boolean isAllSelected () {
			return allSelected;
		}
		
		public boolean isItemSelected (int position) {
			
			// A position counts as selected only when it is in the map and its item is checked.
			return mCheckMap.containsKey(position) ? mCheckMap.get(position).isCheck : false;
		}
		
		public void removeItem (GridViewItemInfo info) {
			if (mDataList.contains(info)) {
				mDataList.remove(info);
				// The map is keyed by position, so the item's entry is removed by value.
				if (mCheckMap.containsValue(info)) {
					mCheckMap.values().remove(info);
					handleButtonClickable();
				}
			}
		}
		
		public Map<Integer,GridViewItemInfo> getSelectedMap () {
			return mCheckMap;
		}
		
		public void setState (int state) {
			mState = state;
		}
		
		public int getState () {
			return mState;
		}
		
		/**
		 * None selected locks all four buttons; exactly one unlocks all four; two or more unlock
		 * only delete and open, because locate and detail act on one file. For example, 3 of 5
		 * selected enables delete and open, and the grid still shows the select-all icon.
		 */
		private void handleButtonClickable () {
			if (mCheckMap.size() == 0) {
				lockAllButton();
			} else if (mCheckMap.size() == 1){
				unlockDeleteButton();
				unlockOpenButton();
				unlockLocationButton();
				unlockDetailButton();
			} else {
				unlockDeleteButton();
				unlockOpenButton();
				lockLocationButton();
				lockDetailButton();
			}
			
			// When every item is selected the icon switches to cancel-all, and the all-select
			// button then clears instead of selecting.
			if ( mCheckMap.size() == mDataList.size() ) {
				showCancleAllSelectView();
				allSelected = true;
			} else {
				showAllSelectView();
				allSelected = false;
			}
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Appends without notifying; the caller notifies.
		 */
		public void setImagePathList (List<GridViewItemInfo> list) {
			mDataList.addAll(list);
		}
		
		/**
		 * Items and selection are cleared together, because selection keys are positions in this
		 * list.
		 */
		public void clear () {
			mDataList.clear();
			mCheckMap.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.picture_grid_item, null);
				convertView.setLayoutParams(mImageViewLayoutParams);
				
	            ViewHolder holder = new ViewHolder();
	            holder.background = convertView.findViewById(R.id.selected_background);
	            holder.image = (ImageView) convertView.findViewById(R.id.image);
	            holder.check = (ImageView)convertView.findViewById(R.id.check);
	            convertView.setTag(holder);
	        } 
			ViewHolder holder = (ViewHolder) convertView.getTag();
			GridViewItemInfo info = mDataList.get(position);
			// Check mark and background follow isCheck on every bind, so a recycled cell never
			// shows another item's selection.
			if (info.isCheck) {
				holder.check.setVisibility(View.VISIBLE);
				holder.background.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.INVISIBLE);
				holder.background.setVisibility(View.INVISIBLE);
			}
	        mImageResizer.loadImage(info.path, holder.image);
	        mImageResizer.setImageFadeIn(true);
	        // The image view carries its item in the tag.
	        holder.image.setTag(info);
			return convertView;
		}
		
		public void setItemHeight(int height) {
            // An unchanged height does no work. Otherwise cells inflated from now on get the new
            // height, the resizer targets it, and the grid rebinds.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
            mImageResizer.setImageSize(height);
            notifyDataSetChanged();
        }

		public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
		
	}
	
	/**
	 * delete file task
	 *
	 */
	class DeleteFileTask extends AsyncTask<Void,GridViewItemInfo,Boolean> {
		/**
		 * Paths of the selected files, filled in onPostExecute.
		 */
		private String[] deleteInfos;
		private ArrayList<GridViewItemInfo> selectList;
		
		/**
		 * The task is created in the dialog's positive click, before execute calls onPreExecute.
		 * That lets the selection be copied here before cancleMutilSelect empties the map.
		 */
		public DeleteFileTask() {
			selectList = new ArrayList<LastestPhotosActivity.GridViewItemInfo>();
			
			Map<Integer,GridViewItemInfo> selectedMap = mGridViewAdapter.getSelectedMap();
			if ( selectedMap.size() != 0 ) {
				for (Integer key : selectedMap.keySet()) {
					selectList.add(selectedMap.get(key));
				}
			}
			deleteInfos = new String[selectList.size()];
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			cancleMutilSelect();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Deletes in selection order and returns false at the first failure. Each success is
			// published so the UI removes that item at once. An empty selection also returns
			// false.
			if (selectList.size() != 0) {
				for ( GridViewItemInfo info : selectList ) {
					if (FileHelper.deleteFile(new File(info.path)) == false) {
						Log.i(TAG, "delete file fail, file path = "+info.path);
						return false;
					} 
					
					publishProgress(info);
				}
			} else {
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(GridViewItemInfo... values) {
			super.onProgressUpdate(values);
			
			// The group index is read before removeItem, because indexOf returns -1 once the item
			// has left the grid list. This relies on the grid list following the group list's
			// order.
			ArrayList<ImageInfo> list = mPhotosMap.get(values[0].key);
			if (list != null) {
				list.remove(mGridViewAdapter.getItemPosition(values[0]));
			}
			mGridViewAdapter.removeItem(values[0]);
			mGridViewAdapter.notifyDataSetChanged();
			
			// Tells the media scanner about the deleted file. Before KitKat an
			// ACTION_MEDIA_MOUNTED broadcast on the file's URI is sent instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	            File refreshFile = new File(values[0].path);
	            refresh.setData(Uri.fromFile(refreshFile));
	            sendBroadcast(refresh);  
	        } else {
	            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
	            File file = new File(values[0].path);
	            intent.setData(Uri.fromFile(file));
	            sendBroadcast(intent);
	        }
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			for ( GridViewItemInfo info : selectList ) {
				deleteInfos[selectList.indexOf(info)] = info.path;
			}
			
			// When the group is now empty, the list and map are reset and everything reloads from
			// the source. Otherwise the current row takes the grid's remaining count and its first
			// item as cover.
			if ( mGridViewAdapter.getCount() == 0 ) {
                mlistViewAdapter.clear();
				mPhotosMap.clear();
				loadPhotosData(getBaseContext());
			} else {
				GridViewItemInfo girdInfo = (GridViewItemInfo) mGridViewAdapter.getItem(0);
				ListViewItemInfo info = (ListViewItemInfo)mlistViewAdapter.getItem(mListViewCurrentPosition);
				if ( info != null && girdInfo != null ) {
					info.count = mGridViewAdapter.getCount();
					info.strFilePath = girdInfo.path;
				}
				
				// Only an on-screen row is redrawn here; an off-screen row shows the updated info
				// through getView later.
				View v = mListView.getChildAt(mListViewCurrentPosition - mListView.getFirstVisiblePosition());
				if ( v != null ) {
					ImageView image = (ImageView)v.findViewById(R.id.image);
					mImageResizer.loadImage(info.strFilePath, image);
					TextView time = (TextView)v.findViewById(R.id.time);
					time.setText(info.time+"("+info.count+")");
				}
			}
			
			// The toast reports success only when every selected file was deleted.
			Utils.showToast(getBaseContext(), result ? R.string.delete_file_success : R.string.delete_file_fail);
		}

		
	}

	/**
	 * Used when nothing is selected.
	 */
	private void lockAllButton() {
		lockOpenButton();
		lockDeleteButton();
		lockLocationButton();
		lockDetailButton();
	}

	/**
	 * Each lock and unlock pair changes clickability together with the icon and text colour, so
	 * the button's look matches whether it responds.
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
}
