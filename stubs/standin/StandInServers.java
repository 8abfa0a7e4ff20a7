package standin;

/**
 * Starts both stand-ins by themselves: {@code StandInServers [apiPort [actionBowlingPort]]} (0 or
 * nothing = a free port). The API stand-in also serves the media host's profile pictures. Runs
 * until the process is stopped.
 */
public final class StandInServers {

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        ActionBowlingServer ab = new ActionBowlingServer(args.length > 1 ? Integer.parseInt(args[1]) : 0, api);
        System.out.println("API and media host: http://127.0.0.1:" + api.getPort());
        System.out.println("Action Bowling host: http://127.0.0.1:" + ab.getPort());
        Thread.currentThread().join();
    }
}
