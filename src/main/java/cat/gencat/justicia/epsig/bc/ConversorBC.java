/*
 * Posts a document and its conversion settings to the conversion service as form fields and
 * returns the service's text reply unchanged.
 */
package cat.gencat.justicia.epsig.bc;

import cat.gencat.justicia.utils.exception.JusticiaBusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Document conversion with a template: answers where the converted document lies. */
@Component
public class ConversorBC {

    /**
     * Service address comes from the epsig.conversor.url property, with a built-in default when
     * the property is unset.
     */
    @Value("${epsig.conversor.url:http://localhost:8090/conversor}")
    private String url;

    public String convertir(byte[] doc, String nomPlantilla, String formatEntrada, int percentatgeEscalat,
	    boolean segellOrgan, Map<String, String> parametres) throws JusticiaBusinessException {
	// Fields are alternating name/value entries, the shape ServeiExtern.crida pairs up. The
	// ArrayList copy is needed because Arrays.asList has a fixed size and parameters are appended
	// below. Numbers and the flag become text, so 75 and true are sent as "75" and "true".
	List<String> camps = new ArrayList<String>(Arrays.asList("document", ServeiExtern.base64(doc), "plantilla",
		nomPlantilla, "format", formatEntrada, "escalat", "" + percentatgeEscalat, "segell", "" + segellOrgan));
	// Each parameter key gets a "parametre." prefix, which keeps it apart from the fixed field
	// names. parametres must not be null.
	for (Map.Entry<String, String> parametre : parametres.entrySet()) {
	    camps.add("parametre." + parametre.getKey());
	    camps.add(parametre.getValue());
	}
	return ServeiExtern.crida(url, "epsig.error.conversor", camps.toArray(new String[0]));
    }
}
