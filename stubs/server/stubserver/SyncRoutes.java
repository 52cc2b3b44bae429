/* Stand-in server routes: Event sync: row counts, table changes, theme and event changes, user aggregate, big sync. */
package stubserver;

final class SyncRoutes {
    private SyncRoutes() {
    }

    static void install(StandInServer server) {
    }
}
