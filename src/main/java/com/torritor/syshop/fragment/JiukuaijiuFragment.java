/*
 * Shows a paged list of goods fetched from the server, with pull-to-refresh and load-more.
 * initData starts NamesThread for page 1 behind a progress dialog; refresh and load-more start
 * their own threads, which build the same category request, POST it and post the reply or a
 * failure code to mHandler. The handler runs on the main thread, parses the reply, and either
 * replaces or appends goodList before updating the list and its load-more state. page, maxPage and
 * maxtime are shared between the worker threads and the handler, and MyAdapter reads the goodList
 * field directly.
 */
package com.torritor.syshop.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torritor.syshop.R;
import com.torritor.syshop.WebActivity;
import com.torritor.syshop.XListView;
import com.torritor.syshop.base.BaseFragment;
import com.torritor.syshop.model.GoodsInfo;
import com.torritor.syshop.utils.CustomProgressDialog;
import com.torritor.syshop.utils.HttpConBase;
import com.torritor.syshop.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import lanrira.imagelazyload.ImageDownloader;
import lanrira.imagelazyload.OnImageDownload;

public class JiukuaijiuFragment extends BaseFragment {

	/**
	 * List with refresh and load-more callbacks; positions include one slot before the goods and
	 * one after.
	 */
	private XListView listView;
	/**
	 * Holds GoodsInfo objects. A refresh replaces it and load-more appends to it, so the adapter
	 * must always read the field rather than a copy.
	 */
	private List<Object> goodList;
	/**
	 * Holds only the latest next-page batch before it is appended to goodList.
	 */
	private List<Object> ziList;
	/**
	 * Last page requested. It is reset to 1 by a refresh, incremented before a load-more request,
	 * and stepped back when a load-more fails.
	 */
	private int page = 1;
	/**
	 * page_total from the most recent reply; load-more stays enabled only while page is below it.
	 */
	private int maxPage = 0;
	/**
	 * Start time of the first item in goodList, sent as timestamp with next-page requests;
	 * first-page requests send it empty.
	 */
	String maxtime = "";
	MyAdapter adapter;
	// --------图片加载--------
	ImageDownloader mDownloader;
	// --------图片加载--------
	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle saveInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment1, null);
		listView = view.findViewById(R.id.listView);
		return view;
	}

	@Override
	public void initListener() {
		// Neither callback touches the network on the main thread. Refresh replies use codes 0 and
		// 4, load-more replies use 2 and 3, and any thrown exception sends 1.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// 下拉刷新
				new Thread(new Runnable() {
					public void run() {
						if (getNetConnection()) {
							try {
								// Reset before sending, so the handler and any later load-more
								// count from page 1 again.
								page = 1;
								// -------发送请求---------
								JSONObject json = new JSONObject();
								json.put("userid", "");
								json.put("gender", "");
								json.put("category_type", "1");
								json.put("category_id", "1");
								json.put("page", "1");
								json.put("page_size", "10");
								json.put("timestamp", "");
								setPublicfragment("category", json,
										getActivity());
								// Blocking POST; a network or JSON failure lands in the catch and
								// becomes message 1.
								String jsonData = HttpConBase
										.getJsonByPost(
												getResources().getString(
														R.string.appurl),
												json.toString(), "utf-8");
								Message msg = Message.obtain();
								msg.what = 0;
								msg.obj = jsonData;
								mHandler.sendMessage(msg);
								// -------发送请求---------
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(1);
							}
						} else {
							mHandler.sendEmptyMessage(4);
						}
					}
				}).start();
			}

			@Override
			public void onLoadMore() {
				// A request is started only when getProgressState() is true; otherwise nothing is
				// sent here.
				if(listView.getProgressState()){
				new Thread(new Runnable() {
					public void run() {
						if (getNetConnection()) {
							try {
								// Incremented before sending, so going from page 1 sends page 2;
								// message 1 steps it back so the same page is retried next time.
								page++;
								// -------发送请求---------
								JSONObject json = new JSONObject();
								json.put("userid", "");
								json.put("gender", "");
								json.put("category_type", "1");
								json.put("category_id", "1");
								json.put("page", page);
								json.put("page_size", "10");
								json.put("timestamp", maxtime);
								setPublicfragment("category", json,
										getActivity());
								String jsonData = HttpConBase
										.getJsonByPost(
												getResources().getString(
														R.string.appurl),
												json.toString(), "utf-8");
								Message msg = Message.obtain();
								msg.what = 2;
								msg.obj = jsonData;
								mHandler.sendMessage(msg);
								// -------发送请求---------
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(1);
							}
						} else {
							mHandler.sendEmptyMessage(3);
						}
					}
				}).start();
				}

			}
		});
		// 点击每个item触发的事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Skips the leading slot (0) and the trailing slot (goodList.size() + 1). With 10
				// goods, taps at 1..10 map to indexes 0..9.
				if (arg2 != goodList.size() + 1) {
					if (arg2 > 0) {
						GoodsInfo mGoodsInfo = (GoodsInfo) goodList
								.get(arg2 - 1);
						// Opens the item's click URL in WebActivity with type "2".
						Intent intent = new Intent(getActivity(),WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getClick_url());
						intent.putExtra("type", "2");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				}
			}
		});
	}

	@Override
	public void initData() {

		// Created before any request, so the adapter and handler never see a null list.
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		// ---------判断网络是否可用---------
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(), "正在下载数据中...");
			new NamesThread().start();
		} else {
			// Offline start: an empty adapter is attached and load-more is disabled until a
			// successful refresh turns it back on.
			adapter = new MyAdapter(getActivity());
			listView.setAdapter(adapter);
			Toast.makeText(getActivity(), "您的网络连接错误，请检查更新！", Toast.LENGTH_SHORT)
					.show();
			listView.setPullLoadEnable(false);
		}
		// ---------判断网络是否可用---------
	}

	/**
	 * Handles 0 (first page), 1 (request failed), 2 (next page), 3 (load-more while offline) and 4
	 * (refresh while offline).
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment detaches are dropped, because toasts and
			// resources need the activity.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				try {
					String strResult = (String) msg.obj;
					JSONObject mJSONObject = new JSONObject(strResult);
					String error_code = mJSONObject.getString("error_code");
					// page_total is parsed before error_code is checked, so a missing or
					// non-numeric value goes to the catch below and shows the error toast.
					maxPage = Integer.parseInt(mJSONObject
							.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String goods = mJSONObject.getString("goods");
						goodList.clear();
						try {
							// If parsing fails, goodList stays as the cleared list, so the "no
							// goods" toast is shown.
							goodList = ParseJsonCommon.parseJsonData(
									goods, GoodsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A fresh adapter is made on each refresh; it reads goodList, which was
						// reassigned just above.
						adapter = new MyAdapter(getActivity());
						if (goodList.size() > 0) {
							GoodsInfo ggInfo = (GoodsInfo) goodList.get(0);
							maxtime = ggInfo.getStart_time();
						} else {
							Toast.makeText(getActivity(), "暂时没有可购买的商品!",
									Toast.LENGTH_SHORT).show();
						}
						listView.setBackgroundColor(getActivity()
								.getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// For example, page_total 3 enables load-more, while 1 or 0 disables it.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						page = 1;
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					page = 1;
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				} finally {
					// Closes the dialog from initData whatever the outcome; on a refresh there may
					// be no dialog open.
					CustomProgressDialog.stopProgressDialog();
				}
			}

			if (msg.what == 1) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "服务器错误!",
						Toast.LENGTH_SHORT).show();
				// Rolls back one page after a failed load-more, for example 3 becomes 2 so the
				// next pull asks for 3 again; page 1 is left alone.
				if (page > 1) {
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}

			if (msg.what == 2) {
				try {
					String strResult = (String) msg.obj;
					JSONObject mJSONObject = new JSONObject(strResult);
					String error_code = mJSONObject.getString("error_code");
					maxPage = Integer.parseInt(mJSONObject
							.getString("page_total"));
					if (error_code.equals("0000")) {
						// With 3 pages in total, loading page 3 sets page >= maxPage and hides
						// load-more.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = mJSONObject.getString("goods");
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(
									goods, GoodsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The existing adapter is notified instead of replaced, because it reads
						// the same goodList that now has the new batch at its end.
						goodList.addAll(ziList);
						// goodList.get(0) is still the first item of the first page, so maxtime
						// normally keeps the same value.
						if (goodList.size() > 0) {
							GoodsInfo ggInfo = (GoodsInfo) goodList.get(0);
							maxtime = ggInfo.getStart_time();
						}
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						if (page > 1) {
							page = page - 1;
							if (page > 1) {
								page = page - 1;
							}
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}

			// Offline load-more only stops the footer; page was not incremented, because that
			// happens only in the connected branch.
			if (msg.what == 3) {
				listView.stopLoadMore();
			}
			if (msg.what == 4) {
				Toast.makeText(getActivity(), "您的网络不给力，请检查更新!",
						Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
		};
	};

	// -----这个线程用来发送http请求---------------
	private class NamesThread extends Thread {
		/**
		 * Sends the same page-1 request as a pull refresh, so its reply takes the message 0 path.
		 */
		public void run() {
			super.run();
			try {
				// -------发送请求---------
				JSONObject json = new JSONObject();
				json.put("userid", "");
				json.put("gender", "");
				json.put("category_type", "1");
				json.put("category_id", "1");
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				setPublicfragment("category", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				mHandler.sendMessage(msg);
				// -------发送请求---------
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1);
				listView.stopRefresh();
			}
		};
	};

	// -------列表项控件----------
	class GoodHodler {
		TextView tv_xiaoliang;// 销量
		TextView tv_zhekou;// 折扣
		ImageView good_img;// 商品图片
		TextView good_title;// 商品标题
		TextView goods_desc;// 商品描述
		TextView goods_ori_price;// 商品原价
		TextView goods_discount_price;// 商品现价
		ImageButton iv_button;
	}

	/**
	 * 自定义适配器
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		/**
		 * The inflater comes from the context passed in, which is the host activity.
		 */
		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			// Reads the goodList field on each call, so it follows whichever list the handler last
			// assigned.
			return goodList.size();
		}

		@Override
		public Object getItem(int position) {
			return goodList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodHodler holder;
			// 异步获取图片
			if (mDownloader == null) {
				// One downloader is shared by all rows and created on the first getView call.
				mDownloader = new ImageDownloader();
			}
			// A view with no holder tag is inflated fresh instead of being reused.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = inflater.inflate(R.layout.layout_main_item, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			} else {
				holder = (GoodHodler) convertView.getTag();
			}
			// Child views are looked up again on every call, including for recycled rows.
			holder.tv_xiaoliang = convertView
					.findViewById(R.id.tv_chengji);
			holder.tv_zhekou = convertView
					.findViewById(R.id.tv_zhekou);
			holder.good_img = convertView
					.findViewById(R.id.good_img);
			holder.good_title = convertView
					.findViewById(R.id.good_Title);
			holder.goods_desc = convertView
					.findViewById(R.id.goods_desc);
			holder.goods_ori_price = convertView
					.findViewById(R.id.goods_ori_price);
			holder.goods_discount_price = convertView
					.findViewById(R.id.goods_discount_price);
			// Strikes through the original price, with anti-aliasing.
			holder.goods_ori_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			GoodsInfo goodsInfo = (GoodsInfo) goodList.get(position);
			holder.good_title.setText(goodsInfo.getGoods_title());
			// The image URL is stored as the tag so the download callback can find this view
			// again; the placeholder shows until then.
			holder.good_img.setTag(goodsInfo.getGoods_image());
			holder.good_img.setImageResource(R.drawable.picture);
			holder.tv_zhekou.setText(goodsInfo.getGoods_discount() + "折");
			holder.tv_xiaoliang.setText("已售" + goodsInfo.getSold_quantity()
					+ "件");
			holder.goods_desc.setText(goodsInfo.getGoods_desc());
			holder.goods_discount_price.setText("￥"
					+ goodsInfo.getGoods_discount_price());
			holder.goods_ori_price.setText("￥" + goodsInfo.getGoods_ori_price());
			// 异步加载图片，以图片地址作为tag找回对应的控件
			mDownloader.imageDownload(goodsInfo.getGoods_image(),
					holder.good_img, "/yiqi/tiantianwuzhe", getActivity(),
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url,
								ImageView mimageView) {
							// 局部更新 写法
							ImageView imageView = listView
									.findViewWithTag(c_url);
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
								// Clears the tag so a later callback for the same URL cannot match
								// this view again.
								imageView.setTag("");
							}

						}
					});
			return convertView;
		}
	}

	/**
	 * Left empty; taps on goods are handled by the list's item listener instead.
	 */
	@Override
	public void processClick(View v) {
		
	}
}
