/*
 * Turns a result code from device or server calls into a localized message. Several messages take
 * the code as a format argument. Any code not listed falls back to the text "Error Code : "
 * followed by the number.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;

import cn.com.fennetec.smartplus.R;

public class BLNetworkErrorMsgUtils {

	/**
	 * Example: -4018 gives the system-call-failed string formatted with -4018, while 12345 gives
	 * "Error Code : 12345".
	 */
	public static String codeMessage(Context context, int resultCode) {

		String message;

		switch (resultCode) {
		case -3:
			message = context.getString(R.string.str_devices_off_line);
			break;

		case -4000:
			message = context.getString(R.string.str_common_time_out);
			break;

		case -4001:
			message = context
					.getString(R.string.str_common_device_out_of_lan);
			break;

		case -4002:
			message = context
					.getString(R.string.str_common_cancel_configuration);
			break;

		case -4003:
		case -4018:
			message = context.getString(
					R.string.str_common_system_call_failed, resultCode);
			break;
		case 14:
			message = context
					.getString(R.string.str_common_error_script_validation);
			break;

		case 16:
			message = context
					.getString(R.string.str_common_error_execution_script);
			break;

		// These codes share the data-error message, and the code is filled in as its argument.
		case -4011:
		case -4007:
		case -4026:
		case -4017:
		case -4015:
			message = context.getString(R.string.str_common_data_error,
					resultCode);
			break;

		case -4012:
		case -4028:
		case -4029:
		case -4022:
			message = context.getString(R.string.str_common_control_failed,
					resultCode);
			break;

		case -4013:
			message = context.getString(R.string.str_common_failed_dns);
			break;

		case -4014:
		case -4034:
		case -4023:
		case -4036:
			message = context.getString(
					R.string.str_common_authentication_failed, resultCode);
			break;

		case -4024:
			message = context
					.getString(R.string.str_common_too_frequent_operation);
			break;

		case -4025:
			message = context
					.getString(R.string.str_common_not_support_remote_operations);
			break;

		case -4030:
		case -4032:
		case -4020:
			message = context.getString(R.string.str_common_error_script);
			break;

		// Uses the same message and argument as the -4003 and -4018 case above.
		case -4033:
			message = context.getString(
					R.string.str_common_system_call_failed, resultCode);
			break;
		case -4035:
			message = context.getString(R.string.str_common_server_init);
			break;
		case -2013:
			message = context
					.getString(R.string.str_common_failed_account_verification);
			break;
			
		case -7:
			message = context.getString(R.string.str_common_authentication_failed_and_device_reset);
			break;
			
		
		// Unlisted codes get untranslated text rather than a string resource.
		default:
			message = "Error Code : " + resultCode;
			break;
		}

		return message;
	}
}
