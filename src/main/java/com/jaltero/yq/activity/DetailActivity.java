/*
 * Shows one detail item inside a pull-to-refresh WebView. It fetches the item through NetManager,
 * fills HTML templates read from assets with the returned fields, and loads the assembled page
 * with loadDataWithBaseURL. The page then calls back through the "news" JavaScript interface to
 * ask for images, charts, related items and navigation; each call is posted to timeHandler, and
 * results go back into the page as javascript: URLs. The intent extras pick the endpoint (type)
 * and the layout (detail_show_type). Fields such as listContentImgs, wapLink, keyword and province
 * are filled by the detail response and read by later callbacks, so those callbacks only have data
 * after a successful load. A slide-up "more" panel offers SMS, copy-link and two share targets,
 * and a FrameLayout hosts full-screen video.
 */
package com.jaltero.yq.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.wj.manager.CommonManager;
import com.wj.manager.NetManager;
import com.wj.manager.UserManager;
import com.jaltero.social.ShareManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.frakbot.jumpingbeans.JumpingBeans;

import org.json.JSONObject;

/**
 * 正文列表页
 *
 */
public class DetailActivity extends PrivateActivity {
	/**
	 * Text for the SMS share icon; initLoading sets it to "", and only a successful detail
	 * response fills it from the "smsShare" field.
	 */
	private String smsShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The R.layout.detail call just below replaces this content view, so every findViewById in
		// the init methods resolves against the detail layout.
		setContentView(R.layout.download);
		// 设置初始页面
		setContentView(R.layout.detail);
		// Order matters: initContent assigns webView, which initWebView then configures, and the
		// clients and the "news" interface must be attached before initGetDetailNetData starts the
		// first load.
		initHeader();
		initContent();
		initWebView(savedInstanceState);
		setHeader();
		initGetDetailNetData();
	}

	/**
	 * 重启
	 */
	public void onRestart() {
		// xCustomViewCallback is non-null only after onShowCustomView has accepted a full-screen
		// video view, so on restart WebView is told that view is gone.
		if (CommonManager.getPhoneAndroidSDK() >= Build.VERSION_CODES.HONEYCOMB) {
			if (xCustomViewCallback != null) {
				xCustomViewCallback.onCustomViewHidden();
			}
		}
		super.onRestart();
	}

	/**
	 * 暂停
	 */
	public void onPause() {
		super.onPause();

		// Stops the bouncing text of the pull-to-refresh loading label, taken from the loading
		// layout in initContent.
		jumpingBeans1.stopJumping();

		if (webView != null) {
			// onPause pauses this view, while pauseTimers pauses JavaScript timers for every
			// WebView in the process, not just this one.
			webView.onPause();
			webView.pauseTimers();
			// The name is looked up with getMethod, which finds only public methods. A missing
			// method or a failed invoke is swallowed, so this call never throws.
			callHiddenWebViewMethod("onPause");
		}
	}

	/**
	 * 恢复
	 */
	public void onResume() {
		super.onResume();
		if (webView != null) {
			// resumeTimers must pair with pauseTimers in onPause; without it JavaScript timers
			// stay paused process-wide after the page comes back.
			webView.onResume();
			webView.resumeTimers();
			callHiddenWebViewMethod("onResume");
		}
	}

	/**
	 * 保存
	 */
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the WebView back/forward state in the bundle; initWebView restores it when
		// onCreate receives a non-null savedInstanceState.
		webView.saveState(outState);
	}

	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		webViewLoadComplete(webView);
		// destroyRefreshWebView deletes the cache directory and the WebView databases, destroys
		// the view and sets webView to null. After this, every method guarded by webView != null
		// does nothing, so late page callbacks are ignored.
		destroyRefreshWebView();

		System.gc();
		super.onDestroy();
	}

	/**
	 * 获取界面传参
	 */
	@Override
	public void getIntentData() {
		super.getIntentData();
		// All extras are read as strings and turned into numbers with CommonManager.toInt where
		// compared. type picks the request in initGetDetailNetData (0–4). detail_show_type picks
		// the layout: 1 news, 2 weibo, 3 open webLink directly.
		type = intentBundle.getString("type");
		detail_show_type = intentBundle.getString("detail_show_type");
		weibo_type = intentBundle.getString("weibo_type");
		color_number = intentBundle.getString("color_number");
		read = intentBundle.getString("read");
		id = intentBundle.getString("id");
		keyword = intentBundle.getString("keyword");
		high_light = intentBundle.getString("high_light");
		url = intentBundle.getString("url");
		// A value of "1" hides the "more" button in initHeader; clickWebLink sets it for the link
		// pages it opens.
		more = intentBundle.getString("more");
	}

	/**
	 * 初始化加载参数
	 */
	@Override
	public void initLoading() {
		super.initLoading();
		// Per-page state starts here: priority 0 and isConnect false mark the first request, and
		// pullToRefresh later sets them to 2 and true.
		xCustomViewCallback = null;
		priority = 0;
		isConnect = false;
		isRefresh = false;
		isShow = false;
		imageViews = new ArrayList<ImageView>();
		wapLink = "";
		webLink = "";
		smsShare = "";
		// Asset file URLs used as placeholders: default_pic fills every image slot in the
		// templates until setPic swaps it, and damage_pic replaces an image whose download failed.
		default_pic = "file:///android_asset/img/default_pic.png";
		damage_pic = "file:///android_asset/img/damage_pic.png";
		// Put into a chart template's display slot to hide a chart whose flag is 0 in setData.
		display = "none";

		// 获取分享注册sdk
		shareManager = ShareManager.getInstance(context);
		// The panel's third and fourth icons use entries 0 and 1 of this list, so it needs at
		// least two entries for those icons.
		shareList = shareManager.getShareList();
	}

	/**
	 * 初始化页眉
	 */
	@Override
	public void initHeader() {
		super.initHeader();
		// The right button is shown and wired only when more is not 1; link pages opened by
		// clickWebLink get no share panel.
		if (CommonManager.toInt(more) != 1) {
			initVisble(R.id.header_right_btn, TAG.VISIBLE);
			initRightClick();
		}
	}

	/**
	 * 设置页眉
	 */
	@Override
	public void setHeader() {
		super.setHeader();
		// 设置页眉背景
		setResources(R.id.header_left_btn, R.drawable.back_detail_btn);
		// Both header buttons get the detail-page images, and the header background is set to the
		// app's white color.
		setResources(R.id.header_right_btn, R.drawable.more_detail_btn);
		setResourcesColor(R.id.header, getResources().getColor(R.color.wj_white));
	}

	/**
	 * 关闭页面
	 */
	@Override
	public void back() {
		// Loads an empty document before finishing, so the WebView stops showing the current
		// content first.
		loadData("");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", context);
		CommonManager.finishActivity(map);
	}

	/**
	 * 通过反射调用WebView的方法
	 * 
	 * @param name
	 */
	private void callHiddenWebViewMethod(String name) {
		// webView is checked because destroyRefreshWebView sets it to null.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * 初始化“更多”点击事件
	 */
	private void initRightClick() {
		rightBtn = (Button) findViewById(R.id.header_right_btn);
		// Disabled until the detail callback gets code "0000"; only then does it enable the
		// button, so the panel cannot open before wapLink, smsShare and the share parameters are
		// set.
		rightBtn.setEnabled(false);

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreOn();
			}
		});
	}

	/**
	 * 设置内容
	 */
	private void initContent() {
		videoView = (FrameLayout) findViewById(R.id.video);
		refreshWebView = (PullToRefreshWebView) findViewById(R.id.web);
		// The JumpingBeans instance belongs to the refresh header's loading layout; onPause stops
		// it.
		jumpingBeans1 = refreshWebView.getLoadingLayoutProxy().getJumpingBeans();
		// webView is the inner view of the pull-to-refresh wrapper, and all loads and script calls
		// go through it.
		webView = refreshWebView.getRefreshableView();
		// A pull gesture calls pullToRefresh, which re-requests the detail with isConnect and
		// isRefresh set to true.
		refreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				pullToRefresh();
			}
		});

		moreLayout = (LinearLayout) findViewById(R.id.more_layout);
		// The close control only slides the panel out; moreOff does nothing if the panel is not
		// shown.
		moreLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreOff();
			}
		});

		// The icons are added in a fixed order, and the click listener acts by position: 0 sends
		// smsShare by SMS, 1 copies wapLink, 2 and 3 share through shareList entries 0 and 1.
		imageViews.add((ImageView) moreLayout.findViewById(R.id.pic1));
		imageViews.add((ImageView) moreLayout.findViewById(R.id.pic2));
		imageViews.add((ImageView) moreLayout.findViewById(R.id.pic3));
		imageViews.add((ImageView) moreLayout.findViewById(R.id.pic4));

		if (CommonManager.isNotEmpty(imageViews)) {
			for (int i = 0; i < imageViews.size(); i++) {
				// j is a final copy of the loop index so each anonymous listener keeps its own
				// position.
				final int j = i;

				ImageView image = imageViews.get(j);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (j == 0) {
							CommonManager.sendSms("", smsShare);
						} else if (j == 1) {
							CommonManager.copyToClipboard(wapLink);
							CommonManager.showTips("链接已复制到剪贴板");
						} else if (j == 2) {
							shareManager.choose((SHARE_MEDIA) shareList.get(0).get("media"));
						} else if (j == 3) {
							shareManager.choose((SHARE_MEDIA) shareList.get(1).get("media"));
						}

						// Every icon tap, whatever its action, then slides the panel closed.
						moreOff();
					}
				});
				image.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// While pressed, the parent is told not to intercept the touch, so
								// a scrolling parent does not take the gesture from the icon.
								v.getParent().requestDisallowInterceptTouchEvent(true);
	
								mAnim = new ObjectAnimator();
								// On press the icon grows from its resting 0.8 scale to 1; up and
								// cancel shrink it back from 1 to 0.8.
								mAnim = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1f);
								mAnim.setDuration(Constants.DELAYTIME);
								mAnim.start();
	
								mAnim = new ObjectAnimator();
								mAnim = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1f);
								mAnim.setDuration(Constants.DELAYTIME);
								mAnim.start();
								break;
							case MotionEvent.ACTION_UP:
								v.getParent().requestDisallowInterceptTouchEvent(false);
	
								mAnim = new ObjectAnimator();
								mAnim = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.8f);
								mAnim.setDuration(Constants.DELAYTIME);
								mAnim.start();
	
								mAnim = new ObjectAnimator();
								mAnim = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.8f);
								mAnim.setDuration(Constants.DELAYTIME);
								mAnim.start();
								break;
							case MotionEvent.ACTION_CANCEL:
								v.getParent().requestDisallowInterceptTouchEvent(false);
	
								mAnim = new ObjectAnimator();
								mAnim = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.8f);
								mAnim.setDuration(Constants.DELAYTIME);
								mAnim.start();
	
								mAnim = new ObjectAnimator();
								mAnim = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.8f);
								mAnim.setDuration(Constants.DELAYTIME);
								mAnim.start();
								break;
						}
						// Returning false leaves the event unconsumed, so the click listener above
						// still fires after ACTION_UP.
						return false;
					}
				});

				mAnim = new ObjectAnimator();
				// Zero-duration animators set the resting scale of 0.8 on each axis right away,
				// the same value the touch and pop animations end on.
				mAnim = ObjectAnimator.ofFloat(image, "scaleX", 0.8f).setDuration(0);
				mAnim.start();

				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(image, "scaleY", 0.8f).setDuration(0);
				mAnim.start();
			}
		}
	}

	/**
	 * 设置WebView
	 */
	private void initWebView(Bundle savedInstanceState) {
		if (webView != null) {
			// 设置WebView
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 支持JS弹窗
			webView.setWebViewClient(new MyWebViewClient());
			webView.setWebChromeClient(new MyChromeClient());
			webView.setDownloadListener(new MyWebViewDownLoadListener());
			// The page sees this object as "news"; on API 17 and later only its
			// @JavascriptInterface methods can be called from script. The activity's own annotated
			// methods are not exposed here and are called from Java.
			webView.addJavascriptInterface(new NewsJavaScriptInterface(), "news");
			// LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(true);

			// Every request from this WebView carries the default user agent followed by this
			// suffix.
			String USER_AGENT_STRING = webView.getSettings().getUserAgentString() + " Rong/2.0";
			webView.getSettings().setUserAgentString(USER_AGENT_STRING);

			webView.getSettings().setSupportZoom(false); // 可否缩放

			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setLoadWithOverviewMode(true);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setAllowFileAccess(true); // 可以读取文件
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSavePassword(true);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setGeolocationEnabled(true); // 定位相关应用
			// Geolocation data goes under the app-private directory created by getDir with the
			// name "database".
			webView.getSettings().setGeolocationDatabasePath(getDir("database", MODE_PRIVATE).getPath());
			webView.getSettings().setBlockNetworkImage(false);
			webView.getSettings().setDefaultFontSize(18);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

			// The density value is matched exactly against the DisplayMetrics dpi constants. For
			// example a value of 240 (DENSITY_HIGH) gives FAR, while any unlisted value such as
			// 480 falls to the last branch and gets MEDIUM.
			float mDensity = CommonManager.getScreenDensity();
			if (mDensity == DisplayMetrics.DENSITY_HIGH) { // 高分辨率
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) { // 中分辨率
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			} else if (mDensity == DisplayMetrics.DENSITY_LOW) { // 低分辨率
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			} else if (mDensity == DisplayMetrics.DENSITY_XHIGH) { // 高分辨率
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			} else if (mDensity == DisplayMetrics.DENSITY_TV) { // 中分辨率
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			} else { // 默认中分辨率
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			}

			// Restored after the settings and clients are in place, so the restored history uses
			// them.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
		}
	}

	public void loadData(String detailView) {
		if (webView != null) {
			webView.loadDataWithBaseURL("file:///android_asset/", detailView, "text/html", "UTF-8", "");
		}
	}

	/**
	 * Empty URLs are ignored. This is used for real navigation and also for every javascript: call
	 * into the page.
	 */
	public void loadUrl(String url) {
		if (webView != null && CommonManager.isNotEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	/**
	 * 向页面添加相关随笔
	 * 
	 * @param html
	 */
	@JavascriptInterface
	public void addNewsHot(final String html) {
		// JSONObject.quote wraps the HTML in double quotes and escapes quotes, backslashes and
		// control characters, so markup like <a href="x"> reaches the page's addNewsHot as one
		// JavaScript string argument.
		if (webView != null) {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:addNewsHot(" + JSONObject.quote(html) + ")");
				}
			});
		}
	}

	/**
	 * 通知页面加载完成
	 */
	@JavascriptInterface
	public void load() {
		// onPageFinished calls this, telling the page's script it can start asking for images,
		// charts and related items.
		if (webView != null) {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:load()");
				}
			});
		}
	}

	/**
	 * 下载图片并设置到页面，失败时显示损坏图片
	 * 
	 * @param type
	 * @param index
	 * @param pic
	 */
	@JavascriptInterface
	public void setPic(final String type, final int index, String pic) {
		// An empty pic does nothing, so the default_pic placeholder stays. type is one of "video",
		// "pic" or "pic_text", and index is the slot number the template gave that image.
		if (webView != null && CommonManager.isNotEmpty(pic)) {
			ImageLoader.getInstance().loadImage(pic, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					timeHandler.post(new Runnable() {
						@Override
						public void run() {
							// On failure the page slot gets damage_pic, so a broken download shows
							// the damaged-image asset instead of the placeholder.
							loadUrl("javascript:setPic('" + type + "'," + index + ",'" + damage_pic + "')");
						}
					});
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
					final String url = "file://" + file.getPath();
					timeHandler.post(new Runnable() {
						@Override
						public void run() {
							loadUrl("javascript:setPic('" + type + "'," + index + ",'" + url + "')");
						}
					});
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	/**
	 * 设置统计图表数据
	 * 
	 * @param position
	 * @param graphData
	 */
	@JavascriptInterface
	public void setEchartsOpion(final int position, final String graphData) {
		// graphData is inserted without quotes, so the page receives it as a JavaScript
		// expression. position is 0–5, the same index loadChart received and the load*NetData
		// method that fetched it passed along.
		if (webView != null) {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:setEchartsOpion(" + position + "," + graphData + ")");
				}
			});
		}
	}

	/**
	 * 处理webView接口
	 *
	 */
	public class NewsJavaScriptInterface {

		/**
		 * 加载视频
		 */
		@JavascriptInterface
		public void loadVideo() {
			// The image address is videoImage from the last successful detail response, always
			// given to slot 0 of type "video".
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					setPic("video", 0, videoImage);
				}
			});
		}

		/**
		 * 加载图片
		 * 
		 * @param i
		 */
		@JavascriptInterface
		public void loadPic(final int i) {
			// i is the <!--template_index--> value setData wrote for each small image, so it
			// indexes listSmallImages directly; the address is under the "url" key.
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (CommonManager.isNotEmpty(listSmallImages)) {
						Map<String, Object> map = listSmallImages.get(i);
						if (CommonManager.isNotEmpty(map)) {
							String pic = (String) map.get("url");
							setPic("pic", i, pic);
						}
					}
				}
			});
		}

		/**
		 * 加载图文图片
		 * 
		 * @param i
		 */
		@JavascriptInterface
		public void loadPicText(final int i) {
			// i follows the order of the IMG_i markers filled in setData; for content images the
			// address is stored under the "musicUrl" key.
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (CommonManager.isNotEmpty(listContentImgs)) {
						Map<String, Object> map = listContentImgs.get(i);
						if (CommonManager.isNotEmpty(map)) {
							String pic = (String) map.get("musicUrl");
							setPic("pic_text", i, pic);
						}
					}
				}
			});
		}

		/**
		 * 加载图表
		 * 
		 * @param i
		 */
		@JavascriptInterface
		public void loadChart(final int i) {
			// Chart indexes: 0 map (province), 1 undulate, 2 data percentage, 3 percentage, 4
			// keyword pie chart, 5 graph data view; any other value is ignored. Each reply returns
			// through setEchartsOpion with the same index.
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (i == 0) {
						initGetMapIsImgNetData();// 发送网络请求
					} else if (i == 1) {
						initGetUndulateNetData();// 发送网络请求
					} else if (i == 2) {
						initGetDataPercentageNetData();// 发送网络请求
					} else if (i == 3) {
						initGetPercentageNetData();// 发送网络请求
					} else if (i == 4) {
						initGetWordPieChartNetData();// 发送网络请求
					} else if (i == 5) {
						initGetGraphDataViewNetData();// 发送网络请求
					}
				}
			});
		}

		/**
		 * 加载相关随笔
		 */
		@JavascriptInterface
		public void loadNews() {
			// The related-items list is fetched only when the page asks, after setData inserted
			// the newsHot section.
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					initGetNewsHotNetData();
				}
			});
		}

		/**
		 * 点击web链接
		 */
		@JavascriptInterface
		public void clickWebLink() {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					// 链接页的参数放在副本中, 不留在本页的intentBundle里
					Bundle bundle = new Bundle(intentBundle);
					// type 4 makes the new page skip requests and just loadUrl the given url, and
					// more "1" hides its share panel.
					bundle.putString("type", "4");
					bundle.putString("url", webLink);
					bundle.putString("more", "1");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("context", context);
					map.put("activityClass", DetailActivity.class);
					map.put("intentBundle", bundle);
					map.put("animIn", R.anim.push_left_in);
					// The new page is another DetailActivity, opened with the push-left-in
					// animation.
					CommonManager.startActivity(map);
				}
			});
		}

		/**
		 * 点击视频
		 */
		@JavascriptInterface
		public void clickVideo() {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					// The tap is only logged; playback is left to the page and onShowCustomView.
					CommonManager.e("clickVideo");
				}
			});
		}

		/**
		 * 点击图片
		 */
		@JavascriptInterface
		public void clickPic(final int i) {
			// Nothing opens until a detail response has filled listBigImages.
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (CommonManager.isNotEmpty(listBigImages)) {
						for (int j = 0; j < listBigImages.size(); j++) {
							Map<String, Object> map = listBigImages.get(j);
							// Each map gets "pic" copied from "url" and pager_show_type "4", the
							// keys the maps carry when handed on. The list is changed in place, so
							// a second tap repeats the same writes.
							map.put("pic", map.get("url"));
							map.put("pager_show_type", "4");

							listBigImages.set(j, map);
						}
	
						Bundle bundle = new Bundle(intentBundle);
						bundle.putInt("index", i);
						// The whole list plus the tapped index goes in a copy of intentBundle, so
						// this page's own extras stay unchanged.
						bundle.putSerializable("serial_list", (Serializable) listBigImages);
	
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("context", context);
						map.put("activityClass", PicsActivity.class);
						map.put("intentBundle", bundle);
						map.put("animIn", R.anim.push_left_in);
						CommonManager.startActivity(map);
					}
				}
			});
		}

		/**
		 * 点击图文图片
		 */
		@JavascriptInterface
		public void clickPicText(final int i) {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (CommonManager.isNotEmpty(listContentImgs)) {
						for (int j = 0; j < listContentImgs.size(); j++) {
							Map<String, Object> map = listContentImgs.get(j);
							// Same as clickPic but over content images, whose address is copied
							// from "musicUrl".
							map.put("pic", map.get("musicUrl"));
							map.put("pager_show_type", "4");
	
							listContentImgs.set(j, map);
						}
	
						Bundle bundle = new Bundle(intentBundle);
						bundle.putInt("index", i);
						bundle.putSerializable("serial_list", (Serializable) listContentImgs);
	
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("context", context);
						map.put("activityClass", PicsActivity.class);
						map.put("intentBundle", bundle);
						map.put("animIn", R.anim.push_left_in);
						CommonManager.startActivity(map);
					}
				}
			});
		}

		/**
		 * 点击微评
		 *
		 * @param i
		 */
		@JavascriptInterface
		public void clickWeibo(final int i) {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (CommonManager.isNotEmpty(listWeiBos)) {
						Map<String, Object> map = listWeiBos.get(i);
						// i is the <!--template_index--> value setData wrote into each weibo item,
						// so it maps straight to listWeiBos.
						String id = (String) map.get("indexId");
						String high_light = (String) map.get("highLight");

						// Unlike clickWebLink, this writes into this page's own intentBundle and
						// passes it on. The new page keeps the other extras, uses type 1 (keyword
						// detail by indexId and highLight) and detail_show_type 2 (weibo layout).
						intentBundle.putString("type", "1");
						intentBundle.putString("detail_show_type", "2");
						intentBundle.putString("id", id);
						intentBundle.putString("high_light", high_light);

						Map<String, Object> map1 = new HashMap<String, Object>();
						map1.put("context", context);
						map1.put("activityClass", DetailActivity.class);
						map1.put("intentBundle", intentBundle);
						map1.put("animIn", R.anim.push_left_in);
						CommonManager.startActivity(map1);
					}
				}
			});
		}

		/**
		 * 点击相关随笔
		 * 
		 * @param i
		 */
		@JavascriptInterface
		public void clickNewsHot(final int i) {
			timeHandler.post(new Runnable() {
				@Override
				public void run() {
					if (CommonManager.isNotEmpty(listNewsHots)) {
						// i is the index that loadGetNewsHotNetData wrote into each related item.
						Map<String, Object> map = listNewsHots.get(i);
						String id = (String) map.get("indexId");
						String high_light = (String) map.get("highLight");

						// Same as clickWeibo but with detail_show_type 1, so the related item
						// opens in the news layout with a title header.
						intentBundle.putString("type", "1");
						intentBundle.putString("detail_show_type", "1");
						intentBundle.putString("id", id);
						intentBundle.putString("high_light", high_light);

						Map<String, Object> map1 = new HashMap<String, Object>();
						map1.put("context", context);
						map1.put("activityClass", DetailActivity.class);
						map1.put("intentBundle", intentBundle);
						map1.put("animIn", R.anim.push_left_in);
						CommonManager.startActivity(map1);
					}
				}
			});
		}
	}

	/**
	 * 回到顶部并刷新页面
	 */
	public Runnable listToTop = new Runnable() {
		// Posted by the detail callback when a first load (isConnect false) fails, or when layout
		// 3 is loaded for the first time.
		public void run() {
			if (webView != null) {
				webView.scrollTo(0, 0);
			}

			// After a DELAYTIME pause the pullToRefresh runnable runs a reload with isConnect
			// true. On that second pass the callback no longer posts listToTop, so one failure
			// leads to one retry, not a loop.
			timeHandler.postDelayed(pullToRefresh, Constants.DELAYTIME);
			timeHandler.removeCallbacksAndMessages(listToTop);
		}
	};

	/**
	 * 下拉刷新
	 */
	public Runnable pullToRefresh = new Runnable() {
		public void run() {
			// Runs the same path as a manual pull, including the header scroll and the
			// last-updated label.
			pullToRefresh();
			timeHandler.removeCallbacksAndMessages(pullToRefresh);
		}
	};

	/**
	 * 网络加载
	 */
	private void initGetDetailNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		// When CommonManager.loadBase() returns false, no request is made and the refresh
		// indicator is only closed.
		if (!CommonManager.loadBase()) {
			pullToRefreshComplete();
		} else if (CommonManager.toInt(type) == 0) { // type：0
			// type 0 asks for a news detail by newsId. types 1 and 2 send indexId and highLight to
			// two keyword endpoints, type 3 sends no item id, and type 4 makes no request. Any
			// other type does nothing.
			root = Constants.HTTP_URL + "auth/news/detail.xhtml?";
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "newsId", id } };
			// The callback reads lists by these positions: data 0 (code), news 1 (main fields),
			// contentImgs 2, newsSmallImages 3, newsWeiBos 4, newsBigImages 5, newsKeyword 6;
			// later entries are not read there.
			nodeName = new String[] { "data", "news", "contentImgs", "newsSmallImages", "newsWeiBos", "newsBigImages", "newsKeyword", "iamges", "forwarderImages" };

			loadGetDetailNetData(root, value, var, nodeName);
		} else if (CommonManager.toInt(type) == 1) { // type：1
			root = Constants.HTTP_URL + "auth/keyword/news/detail.xhtml?";
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "indexId", id },
					{ "highLight", high_light } };
			nodeName = new String[] { "data", "news", "contentImgs", "newsSmallImages", "newsWeiBos", "newsBigImages", "newsKeyword", "iamges", "forwarderImages" };

			loadGetDetailNetData(root, value, var, nodeName);
		} else if (CommonManager.toInt(type) == 2) { // type：2
			root = Constants.HTTP_URL + "auth/search/keyword/detail.xhtml?";
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "indexId", id },
					{ "highLight", high_light } };
			nodeName = new String[] { "data", "news", "contentImgs", "newsSmallImages", "newsWeiBos", "newsBigImages", "newsKeyword", "iamges", "forwarderImages" };

			loadGetDetailNetData(root, value, var, nodeName);
		} else if (CommonManager.toInt(type) == 3) { // type：3
			root = Constants.HTTP_URL + "auth/img/getImgSign.xhtml?";
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() } };
			nodeName = new String[] { "data", "news", "contentImgs", "newsSmallImages", "newsWeiBos", "newsBigImages", "newsKeyword", "iamges", "forwarderImages" };

			loadGetDetailNetData(root, value, var, nodeName);
		} else if (CommonManager.toInt(type) == 4) { // type：4
			// type 4 shows an external page, so there is no template, no share data, and the right
			// button stays disabled.
			loadUrl(url);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetMapIsImgNetData() {
		// Each chart request follows the same pattern: build the fixed query pairs plus one
		// argument, expect a single "data" node, and hand off to the matching load method.
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/img/getAddressImg.xhtml?";
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "province", province } };
			// province is the value setData took from the last detail response; before that it is
			// unset.
			nodeName = new String[] { "data" };

			loadGetMapIsImgNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetUndulateNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/img/getUndulateKeyword.xhtml?";
			// keyword starts as the intent extra, and setData replaces it when the detail response
			// has a newsKeyword entry.
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "keyword", keyword } };
			nodeName = new String[] { "data" };

			loadGetUndulateNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetDataPercentageNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/img/getkeyWordDataPercentage.xhtml?";
			// Asks for the keyword data-percentage chart; the reply fills chart index 2.
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "keyword", keyword } };
			nodeName = new String[] { "data" };

			loadGetDataPercentageNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetPercentageNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/img/getKeywordPercentage.xhtml?";
			// Asks for the keyword percentage chart; the reply fills chart index 3.
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "keyword", keyword } };
			nodeName = new String[] { "data" };

			loadGetPercentageNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetWordPieChartNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/img/keywordPieChart.xhtml?";
			// Asks for the keyword pie chart; the reply fills chart index 4.
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "keyword", keyword } };
			nodeName = new String[] { "data" };

			loadGetWordPieChartNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetGraphDataViewNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/img/getKeywordMassActiveImg.xhtml?";
			// Asks for the graph data view chart; the reply fills chart index 5.
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "keyword", keyword } };
			nodeName = new String[] { "data" };

			loadGetGraphDataViewNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 */
	private void initGetNewsHotNetData() {
		String root = "";
		String[][] var = new String[][] {};
		String value = "";
		String[] nodeName;

		if (CommonManager.loadBase()) {
			root = Constants.HTTP_URL + "auth/news/keyword/news/list.xhtml?";
			// Related items for the current newsId; the second node name makes the item rows
			// arrive as lists entry 1.
			var = new String[][] {
					{ "version", Constants.VERSION },
					{ "platform", Constants.PLATFORM },
					{ "softType", Constants.SOFT_TYPE },
					{ "channel", Constants.N_CHANNEL },
					{ "format", "xml" },
					{ "deviceId", CommonManager.getDeviceId() },
					{ "key", Constants.KEY },
					{ "productId", Constants.PRODUCT_ID },
					{ "serialId", CommonManager.getSerialId() },
					{ "userEncode", UserManager.getEncode() },
					{ "newsId", id } };
			nodeName = new String[] { "data", "newsList" };

			loadGetNewsHotNetData(root, value, var, nodeName);
		}
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetDetailNetData(String root, String value, String[][] var, String[] nodeName) {
		// Handles the main detail reply: check the status row, fill the lists and share data, then
		// render a template page or load the web link. Every path ends by closing the refresh
		// indicator.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					// The lists are reset first, so a reply with fewer sections leaves the missing
					// ones empty instead of keeping rows from an earlier load.
					listContentImgs = new ArrayList<Map<String, Object>>();
					listSmallImages = new ArrayList<Map<String, Object>>();
					listWeiBos = new ArrayList<Map<String, Object>>();
					listBigImages = new ArrayList<Map<String, Object>>();

					Map<String, Object> map = new HashMap<String, Object>();
					Map<String, Object> mapKeyword = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							// The result is saved as soon as a status row exists, before its code
							// is checked.
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");

							// Only code "0000" counts as success; any other code, or a missing
							// status row, falls through to the failure path at the end.
							if (CommonManager.compare(code, "0000")) {
								// 阅读记录
								if (CommonManager.toInt(read) == 0) {
									// With read equal to 0, the id is added to the read list only
									// if it is not there yet, so repeated refreshes add no
									// duplicates.
									boolean isInRead = CommonManager.isInReadList(id);
									if (!isInRead) {
										CommonManager.addReadList(id);
									}
								}
								// 设置右键图标可用
								if (rightBtn != null) {
									rightBtn.setEnabled(true);
								}

								Map<String, Object> mapData = new HashMap<String, Object>();
								// Each section is taken only if the reply is long enough. For
								// example, a reply with 4 sections sets mapData, listContentImgs
								// and listSmallImages, while listWeiBos and listBigImages stay
								// empty and mapKeyword stays an empty map.
								if (lists.size() >= 2) {
									list = lists.get(1);
									if (CommonManager.isNotEmpty(list)) {
										mapData = list.get(0);
									}
									if (lists.size() >= 3) {
										listContentImgs = lists.get(2);

										if (lists.size() >= 4) {
											listSmallImages = lists.get(3);

											if (lists.size() >= 5) {
												listWeiBos = lists.get(4);

												if (lists.size() >= 6) {
													listBigImages = lists.get(5);

													if (lists.size() >= 7) {
														list = lists.get(6);
														if (CommonManager.isNotEmpty(list)) {
															mapKeyword = list.get(0);
														}
													}
												}
											}
										}
									}
								}

								if (CommonManager.isNotEmpty(mapData)) {
									String title = (String) mapData.get("title");
									if (CommonManager.toInt(detail_show_type) == 1) {
										// The news layout shares the "wapLink" field; every other
										// layout shares "webLink". This value is what the copy
										// icon and the share SDK use.
										wapLink = (String) mapData.get("wapLink");
									} else {
										wapLink = (String) mapData.get("webLink");
									}
									webLink = (String) mapData.get("webLink");
									smsShare = (String) mapData.get("smsShare");
									videoImage = (String) mapData.get("videoImage");

									shareManager.setContext(context);
									// The share manager is set up again on every successful load,
									// so a refresh replaces the title and link it shares.
									shareManager.initParameters(3, title, null, wapLink, R.drawable.logo);
									shareManager.init();
								}

								// Layout 3 shows webLink itself instead of a template. On the
								// first load it goes listToTop, pullToRefresh, a second request
								// with isConnect true, and then this loadUrl.
								if (CommonManager.toInt(detail_show_type) == 3) {
									if (isConnect) {
										loadUrl((String) mapData.get("webLink"));
									} else {
										timeHandler.post(listToTop);
									}
								} else {
									setData(mapData, listContentImgs, listSmallImages, listWeiBos, mapKeyword);
								}

								pullToRefreshComplete();
								// Returning here skips the failure handling below.
								return;
							}
						}
					}
				}

				// 加载失败时结束刷新；若非重连请求，则回到顶部并重新刷新
				pullToRefreshComplete();
				// A reload already started by pullToRefresh does not post listToTop again, which
				// stops the retry chain after one attempt.
				if (!isConnect) {
					timeHandler.post(listToTop);
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetMapIsImgNetData(String root, String value, String[][] var, String[] nodeName) {
		// On code "0000" the reply's graphData goes to chart 0. Any other result changes nothing,
		// so the chart keeps its placeholder and the refresh state is not touched.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								String graphData = (String) map.get("graphData");
								setEchartsOpion(0, graphData);
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetUndulateNetData(String root, String value, String[][] var, String[] nodeName) {
		// Same handling as the map chart, but the graphData reply fills chart index 1.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								String graphData = (String) map.get("graphData");
								setEchartsOpion(1, graphData);
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetDataPercentageNetData(String root, String value, String[][] var, String[] nodeName) {
		// Same handling, filling chart index 2 with the data-percentage reply.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								String graphData = (String) map.get("graphData");
								setEchartsOpion(2, graphData);
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetPercentageNetData(String root, String value, String[][] var, String[] nodeName) {
		// Same handling, filling chart index 3 with the percentage reply.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								String graphData = (String) map.get("graphData");
								setEchartsOpion(3, graphData);
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetWordPieChartNetData(String root, String value, String[][] var, String[] nodeName) {
		// Same handling, filling chart index 4 with the keyword pie chart reply.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								String graphData = (String) map.get("graphData");
								setEchartsOpion(4, graphData);
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetGraphDataViewNetData(String root, String value, String[][] var, String[] nodeName) {
		// Same handling, filling chart index 5 with the graph data view reply.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								String graphData = (String) map.get("graphData");
								setEchartsOpion(5, graphData);
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 网络加载
	 * 
	 * @param root
	 * @param value
	 * @param var
	 * @param nodeName
	 */
	private void loadGetNewsHotNetData(String root, String value, String[][] var, String[] nodeName) {
		// Builds the related-items HTML from two asset templates and pushes it into the page
		// through addNewsHot; nothing happens unless the code is "0000" and a second section
		// exists.
		NetManager netManager = NetManager.getInstance();
		netManager.getNetData(new NetManager.DataLists() {
			@Override
			public void get(boolean isRefresh, String loadConditionCode, String conditionCode, List<List<Map<String, Object>>> lists) {
				// 同步下载完成，数据保存成功才进行处理
				if (CommonManager.isNotEmpty(lists)) {
					Map<String, Object> map = new HashMap<String, Object>();
					List<Map<String, Object>> list = lists.get(0);
					if (CommonManager.isNotEmpty(list)) {
						map = list.get(0);
						if (CommonManager.isNotEmpty(map)) {
							CommonManager.saveHttpResult(conditionCode); // 保存本次网络执行结果

							String code = (String) map.get("code");
							if (CommonManager.compare(code, "0000")) {
								if (lists.size() >= 2) {
									// Kept in a field because clickNewsHot later looks up the
									// tapped item by its index.
									listNewsHots = lists.get(1);

									if (CommonManager.isNotEmpty(lists)) {
										String newsHotAdd = CommonManager.getFromAssets("newsHotAdd.html");

										String newsHotItemTemp = "";
										for (int i = 0; i < listNewsHots.size(); i++) {
											// The item template is read again on each pass,
											// because replace works on a fresh copy that is then
											// filled in.
											String newsHotItem = CommonManager.getFromAssets("newsHotItem.html");
											Map<String, Object> map1 = listNewsHots.get(i);
											if (CommonManager.isNotEmpty(map1)) {
												String hot_title = (String) map1.get("title");
												String hot_origin = (String) map1.get("origin");
												String hot_publish_time = (String) map1.get("publishTime");

												// Rows whose map is empty are skipped, but i still
												// counts them, so every written index still points
												// at the same row of listNewsHots.
												newsHotItem = CommonManager.replace(newsHotItem, "<!--template_index-->", String.valueOf(i));
												newsHotItem = CommonManager.replace(newsHotItem, "<!--template_news_hot_title-->", hot_title);
												newsHotItem = CommonManager.replace(newsHotItem, "<!--template_news_hot_origin-->", hot_origin);
												newsHotItem = CommonManager.replace(newsHotItem, "<!--template_news_hot_publish_time-->", hot_publish_time);

												newsHotItemTemp += newsHotItem;
											}
										}

										// With two rows, two filled item blocks (index 0 and 1)
										// replace the single item slot in newsHotAdd.html.
										newsHotAdd = CommonManager.replace(newsHotAdd, "<!--templateNewsHotItem-->", newsHotItemTemp);
										addNewsHot(newsHotAdd);

										return;
									}
								}
							}
						}
					}
				}
			}
		}, 0, priority, isConnect, isRefresh, root, value, var, nodeName, "");
	}

	/**
	 * 首次加载。刷新
	 * 
	 * @param map 主体
	 * @param listContentImgs 内容图片
	 * @param listSmallImages 相关图片
	 * @param listWeiBos 相关微评
	 * @param mapKeyword 关键词
	 */
	public void setData(Map<String, Object> map, List<Map<String, Object>> listContentImgs, List<Map<String, Object>> listSmallImages, List<Map<String, Object>> listWeiBos, Map<String, Object> mapKeyword) {
		// Placeholders are HTML comments like <!--name-->. Each section template is put into the
		// page before its own fields are replaced, and sections that are not inserted leave only a
		// comment, which shows nothing.
		if (CommonManager.isNotEmpty(map)) {
			String detailView = CommonManager.getFromAssets("detailView.html");
			String detailBody = CommonManager.getFromAssets("detailBody.html");
			String newsTop = CommonManager.getFromAssets("newsTop.html");
			String newsText = CommonManager.getFromAssets("newsText.html");
			String newsVideo = CommonManager.getFromAssets("newsVideo.html");
			String newsImageSmall = CommonManager.getFromAssets("newsImageSmall.html");
			String newsContent = CommonManager.getFromAssets("newsContent.html");
			String weiboContent = CommonManager.getFromAssets("weiboContent.html");
			String weiboContentWeibo = CommonManager.getFromAssets("weiboContentWeibo.html");
			String weiboContentWeiboForwarder = CommonManager.getFromAssets("weiboContentWeiboForwarder.html");
			String newsWeblink = CommonManager.getFromAssets("newsWeblink.html");
			String newsComment = CommonManager.getFromAssets("newsComment.html");
			String newsWeibo = CommonManager.getFromAssets("newsWeibo.html");
			String newsChartView = CommonManager.getFromAssets("newsChartView.html");
			String newsMapIsImg = CommonManager.getFromAssets("newsMapIsImg.html");
			String newsUndulate = CommonManager.getFromAssets("newsUndulate.html");
			String newsDataPercentage = CommonManager.getFromAssets("newsDataPercentage.html");
			String newsPercentage = CommonManager.getFromAssets("newsPercentage.html");
			String newsWordPieChart = CommonManager.getFromAssets("newsWordPieChart.html");
			String newsGraphDataView = CommonManager.getFromAssets("newsGraphDataView.html");
			String newsHot = CommonManager.getFromAssets("newsHot.html");

			// Section flags are strings compared through toInt; only 1 turns a section on, except
			// for chart subtypes, where 0 hides the chart.
			String is_literal_img = (String) map.get("isLiteralImg"); // 普通图文链接图片
			String is_forwarder = (String) map.get("isForwarder"); // 转发内容
			String is_img = (String) map.get("isImg"); // 内容图片
			String is_video_flag = (String) map.get("isVideoFlag"); // 视频图片
			String is_imgs = (String) map.get("isImgs"); // 相关图片
			String is_weblink = (String) map.get("isWeblink"); // 次链接图片
			String is_xbwp_img = (String) map.get("isXbwpImg"); // 小编微评
			String is_weibo_img = (String) map.get("isWeiBoImg"); // 相关微评
			String is_chart_statistics_is_img = (String) map.get("isChartStatisticsIsImg"); // 统计图表
			String is_map_is_img = (String) map.get("isMapIsImg"); // 统计图表中的热力图
			String is_undulate = (String) map.get("isUndulate"); // 统计图表中的走势图
			String is_data_percent_age = (String) map.get("isDataPercentage"); // 统计图表中的数据变化比照图
			String is_percent_age = (String) map.get("isPercentage"); // 统计图表中的数据占比图
			String is_word_pie_chart = (String) map.get("isWordPieChart"); // 统计图表中的关键词分布图
			String is_graph_data_view = (String) map.get("isGraphDataView"); // 统计图表中的图形数据分析图
			String is_query_keyword_news = (String) map.get("isQuerykeywordNews");

			String title = (String) map.get("title");
			String publishTime = (String) map.get("publishTime");
			String videoUrl = (String) map.get("videoUrl");

			// 内容主体
			String content = (String) map.get("content");
			String author = (String) map.get("author");
			String forwarderContent = (String) map.get("forwarderContent");
			String xbWeiPing = (String) map.get("xbWeiPing");

			// Kept in a field for the map chart request that loadChart(0) makes later.
			province = (String) map.get("province");

			// The fixed default title fills the chart header when the response has no keyword map.
			String keywordName = "舆情大数据";
			if (CommonManager.isNotEmpty(mapKeyword)) {
				keywordName = (String) mapKeyword.get("title");
				// Replacing keyword here means the chart requests use the response's keyword
				// instead of the intent extra.
				keyword = (String) mapKeyword.get("keyword");
			}

			// 加入模板
			detailView = CommonManager.replace(detailView, "<!--templateDetailBody-->", detailBody);

			// 设置webview宽度
			detailView = CommonManager.replace(detailView, "<!--webview_width-->", CommonManager.getScreenWidthPx() + "px");

			// 处理抬头
			if (CommonManager.toInt(detail_show_type) == 1) {
				// Only the news layout gets the title and publish-time header.
				detailView = CommonManager.replace(detailView, "<!--templateNewsTop-->", newsTop);

				detailView = CommonManager.replace(detailView, "<!--template_news_title-->", title);
				detailView = CommonManager.replace(detailView, "<!--template_news_publish_time-->", publishTime);
			}

			// 处理内容
			detailView = CommonManager.replace(detailView, "<!--templateNewsText-->", newsText);

			if (CommonManager.toInt(is_video_flag) == 1) {
				if (CommonManager.getPhoneAndroidSDK() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Video pages turn on hardware acceleration for the whole window on API 14 and
					// later; on API 19 and later the header view itself is given a software layer.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					if (CommonManager.getPhoneAndroidSDK() >= Build.VERSION_CODES.KITKAT) {
						View header = findViewById(R.id.header);
						header.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
				}

				// 视频预览图片
				detailView = CommonManager.replace(detailView, "<!--templateNewsVideo-->", newsVideo);
				// The video poster starts as default_pic; the page's loadVideo call later swaps in
				// videoImage.
				detailView = CommonManager.replace(detailView, "<!--template_video_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--template_video_url-->", videoUrl);
			}

			if (CommonManager.toInt(is_imgs) == 1) {
				String newsImageSmallItemTemp = "";
				// The section goes in even when the list is empty, and then gets no items; each
				// item starts with default_pic and its index for loadPic.
				detailView = CommonManager.replace(detailView, "<!--templateNewsImageSmall-->", newsImageSmall);
				if (CommonManager.isNotEmpty(listSmallImages)) {
					for (int i = 0; i < listSmallImages.size(); i++) {
						String newsImageSmallItem = CommonManager.getFromAssets("newsImageSmallItem.html");
						newsImageSmallItem = CommonManager.replace(newsImageSmallItem, "<!--template_news_image_small-->", default_pic);
						newsImageSmallItem = CommonManager.replace(newsImageSmallItem, "<!--template_index-->", String.valueOf(i));

						newsImageSmallItemTemp += newsImageSmallItem;
					}
				}

				detailView = CommonManager.replace(detailView, "<!--templateNewsImageSmallItem-->", newsImageSmallItemTemp);
			}

			if (CommonManager.toInt(is_literal_img) == 1) {
				if (CommonManager.toInt(detail_show_type) == 1) {
					// The news layout shows content directly. Layout 2 builds a weibo card whose
					// icon is img/tengxun.png when weibo_type is 2 and img/sina.png otherwise.
					// Other layouts show no body text.
					detailView = CommonManager.replace(detailView, "<!--templateNewsContent-->", newsContent);

					detailView = CommonManager.replace(detailView, "<!--template_news_content-->", content);
				} else if (CommonManager.toInt(detail_show_type) == 2) {
					detailView = CommonManager.replace(detailView, "<!--templateWeiboContent-->", weiboContent);
					detailView = CommonManager.replace(detailView, "<!--templateWeiboContentWeibo-->", weiboContentWeibo);
					if (CommonManager.toInt(weibo_type) == 2) {
						detailView = CommonManager.replace(detailView, "<!--template_news_weibo_pic-->", "img/tengxun.png");
					} else {
						detailView = CommonManager.replace(detailView, "<!--template_news_weibo_pic-->", "img/sina.png");
					}
					detailView = CommonManager.replace(detailView, "<!--template_weibo_author-->", author);
					detailView = CommonManager.replace(detailView, "<!--template_weibo_publish_time-->", publishTime);
					detailView = CommonManager.replace(detailView, "<!--template_weibo_content-->", content);
					if (CommonManager.toInt(is_forwarder) == 1) {
						// The forwarded block is added only for weibo-layout pages whose
						// isForwarder flag is 1.
						detailView = CommonManager.replace(detailView, "<!--templateWeiboContentWeiboForwarder-->", weiboContentWeiboForwarder);
						detailView = CommonManager.replace(detailView, "<!--template_weibo_forwarder_content-->", forwarderContent);
					}
				}
			}

			// 添加内容中的子图片
			if (CommonManager.toInt(is_img) == 1) {
				// Content images go at <!--IMG_i--> markers inside the inserted body, so this must
				// run after the content. With three images, IMG_0 to IMG_2 are replaced, and a
				// marker that is not there gets nothing.
				if (CommonManager.isNotEmpty(listContentImgs)) {
					for (int i = 0; i < listContentImgs.size(); i++) {
						String contentImageItem = CommonManager.getFromAssets("contentImageItem.html");
						contentImageItem = CommonManager.replace(contentImageItem, "<!--template_content_image-->", default_pic);
						contentImageItem = CommonManager.replace(contentImageItem, "<!--template_index-->", String.valueOf(i));

						detailView = CommonManager.replace(detailView, "<!--IMG_" + i + "-->", contentImageItem);
					}
				}
			}

			// 处理链接
			if (CommonManager.toInt(is_weblink) == 1) {
				// Only the link template is added here; the link itself comes from webLink when
				// the page calls clickWebLink.
				detailView = CommonManager.replace(detailView, "<!--templateNewsWeblink-->", newsWeblink);
			}
			// 处理小编微评
			if (CommonManager.toInt(is_xbwp_img) == 1) {
				detailView = CommonManager.replace(detailView, "<!--templateNewsComment-->", newsComment);

				// color_number from the intent fills both the line color and the text color of the
				// editor comment.
				detailView = CommonManager.replace(detailView, "<!--template_news_comment_line_color-->", color_number);// 设置小编微评的颜色
				detailView = CommonManager.replace(detailView, "<!--template_news_comment_color-->", color_number); // 设置小编微评的颜色
				detailView = CommonManager.replace(detailView, "<!--template_news_comment-->", xbWeiPing);
			}

			// 处理相关微评
			if (CommonManager.toInt(is_weibo_img) == 1) {
				// Weibo items carry their list index so a tap maps back to listWeiBos in
				// clickWeibo.
				detailView = CommonManager.replace(detailView, "<!--templateNewsWeibo-->", newsWeibo);

				String newsWeiboItemTemp = "";
				if (CommonManager.isNotEmpty(listWeiBos)) {
					for (int i = 0; i < listWeiBos.size(); i++) {
						Map<String, Object> map1 = listWeiBos.get(i);
						if (CommonManager.isNotEmpty(map1)) {
							String newsWeiboItem = CommonManager.getFromAssets("newsWeiboItem.html");
							String weibo_author = (String) map1.get("author");
							String weibo_content = (String) map1.get("content");
							String weibo_publish_time = (String) map1.get("publishTime");

							newsWeiboItem = CommonManager.replace(newsWeiboItem, "<!--template_index-->", String.valueOf(i));
							newsWeiboItem = CommonManager.replace(newsWeiboItem, "<!--template_news_weibo_author-->", weibo_author);
							newsWeiboItem = CommonManager.replace(newsWeiboItem, "<!--template_news_weibo_content-->", weibo_content);
							newsWeiboItem = CommonManager.replace(newsWeiboItem, "<!--template_news_weibo_publish_time-->", weibo_publish_time);

							newsWeiboItemTemp += newsWeiboItem;
						}
					}
				}

				detailView = CommonManager.replace(detailView, "<!--templateNewsWeiboItem-->", newsWeiboItemTemp);
			}

			// 处理统计图表
			if (CommonManager.toInt(is_chart_statistics_is_img) == 1) {
				// The chart block gets the keyword title. Each of the six charts starts with
				// default_pic and is hidden only when its own flag is 0; its data arrives later
				// through loadChart and setEchartsOpion.
				detailView = CommonManager.replace(detailView, "<!--templateNewsChartView-->", newsChartView);
				detailView = CommonManager.replace(detailView, "<!--template_news_keyword_name-->", keywordName);

				if (CommonManager.toInt(is_map_is_img) == 0) {
					newsMapIsImg = CommonManager.replace(newsMapIsImg, "<!--template_display-->", display);
				}
				newsMapIsImg = CommonManager.replace(newsMapIsImg, "<!--template_chart_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--templateNewsMapIsImg-->", newsMapIsImg);

				if (CommonManager.toInt(is_undulate) == 0) {
					newsUndulate = CommonManager.replace(newsUndulate, "<!--template_display-->", display);
				}
				newsUndulate = CommonManager.replace(newsUndulate, "<!--template_chart_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--templateNewsUndulate-->", newsUndulate);

				if (CommonManager.toInt(is_data_percent_age) == 0) {
					newsDataPercentage = CommonManager.replace(newsDataPercentage, "<!--template_display-->", display);
				}
				newsDataPercentage = CommonManager.replace(newsDataPercentage, "<!--template_chart_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--templateNewsDataPercentage-->", newsDataPercentage);

				if (CommonManager.toInt(is_percent_age) == 0) {
					newsPercentage = CommonManager.replace(newsPercentage, "<!--template_display-->", display);
				}
				newsPercentage = CommonManager.replace(newsPercentage, "<!--template_chart_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--templateNewsPercentage-->", newsPercentage);

				if (CommonManager.toInt(is_word_pie_chart) == 0) {
					newsWordPieChart = CommonManager.replace(newsWordPieChart, "<!--template_display-->", display);
				}
				newsWordPieChart = CommonManager.replace(newsWordPieChart, "<!--template_chart_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--templateNewsWordPieChart-->", newsWordPieChart);

				if (CommonManager.toInt(is_graph_data_view) == 0) {
					newsGraphDataView = CommonManager.replace(newsGraphDataView, "<!--template_display-->", display);
				}
				newsGraphDataView = CommonManager.replace(newsGraphDataView, "<!--template_chart_image-->", default_pic);
				detailView = CommonManager.replace(detailView, "<!--templateNewsGraphDataView-->", newsGraphDataView);
			}

			// 处理相关随笔
			if (CommonManager.toInt(is_query_keyword_news) == 1) {
				// Only the empty section is added here; its items arrive later through loadNews
				// and addNewsHot.
				detailView = CommonManager.replace(detailView, "<!--templateNewsHot-->", newsHot);
			}

			// The finished page replaces whatever the WebView showed, and its onPageFinished then
			// triggers load().
			loadData(detailView);
		}
	}

	/* ==============================================下拉刷新===========================================================* */
	/**
	 * 刷新的标记
	 */
	private boolean isRefresh;
	/**
	 * 是否进行网络连接的标记
	 */
	private boolean isConnect;

	/**
	 * 下拉刷新
	 */
	private void pullToRefresh() {
		// Does nothing once destroyRefreshWebView has cleared the wrapper's page.
		if (refreshWebView != null) {
			// 设置到顶端
			refreshWebView.smoothScrollTo();

			// 上次更新时间显示
			String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			// The last-updated label shows the current date and time with abbreviated month and
			// weekday names.
			refreshWebView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			// 优先级别设置
			priority = 2;

			// 重连网络标记
			isConnect = true;
			// These flags are never cleared afterward, so every later request from this page,
			// chart requests included, carries priority 2 and the reconnect and refresh flags.
			isRefresh = true;
			// 加载网络
			initGetDetailNetData();
		}
	}

	/**
	 * 处理下拉完成并回弹
	 */
	private void pullToRefreshComplete() {
		// Ends the refresh state and scrolls the header back; called after every detail reply,
		// when loadBase() fails, and on each page console message.
		if (refreshWebView != null) {
			refreshWebView.onRefreshComplete();
			refreshWebView.smoothScrollBack();
		}
	}

	// ------------------------
	private Runnable gone = new Runnable() {
		// Posted DELAYTIME after a page finishes, so the progress bar stays briefly at full before
		// hiding.
		public void run() {
			initVisble(R.id.progress, TAG.GONE);
			timeHandler.removeCallbacksAndMessages(gone);
		}
	};

	/**
	 * Only used from onDestroy, and it must come last: it nulls webView, and every later WebView
	 * call is skipped.
	 */
	private void destroyRefreshWebView() {
		// 清除网页缓存
		File file = getCacheDir();
		if (CommonManager.isNotEmpty(file) && file.isDirectory()) {
			for (File item : file.listFiles()) {
				// Each entry in the cache directory is removed through delAllFile with 0L as its
				// second argument, then the directory itself is deleted.
				CommonManager.delAllFile(item, 0L);
			}
			file.delete();
		}

		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");

		destroyWebView(webView);
		webView = null;
		System.gc();
	}

	// ------------------------
	/* ==============================================页面UI====================================================== */
	/**
	 * “更多”是否显示的标记
	 */
	private boolean isShow;
	/**
	 * Taken from the refresh header's loading layout in initContent and stopped in onPause.
	 */
	private JumpingBeans jumpingBeans1;

	/**
	 * 打开“更多”
	 */
	private void moreOn() {
		// isShow blocks a second open while the panel is visible or still sliding out.
		if (!isShow) {
			isShow = true;

			CommonManager.initVisble(moreLayout, getTag(TAG.VISIBLE));
			mAnim = new ObjectAnimator();
			// The panel slides from one screen height below its place up to 0.
			mAnim = ObjectAnimator.ofFloat(moreLayout, "translationY", CommonManager.getScreenHeightPx(), 0).setDuration(Constants.DELAYTIME);
			mAnim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The icon pop runs only when no other animators are running at that moment,
					// so the pop does not overlap icon press animations.
					if (ObjectAnimator.getCurrentAnimationsCount() == 0) {
						pullToRefreshImageViews();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			mAnim.start();
		}
	}

	/**
	 * 收缩“更多”
	 */
	private void moreOff() {
		// isShow stays true until the slide-out ends, so moreOn ignores taps during the slide.
		if (isShow) {
			mAnim = new ObjectAnimator();
			mAnim = ObjectAnimator.ofFloat(moreLayout, "translationY", 0, CommonManager.getScreenHeightPx()).setDuration(Constants.DELAYTIME);
			mAnim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The panel is hidden and reopening is allowed only if no other animation is
					// running when this one ends.
					if (ObjectAnimator.getCurrentAnimationsCount() == 0) {
						isShow = false;
						CommonManager.initVisble(moreLayout, getTag(TAG.GONE));
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
			mAnim.start();
		}
	}

	/**
	 * “更多”图标的缩放动画
	 */
	private void pullToRefreshImageViews() {
		// Each icon pops 0.4 to 1.0 and then settles at 0.8, the resting scale set in initContent.
		if (CommonManager.isNotEmpty(imageViews)) {
			for (int i = 0; i < imageViews.size(); i++) {
				ImageView image = imageViews.get(i);
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(image, "scaleX", 0.4f, 1.0f, 0.8f);
				mAnim.setDuration(Constants.DELAYTIME);
				mAnim.start();
				mAnim = new ObjectAnimator();
				mAnim = ObjectAnimator.ofFloat(image, "scaleY", 0.4f, 1.0f, 0.8f);
				mAnim.setDuration(Constants.DELAYTIME);
				mAnim.start();
			}
		}
	}
	/* ==============================================================================================================* */
	// 网络加载
	// 请求等待
	private int priority;
	// 视频标记
	private View xCustomView;
	/**
	 * Container that holds a page's full-screen video view while webView is hidden.
	 */
	private FrameLayout videoView;
	/**
	 * Set in onShowCustomView and told the view is hidden in onHideCustomView and onRestart.
	 */
	private WebChromeClient.CustomViewCallback xCustomViewCallback;
	// “更多”分享图标列表
	private ArrayList<ImageView> imageViews;
	/**
	 * The slide-up share panel; moreOn and moreOff move it by translationY.
	 */
	private LinearLayout moreLayout;
	/**
	 * Reused for every animation, so it refers only to the last one started; earlier animators
	 * keep running on their own.
	 */
	private ObjectAnimator mAnim;
	/**
	 * Share targets from ShareManager; the panel uses entries 0 and 1.
	 */
	private List<Map<String, Object>> shareList;

	private PullToRefreshWebView refreshWebView;
	/**
	 * Inner WebView of refreshWebView; set to null in destroyRefreshWebView.
	 */
	private WebView webView;

	// 数据列表
	private List<Map<String, Object>> listContentImgs;
	/**
	 * Rows for the small-image gallery; loadPic reads "url" by index.
	 */
	private List<Map<String, Object>> listSmallImages;
	private List<Map<String, Object>> listWeiBos;
	/**
	 * Rows for the full-size gallery that clickPic hands to PicsActivity.
	 */
	private List<Map<String, Object>> listBigImages;
	/**
	 * Related-item rows, filled only by loadGetNewsHotNetData.
	 */
	private List<Map<String, Object>> listNewsHots;

	/**
	 * Video poster address from the detail response, used by loadVideo.
	 */
	private String videoImage;

	// 其他页面
	private String type;
	/**
	 * Intent values; clickWeibo and clickNewsHot change the bundle, but these fields are set only
	 * in getIntentData.
	 */
	private String detail_show_type;
	private String weibo_type;
	private String color_number;
	private String read;
	private String id;
	private String keyword;
	private String high_light;
	private String url;
	/**
	 * wapLink is what SMS copy and sharing use; webLink is what clickWebLink and layout 3 open.
	 */
	private String wapLink;
	private String webLink;
	/**
	 * Fixed to "none" in initLoading and put into the templates of charts that are turned off.
	 */
	private String display;
	/**
	 * Placeholder image URL written into every template image slot.
	 */
	private String default_pic;
	private String damage_pic;
	private String more;

	// 加载地市参数
	private String province;

	/**
	 * WebView内部类 主要是为了实现WebView不跳转系统默认浏览器而加入
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView, and returning true tells WebView the app
			// handled the navigation.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown at each page start; onPageFinished hides it after a delay through the gone
			// runnable.
			initVisble(R.id.progress, TAG.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView wv, String url) {
			// Hides the progress bar later and asks the page's script to start its loading calls.
			timeHandler.postDelayed(gone, Constants.DELAYTIME);

			// 加入加载事件
			load();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 证书无效时不继续加载
			handler.cancel();
		}
	}

	/**
	 * WebChromeClient内部类 处理进度、全屏视频与页面对话框
	 */
	class MyChromeClient extends WebChromeClient {
		private Bitmap xdefaltvideo;
		private View xprogressvideo;

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// progress runs from 0 to 100 and is passed straight to the progress bar.
			setProgressBar(R.id.progress, progress);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Full-screen video forces landscape and hides webView. If a custom view is already
			// shown, the new one is refused at once through its callback; otherwise it goes into
			// videoView and its callback is kept.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			CommonManager.initVisble(webView, getTag(TAG.GONE));
			if (xCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				videoView.addView(view);
				xCustomView = view;
				xCustomViewCallback = callback;
				CommonManager.initVisble(videoView, getTag(TAG.VISIBLE));
				initVisble(R.id.detail, TAG.GONE);
			}
		}

		@Override
		public void onHideCustomView() {
			if (xCustomView != null) {
				// Reverses onShowCustomView: portrait again, the view removed, and xCustomView
				// cleared so the next request is accepted.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				xCustomView.setVisibility(View.GONE);
				videoView.removeView(xCustomView);
				xCustomView = null;
				CommonManager.initVisble(videoView, getTag(TAG.GONE));
				xCustomViewCallback.onCustomViewHidden();
				initVisble(R.id.detail, TAG.VISIBLE);
				CommonManager.initVisble(webView, getTag(TAG.VISIBLE));
			}
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			if (xdefaltvideo == null) {
				// Decoded on first request and kept for the life of this client.
				xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
			}
			return xdefaltvideo;
		}

		/**
		 * console提供在webkit上的javascript日志功能。 为JavaScript调试提供了支持。
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Any console message from the page closes the refresh indicator, whatever its level.
			pullToRefreshComplete();

			return super.onConsoleMessage(consoleMessage);
		}

		/**
		 * 处理javascript中的alert
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// 记录alert内容并直接确认
			CommonManager.e(message);
			result.confirm();
			// Returning true means WebView shows no dialog; confirm lets the page's script go on.
			return true;
		}
	}

	/**
	 * 使用系统默认下载器下载
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// The download address is handed to an ACTION_VIEW intent, started with this page's
			// intentBundle, so another app handles the download.
			Uri uri = Uri.parse(url);
			Intent intent = CommonManager.getIntent(Intent.ACTION_VIEW, uri);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("context", context);
			map.put("intent", intent);
			map.put("intentBundle", intentBundle);
			CommonManager.startActivity(map);
		}
	}
}
