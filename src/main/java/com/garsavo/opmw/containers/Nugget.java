package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Assignment of kind "nugget" with its own asset and alternate-asset data. Several fields map to
 * JSON names through SerializedName.
 */
public class Nugget extends Assignment implements AssignmentWithType {

    /**
     * Content type of the nugget. It is separate from the assignment kind, which the full
     * constructor always passes to the base class as "nugget".
     */
    private String type;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("asset_filename")
    private String filename;
    private String asset_hash;
    @SerializedName("asset_filesize")
    private int asset_filesize;
    @SerializedName("alt_filename")
    private String altFileName;
    @SerializedName("alt_hash")
    private String altHash;
    private String altCalculatedHash;
    @SerializedName("alt_filesize")
    private int altFileSize;
    @SerializedName("alt_locker_id")
    private int altLockerId;

    public String getAltCalculatedHash() {
        return altCalculatedHash;
    }

    public String getAltFileName() {
        return altFileName;
    }

    public int getAltFileSize() {
        return altFileSize;
    }

    public String getAltHash() {
        return altHash;
    }

    public int getAltLockerId() {
        return altLockerId;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setAltCalculatedHash(String altCalculatedHash) {
        this.altCalculatedHash = altCalculatedHash;
    }

    public void setAltFileName(String altFileName) {
        this.altFileName = altFileName;
    }

    public void setAltFileSize(int altFileSize) {
        this.altFileSize = altFileSize;
    }

    public void setAltHash(String altHash) {
        this.altHash = altHash;
    }

    public void setAltLockerId(int altLockerId) {
        this.altLockerId = altLockerId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Minimal form with an empty description and no asset or alternate-asset data.
     */
    public Nugget(int id, int version, String name, boolean isSynced, boolean isDownloadable) {
        super(id, version, name, "", isSynced, isDownloadable);
    }

    public Nugget(int id, int version, String name, String description, int attemptsMax, int timeLimit,
                  boolean timeLimited, String type, String assetUrl,
                  String hash, boolean isReady, int assetSize, String assetUrlDownload, int requestFull,
                  int priorAttemptsCount,
                  String dateStarted, String dateFinished, String testStatus, boolean passed,
                  double status, double score,
                  int professorLockerId, int moduleId, String moduleName, boolean showNotification, String numberOfBlocks,
                  String altLocationUrl, String altFileHash, String altCalculatedFileHash, int altFilesize, int altProfLockerId, boolean altAvailable,
                  String altAssignmentLocation, String altAssignmentVersion, int workLimitMax, boolean sortOrderMap, String entityName,
                  ArrayList<Integer> choices, ArrayList<TestInfo> testInfos,
                  String thumbUrl, String imageUrl, String fileUrl, String remoteUrl, boolean isRemoteImageLoad, int remotePollingInterval,
                  String creatorRemoteContentHash, String resourceDomain, String eulaText,
                  String mimeType, boolean hasDownload, String locale,
                  int priority, String mapText, JsonObject config) {
        // The base class receives empty strings in place of altLocationUrl and altFileHash. Those
        // alternate values are kept only in this class's fields below. assetUrl is not passed up
        // either; it becomes filename here.
        super(id, version, name, description, attemptsMax, timeLimit, timeLimited, "nugget",
                isReady, hash, assetSize, assetUrlDownload, requestFull, priorAttemptsCount,
                dateStarted, dateFinished, testStatus, passed, status, score, professorLockerId,
                moduleId, moduleName, showNotification, numberOfBlocks, "", "", altAvailable,
                altAssignmentLocation, altAssignmentVersion, workLimitMax, sortOrderMap, entityName,
                choices, testInfos,
                thumbUrl, imageUrl, fileUrl, remoteUrl, isRemoteImageLoad, remotePollingInterval,
                creatorRemoteContentHash, resourceDomain, eulaText, hasDownload,
                locale, "", "",
                priority, mapText, config);
        // hash and assetSize go to the base class and are also stored in this class's own fields.
        this.type = type;
        this.asset_hash = hash;
        this.asset_filesize = assetSize;
        this.filename = assetUrl;
        this.altFileName = altLocationUrl;
        this.altHash = altFileHash;
        this.altCalculatedHash = altCalculatedFileHash;
        this.altFileSize = altFilesize;
        this.altLockerId = altProfLockerId;
        this.mimeType = mimeType;
    }
}
