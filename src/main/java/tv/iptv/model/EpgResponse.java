package tv.iptv.model;

import java.util.ArrayList;

import tv.iptv.model.ApiResponse;

/**
 * API response with one channel's program guide.
 */
public class EpgResponse extends ApiResponse {
	private ArrayList<Program> programs;

	public void setPrograms(ArrayList<Program> programs) {
		this.programs = programs;
	}

	public ArrayList<Program> getPrograms() {
		return programs;
	}
}
