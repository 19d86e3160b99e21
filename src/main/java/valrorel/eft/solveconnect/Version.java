/*
 * Builds BUILD_VERSION once at class load as "Version Build" from the manifest of the jar holding
 * this class, which Main.DESCRIPTION and getId then report. A missing manifest, a missing
 * attribute or an IOException keeps the defaults "undetermined" and an empty build, and main
 * prints the result.
 */
package valrorel.eft.solveconnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Objects;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

public final class Version {
    private static final EPSLogger log = EPSLogger.getEPSLogger(SolveConnectCore.class);
    public static final String BUILD_VERSION;

    static {
        String version = "undetermined";
        String build = "";
        // Retrieve the application version and build number from the jar file manifest.
        build:
        try {
            ProtectionDomain protectionDomain = Version.class.getProtectionDomain();
            CodeSource codeSource = protectionDomain.getCodeSource();
            URL location = codeSource.getLocation();
            InputStream input = location.openStream();
            JarInputStream jarInput = new JarInputStream(input);
            Manifest manifest = jarInput.getManifest();
            jarInput.close();
            if (manifest == null) {
                break build;
            }
            // A missing attribute keeps its default.
            build = Objects.requireNonNullElse(manifest.getMainAttributes().getValue("Build"), build);
            version = Objects.requireNonNullElse(manifest.getMainAttributes().getValue("Version"), version);
        } catch (IOException e) {
            log.error("Failed to get version.", e);
        } finally {
            // The final field is assigned here so it is set on normal, early-exit and IOException
            // paths alike; with no manifest it becomes "undetermined " with a trailing space.
            BUILD_VERSION = version + ' ' + build;
        }
    }

    public static void main(String... args) {
        System.out.println(BUILD_VERSION);
    }

    /**
     * Private constructor so the class is used only through its static members.
     */
    private Version() {}

}
