/*
 * Loads a paged list of goods from the app URL and shows it in an XListView with pull-to-refresh
 * and pull-to-load-more. Worker threads build a JSON request for category type 1 and id 2, post
 * it, and hand the response string to mHandler with a code in msg.what. mHandler then parses it on
 * the main thread, replacing or extending goodList, which MyAdapter reads directly. The fields
 * page, maxPage and maxtime are shared between the worker threads and the handler. listView, set
 * in initView, must exist before initListener or initData runs.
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

public class ShijiukuaijiuFragment extends BaseFragment {
	private XListView listView;
	ImageDownloader mDownloader;
	/**
	 * Holds GoodsInfo objects typed as Object; rows read from this list, so it is only changed on
	 * the main thread inside mHandler.
	 */
	private List<Object> goodList;
	/**
	 * Holds only the most recent load-more page before it is appended to goodList.
	 */
	private List<Object> ziList;
	MyAdapter adapter;
	/**
	 * One-based number of the last requested page; onLoadMore raises it before sending, and the
	 * handler's failure paths lower it again.
	 */
	private int page = 1;
	/**
	 * Taken from page_total in each response; it decides whether pull-to-load stays enabled.
	 */
	private int maxPage = 0;
	/**
	 * Start time of goodList's first item, sent as timestamp with load-more requests; refresh and
	 * the first load send an empty value instead.
	 */
	String maxtime = "";

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.layout_fragment2, null);
		listView = view.findViewById(R.id.listView);
		return view;
	}

	@Override
	public void initListener() {
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The post returns the response string directly, so it runs off the main thread
				// and reports back only through mHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (getNetConnection()) {
							try {
								// Reset here so that a load-more after this refresh asks for page
								// 2.
								page = 1;
								JSONObject json = new JSONObject();
								json.put("userid", "");
								json.put("gender", "");
								json.put("category_type", "1");
								json.put("category_id", "2");
								json.put("page", "1");
								json.put("page_size", "10");
								json.put("timestamp", "");
								// Called before json.toString(), so anything it puts into json is
								// part of the posted body.
								setPublicfragment("category", json, getActivity());
								String jsonData = HttpConBase.getJsonByPost(
										getResources().getString(R.string.appurl),
										json.toString(), "utf-8");
								Message msg = Message.obtain();
								msg.what = 0;
								msg.obj = jsonData;
								mHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(1);
							}
						} else {
							// Code 4 only shows a toast and closes the refresh header.
							mHandler.sendEmptyMessage(4);
						}
					}
				}).start();

			}

			@Override
			public void onLoadMore() {
				// A request starts only when getProgressState returns true.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// The increment happens only when connected, so a code-3 reply
									// leaves page unchanged; e.g. page 1 becomes 2 here and goes
									// back to 1 if code 1 follows.
									page = page + 1;
									JSONObject json = new JSONObject();
									json.put("userid", "");
									json.put("gender", "");
									json.put("category_type", "1");
									json.put("category_id", "2");
									json.put("page", page);
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									setPublicfragment("category", json, getActivity());
									String jsonData = HttpConBase.getJsonByPost(
											getResources().getString(
													R.string.appurl), json.toString(),
											"utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(1);
								}
							} else {
								// Code 3 just closes the load-more footer.
								mHandler.sendEmptyMessage(3);
							}
						}
					}).start();
				}

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are shifted by one header row; with 10 goods, position 1 maps to
				// index 0 and position 11 (the footer) is ignored.
				if (position == goodList.size() + 1)
					return;
				if (position > 0) {
					GoodsInfo mGoodsInfo = (GoodsInfo) goodList
							.get(position - 1);
					Intent intent = new Intent(getActivity(),
							WebActivity.class);
					intent.putExtra("url", mGoodsInfo.getClick_url());
					intent.putExtra("type", "2");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
			}
		});
	}

	@Override
	public void initData() {

		// Both lists exist before any request, so the adapter can count rows even when starting
		// offline.
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		// When online, a progress dialog stays up until the handler processes code 0 or 1. When
		// offline, an empty adapter is set and loading more is switched off.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(), "正在下载数据中...");
			new NamesThread().start();
		} else {
			adapter = new MyAdapter(getActivity());
			listView.setAdapter(adapter);
			Toast.makeText(getActivity(), "您的网络连接错误，请检查更新！", Toast.LENGTH_SHORT).show();
			listView.setPullLoadEnable(false);
		}

	}
	
	@Override
	public void processClick(View v) {

	}

	// 0: first page loaded, 1: request failed, 2: next page loaded,
	// 3: no network on load more, 4: no network on refresh
	private Handler mHandler = new Handler(){
		

		@Override
		public void handleMessage(Message msg) {
			// Late messages after the fragment has detached are dropped, since toasts and
			// resources below need the activity.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				try {
					String strResult = (String) msg.obj;
					JSONObject mJSONObject = new JSONObject(strResult);
					String error_code = mJSONObject.getString("error_code");
					// page_total is read before error_code is checked; if it is missing or not
					// numeric, the catch below treats the reply as a data error.
					maxPage = Integer.parseInt(mJSONObject.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String goods = mJSONObject.getString("goods");
						goodList.clear();

						try {
							// If parsing throws, goodList stays the cleared list, and the
							// empty-list toast below is shown.
							goodList = ParseJsonCommon.parseJsonData(goods,
									GoodsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (goodList.size() > 0) {
							GoodsInfo ggInfo = (GoodsInfo) goodList.get(0);
							maxtime = ggInfo.getStart_time();
						}else{
							Toast.makeText(getActivity(), "暂时没有可购买的商品!", Toast.LENGTH_SHORT).show();
						}
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						adapter = new MyAdapter(getActivity());
						listView.setAdapter(adapter);
						// Loading more is offered only when there are further pages, e.g.
						// page_total 3 enables it and 1 disables it.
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
					Toast.makeText(getActivity(),
							"数据返回错误!", Toast.LENGTH_SHORT)
							.show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				} finally {
					// Runs for every code-0 outcome, so the first-load dialog always closes here.
					CustomProgressDialog.stopProgressDialog();
				}
			}
			// Code 1 is shared by refresh, first-load and load-more failures.
			if (msg.what == 1) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "服务器错误!",
						Toast.LENGTH_SHORT).show();
				// Page steps back only above 1, e.g. a failed request for page 3 leaves page at 2,
				// while a refresh stays at 1.
				if (page > 1)
					page = page - 1;
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			if (msg.what == 2) {
				try {
					String strResult = (String) msg.obj;
					JSONObject mJSONObject = new JSONObject(strResult);
					String error_code = mJSONObject.getString("error_code");
					maxPage = Integer.parseInt(mJSONObject.getString("page_total"));
					if (error_code.equals("0000")) {
						// Once the page just received reaches page_total, further loading is
						// switched off, e.g. page 3 of 3.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = mJSONObject.getString("goods");
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,
									GoodsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// New items are appended, and maxtime is recomputed from index 0, which is
						// still the first item of the first page.
						goodList.addAll(ziList);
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
						// On an error code, page drops by up to two but not below 1: page 3
						// becomes 1, and page 2 becomes 1.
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
					// An exception here lowers page by just one step.
					if (page > 1)
						page = page - 1;
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			if (msg.what == 3) {
				listView.stopLoadMore();
			}
			if (msg.what == 4) {
				Toast
						.makeText(getActivity(), "您的网络不给力，请检查更新!",
								Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}

		}
	};
	/**
	 * Every method reads the outer goodList field at call time, so reassigning it in mHandler is
	 * seen on the next layout.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Created on first use and then shared by every row.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			GoodHodler holder = null;
			// Rows without a holder tag are inflated fresh; the child views are looked up again on
			// every call, even for recycled rows.
			if (convertView == null || convertView.getTag() == null) {

				convertView = inflater.inflate(R.layout.layout_main_item, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			} else {
				holder = (GoodHodler) convertView.getTag();
			}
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

			// The original price is drawn struck through, next to the discount price.
			holder.goods_ori_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			GoodsInfo goodsInfo = (GoodsInfo) goodList.get(position);
			holder.good_title.setText(goodsInfo.getGoods_title());
			// The image view is tagged with its URL and given a placeholder. This lets the
			// download callback find the view still showing this item, so a recycled row with a
			// different tag keeps its placeholder.
			holder.good_img.setTag(goodsInfo.getGoods_image());
			holder.good_img.setImageResource(R.drawable.picture);
			holder.tv_zhekou.setText(goodsInfo.getGoods_discount() + "折");
			holder.tv_xiaoliang.setText("已售" + goodsInfo.getSold_quantity() + "件");
			holder.goods_desc.setText(goodsInfo.getGoods_desc());
			holder.goods_discount_price.setText("￥"
					+ goodsInfo.getGoods_discount_price());
			holder.goods_ori_price.setText("￥"
					+ goodsInfo.getGoods_ori_price());
			mDownloader.imageDownload(goodsInfo.getGoods_image(),
					holder.good_img, "/yiqi/tiantianwuzhe", getActivity(),
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String c_url, ImageView mimageView) {
							// The bitmap goes to whichever view in the list currently carries this
							// URL as its tag, not to the passed view. The tag is then cleared so
							// later lookups for the same URL skip it.
							ImageView imageView = listView
									.findViewWithTag(c_url);
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
								imageView.setTag("");
							}
						}
					});
			return convertView;
		}
	}

	/**
	 * Cached as the row's tag; iv_button is never assigned in this fragment.
	 */
	class GoodHodler {
		TextView good_title;
		TextView tv_xiaoliang;
		TextView tv_zhekou;
		ImageView good_img;
		TextView goods_desc;
		TextView goods_ori_price;
		TextView goods_discount_price;
		ImageButton iv_button;
	}

	/**
	 * Performs the initial load with the same request as a refresh, reporting code 0 on a response
	 * or code 1 on any exception.
	 */
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			String jsonData;
			try {
				JSONObject json = new JSONObject();
				json.put("userid", "");
				json.put("gender", "");
				json.put("category_type", "1");
  			    json.put("category_id", "2");
			    json.put("page", "1");
			    json.put("page_size", "10");
			    json.put("timestamp", "");
				setPublicfragment("category", json, getActivity());
				jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1);
				listView.stopRefresh();
			}
		}
	}
	
}
