/*
 * Callback interface through which a photo upload reports, for a given stage, either a finished
 * request with its headers and result object or an error.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

public interface PhotoSharingCallback {

    /**
     * Stages in declared order: reserving a spot, uploading to S3, then finalizing the upload.
     */
    public static enum PhotoSharingStage {
        RESERVE_SPOT("reserveSpot"),
        UPLOAD_TO_S3("uploadToS3"),
        FINALIZE_PHOTO_UPLOAD("finalizePhotoUpload");

        PhotoSharingStage(String s) {}
    }

    public void didFinishRequest(int i, HttpHeaders httpHeaders, Object obj, PhotoSharingStage photoSharingStage);

    public void didFinishWithError(HubError hubError, PhotoSharingStage photoSharingStage);
}
