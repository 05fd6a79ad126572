/*
 * A string key/value pair; getName reads the same field as getKey, so the two always match.
 */
package tv.iptv.model;

public class KeyValue {
	private String key;
	private String value;
	
	public String getKey() {		
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getName() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}
