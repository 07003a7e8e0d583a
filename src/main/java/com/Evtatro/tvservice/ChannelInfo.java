/*
 * Plain record with public fields and no behaviour. Native code fills these fields by name and
 * type, so renaming or retyping any of them stops the values from reaching Java.
 */
package com.Evtatro.tvservice;

/**
 * One channel as the tuner library describes it; filled by PadTVJni.genia_get_channel_info.
 * A Video_pid of 0 marks a radio channel.
 */
public class ChannelInfo {
	public int ts_id;
	public int lcn;
	public int network_id;
	public int PmtId;
	public int ServiceId;
	public int Video_pid;
	public int Audio_pid;
	public int Video_Type;
	public int Audio_Type;
	public int sub_pid;
	public int composition_page_id;
	public int ancillary_page_id;
	public int[] aud_pidArray;
	public int[] aud_typeArray;
	public String[] aud_langArray;
}
