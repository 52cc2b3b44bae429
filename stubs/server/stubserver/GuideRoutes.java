/* Stand-in server routes: The event guide: event theme and event record, notifications, sync row counts and what the guide home asks for. */
package stubserver;

final class GuideRoutes {
    private GuideRoutes() {
    }

    static void install(StandInServer server) {
    }
}
