/*
 * Holds one goods entry as plain strings with getters and no setters. ParseJsonCommon fills each
 * field by reflection from the JSON key of the same name, so renaming a field stops it being
 * filled. Each field must stay a String because values are set from getString.
 */
package com.torritor.syshop.model;

/**
 * 商品信息, 字段名与接口返回的字段名相同
 */
public class GoodsInfo {

	private String click_url;
	private String start_time;
	private String goods_title;
	private String goods_image;
	private String goods_discount;
	private String sold_quantity;
	private String goods_desc;
	private String goods_discount_price;
	private String goods_ori_price;

	public String getClick_url() {
		return click_url;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getGoods_title() {
		return goods_title;
	}

	public String getGoods_image() {
		return goods_image;
	}

	public String getGoods_discount() {
		return goods_discount;
	}

	public String getSold_quantity() {
		return sold_quantity;
	}

	public String getGoods_desc() {
		return goods_desc;
	}

	public String getGoods_discount_price() {
		return goods_discount_price;
	}

	public String getGoods_ori_price() {
		return goods_ori_price;
	}
}
