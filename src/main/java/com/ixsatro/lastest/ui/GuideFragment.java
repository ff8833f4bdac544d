/*
 * One page of a guide pager, chosen by the position passed to newInstance. The page view is built
 * once and kept in a field. Each onCreateView returns that view after wiring the close button, if
 * a listener was set.
 */
package com.ixsatro.lastest.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixsatro.lastest.R;

public class GuideFragment extends Fragment {
    
    private int mPosition = 0;
    private static final String EXTRA_POSITION = "position";
    private View.OnClickListener mCloseButtonListener = null;
    private View view;
    
    /**
     * Stores the position in the arguments rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static GuideFragment newInstance(int position) {
    	GuideFragment pageFragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_POSITION, position);
        pageFragment.setArguments(bundle);

        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(EXTRA_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	if (view==null) {
    		view = inflater.inflate(R.layout.guide_pager, null);
			ImageView imageText = (ImageView) view.findViewById(R.id.image_text);
			ImageView imagePhoto = (ImageView) view.findViewById(R.id.image_photo);
			ImageView imageRadio = (ImageView) view.findViewById(R.id.top_radio_view);
    		
    		// Page two's images are the defaults and are used as they are when position is 1.
    		int nTextResId = R.drawable.guide_page_text_2;
			int nImageResId = R.drawable.guide_page_image_2;
			int nRedioResId = R.drawable.guide_page_radio_2;

    		View vLayer1 = view.findViewById(R.id.guide_pager_layer_1);
			View vLayer2 = view.findViewById(R.id.guide_pager_layer_2);
			switch (mPosition) {
				// No break here. Position 0 swaps in the page-one images and falls through to case
				// 1, which shows layer 1 with them. Position 2 shows layer 2 instead, and any
				// other position shows neither.
				case 0:
					nTextResId = R.drawable.guide_page_text_1;
					nImageResId = R.drawable.guide_page_image_1;
					nRedioResId = R.drawable.guide_page_radio_1;
				case 1:
					vLayer1.setVisibility(View.VISIBLE);
					imageText.setImageResource(nTextResId);
					imagePhoto.setImageResource(nImageResId);
					imageRadio.setImageResource(nRedioResId);
					break;
				case 2:
					vLayer2.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
    	}
		// The view is cached, so detach it from its previous parent before returning it again.
		ViewGroup parent = (ViewGroup)view.getParent();
		if(parent!=null){
			parent.removeView(view);
		}

		// Set each time the view is returned, so the listener must be given before onCreateView to
		// take effect on that pass.
		if (mCloseButtonListener != null) {
    		view.findViewById(R.id.guide_page_button).setOnClickListener(mCloseButtonListener);
    	}
        return view;
    }
    
    public void setCloseButtonOnClickListener(View.OnClickListener listener) {
    	mCloseButtonListener = listener;
    }
}
