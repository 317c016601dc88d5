/*
 * Hosts three tabs and swaps the matching list fragment into the content container when one is
 * clicked, starting with the JiukuaijiuFragment on creation. Every click builds a fresh fragment
 * instance, even for the tab already on screen.
 */
package com.torritor.syshop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torritor.syshop.fragment.JiukuaijiuFragment;
import com.torritor.syshop.fragment.ShijiukuaijiuFragment;
import com.torritor.syshop.fragment.ZhidemaiFragment;

public class MainActivity extends FragmentActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.tab_jiukuaijiu).setOnClickListener(this);
		findViewById(R.id.tab_shijiukuaijiu).setOnClickListener(this);
		findViewById(R.id.tab_zhidemai).setOnClickListener(this);
		showFragment(new JiukuaijiuFragment());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_jiukuaijiu:
			showFragment(new JiukuaijiuFragment());
			break;
		case R.id.tab_shijiukuaijiu:
			showFragment(new ShijiukuaijiuFragment());
			break;
		case R.id.tab_zhidemai:
			showFragment(new ZhidemaiFragment());
			break;
		}
	}

	/**
	 * replace drops whatever fragment sits in R.id.content before adding the new one. commit is
	 * asynchronous, so the swap happens on a later main-loop pass, which is why the tests call
	 * executePendingTransactions after a click.
	 */
	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
	}
}
