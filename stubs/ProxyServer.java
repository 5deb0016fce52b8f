// Stand-in for proxymon's native proxy server, which can't be had here. It proxies nothing: it
// speaks the server's stdin/stdout lines over the capture folder given as its argument (find,
// scan, settings, CA certificate), so that the app runs against it.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProxyServer {
    static Path root;
    static final Map<String, String> settings = new HashMap<>();
    static Map<String, String> seen = new HashMap<>();
    static ScheduledFuture<?> scan;
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]).toAbsolutePath();
        print("# proxymon 1.0 " + System.getProperty("proxymon.name", "ProxyServer"));
        if (!"root".equals(System.getProperty("user.name"))) print("# error root");
        print("# server : " + root);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                handle(line);
            } catch (Exception e) {
                print("# error " + e);
            }
        }
        System.exit(0);
    }

    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void handle(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "find": {
                String[] args = rest.split(" ", 3);
                for (Path file : files(Paths.get(root + args[0]))) {
                    if (args.length < 3 || startsWith(file, Long.parseLong(args[1]), args[2])) print("# find " + name(file) + " " + Files.size(file));
                }
                break;
            }
            case "scan": {
                if (scan != null) scan.cancel(false);
                int seconds = Integer.parseInt(rest);
                if (seconds > 0) {
                    look(false);
                    scan = timer.scheduleAtFixedRate(() -> look(true), seconds, seconds, TimeUnit.SECONDS);
                }
                break;
            }
            case "sslon": case "intca": case "savex": case "savexs": case "timeo": case "maxlen": {
                settings.put(words[0], rest);
                print("# " + words[0] + " " + settings.get(words[0]));
                break;
            }
            case "cert": {
                File cert = root.resolve("ca.crt").toFile();
                if (rest.equals("1")) {
                    makeCert(cert);
                    print("# cert /ca.crt " + cert.length());
                } else {
                    cert.delete();
                    print("# cert 0");
                }
                break;
            }
            default:
                print("# error unknown " + line);
        }
    }

    /** Capture files: three segments below the root, like /folder/host/file. */
    static List<Path> files(Path start) throws Exception {
        if (!Files.exists(start)) return List.of();
        try (Stream<Path> walk = Files.walk(start)) {
            return walk.filter(p -> Files.isRegularFile(p) && root.relativize(p).getNameCount() == 3).sorted().collect(Collectors.toList());
        }
    }

    static String name(Path file) {
        return "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
    }

    static boolean startsWith(Path file, long offset, String text) throws Exception {
        byte[] want = text.getBytes(StandardCharsets.UTF_8), got = new byte[want.length];
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            if (in.length() < offset + want.length) return false;
            in.seek(offset);
            in.readFully(got);
        }
        return Arrays.equals(want, got);
    }

    /** Notes each capture file's size and time; with report, prints those new or changed. */
    static synchronized void look(boolean report) {
        try {
            Map<String, String> now = new HashMap<>();
            for (Path file : files(root)) {
                String state = Files.size(file) + " " + Files.getLastModifiedTime(file).toMillis();
                now.put(name(file), state);
                if (report && !state.equals(seen.get(name(file)))) print("# scan " + name(file) + " " + Files.size(file));
            }
            seen = now;
        } catch (Exception e) {
            print("# error " + e);
        }
    }

    /** A self-signed CA made with the JDK's keytool, written as PEM. */
    static void makeCert(File cert) throws Exception {
        Path dir = Files.createTempDirectory("ca");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String store = dir.resolve("ca.p12").toString(), password = Long.toHexString(new SecureRandom().nextLong() | 1L << 62);
        run(keytool, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=proxymon CA", "-ext", "bc:c", "-validity", "3650", "-keystore", store, "-storetype", "PKCS12", "-storepass", password);
        run(keytool, "-exportcert", "-rfc", "-alias", "ca", "-keystore", store, "-storepass", password, "-file", cert.getPath());
        new File(store).delete();
        dir.toFile().delete();
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new Exception(String.join(" ", command) + " failed");
    }
}
