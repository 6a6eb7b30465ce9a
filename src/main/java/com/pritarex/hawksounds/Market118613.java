/*
 * Opens the store page named by the Market118613_sublink string resource, in one of three forms
 * chosen through MarketIntents, and passes a primary link and a fallback link to
 * MarketIntents.openMarketLink.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.widget.Toast;

public class Market118613 {
    public void runIntent(Context context) {
        String marketString = context.getApplicationContext().getResources().getString(R.string.Market118613_sublink);

        if (MarketIntents.isAmazonMarket()) {
            String appId = MarketIntents.getAmazonAppId(marketString);

            // With an empty Amazon id, the user sees a short toast and no link is opened.
            if (appId.length() > 0) {
                String marketUri = "amzn://apps/" + appId;
                String marketUriAlt = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketIntents.openMarketLink(context, marketUri, marketUriAlt);
            } else {
                Toast
                    .makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
                    .show();
            }
        } else if (MarketIntents.isAlternateMarket()) {
            String appId = MarketIntents.getAlternateMarketUrl(context, marketString);

            // The resolved URL is used for both links, and a null or empty value is ignored
            // without any message.
            if (appId != null && !appId.equals("")) {
                MarketIntents.openMarketLink(context, appId, appId);
            }
        } else {
            String marketUri = "market://" + marketString ;
            String marketUriAlt;
            // Example: "details?id=a" gets its web fallback under store/apps/, while "search?q=a"
            // gets its fallback directly under store/.
            if (marketString.startsWith("details?") || marketString.startsWith("developer?")) {
                marketUriAlt = "http://play.google.com/store/apps/" + marketString;
            } else {
                marketUriAlt = "http://play.google.com/store/" + marketString;
            }
            MarketIntents.openMarketLink(context, marketUri, marketUriAlt);
        }
    }
}
