package com.qualetra.sdk.social;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;

import java.util.IllegalFormatException;
import java.util.Map;

/**
 * Manages social features, such as opening a social network channel.
 */
public class SocialSystem extends FlareSDKPlugin {
    private static final String LOG_TAG = "SocialSystem";

    /**
     * Each network has a primary and a fallback config key. Values are format strings that take
     * the channel as their one argument, so the format "x/%s" with channel "abc" gives "x/abc".
     * Only the primary key is required.
     */
    private static final String KEY_FACEBOOK_URL = "facebookUrl";
    private static final String KEY_FACEBOOK_FALLBACK_URL = "facebookFallbackUrl";
    private static final String KEY_TWITTER_URL = "twitterUrl";
    private static final String KEY_TWITTER_FALLBACK_URL = "twitterFallbackUrl";
    private static final String KEY_INSTAGRAM_URL = "instagramUrl";
    private static final String KEY_INSTAGRAM_FALLBACK_URL = "instagramFallbackUrl";
    private static final String KEY_REDDIT_URL = "redditUrl";
    private static final String KEY_REDDIT_FALLBACK_URL = "redditFallbackUrl";
    private static final String KEY_SNAPCHAT_URL = "snapchatUrl";
    private static final String KEY_SNAPCHAT_FALLBACK_URL = "snapchatFallbackUrl";
    private static final String KEY_IMGUR_URL = "imgurUrl";
    private static final String KEY_IMGUR_FALLBACK_URL = "imgurFallbackUrl";
    private static final String KEY_TUMBLR_URL = "tumblrUrl";
    private static final String KEY_TUMBLR_FALLBACK_URL = "tumblrFallbackUrl";
    private static final String KEY_GIPHY_URL = "giphyUrl";
    private static final String KEY_GIPHY_FALLBACK_URL = "giphyFallbackUrl";
    private static final String KEY_PINTEREST_URL = "pinterestUrl";
    private static final String KEY_PINTEREST_FALLBACK_URL = "pinterestFallbackUrl";
    private static final String KEY_TWITCH_URL = "twitchUrl";
    private static final String KEY_TWITCH_FALLBACK_URL = "twitchFallbackUrl";
    private static final String KEY_YOUTUBE_URL = "youtubeUrl";
    private static final String KEY_YOUTUBE_FALLBACK_URL = "youtubeFallbackUrl";
    private static final String KEY_MOBCRUSH_URL = "mobcrushUrl";
    private static final String KEY_MOBCRUSH_FALLBACK_URL = "mobcrushFallbackUrl";

    /**
     * Set by initialize and read by the channel methods, so initialize must run before any of
     * them.
     */
    private Map<String, Object> config;

    public SocialSystem(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> platformConfigurations,
                              boolean staging) {
        // The map is kept, not copied, so later changes by its owner are seen when a page is
        // opened.
        this.config = platformConfigurations;
        // Always succeeds. Missing or malformed URL formats only surface when a page is opened.
        return true;
    }

    /**
     * Attempts to open the specified URL.
     *
     * @param url The URL to open. This URL will be forwarded to the social network app, if possible.
     * @return {@code true} if the page was opened.
     */
    public boolean openSocialPage(String url) {
        // Without a fallback, this returns false as soon as nothing can handle url.
        return openSocialPage(url, null);
    }

    /**
     * Attempts to open the specified URL. If no activity can handle it, uses the fallback URL.
     *
     * @param url The URL to open. This URL will be forwarded to the social network app, if possible.
     * @param fallbackUrl The fallback URL if {@code url} can not be opened.
     * @return {@code true} if the page was opened.
     */
    public boolean openSocialPage(String url, String fallbackUrl) {
        PackageManager packageManager = application.getPackageManager();
        boolean success = false;

        // Try to open the normal link.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones startActivity can pick for an implicit intent.
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()==0) {
            // Apparently this URL can not be opened.
            if (fallbackUrl == null) {
                // No fallback URL, that's all we can do.
                Log.w(LOG_TAG, "Couldn't open URL.");
                return false;
            }
            // Try to open the fallback URL.
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(fallbackUrl));
            // The fallback is tried only when the primary URL has no handler. A primary that
            // resolves but then fails to start is not retried with the fallback.
            if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()==0) {
                // Hmm. Well, we can't open this either.
                Log.w(LOG_TAG, "Couldn't open URL.");
                return false;
            }
        }
        // intent now holds the primary URL, or the fallback if the primary had no handler. It is
        // started from the application context, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Try starting the activity. This will either open the social
            // network specific activity, or just the browser.
            application.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) {
            // The handler can still vanish between the query above and this call, so the exception
            // is caught rather than assumed impossible.
            Log.w(LOG_TAG, "Couldn't open URL.", e);
        }

        return success;
    }


    /**
     * Builds the page URL and the optional fallback URL from the configured format strings
     * and the given channel, then attempts to open them.
     *
     * @param urlKey The config key of the URL format for this social network.
     * @param fallbackUrlKey The config key of the fallback URL format for this social network.
     * @param channel The channel that is to be opened.
     * @return {@code true} if the channel was opened.
     */
    private boolean openBuiltinSocialPage(String urlKey, String fallbackUrlKey,
                                          String channel) {
        // Config values under these keys must be Strings. Any other type fails this cast with a
        // ClassCastException that is not caught here.
        String urlFormat = (String)this.config.get(urlKey);
        if (urlFormat == null) {
            Log.w(LOG_TAG, String.format("Couldn't read social configuration for %s.",
                    urlKey));
            return false;
        }

        String url = null;
        try {
            // A format with two placeholders, such as "x/%s/%s", throws because only one argument
            // is passed. A format with no placeholder ignores the channel.
            url = String.format(urlFormat, channel);
        } catch (IllegalFormatException e) {
            // null url will be handled by checking below.
        }
        // String.format never returns null, so null here means formatting threw.
        if (url == null) {
            Log.w(LOG_TAG, String.format("Couldn't build social URL for %s.",
                    urlKey));
            return false;
        }
        String fallbackUrl = null;
        String fallbackUrlFormat = (String)this.config.get(fallbackUrlKey);
        // The fallback is optional. A missing or malformed fallback format leaves fallbackUrl
        // null, and the primary URL is then tried alone.
        if (fallbackUrlFormat != null) {
            try {
                fallbackUrl = String.format(fallbackUrlFormat, channel);
            } catch (IllegalFormatException e) {
                // a null fallback URL is handled by openSocialPage.
            }
        }
        // Both URLs go through the same handler check in openSocialPage.
        return openSocialPage(url, fallbackUrl);
    }

    /**
     * Attempts to open the specified channel in Facebook.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Facebook.
     * @return {@code true} if the channel was opened.
     */
    public boolean facebookOpenPage(String channel) {
        // All network methods below differ only in their key pair. The *OpenChannel methods behave
        // the same as the *OpenPage ones.
        return openBuiltinSocialPage(KEY_FACEBOOK_URL, KEY_FACEBOOK_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Twitter.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Twitter.
     * @return {@code true} if the channel was opened.
     */
    public boolean twitterOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_TWITTER_URL, KEY_TWITTER_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Instagram.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Instagram.
     * @return {@code true} if the channel was opened.
     */
    public boolean instagramOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_INSTAGRAM_URL, KEY_INSTAGRAM_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Reddit.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Reddit.
     * @return {@code true} if the channel was opened.
     */
    public boolean redditOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_REDDIT_URL, KEY_REDDIT_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Snapchat.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Snapchat.
     * @return {@code true} if the channel was opened.
     */
    public boolean snapchatOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_SNAPCHAT_URL, KEY_SNAPCHAT_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Imgur.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Imgur.
     * @return {@code true} if the channel was opened.
     */
    public boolean imgurOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_IMGUR_URL, KEY_IMGUR_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Tumblr.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Tumblr.
     * @return {@code true} if the channel was opened.
     */
    public boolean tumblrOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_TUMBLR_URL, KEY_TUMBLR_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Giphy.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Giphy.
     * @return {@code true} if the channel was opened.
     */
    public boolean giphyOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_GIPHY_URL, KEY_GIPHY_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Pinterest.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Pinterest.
     * @return {@code true} if the channel was opened.
     */
    public boolean pinterestOpenPage(String channel) {
        return openBuiltinSocialPage(KEY_PINTEREST_URL, KEY_PINTEREST_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Twitch.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Twitch.
     * @return {@code true} if the channel was opened.
     */
    public boolean twitchOpenChannel(String channel) {
        return openBuiltinSocialPage(KEY_TWITCH_URL, KEY_TWITCH_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in YouTube.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in YouTube.
     * @return {@code true} if the channel was opened.
     */
    public boolean youtubeOpenChannel(String channel) {
        return openBuiltinSocialPage(KEY_YOUTUBE_URL, KEY_YOUTUBE_FALLBACK_URL, channel);
    }

    /**
     * Attempts to open the specified channel in Mobcrush.
     *
     * This will attempt to not open the browser if possible.
     *
     * @param channel The channel to open in Mobcrush.
     * @return {@code true} if the channel was opened.
     */
    public boolean mobcrushOpenChannel(String channel) {
        return openBuiltinSocialPage(KEY_MOBCRUSH_URL, KEY_MOBCRUSH_FALLBACK_URL, channel);
    }
}
