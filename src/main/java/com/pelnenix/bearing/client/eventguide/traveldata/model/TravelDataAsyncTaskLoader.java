package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The TravelDataAsyncTaskLoader is responsible for returning the flights and
 * lodging reservations of the travel data attachment as a TravelDataSet.
 */
public class TravelDataAsyncTaskLoader extends AsyncTaskLoader<TravelDataSet>
{
    /** The event's OID */
    String eventOid;

    /** Our generated list */
    TravelDataSet data;

    /*
     * The Constructor for this Loader class.
     */
    public TravelDataAsyncTaskLoader(Context context, String eventOid)
    {
        // Loaders may be used across multiple Activitys (assuming they aren't
        // bound to the LoaderManager), so NEVER hold a reference to the context
        // directly. Doing so will cause you to leak an entire Activity's context.
        // The superclass constructor will store a reference to the Application
        // Context instead, and can be retrieved with a call to getContext().
        super(context);

        this.eventOid = eventOid;
    }

    /*
     * This method is called when the Loader is started, and should be responsible
     * for building and returning the TravelDataSet.
     */
    @Override
    public TravelDataSet loadInBackground()
    {
        final TravelDataSet.Builder travelDataSetBuilder = new TravelDataSet.Builder();

        final String[] columns = new String[] { "content", "last_sync" };

        Cursor cursor = null;
        try
        {
            // The query asks for the last argument true, ordering rows by updated_at descending,
            // so moveToFirst reads the newest "traveldata; v1" attachment. Only that single row is
            // used.
            cursor = AttachmentsContentProvider.defaultQuery(getContext().getContentResolver(), eventOid, "traveldata; v1", columns, true);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    try
                    {
                        // A JSONException here is caught below. Any flights or hotels already
                        // added stay in the builder, and the set is still built.
                        final JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));

                        JSONArray flightItineraryJSONArray = json.optJSONArray("flight_itineraries");
                        // A missing or empty array leaves flights unset on the builder rather than
                        // setting an empty list.
                        if (flightItineraryJSONArray != null && flightItineraryJSONArray.length() > 0)
                        {
                            ArrayList flightItineraries = new ArrayList<>(flightItineraryJSONArray.length());
                            for (int i = 0; i < flightItineraryJSONArray.length(); i++)
                            {
                                FlightItinerary flightItinerary = new FlightItinerary();
                                // optJSONObject gives null for an element that is not an object.
                                // Such an entry returns null for every key and sorts last.
                                flightItinerary.setContent(flightItineraryJSONArray.optJSONObject(i));
                                flightItineraries.add(flightItinerary);
                            }

                            // Relies on FlightItinerary.compareTo: earliest departure first,
                            // entries without a date at the end.
                            Collections.sort(flightItineraries);
                            travelDataSetBuilder.flights(flightItineraries);
                        }

                        JSONArray lodgingReservationJSONArray = json.optJSONArray("lodging_reservations");
                        if (lodgingReservationJSONArray != null && lodgingReservationJSONArray.length() > 0)
                        {
                            ArrayList lodgingReservations = new ArrayList<>(lodgingReservationJSONArray.length());
                            for (int i = 0; i < lodgingReservationJSONArray.length(); i++)
                            {
                                LodgingReservation reservation = new LodgingReservation();
                                reservation.setContent(lodgingReservationJSONArray.optJSONObject(i));
                                lodgingReservations.add(reservation);
                            }

                            Collections.sort(lodgingReservations);
                            travelDataSetBuilder.hotels(lodgingReservations);
                        }

                        // last_sync uses the same timestamp pattern as the entries. A bad value is
                        // only logged, and lastUpdatedAt is left unset.
                        final String lastSync = cursor.getString(cursor.getColumnIndex("last_sync"));
                        if (!TextUtils.isEmpty(lastSync))
                        {
                            DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
                            try
                            {
                                travelDataSetBuilder.lastUpdatedAt(dateTimeFormat.withOffsetParsed().parseDateTime(lastSync).toCalendar(null));
                            }
                            catch (IllegalArgumentException ex)
                            {
                                final String errorMessage = ex.getMessage();

                                CCLogger.error(TravelData.class, "getCalendarFromKey",
                                               "Error parsing date: " + lastSync + "\n Error: " + errorMessage);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        CCLogger.error(TravelDataAsyncTaskLoader.class, "loadInBackground", "unable to parse travel data to JSONObject: " + e.getMessage());
                    }
                }
            }
        }
        finally
        {
            // Closed on every path, including exceptions thrown from the query or the parsing.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // Always returns a set, even with no cursor, no rows or bad JSON; in those cases it is
        // built from an empty builder.
        return travelDataSetBuilder.build();
    }

    /*
     * This method is called when a Loader restarts after a call to
     * startLoading(). If the data has changed, it should be redelivered.
     * Otherwise, loadInBackground() should be called.
     */
    @Override
    protected void onStartLoading()
    {
        // data is only read here in the shown code, so with nothing assigned the first branch is
        // skipped and every start forces a load.
        if (data != null)
        {
            // Deliver the prior results immediately
            deliverResult(data);
        }

        if (takeContentChanged() || data == null)
        {
            // The Loader has been started (or restarted) for the
            // first time, or the underlying data has changed and
            // a new List needs to be built.
            forceLoad();
        }
    }
}
