package cat.gencat.justicia.epsig.bc;

import cat.gencat.justicia.utils.exception.JusticiaBusinessException;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Signing sessions of the VALID service for shared-folder documents. */
@Component
public class ValidBC {

    private static final String ERROR_VALID = "epsig.error.valid";

    @Value("${epsig.valid.url:http://localhost:8090/valid}")
    private String url;

    @Autowired
    private SignaturaBC signaturaBC;

    /** A new session token, or null when the service gives none. */
    public String init() {
	try {
	    // No fields are posted; the session token is the whole body.
	    return ServeiExtern.crida(url + "/init", ERROR_VALID);
	} catch (JusticiaBusinessException e) {
	    // The failure is logged and swallowed, so callers must handle a null token.
	    JusticiaLogger.error(getClass(), e.toString());
	    return null;
	}
    }

    /** Starts the session with the hash of each document named; "KO" on any failure. */
    public String start(String token, String nomsDocsSignar, String signatureMode, String hashAlgorithm, String nif,
	    String redirectUrl) {
	try {
	    // Trimming first and splitting on commas with surrounding spaces turns " acta.pdf ,
	    // annex.pdf " into "acta.pdf" and "annex.pdf".
	    String[] noms = nomsDocsSignar.trim().split("\\s*,\\s*");
	    String[] hashes = new String[noms.length];
	    for (int i = 0; i < noms.length; i++) {
		// An unknown algorithm name throws NoSuchAlgorithmException, which ends in "KO" below.
		hashes[i] = ServeiExtern.base64(MessageDigest.getInstance(hashAlgorithm)
			.digest(signaturaBC.obtenirDocumentSharedFolder(noms[i])));
	    }
	    // The names are re-joined without spaces so that the nth name lines up with the nth hash.
	    // Base64 has no commas, so the hash list splits back unambiguously.
	    return ServeiExtern.crida(url + "/start", ERROR_VALID, "token", token, "noms", String.join(",", noms),
		    "hashes", String.join(",", hashes), "signatureMode", signatureMode, "nif", nif, "redirectUrl",
		    redirectUrl);
	} catch (Exception e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    return "KO";
	}
    }

    /** Status, result and type of the document's signature in the session. */
    public String[] getSignature(String nom, String token) throws JusticiaBusinessException {
	// Limit 3 lets the third part keep newlines. A body with fewer lines gives a shorter array.
	return ServeiExtern.crida(url + "/signature", ERROR_VALID, "nom", nom, "token", token).split("\n", 3);
    }
}
