/*
 * Builds the request URLs the app sends to its servers, with one static method per endpoint and no
 * instance state. Most methods get a base from SharedHelpers.serverUrl with a "/opmgw/rst/" or
 * "/opmgw/" prefix and add an endpoint segment through StringHelpers.newBuilder. They then either
 * hand the builder to SharedHelpers.appendUserKeyAndWifi, or append the user key from
 * state.getUK(), slash-separated path arguments and getWifiString themselves. A few endpoints read
 * their host from encrypted customer preferences, either an xAPI endpoint or an SSO URL, and fall
 * back to the configured server. getWifiString, shared by nearly all builders, adds a "ctype=wifi"
 * parameter only when Wi-Fi is enabled and connected, so the same call can give different URLs on
 * different networks.
 */
package com.garsavo.opmw.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.google.android.datatransport.runtime.SharedHelpers;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.Settings;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.PrefsUtils;

/**
 * This class encapsulates all knowledge about making server requests throughout
 * the application.
 */
public class Request {
    private static final String LOG_TAG = "Request"; //$NON-NLS$
    private static final boolean DBG = false;

    /**
     * Endpoint with no path arguments: the builder holding base plus "activities/" goes to
     * SharedHelpers.appendUserKeyAndWifi together with the state, and that call's return value is
     * the finished URL. The other builders written this way differ only in their segment string.
     */
    public static String getActivitiesUpdateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "activities/"), state); }
    /**
     * Upload and download endpoints sit under "/opmgw/" rather than "/opmgw/rst/" and carry no
     * user key in the path. Only the Wi-Fi suffix follows the segment, e.g.
     * "<base>activityfile?ctype=wifi" on a connected Wi-Fi network, otherwise just
     * "<base>activityfile".
     */
    public static String getActivityFileUploadURL(ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/"), "activityfile").append(getWifiString(state)).toString(); }
    public static String getActivityStreamURL(ApplicationState state, long timestamp, int startIndex) {
        // Each call passes its own new StringBuilder to serverUrl, together with
        // Converter.INSTANCE and the REST prefix, so no builder is reused between calls.
        String serverUrl = SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/");
        // Path order is user key, timestamp, start index. For example, timestamp 1700 and start
        // index 20 give ".../game/activityfeed/<uk>/1700/20".
        StringBuilder sb = androidx.activity.StringHelpers.newBuilder(serverUrl, "game/activityfeed/").append(state.getUK()).append("/").append(timestamp).append("/").append(startIndex);
        // No query string exists yet at this point, so the one-argument getWifiString with its "?"
        // separator fits.
        sb.append(Request.getWifiString(state));
        return sb.toString();
    }
    public static String getAssessmentResultsURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "assessment/"), state); }
    /**
     * The last argument goes into the path as a number, e.g. last 50 gives ".../browse/<uk>/50".
     */
    public static String getBrowseURL(ApplicationState state, int last) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "browse/").append(state.getUK()).append("/").append(last).append(getWifiString(state)).toString(); }
    public static String getChangePasswordURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "password/"), state); }
    /**
     * The filename is appended without encoding, unlike the (filename, state) overload near the
     * end, which passes it through Uri.encode. A name such as "a b.pdf" reaches the path as is
     * here but as "a%20b.pdf" there.
     */
    public static String getCheckFileURL(ApplicationState state, String filename) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "checkfile/").append(state.getUK()).append("/").append(filename).append(getWifiString(state)).toString(); }
    public static String getFavoritesURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "favorites/"), state); }
    public static String getFileDownloadURL(ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/"), "getfile").append(getWifiString(state)).toString(); }
    public static String getFileLockerDownloadURL(ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/"), "getlockerfile").append(getWifiString(state)).toString(); }
    public static String getFileUploadURL(ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/"), "uploadfile").append(getWifiString(state)).toString(); }
    public static String getForumApproveURL(ApplicationState state, int userId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/approve/").append(state.getUK()).append("/").append(userId).append(getWifiString(state)).toString(); }
    /**
     * The attachment id comes before the item id: attachmentId 3 and itemId 9 give
     * ".../forum/attach/<uk>/3/9".
     */
    public static String getForumAttachFileURL(ApplicationState state, int attachmentId, int itemId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/attach/").append(state.getUK()).append("/").append(attachmentId).append("/").append(itemId).append(getWifiString(state)).toString(); }
    public static String getForumDeleteItemURL(ApplicationState state, int forumId, int itemId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/delete/").append(state.getUK()).append("/").append(forumId).append("/").append(itemId).append(getWifiString(state)).toString(); }
    public static String getForumItemsURL(ApplicationState state, int forumId, int lastItemId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/items/").append(state.getUK()).append("/").append(forumId).append("/").append(lastItemId).append(getWifiString(state)).toString(); }
    public static String getForumListURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/list/"), state); }
    /**
     * Posting a comment uses the same path as getForumUpdateCommentURL with a comment id of 0.
     * Forum 2 and item 5 give ".../forum/comment/<uk>/2/5/0", and the update method puts its
     * commentId where this puts 0.
     */
    public static String getForumPostCommentURL(ApplicationState state, int forumNumber, int itemNumber) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/comment/").append(state.getUK()).append("/").append(forumNumber).append("/").append(itemNumber).append("/").append(0).append(getWifiString(state)).toString(); }
    /**
     * Same path shape as getForumUpdateItemURL, with 0 in the last slot where the update method
     * places its second id.
     */
    public static String getForumPostItemURL(ApplicationState state, int forumNumber) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/post/").append(state.getUK()).append("/").append(forumNumber).append("/").append(0).append(getWifiString(state)).toString(); }
    public static String getForumRemoveFileURL(ApplicationState state, int forumId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/remove/").append(state.getUK()).append("/").append(forumId).append(getWifiString(state)).toString(); }
    public static String getForumUpdateCommentURL(ApplicationState state, int forumId, int itemId, int commentId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/comment/").append(state.getUK()).append("/").append(forumId).append("/").append(itemId).append("/").append(commentId).append(getWifiString(state)).toString(); }
    public static String getForumUpdateItemURL(ApplicationState state, int forumId, int userId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "forum/post/").append(state.getUK()).append("/").append(forumId).append("/").append(userId).append(getWifiString(state)).toString(); }
    public static String getGameBadgesURL(ApplicationState state, int gameID) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/badges/").append(state.getUK()).append("/").append(gameID).append(getWifiString(state)).toString(); }
    public static String getGameDetailURL(ApplicationState state, int peerID) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/detail/").append(state.getUK()).append("/").append(peerID).append(getWifiString(state)).toString(); }
    /**
     * startIndex is a path segment, so paging means calling again with a larger index. No page
     * size appears in the URL.
     */
    public static String getGameGroupScoresURL(ApplicationState state, int startIndex) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/groupscores/").append(state.getUK()).append("/").append(startIndex).append(getWifiString(state)).toString(); }
    public static String getGameLeaderboardURL(ApplicationState state, int startIndex) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/leaders/").append(state.getUK()).append("/").append(startIndex).append(getWifiString(state)).toString(); }
    public static String getGameListURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/list/"), state); }
    public static String getGameProfileURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/profile/"), state); }
    /**
     * Only the prefix is percent-encoded, as it is free text: prefix "jo an" becomes "jo%20an". An
     * empty prefix leaves the path ending in a slash before any Wi-Fi suffix.
     */
    public static String getGameUsersURL(ApplicationState state, int peerID, String prefix) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/users/").append(state.getUK()).append("/").append(peerID).append("/").append(Uri.encode(prefix)).append(getWifiString(state)).toString(); }
    public static String getGenericBufferedXApiURL(ApplicationState state) {
        // The customer id selects whose encrypted preferences are read for the endpoint.
        int idString = PrefsUtils.getCustId(state);
        // Reads the customer's xAPI endpoint, passing the configured server plus "/oplrs/rst" as
        // the fallback value. getOPStoreXApiURL and getSearchBufferedXApiURL repeat this lookup
        // and differ only in the final segment.
        String endPoint = state.db.getEncryptedStringCustomerPreference(idString, "cust_pref_xapi_endpoint", PrefsUtils.getServer(state) + "/oplrs/rst", state);
        // The protocol is stripped from whichever value the lookup returned, the stored endpoint
        // or the fallback.
        endPoint = Converter.INSTANCE.removeProtocol(endPoint);

        // xAPI URLs get no user key and no Wi-Fi suffix; the result is just
        // "<endpoint>/opgenerate".
        return androidx.activity.StringHelpers.concat(endPoint, "/opgenerate");
    }
    /**
     * Takes its key from state.getTempUK(false, gid, pw), built from the group id and password,
     * rather than from state.getUK(). The host is the configured server with the protocol removed.
     */
    public static String getGroupMembersURL(String gid, String pw, ApplicationState state) { return Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(state)) + "/opmgw/rst/groupmembers/" + state.getTempUK(false, gid, pw) + getWifiString(state); }
    public static String getHierarchyURL(String timeStamp, ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "hierarchy/"), state); }
    public static String getLanguageListURL(ApplicationState state){ return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "languagelist/"), state); }
    public static String getLanguageURL(ApplicationState state, int langId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "language/").append(state.getUK()).append("/").append(langId).append(getWifiString(state)).toString(); }
    public static String getLibrary2URL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "library2/"), state); }
    public static String getLibraryHashURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "libraryhash/"), state); }
    public static String getLikesUpdateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "likes/"), state); }
    public static String getLockerFileUploadURL(ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/"), "lockerfile").append(getWifiString(state)).toString(); }
    public static String getMyStatusURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE,new StringBuilder(), "/opmgw/rst/"), "getmystatus/"), state); }
    public static String getOPStoreXApiURL(ApplicationState state) {
        int idString = PrefsUtils.getCustId(state);
        String endPoint = state.db.getEncryptedStringCustomerPreference(idString, "cust_pref_xapi_endpoint", PrefsUtils.getServer(state) + "/oplrs/rst", state);
        endPoint = Converter.INSTANCE.removeProtocol(endPoint);

        // Same lookup as getGenericBufferedXApiURL, ending in "/opstore" instead.
        return androidx.activity.StringHelpers.concat(endPoint, "/opstore");
    }
    public static String getOpuxRelayURL(ApplicationState state, String path, String params) {
        // params is appended directly after path with no separator, so a caller must supply its
        // own leading "?" or "/". Null and empty params both add nothing.
        String urlString = Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(state)) + "/opux/api/" + path + ((params != null && params.length() > 0) ? params : "");

        StringBuilder sb = androidx.activity.StringHelpers.newBuilder(urlString);

        // The token joins with "&" when path or params already hold a "?", otherwise it opens the
        // query. Path "users" with params "?id=4" gives ".../opux/api/users?id=4&token=<t>", while
        // null params give ".../opux/api/users?token=<t>".
        String puct = "?";
        if (urlString.contains("?")) puct = "&";

        sb.append(puct);
        // The token from preferences is appended without encoding. Relay URLs carry no user key in
        // the path.
        sb.append("token=").append(PrefsUtils.getToken(state));
        // isLast is true because the token has already opened the query, so a connected Wi-Fi
        // network adds "&ctype=wifi".
        sb.append(getWifiString(state, true));

        return sb.toString();
    }
    public static String getPagetimeURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "pagetime/"), state); }
    public static String getPasswordChangedConfirmationURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "passwordchanged/"), state); }
    /**
     * The serial number is appended after the user key without encoding.
     */
    public static String getPostSerialNumberURL(String serialNumber, ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "serialnumber/").append(state.getUK()).append("/").append(serialNumber).append(getWifiString(state)).toString();    }
    /**
     * Same shape as getRSSFeedURL but under "getrssdesc/".
     */
    public static String getRSSFeedDescriptionURL(ApplicationState state, int rssFeedId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "getrssdesc/").append(state.getUK()).append("/").append(rssFeedId).append(getWifiString(state)).toString();  }
    public static String getRSSFeedURL(ApplicationState state, int rssFeedId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "getrss/").append(state.getUK()).append("/").append(rssFeedId).append(getWifiString(state)).toString();  }
    /**
     * Differs from getRSSFeedURL only by the "/nodesc" segment before the Wi-Fi suffix.
     */
    public static String getRSSFeedWithoutDescriptionURL(ApplicationState state, int rssFeedId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "getrss/").append(state.getUK()).append("/").append(rssFeedId).append("/nodesc").append(getWifiString(state)).toString(); }
    public static String getRSSFeedsURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "rssfeeds/"), state); }
    public static String getRatingsUpdateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "ratings/"), state); }
    /**
     * Host and key are fixed strings here, not the user's server. The language segment is added
     * only when languageCode is non-null, so "fr" adds "/fr", while null ends the path at the key.
     */
    public static String getRegistrationLanguageURL(ApplicationState state, String languageCode) { return androidx.activity.StringHelpers.newBuilder(Converter.INSTANCE.removeProtocol("signup.example") + "/opcentral/rst/", "registration/" + "REGISTRATION_KEY").append(languageCode != null ? "/".concat(languageCode) : "").append(getWifiString(state)).toString();    }
    public static String getScormInteractionsUpdateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"),"scorminteractions/"), state); }
    public static String getScormUpdateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "scorm/"), state); }
    public static String getSearchBufferedXApiURL(ApplicationState state) {
        int idString = PrefsUtils.getCustId(state);
        String endPoint = state.db.getEncryptedStringCustomerPreference(idString, "cust_pref_xapi_endpoint",  PrefsUtils.getServer(state) + "/oplrs/rst", state);
        endPoint = Converter.INSTANCE.removeProtocol(endPoint);

        return androidx.activity.StringHelpers.concat(endPoint, "/opsearch");
    }
    /**
     * Group id and password travel as query parameters, so the Wi-Fi suffix must use "&".
     * serverUrl is given "/opmgw" without a trailing slash, and "/rst/..." supplies it.
     */
    public static String getSharedContentCatalogURL(int sourceGroupId, String sourceGroupPw, ApplicationState state) { return SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw") + "/rst/sharedcatalog/?gid=" + sourceGroupId + "&pw=" + sourceGroupPw + getWifiString(state, true); }
    public static String getSharedGroupInitUserURL(String sourceGroup, String sourcePw, String email, ApplicationState state) {
        // An SSO URL from the customer's encrypted preferences replaces the default host. The
        // empty-string fallback means no SSO URL is set.
        String ssoUrl = state.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_sso_url", "", state);
        // Null and empty are handled the same way, both falling back to the server plus "/opops".
        if (ssoUrl == null || ssoUrl.equals("")) {
            ssoUrl = SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opops");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Converter.INSTANCE.removeProtocol(ssoUrl));
        sb.append("/rst/initgroupuser/");
        sb.append(sourceGroup);
        androidx.activity.StringHelpers.append(sb, "/", sourcePw, "?pw=", email);
        // isLast is true because the "?pw=" piece passed above has already opened the query.
        sb.append(getWifiString(state, true));
        return sb.toString();
    }
    public static String getSharedGroupMembersURL(String gid, String pw, ApplicationState state) {
        String ssoUrl = state.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_sso_url", "", state);
        if (ssoUrl == null || ssoUrl.equals("")) {
            ssoUrl = SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opops");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Converter.INSTANCE.removeProtocol(ssoUrl));
        // Example: gid "7" and pw "x" give "<sso>/rst/sharedgroup/7/users?pw=x", then
        // "&ctype=wifi" on Wi-Fi, since the query is already open.
        sb.append("/rst/sharedgroup/").append(gid).append("/").append("users?pw=").append(pw);
        sb.append(getWifiString(state, true));
        return sb.toString();
    }
    public static String getSyncAcknowledgeURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "acknowledge/"), state); }
    /**
     * A full sync adds the "?full=y" query and passes the same flag as isLast, so the Wi-Fi
     * separator matches. Full gives ".../syncchange/<uk>/?full=y&ctype=wifi", and incremental
     * gives ".../syncchange/<uk>?ctype=wifi".
     */
    public static String getSyncChangeURL(ApplicationState state, boolean isFullSync) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "syncchange/").append(state.getUK()).append(isFullSync ? "/?full=y" : "").append(getWifiString(state, isFullSync)).toString(); }
    public static String getSyncInitializeURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "initialize/"), state); }
    /**
     * changeId is a string segment appended as is, followed by the numeric item type.
     */
    public static String getSyncItemURL(ApplicationState state, String changeId, int itemType) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "syncitem/").append(state.getUK()).append("/").append(changeId).append("/").append(itemType).append(getWifiString(state)).toString(); }
    public static String getSyncURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "sync2/"), state); }
    /**
     * encodedName is appended as is; no encoding is done here. It is followed by the library id
     * and attempt id in that order.
     */
    public static String getTestURL(ApplicationState state, String encodedName, int libraryId, int attemptId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "gettestresults/").append(state.getUK()).append("/").append(encodedName).append("/").append(libraryId).append("/").append(attemptId).append(getWifiString(state)).toString(); }
    public static String getTimezoneURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "timezone/"), state); }
    /**
     * Returns an empty string for a null state or on any exception while building, so callers must
     * treat "" as failure. The "sgid" parameter appears only for a nonzero sourceGroup. The
     * language comes from the registration setting when registering, otherwise from the user's
     * preference with "en" as default. Example, validating with sourceGroup 12:
     * "<server>/validate?uk=<uk>&d=<os code>&sgid=12&lc=en&dkey=<id>&gt=1". No Wi-Fi suffix is
     * added.
     */
    public static String getTokenAuthURL(ApplicationState state, String serverUrl, int sourceGroup, boolean isRegister) {
        if (state == null) {
            return "";
        }
        try {
            String server = Converter.INSTANCE.removeProtocol(serverUrl);
            String retURL = server + "/";
            return retURL + (isRegister ? "register" : "validate") + "?uk=" + state.getUK() + "&d=" + Settings.DEVICE_OS_CODE + (sourceGroup != 0 ? "&sgid=" + sourceGroup : "") +
                    "&lc=" + (isRegister ? PrefsUtils.getRegistrationLanguageCode(state) : state.db.getStringUserPreference(PrefsUtils.getUserId(state), "user_pref_language_code", "en")) +
                    "&dkey=" + PrefsUtils.getUniqueId(state) +
                    "&gt=1";
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Ends at the user key, with no Wi-Fi suffix and no null check. A null state therefore throws
     * from state.getUK() instead of returning "".
     */
    public static String getTokenURL(ApplicationState state, String serverUrl) { String server = Converter.INSTANCE.removeProtocol(serverUrl) + "/rst/"; return androidx.activity.StringHelpers.newBuilder(server , "gettoken/").append(state.getUK()).toString(); }
    public static String getTransactionTokenURL(boolean start, String groupId, ApplicationState state) {
        try {
            // Read inside the try, so any failure in the preference lookup lands in the catch
            // below.
            String ssoUrl = state.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_sso_url", "", state);
            if (ssoUrl == null || ssoUrl.equals("")) {
                // The fallback is built from PrefsUtils.getServer directly, unlike the two
                // shared-group builders, which go through SharedHelpers.serverUrl.
                ssoUrl = Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(state)) + "/opops";
            }

            StringBuilder sb = new StringBuilder();
            sb.append(Converter.INSTANCE.removeProtocol(ssoUrl));
            sb.append("/rst/transaction/");
            // Starting puts the user key first, giving ".../rst/transaction/<uk>/start". Stopping
            // puts the literal first and the group id last, giving
            // ".../rst/transaction/stop/<groupId>". groupId is not used when starting.
            sb.append(start ? state.getUK() : "stop");
            sb.append(start ? "/start" : "/" + groupId);
            sb.append(getWifiString(state));

            return sb.toString();
        } catch (Exception e) {
            // Any exception, including one from a null state, yields "", so callers must check for
            // an empty result.
            return "";
        }
    }
    /**
     * skillId follows the user key, e.g. 12 gives ".../skillprofile/<uk>/12".
     */
    public static String getUpdateSkillProfileStatus(ApplicationState state, int skillId) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "skillprofile/").append(state.getUK()).append("/").append(skillId).append(getWifiString(state)).toString(); }
    public static String getUpdateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "update/"), state); }
    public static String getUserFilesURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "userfiles/"), state); }
    public static String getUserPictureUploadURL(ApplicationState state) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/"), "uploadpic").append(getWifiString(state)).toString(); }
    public static String getUserStateURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "state/"), state); }
    public static String getUserWipeURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "userwipe/"), state); }
    public static String getValidateUserURL(String sourceGroup, String sourcePw, String server, ApplicationState state) {
        // Uses the server passed in rather than the stored one, with the protocol removed.
        String sso = Converter.INSTANCE.removeProtocol(server);
        sso = sso + "/opmgw/rst/";
        // Takes its key from state.getTempUK(false, sourceGroup, sourcePw), as getGroupMembersURL
        // does, rather than from state.getUK().
        return sso + "validate/" + state.getTempUK(false, sourceGroup, sourcePw) + getWifiString(state);
    }
    /**
     * Convenience form for URLs that have no query yet, so any suffix starts with "?".
     */
    public static String getWifiString(ApplicationState state) { return getWifiString(state, false); }
    public static boolean isConnectedToWifi(ApplicationState state) {
        try {
            // Gets the service through state.getSystemService, whereas getWifiString goes through
            // state.context.
            ConnectivityManager connManager = (ConnectivityManager) state.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Checks only whether the Wi-Fi network is connected, not whether Wi-Fi is enabled. If
            // getNetworkInfo returns null, the call below throws and the catch returns false.
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
    public static String postChallengeListURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "game/gamepeers/"), state); }
    public static String postLogAccessURL(ApplicationState state) { return SharedHelpers.appendUserKeyAndWifi(state, androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "logaccess/"), state); }
    /**
     * isLast chooses the separator: true gives "&ctype=wifi" for URLs that already have a query,
     * and false gives "?ctype=wifi".
     */
    public static String getWifiString(ApplicationState state, boolean isLast) {
        // Stays empty unless both checks below pass, so callers can append the result without
        // checking it.
        String wifiParam = "";
        try {
            WifiManager wifiManager = (WifiManager)state.context.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi being enabled is not enough: a radio that is on but not connected gives no
            // suffix.
            if (wifiManager.isWifiEnabled()) {
                // Wifi is enabled so see if we are actually connected
                ConnectivityManager connectivityManager = (ConnectivityManager)state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null NetworkInfo makes this line throw; the catch below then leaves the suffix
                // empty.
                boolean hasWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
                if (hasWifi) {
                    wifiParam = (isLast ? "&" : "?") + "ctype=wifi";
                }
            }
        } catch (Exception e) {
            // on any failure report no wifi
        }
        return wifiParam;
    }

    public static String getCheckFileURL(String filename, ApplicationState state) {
        // Percent-encodes the filename, unlike the (state, filename) overload: "a b.pdf" becomes
        // "a%20b.pdf". The two overloads differ only in argument order, so swapping the arguments
        // changes the encoding.
        return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "checkfile/").append(state.getUK()).append("/").append(Uri.encode(filename)).append(getWifiString(state)).toString();
    }

    /**
     * Overload of getSyncURL that puts the user key and timeStamp in the path itself rather than
     * handing the builder to SharedHelpers.appendUserKeyAndWifi.
     */
    public static String getSyncURL(ApplicationState state, String timeStamp) { return androidx.activity.StringHelpers.newBuilder(SharedHelpers.serverUrl(state, Converter.INSTANCE, new StringBuilder(), "/opmgw/rst/"), "sync2/").append(state.getUK()).append("/").append(timeStamp).append(getWifiString(state)).toString(); }
}
