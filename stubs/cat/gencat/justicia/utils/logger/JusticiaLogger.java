// Stand-in for the maker's utility library (not served by any registry): logs through java.util.logging.
package cat.gencat.justicia.utils.logger;

import java.util.logging.Logger;

public class JusticiaLogger {

    public static void info(Class<?> c, String text) {
	Logger.getLogger(c.getName()).info(text);
    }

    public static void error(Class<?> c, String text) {
	Logger.getLogger(c.getName()).severe(text);
    }
}
