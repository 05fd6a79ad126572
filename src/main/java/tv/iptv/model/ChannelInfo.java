/*
 * Carries one channel's stream details as ChannelParser fills them: stream and ad urls, programme
 * name, and start, previous and next times, which stay 0 when absent. Only the url has a getter
 * here.
 */
package tv.iptv.model;

import tv.iptv.model.ApiResponse;

public class ChannelInfo extends ApiResponse {
	private String adUrl;
	private String progName;
	private long nextTime;
	private String url;
	private long prevTime;
	private long startTime;
	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}
	public void setProgName(String progName) {
		this.progName = progName;
	}
	public void setNextTime(long nextTime) {
		this.nextTime = nextTime;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setPrevTime(long prevTime) {
		this.prevTime = prevTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}	
	
}
