/*
 * Holds one page of a VOD list on top of ApiResponse: the rows, their type, the total, a count and
 * the page number. getItems returns the stored rows list itself, which is null until setRows is
 * called.
 */
package tv.iptv.model;

import java.util.List;

import tv.iptv.model.ApiResponse;

/**
 * API response with one page of a VOD list.
 */
public class VodListResponse extends ApiResponse {
	private List<VodItem> rows;
	private String type;
	private int total;
	private int count;
	private int page;

	public void setRows(List<VodItem> rows) {
		this.rows = rows;
	}

	public List<VodItem> getItems() {
		return rows;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}
}
