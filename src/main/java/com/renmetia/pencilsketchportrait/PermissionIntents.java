/*
 * Builds an Intent that opens a permission-management screen suited to the device's manufacturer.
 * Build.MANUFACTURER is first mapped to an id, then the id picks an intent, usually an explicit
 * component with the package name as an extra. For id 0, the value from getMiuiVersion chooses
 * among several screens. Unmatched manufacturers fall back to the system app-details settings
 * screen.
 */
package com.renmetia.pencilsketchportrait;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class PermissionIntents {

public static Intent getPermissionIntent(Context context) {
	String manufacturer = Build.MANUFACTURER;
	int id;
	// A String switch compares with equals, so matching is exact and case-sensitive; any other
	// value, including a different casing, gets -1.
	switch (manufacturer) {
		case "Xiaomi":
			id = 0;
			break;
		case "Huawei":
			id = 1;
			break;
		case "Meizu":
			id = 2;
			break;
		case "Sony":
			id = 3;
			break;
		case "OPPO":
			id = 4;
			break;
		case "LG":
			id = 5;
			break;
			case "Letv":
				id = 6;
				break;
		default:
			id = -1;
		break;
	}
	
	Intent intent;
	 switch (id) {
		 case 0: //小米手机
			// Version 5 opens app details; versions 6/7 and 8 open different editor activities;
			// anything else, including -1 from a failed read, falls back to app details.
			int miuiVersion = getMiuiVersion();
			if(miuiVersion == 5) {
				// Builds the same package: URI that Uri.fromParts produces in getAppDetailsIntent.
				final String packageURI = "package:" + context.getApplicationInfo().packageName;
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageURI));
			} else {
				if(miuiVersion == 6 || miuiVersion == 7) {
					intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
					intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
					intent.putExtra("extra_pkgname", context.getPackageName());
				} else if(miuiVersion == 8) {
					intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
					intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
					intent.putExtra("extra_pkgname", context.getPackageName());
				} else {
					intent = getAppDetailsIntent(context);
				}
			}
		 break;
		case 1: //华为手机
			intent = new Intent();
			intent.putExtra("packageName", context.getPackageName());
			
			ComponentName huaweiComponentName = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
			intent.setComponent(huaweiComponentName);
		break;
		case 2: //魅族手机
			intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("packageName", context.getPackageName());
		break;
		case 3: //索尼手机
			intent = new Intent();
			intent.putExtra("packageName", context.getPackageName());
			
			ComponentName sonyComponentName = new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");
			intent.setComponent(sonyComponentName);
		break;
		case 4: //oppo手机
			intent = new Intent();
			intent.putExtra("packageName", context.getPackageName());
			
			ComponentName oppoComponentName = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity");
			intent.setComponent(oppoComponentName);
		break;
		case 5: //LG手机
			intent = new Intent(Intent.ACTION_MAIN);
			intent.putExtra("packageName", context.getPackageName());
			
			ComponentName lgComponentName = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");
			intent.setComponent(lgComponentName);
		break;
		case 6: //乐视手机
			intent = new Intent();
			intent.putExtra("packageName", context.getPackageName());
			
			ComponentName letvComponentName = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps");
			intent.setComponent(letvComponentName);
		break;
		default:
			intent = getAppDetailsIntent(context);
		break;
	}
	return intent;
}

/**
 * The general fallback screen, given the package through a package: URI.
 */
private static Intent getAppDetailsIntent(Context context) {
	Intent intent = new Intent();
	intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	intent.setData(Uri.fromParts("package", context.getPackageName(), null));
	
	return intent;
}


/**
 * Reads a system property by running the getprop command and taking only the first line of its
 * output; an IOException yields -1.
 */
public static int getMiuiVersion() {
	String version = "ro.miui.ui.version.name";
	
	String line;
	BufferedReader reader = null;
	try {
		Process process = Runtime.getRuntime().exec("getprop " + version);
		reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()), 1024);
		line = reader.readLine(); //读行
		reader.close();
	} catch (final IOException e) {
		return -1;
	} finally {
		if (reader != null) {
			try {
				reader.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Drops the first character and parses the rest as an integer, so a line such as V8 yields 8.
	return Integer.parseInt(line.substring(1));
}

}
