/*
 * Reports the progress of downloading or unpacking one map, both as a notification through
 * NotificationHelper and as a local broadcast tagged with the map's oid. Progress updates refresh
 * the notification and broadcast the mode text and percent. An error or completion shows a
 * finished notification and drops the helper, after which every later callback does nothing.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;

public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate
{
    public enum DownloadInflate
    {
        DOWNLOAD, INFLATE
    }

    String _mapName;
    String oid;
    DownloadInflate _mode;
    NotificationHelper _helper;
    /**
     * Percent from the previous broadcast, used to keep the broadcast progress from dropping below
     * it.
     */
    private int lastPercent;

    public MapDownloadNotificationDelegate( @NonNull Map map,
                                            int current,
                                            int total,
                                            DownloadInflate mode,
                                            NotificationHelper notifHelper )
    {
        _mapName = map.getName();
        oid = map.getOid();
        _mode = mode;
        _helper = notifHelper;
    }

    protected String makeNotificationText()
    {
        return getModeString();
    }

    @NonNull
    protected String getModeString()
    {
        return (_mode == DownloadInflate.DOWNLOAD)
            ? ApplicationDelegate.getContext().getString( R.string.downloading_x, _mapName )
            : ApplicationDelegate.getContext().getString( R.string.unpacking_x, _mapName );
    }

    @Override
    public void processDidUpdateToPercentComplete( int percent )
    {
        // A null helper means none was given or the process has already ended.
        if( _helper == null ) return;
        _helper.showMapNotification( percent, 100, makeNotificationText() );
        broadcastProgress( getModeString(), percent );
    }

    @Override
    public void processDidError( String errorMessage, Exception error )
    {
        if( _helper == null ) return;
        _helper.showMapNotification( 100, 100, R.string.error_processing_x, _mapName );
        // Clearing the helper makes any later progress or completion call return early.
        _helper = null;
    }

    @Override
    public void processDidComplete( Object result )
    {
        if( _helper == null ) return;
        _helper.showMapNotification( 100, 100, makeNotificationText() );
        _helper = null;
    }

    public void broadcastProgress(String title, int percent)
    {
        Intent intent = new Intent("com.pelnenix.MAP_PROGRESS");
        // Sends the larger of this and the previous percent, while lastPercent keeps the raw
        // value: updates of 40 then 35 both broadcast 40, and a later 30 broadcasts 35.
        intent.putExtra("progress", Math.max(lastPercent, percent));
        intent.putExtra("title", title);
        intent.putExtra("oid", oid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        lastPercent = percent;
    }

}
