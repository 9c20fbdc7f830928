/*
 * Shows one picture, loaded from the "pic" URI in its arguments, with pinch zoom and an optional
 * title taken from "alt". init copies the given bundle into the fragment's arguments; onCreate
 * runs the base setup, inflates pics_fragment, finds the ImageView and starts the load. When
 * loading completes, this file's own listener fades the image in on first display and attaches a
 * PhotoViewAttacher kept in a static field. onDestroyView releases that attacher only if it still
 * belongs to this fragment's image.
 */
package com.jaltero.yq.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.wj.manager.CommonManager;
import com.jaltero.yq.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PicsFragment extends PrivateFragment{

	private ImageView image;
	
	private static PhotoViewAttacher mAttacher;
	
	public static PicsFragment init(Bundle intentBundle) {
		PicsFragment fragment = new PicsFragment();
		Bundle args = new Bundle();
		args.putAll(intentBundle);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreate(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(inflater, container, savedInstanceState);
		// Inflated after the base setup, replacing parent with this layout.
		parent=inflater.inflate(R.layout.pics_fragment, container,false);
		initContent();
		setData();
		return parent;
	}
	
	private void initContent(){
		image=(ImageView)parent.findViewById(R.id.pic);
	}
	
	private void setData(){
		// The title is shown only when "alt" is non-empty and is removed from the layout
		// otherwise.
		if(intentBundle!=null){
			if(CommonManager.isNotEmpty(intentBundle.getString("alt"))){
				setText(R.id.title,intentBundle.getString("alt"));
				initVisble(R.id.title, TAG.VISIBLE);
			}else{
				initVisble(R.id.title, TAG.GONE);
			}
			String pic=intentBundle.getString("pic");
			// A new listener is made for each load, but its URI set is static and separate from
			// the base class's set, so BaseFragment.onDestroy does not reset it.
			ImageLoadingListener mAnimateFirstListener = new AnimateFirstDisplayListener();
			ImageLoader.getInstance().displayImage(pic, image, options, mAnimateFirstListener);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The static zoom handler is released with the picture it zooms.
		if (mAttacher != null && mAttacher.getImageView() == image) {
			mAttacher.cleanup();
			mAttacher = null;
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage){
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				// Each completed load replaces the static reference, and update() makes the
				// attacher pick up the newly set bitmap.
				mAttacher = new PhotoViewAttacher(imageView);
		        mAttacher.update();
			}
		}
	}
}
