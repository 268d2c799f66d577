/*
 * Serializable holder of public fields for one sleep-curve point: its two list positions, a unit
 * number, settings, time, raw bytes and a name.
 */
package cn.com.fennetec.smartplus.db.data;

import java.io.Serializable;
import java.util.Arrays;

public class AcSleepCurvePointInfo implements Serializable {

	private static final long serialVersionUID = 5417231731467500474L;
	public int indexInSleepCurve;
	public int indexInTimerList;
	public long acNum;

	public int tem;
	public int mode;
	public int wind;
	public int hour;
	public int min;

	public byte[] data;

	public String name;

	/**
	 * Prints each field on its own line. The byte array goes through Arrays.toString, so its
	 * contents show rather than an identity hash.
	 */
	@Override
	public String toString() {
		return String
				.format("name: %s\nindexInSleepCurve: %d\nindexInTimerList: %d\nacNum: %d\ntem: %d\nmode: %d\nwind: %d\nhour: %d\nmin: %d\ndata: %s\n",

				name,
				indexInSleepCurve,
				indexInTimerList,
				acNum,
				tem,
				mode,
				wind,
				hour,
				min,
				Arrays.toString(data));
	}
}
