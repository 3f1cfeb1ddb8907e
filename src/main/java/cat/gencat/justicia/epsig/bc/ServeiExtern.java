/*
 * Shared helper for the service classes. It turns alternating name/value strings into a form body,
 * posts it with one shared RestTemplate, and returns the reply as a String. Any client failure
 * becomes a JusticiaBusinessException carrying the caller's error key.
 */
package cat.gencat.justicia.epsig.bc;

import cat.gencat.justicia.utils.exception.JusticiaBusinessException;

import java.util.Base64;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/** Posts form fields (name, value, ...) to an outside service and answers its text, or throws its refusal. */
class ServeiExtern {

    /**
     * One static RestTemplate serves all callers, including the plain downloads in SignaturaBC.
     */
    static final RestTemplate REST = new RestTemplate();

    static String crida(String url, String clauError, String... campsValors) throws JusticiaBusinessException {
	LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
	// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at the
	// last name.
	for (int i = 0; i < campsValors.length; i += 2) {
	    form.add(campsValors[i], campsValors[i + 1]);
	}
	try {
	    return REST.postForObject(url, form, String.class);
	} catch (RestClientResponseException e) {
	    throw new JusticiaBusinessException(clauError, e.getResponseBodyAsString());
	} catch (RestClientException e) {
	    throw new JusticiaBusinessException(clauError, e.getMessage());
	}
    }

    static String base64(byte[] dades) {
	return dades == null ? null : Base64.getEncoder().encodeToString(dades);
    }
}
