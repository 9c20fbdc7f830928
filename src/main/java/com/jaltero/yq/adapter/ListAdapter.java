/*
 * Binds a list of string-valued maps to ListView rows, with each row's layout chosen by the map's
 * "list_show_type". getView inflates or reuses a row and caches its child views in a Holder. It
 * then fills whichever children that layout has from the map: shape colors parsed from
 * "colorNumber", texts, flag icons, a radio button and a click button. A read marker and a
 * progress bar animate once, after which the adapter writes "read" = "1" back into the same map so
 * later binds draw them without animation. Button clicks are passed on, with the row's title, to
 * the listener set through setOnAdapterClickListener.
 */
package com.jaltero.yq.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.wj.manager.CommonManager;
import com.wj.manager.HtmlManager;
import com.jaltero.yq.R;
import com.jaltero.yq.unit.Constants;

import java.util.List;
import java.util.Map;

public class ListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds the very list passed to the constructor, setList or addList rather than a copy, and
	 * getView writes "read" back into its maps, so the caller sees those changes.
	 */
	private List<Map<String, Object>> list;
	private Boolean add = true;
	/**
	 * May be null, in which case button clicks are ignored.
	 */
	private OnAdapterClickListener onAdapterClickListener;
	private ObjectAnimator mAnim;

	public ListAdapter(Context context, List<Map<String, Object>> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		// Gives 0 for both a null and an empty list, so an adapter built without data shows no
		// rows.
		return CommonManager.isNotEmpty(list) ? list.size() : 0;
	}

	public Object getItem(int position) {
		// Returns null only when the list itself is null; otherwise the map at that position is
		// handed out directly.
		return list == null ? null : list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		// The type is read as a String and turned into an int. ListView expects view types from 0
		// to getViewTypeCount() - 1, so every "list_show_type" must lie within 0..99.
		String type = (String) list.get(position).get("list_show_type");
		return CommonManager.toInt(type);
	}

	public int getViewTypeCount() {
		// 100 view types leave room for every type handled in getView, the highest being 57, and
		// recycling keeps each type's rows apart.
		return 100;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int list_show_type = getItemViewType(position);
		Holder holder;
		// ListView only hands back a convertView made for the same view type, so the cached Holder
		// matches this row's layout.
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			// Several types share a layout: types 1 and 56, and any type not listed, use
			// list_item0, while types 3, 11 and 15 all use list_item3.
			if (list_show_type == 1) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item0, null);
			} else if (list_show_type == 2) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item2, null);
			} else if (list_show_type == 3) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item3, null);
			} else if (list_show_type == 6) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item6, null);
			} else if (list_show_type == 9) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item9, null);
			} else if (list_show_type == 10) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item10, null);
			} else if (list_show_type == 11) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item3, null);
			} else if (list_show_type == 13) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item13, null);
			} else if (list_show_type == 15) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item3, null);
			} else if (list_show_type == 16) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item16, null);
			} else if (list_show_type == 51) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item51, null);
			} else if (list_show_type == 52) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item52, null);
			} else if (list_show_type == 54) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item54, null);
			} else if (list_show_type == 56) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item0, null);
			} else if (list_show_type == 57) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item57, null);
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item0, null);
			}
			// The Holder is built once per inflated view and stored as its tag, so later binds of
			// the recycled view skip every findViewById lookup.
			holder = new Holder(convertView);
			convertView.setTag(holder);
		}
		// The row is bound only when its map is non-empty.
		Map<String, Object> map = list.get(position);
		if (CommonManager.isNotEmpty(map)) {
			// Every value is cast to String, so a map holding any other type under one of these
			// keys would throw ClassCastException here.
			final String id = (String) map.get("id");
			final String read = (String) map.get("read");
			String check = (String) map.get("check");
			String colorNumber = (String) map.get("colorNumber");
			String titleTag = (String) map.get("titleTag");
			final String title = (String) map.get("title");
			String appendStrInfo = (String) map.get("appendStrInfo");
			String isLiteralImg = (String) map.get("isLiteralImg");
			String isImg = (String) map.get("isImg");
			String isVideoFlag = (String) map.get("isVideoFlag");
			String isImgs = (String) map.get("isImgs");
			String isXbwpImg = (String) map.get("isXbwpImg");
			String isMapIsImg = (String) map.get("isMapIsImg");
			String isWeiBoImg = (String) map.get("isWeiBoImg");
			String isChartStatisticsIsImg = (String) map
					.get("isChartStatisticsIsImg");
			String num_str = (String) map.get("num_str");
			String num_str2 = (String) map.get("num_str2");
			String num_str3 = (String) map.get("num_str3");
			String num_str3_old = (String) map.get("num_str3_old");
			String radio = (String) map.get("radio");

			// Each color step sets this gray first, so a recycled row never keeps the previous
			// row's color when "colorNumber" is empty or cannot be parsed.
			int color_default = R.color.wj_gray9;

			if (holder.ring != null) {
				// 设置背景
				GradientDrawable shape = (GradientDrawable) holder.ring
						.getBackground();
				if (shape != null) {
					// 默认颜色
					shape.setStroke(CommonManager.dp2px(1), context
							.getResources().getColor(color_default));
					// 解析新的颜色
					if (CommonManager.isNotEmpty(colorNumber)) {
						// Color.parseColor throws IllegalArgumentException for a string it can't
						// read, such as "blue2"; the catch then leaves the gray stroke, while
						// "#3366FF" replaces it.
						try {
							shape.setStroke(CommonManager.dp2px(1),
									Color.parseColor(colorNumber));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (holder.circle != null) {
				// The marker is shown when the row is already marked read or when its id is queued
				// in the read list.
				if (CommonManager.toInt(read) == 1
						|| CommonManager.isInReadList(id)) {
					// 设置背景
					GradientDrawable gd = (GradientDrawable) holder.circle
							.getBackground();
					if (gd != null) {
						// 默认颜色
						gd.setColor(context.getResources().getColor(
								color_default));
						// 解析新的颜色
						if (CommonManager.isNotEmpty(colorNumber)) {
							try {
								gd.setColor(Color.parseColor(colorNumber));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// On the first bind after the id was queued, the id is taken out of the queue
					// and "read" is stored as "1". The dot grows from scale 0 to 1 on both axes
					// over DELAYTIME, and later binds only hit the read check above and show the
					// dot still.
					if (CommonManager.isInReadList(id)) {
						CommonManager.removeReadList(id);
						map.put("read", "1");
						list.set(position, map);

						// 添加动画
						mAnim = new ObjectAnimator();
						mAnim = ObjectAnimator.ofFloat(holder.circle, "scaleX",
								0f, 1f).setDuration(Constants.DELAYTIME);
						mAnim.start();
						mAnim = new ObjectAnimator();
						mAnim = ObjectAnimator.ofFloat(holder.circle, "scaleY",
								0f, 1f).setDuration(Constants.DELAYTIME);
						mAnim.start();
					}
					holder.circle.setVisibility(View.VISIBLE);
				} else {
					// Hiding it is needed because a recycled row may still show the previous row's
					// marker.
					holder.circle.setVisibility(View.GONE);
				}
			}
			if (holder.rectangle_ring != null) {
				// 设置背景
				GradientDrawable g_rectangle_ring = (GradientDrawable) holder.rectangle_ring
						.getBackground();
				if (g_rectangle_ring != null) {
					// 默认颜色
					g_rectangle_ring.setStroke(CommonManager.dp2px(1), context
							.getResources().getColor(color_default));
					// 解析新的颜色
					if (CommonManager.isNotEmpty(colorNumber)) {
						try {
							g_rectangle_ring.setStroke(CommonManager.dp2px(1),
									Color.parseColor(colorNumber));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (holder.rectangle_half_circle != null) {
				// 设置背景
				GradientDrawable shape = (GradientDrawable) holder.rectangle_half_circle
						.getBackground();
				if (shape != null) {
					// 默认颜色
					shape.setColor(context.getResources().getColor(color_default));
					// 解析新的颜色
					if (CommonManager.isNotEmpty(colorNumber)) {
						try {
							shape.setColor(Color.parseColor(colorNumber));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (holder.progress_rectangle_ring != null) {
				// 设置背景
				GradientDrawable shape = (GradientDrawable) holder.progress_rectangle_ring
						.getBackground();
				if (shape != null) {
					// 默认颜色
					shape.setStroke(CommonManager.dp2px(1), context
							.getResources().getColor(color_default));
					// 解析新的颜色
					if (CommonManager.isNotEmpty(colorNumber)) {
						try {
							shape.setStroke(CommonManager.dp2px(1),
									Color.parseColor(colorNumber));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (holder.progress_rectangle_circle != null) {
				// 设置背景
				GradientDrawable shape = (GradientDrawable) holder.progress_rectangle_circle
						.getBackground();
				if (shape != null) {
					// 默认颜色
					shape.setColor(context.getResources().getColor(color_default));
					// 解析新的颜色
					if (CommonManager.isNotEmpty(colorNumber)) {
						try {
							shape.setColor(Color.parseColor(colorNumber));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Both values are percentages: for num_str3 "45" and num_str3_old "20" the bar is
				// scaled from 0.2 to 0.45 of its width.
				float scale = CommonManager.toFloat(num_str3) / 100;
				float oldScale = CommonManager.toFloat(num_str3_old) / 100;
				// The pivot sits on the left edge, halfway down, so the bar stretches to the right
				// instead of from its center.
				ViewHelper.setPivotX(holder.progress_rectangle_circle, 0);
				ViewHelper.setPivotY(holder.progress_rectangle_circle,
						holder.progress_rectangle_circle.getHeight() / 2.0F);
				// An unread row animates once over DELAYTIME and is then marked read. This is the
				// same "read" key the marker branch above tests.
				if (CommonManager.toInt(read) == 0) {
					map.put("read", "1");
					list.set(position, map);

					mAnim = new ObjectAnimator();
					mAnim = ObjectAnimator.ofFloat(
							holder.progress_rectangle_circle, "scaleX", oldScale, scale);
					mAnim.setDuration(Constants.DELAYTIME);
					mAnim.start();
				} else {
					// A row already read gets a zero-length animator, which snaps the bar to its
					// final scale; a recycled view could otherwise keep another row's bar length.
					mAnim = new ObjectAnimator();
					mAnim = ObjectAnimator.ofFloat(
							holder.progress_rectangle_circle, "scaleX", oldScale, scale);
					mAnim.setDuration(0);
					mAnim.start();
				}
			}

			if (holder.title_tag != null) {
				// The tag takes the same color as the shapes, falling back to gray in the same
				// way.
				if (CommonManager.isNotEmpty(titleTag)) {
					CommonManager.setText(holder.title_tag, titleTag);
					holder.title_tag.setTextColor(context.getResources()
							.getColor(color_default));
					// 解析新的颜色
					if (CommonManager.isNotEmpty(colorNumber)) {
						try {
							holder.title_tag.setTextColor(Color
									.parseColor(colorNumber));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					holder.title_tag.setVisibility(View.VISIBLE);
				} else {
					holder.title_tag.setVisibility(View.GONE);
				}
			}

			if (holder.title != null) {
				if (CommonManager.isNotEmpty(title)) {
					// The title goes through HtmlManager before display, while the raw string is
					// what the button later sends as the keyword.
					holder.title.setText(HtmlManager.toHtmlCharSequence(title));
					holder.title.setVisibility(View.VISIBLE);
				} else {
					holder.title.setVisibility(View.GONE);
				}
			}

			if (holder.info != null) {
				if (CommonManager.isNotEmpty(appendStrInfo)) {
					holder.info.setText(appendStrInfo);
					holder.info.setVisibility(View.VISIBLE);
				} else {
					holder.info.setVisibility(View.GONE);
				}
			}

			if (holder.num != null) {
				// Missing counts show "0". The third count gets a percent sign, so "45" becomes
				// "45%" and an empty value "0%".
				if (CommonManager.isNotEmpty(num_str)) {
					holder.num.setText(num_str);
				} else {
					holder.num.setText("0");
				}
			}

			if (holder.num2 != null) {
				if (CommonManager.isNotEmpty(num_str2)) {
					holder.num2.setText(num_str2);
				} else {
					holder.num2.setText("0");
				}

				// 默认
				holder.num2.setTextColor(context.getResources().getColor(
						color_default));
				// 解析新的颜色
				if (CommonManager.isNotEmpty(colorNumber)) {
					try {
						holder.num2.setTextColor(Color.parseColor(colorNumber));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (holder.num3 != null) {
				if (CommonManager.isNotEmpty(num_str3)) {
					holder.num3.setText(num_str3 + "%");
				} else {
					holder.num3.setText("0%");
				}
				holder.num3.setTextColor(context.getResources().getColor(
						color_default));
				// 解析新的颜色
				if (CommonManager.isNotEmpty(colorNumber)) {
					try {
						holder.num3.setTextColor(Color.parseColor(colorNumber));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (holder.pic_text != null) {
				// Each icon is visible only when its flag converts to 1; any other value hides it,
				// which also clears icons left over from a recycled row.
				if (CommonManager.toInt(isLiteralImg) == 1) {
					holder.pic_text.setVisibility(View.VISIBLE);
				} else {
					holder.pic_text.setVisibility(View.GONE);
				}
			}
			if (holder.pic_pic != null) {
				if (CommonManager.toInt(isImg) == 1) {
					holder.pic_pic.setVisibility(View.VISIBLE);
				} else {
					holder.pic_pic.setVisibility(View.GONE);
				}
			}
			if (holder.pic_video != null) {
				if (CommonManager.toInt(isVideoFlag) == 1) {
					holder.pic_video.setVisibility(View.VISIBLE);
				} else {
					holder.pic_video.setVisibility(View.GONE);
				}
			}
			if (holder.pic_pics != null) {
				if (CommonManager.toInt(isImgs) == 1) {
					holder.pic_pics.setVisibility(View.VISIBLE);
				} else {
					holder.pic_pics.setVisibility(View.GONE);
				}
			}
			if (holder.pic_weiping != null) {
				if (CommonManager.toInt(isXbwpImg) == 1) {
					holder.pic_weiping.setVisibility(View.VISIBLE);
				} else {
					holder.pic_weiping.setVisibility(View.GONE);
				}
			}
			if (holder.pic_location != null) {
				if (CommonManager.toInt(isMapIsImg) == 1) {
					holder.pic_location.setVisibility(View.VISIBLE);
				} else {
					holder.pic_location.setVisibility(View.GONE);
				}
			}
			if (holder.pic_weibo != null) {
				if (CommonManager.toInt(isWeiBoImg) == 1) {
					holder.pic_weibo.setVisibility(View.VISIBLE);
				} else {
					holder.pic_weibo.setVisibility(View.GONE);
				}
			}
			if (holder.pic_chart != null) {
				if (CommonManager.toInt(isChartStatisticsIsImg) == 1) {
					holder.pic_chart.setVisibility(View.VISIBLE);
				} else {
					holder.pic_chart.setVisibility(View.GONE);
				}
			}
			if (holder.pic_layoput != null) {
				// The icon container is shown when any flag in this condition equals 1 and hidden
				// otherwise, so a row with none of these icons shows no empty strip.
				if (CommonManager.toInt(isLiteralImg) == 1
						|| CommonManager.toInt(isImg) == 1
						|| CommonManager.toInt(isVideoFlag) == 1
						|| CommonManager.toInt(isImgs) == 1
						|| CommonManager.toInt(isXbwpImg) == 1
						|| CommonManager.toInt(isWeiBoImg) == 1
						|| CommonManager.toInt(isChartStatisticsIsImg) == 1) {
					holder.pic_layoput.setVisibility(View.VISIBLE);
				} else {
					holder.pic_layoput.setVisibility(View.GONE);
				}
			}

			// The text is cleared when "radio" is empty, because a recycled radio button would
			// otherwise keep the previous row's label.
			if (CommonManager.isNotEmpty(radio)) {
				if (holder.radio != null) {
					holder.radio.setText(radio);
				}
			} else {
				if (holder.radio != null) {
					holder.radio.setText(null);
				}
			}

			if (holder.radio != null) {
				// The radio is checked only when "check" matches "1" as judged by
				// CommonManager.compare, and unchecked otherwise, so recycled rows don't keep an
				// old state.
				if (CommonManager.compare(check, "1")) {
					holder.radio.setChecked(true);
				} else {
					holder.radio.setChecked(false);
				}
			}

			if (holder.btn != null) {
				// The listener is replaced on every bind, so a recycled button reports this row's
				// title and not the one it was first built for.
				final String keyword = title;
				holder.btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onAdapterClickListener != null) {
							onAdapterClickListener.onClick(v, keyword);
						}
					}
				});
			}

			// Runs over the whole row only after all its children have been filled.
			CommonManager.changeFonts(convertView);
		}

		return convertView;
	}

	/**
	 * Looks up every child id any row layout may use; ids missing from the inflated layout are
	 * left null, which is why each bind step in getView checks for null first.
	 */
	private final class Holder {
		public ImageView ring;
		public ImageView circle;
		public RelativeLayout rectangle_ring;
		public ImageView rectangle_half_circle;
		public ImageView progress_rectangle_ring;
		public ImageView progress_rectangle_circle;
		public TextView title_tag;
		public TextView title;
		public TextView info;
		public LinearLayout pic_layoput;
		public ImageView pic_text;
		public ImageView pic_pic;
		public ImageView pic_video;
		public ImageView pic_pics;
		public ImageView pic_weiping;
		public ImageView pic_location;
		public ImageView pic_weibo;
		public ImageView pic_chart;
		public TextView num;
		public TextView num2;
		public TextView num3;
		public RadioButton radio;
		public Button btn;

		Holder(View convertView) {
			ring = (ImageView) convertView.findViewById(R.id.ring);
			circle = (ImageView) convertView.findViewById(R.id.circle);
			rectangle_ring = (RelativeLayout) convertView
					.findViewById(R.id.rectangle_ring);
			rectangle_half_circle = (ImageView) convertView
					.findViewById(R.id.rectangle_half_circle);
			progress_rectangle_ring = (ImageView) convertView
					.findViewById(R.id.progress_rectangle_ring);
			progress_rectangle_circle = (ImageView) convertView
					.findViewById(R.id.progress_rectangle_circle);
			title_tag = (TextView) convertView.findViewById(R.id.title_tag);
			title = (TextView) convertView.findViewById(R.id.title);
			info = (TextView) convertView.findViewById(R.id.info);
			pic_layoput = (LinearLayout) convertView
					.findViewById(R.id.pic_layoput);
			pic_text = (ImageView) convertView.findViewById(R.id.pic_text);
			pic_pic = (ImageView) convertView.findViewById(R.id.pic_pic);
			pic_video = (ImageView) convertView.findViewById(R.id.pic_video);
			pic_pics = (ImageView) convertView.findViewById(R.id.pic_pics);
			pic_weiping = (ImageView) convertView
					.findViewById(R.id.pic_weiping);
			pic_location = (ImageView) convertView
					.findViewById(R.id.pic_location);
			pic_weibo = (ImageView) convertView.findViewById(R.id.pic_weibo);
			pic_chart = (ImageView) convertView.findViewById(R.id.pic_chart);
			num = (TextView) convertView.findViewById(R.id.num);
			num2 = (TextView) convertView.findViewById(R.id.num2);
			num3 = (TextView) convertView.findViewById(R.id.num3);
			radio = (RadioButton) convertView.findViewById(R.id.radio);
			btn = (Button) convertView.findViewById(R.id.btn);
		}

	}

	public void addList(List<Map<String, Object>> l) {
		// New rows are appended when the current list has items; otherwise the adapter takes l
		// itself, even if it is null or empty. Nothing is redrawn here, so the caller must call
		// notifyDataSetChanged.
		if (CommonManager.isNotEmpty(list)) {
			if (CommonManager.isNotEmpty(l)) {
				list.addAll(l);
			}
		} else {
			list = l;
		}
	}

	/**
	 * Replaces the whole list reference; as with addList, the caller must call
	 * notifyDataSetChanged for the ListView to show it.
	 */
	public void setList(List<Map<String, Object>> list) {
		this.list = list;
	}

	public List<Map<String, Object>> getList() {
		return list;
	}

	public Boolean getAdd() {
		return add;
	}

	public void setAdd(Boolean add) {
		this.add = add;
	}

	/**
	 * Receives the clicked button and the title of the row it belongs to.
	 */
	public interface OnAdapterClickListener {
		public void onClick(View v, String keyword);
	}

	public void setOnAdapterClickListener(OnAdapterClickListener l) {
		this.onAdapterClickListener = l;
	}

}
