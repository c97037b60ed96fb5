/*
 * Unchecked exception for configuration problems; its public constructor rejects a null message by
 * throwing NullPointerException, so every instance carries text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.io.Serializable;
import java.util.Objects;

public class ConfigurationError extends RuntimeException implements Serializable
{

    private static final long serialVersionUID = 9052014282223481317L;

    public ConfigurationError(String message)
    {
        super(Objects.requireNonNull(message));
    }

    /**
     * Private, so callers cannot build one without a message.
     */
    private ConfigurationError()
    {
        super();
    }

}
