/* Stand-in server routes: Schedule, My Schedule, session registration, appointments and invitations. */
package stubserver;

final class ScheduleRoutes {
    private ScheduleRoutes() {
    }

    static void install(StandInServer server) {
    }
}
