/*
 * Gives every screen fragment a fixed start-up order: onCreateView hands layout building to
 * initView, then once the activity exists initData runs before initListener, and every View click
 * is routed to processClick. It also offers a network check and a helper that fills the request
 * fields shared by all server calls.
 */
package com.torritor.syshop.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritor.syshop.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements View.OnClickListener{


	//初始化控件
	public abstract View initView(LayoutInflater inflater,ViewGroup container,Bundle saveInstanceState);
	//初始化监听器
	public abstract void initListener();
	//初始化数据
	public abstract void initData();
	//事件处理
	public abstract void processClick(View v);
	
	//该方法在创建View的时候回调
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Data is set up before listeners, so a listener never fires against lists that initData
		// has not created yet.
		initData();
		initListener();
	}
	
	@Override
	public void onClick(View v) {
		processClick(v);
	}
	public boolean getNetConnection() {
		return isConnectInternet();

	}

	public boolean isConnectInternet() {
		// Needs the fragment to be attached, because getActivity() supplies the system service.
		ConnectivityManager conManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which is reported as offline.
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}
	/**
	 * Adds the common keys to the caller's JSON in place. device is always "2", api_version comes
	 * from resources, action is the argument, and the other keys are sent empty. JSONObject.put
	 * replaces any existing key of the same name.
	 */
	public static void setPublicfragment(String action,JSONObject json,Context context) throws JSONException{
		
		json.put("client_id","");
		json.put("device","2");
		json.put("channel", "");
		json.put("app_version", "");
		json.put("api_version", context.getResources().getString(R.string.api_version));
		json.put("token","");
		json.put("network", "");
		json.put("brand", "");
		json.put("os", "");
		json.put("action", action);
		json.put("screen", "");
		
	}
}
