/*
 * Response wrapping one subscription Playlist; getSubscription, getOptions and getSelected all
 * return that same object, null until set.
 */
package tv.iptv.model;

import tv.iptv.model.ApiResponse;

public class SubscriptionResponse extends ApiResponse {
	private Playlist subscription;

	public void setSubscription(Playlist subscription) {
		this.subscription = subscription;
	}

	public Playlist getSubscription() {
		return subscription;
	}

	public Playlist getOptions() {
		return subscription;
	}

	public Playlist getSelected() {
		return subscription;
	}
}
