/*
 * Reads and saves the current user's rating for one entity, named by table name and oid, through
 * the Rating model. saveRating runs on the thread pool. It reuses the stored rating or creates
 * one, sets the new value and saves it with the application keychain, and the caller hears back
 * through SaveRatingCallback.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Rating;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class RatingManager
{
    String _oid;
    String _tableName;

    public RatingManager( String tableName, String oid )
    {
        super();
        _tableName = tableName;
        _oid = oid;
    }

    //Callback Interface
    public interface RatingManagerCallback
    {
        void onFinishSendingUserRating();
    }

    //Save the current user rating
    public void saveRating( int newUserRating, final RatingManagerCallback callback )
    {
        // Zero returns here without calling the callback, so callers must not wait on it for that
        // value.
        if( newUserRating == 0 ) // A rating of 0 is not sent
        {
            return;
        }

        AsyncTaskInstrumentation.executeOnExecutor( new AsyncTask<Integer, Void, Void>()
        {
            @Override
            protected Void doInBackground( Integer... userRatings )
            {
                Rating rating = fetchRatingForThis();
                if( rating == null )
                {
                    rating = newRatingForThis();
                }

                // The rating is passed as the single task parameter, so userRatings[0] is
                // newUserRating.
                rating.setRating( userRatings[0] );

                rating.syncSave(new SaveRatingCallback(callback), ApplicationDelegate.getKeychain());

                return null;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, newUserRating );
    }

    public boolean hasRating()
    {
        Rating rating = fetchRatingForThis();
        return (rating != null);
    }

    public int getRating()
    {
        // -1 stands for no stored rating; when one exists the lookup runs twice, once in hasRating
        // and once here.
        int rating = -1;

        if( hasRating() )
        {
            rating = fetchRatingForThis().getRating();
        }

        return rating;
    }

    protected Rating fetchRatingForThis()
    {
        return Rating.findRatingWithTableNameAndEntityOid( _tableName, _oid );
    }

    protected Rating newRatingForThis()
    {
        return Rating.createRatingWithTableNameAndEntityOid( _tableName, _oid );
    }
}
