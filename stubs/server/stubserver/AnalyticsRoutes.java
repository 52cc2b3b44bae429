/* Stand-in server routes: The analytics endpoints: what the app tracks is kept in a list for tests. */
package stubserver;

final class AnalyticsRoutes {
    private AnalyticsRoutes() {
    }

    static void install(StandInServer server) {
    }
}
