/* Stand-in server routes: The sign-in service stand-in and the user profile. */
package stubserver;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void install(StandInServer server) {
    }
}
