/*
 * Holds what one share carries: a message, the share type, the entity it points at by table name
 * and oid, an optional image Uri, and the set of enabled social networks. The static build methods
 * create an item stamped with the current time and set the type and entity fields. Callers then
 * fill in the message, image and networks through the setters. toString renders the fields for
 * logging, with a null message shown as "[]".
 */
package com.pelnenix.bearing.client.socialsharing.models;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem.ShareType;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SharedItem {

    private String oid;
    private String message;
    /**
     * Created up front and never reassigned, so getSocialNetworkSelection never returns null and
     * setSocialNetworkSelection always has a handler to merge into.
     */
    private SocialNetworkSelectionHandler socialNetworkSelection = new SocialNetworkSelectionHandler();
    /**
     * Set once in the constructor to the moment of creation; there is no setter.
     */
    private Date dateTaken;
    private ShareType shareType;
    private String entityTableName;
    private String entityOid;
    private Uri imagePath;

    /**
     * Builds an item with no entity; table name and oid stay null unless set afterwards.
     */
    public static SharedItem build(ShareType shareType) {
        return build(null, null, shareType);
    }

    public static SharedItem build(String tableName, String entityOid, ShareType shareType) {
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(tableName);
        sharedItem.setEntityOid(entityOid);
        sharedItem.setShareType(shareType);
        return sharedItem;
    }

    public SharedItem() {
        dateTaken = new Date();
    }


    public SocialNetworkSelectionHandler getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelectionHandler networkSelection) {
        // Merges rather than replaces: the given handler's enabled networks are added to this
        // item's own handler, so networks added earlier stay enabled and the argument object
        // itself is not kept.
        socialNetworkSelection.getEnabledSocialNetworks().addAll(networkSelection.getEnabledSocialNetworks());
    }

    public void setImageThumbnail(Bitmap imageThumbnail) {
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public String getOid() {
        return oid;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    @Override
    public String toString() {
        // Fields other than the message print as "null" when unset.
        return "message : "
                + StringUtils.defaultString(message, "[]")
                + ", socialNetworkSelection : "
                + socialNetworkSelection
                + ", date taken : "
                + dateTaken
                + ", share type : "
                + shareType
                + ", entity table name : "
                + entityTableName
                + ", entity oid : "
                + entityOid;
    }

}
