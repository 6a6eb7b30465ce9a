/*
 * Opens the store page named by the Market118607_sublink string resource. MarketIntents checks
 * choose between the Amazon, alternate or Google Play route, and openMarketLink gets an app-scheme
 * URL plus an http fallback.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market118607 {

	public void runIntent(Context context) {
		Resources r = context.getApplicationContext().getResources();

		String link = r.getString(R.string.Market118607_sublink);
		
		if (MarketIntents.isAmazonMarket()) {
			// amazon app market
			String asin = MarketIntents.getAmazonAppId(link);
					
			// An empty ASIN leaves nothing to open, so the user gets a toast instead.
			if (asin.length() > 0) {
				String asinUrl = "amzn://apps/" + asin;
				String httpUrl = "http://www.amazon.com/gp/mas/dl/" + asin;
				MarketIntents.openMarketLink(context, asinUrl, httpUrl);
			} else {
				// notify user
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			
		} else if (MarketIntents.isAlternateMarket()) {
			String appId = MarketIntents.getAlternateMarketUrl(context, link);
			
			// A null or empty result opens nothing and, unlike the Amazon branch, shows no
			// message.
			if (appId != null && !appId.equals("")) {
				MarketIntents.openMarketLink(context, appId, appId);
			}
			
		} else {
			String url = "market://";
			// Google Play store
			url += link;

			String httpPrefix = "http://play.google.com/store/";
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				httpPrefix += "apps/";
			}
			String httpUrl = httpPrefix + link;
			
			MarketIntents.openMarketLink(context, url, httpUrl);
		}
	}
}
