// Stand-in for the Paper server API, written from the plugin's callers.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starts the stand-in server in the current folder with the plugin jars given, and reads console lines from standard input. */
public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(new File("."));
        List<File> jars = new ArrayList<>();
        for (String arg : args) jars.add(new File(arg));
        server.loadPlugins(jars);
        System.out.println("Done. Type console lines (join <name>, <name>: /rpg help, stop, ...)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            try {
                server.run(line);
            } catch (RuntimeException error) {
                error.printStackTrace(System.out);
            }
        }
        server.stop();
        System.exit(0);
    }
}
