/*
 * Integer codes for what an image is being chosen for, and the intent extra key that carries the
 * request.
 */
package cn.com.fennetec.smartplus.activity.imagelib.dao;

public class ImageLibCmd {

	public static final int UPDATE_CMD_NONE = -1;// 无意义
	public static final int UPDATE_CMD_HOME = 0;// 家庭/房间
	public static final int UPDATE_CMD_DEVICE = 1;// 设备
	public static final int UPDATE_CMD_BUTTON = 2;// 按钮
	public static final int UPDATE_CMD_NO_URL = 10;// 无网路资源

	public static final String UPDATE_CMD = "imagelib_update_cmd";

}
