package standin;

import com.aliyun.odps.JarResource;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.account.AliyunAccount;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test fixture over the MaxCompute stand-in (stubs/maxcompute/server.py), shared by the tests of
 * both modules. {@link #get()} starts the service once per JVM on a free loopback port with a
 * temporary warehouse, and sets the system properties with which the console's local mode
 * (stubs/odps-jar) starts a program, so MapReduce jobs submitted in this JVM run with the SDK's
 * LocalJobRunner on that warehouse. Like the console, it registers the module's classes as a jar
 * resource and names it as the jobs' resources. The system class loader must be
 * standin.UrlSystemClassLoader (the surefire argLine in the root pom sets it).
 */
public final class MaxComputeStandIn {

    public static final String PROJECT = "standin_test";
    public static final String ACCESS_ID = "standin";
    public static final String ACCESS_KEY = "standin";

    private static MaxComputeStandIn instance;

    private final Path dir;
    private final Process process;
    private final String endpoint;

    public static synchronized MaxComputeStandIn get() {
        if (instance == null) {
            try {
                instance = new MaxComputeStandIn();
            } catch (IOException | OdpsException e) {
                throw new IllegalStateException("MaxCompute stand-in did not start", e);
            }
        }
        return instance;
    }

    private MaxComputeStandIn() throws IOException, OdpsException {
        dir = Files.createTempDirectory("maxcompute-standin");
        Path server = locate(Paths.get("stubs", "maxcompute", "server.py"));
        process = new ProcessBuilder("python3", server.toString(), "0", warehouse().toString())
                .redirectError(dir.resolve("service.log").toFile())
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        // The service prints "MaxCompute stand-in on http://127.0.0.1:PORT/api, warehouse DIR".
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            throw new IOException("no answer from " + server + ", see " + dir.resolve("service.log"));
        }
        endpoint = line.replaceAll(".* on (\\S+), .*", "$1");

        String jarName = registerProgramJar();
        System.setProperty("odps.runner.mode", "local");
        System.setProperty("odps.end.point", endpoint);
        System.setProperty("odps.project.name", PROJECT);
        System.setProperty("odps.access.id", ACCESS_ID);
        System.setProperty("odps.access.key", ACCESS_KEY);
        System.setProperty("odps.runner.warehouseDir", warehouse().toString());
        System.setProperty("odps.cache.resources", jarName);
        System.setProperty("odps.mapred.local.temp.dir", dir.resolve("temp").toString());
    }

    /** A client built as the programs build theirs from -access_id, -access_key, -end_point, -project. */
    public Odps odps() {
        Odps odps = new Odps(new AliyunAccount(ACCESS_ID, ACCESS_KEY));
        odps.setEndpoint(endpoint);
        odps.setDefaultProject(PROJECT);
        return odps;
    }

    /** The programs' command-line options that point them at the service. */
    public String[] args() {
        return new String[] {"-access_id", ACCESS_ID, "-access_key", ACCESS_KEY, "-end_point", endpoint, "-project", PROJECT};
    }

    public String endpoint() {
        return endpoint;
    }

    public Path warehouse() {
        return dir.resolve("warehouse");
    }

    /** Packs the module's classes (the test classes' sibling folder) as the resource &lt;module&gt;.jar. */
    private String registerProgramJar() throws IOException, OdpsException {
        Path testClasses;
        try {
            testClasses = Paths.get(MaxComputeStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        Path classes = testClasses.resolveSibling("classes");
        String name = testClasses.getParent().getParent().getFileName() + ".jar";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(f));
                jar.closeEntry();
            }
        }
        JarResource resource = new JarResource();
        resource.setName(name);
        odps().resources().create(resource, new ByteArrayInputStream(bytes.toByteArray()));
        return name;
    }

    private static Path locate(Path relative) throws IOException {
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.isRegularFile(d.resolve(relative))) {
                return d.resolve(relative);
            }
        }
        throw new IOException(relative + " not found above " + Paths.get("").toAbsolutePath());
    }

    private void stop() {
        process.destroy();
        try (Stream<Path> files = Files.walk(dir)) {
            process.waitFor();
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("MaxCompute stand-in: cannot remove " + dir + ": " + e);
        }
    }
}
