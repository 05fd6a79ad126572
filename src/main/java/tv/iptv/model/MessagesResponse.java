/*
 * Extends ApiResponse with the message counts and the message list. setMessages here takes the
 * list and overloads the inherited setMessages(long), which sets the unread count instead.
 */
package tv.iptv.model;

import java.util.ArrayList;

import tv.iptv.model.ApiResponse;

/**
 * API response with the subscriber's messages and their counts.
 */
public class MessagesResponse extends ApiResponse {
	private MessageCount count;
	/**
	 * Null until set; iptvTVSTB ignores a reply whose list is null.
	 */
	private ArrayList<Message> messageList;

	public void setCount(MessageCount count) {
		this.count = count;
	}

	public MessageCount getCount() {
		return count;
	}

	public void setMessages(ArrayList<Message> messageList) {
		this.messageList = messageList;
	}

	public ArrayList<Message> getMessageList() {
		return messageList;
	}
}
