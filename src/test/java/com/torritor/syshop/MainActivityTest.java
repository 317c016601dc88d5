package com.torritor.syshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.torritor.syshop.model.GoodsInfo;
import com.torritor.syshop.utils.HttpConBase;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import lanrira.imagelazyload.ImageDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// 九块九 (category 1) as stubs/shop_server.py serves it: newest start_time first
	static final List<String> PAGE1 = Arrays.asList("指甲刀套装", "防滑衣架10个",
			"卡通笔袋", "厨房抹布3条", "硅胶折叠水杯", "手机支架", "保鲜袋100只", "收纳挂钩",
			"迷你风扇", "便携牙刷盒");
	/**
	 * The three goods the footer load appends after PAGE1, giving 13 in all.
	 */
	static final List<String> PAGE2 = Arrays.asList("数据线1米", "创意钥匙扣", "纯棉袜子5双装");
	/**
	 * Same directory the goods rows use for cached pictures, relative to external storage.
	 */
	static final String CACHE = "/yiqi/tiantianwuzhe";

	/**
	 * Polls up to 200 times. Each round sleeps 20ms of real time so background threads progress,
	 * then advances the main looper 50ms so posted UI work runs. The final assertion fails if the
	 * condition never held.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.call());
	}

	static XListView list(Activity activity) {
		return activity.findViewById(R.id.listView);
	}

	/**
	 * Counts only GoodsInfo items, so header, footer and a missing adapter add nothing; an empty
	 * result means no data has arrived.
	 */
	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof GoodsInfo) {
				titles.add(((GoodsInfo) adapter.getItem(i)).getGoods_title());
			}
		}
		return titles;
	}

	static MainActivity startWithFirstPage() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> titles(activity).equals(PAGE1));
		return activity;
	}

	/**
	 * The first y is ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE, 10ms apart at x
	 * 100. Example: 100, 200, 300, 400, 400 gives DOWN, three 100px moves, then UP without moving.
	 */
	private static void drag(XListView list, float... ys) {
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 100, ys[i], 0));
		}
	}

	/**
	 * The footer is the adapter's last position; getView returns that view, so performClick
	 * reaches its click listener.
	 */
	private static View footer(XListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void eachTabShowsItsCategory() throws Exception {
		final MainActivity activity = startWithFirstPage();
		activity.findViewById(R.id.tab_shijiukuaijiu).performClick();
		waitFor(() -> titles(activity).size() == 10
				&& titles(activity).get(0).equals("夏季凉拖"));
		activity.findViewById(R.id.tab_zhidemai).performClick();
		waitFor(() -> titles(activity).equals(Arrays.asList("空气炸锅", "电热水壶",
				"无线鼠标", "羽绒服", "不粘炒锅", "电动牙刷")));
		// leaving 值得买 before its answer comes
		activity.findViewById(R.id.tab_zhidemai).performClick();
		// Flushes the replace so the new fragment's request is under way before the next click
		// replaces it.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.findViewById(R.id.tab_jiukuaijiu).performClick();
		waitFor(() -> titles(activity).equals(PAGE1));
		// Lets the abandoned fragment's late answer arrive and its posted UI work run, so an
		// exception from it would surface in this test.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noNetworkShowsEmptyListAndToast() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// The active network is removed after create but before start and resume, so loading sees
		// no connection.
		shadowOf((ConnectivityManager) controller.get().getSystemService(
				Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的网络连接错误，请检查更新！", ShadowToast.getTextOfLatestToast());
		assertTrue(titles(controller.get()).isEmpty());
	}

	@Test
	public void loadMoreThroughFooterAppendsPageTwo() throws Exception {
		final MainActivity activity = startWithFirstPage();
		XListView list = list(activity);
		footer(list).performClick();
		// The progress flag rises as soon as the footer is tapped, before any answer.
		assertTrue(list.getProgressState());
		List<String> all = new ArrayList<String>(PAGE1);
		all.addAll(PAGE2);
		waitFor(() -> titles(activity).equals(all));
		assertFalse(list.getProgressState());
		// last page: the footer is gone and tapping it loads nothing more
		footer(list).performClick();
		assertFalse(list.getProgressState());
	}

	@Test
	public void failedLoadMoreStopsTheFooterAndKeepsThePage() throws Exception {
		final MainActivity activity = startWithFirstPage();
		ProxySelector direct = ProxySelector.getDefault();
		// Round one fails and retries on the first tab, going from 10 to 13 goods. It then
		// switches tabs, so round two does the same on the second tab, where the retry adds one
		// item (10 to 11).
		for (final int goods : new int[] { 13, 11 }) {
			final XListView list = list(activity);
			// the server can't be reached
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					// Every URI is routed to a proxy on port 1, where nothing listens, so each
					// request fails to connect.
					return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
				}

				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			try {
				footer(list).performClick();
				waitFor(() -> !list.getProgressState());
			} finally {
				// Restored in finally so the retry and later tests reach the server directly.
				ProxySelector.setDefault(direct);
			}
			assertEquals("服务器错误!", ShadowToast.getTextOfLatestToast());
			// The same tap now succeeds, showing the failure left the page intact and loading
			// possible again.
			footer(list).performClick();
			waitFor(() -> titles(activity).size() == goods);
			activity.findViewById(R.id.tab_shijiukuaijiu).performClick();
			activity.getSupportFragmentManager().executePendingTransactions();
			waitFor(() -> titles(activity).size() == 10);
		}
	}

	@Test
	public void pullDownRefreshesPageOne() throws Exception {
		final MainActivity activity = startWithFirstPage();
		footer(list(activity)).performClick();
		waitFor(() -> titles(activity).size() == 13);
		// Three 100px moves raise the header to 50, 100 and then 150; releasing there starts a
		// refresh, so page one replaces the 13 goods.
		drag(list(activity), 100, 200, 300, 400, 400);
		waitFor(() -> titles(activity).equals(PAGE1));
	}

	@Test
	public void shortPullStartsNothing() throws Exception {
		final MainActivity activity = startWithFirstPage();
		XListView list = list(activity);
		ListAdapter adapter = list.getAdapter();
		View header = adapter.getView(0, null, list);
		// Two 50px moves raise the header to 25 and then 50, below the 60dp threshold at any
		// density of 1 or more, so release collapses it without onRefresh.
		drag(list, 100, 150, 200, 200);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The same adapter object means no reload replaced the list.
		assertSame(adapter, list.getAdapter());
		assertEquals(0, header.getLayoutParams().height);
	}

	@Test
	public void tappingGoodsOpensItsPage() throws Exception {
		MainActivity activity = startWithFirstPage();
		// Position 3 counts the header at 0, so this taps the third goods row.
		list(activity).performItemClick(null, 3, 3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/item/8", intent.getStringExtra("url"));
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		// WebActivity sets the WebView itself as its content, so it is the first child of
		// android.R.id.content.
		WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1:8089/item/8", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void rowPictureComesFromServerAndIsCached() throws Exception {
		final MainActivity activity = startWithFirstPage();
		final ImageView image = list(activity).getChildAt(1).findViewById(R.id.good_img);
		waitFor(() -> "".equals(image.getTag()));
		// The file is named after the last segment of the picture's URL, as ImageDownloader names
		// cached files.
		assertTrue(new File(Environment.getExternalStorageDirectory() + CACHE, "12.png").exists());
	}

	@Test
	public void cachedPictureIsUsedWithoutServer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory() + CACHE);
		dir.mkdirs();
		// The copy takes the name the URL's last segment yields, so imageDownload finds it and
		// never opens a connection.
		Files.copy(Paths.get("stubs/blank.png"), new File(dir, "cached.png").toPath());
		final Bitmap[] got = new Bitmap[1];
		// nothing listens on port 1: only the cache can answer
		new ImageDownloader().imageDownload("http://127.0.0.1:1/img/cached.png",
				new ImageView(activity), CACHE, activity, (bitmap, url, view) -> got[0] = bitmap);
		waitFor(() -> got[0] != null);
	}

	@Test(expected = IOException.class)
	public void httpErrorStatusThrows() throws Exception {
		// The server answers "/none" with a status other than 200, which getJsonByPost turns into
		// an IOException.
		HttpConBase.getJsonByPost("http://127.0.0.1:8089/none", "{}", "utf-8");
	}
}
