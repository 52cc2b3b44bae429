/* Stand-in server routes: Activity feed, social wall, comments, shares and flags. */
package stubserver;

final class FeedRoutes {
    private FeedRoutes() {
    }

    static void install(StandInServer server) {
    }
}
