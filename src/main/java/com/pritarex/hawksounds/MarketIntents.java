package com.pritarex.hawksounds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. The string setting R.string.market names the store this build is for: empty for
 * Google Play, "amazon" for Amazon, any other value is the alternate store's URL pattern, with %s
 * where the app id goes.
 */
final class MarketIntents {
    private MarketIntents() {
    }

    private static String getMarket(Resources resources) {
        return resources != null ? resources.getString(R.string.market) : "";
    }

    static boolean isAmazonMarket() {
        return "amazon".equalsIgnoreCase(getMarket(AndromoApplication.getAppResources()));
    }

    static boolean isAlternateMarket() {
        return getMarket(AndromoApplication.getAppResources()).length() > 0 && !isAmazonMarket();
    }

    /**
     * The app id of a details?id=P sublink, "" for any other link.
     */
    private static String getAppId(String sublink) {
        if (sublink == null || !sublink.startsWith("details?id=")) {
            return "";
        }
        String appId = sublink.substring("details?id=".length());
        int end = appId.indexOf('&');
        return end >= 0 ? appId.substring(0, end) : appId;
    }

    /**
     * details?id=P gives android?p=P; a link without an app id gives "".
     */
    static String getAmazonAppId(String sublink) {
        String appId = getAppId(sublink);
        return appId.length() > 0 ? "android?p=" + appId : "";
    }

    /**
     * The alternate store's URL for the sublink's app, "" for a link without an app id.
     */
    static String getAlternateMarketUrl(Context context, String sublink) {
        String appId = getAppId(sublink);
        return appId.length() > 0 ? String.format(getMarket(AndromoApplication.getAppResources()), appId) : "";
    }

    /**
     * Opens uri, or fallbackUri when no app takes it; a toast when neither opens.
     */
    static void openMarketLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
