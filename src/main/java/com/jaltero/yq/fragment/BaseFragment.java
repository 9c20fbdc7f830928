/*
 * Base for the app's fragments: onCreateView hands off to the onCreate overload, which stores the
 * activity context (also in CommonManager), reads the arguments into intentBundle, rebuilds the
 * shared image options and handler, and returns parent, which a subclass must assign after calling
 * super. The helper methods find a view by id, first in parent and then in the activity, cast it,
 * and pass it to the matching static CommonManager method. onPause pauses the shared thread pool,
 * and onDestroy clears the set of image URIs that have already faded in.
 */
package com.jaltero.yq.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.wj.manager.CommonManager;
import com.wj.manager.ThreadPoolManager;
import com.jaltero.statistics.AnalyticsFragment;
import com.jaltero.yq.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base for the app's fragments. Each fragment keeps its own view, context and arguments; the image
 * options and handler below are static, so the most recently created fragment replaces them for
 * all.
 */
public abstract class BaseFragment extends AnalyticsFragment {
	
	/**
	 * getTag maps only VISIBLE, INVISIBLE and GONE; Top, Bottom, Left and Right map to null.
	 */
	public enum TAG {
		VISIBLE,INVISIBLE,GONE,Top, Bottom, Left, Right
	}
	
	/**
	 * Mapped one to one onto CommonManager.POSITION by getPosition.
	 */
	public enum POSITION {
		TOP,BOTTOM,LEFT,RIGHT
	}
	
	/**
	 * Root view of this fragment, assigned by subclasses in onCreate; findViewById searches it
	 * before the activity.
	 */
	public View parent;
	public Context context;
	/**
	 * One static instance; its set of displayed URIs is also static and is emptied in onDestroy.
	 */
	public static ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	public static DisplayImageOptions options;
	/**
	 * Recreated in initLoading; new Handler() binds to the Looper of the creating thread, which is
	 * the UI thread during view creation.
	 */
	public static Handler timeHandler;
	/**
	 * Never null once getIntentData has run.
	 */
	public Bundle intentBundle;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		// Builds the view through the onCreate(inflater, ...) overload. Subclasses must assign
		// parent there. The base version returns parent unchanged, so without that it would hold
		// this fragment's previous view, or null.
		parent=this.onCreate(inflater, container, savedInstanceState);
		return parent;
	}
	
	@Override
	public void onPause() {
		// The pool is a singleton, so pausing any fragment pauses threads started by every screen.
		ThreadPoolManager.getInstance().pauseAllThread();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because the set is static, images shown afterwards fade in again on every fragment, not
		// just this one.
		AnimateFirstDisplayListener.displayedImages.clear();
	}
	
	/**
	 * The order matters: context is set before anything else uses it, and parent is returned as it
	 * stands, so subclasses call super first and then inflate and assign parent.
	 */
	public View onCreate(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		context=getActivity();
		CommonManager.context=context;
		getIntentData();
		initLoading();
		// Receives the container rather than the new view, because subclasses inflate their layout
		// only after this returns.
		CommonManager.changeFonts(container);
		return parent;
	}
	
	public void getIntentData(){
		// getArguments gives null when no arguments were set; an empty Bundle replaces it so
		// readers need no null check.
		intentBundle=getArguments();
		if(intentBundle==null){
			intentBundle=new Bundle();
		}
	}
	
	public void initLoading(){
		
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so a 1000×1000 image takes
		// about 2 MB instead of 4 MB; the damage picture covers both an empty URI and a failed
		// load.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_pic)
        .showImageForEmptyUri(R.drawable.damage_pic)
        .showImageOnFail(R.drawable.damage_pic)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		timeHandler = new Handler();
	}
	
	/**
	 * Forwards this fragment's intentBundle unchanged, together with the slide-left animations.
	 */
	public void startActivity(Class<?> activityClass){
		// CommonManager.startActivity reads these keys from the map.
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("context", context);
		map.put("activityClass", activityClass);
		map.put("intentBundle", intentBundle);
		map.put("animIn", R.anim.push_left_in);
		map.put("animOut", R.anim.push_left_out);
		CommonManager.startActivity(map);
	}
	
	/**
	 * Returns null if neither parent nor the activity has the id; an exception, such as parent
	 * still being null or the fragment having no activity, is printed and also gives null.
	 */
	public View findViewById(int id){
		View view=null;
		try {
			view=parent.findViewById(id);
			if(view==null){
				view=getActivity().findViewById(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	public CommonManager.TAG getTag(TAG tag) {
		CommonManager.TAG cTag=null;
		switch(tag){
			case VISIBLE:
				cTag=CommonManager.TAG.VISIBLE;
				break;
			case INVISIBLE:
				cTag=CommonManager.TAG.INVISIBLE;
				break;
			case GONE:
				cTag=CommonManager.TAG.GONE;
				break;
		}
		return cTag;
	}
	
	/**
	 * A null view passes through the cast, but a view of another type throws ClassCastException;
	 * the typed finders below share this rule.
	 */
	public TextView findTextViewById(int id){
		return (TextView)findViewById(id);
	}
	
	public EditText findEditTextById(int id){
		return (EditText)findViewById(id);
	}
	
	public ImageView findImageViewById(int id){
		return (ImageView)findViewById(id);
	}
	
	public Button findButtonById(int id){
		return (Button)findViewById(id);
	}
	
	public ProgressBar findProgressBarById(int id){
		return (ProgressBar)findViewById(id);
	}
	
	public void initVisble(int id,TAG tag){
		View view=findViewById(id);
		CommonManager.initVisble(view, getTag(tag));
	}
	
	public void setResources(int id,Drawable drawable){
		View view=findViewById(id);
		CommonManager.setResources(view, drawable);
	}
	
	public void setResources(int id,int resources){
		View view=findViewById(id);
		CommonManager.setResources(view, resources);
	}
	
	public void setResourcesColor(int id,int color){
		View view=findViewById(id);
		CommonManager.setResourcesColor(view, color);
	}
	
	public void setText(int id,String str){
		setText(id,str,0);
	}
	
	public void setText(int id,String str,int lines){
		TextView textView=findTextViewById(id);
		CommonManager.setText(textView, str,lines);
	}
	
	public CommonManager.POSITION getPosition(POSITION position){
		CommonManager.POSITION cPosition=null;
		switch(position){
			case TOP:
				cPosition=CommonManager.POSITION.TOP;
				break;
			case BOTTOM:
				cPosition=CommonManager.POSITION.BOTTOM;
				break;
			case LEFT:
				cPosition=CommonManager.POSITION.LEFT;
				break;
			case RIGHT:
				cPosition=CommonManager.POSITION.RIGHT;
				break;
		}
		return cPosition;
	}
	
	public void setTextResources(int id,int resources,POSITION position){
		// An id of 0 is ignored; any resource that is not a BitmapDrawable fails the cast.
		if(resources!=0){
			BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(resources);
			setTextResources(id,drawable,position);
		}
	}
	
	public void setTextResources(int id,Drawable drawable,POSITION position){
		TextView textView=findTextViewById(id);
		CommonManager.setTextResources(textView, drawable, getPosition(position));
	}
	
	public void setTextColor(int id,int color){
		TextView textView=findTextViewById(id);
		CommonManager.setTextColor(textView, color);
	}
	
	public void setTextColor(int id,String color){
		TextView textView=findTextViewById(id);
		CommonManager.setTextColor(textView, color);
	}
	
	public void setTextSize(int id,int size){
		TextView textView=findTextViewById(id);
		CommonManager.setTextSize(textView, size);
	}
	
	public void setEditText(int id,String str){
		setEditText(id,str,0);
	}
	
	public void setEditText(int id,String str,int lines){
		EditText editText=findEditTextById(id);
		CommonManager.setEditText(editText, str,lines);
	}
	
	public void setImage(int id,int imageId){
		// Decodes the raw resource at full size and closes the stream before display; a failed
		// close is only printed, and an undecodable resource passes a null bitmap on.
		InputStream stream = getResources().openRawResource(imageId);
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setImage(id,bitmap);
	}
	
	public void setImage(int id,Bitmap bitmap){
		ImageView imageView=findImageViewById(id);
		CommonManager.setImage(imageView, bitmap);
	}
	
	public void setProgressBar(int id,int progress){
		ProgressBar progressBar=findProgressBarById(id);
		CommonManager.setProgressBar(progressBar, progress);
	}
	
	public String getTextText(int id){
		TextView textView=findTextViewById(id);
		return CommonManager.getText(textView);
	}
	
	public int getTextLength(int id){
		TextView textView=findTextViewById(id);
		return CommonManager.getTextLength(textView);
	}
	
	public void insertEditText(int id,String str){
		EditText editText=findEditTextById(id);
		CommonManager.insertEditText(editText, str);
	}
	
	public Map<String,Object> setMap(Map<String,Object> map,String key,Object object){
		return CommonManager.setMap(map, key, object);
	}
	
	/**
	 * Fades an ImageView in over 500 ms the first time a URI completes loading; later loads of the
	 * same URI appear without animation, and null bitmaps are ignored. The list is synchronized
	 * because callbacks can touch it from several loads.
	 */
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
			}
		}
	}
}
