/*
 * Reports whether a setting row belongs to the signed-in user.
 */
package com.pelnenix.bearing.client.model;

/**
 * A setting row that may belong to the signed-in user (removed on logout).
 */
public interface IUserSettingable {
    boolean getIsUserSetting();
}
