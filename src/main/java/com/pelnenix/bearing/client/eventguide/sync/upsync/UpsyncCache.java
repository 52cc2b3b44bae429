package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.cache.ADataModelCache;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Priority queue of pending upsync items, ordered oldest updatedAt first and stored in the event
 * database after each change.
 */
public class UpsyncCache extends ADataModelCache<JSONArray> {

    private static final String TAG = UpsyncCache.class.getSimpleName();

    /**
     * Static, so every cache instance shares one queue; each new instance reloads it from the saved
     * items, which are saved after every change.
     */
    private static final PriorityQueue<QueuedShareItem> queue  = new PriorityQueue<QueuedShareItem>(10, new QueuedShareComparator());

    protected UpsyncCache(){
        init();
    }

    private void init() {
        restoreQueue();
    }

    @Override
    protected DBContext.DBContextType getDBContext() {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected JSONArray newCache() {

        return new JSONArray();
    }

    @Override
    protected void save() {
        JSONArray cacheArray = newCache();
        // PriorityQueue iteration order is not sorted; the order is rebuilt on restore by the
        // comparator.
        for (QueuedShareItem item:queue){
            cacheArray.put(item.toJSON());
        }
        setCache(cacheArray);
        super.save();
    }

    public static void clearUpsyncQueue(){
        queue.clear();
    }

    void restoreQueue() {
        JSONArray cacheArray = getCache();
        queue.clear();
        for (int i = 0; i < cacheArray.length(); i++){
            try {
                // A bad entry is logged and skipped so the other entries still load.
                queue.offer(QueuedShareItem.fromJson(cacheArray.getJSONObject(i)));
            } catch (JSONException e) {
                CCLogger.warn(TAG, "restoreQueue: failed to restore from json");
            }
        }
    }

    public QueuedShareItem poll(){
        QueuedShareItem item = queue.poll();
        // Saves after each removal so a crash mid-sync does not resend already-sent items.
        save();
        return item;
    }

    public QueuedShareItem peek(){
        return queue.peek();
    }

    public void enqueue(QueuedShareItem item) {
        if ( resolveQueueInsertion(item) ){
            queue.offer(item);
        }
        // Saves even when the item is rejected, since the insertion check may have removed an
        // existing item.
        save();
    }

    /**
     * Determines whether or not to insert the QueuedShareItem into the queue.
     *
     * Items without an object ID are rejected.
     *
     * If an item with the same OID is already queued:
     * - the same method replaces the queued item;
     * - a DELETE replaces the queued item;
     * - anything else is rejected while a POST is queued;
     * - a POST replaces a queued PUT or DELETE;
     * - otherwise both items stay in the queue.
     *
     * @param newItem - QueuedShareItem to be enqueued
     * @return <code>true</code> if <code>newItem</code> should be enqueued, <code>false</code> otherwise
     */
    private static boolean resolveQueueInsertion(QueuedShareItem newItem) {

        if ( newItem.getOid() == null ){
            return false;
        }

        QueuedShareItem existingItem = null;

        for (QueuedShareItem item : queue){
            // Only the first queued item with this OID is compared; later duplicates stay.
            if (item.getOid().equals(newItem.getOid())){
                existingItem = item;
                break;
            }
        }

        if ( existingItem == null ) {
            return true;
        }

        // Matching QueueSharedItems have same Method type:
        // latest QueueSharedItem goes precedence
        if (newItem.getMethod().equals(existingItem.getMethod())){
            queue.remove(existingItem);
            return true;
        }

        // DELETE action has precedence over other actions
        if (newItem.getMethod().equals(QueuedShareItem.Method.DELETE)){
            queue.remove(existingItem);
            return true;
        }

        // if there's a POST in the queue, the new item is discarded
        if(existingItem.getMethod().equals(QueuedShareItem.Method.POST)){
            return false;
        }

        // if a POST arrives after PUT/DELETE
        // discard PUT/DELETE
        if (newItem.getMethod().equals(QueuedShareItem.Method.POST)){
            queue.remove(existingItem);
        }

        // A PUT meeting a queued DELETE reaches here, so both stay queued.
        return true;
    }

    @Override
    protected String getCacheKey() {
        return "upSyncCache";
    }

    private static class QueuedShareComparator implements Comparator<QueuedShareItem> {
        @Override
        public int compare( QueuedShareItem lhs, QueuedShareItem rhs ) {
            // Items with equal timestamps have no defined relative order.
            return lhs.getUpdatedAt().compareTo( rhs.getUpdatedAt() );
        }
    }
}
