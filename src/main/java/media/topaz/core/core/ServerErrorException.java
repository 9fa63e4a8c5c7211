package media.topaz.core.core;

import java.io.IOException;

/**
 * The API server answered with a status other than 200.
 */
public class ServerErrorException extends IOException {
}
