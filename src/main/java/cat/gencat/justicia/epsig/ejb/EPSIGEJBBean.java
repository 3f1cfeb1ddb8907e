/*
 * Wraps document services as a stateless remote bean with one method per operation. Most methods
 * follow one pattern: read the named source files from the shared folder through signaturaBC, pass
 * the bytes to one of the four injected collaborators for signing, conversion, validation or
 * registry work, and copy the outcome into a freshly built response. A JusticiaBusinessException
 * is caught inside the method and turned into a failure code plus the exception key or message, so
 * callers read errors from the response. The bean keeps no state between calls apart from the
 * injected collaborators.
 */
package cat.gencat.justicia.epsig.ejb;

import cat.gencat.justicia.epsig.bc.ConversorBC;
import cat.gencat.justicia.epsig.bc.SarcatBC;
import cat.gencat.justicia.epsig.bc.SignaturaBC;
import cat.gencat.justicia.epsig.bc.ValidBC;
import cat.gencat.justicia.epsig.model.xmlbeans.ParametreDocument1;
import cat.gencat.justicia.epsig.model.xmlbeans.Parametres;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioAltaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioConsultaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioConvertir;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioCopiaAutentica;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioDigitalitzacio;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioSignaSegell;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioValid;
import cat.gencat.justicia.epsig.model.xmlbeans.PeticioValidaSignatura;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornAltaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornConsultaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornConsultaCSV;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornConvertir;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornCopiaAutentica;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornDigitalitzacio;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornSignaSegell;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornTaulaMestre;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornValid;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornValidaSignatura;
import cat.gencat.justicia.utils.exception.JusticiaBusinessException;
import cat.gencat.justicia.utils.interceptor.JusticiaSpringBeanInterceptor;
import cat.gencat.justicia.utils.logger.JusticiaLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * With SUPPORTS, each method joins the caller's transaction when one exists and otherwise runs
 * without one.
 */
@Stateless(mappedName = "EPSIGEJBRemote")
@Interceptors(JusticiaSpringBeanInterceptor.class)
@Component
@TransactionAttribute(value = TransactionAttributeType.SUPPORTS)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
public class EPSIGEJBBean implements EPSIGEJBRemote {
    
    @Autowired
    SignaturaBC signaturaBC;
    
    @Autowired
    ConversorBC conversorBC;
    
    @Autowired
    ValidBC validBC;
    
    @Autowired
    SarcatBC sarcatBC;

    public EPSIGEJBBean() {
	JusticiaLogger.error(getClass(), "---------------EPSIGEJBBean 1.0.1.B001");   
    }

    @Override
    public String test() {
        // Returns the server's current time as Date.toString text, which gives callers a cheap way
        // to check that the remote bean answers.
        return String.valueOf(new Date());
    }

    @Override
    public RetornDigitalitzacio digitalitzacioDoc(PeticioDigitalitzacio in) {

	JusticiaLogger.info(getClass(), ">>>>>>>>>>>>>>> digitalitzacioDoc");

	RetornDigitalitzacio r = RetornDigitalitzacio.Factory.newInstance();
	try {

	    // The same file name is reused below as the source name for the digitised document and for
	    // the authentic copy.
	    byte[] docShared = signaturaBC.obtenirDocumentSharedFolder(in.getNomDocOrigen());

	    // The returned URL goes into the response and is also the input for the optional copy
	    // step.
	    String urlDocDigitalitzat = signaturaBC.digitalitzacioDoc(in.getNomDocOrigen(), docShared,
		    in.getUsuariAcaramentDocument(), in.getUsuariAcaramentNom(), in.getUsuariAcaramentCognom());

	    r.setUrlDocumentDigitalitzacio(urlDocDigitalitzat);

	    // The copy only runs when the flag is set.
	    if (in.getGenerarCopiaAutentica()) {

		JusticiaLogger.info(getClass(), ">>>>>>>>>>>>>>> GenerarCopiaAutentica");

		// The copy is made from the digitised bytes fetched from that URL, not from the original
		// shared-folder file.
		byte[] docDigitalitzat = signaturaBC.descargar(urlDocDigitalitzat);

		// No detached signature is passed here, unlike copiaAutentica, which can supply one.
		String csv = signaturaBC.copiaAutentica(in.getNomDocOrigen(), docDigitalitzat, null);

		// Only the URL resolved from the CSV is returned; the CSV itself is not put in this
		// response.
		String docCopia = signaturaBC.consultaCSV(csv);

		r.setUrlDocumentCopia(docCopia);

		JusticiaLogger.info(getClass(), "<<<<<<<<<<<<<<< GenerarCopiaAutentica");
	    }

	    // Success is marked only after every step has finished. If the copy step throws, the
	    // response still holds the digitisation URL but carries code "-1".
	    r.setCodiResultat("0");

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat("-1");
	    r.setResultat(e.getKey());
	}
	JusticiaLogger.info(getClass(), "<<<<<<<<<<<<<< digitalitzacioDoc");
	return r;
    }

    @Override
    public RetornCopiaAutentica copiaAutentica(PeticioCopiaAutentica in) {

	RetornCopiaAutentica r = RetornCopiaAutentica.Factory.newInstance();
	try {

	    byte[] docShared = signaturaBC.obtenirDocumentSharedFolder(in.getNomDocOrigen());

	    byte[] signaturaShared = null;

	    // The signature file is optional: with no name, the copy is requested with a null
	    // signature.
	    if (in.getNomDocSignatura() != null) {
		signaturaShared = signaturaBC.obtenirDocumentSharedFolder(in.getNomDocSignatura());
	    }

	    // The CSV is both returned to the caller and used to look up the copy's URL.
	    String csv = signaturaBC.copiaAutentica(in.getNomDocOrigen(), docShared, signaturaShared);

	    String urlDocCopia = signaturaBC.consultaCSV(csv);

	    r.setCsv(csv);
	    r.setUrlDocumentCopia(urlDocCopia);

	    r.setCodiResultat("0");

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat("-1");
	    r.setResultat(e.getKey());
	}
	return r;
    }

    @Override
    public RetornConsultaCSV consultaCSV(String csv) {

	RetornConsultaCSV r = RetornConsultaCSV.Factory.newInstance();
	try {
	    String urlDocCopia = signaturaBC.consultaCSV(csv);
	    r.setUrlDocumentCopia(urlDocCopia);
	    r.setCodiResultat("0");
	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat("-1");
	    r.setResultat(e.getKey());
	}
	return r;
    }

    @Override
    public RetornSignaSegell signaSegellOrgan(PeticioSignaSegell in) {

	RetornSignaSegell r = RetornSignaSegell.Factory.newInstance();
	try {

	    byte[] docShared = signaturaBC.obtenirDocumentSharedFolder(in.getNomFitxerOrigen());

	    byte[] docSignat = signaturaBC.signaSegell(in.getIdSignatura(), docShared);

	    // Builds the output name by prefixing the input name and swapping ".pdf" for ".xml". For
	    // example, "acta.pdf" becomes "signatura_acta.xml" and "a.pdf.pdf" becomes
	    // "signatura_a.xml.xml". The match is case-sensitive and replaces every occurrence, so a
	    // name such as "acta.PDF" only gets the prefix.
	    String nomFitxerSignat = "signatura_" + in.getNomFitxerOrigen().replace(".pdf", ".xml");

	    // Null signed bytes count as a failure. The explanation goes into the URL field, not into
	    // Resultat.
	    if (docSignat != null) {
		String ruta = signaturaBC.desaDocumentSharedFolder(docSignat, nomFitxerSignat);
		r.setUrlDocumentSignat(ruta);
		r.setCodiResultat("0");
	    } else {
		r.setUrlDocumentSignat("No s'ha signat el document.");
		r.setCodiResultat("-1");
	    }

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat("-1");
	    r.setResultat(e.getKey());
	}

	return r;

    }

    @Override
    public RetornValidaSignatura validaSignatura(PeticioValidaSignatura in) {

	RetornValidaSignatura r = RetornValidaSignatura.Factory.newInstance();

	try {

	    byte[] docSignatura = signaturaBC.obtenirDocumentSharedFolder(in.getNomFitxerSignatura());

	    // The original document is sent to the validator only as its hash; the signature file is
	    // read in full.
	    byte[] hashDoc = signaturaBC.obtenirHashDocument(in.getNomFitxerOrigen());

	    byte[] tiquet = signaturaBC.validaSignatura(docSignatura, hashDoc);

	    r.setTiquetSignatura(tiquet);
	    r.setCodiResultat("0");

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat("-1");
	    r.setResultat(e.getKey());
	}

	return r;

    }

    @Override
    public RetornConvertir convertir(PeticioConvertir in) {

	RetornConvertir r = RetornConvertir.Factory.newInstance();
	try {
	    byte[] docShared = signaturaBC.obtenirDocumentSharedFolder(in.getNomFitxerOrigen());

	    // A request without parameters yields an empty map rather than null.
	    Map<String, String> parametres = toMap(in.getParametres());

	    String docConvertit = conversorBC.convertir(docShared, in.getNomPlantilla(), in.getFormatEntrada(),
		    in.getPercentatgeEscalat(), in.getSegellOrgan(), parametres);

	    r.setRutafitxerConvertit(docConvertit);
	    r.setCodiResultat("0");

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat("-1");
	    r.setResultat(e.getKey());
	}

	return r;

    }

    /**
     * Turns the request's key/text pairs into a map for the converter. A null input gives an empty
     * map, and a repeated key keeps the last value, so keys a→1 and a→2 give a→2.
     */
    private Map<String, String> toMap(Parametres p) throws JusticiaBusinessException {

	Map<String, String> parametres = new HashMap<String, String>();
	if (p == null) {
	    return parametres;
	}

	for (ParametreDocument1 param : p.getParametreArray()) {
	    parametres.put(param.getClau(), param.getText());
	}
	return parametres;
    }

    @Override
    public RetornValid initStartValid(PeticioValid in) {

	JusticiaLogger.info(getClass(), "initStartValid");
	// obtenim un token nou
	String token = validBC.init();
	RetornValid r = RetornValid.Factory.newInstance();
	// Without a token, start is never called, and the caller gets "KO" with the placeholder token
	// "INVALID".
	if(token!=null) {
	    String result = validBC.start(token, in.getNomsDocsSignar(), in.getSignatureMode(), in.getHashAlgorithm(), in.getNif(), in.getRedirectUrl());
	    
	    // The token is returned only when start did not answer "KO", but start's result is always
	    // copied so the caller can see it.
	    if (!"KO".equals(result)) {
		r.setToken(token);
	    }
	    r.setResult(result);
	}else {
	    JusticiaLogger.error(getClass(), "token == null");
	    r.setResult("KO");	 
	    r.setToken("INVALID");	 
	}
	return r;
    }

    @Override
    public RetornValid getSignature(String nom, String token) {

	RetornValid r = RetornValid.Factory.newInstance();
	
	try {

	    // The validator's answer is read by position: index 0 is the status, 1 the result and 2
	    // the type. At least three entries are needed.
	    String[] result = validBC.getSignature(nom, token);

	    r.setStatus(result[0]);
	    r.setResult(result[1]);
	    r.setType(result[2]);

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setStatus("KO");
	    // Unlike the signing methods, failures here report the exception message rather than its
	    // key, and use status "KO" instead of a result code.
	    r.setResult(e.getMessage());
	}
	

	return r;

    }

    /**
     * Consulta d'assentaments.
     */
    @Override
    public RetornConsultaAssentament consultaAssentament(PeticioConsultaAssentament p) {
	
	JusticiaLogger.info(getClass(), ">>>>>>>>>>>>>>> EJB consultaAssentament");
	RetornConsultaAssentament r = RetornConsultaAssentament.Factory.newInstance();
	try {

	    // The registry's response replaces the pre-built one outright. The empty instance created
	    // above is only used when the call throws, and then with a numeric code.
	    r = sarcatBC.consultaAssentament(p.getTipusAssentament(), p.getAnyPK(), p.getNumPK(), p.getCodiURPK());

	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat(-1);
	    r.setResultat(e.getMessage());
	}
	JusticiaLogger.info(getClass(), "<<<<<<<<<<<<<<< EJB consultaAssentament");

	return r;

    }
    
    @Override
    public RetornTaulaMestre consultaTaulaMestre(String idTaula, String codi, String urUsuari) {
	
	JusticiaLogger.info(getClass(), ">>>>>>>>>>>>>>> EJB consultaTaulaMestre");
	RetornTaulaMestre r = RetornTaulaMestre.Factory.newInstance();
	try {

	    // Same replace-on-success, fill-on-failure pattern as consultaAssentament.
	    r = sarcatBC.consultaTaulaMestre(idTaula, codi, urUsuari);
	    
	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat(-1);
	    r.setResultat(e.getMessage());
	}
	JusticiaLogger.info(getClass(), "<<<<<<<<<<<<<<< EJB consultaTaulaMestre");

	return r;

    }

    @Override
    public RetornAltaAssentament altaAssentament(PeticioAltaAssentament p) {
	
	JusticiaLogger.info(getClass(), ">>>>>>>>>>>>>>> EJB altaAssentament");
	RetornAltaAssentament r = RetornAltaAssentament.Factory.newInstance();
	try {
	    
	    r = sarcatBC.insertaAssentament(p);
	    
	} catch (JusticiaBusinessException e) {
	    JusticiaLogger.error(getClass(), e.toString());
	    r.setCodiResultat(-1);
	    // The error text is prefixed so the caller can tell the failure came from the registry
	    // insert.
	    r.setResultat("Error registrant a S@rcat: "+e.getMessage());
	}
	JusticiaLogger.info(getClass(), "<<<<<<<<<<<<<<< EJB altaAssentament");

	return r;

    }

}
