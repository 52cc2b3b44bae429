/* Stand-in server routes: Maps: floor-plan tile packages and map files. */
package stubserver;

final class MapRoutes {
    private MapRoutes() {
    }

    static void install(StandInServer server) {
    }
}
