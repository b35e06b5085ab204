/*
 * Holds a named config whose data field is a JSON string, parsed lazily with Gson into sales,
 * referral and cache sections. The first section getter parses and caches the result, and a failed
 * parse or absent section gives empty defaults, so getSales, getReferral and getCache never return
 * null.
 */
package com.meldano.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Config extends Model {
	private String name;
	private String data;
	private List<PlatformVersion> versions;
	private ConfigData mConfigData;

	private static class ConfigData {
		private ConfigSales sales;
		private ConfigReferral referral;
		private ConfigCache cache;

		ConfigData() {}

		/**
		 * @return
		 * <li>Sales data from the config data.
		 * </li>
		 */
		ConfigSales getSales() {
			if(sales == null) {
				sales = new ConfigSales();
			}
			return sales;
		}

		/**
		 * @return
		 * <li>Referral data from the config data.
		 * </li>
		 */
		ConfigReferral getReferral() {
			if(referral == null) {
				referral = new ConfigReferral();
			}
			return referral;
		}

		/**
		 * @return
		 * <li>Cache data from the config data.
		 * </li>
		 */
		ConfigCache getCache() {
			if(cache == null) {
				cache = new ConfigCache();
			}
			return cache;
		}
	}

	public static class ConfigSales {
		String isIAPEnabled;

		ConfigSales() {}

		public boolean getIsIAPEnabled() {
			// Case-insensitive substring match: "TRUE" and "True" both count as enabled, as does
			// any text that contains "true".
			return !TextUtils.isEmpty(isIAPEnabled) && isIAPEnabled.toLowerCase(Locale.getDefault()).contains(String.valueOf(true));
		}
	}

	public static class ConfigCache {
		String expire;

		ConfigCache() {}

		public long getExpire() {
			return MLUtil.getLongSafe(expire, 0);
		}
	}

	public static class ConfigReferral {
		String enabled;
		String max_invites;
		String days_per_credit;

		ConfigReferral() {}

		public boolean isEnabled() {
			// Unlike the sales flag this match is exact and case-sensitive, so "True" counts as
			// disabled.
			return "true".equals(enabled);
		}

		public boolean isDisabled() {
			return !isEnabled();
		}

		public long getMaxInvites() {
			// Supplies 5 as the default to MLUtil.getLongSafe, just as getDaysPerCredit supplies
			// 2.
			return MLUtil.getLongSafe(max_invites, 5);
		}

		public long getDaysPerCredit() {
			return MLUtil.getLongSafe(days_per_credit, 2);
		}
	}

	public Config() {
		super(PLACEHOLDER_ID);
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public List<PlatformVersion> getVersions() {
		// Creates the list on first access so callers can iterate without a null check.
		if(versions == null) {
			versions = new ArrayList<PlatformVersion>();
		}
		return versions;
	}

	private ConfigData getConfigData() {
		if(mConfigData == null) {
			try {
				// Gson gives null for null data and throws on malformed JSON; both cases fall
				// through to an empty ConfigData, which is cached like a parsed one, so parsing
				// runs only once.
				mConfigData = new Gson().fromJson(data, ConfigData.class);
			} catch (Exception err) {
				mConfigData = null;
			}
			if(mConfigData == null) {
				mConfigData = new ConfigData();
			}
		}
		return mConfigData;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public ConfigSales getSales() {
		return getConfigData().getSales();
	}

	public ConfigReferral getReferral() {
		return getConfigData().getReferral();
	}

	public ConfigCache getCache() {
		return getConfigData().getCache();
	}
}
