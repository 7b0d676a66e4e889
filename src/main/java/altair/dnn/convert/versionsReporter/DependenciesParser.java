/*
 * Reads the resource gradle_dependencies.txt, found next to this class, into a list holding one
 * string for each line.
 */
package altair.dnn.convert.versionsReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DependenciesParser {
    /**
     * A relative resource name resolves against this class's package, and the result is null when
     * the file is absent, which parse checks.
     */
    private final InputStream dependenciesStream = getClass().getResourceAsStream("gradle_dependencies.txt");

    /**
     * Instances come only from parse, which opens a fresh stream on each call.
     */
    private DependenciesParser() {

    }

    public static List<String> parse() throws IOException {
        DependenciesParser parser = new DependenciesParser();

        if (parser.dependenciesStream == null) {
            throw new IOException("Cannot load gradle dependencies file");
        }

        List<String> result = new ArrayList<>();

        // Try-with-resources closes the reader and the resource stream even when reading fails;
        // the reader decodes with the platform's default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(parser.dependenciesStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are stored without their terminators, and empty lines are kept.
                result.add(line);
            }
        }

        return result;
    }
}
