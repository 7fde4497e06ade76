/*
 * Runs the logged-in user's archive operations: linking or reading a third-party account's
 * archive, and saving, fetching and uploading the user's own archive. Each public operation first
 * reads userId from prefs and reports USER_NOT_LOGIN or PARAMS_INVALID at once on the caller's
 * thread, and otherwise hands the network work to sdk.scheduler. Server replies are JSON with
 * code, data and message; where data holds an archive_url, the content is downloaded with
 * RawGetRequest and stored under content in place of the URL. saveArchive, fetchArchive and
 * uploadArchive share the local summary, content and archiveSynced flag, so a save made while a
 * local archive exists is only marked unsynced and is left for uploadArchive to send.
 */
package com.vellatia.sdk.service;

import static com.vellatia.sdk.external.TKUserServiceCode.ARCHIVE_BEHIND;
import static com.vellatia.sdk.external.TKUserServiceCode.PARAMS_INVALID;
import static com.vellatia.sdk.external.TKUserServiceCode.SDK_INTERNAL_ERROR;
import static com.vellatia.sdk.external.TKUserServiceCode.SUCCESS;
import static com.vellatia.sdk.external.TKUserServiceCode.THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED;
import static com.vellatia.sdk.external.TKUserServiceCode.THIRD_PARTY_ACCOUNT_NOT_LINKED;
import static com.vellatia.sdk.external.TKUserServiceCode.USER_EMPTY_ARCHIVE;
import static com.vellatia.sdk.external.TKUserServiceCode.USER_NOT_FOUND;
import static com.vellatia.sdk.external.TKUserServiceCode.USER_NOT_LOGIN;
import static com.vellatia.sdk.external.TKUserServiceCode.USER_NO_ARCHIVE;
import static com.vellatia.sdk.userservice.PrefKey.archiveSummary;
import static com.vellatia.sdk.userservice.PrefKey.archiveSynced;
import static com.vellatia.sdk.util.TextUtil.isNotEmpty;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceThirdPartyType;
import com.vellatia.sdk.http.HttpException;
import com.vellatia.sdk.request2.ArchiveStatusRequest;
import com.vellatia.sdk.request2.FetchArchiveRequest;
import com.vellatia.sdk.request2.RawGetRequest;
import com.vellatia.sdk.request2.SaveArchiveRequest;
import com.vellatia.sdk.request2.SnsArchiveRequest;
import com.vellatia.sdk.request2.SnsBindRequest;
import com.vellatia.sdk.request2.UpdateArchiveRequest;
import com.vellatia.sdk.userservice.PrefKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Archive operations for the logged-in user. The summary is kept in prefs and the content in
 * fileStorage. A local archive counts as present only when both are non-empty.
 * archiveSynced records whether that local archive has reached the server.
 */
public class ArchiveService extends ServiceModule {

    public ArchiveService(SdkCore sdk) {
        super(sdk);
    }

    /**
     * Links a third-party account to the logged-in user. Login is checked before the parameters,
     * so a logged-out caller gets USER_NOT_LOGIN even with a null type. Any code other than
     * SUCCESS, USER_NOT_FOUND or THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED, and any HttpException or
     * JSONException, ends as SDK_INTERNAL_ERROR with a fixed message.
     */
    public void bindSnsArchive(TKUserServiceThirdPartyType type, String snsId, Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }

        if (type == null || !isNotEmpty(snsId)) {
            callback.onResult(PARAMS_INVALID, "type or snsId is invalid.");
            return;
        }

        sdk.scheduler.execute(() -> {
            try {
                SnsBindRequest rq = new SnsBindRequest(sdk, userId, null);
                rq.type = type.getType();
                rq.snsId = snsId;

                // optInt reads a missing code as 0 and optString reads a missing data or message
                // as an empty string, so a reply without these keys falls through the checks
                // below.
                JSONObject originResp = rq.execute();
                int code = originResp.optInt("code");
                String data = originResp.optString("data");
                String message = originResp.optString("message");

                if (code == SUCCESS.getCode()) {
                    callback.onResult(SUCCESS, message);
                    return;
                }

                if (code == USER_NOT_FOUND.getCode()) {
                    callback.onResult(USER_NOT_FOUND, message);
                    return;
                }

                // For an already-linked account, the server's archive is returned inline; an
                // account with no archive gets an empty one. archive_url is replaced by the
                // downloaded content, or by an empty string when no URL is given. The user data is
                // saved through saveUser before the callback runs.
                if (code == THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED.getCode()) {
                    JSONObject dataObj = new JSONObject(data);
                    JSONObject archive = dataObj.optJSONObject("archive");
                    if (archive == null) {
                        archive = new JSONObject();
                    }
                    String archiveUrl = archive.optString("archive_url");

                    String content = "";
                    if (isNotEmpty(archiveUrl)) {
                        RawGetRequest rawGet = new RawGetRequest(sdk, userId, null);
                        rawGet.url = archiveUrl;
                        content = rawGet.executeRaw();
                    }

                    archive.put("content", content);
                    archive.remove("archive_url");
                    dataObj.put("archive", archive);
                    rq.saveUser(dataObj);

                    // The callback carries the whole rewritten data object as a string, not the
                    // server message, for example {"archive":{"content":"..."}} plus any other
                    // fields the server sent.
                    callback.onResult(THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED, dataObj.toString());
                    return;
                }

                callback.onResult(SDK_INTERNAL_ERROR, "sdk internal error.");
            } catch (HttpException | JSONException e) {
                callback.onResult(SDK_INTERNAL_ERROR, "sdk internal error.");
            }
        });
    }

    /**
     * Reads a third-party account's archive without linking it. This is the only operation here
     * that catches every Exception, so even a runtime failure reaches the callback as
     * SDK_INTERNAL_ERROR with the exception message.
     */
    public void getSnsArchive(TKUserServiceThirdPartyType type, String snsId, Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }

        if (type == null || !isNotEmpty(snsId)) {
            callback.onResult(PARAMS_INVALID, "type or snsId is invalid.");
            return;
        }

        sdk.scheduler.execute(() -> {
            try {
                // Result with both fields empty, returned when the server reports no archive or an
                // unlinked account.
                JSONObject emptyData = new JSONObject();
                emptyData.put("summary", "");
                emptyData.put("content", "");

                SnsArchiveRequest rq = new SnsArchiveRequest(sdk, userId, null);
                rq.type = type.getType();
                rq.snsId = snsId;

                JSONObject originResp = rq.execute();
                int code = originResp.optInt("code");
                String data = originResp.optString("data");
                String message = originResp.optString("message");

                if (code == SUCCESS.getCode()) {
                    JSONObject dataObj = new JSONObject(data);
                    // getString throws JSONException when archive_url is missing, which the catch
                    // turns into SDK_INTERNAL_ERROR. The downloaded content is returned only and
                    // is not written to local storage.
                    String archiveUrl = dataObj.getString("archive_url");
                    RawGetRequest rawGet = new RawGetRequest(sdk, userId, null);
                    rawGet.url = archiveUrl;
                    dataObj.remove("archive_url");
                    dataObj.put("content", rawGet.executeRaw());
                    callback.onResult(SUCCESS, dataObj.toString());
                } else if (code == USER_EMPTY_ARCHIVE.getCode() || code == USER_NO_ARCHIVE.getCode()) {
                    // Both empty-archive codes map to SUCCESS with empty fields, so callers see
                    // the same result for either case.
                    callback.onResult(SUCCESS, emptyData.toString());
                } else if (code == THIRD_PARTY_ACCOUNT_NOT_LINKED.getCode()) {
                    callback.onResult(THIRD_PARTY_ACCOUNT_NOT_LINKED, emptyData.toString());
                } else {
                    callback.onResult(SDK_INTERNAL_ERROR, message);
                }
            } catch (Exception e) {
                callback.onResult(SDK_INTERNAL_ERROR, e.getMessage());
            }
        });
    }

    /**
     * Requires a non-empty summary and content, because a local archive only counts as present
     * when both are set. The server work runs in saveArchiveInternal on the scheduler.
     */
    public void saveArchive(String summary, String content, Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }

        if (!isNotEmpty(summary) || !isNotEmpty(content)) {
            callback.onResult(PARAMS_INVALID, "summary or content is invalid.");
            return;
        }

        sdk.scheduler.execute(() -> saveArchiveInternal(userId, summary, content, callback));
    }

    /**
     * Asks the server to create an archive from the summary alone. On SUCCESS the content is
     * either uploaded right away or only stored locally, depending on whether a local archive
     * already exists. On ARCHIVE_BEHIND the server's copy is returned instead and nothing local
     * changes.
     */
    private void saveArchiveInternal(String userId, String summary, String content, Callback callback) {
        try {
            SaveArchiveRequest rq = new SaveArchiveRequest(sdk, userId, null);
            rq.summary = summary;

            JSONObject originResp = rq.execute();
            int code = originResp.optInt("code");
            String data = originResp.optString("data");
            String message = originResp.optString("message");

            if (code == SUCCESS.getCode()) {
                String cachedSummary = sdk.prefs.getValue(archiveSummary, null, sdk.prefs.preferences);
                String cachedContent = sdk.fileStorage.readContent(SdkCore.appContext);

                // No local archive yet: upload the content right away
                if (!isNotEmpty(cachedSummary) || !isNotEmpty(cachedContent)) {
                    // data is expected to carry upload_url and archive_id. optString yields empty
                    // strings when either is absent.
                    JSONObject respData = new JSONObject(data);
                    UpdateArchiveRequest updateRq = new UpdateArchiveRequest(sdk, userId, null);
                    updateRq.url = respData.optString("upload_url");
                    updateRq.body = content;
                    updateRq.executeRaw();

                    // The status check confirms the upload. Only after it succeeds are summary,
                    // content and archiveSynced=true written, so a failed upload leaves no local
                    // archive and the next save takes this branch again.
                    ArchiveStatusRequest statusRq = new ArchiveStatusRequest(sdk, userId, null);
                    statusRq.archiveId = respData.optString("archive_id");
                    JSONObject status = statusRq.execute();

                    if (status.optInt("code") == SUCCESS.getCode()) {
                        sdk.prefs.putValue(archiveSummary, summary);
                        sdk.fileStorage.saveContent(SdkCore.appContext, content);
                        sdk.prefs.putValue(archiveSynced, true);
                        callback.onResult(SUCCESS, message);
                    } else {
                        callback.onResult(SDK_INTERNAL_ERROR, "sdk internal error.");
                    }
                    return;
                }

                // A local archive already exists, so it is overwritten and marked unsynced without
                // uploading, and uploadArchive pushes it later. Example: a first save uploads and
                // sets archiveSynced to true; a second save lands here and sets it to false.
                sdk.prefs.putValue(archiveSummary, summary);
                sdk.fileStorage.saveContent(SdkCore.appContext, content);
                sdk.prefs.putValue(archiveSynced, false);
                callback.onResult(SUCCESS, message);
            } else if (code == ARCHIVE_BEHIND.getCode()) {
                // ARCHIVE_BEHIND means the server copy is ahead. Its content is fetched and
                // returned in place of archive_url, and the local archive is left untouched.
                JSONObject dataObj = new JSONObject(data);
                RawGetRequest rawGet = new RawGetRequest(sdk, userId, null);
                rawGet.url = dataObj.optString("archive_url");
                String serverContent = rawGet.executeRaw();
                dataObj.remove("archive_url");
                dataObj.put("content", serverContent);
                callback.onResult(ARCHIVE_BEHIND, dataObj.toString());
            } else {
                callback.onResult(SDK_INTERNAL_ERROR, "sdk internal error.");
            }
        } catch (HttpException | JSONException e) {
            callback.onResult(SDK_INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Only the login state is checked; the lookup itself runs on the scheduler.
     */
    public void fetchArchive(Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }
        sdk.scheduler.execute(() -> fetchArchive(callback, userId));
    }

    /**
     * Prefers the local archive: when the cached summary and content are both non-empty, they are
     * returned with no network call. Otherwise the archive is fetched from the server and cached.
     * archiveSynced is not written on either path.
     */
    private void fetchArchive(Callback callback, String userId) {
        try {
            // Serves both as the empty result and, once filled in, as the cached result.
            JSONObject emptyData = new JSONObject();
            emptyData.put("summary", "");
            emptyData.put("content", "");

            String cachedSummary = sdk.prefs.getValue(archiveSummary, null, sdk.prefs.preferences);
            String cachedContent = sdk.fileStorage.readContent(SdkCore.appContext);
            if (isNotEmpty(cachedSummary) && isNotEmpty(cachedContent)) {
                emptyData.put("summary", cachedSummary);
                emptyData.put("content", cachedContent);
                callback.onResult(SUCCESS, emptyData.toString());
                return;
            }

            FetchArchiveRequest rq = new FetchArchiveRequest(sdk, userId, null);
            JSONObject originResp = rq.execute();

            int code = originResp.optInt("code");
            String data = originResp.optString("data");
            String message = originResp.optString("message");
            if (code == SUCCESS.getCode()) {
                JSONObject dataObj = new JSONObject(data);
                String archiveUrl = dataObj.getString("archive_url");
                RawGetRequest rawGet = new RawGetRequest(sdk, userId, null);
                rawGet.url = archiveUrl;
                String summary = dataObj.optString("summary");
                String content = rawGet.executeRaw();
                dataObj.remove("archive_url");
                dataObj.put("content", content);
                // Saved locally so the next fetch is served from cache. If the server's summary or
                // content is empty, the next fetch still goes to the server.
                sdk.prefs.putValue(archiveSummary, summary);
                sdk.fileStorage.saveContent(SdkCore.appContext, content);
                callback.onResult(SUCCESS, dataObj.toString());
            } else if (code == USER_EMPTY_ARCHIVE.getCode() || code == USER_NO_ARCHIVE.getCode()) {
                callback.onResult(SUCCESS, emptyData.toString());
            } else {
                callback.onResult(SDK_INTERNAL_ERROR, message);
            }
        } catch (HttpException | JSONException e) {
            callback.onResult(SDK_INTERNAL_ERROR, e.getMessage());
        }

    }

    /**
     * Pushes a local archive that saveArchiveInternal marked unsynced. The flag defaults to true,
     * so a device that never stored it counts as synced and gets SUCCESS with no request. The same
     * happens when the summary or content is missing.
     */
    private void uploadArchive(Callback callback, String userId) {
        try {
            boolean synced = sdk.prefs.getValue(archiveSynced, true, sdk.prefs.preferences);
            String summary = sdk.prefs.getValue(archiveSummary, null, sdk.prefs.preferences);
            String content = sdk.fileStorage.readContent(SdkCore.appContext);
            if (synced || !isNotEmpty(summary) || !isNotEmpty(content)) {
                callback.onResult(SUCCESS, "OK.");
                return;
            }

            // 创建存档
            SaveArchiveRequest rq = new SaveArchiveRequest(sdk, userId, null);
            rq.summary = summary;
            JSONObject originResp = rq.execute();
            int code = originResp.optInt("code");
            String data = originResp.optString("data");
            String message = originResp.optString("message");

            // Follows the same create, upload and status steps as a first save, but the summary
            // and content are already stored locally. Only archiveSynced is set, and only once the
            // status check passes; on failure it stays false, so the next call tries again.
            if (code == SUCCESS.getCode()) {
                JSONObject respData = new JSONObject(data);
                UpdateArchiveRequest updateRq = new UpdateArchiveRequest(sdk, userId, null);
                updateRq.url = respData.optString("upload_url");
                updateRq.body = content;
                updateRq.executeRaw();
                ArchiveStatusRequest statusRq = new ArchiveStatusRequest(sdk, userId, null);
                statusRq.archiveId = respData.optString("archive_id");
                JSONObject status = statusRq.execute();
                if (status.optInt("code") == SUCCESS.getCode()) {
                    sdk.prefs.putValue(archiveSynced, true);
                    callback.onResult(SUCCESS, message);
                } else {
                    callback.onResult(SDK_INTERNAL_ERROR, "sdk internal error.");
                }
            } else if (code == ARCHIVE_BEHIND.getCode()) {
                JSONObject dataObj = new JSONObject(data);
                RawGetRequest rawGet = new RawGetRequest(sdk, userId, null);
                rawGet.url = dataObj.optString("archive_url");
                String serverContent = rawGet.executeRaw();
                dataObj.remove("archive_url");
                dataObj.put("content", serverContent);
                callback.onResult(ARCHIVE_BEHIND, dataObj.toString());
            } else {
                callback.onResult(SDK_INTERNAL_ERROR, message);
            }
        } catch (HttpException | JSONException e) {
            callback.onResult(SDK_INTERNAL_ERROR, e.getMessage());
        }

    }

    /**
     * Checks login on the caller's thread, then runs the private overload on the scheduler.
     */
    public void uploadArchive(Callback callback) {
        String userId = sdk.prefs.getValue(PrefKey.userId, null, sdk.prefs.preferences);
        if (!isNotEmpty(userId)) {
            callback.onResult(USER_NOT_LOGIN, "user not login.");
            return;
        }
        sdk.scheduler.execute(() -> uploadArchive(callback, userId));
    }
}
