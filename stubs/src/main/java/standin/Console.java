// Stand-in for a server's console: boots StandInServer in the folder given (default: the current
// one), enables the plugins on the classpath, ticks every 50 ms and runs each line read from
// standard input, until "stop" or the end of input. Flags --no-vault and --no-placeholderapi
// leave those stand-ins out.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Console {
    private static final String END = "\u0000end";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        List<String> flags = Arrays.asList(args);
        File folder = new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : ".");
        StandInServer server = new StandInServer(folder, !flags.contains("--no-vault"),
                !flags.contains("--no-placeholderapi"));
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // end of input
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll();
            while (line != null && !line.equals(END) && !line.trim().equals("stop")) {
                server.out("> " + line);
                server.runLine(line);
                line = lines.poll();
            }
            if (line != null) {
                break;
            }
            server.tick(1);
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
        server.stop();
        System.exit(0);
    }
}
