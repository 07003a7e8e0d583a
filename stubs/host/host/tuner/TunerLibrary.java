/*
 * Stand-in for the tuner library (a device) behind PadTVJni's natives, for running the app under
 * Robolectric. It answers from an "air" file and calls PadTVJni's callbacks as the library would.
 *
 * The air file is named by the system property "air" (default stubs/air.txt). One record a line,
 * fields separated by '|'; blank lines and lines starting with '#' are skipped:
 *   system|N                 broadcast system: 0 DVB-S, 1 ATSC, 2 DVB-T, 3 DVB-C, 4 clear QAM
 *   tp|freq|level|param      transponder: frequency in kHz, signal level 0..100 (0 = no signal),
 *                            bandwidth in kHz as in Genia_country_list, or symbol rate (optional);
 *                            getTransponderlist reports it as param1
 *   svc|name|sid|tsid|nid|pmt|vpid|WxH|audio langs|subtitle langs
 *                            service of the last tp: video pid 0 = radio, picture size such as
 *                            1920x1080 (- for radio), languages comma-separated (may be empty)
 *   ev|start|end|name|text|ext
 *                            event of the last svc: start and end in minutes relative to the time
 *                            the air is read; DVB: text = short, ext = long description; ATSC:
 *                            text = the rating ("region dimension value", comma-separated)
 * The air is read again when the file changes (e.g. a signal level set to 0 shows "no signal").
 * Channels found by a scan, the current channel and screen modes persist in tuner.txt in the
 * path given to open_device.
 */
package host.tuner;

import com.Evtatro.tvservice.ChannelInfo;
import com.Evtatro.tvservice.PadTVJni;
import com.Evtatro.util.UsbDRV;

import host.codec.DVBCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PadTVJni.class)
public class TunerLibrary {
	static class Tp { int freq, level, param; List<Svc> svcs = new ArrayList<>(); }
	static class Svc { Tp tp; String name; int sid, ts, nid, pmt, vpid, w, h; String[] aud, sub;
		List<String[]> evs = new ArrayList<>(); }
	static class Ch { Svc svc; int mode, aud, sub, fav; Ch(Svc s) { svc = s; } }

	private static TunerLibrary last;

	@RealObject PadTVJni player;
	private File air, store;
	private long airStamp, airBase;
	private int system, country, aspect, scanMode, probe, pipe, current, previous;
	private List<Tp> tps = new ArrayList<>();
	private final List<Ch> channels = new ArrayList<>();
	private final List<int[]> tplist = new ArrayList<>();
	private int scanGen, tsPos = -1;
	private OutputStream rec;
	private final int[] cc = new int[8192];

	/** Stops what the last opened tuner runs (scan, recording); for tests between runs. */
	public static synchronized void reset() {
		if (last != null) last.close_device();
		last = null;
	}

	@Implementation
	protected synchronized int open_device(String path, int dbh, UsbDRV usbDrv) {
		if (usbDrv == null || usbDrv.UsbDrv_getDevice() == null) return 100;
		synchronized (TunerLibrary.class) { last = this; }
		close_device();
		air = new File(System.getProperty("air", "stubs/air.txt"));
		loadAir();
		tplist.clear();
		for (Tp t : tps) tplist.add(new int[] {t.freq, t.param, 0});
		store = new File(path == null ? "." : path, "tuner.txt");
		channels.clear();
		current = previous = 0;
		try {
			for (String line : store.exists() ? Files.readAllLines(store.toPath()) : new ArrayList<String>()) {
				String[] f = line.split("\\|", -1);
				if (f[0].equals("cur")) current = previous = num(f[1]);
				else if (f[0].equals("country")) country = num(f[1]);
				else if (f[0].equals("ch") && find(num(f[1]), num(f[2])) != null) {
					channels.add(new Ch(find(num(f[1]), num(f[2]))));
					channels.get(channels.size() - 1).mode = num(f[3]);
				}
			}
		} catch (IOException | RuntimeException e) {
			channels.clear();
		}
		if (current >= channels.size()) current = previous = 0;
		return 0;
	}

	private void loadAir() {
		List<Tp> list = new ArrayList<>();
		int sys = 2;
		try {
			Tp tp = null;
			Svc svc = null;
			for (String line : Files.readAllLines(air.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] f = line.trim().split("\\s*\\|\\s*", -1);
				if (f[0].equals("system")) sys = num(f[1]);
				else if (f[0].equals("tp")) {
					tp = new Tp();
					tp.freq = num(f[1]); tp.level = num(f[2]); tp.param = f.length > 3 ? num(f[3]) : 0;
					list.add(tp);
				} else if (f[0].equals("svc")) {
					svc = new Svc();
					svc.tp = tp;
					svc.name = f[1];
					svc.sid = num(f[2]); svc.ts = num(f[3]); svc.nid = num(f[4]); svc.pmt = num(f[5]); svc.vpid = num(f[6]);
					String[] wh = f[7].split("x");
					if (wh.length == 2) { svc.w = num(wh[0]); svc.h = num(wh[1]); }
					svc.aud = langs(f, 8);
					svc.sub = langs(f, 9);
					tp.svcs.add(svc);
				} else if (f[0].equals("ev")) {
					svc.evs.add(new String[] {f[1], f[2], f[3], f.length > 4 ? f[4] : "", f.length > 5 ? f[5] : ""});
				}
			}
		} catch (IOException e) {
			list.clear();
		}
		system = sys;
		tps = list;
		airStamp = air.lastModified();
		airBase = System.currentTimeMillis() / 1000;
		for (Ch c : channels) {
			Svc s = find(c.svc.tp.freq, c.svc.sid);
			if (s != null) c.svc = s;
		}
	}

	private static int num(String s) { return Integer.parseInt(s.trim()); }

	private static String[] langs(String[] f, int i) {
		return f.length > i && !f[i].isEmpty() ? f[i].split("\\s*,\\s*") : new String[0];
	}

	private Svc find(int freq, int sid) {
		for (Tp t : tps)
			for (Svc s : t.svcs)
				if (t.freq == freq && s.sid == sid) return s;
		return null;
	}

	private Ch ch(int i) {
		return i >= 0 && i < channels.size() ? channels.get(i) : null;
	}

	private int level(Ch c) {
		return c != null && tps.contains(c.svc.tp) ? c.svc.tp.level : 0;
	}

	private void save() {
		if (store == null) return;
		StringBuilder b = new StringBuilder("cur|" + current + "\ncountry|" + country + "\n");
		for (Ch c : channels) b.append("ch|" + c.svc.tp.freq + "|" + c.svc.sid + "|" + c.mode + "\n");
		try {
			Files.write(store.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the store is lost, the channels stay in memory
		}
	}

	@Implementation
	protected synchronized int close_device() {
		stopSeachChannel();
		stopRecord();
		stopTimeShifting();
		return 0;
	}

	@Implementation
	protected synchronized int setProbe(int para) { probe = para; return 0; }

	@Implementation
	protected synchronized int CreatePipe(int pid) { pipe = pid; return 0; }

	@Implementation
	protected int getCountrylist() { return 0; }

	// ---- scan ----

	@Implementation
	protected synchronized int scan_transponder(int startFreq, int endFreq, int qam, int symrate) {
		final int gen = ++scanGen;
		channels.clear();
		current = previous = 0;
		save();
		final List<Tp> range = new ArrayList<>();
		for (Tp t : tps) if (t.freq >= startFreq && t.freq <= endFreq) range.add(t);
		new Thread(() -> {
			try {
				for (int k = 0; k < range.size(); k++) {
					Thread.sleep(50);
					Tp t = range.get(k);
					synchronized (this) {
						if (gen != scanGen) return;
						player.UpdateScanProgress(0, (k + 1) * 100 / range.size(), String.valueOf(t.freq));
						if (t.level <= 0) continue;
						for (Svc s : t.svcs) {
							channels.add(new Ch(s));
							save();
							player.onFoundChannel(s.vpid == 0 ? 1 : 0, s.name);
						}
					}
				}
				Thread.sleep(50);
				synchronized (this) {
					if (gen != scanGen) return;
					scanGen++;
					player.UpdateScanProgress(0, 101, "");
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}, "tuner-scan").start();
		return 0;
	}

	@Implementation
	protected int startSearchChannel() { return scan_transponder(0, Integer.MAX_VALUE, 0, 0); }

	@Implementation
	protected synchronized int stopSeachChannel() { scanGen++; return 0; }

	// ---- channels ----

	@Implementation
	protected synchronized int getChannelSize() { return channels.size(); }

	@Implementation
	protected synchronized String getChannelName(int num) { Ch c = ch(num); return c == null ? "" : c.svc.name; }

	@Implementation
	protected synchronized int get_channel_serviceId(int index) { Ch c = ch(index); return c == null ? -1 : c.svc.sid; }

	@Implementation
	protected synchronized int getPmtPid(int sid) {
		for (Ch c : channels) if (c.svc.sid == sid) return c.svc.pmt;
		return 0;
	}

	private static int audioPid(Svc s, int k) { return (s.vpid != 0 ? s.vpid : s.pmt) + 1 + k; }

	@Implementation
	protected synchronized ChannelInfo genia_get_channel_info(int index) {
		Ch c = ch(index);
		if (c == null) return null;
		Svc s = c.svc;
		ChannelInfo ci = new ChannelInfo();
		ci.ts_id = s.ts;
		ci.lcn = index + 1;
		ci.network_id = s.nid;
		ci.PmtId = s.pmt;
		ci.ServiceId = s.sid;
		ci.Video_pid = s.vpid;
		ci.Video_Type = s.vpid == 0 ? 0 : 2;
		ci.Audio_Type = 3;
		ci.aud_langArray = s.aud.clone();
		ci.aud_pidArray = new int[s.aud.length];
		ci.aud_typeArray = new int[s.aud.length];
		for (int k = 0; k < s.aud.length; k++) { ci.aud_pidArray[k] = audioPid(s, k); ci.aud_typeArray[k] = 3; }
		ci.Audio_pid = s.aud.length > 0 ? audioPid(s, c.aud) : 0;
		ci.sub_pid = s.sub.length > 0 ? audioPid(s, s.aud.length + c.sub) : 0;
		return ci;
	}

	@Implementation
	protected synchronized int getChannelfavor(int num) { Ch c = ch(num); return c == null ? 0 : c.fav; }

	@Implementation
	protected synchronized int setChannelfavor(int num, int f) { Ch c = ch(num); if (c == null) return -1; c.fav = f; return 0; }

	@Implementation
	protected synchronized void setCurrentChannelIndex(int num) { move(num); }

	@Implementation
	protected synchronized int getCurrentChannelIndex() { return current; }

	@Implementation
	protected synchronized int setchannelUp() { return move(channels.isEmpty() ? 0 : (current + 1) % channels.size()); }

	@Implementation
	protected synchronized int setchannelDown() {
		return move(channels.isEmpty() ? 0 : (current + channels.size() - 1) % channels.size());
	}

	@Implementation
	protected synchronized int setBackChannel() { return move(previous); }

	private int move(int i) {
		if (ch(i) == null) return -1;
		if (i != current) { previous = current; current = i; save(); }
		return current;
	}

	// ---- play ----

	@Implementation
	protected synchronized int startPlay(int pno) {
		if (air != null && air.lastModified() != airStamp) loadAir();
		if (move(pno) < 0) return -1;
		Ch c = ch(pno);
		Svc s = c.svc;
		boolean signal = level(c) > 0;
		player.onFoundSignal(signal ? 1 : 0);
		if (!signal) return 0;
		if (s.vpid != 0) DVBCodec.deliverVideoSize(pipe, s.w, s.h);
		boolean atsc = system == 1;
		for (int k = 0; k < s.evs.size(); k++) {
			String[] e = s.evs.get(k);
			int start = (int) (airBase + 60L * num(e[0])), end = (int) (airBase + 60L * num(e[1]));
			player.onFoundDVBEit(atsc ? 0x0c : 0x0a, s.ts, s.nid, s.sid, k + 1, start, end, e[2], e[3], atsc ? "" : e[4]);
		}
		return 0;
	}

	@Implementation
	protected int stopPlay() { return 0; }

	@Implementation
	protected int get_utc_time() { return (int) (System.currentTimeMillis() / 1000); }

	@Implementation
	protected synchronized int getQuality() { return level(ch(current)); }

	@Implementation
	protected synchronized int get_quality() { return level(ch(current)); }

	@Implementation
	protected synchronized int getStrength() { return level(ch(current)); }

	@Implementation
	protected synchronized int getdvbInfo() { return system; }

	@Implementation
	protected synchronized int SetDVBMode(int mode, int channelType) { system = mode; return 0; }

	@Implementation
	protected synchronized int setCountryIndex(int pno) { country = pno; return 0; }

	@Implementation
	protected synchronized int getCountryIndex() { return country; }

	@Implementation
	protected synchronized int SetChannelScreenMode(int channelIndex, int channelType, int mode) {
		Ch c = ch(channelIndex);
		if (channelType != 1) return c == null ? 0 : c.mode;
		if (c == null) return -1;
		c.mode = mode;
		save();
		return 0;
	}

	@Implementation
	protected synchronized int setAspectRatio(int mode) { aspect = mode; return 0; }

	@Implementation
	protected synchronized int getAspectRatio() { return aspect; }

	@Implementation
	protected synchronized int set_scan_mode(int value) { scanMode = value; return 0; }

	@Implementation
	protected synchronized int get_scan_mode() { return scanMode; }

	@Implementation
	protected int getDev_no() { return 0; }

	// ---- audio and subtitle tracks ----

	@Implementation
	protected synchronized int set_channel_audiolist(int index) {
		Ch c = ch(current);
		if (c == null || index < 0 || index >= c.svc.aud.length) return -1;
		c.aud = index;
		return 0;
	}

	@Implementation
	protected synchronized int get_channel_audiolist(int index) {
		Ch c = ch(index);
		if (c == null) return -1;
		for (int i = 0; i < c.svc.aud.length; i++) player.OnLanguageCallBack(c.svc.aud.length, i, c.svc.aud[i], c.svc.aud[i]);
		return c.aud;
	}

	@Implementation
	protected synchronized int set_channel_subtitlelist(int index) {
		Ch c = ch(current);
		if (c == null || index < 0 || index >= c.svc.sub.length) return -1;
		c.sub = index;
		return 0;
	}

	@Implementation
	protected synchronized int get_channel_subtitlelist(int index) {
		Ch c = ch(index);
		if (c == null) return -1;
		for (int i = 0; i < c.svc.sub.length; i++) player.OnLanguageCallBack(c.svc.sub.length, i, c.svc.sub[i], c.svc.sub[i]);
		return c.sub;
	}

	// ---- transponder list ----

	@Implementation
	protected synchronized int getTransponderlist(int type) {
		for (int[] t : tplist) player.Get_Transponder_List(type, t[0], t[1], t[2]);
		return tplist.size();
	}

	@Implementation
	protected synchronized int addTransponder(int freq, int symrate, int lnb) {
		tplist.add(new int[] {freq, symrate, lnb});
		return 0;
	}

	@Implementation
	protected synchronized int setTransponder(int index, int freq, int symrate, int lnb) {
		if (index < 0 || index >= tplist.size()) return -1;
		tplist.set(index, new int[] {freq, symrate, lnb});
		return 0;
	}

	@Implementation
	protected synchronized int removeTransponder(int index) {
		if (index < 0 || index >= tplist.size()) return -1;
		tplist.remove(index);
		return 0;
	}

	// ---- timeshift: a position in minutes ----

	@Implementation
	protected synchronized int startTimeShifting(int pno, String path) {
		tsPos = 0;
		player.onTimeShiftingReady();
		return 0;
	}

	private int tsAnswer() {
		if (tsPos < 0) return -1;
		player.onUpdateTimeShiftingTime(tsPos / 60, tsPos % 60);
		return 0;
	}

	@Implementation
	protected synchronized int stopTimeShifting() {
		if (tsPos < 0) return -1;
		tsPos = -1;
		return 0;
	}

	@Implementation
	protected synchronized int playTimeshift() { return tsAnswer(); }

	@Implementation
	protected synchronized int pauseTimeshift() { return tsAnswer(); }

	@Implementation
	protected synchronized int resumeTimeshift() { return tsAnswer(); }

	@Implementation
	protected synchronized int fastForwardTimeshift(int speed) {
		if (tsPos >= 0) tsPos += speed;
		return tsAnswer();
	}

	@Implementation
	protected synchronized int fastBackwardTimeshift(int speed) {
		if (tsPos >= 0) tsPos = Math.max(0, tsPos - speed);
		return tsAnswer();
	}

	@Implementation
	protected synchronized int seekTimeshift(int hour, int minute) {
		if (tsPos >= 0) tsPos = Math.max(0, hour * 60 + minute);
		return tsAnswer();
	}

	// ---- recording: a transport stream of the current channel ----

	@Implementation
	protected synchronized int startRecord(String path) {
		stopRecord();
		final Ch c = ch(current);
		final OutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (IOException | RuntimeException e) {
			return -1;
		}
		rec = out;
		writeStream(c);
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					synchronized (this) {
						if (rec != out) return;
						writeStream(c);
					}
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}, "tuner-record").start();
		return 0;
	}

	@Implementation
	protected synchronized int stopRecord() {
		if (rec == null) return 0;
		try {
			rec.close();
		} catch (IOException e) {
			// already gone
		}
		rec = null;
		return 0;
	}

	/** One slice of the stream: PAT, PMT and two packets (a PES start, then data) per stream. */
	private void writeStream(Ch c) {
		if (c == null || level(c) <= 0) return;
		Svc s = c.svc;
		try {
			rec.write(section(0, 0x00, s.ts, new byte[] {(byte) (s.sid >> 8), (byte) s.sid,
					(byte) (0xE0 | s.pmt >> 8), (byte) s.pmt}));
			List<int[]> es = new ArrayList<>();
			if (s.vpid != 0) es.add(new int[] {0x02, s.vpid});
			for (int k = 0; k < s.aud.length; k++) es.add(new int[] {0x03, audioPid(s, k)});
			int pcr = es.isEmpty() ? 0x1FFF : es.get(0)[1];
			byte[] pmt = new byte[4 + 5 * es.size()];
			pmt[0] = (byte) (0xE0 | pcr >> 8); pmt[1] = (byte) pcr; pmt[2] = (byte) 0xF0; pmt[3] = 0;
			for (int k = 0; k < es.size(); k++) {
				int[] e = es.get(k);
				pmt[4 + 5 * k] = (byte) e[0];
				pmt[5 + 5 * k] = (byte) (0xE0 | e[1] >> 8);
				pmt[6 + 5 * k] = (byte) e[1];
				pmt[7 + 5 * k] = (byte) 0xF0;
			}
			rec.write(section(s.pmt, 0x02, s.sid, pmt));
			for (int[] e : es)
				for (int n = 0; n < 2; n++) {
					byte[] p = packet(e[1], n == 0);
					for (int i = 4; i < 188; i++) p[i] = (byte) (i * 7 + n);
					if (n == 0) System.arraycopy(new byte[] {0, 0, 1, (byte) (e[0] == 2 ? 0xE0 : 0xC0), 0, 0,
							(byte) 0x80, 0, 0}, 0, p, 4, 9);
					rec.write(p);
				}
			rec.flush();
		} catch (IOException e) {
			stopRecord();
		}
	}

	private byte[] packet(int pid, boolean start) {
		byte[] p = new byte[188];
		java.util.Arrays.fill(p, (byte) 0xFF);
		p[0] = 0x47;
		p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
		p[2] = (byte) pid;
		p[3] = (byte) (0x10 | cc[pid]);
		cc[pid] = (cc[pid] + 1) & 0x0F;
		return p;
	}

	/** A PSI packet: pointer field, table header, body and the MPEG-2 CRC-32. */
	private byte[] section(int pid, int table, int id, byte[] body) {
		byte[] p = packet(pid, true);
		int len = 5 + body.length + 4;
		byte[] sec = new byte[3 + len];
		sec[0] = (byte) table;
		sec[1] = (byte) (0xB0 | len >> 8);
		sec[2] = (byte) len;
		sec[3] = (byte) (id >> 8);
		sec[4] = (byte) id;
		sec[5] = (byte) 0xC1;
		System.arraycopy(body, 0, sec, 8, body.length);
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < sec.length - 4; i++) {
			crc ^= (sec[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		for (int i = 0; i < 4; i++) sec[sec.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
		p[4] = 0;
		System.arraycopy(sec, 0, p, 5, sec.length);
		return p;
	}
}
