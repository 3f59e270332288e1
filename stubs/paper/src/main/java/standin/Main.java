// Stand-in server: the start command; reads console lines from standard input until stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : ".");
        StandInServer server = StandInServer.startFromFolder(root, line -> {
            System.out.println(line);
            System.out.flush();
        });
        server.print("> Stand-in server ready; type help for the console lines");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.strip().equalsIgnoreCase("stop")) break;
            server.runConsoleLine(line);
            // One tick after each line, so work the plug-in hands to the next tick is done.
            server.tick(1);
            for (StandInPlayer p : server.getOnlinePlayers().stream().map(StandInPlayer.class::cast).toList()) {
                if (p.getParticleCount() > 0) {
                    server.print("[" + p.getName() + "] particles: " + p.getParticleCount());
                    p.clearParticles();
                }
            }
        }
        server.print("> Stopping the server");
        server.stop();
    }
}
