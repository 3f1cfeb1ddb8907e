// Stand-in for the maker's utility library (not served by any registry): a business error with a key.
package cat.gencat.justicia.utils.exception;

public class JusticiaBusinessException extends Exception {

    private final String key;

    public JusticiaBusinessException(String key, String message) {
	super(message);
	this.key = key;
    }

    public String getKey() {
	return key;
    }
}
