/*
 * Response wrapping one ChannelOptions; getProgram, getOptions and getSelected all return that
 * same object, null until setProgram runs.
 */
package tv.iptv.model;

import tv.iptv.model.ApiResponse;

public class ProgramResponse extends ApiResponse {
	private ChannelOptions program;

	public void setProgram(ChannelOptions program) {
		this.program = program;
	}

	public ChannelOptions getProgram() {
		return program;
	}

	public ChannelOptions getOptions() {
		return program;
	}

	public ChannelOptions getSelected() {
		return program;
	}
}
