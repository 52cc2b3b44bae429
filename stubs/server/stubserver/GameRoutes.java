/* Stand-in server routes: Gamification: a plain stand-in for the game server's players, actions, leaderboard and settings calls. */
package stubserver;

final class GameRoutes {
    private GameRoutes() {
    }

    static void install(StandInServer server) {
    }
}
