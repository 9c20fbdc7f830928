/*
 * Home grid of six tiles, each an ImageView with a TextView title. initLoading is overridden to
 * create the tile lists, and it runs inside super.onCreate before the layout is inflated;
 * initContent then fills the lists from the inflated view, and setPlate writes the titles. Tiles
 * 0–3 switch MainActivity's pager to pages 1–4, and tiles 4 and 5 open search and settings. Tiles
 * rest at 0.8 scale, grow to full size while pressed and shrink back on release; the pullToRefresh
 * runnable plays a bounce on every tile.
 */
package com.jaltero.yq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.wj.manager.CommonManager;
import com.wj.manager.UserManager;
import com.jaltero.yq.R;
import com.jaltero.yq.activity.MainActivity;
import com.jaltero.yq.activity.SearchActivity;
import com.jaltero.yq.activity.SettingActivity;
import com.jaltero.yq.unit.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlateFragment extends PrivateFragment{
		
	/**
	 * Static so that the static setPlate can reach it; it holds the titles of the most recently
	 * created PlateFragment.
	 */
	private static ArrayList<TextView> textViews;
	
	private ArrayList<ImageView> imageViews;
	
	private ObjectAnimator mAnim;
	
	@Override
	public View onCreate(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(inflater, container, savedInstanceState);
		parent=inflater.inflate(R.layout.plate, container,false);
		initContent();
		setPlate(UserManager.getPlateDB());
		return parent;
	};
	
	@Override
	public void initLoading() {
		super.initLoading();
		// New lists on each creation keep initContent's six adds from piling up when the view is
		// rebuilt.
		textViews = new ArrayList<TextView>();
		imageViews = new ArrayList<ImageView>();
	}
	
	private void initContent(){
		textViews.add((TextView)parent.findViewById(R.id.title1));
		textViews.add((TextView)parent.findViewById(R.id.title2));
		textViews.add((TextView)parent.findViewById(R.id.title3));
		textViews.add((TextView)parent.findViewById(R.id.title4));
		textViews.add((TextView)parent.findViewById(R.id.title5));
		textViews.add((TextView)parent.findViewById(R.id.title6));
		
		imageViews.add((ImageView)parent.findViewById(R.id.pic1));
		imageViews.add((ImageView)parent.findViewById(R.id.pic2));
		imageViews.add((ImageView)parent.findViewById(R.id.pic3));
		imageViews.add((ImageView)parent.findViewById(R.id.pic4));
		imageViews.add((ImageView)parent.findViewById(R.id.pic5));
		imageViews.add((ImageView)parent.findViewById(R.id.pic6));
		
		// The zero-duration animators at the end of the loop set each tile's resting scale to 0.8.
		if(CommonManager.isNotEmpty(imageViews)){
			for (int i = 0; i < imageViews.size(); i++) {
				final int j=i;
				ImageView image=imageViews.get(j);
				image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// j = 0..3 opens pager page j+1 (1..4), tile 4 opens SearchActivity and
						// tile 5 opens SettingActivity, passing this fragment's intentBundle
						// along.
						if(j<4){
							MainActivity.pager.setCurrentItem(j+1,true);
						}else if(j==4){
							startActivity(SearchActivity.class);
						}else if(j==5){
							startActivity(SettingActivity.class);
						}
					}
				});
				image.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Stops ancestors from intercepting the gesture while the tile is
							// held; up and cancel allow it again.
							v.getParent().requestDisallowInterceptTouchEvent(true);
							mAnim = new ObjectAnimator();
							mAnim = ObjectAnimator.ofFloat(v, "scaleX",0.8f,1f);
							mAnim.setDuration(Constants.DELAYTIME);
							mAnim.start();
							
							mAnim = new ObjectAnimator();
							mAnim = ObjectAnimator.ofFloat(v, "scaleY",0.8f,1f);
							mAnim.setDuration(Constants.DELAYTIME);
							mAnim.start();
							break;
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							mAnim = new ObjectAnimator();
							mAnim = ObjectAnimator.ofFloat(v, "scaleX",1f,0.8f);
							mAnim.setDuration(Constants.DELAYTIME);
							mAnim.start();
							
							mAnim = new ObjectAnimator();
							mAnim = ObjectAnimator.ofFloat(v, "scaleY",1f,0.8f);
							mAnim.setDuration(Constants.DELAYTIME);
							mAnim.start();
							break;
						case MotionEvent.ACTION_CANCEL:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							mAnim = new ObjectAnimator();
							mAnim = ObjectAnimator.ofFloat(v, "scaleX",1f,0.8f);
							mAnim.setDuration(Constants.DELAYTIME);
							mAnim.start();
							
							mAnim = new ObjectAnimator();
							mAnim = ObjectAnimator.ofFloat(v, "scaleY",1f,0.8f);
							mAnim.setDuration(Constants.DELAYTIME);
							mAnim.start();
							break;
						}
						// Returning false leaves the event unconsumed, so the click listener still
						// fires.
						return false;
					}
				});
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(image, "scaleX",0.8f).setDuration(0);
				mAnim.start();
				
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(image, "scaleY",0.8f).setDuration(0);
				mAnim.start();
			}
		}
	}
	
	/**
	 * Title i (0–3) comes from list entry i+1, so entry 0 is never read and a non-empty list needs
	 * at least 5 entries; with 3 entries, i = 2 calls list.get(3) and throws. A missing or empty
	 * "title" leaves the text as it was.
	 */
	public static void setPlate(List<Map<String, Object>> list){
		if(CommonManager.isNotEmpty(textViews)){
			for (int i = 0; i < textViews.size(); i++) {
				TextView text=textViews.get(i);
				if(i<4){
					if(CommonManager.isNotEmpty(list)){
						Map<String, Object> map=list.get(i+1);
						if(CommonManager.isNotEmpty(map)&&CommonManager.isNotEmpty((String)map.get("title"))){
							CommonManager.setText(text, (String)map.get("title"));
						}
					}
				}else if(i==4){
					CommonManager.setText(text, "搜索");
				}else if(i==5){
					CommonManager.setText(text, "设置");
				}
			}
		}
	}
	
	/**
	 * After the animation it removes pending callbacks and messages on the shared timeHandler that
	 * use this runnable as their token.
	 */
	public Runnable pullToRefresh=new Runnable() {
		
		@Override
		public void run() {
			pullToRefresh();
			timeHandler.removeCallbacksAndMessages(pullToRefresh);
		}
	};
	
	private void pullToRefresh(){
		if(CommonManager.isNotEmpty(imageViews)){
			for (int i = 0; i < imageViews.size(); i++) {
				ImageView image=imageViews.get(i);
				mAnim = new ObjectAnimator();
				// Keyframes 0.4 → 1 → 0.8 over DELAYTIME, so each tile ends back at its resting
				// scale.
				mAnim = ObjectAnimator.ofFloat(image, "scaleX",0.4f,1f,0.8f);
				mAnim.setDuration(Constants.DELAYTIME);
				mAnim.start();
				
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(image, "scaleY",0.4f,1f,0.8f);
				mAnim.setDuration(Constants.DELAYTIME);
				mAnim.start();
			}
		}
	}
}
