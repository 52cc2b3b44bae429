/* Stand-in server routes: Detail screens: bookmarks, ratings, check-ins, photos and documents of sessions, people, exhibitors and locations. */
package stubserver;

final class DetailRoutes {
    private DetailRoutes() {
    }

    static void install(StandInServer server) {
    }
}
