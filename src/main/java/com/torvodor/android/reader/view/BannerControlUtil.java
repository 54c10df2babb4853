/*
 * Decides whether a banner should be shown, using the banner's display areas, targeting map and
 * schedule map, which are read as loosely typed maps and lists. isSelectedPage only checks whether
 * a display area flagged as selected ends with the given screen id. available runs a fixed chain
 * of gates: active flag, display area, language, country, app version, OS version, installer
 * store, date window and time-of-day window. It returns false at the first gate that fails. Any
 * exception along the way, such as a failed cast or a null value, is logged and also yields false.
 */
package com.torvodor.android.reader.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.model.Banner;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class BannerControlUtil {

	private static final String TAG = BannerControlUtil.class.getSimpleName();

	/**
	 * 현재 화면 Id 에 해당하는 배너인지 판단
	 */
	public static boolean isSelectedPage(String screenId, Banner banner) {
		boolean selected = false;

		List<Object> areas = banner.getDisplayAreas();
		// A banner with no display areas is never selected for any screen.
		if (areas == null) {
			return selected;
		}
		for (Object area : areas) {
			Map<String, Object> mapArea;
			// Entries that are not maps are skipped rather than failing the whole check.
			if (area instanceof Map) {
				mapArea = (Map<String, Object>) area;
			} else {
				continue;
			}

			String szPage = (String) mapArea.get("area");
			boolean areaSelected;
			// An area without a "selected" key is ignored; when present, the value is cast and
			// unboxed as a Boolean.
			if (mapArea.containsKey("selected")) {
				areaSelected = (boolean) mapArea.get("selected");
			} else {
				continue;
			}

			if (areaSelected) {
				// The match is by suffix, so an area value "main/home" is selected for screenId
				// "home". The first match ends the loop.
				if (szPage.endsWith(screenId)) {
					selected = true;
					Log.d(TAG, "*** available area: " + szPage);
					break;
				}
			}
		}
		return selected;
	}

	/**
	 * 배너를 화면에 보여줄 것인가 판단
	 */
	public static boolean available(Context context, String myArea, Banner banner) {
		boolean available = false;

		String userLanguage;
		String userCountry;
		PackageInfo packageInfo;
		DateTime currentDate;
		DateTime startDate;
		DateTime endDate;
		DateTime startTime;
		DateTime endTime;

		Log.d(TAG, "*** myArea = " + myArea);

		// Every gate below sits inside this try, so a malformed banner field makes the banner
		// unavailable instead of throwing to the caller.
		try {
			Log.d(TAG, "*** [1] Check active");
			if (!banner.isActive()) {
				Log.d(TAG, "*** inactive banner: " + banner.getName());
				return false;
			}

			Log.d(TAG, "*** [2] Check display area");
			// A null or empty myArea marks the area gate as passed and skips the area loop below.
			if (myArea == null || myArea.equals("")) {
				available = true;
			}
			List<Object> areas = banner.getDisplayAreas();
			// A banner with no areas, or a caller with no area, passes this gate. Unlike
			// isSelectedPage, this path does not consult the "selected" flag.
			if (available || areas == null || areas.size() == 0) {
				available = true;
			} else {
				for (Object area : areas) {
					Map<String, Object> mapArea;
					if (area instanceof Map) {
						mapArea = (Map<String, Object>) area;
					} else {
						continue;
					}

					String szPage = (String) mapArea.get("area");

					if (szPage.endsWith(myArea)) {
						available = true;
						Log.d(TAG, "*** available area: " + szPage);
						break;
					}
				}
			}

			if (!available) {
				return false;
			}

			Log.d(TAG, "*** [3] Check targeting audience");
			Map<String, Object> targeting = banner.getTargeting();
			// Each targeting gate follows the same pattern: reset to false, pass if the key is
			// absent, otherwise pass only on a match, and return false right after a failure.
			available = false;
			if (targeting == null) {
				available = true;
			}

			Log.d(TAG, "*** [3-1] Check targeting audience: language");
			if (targeting != null && targeting.containsKey("language")) {
				userLanguage = AndroidUtil.getUserLanguage(context);
				List<String> targetLanguageList = (List<String>) targeting
						.get("language");
				// Membership is an exact string match against the list, so the stored codes must
				// use the same form that AndroidUtil returns.
				if (targetLanguageList.contains(userLanguage)) {
					available = true;
					Log.d(TAG, "*** available language: " + userLanguage);
				}
			} else {
				available = true;
			}

			if (!available) {
				return false;
			}

			Log.d(TAG, "*** [3-2] Check targeting audience: country");
			available = false;
			if (targeting != null && targeting.containsKey("country")) {
				userCountry = AndroidUtil.getUserCountry();
				List<String> targetCountryList = (List<String>) targeting
						.get("country");
				if (targetCountryList.contains(userCountry)) {
					available = true;
					Log.d(TAG, "*** available country: " + userCountry);
				}
			} else {
				available = true;
			}
			
			if (!available) {
				return false;
			}
			
			Log.d(TAG, "*** [3-3] Check targeting audience: app version");
			available = false;
			if (targeting != null && targeting.containsKey("appVersion")) {
				Map<String, Object> mapAppVersion = (Map<String, Object>) targeting
						.get("appVersion");
				// The bounds default to 0 and 99999 and are both inclusive. For example, min 30
				// and max 40 accept versionCode 30 and 40 but reject 41.
				int minVersion = 0;
				int maxVersion = 99999;
				if (mapAppVersion.containsKey("min")) {
					Object objMin = mapAppVersion.get("min");
					minVersion = parseInt(objMin, minVersion);
				}
				if (mapAppVersion.containsKey("max")) {
					Object objMin = mapAppVersion.get("max");
					maxVersion = parseInt(objMin, maxVersion);
				}

				packageInfo = AndroidUtil.getPackageInfo(context);
				long versionCode = packageInfo.versionCode;

				if (versionCode >= minVersion && versionCode <= maxVersion) {
					available = true;
					Log.d(TAG, "*** available app version: " + versionCode);
				}
			} else {
				available = true;
			}
			
			if (!available) {
				return false;
			}
			
			Log.d(TAG, "*** [3-4] Check targeting audience: os version");
			available = false;
			if (targeting != null && targeting.containsKey("osVersion")) {
				Map<String, Object> mapOsVersion = (Map<String, Object>) targeting
						.get("osVersion");
				int minVersion = 0;
				int maxVersion = 99999;
				if (mapOsVersion.containsKey("min")) {
					Object objMin = mapOsVersion.get("min");
					minVersion = parseInt(objMin, minVersion);
				}
				if (mapOsVersion.containsKey("max")) {
					Object objMin = mapOsVersion.get("max");
					maxVersion = parseInt(objMin, maxVersion);
				}

				// The OS range is compared against the platform API level, not a release name.
				int osVersion = Build.VERSION.SDK_INT;
				if (osVersion >= minVersion && osVersion <= maxVersion) {
					available = true;
					Log.d(TAG, "*** available os version: " + osVersion);
				}
			} else {
				available = true;
			}
			
			if (!available) {
				return false;
			}
			
			Log.d(TAG, "*** [3-5] Check targeting audience: store");
			available = false;
			if (targeting != null && targeting.containsKey("store")) {
				String installerPackageName = AndroidUtil
						.getInstallerPackageName(context.getApplicationContext());
				// When no installer package name is returned, the store gate passes regardless of
				// the list.
				if (installerPackageName == null) {
					available = true;
				} else {
					List<String> storeList = (List<String>) targeting
							.get("store");
					if (storeList.contains(installerPackageName)) {
						available = true;
						Log.d(TAG, "*** available store: " + installerPackageName);
					}
				}
			} else {
				available = true;
			}
			
			if (!available) {
				return false;
			}

			Log.d(TAG, "*** [4] Check schedule time");
			available = false;
			Map<String, Object> schedule = banner.getSchedule();

			Log.d(TAG, "*** [4-1] Check schedule time: date");
			if (schedule != null && schedule.containsKey("date")) {
				List<Map<String, String>> dateList = (List<Map<String, String>>) schedule
						.get("date");
				// The banner passes if any one of the listed date ranges contains the current
				// moment.
				for (Map<String, String> map : dateList) {
					String strStartDate = map.get("start");
					String strEndDate = map.get("end");

					currentDate = DateUtil.getDateTime();
					// Dates are stored as yyyyMMdd. Appending 000000 and 235959 makes a range
					// cover from midnight of its start day to 23:59:59 of its end day.
					startDate = DateUtil.convertStringToDateTime(
							"yyyyMMddHHmmss", strStartDate
									+ "000000");
					endDate = DateUtil.convertStringToDateTime(
							"yyyyMMddHHmmss", strEndDate
									+ "235959");

					// Both comparisons are strict against the current instant, taken from the same
					// clock as the log value above.
					if (startDate.isBeforeNow() && endDate.isAfterNow()) {
						available = true;
						Log.d(TAG, "*** available date: " + currentDate);
						break;
					}
				}
			} else {
				available = true;
			}
			
			if (!available) {
				return false;
			}

			Log.d(TAG, "*** [4-2] Check schedule time: time");
			available = false;
			if (schedule != null && schedule.containsKey("time")) {
				List<Map<String, String>> timeList = (List<Map<String, String>>) schedule
						.get("time");
				for (Map<String, String> map : timeList) {
					String strStartTime = map.get("start");
					String strEndTime = map.get("end");

					// Times are given as HH:mm and are anchored to today's date. So a range such
					// as 22:00 to 02:00 has its end before its start and never matches.
					String strCurrentDate = DateUtil.getDateTime("yyyyMMdd");
					startTime = DateUtil.convertStringToDateTime("yyyyMMddHH:mm",
							strCurrentDate + strStartTime);
					endTime = DateUtil.convertStringToDateTime("yyyyMMddHH:mm",
							strCurrentDate + strEndTime);

					if (startTime.isBeforeNow() && endTime.isAfterNow()) {
						available = true;
						Log.d(TAG, "*** available time: " + startTime + " ~ "
								+ endTime);
						break;
					}
				}
			} else {
				available = true;
			}
			
			Log.d(TAG, "*** available = " + available);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			available = false;
			return available;
		}

		return available;
	}
	
	/**
	 * Numeric values arrive either as Integer or Double. A Double such as 30.0 is truncated to 30,
	 * and any other type, including null or a String, leaves the default in place.
	 */
	private static int parseInt(Object objVal, int defaultVal) {
		int val = defaultVal;
		if (objVal instanceof Integer) {
			val = (Integer) objVal;
		} else if (objVal instanceof Double) {
			val = ((Double) objVal).intValue();
		}
		return val;
	}

}
