/*
 * Loads classpath resources under the resources/ folder through this class's class loader, either
 * as a stream or as text.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.upgrade.commons.context.Constants;

public class ResourceFinder {

    private final String resourceName;

    private static final String resourceLocation = "resources/";

    public ResourceFinder(String resourceName) {
        // backslashes are not allowed in resource names
        if (resourceName.contains("\\")) {
            throw new IllegalArgumentException("illegal argument " + resourceName);
        }
        this.resourceName = resourceName;
    }

    public InputStream getResourceAsStream() {
        InputStream resourceStream = null;
        String resourcePath = resourceLocation + resourceName;
        // A resource that can't be found produces an IllegalArgumentException instead of a null
        // stream, so callers never receive null.
        if ((getClass().getClassLoader().getResource(resourcePath) != null)) {
            resourceStream = getClass().getClassLoader().getResourceAsStream(resourcePath);
        }
        if (resourceStream == null) {
            throw new IllegalArgumentException("resourceStream is null [" + resourcePath + "]");
        }
        return resourceStream;
    }

    public String getResourceAsText() {
        StringBuilder content = new StringBuilder();
        try {
            try (InputStream is = this.getResourceAsStream()) {
                // Reads with the platform default charset and appends a newline after every line,
                // the last one included.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        content.append(line).append(Constants.NEW_LINE);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }
}
