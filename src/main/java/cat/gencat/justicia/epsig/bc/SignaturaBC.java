/*
 * Reads and writes documents in a configured shared folder on disk, and forwards documents to the
 * signature service's digitisation, authentic-copy, CSV, seal and validation endpoints. Disk
 * methods resolve a name inside sharedFolder and report I/O failures under
 * epsig.error.sharedFolder. Service methods post through ServeiExtern.crida with byte arrays
 * Base64-encoded and report failures under epsig.error.serveiSignatura. obtenirHashDocument reuses
 * the folder reader, so a missing file fails there with the shared-folder key.
 */
package cat.gencat.justicia.epsig.bc;

import cat.gencat.justicia.utils.exception.JusticiaBusinessException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/** Shared-folder documents, and the digitisation, copy, CSV, seal and validation services. */
@Component
public class SignaturaBC {

    private static final String ERROR_SHARED_FOLDER = "epsig.error.sharedFolder";

    private static final String ERROR_SERVEI = "epsig.error.serveiSignatura";

    @Value("${epsig.sharedFolder:/tmp/epsig}")
    private String sharedFolder;

    @Value("${epsig.signatura.url:http://localhost:8090/signatura}")
    private String url;

    public byte[] obtenirDocumentSharedFolder(String nom) throws JusticiaBusinessException {
	try {
	    // The whole file is read into memory. A missing file raises NoSuchFileException, and its
	    // toString keeps both the exception class and the path in the message.
	    return Files.readAllBytes(Paths.get(sharedFolder, nom));
	} catch (IOException e) {
	    throw new JusticiaBusinessException(ERROR_SHARED_FOLDER, e.toString());
	}
    }

    public String desaDocumentSharedFolder(byte[] doc, String nom) throws JusticiaBusinessException {
	try {
	    // Files.write creates the file or truncates an existing one of the same name. The answer
	    // is the written path as text, not a URL.
	    return Files.write(Paths.get(sharedFolder, nom), doc).toString();
	} catch (IOException e) {
	    throw new JusticiaBusinessException(ERROR_SHARED_FOLDER, e.toString());
	}
    }

    public byte[] obtenirHashDocument(String nom) throws JusticiaBusinessException {
	try {
	    // SHA-256 is an algorithm every Java platform must provide, so the catch is not expected
	    // to run. The digest is always 32 bytes.
	    return MessageDigest.getInstance("SHA-256").digest(obtenirDocumentSharedFolder(nom));
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException(e);
	}
    }

    public byte[] descargar(String urlDocument) throws JusticiaBusinessException {
	try {
	    // Plain GET of the given URL, such as one returned by the other endpoints. Any failure, an
	    // error status included, keeps only the exception message, unlike crida, which keeps the
	    // service's body.
	    return ServeiExtern.REST.getForObject(urlDocument, byte[].class);
	} catch (RestClientException e) {
	    throw new JusticiaBusinessException(ERROR_SERVEI, e.getMessage());
	}
    }

    public String digitalitzacioDoc(String nom, byte[] doc, String usuariDocument, String usuariNom,
	    String usuariCognom) throws JusticiaBusinessException {
	return ServeiExtern.crida(url + "/digitalitzacio", ERROR_SERVEI, "nom", nom, "document",
		ServeiExtern.base64(doc), "usuariDocument", usuariDocument, "usuariNom", usuariNom, "usuariCognom", usuariCognom);
    }

    public String copiaAutentica(String nom, byte[] doc, byte[] signatura) throws JusticiaBusinessException {
	return ServeiExtern.crida(url + "/copia", ERROR_SERVEI, "nom", nom, "document", ServeiExtern.base64(doc),
		"signatura", ServeiExtern.base64(signatura));
    }

    public String consultaCSV(String csv) throws JusticiaBusinessException {
	return ServeiExtern.crida(url + "/csv", ERROR_SERVEI, "csv", csv);
    }

    public byte[] signaSegell(String idSignatura, byte[] doc) throws JusticiaBusinessException {
	// The seal arrives as text and is turned into UTF-8 bytes, not Base64-decoded.
	return ServeiExtern.crida(url + "/segell", ERROR_SERVEI, "idSignatura", idSignatura, "document",
		ServeiExtern.base64(doc)).getBytes(StandardCharsets.UTF_8);
    }

    public byte[] validaSignatura(byte[] signatura, byte[] hash) throws JusticiaBusinessException {
	// Both the signature and the hash go Base64-encoded. The reply text is returned as UTF-8 bytes
	// as the validation ticket.
	return ServeiExtern.crida(url + "/validacio", ERROR_SERVEI, "signatura", ServeiExtern.base64(signatura),
		"hash", ServeiExtern.base64(hash)).getBytes(StandardCharsets.UTF_8);
    }
}
