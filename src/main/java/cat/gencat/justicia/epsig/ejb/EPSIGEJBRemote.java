/*
 * Declares the remote contract that EPSIGEJBBean implements, so clients call the document
 * operations by request and response objects. Most operations report failure through a result code
 * in the returned object instead of throwing.
 */
package cat.gencat.justicia.epsig.ejb;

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

import javax.ejb.Remote;

@Remote        
public interface EPSIGEJBRemote {

    public String test();
    
    /**
     * The response holds the digitised document URL and, when the request asks for it, the
     * authentic copy URL.
     */
    public RetornDigitalitzacio digitalitzacioDoc(PeticioDigitalitzacio in);
    
    public RetornConsultaCSV consultaCSV(String csv);

    public RetornCopiaAutentica copiaAutentica(PeticioCopiaAutentica in);

    public RetornSignaSegell signaSegellOrgan(PeticioSignaSegell in);

    public RetornValidaSignatura validaSignatura(PeticioValidaSignatura in);

    public RetornConvertir convertir(PeticioConvertir in);

    /**
     * Returns a token when the session starts; that token is then passed to getSignature to fetch
     * each signed document by name.
     */
    public RetornValid initStartValid(PeticioValid in);

    /**
     * The result exposes status, result and type; status is "KO" when the lookup fails.
     */
    public RetornValid getSignature(String nom, String token);
    
    public RetornConsultaAssentament consultaAssentament(PeticioConsultaAssentament p);
    
    public RetornTaulaMestre consultaTaulaMestre(String idTaula, String codi, String urUsuari);
    
    public RetornAltaAssentament altaAssentament(PeticioAltaAssentament p);

}
