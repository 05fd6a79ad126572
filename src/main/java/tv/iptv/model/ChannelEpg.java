package tv.iptv.model;

import java.util.ArrayList;

/**
 * A channel's current program guide entry: the channel id and its program list.
 */
public class ChannelEpg {
	private int id;
	private String name;
	private ArrayList<Program> programs;

	public void setId(int id) {
		this.id = id;
	}

	public int getChannelId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrograms(ArrayList<Program> programs) {
		this.programs = programs;
	}

	public ArrayList<Program> getPrograms() {
		return programs;
	}
}
